/*
 * Aspect bound to PeerManager. Its pointcut selects the execution of any void PeerManager method
 * whose name ends in Received. doHandlePeer, given a join point, passes the sender of a received
 * message and the handler that came with it to handleDetectedPeer.
 */
package com.peldavo.p2p.peer;

import com.peldavo.p2p.net.P2PHandler;
import com.peldavo.p2p.net.error.P2PHandlerException;
import com.peldavo.p2p.net.message.P2PMessage;
import com.peldavo.p2p.peer.error.AddPeerException;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Aspect
@Service
public class PeerManagerAspect {

    private final PeerManager peerManager;

    @Autowired
    public PeerManagerAspect(PeerManager peerManager) {
        this.peerManager = peerManager;
    }

    /**
     * Matching is on the void return type and the name suffix, so a Received method that returns a
     * value falls outside it.
     */
    @Pointcut("execution(void com.peldavo.p2p.peer.PeerManager.*Received(..))")
    private void messageReceived() {
    }

    /**
     * Acts only when the first argument is a P2PMessage and the second a P2PHandler; any other
     * argument shape is ignored. Exceptions from handleDetectedPeer propagate to the caller.
     */
    public void doHandlePeer(JoinPoint jp) throws AddPeerException, P2PHandlerException {
        Object[] args = jp.getArgs();
        if (args.length > 0 && args[0] instanceof P2PMessage) {
            P2PMessage message = (P2PMessage) args[0];
            if (args.length > 1 && args[1] instanceof P2PHandler) {
                P2PHandler receiveHandler = (P2PHandler) args[1];
                peerManager.handleDetectedPeer(
                        message.getPeerId(),
                        message.getPeerAddress().getIp(),
                        message.getPeerAddress().getHost(),
                        message.getPeerAddress().getPort(),
                        receiveHandler
                );
            }
        }
    }

}

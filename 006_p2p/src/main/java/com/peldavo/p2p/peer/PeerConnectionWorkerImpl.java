package com.peldavo.p2p.peer;

import com.peldavo.p2p.peer.entity.Peer;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
final class PeerConnectionWorkerImpl implements PeerConnectionWorker {

    private static final Logger logger = LoggerFactory.getLogger(PeerConnectionWorkerImpl.class);

    private final PeerManager peerManager;

    /**
     * Not volatile or synchronized, so a request set from another thread may be seen late by run.
     */
    private boolean connectRequestReceived=false;

    @Autowired
    public PeerConnectionWorkerImpl(PeerManager peerManager) {
        this.peerManager = peerManager;
    }

    @Override
    public void run() {
        try {
            tryConnect();
        }catch (Throwable e){
            e.printStackTrace();
        }
    }

    private void tryConnect() {
        logger.debug("Trying to connect to peers!!");
        // Skips the round when no more connections are needed, unless connect has asked for one.
        if (!peerManager.isConnectedPeersRequired() && !connectRequestReceived) {
            logger.debug("max peer connection threshold reached.");
            return;
        }
        Set<Peer> peers = peerManager.getHandfulOfDisconnectedPeers(false);
        for (Peer peer : peers) {
            peerManager.connect(peer,connectRequestReceived);
            // Only the first peer of the round is told a request was received; the flag is then
            // cleared for the rest.
            connectRequestReceived = false;
        }
    }

    @Override
    public void connect() {
        connectRequestReceived = true;
    }

}

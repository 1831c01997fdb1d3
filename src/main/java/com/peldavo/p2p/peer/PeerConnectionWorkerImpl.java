package com.peldavo.p2p.peer;

import com.peldavo.p2p.peer.entity.Peer;

import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
final class PeerConnectionWorkerImpl implements PeerConnectionWorker {

    private static final Logger logger = LoggerFactory.getLogger(PeerConnectionWorkerImpl.class);

    private final PeerManager peerManager;

    /**
     * Set by connect from another thread and taken by run.
     */
    private final AtomicBoolean connectRequestReceived = new AtomicBoolean(false);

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
        if (!peerManager.isConnectedPeersRequired() && !connectRequestReceived.get()) {
            logger.debug("max peer connection threshold reached.");
            return;
        }
        Set<Peer> peers = peerManager.getHandfulOfDisconnectedPeers(false);
        for (Peer peer : peers) {
            // Only the first peer after a request is told of it; the flag is taken and cleared at
            // once, so a request that comes during the round goes to the next peer.
            peerManager.connect(peer, connectRequestReceived.getAndSet(false));
        }
    }

    @Override
    public void connect() {
        connectRequestReceived.set(true);
    }

}

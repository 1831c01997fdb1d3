/*
 * A Runnable bean whose every run hands off to PeerManager.connectedPeersConnectionTest. Whatever
 * schedules it decides how often connected peers are tested.
 */
package com.peldavo.p2p.peer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
final class PeersConnectionCheckWorkerImpl implements PeersConnectionCheckWorker {
    private final PeerManager peerManager;

    @Autowired
    public PeersConnectionCheckWorkerImpl(PeerManager peerManager) {
        this.peerManager = peerManager;
    }

    @Override
    public void run() {
        this.peerManager.connectedPeersConnectionTest();
    }
}

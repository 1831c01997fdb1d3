/*
 * Peer discovery task. Each run checks whether the known peer list needs refreshing and, if it
 * does, sends a GetPeers request to a handful of connected peers through the data transfer
 * manager. A refresh is needed when too few peers are connected or too few peers have a recent
 * update time. Both thresholds and the age limit are passed in through the constructor.
 */
package com.peldavo.p2p.peer;

import com.peldavo.p2p.net.DataTransferManager;
import com.peldavo.p2p.net.error.ClientConnectException;
import com.peldavo.p2p.net.error.P2PHandlerException;
import com.peldavo.p2p.net.error.P2PMessageCreationException;
import com.peldavo.p2p.net.error.SendMessageException;

import java.time.LocalDateTime;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
final class PeerExplorationWorkerImpl implements PeerExplorationWorker {

    private static final Logger logger = LoggerFactory.getLogger(PeerExplorationWorkerImpl.class);

    /**
     * Age limit, in hours, for counting a peer's update time as recent.
     */
    private  int lastUpdateDifference;

    /**
     * Added to maxPeersConnectionThreshold to give the number of recently updated peers required.
     */
    private  int peerCountDifferenceWithMaxValidPeerConnected;

    private  int maxPeersConnectionThreshold;

    private  int minPeersConnectionThreshold;

    private DataTransferManager dataTransferManager;

    private PeerManager peerManager;

    private PeerRepository peerRepository;

    @Autowired
    public PeerExplorationWorkerImpl(PeerRepository peerRepository,
                                     int lastUpdateDifference,
                                     int peerCountDifferenceWithMaxValidPeerConnected,
                                     int maxPeersConnectionThreshold,
                                     int minPeersConnectionThreshold,
                                     DataTransferManager dataTransferManager,
                                     PeerManager peerManager) {
        this.peerRepository = peerRepository;
        this.lastUpdateDifference = lastUpdateDifference;
        this.peerCountDifferenceWithMaxValidPeerConnected = peerCountDifferenceWithMaxValidPeerConnected;
        this.maxPeersConnectionThreshold = maxPeersConnectionThreshold;
        this.minPeersConnectionThreshold = minPeersConnectionThreshold;
        this.dataTransferManager = dataTransferManager;
        this.peerManager = peerManager;
    }

    /**
     * The || short-circuits, so the update-time query runs only when at least
     * minPeersConnectionThreshold peers are connected.
     */
    private boolean isPeerListNeedUpdate() {
        return ( peerRepository.getConnectedPeersCount() < minPeersConnectionThreshold || checkLastUpdateTimeDifference());
    }

    /**
     * Example with lastUpdateDifference 24, max 8 and difference 4: peers counted against the
     * cutoff of now minus 24 hours must reach 12. A count of 10 gives 10 < 12, so an update is
     * needed; 12 or more gives false.
     */
    private boolean checkLastUpdateTimeDifference() {
        LocalDateTime now = LocalDateTime.now();
        LocalDateTime minimumUpdateTime = now.minusHours(lastUpdateDifference);
        int peersWithValidUpdateTimeCount = peerRepository.getValidUpdateTimePeerCount(minimumUpdateTime);
        return peersWithValidUpdateTimeCount < (maxPeersConnectionThreshold + peerCountDifferenceWithMaxValidPeerConnected);
    }

    /**
     * The four checked exceptions are logged and not rethrown, so a failed send does not end run
     * with an exception.
     */
    private void getPeersOfPeers() {
        logger.info("sending GetPeer Message.");
        try {
            Set<PeerClient> handfulOfPeers = peerManager.getHandfulOfConnectedPeers();
            dataTransferManager.sendGetPeers(handfulOfPeers);
        }catch (SendMessageException | P2PMessageCreationException | P2PHandlerException | ClientConnectException e) {
            logger.error("Error", e);
        }
    }

    public void connect() {
    }

    @Override
    public void run() {
        logger.info("peer Exploration started!");
        if(isPeerListNeedUpdate()){
            getPeersOfPeers();
        }
    }
}

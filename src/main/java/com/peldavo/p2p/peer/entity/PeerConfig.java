/*
 * Exposes settings as beans, read from p2p-client.properties in the working directory. These are
 * the peers file under the client's root directory and four integer thresholds, each with a
 * default used when its key is absent.
 */
package com.peldavo.p2p.peer.entity;

import com.peldavo.p2p.client.P2PClientConfig;
import com.peldavo.p2p.utils.FileUtil;

import java.io.File;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;

@Configuration
@PropertySource("file:./p2p-client.properties")
class PeerConfig {
    private final P2PClientConfig p2PClientConfig;
    /**
     * Defaults to peers.info, resolved under the client's root directory in peersFile.
     */
    @Value("${com.peldavo.p2p.peers:peers.info}")
    private String peers;

    @Value("${com.peldavo.p2p.peers.connection.threshold.min:20}")
    private int minPeersConnectionThreshold;

    @Value("${com.peldavo.p2p.peers.connection.threshold.max:100}")
    private int maxPeersConnectionThreshold;

    @Value("${com.peldavo.p2p.peers.lastUpdateDifference:24}")
    private int lastUpdateDifference;

    @Value("${com.peldavo.p2p.peers.peerCountDifferenceWithMaxValidPeerConnected:10}")
    private int peerCountDifferenceWithMaxValidPeerConnected;

    @Autowired
    PeerConfig(P2PClientConfig p2PClientConfig) {
        this.p2PClientConfig = p2PClientConfig;
    }

    @Bean
    @Qualifier("peersFile")
    public File peersFile() {
        return FileUtil.makeDirectoriesAndGetFile(this.p2PClientConfig.rootDirectory(), peers, true);
    }

    /**
     * The Qualifier matches the method name, so injection points can tell these int beans apart.
     */
    @Bean
    @Qualifier("minPeersConnectionThreshold")
    public int minPeersConnectionThreshold() {
        return this.minPeersConnectionThreshold;
    }

    @Bean
    @Qualifier("maxPeersConnectionThreshold")
    public int maxPeersConnectionThreshold() {
        return this.maxPeersConnectionThreshold;
    }

    @Bean
    @Qualifier("lastUpdateDifference")
    public int lastUpdateDifference() {
        return this.lastUpdateDifference;
    }

    @Bean
    @Qualifier("peerCountDifferenceWithMaxValidPeerConnected")
    public int peerCountDifferenceWithMaxValidPeerConnected() {
        return this.peerCountDifferenceWithMaxValidPeerConnected;
    }
}

/*
 * Spring configuration that reads ./p2p-client.properties and turns its raw settings into beans.
 * These include the bootstrap peer list, this node's own bootstrap entry, and a client peer with a
 * fresh random identity. It also creates a workspace directory per listen port and exposes timing
 * and size limits converted from seconds to milliseconds and from megabytes to bytes. Its
 * ObjectMapper serializes through fields only and ignores unknown JSON properties.
 */
package com.peldavo.p2p.client;

import com.peldavo.hashing.HashError;
import com.peldavo.hashing.Hasher;
import com.peldavo.p2p.datafile.error.WorkspaceDirectoryError;
import com.peldavo.p2p.peer.entity.Peer;
import com.peldavo.p2p.peer.entity.PeerFactory;
import com.peldavo.p2p.peer.error.PeerCreationException;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;

@Configuration
@PropertySource(value = {"file:./p2p-client.properties"})
public class P2PClientConfig {
    private final PeerFactory peerFactory;
    private final Hasher hasher;
    @Value("${com.peldavo.p2p.client.listen.port:63636}")
    private int listenPort;
    @Value("${com.peldavo.p2p.client.listen.host:}")
    private String listenHostName;
    @Value("${com.peldavo.p2p.client.listen.ip:}")
    private String listenIpAddress;
    @Value("${com.peldavo.p2p.dir.root:./blockchain/p2p/}")
    private String rootDirectory;
    @Value("${com.peldavo.p2p.download.retry.delay:10}")
    private int downloadRetryDelay;
    @Value("${com.peldavo.p2p.download.retry.count:10}")
    private int downloadRetryCount;
    @Value("${com.peldavo.p2p.download.datafile.size.limit:1024}")
    private int downloadDataFileSizeLimit;
    @Value("${com.peldavo.p2p.download.startup.waiting.delay:60}")
    private int downloadStartupWaitingDelay;
    @Value("${com.peldavo.p2p.client.my.bootstrap.node}")
    private String myBootstrapNode;
    @Value("${com.peldavo.p2p.client.enable.ask.from.seeders}")
    private Boolean enableAskFromSeeders;
    // The raw value is split on commas without trimming, so an empty property becomes a
    // one-element list holding "".
    @Value("#{'${com.peldavo.p2p.client.bootstrap.node.list}'.split(',')}")
    private List<String> bootstrapNodes;
    @Value("${com.peldavo.p2p.client.handle.seeding.message}")
    private Boolean handleSeedingMessage;
    @Value("${com.peldavo.p2p.download.max.downloader.at.the.same.time:5}")
    private int maxDownloaderAtTheSameTime;

    @Autowired
    P2PClientConfig(PeerFactory peerFactory, Hasher hasher) {
        this.peerFactory = peerFactory;
        this.hasher = hasher;
    }

    private int getListenPort() {
        return listenPort;
    }

    @Bean
    @Qualifier("bootstrapNodes")
    public List<Peer> bootstrapNodes() throws PeerCreationException {
        final List<Peer> resultBootstrapPeers = new ArrayList<>();
        // Catches the empty-property case described above and yields no bootstrap peers.
        if (bootstrapNodes.isEmpty() || bootstrapNodes.get(0).trim().isEmpty())
            return resultBootstrapPeers;

        for (String node : bootstrapNodes) {
            int portIndex = node.lastIndexOf(":");
            int port = Integer.parseInt(node.substring(portIndex + 1));
            resultBootstrapPeers.add(peerFactory.getPeer(null, node.substring(0, portIndex), null, port));
        }
        return resultBootstrapPeers;
    }

    @Bean
    @Qualifier("myBootstrapNode")
    public Peer myBootstrapNode() throws PeerCreationException {
        // A blank setting yields a null bean, meaning this node has no bootstrap entry of its own.
        if (myBootstrapNode.trim().isEmpty())
            return null;
        int portIndex = myBootstrapNode.lastIndexOf(":");
        int port = Integer.parseInt(myBootstrapNode.substring(portIndex + 1));
        return peerFactory.getPeer(null, myBootstrapNode.substring(0, portIndex), null, port);
    }

    @Bean
    @Qualifier("askFromSeeders")
    public Boolean enableAskFromSeeders() {
        return enableAskFromSeeders;
    }

    @Bean
    @Qualifier("handleSeedingMessage")
    public Boolean handleSeedingMessage() {
        return handleSeedingMessage;
    }

    private String getListenHostName() {
        return listenHostName;
    }

    private String getListenIpAddress() {
        return listenIpAddress;
    }

    @Bean
    @Qualifier("clientPeer")
    public Peer clientPeer() throws PeerCreationException {
        try {
            // The id is the hash of a random UUID, so the client gets a new identity on every
            // start.
            return peerFactory.getPeer(hasher.hash(UUID.randomUUID().toString()), getListenIpAddress(),
                    getListenHostName(), getListenPort());
        } catch (HashError hashError) {
            throw new PeerCreationException(hashError);
        }
    }

    @Bean
    @Qualifier("rootDirectory")
    public File rootDirectory() {
        // Normalizes separators and adds a trailing slash, e.g. ".\\data" becomes "./data/",
        // giving a workspace of "./data/63636" for port 63636. Each listen port therefore gets its
        // own directory.
        rootDirectory = rootDirectory.replace("\\", "/");
        if (!rootDirectory.endsWith("/"))
            rootDirectory = rootDirectory + "/";

        final File workspace = new File(rootDirectory + getListenPort());
        createDirectory(workspace);
        return workspace;
    }

    // Creates the directory together with any missing parents
    private void createDirectory(File f) {
        if (f == null || f.exists())
            return;

        // Parents are created first through recursion; a failed mkdir throws
        // WorkspaceDirectoryError and stops startup.
        createDirectory(f.getParentFile());

        if (!f.mkdir())
            throw new WorkspaceDirectoryError();
    }

    @Bean
    public int downloadRetryDelay() {
        // Converts seconds to milliseconds, e.g. 10 becomes 10000.
        return downloadRetryDelay * 1000;
    }

    @Bean
    public int downloadRetryCount() {
        return downloadRetryCount;
    }

    @Bean
    public ObjectMapper objectMapper() {
        // Unknown JSON properties are ignored. Only fields are visible to Jackson, while getters,
        // setters and creators are not.
        final ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        return mapper.setVisibility(mapper.getSerializationConfig().getDefaultVisibilityChecker()
                .withFieldVisibility(JsonAutoDetect.Visibility.ANY)
                .withGetterVisibility(JsonAutoDetect.Visibility.NONE)
                .withSetterVisibility(JsonAutoDetect.Visibility.NONE)
                .withCreatorVisibility(JsonAutoDetect.Visibility.NONE));
    }

    @Bean
    public long downloadDataFileSizeLimit() {
        // Converts megabytes to bytes using long arithmetic, e.g. 1024 becomes 1073741824. The L
        // suffix keeps large settings from overflowing int.
        return downloadDataFileSizeLimit * 1024L * 1024L;
    }

    @Bean
    public long downloadStartupWaitingDelay() {
        // The multiplication is done in int and then widened, e.g. 60 becomes 60000 milliseconds.
        return downloadStartupWaitingDelay * 1000;
    }

    @Bean
    public int maxDownloaderAtTheSameTime() {
        return maxDownloaderAtTheSameTime;
    }
}

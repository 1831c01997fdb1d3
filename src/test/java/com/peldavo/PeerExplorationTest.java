package com.peldavo;

import com.peldavo.p2p.peer.PeerContext;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A node learns the peers of its peers: b and c know only a, and c asks a for its peers.
 */
class PeerExplorationTest {

    @TempDir
    Path dir;

    @Test
    void aNodeLearnsThePeersOfItsPeers() throws Exception {
        // The three nodes are closed in reverse order.
        try (Node a = Node.start(dir.resolve("a"), new String[0]);
             Node b = Node.start(dir.resolve("b"), new String[0]);
             Node c = Node.start(dir.resolve("c"), new String[0])) {
            // b and c each know only a; c can learn of b only through a.
            b.command("addpeer 127.0.0.1 " + a.port);
            c.command("addpeer 127.0.0.1 " + a.port);
            // the first exploration runs a minute after start
            Node.await("peer of a peer", 120, () -> c.bean(PeerContext.class).getAllPeerClients().stream()
                    .anyMatch(client -> client.getPeer().getPeerAddress().getPort() == b.port));
        }
    }
}

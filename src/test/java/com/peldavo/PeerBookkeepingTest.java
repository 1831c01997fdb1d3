/*
 * Starts a and b once and has them seed through their command lines. The ordered tests start c in
 * the first test and reuse it, so a later test run alone finds c null. The checks read c's
 * PeerManager hash state, a map from peer id to a value each seeder is expected to report as 100,
 * along with PeerContext's connection lists.
 */
package com.peldavo;

import com.peldavo.p2p.net.DataTransferManager;
import com.peldavo.p2p.peer.PeerContext;
import com.peldavo.p2p.peer.PeerManager;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * How a node keeps track of its peers: a and b both seed both.bin, only a seeds only-a.bin; c
 * connects to both seeders, d may keep one connection only.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PeerBookkeepingTest {

    @TempDir
    static Path dir;

    static Node a;
    static Node b;
    static Node c;
    static Path both;
    static Path onlyA;

    @BeforeAll
    static void startSeeders() throws Exception {
        a = Node.start(dir.resolve("a"), new String[0]);
        b = Node.start(dir.resolve("b"), new String[0]);
        both = Node.newFile(dir.resolve("files"), "both.bin", 100_000);
        onlyA = Node.newFile(dir.resolve("files"), "only-a.bin", 60_000);
        a.command("share " + both);
        a.command("share " + onlyA);
        b.command("share " + both);
        // One wait covers all three shares, since holds needs a completed, identical copy in each
        // workspace.
        Node.await("seeding", 10, () -> a.holds(both) && a.holds(onlyA) && b.holds(both));
    }

    @AfterAll
    static void stopNodes() throws Exception {
        // c is closed first, before the seeders it is connected to.
        c.close();
        a.close();
        b.close();
    }

    @Test
    @Order(1)
    void everySeederOfAFileIsTrackedWithItsBlocks() throws Exception {
        c = Node.start(dir.resolve("c"), new String[0]);
        c.command("addpeer 127.0.0.1 " + a.port);
        c.command("addpeer 127.0.0.1 " + b.port);
        Node.await("connections", 60, () -> c.connectedTo(a.port) && c.connectedTo(b.port));
        // c learns from its connections which peers hold both.bin; both seeders must appear with
        // 100.
        Map<String, Integer> state = c.bean(PeerManager.class).getHashState(c.hash("both.bin"));
        assertEquals(Map.of(a.peerId(), 100, b.peerId(), 100), state);
        c.command("download -f both.bin");
        Node.await("download", 30, () -> c.holds(both));
    }

    @Test
    @Order(2)
    void addingAConnectedPeerAgainLeavesItConnected() throws Exception {
        // Re-adds a with the same id, ip and port; the connection and a's entry in the hash state
        // must stay as they were.
        c.bean(PeerManager.class).addPeer(a.peerId(), "127.0.0.1", null, a.port);
        assertTrue(c.connectedTo(a.port));
        assertEquals(100, c.bean(PeerManager.class).getHashState(c.hash("both.bin")).get(a.peerId()));
    }

    @Test
    @Order(3)
    void aPeerThatReconnectsIsTrackedOnce() throws Exception {
        // b sends c a disconnect; the test then waits for c to drop b and to connect to it again.
        b.bean(DataTransferManager.class).sendDisconnect(b.bean(PeerContext.class).getPeerClient(c.peerId()));
        Node.await("disconnect received", 30, () -> !c.connectedTo(b.port));
        Node.await("reconnection", 60, () -> c.connectedTo(b.port));
        // After the reconnect the map still has exactly two entries, so b is not tracked twice.
        assertEquals(Map.of(a.peerId(), 100, b.peerId(), 100), c.bean(PeerManager.class).getHashState(c.hash("both.bin")));
    }

    @Test
    @Order(4)
    void aPeerThatReceivesDisconnectMarksTheSenderDisconnected() throws Exception {
        // d may keep a single connection, and a retry delay of 5 overrides the 1 that start sets.
        try (Node d = Node.start(dir.resolve("d"), new String[]{
                "com.peldavo.p2p.peers.connection.threshold.max=1", "com.peldavo.p2p.download.retry.delay=5"})) {
            d.command("addpeer 127.0.0.1 " + b.port);
            Node.await("connection", 60, () -> d.connectedTo(b.port) && b.connectedTo(d.port));
            d.command("addpeer 127.0.0.1 " + a.port);
            // b can't serve the file, so d forces a connection, which first disconnects b
            d.command("download -f only-a.bin");
            // b no longer listing d shows that b handled the disconnect it received.
            Node.await("disconnect received", 60, () -> !b.connectedTo(d.port));
        }
    }
}

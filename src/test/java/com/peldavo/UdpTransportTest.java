/*
 * Runs two in-process nodes over UDP, shares a file on a, and waits until b holds an identical
 * copy. A junk datagram sent to a first must not stop it listening.
 */
package com.peldavo;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Two nodes that talk over UDP.
 */
class UdpTransportTest {

    @TempDir
    Path dir;

    @Test
    void downloadOverUdp() throws Exception {
        String[] udp = {"com.peldavo.p2p.message.transport.protocol=udp"};
        try (Node a = Node.start(dir.resolve("a"), udp); Node b = Node.start(dir.resolve("b"), udp)) {
            Path file = Node.newFile(dir.resolve("files"), "udp.bin", 300_000);
            a.command("share " + file);
            // A datagram that is no message leaves the node listening.
            try (DatagramSocket stray = new DatagramSocket()) {
                // Three bytes sent to a's port before b connects. The later connection and
                // download show that a still reads messages after it.
                stray.send(new DatagramPacket(new byte[]{1, 2, 3}, 3, InetAddress.getLoopbackAddress(), a.port));
            }
            b.command("addpeer 127.0.0.1 " + a.port);
            Node.await("connection", 60, () -> b.connectedTo(a.port));
            b.command("download -f udp.bin");
            // Passes only once b holds the shared file.
            Node.await("download", 30, () -> b.holds(file));
        }
    }
}

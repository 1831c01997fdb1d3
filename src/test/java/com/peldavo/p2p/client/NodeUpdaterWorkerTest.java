/*
 * Starts a separate update server process once, which offers version 2 and a random package. It
 * then runs the updater worker synchronously with various asked versions and hosts. Whether bc.jar
 * appears in the working directory shows whether a download happened.
 */
package com.peldavo.p2p.client;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * The update check against the stand-in update server of stubs/, which offers version 2.
 */
class NodeUpdaterWorkerTest {

    /**
     * Relative path, so it resolves against the working directory where the worker is expected to
     * write. It is deleted after each test, so a leftover file cannot affect a later assertFalse.
     */
    static final Path DOWNLOADED = Path.of("bc.jar");

    @TempDir
    static Path dir;

    static Process server;
    static int port;
    /**
     * Random bytes, so an exact match proves the file came from this server.
     */
    static byte[] newPackage = new byte[5000];

    @BeforeAll
    static void startUpdateServer() throws Exception {
        new Random().nextBytes(newPackage);
        Path packageFile = Files.write(dir.resolve("package.jar"), newPackage);
        // Binding port 0 yields a free port. The socket is closed before the server starts so the
        // server can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Launches the server in Java source-file mode. The stubs/ path is relative to the working
        // directory.
        server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/UpdateServer.java", String.valueOf(port), "2", packageFile.toString()).inheritIO().start();
        // Retries a connection every 200 ms for up to 30 s and rethrows the last failure once time
        // runs out.
        long end = System.currentTimeMillis() + 30_000;
        while (true) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                break;
            } catch (Exception e) {
                if (System.currentTimeMillis() > end)
                    throw e;
                Thread.sleep(200);
            }
        }
    }

    @AfterAll
    static void stopUpdateServer() {
        server.destroy();
    }

    @AfterEach
    void removeDownload() throws Exception {
        Files.deleteIfExists(DOWNLOADED);
    }

    static void check(String version) {
        check("127.0.0.1", version);
    }

    static void check(String serverHost, String version) {
        // run() is called on the test thread, so the download has finished or been skipped before
        // any assertion runs.
        new NodeUpdaterWorkerImpl(null, new ObjectMapper(), "http://" + serverHost + ":" + port + "/update", version, "com.peldavo").run();
    }

    @Test
    void anOlderNodeDownloadsTheNewPackage() throws Exception {
        check("1");
        assertArrayEquals(newPackage, Files.readAllBytes(DOWNLOADED));
    }

    @Test
    void aPackageThatIsNotOnTheUpdateServerIsNotDownloaded() {
        // The stand-in names its package at 127.0.0.1, another host than the one asked.
        check("localhost", "1");
        assertFalse(Files.exists(DOWNLOADED));
    }

    @Test
    void theNewestNodeDownloadsNothing() {
        // An asked version equal to the offered one gets an empty result.
        check("2");
        assertFalse(Files.exists(DOWNLOADED));
    }
}

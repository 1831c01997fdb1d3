/*
 * Runs two nodes in one JVM and drives them through their command lines. Each outcome is checked
 * by polling printed output, workspace files or context beans. The tests share state and run by
 * @Order: a file shared in one test is downloaded, paused on, unshared or named again in later
 * ones, and b is ended only by the last test. Reordering the tests, or running one alone, can
 * therefore fail. expect and share wrap the common steps of sending a command and waiting until
 * its effect shows.
 */
package com.peldavo;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.peldavo.p2p.datafile.DataFileManager;
import com.peldavo.p2p.datafile.entity.DataFile;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The command-line jobs between two nodes: node a seeds, node b adds a as a peer and fetches.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CommandLineJobsTest {

    @TempDir
    static Path dir;

    static Node a;
    static Node b;

    @BeforeAll
    static void startNodes() throws Exception {
        // A root that is not normalized, as the default ./blockchain/p2p/ is not.
        a = Node.start(dir.resolve("./a"), new String[]{"com.peldavo.p2p.client.handle.seeding.message=true",
                        "com.peldavo.p2p.download.datafile.size.limit=1"},
                "-l", "info", "-L", "warn");
        // b runs with defaults, so only a handles seeding messages, has the size limit and carries
        // the log options checked in the first test.
        b = Node.start(dir.resolve("b"), new String[0]);
    }

    @AfterAll
    static void stopNodes() throws Exception {
        // By then b has normally ended through the exit test; close sends exit only while a node's
        // thread is still alive.
        a.close();
        b.close();
    }

    static Path newFile(String name, int size) throws IOException {
        return Node.newFile(dir.resolve("files"), name, size);
    }

    /**
     * a's Hasher turns a file name into the key under which nodes track the data file; the tests
     * also use it for files held by b.
     */
    static String hash(String name) throws Exception {
        return a.hash(name);
    }

    /**
     * Sends the command and waits until the command line has printed every one of the texts.
     */
    static void expect(Node node, String command, String... texts) throws Exception {
        // The mark is taken before sending, so text printed by earlier commands can't satisfy the
        // wait.
        int mark = Node.outputMark();
        node.command(command);
        // Every text must appear after the mark within 10 seconds, or await fails the test.
        Node.await("output of " + command, 10, () -> Arrays.stream(texts).allMatch(Node.outputSince(mark)::contains));
    }

    static String share(Path file) throws Exception {
        // The hash depends only on the file name, so it is known before a has shared anything.
        String hash = hash(file.getFileName().toString());
        a.command("share " + file);
        // holds turns true only when a's workspace has a completed copy identical to the file,
        // which shows the file was copied in and registered.
        Node.await("seeding data file", 10, () -> a.holds(file));
        return hash;
    }

    @Test
    @Order(1)
    void startOptionsSetLogLevelsOrPrintHelpAndEnd() throws Exception {
        LoggerContext loggers = (LoggerContext) LoggerFactory.getILoggerFactory();
        // These levels come from a's -l info and -L warn options, which set the logging shared by
        // every node in this JVM.
        assertEquals(Level.INFO, loggers.getLogger("com.peldavo").getLevel());
        assertEquals(Level.WARN, loggers.getLogger("ROOT").getLevel());
        int mark = Node.outputMark();
        // With -h the node prints its usage and its command-line thread ends, although its context
        // had already started.
        Node h = Node.start(dir.resolve("h"), new String[0], "-h");
        Node.await("end after the help", 10, () -> !h.isRunning());
        assertTrue(Node.outputSince(mark).contains("usage: PeldaVo blockchain"));
        // The context outlives the ended thread, so it is closed here.
        SpringApplication.exit(h.context);
    }

    @Test
    @Order(2)
    void addpeerConnectsBothNodes() throws Exception {
        // Both sides must list each other as connected before the later tests can transfer files.
        b.command("addpeer 127.0.0.1 " + a.port);
        Node.await("connection", 60, () -> b.connectedTo(a.port) && a.connectedTo(b.port));
    }

    @Test
    @Order(3)
    void addpeerWithBadPortReportsTheError() throws Exception {
        expect(b, "addpeer 127.0.0.1 notaport", "Invalid port number.");
    }

    @Test
    @Order(4)
    void shareCopiesTheFileIntoTheWorkspaceAndSeedsIt() throws Exception {
        // 100,000 random bytes; later tests download, pause on and unshare this file by its name.
        share(newFile("shared.bin", 100_000));
    }

    @Test
    @Order(5)
    void shareRefusesACopyThatExistsUnlessReplacedAndFilesOverTheLimit() throws Exception {
        Path file = dir.resolve("files/shared.bin");
        // The same file again is refused because the workspace already has it, and -r replaces it.
        // The 1,100,000-byte file then exceeds the size limit set for a.
        expect(a, "share " + file, "File already exists.");
        expect(a, "share -r " + file, "Requested file shared successfully.");
        expect(a, "share " + newFile("large.bin", 1_100_000), "Data file size exceeded the limit.");
    }

    @Test
    @Order(5)
    void shareForcedSeedsAWorkspaceFileInPlaceAndRefusesOthers() throws Exception {
        // Created directly in a's workspace and made absolute and normalized, since -f seeds a
        // file in place only when it lies inside the workspace.
        Path file = Node.newFile(a.workspace(), "inplace.bin", 50_000).toAbsolutePath().normalize();
        String hash = hash("inplace.bin");
        expect(a, "share -f " + file, "Requested file shared successfully.");
        // The metadata file named after the hash shows that the data file was registered, not only
        // written.
        Node.await("seeding data file", 10, () -> a.holds(file) && Files.exists(a.workspace().resolve(hash + ".metadata")));
        expect(a, "share -f " + newFile("outside.bin", 1000), "File doesn't located in workspace directory!");
    }

    @Test
    @Order(6)
    void downloadByNameFetchesTheSharedFile() throws Exception {
        // b finds the file by name alone; holds compares b's copy with the original under files/.
        b.command("download -f shared.bin");
        Node.await("download", 30, () -> b.holds(dir.resolve("files/shared.bin")));
    }

    @Test
    @Order(7)
    void downloadByHashPushesProgressToTheMonitor() throws Exception {
        Path file = newFile("monitored.bin", 130_000);
        String hash = share(file);
        // The monitor is bound to loopback on a free port; the 30-second accept timeout fails the
        // test instead of hanging it if b never connects.
        try (ServerSocket monitor = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            monitor.setSoTimeout(30_000);
            // -m points b at the monitor, and the reported hash must equal the one a shared.
            b.command("download " + hash + " -m 127.0.0.1:" + monitor.getLocalPort());
            try (Socket socket = monitor.accept()) {
                // readAllBytes returns only once b closes the connection, so one whole JSON object
                // is parsed.
                Map<?, ?> progress = new ObjectMapper().readValue(socket.getInputStream().readAllBytes(), Map.class);
                assertEquals(hash, progress.get("hash"));
                assertEquals("monitored.bin", progress.get("fileName"));
            }
        }
        Node.await("download", 30, () -> b.holds(file));
    }

    @Test
    @Order(8)
    void pauseStopsADownloadThatNoPeerServes() throws Exception {
        // No node shares nowhere.bin, so the download can't complete and stays pausable.
        String hash = hash("nowhere.bin");
        DataFileManager files = b.bean(DataFileManager.class);
        b.command("download -f nowhere.bin");
        // pause needs the data file to exist, so the test waits for it before sending pause.
        Node.await("data file", 10, () -> files.existsDataFile(hash));
        b.command("pause -f nowhere.bin");
        Node.await("paused state", 20, () -> b.state(hash) == DataFile.State.pause_download);
    }

    @Test
    @Order(9)
    void pauseRefusesUnknownAndFinishedFiles() throws Exception {
        // The first hash is unknown to b. monitored.bin finished downloading in an earlier test
        // and is seeding, so pausing it is refused.
        expect(b, "pause 0123456789abcdef", "Data file not found for \"0123456789abcdef\".");
        expect(b, "pause -f monitored.bin", "Can't pause data file [" + hash("monitored.bin") + "] from state [seeding].");
    }

    @Test
    @Order(10)
    void unshareWithRemoveDeletesMetadataAndFile() throws Exception {
        String hash = hash("shared.bin");
        // -r removes both the downloaded file and its metadata from b's workspace.
        b.command("unshare -r " + hash);
        Node.await("removal", 10, () -> !Files.exists(b.workspace().resolve("shared.bin"))
                && !Files.exists(b.workspace().resolve(hash + ".metadata")));
        assertFalse(b.bean(DataFileManager.class).existsDataFile(hash));
    }

    @Test
    @Order(11)
    void replicateMakesTheConnectedPeerDownload() throws Exception {
        Path file = newFile("replicated.bin", 90_000);
        // A replication of 1 asks one connected peer, here b, to download the file.
        a.command("replicate " + share(file) + " 1");
        Node.await("replica", 30, () -> b.holds(file));
    }

    @Test
    @Order(12)
    void aNodeWithBootstrapNodesConnectsWithoutAddpeer() throws Exception {
        // c learns a's address only from the bootstrap setting and never gets an addpeer command;
        // try-with-resources closes it.
        try (Node c = Node.start(dir.resolve("c"), new String[]{"com.peldavo.p2p.client.bootstrap.node.list=127.0.0.1:" + a.port})) {
            Node.await("connection", 60, () -> c.connectedTo(a.port));
        }
    }

    @Test
    @Order(13)
    void helpListsAllCommandsOrOne() throws Exception {
        // The full help lists the usage of every command. Help with a name prints only that
        // command, which the absence of download's usage confirms.
        expect(b, "help", "usage: replicate [hash] [replication]", "usage: addpeer [options] [ip | host] [port]");
        int mark = Node.outputMark();
        expect(b, "help share", "Replaces existing file and share it again");
        assertFalse(Node.outputSince(mark).contains("usage: download"));
        expect(b, "help nosuch", "Invalid Command \"nosuch\"");
        expect(b, "download -h", "usage: download [options] ([target hash] | [file name option])");
    }

    @Test
    @Order(14)
    void invalidCommandsAndArgumentsAreReported() throws Exception {
        expect(b, "foo 1", "Invalid Command \"foo 1\"");
        expect(b, "share", "Invalid command [share]");
        expect(b, "download -x", "Unrecognized option: -x");
        // b already has a data file for monitored.bin, so a second download of it is refused.
        expect(b, "download -f monitored.bin", "Data file for [" + hash("monitored.bin") + "] already exists.");
    }

    @Test
    @Order(15)
    void aCommandLineWhoseInputEndedWaitsWithoutSpinning() throws Exception {
        Node e = Node.start(dir.resolve("e"), new String[0]);
        // Closing the pipe gives the command line the end of its input.
        e.endInput();
        // The first second lets the command line reach the end of its input. Over the next three
        // seconds its thread must use less than one second of CPU, which a loop that kept polling
        // the closed input would exceed.
        Thread.sleep(1000);
        long cpu = e.commandLineCpuMillis();
        Thread.sleep(3000);
        assertTrue(e.commandLineCpuMillis() - cpu < 1000, "command line busy after the end of its input");
        // The end of input must not end the node.
        assertTrue(e.isRunning());
        SpringApplication.exit(e.context);
    }

    @Test
    @Order(16)
    void exitClosesTheCommandLineAndTheClient() throws Exception {
        // b is stopped last because every earlier test needs it.
        b.command("exit");
        Node.await("end of the command line", 30, () -> !b.isRunning());
        // Nothing listens on b's port after exit, so the connection is refused.
        assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", b.port).close());
    }
}

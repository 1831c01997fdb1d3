/*
 * Calls each endpoint with an HTTP GET through Node.get and reads the JSON body as a map.
 * statusCode is compared with OK or ERROR, and effects are confirmed through beans, workspace
 * files and holds. The tests form one ordered scenario. first.bin is shared by a, fetched by b,
 * unshared and replicated back. second.bin then goes through download with a progress socket,
 * monitoring, unsharing and replication. Last, a download that no node serves is paused. first and
 * firstHash are set by the first test and used by the later ones.
 */
package com.peldavo;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.peldavo.p2p.datafile.DataFileManager;
import com.peldavo.p2p.datafile.entity.DataFile;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Every endpoint of PodDriveServices and ApiController, through the running web layer of two
 * nodes: a seeds, b connects to a and fetches.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RestApiTest {

    /**
     * The values the API puts in statusCode for success and for failure.
     */
    static final int OK = 100;
    static final int ERROR = 200;

    @TempDir
    static Path dir;

    static Node a;
    static Node b;
    static Path first;
    static String firstHash;

    @BeforeAll
    static void startNodes() throws Exception {
        a = Node.start(dir.resolve("a"), new String[0]);
        b = Node.start(dir.resolve("b"), new String[0]);
    }

    @AfterAll
    static void stopNodes() throws Exception {
        a.close();
        b.close();
    }

    static String share(Path file) throws Exception {
        // a shares the file through its REST API, and the hash is taken from the response body.
        Map<?, ?> response = a.get("/share?fileUri=" + file);
        assertEquals(OK, response.get("statusCode"));
        return (String) response.get("hash");
    }

    @Test
    @Order(1)
    void shareReturnsTheHashOfTheFileName() throws Exception {
        first = Node.newFile(dir.resolve("files"), "first.bin", 100_000);
        firstHash = share(first);
        // The returned hash equals the Hasher's hash of the bare file name, not of the content.
        assertEquals(a.hash("first.bin"), firstHash);
        assertTrue(a.holds(first));
    }

    @Test
    @Order(2)
    void shareOfAMissingFileAnswersWithAnError() throws Exception {
        // missing.bin is never created.
        Map<?, ?> response = a.get("/share?fileUri=" + dir.resolve("missing.bin"));
        assertEquals(ERROR, response.get("statusCode"));
        assertTrue(((String) response.get("errorMessage")).contains("File Doesn't exists!"));
    }

    @Test
    @Order(2)
    void replicateWithoutConnectedPeersAnswersWithAnError() throws Exception {
        // b is not connected yet, so a has no peer to replicate to.
        Map<?, ?> response = a.get("/" + firstHash + "/replicate?replication=1");
        assertEquals(ERROR, response.get("statusCode"));
        assertTrue(((String) response.get("errorMessage")).contains("No connected peer found."));
    }

    @Test
    @Order(3)
    void stateListsThePeerThatHoldsTheFile() throws Exception {
        // a peer reports the files it holds when it connects
        b.command("addpeer 127.0.0.1 " + a.port);
        Node.await("connection", 60, () -> b.connectedTo(a.port) && a.connectedTo(b.port));
        Node.await("hash state", 30, () -> {
            try {
                // b's state for the hash maps peer ids to values, and a must appear with 100;
                // errors while b is still catching up count as not yet.
                return Integer.valueOf(100).equals(((Map<?, ?>) b.get("/" + firstHash + "/state").get("map")).get(a.peerId()));
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    @Order(4)
    void downloadByHashFetchesTheFile() throws Exception {
        // The response only confirms the request; the file arrives later, so the test waits for
        // it.
        assertEquals(OK, b.get("/" + firstHash + "/download").get("statusCode"));
        Node.await("download", 30, () -> b.holds(first));
    }

    @Test
    @Order(5)
    void unshareWithoutRemoveKeepsTheFile() throws Exception {
        // remove=false drops the data file and its metadata but keeps first.bin, which the test
        // then deletes so that the replication below must fetch it again.
        assertEquals(OK, b.get("/" + firstHash + "/unshare?remove=false").get("statusCode"));
        assertFalse(b.bean(DataFileManager.class).existsDataFile(firstHash));
        assertFalse(Files.exists(b.workspace().resolve(firstHash + ".metadata")));
        assertTrue(Files.exists(b.workspace().resolve("first.bin")));
        Files.delete(b.workspace().resolve("first.bin"));
    }

    @Test
    @Order(6)
    void replicateByPathMakesThePeerDownload() throws Exception {
        // a asks one connected peer, b, to download first.bin.
        assertEquals(OK, a.get("/" + firstHash + "/replicate?replication=1").get("statusCode"));
        Node.await("replica", 30, () -> b.holds(first));
    }

    @Test
    @Order(7)
    void unshareWithRemoveDeletesTheFile() throws Exception {
        // remove=true also deletes the file from b's workspace.
        assertEquals(OK, b.get("/" + firstHash + "/unshare?remove=true").get("statusCode"));
        assertFalse(b.bean(DataFileManager.class).existsDataFile(firstHash));
        assertFalse(Files.exists(b.workspace().resolve("first.bin")));
    }

    @Test
    @Order(8)
    void downloadByNamePushesProgressToTheCaller() throws Exception {
        Path file = Node.newFile(dir.resolve("files"), "second.bin", 90_000);
        String hash = share(file);
        // Loopback monitor on a free port; the 30-second accept timeout fails the test instead of
        // hanging it.
        try (ServerSocket monitor = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            monitor.setSoTimeout(30_000);
            // b sends progress to the caller at this port, and the response already carries the
            // hash.
            Map<?, ?> response = b.get("/download?fileName=second.bin&port=" + monitor.getLocalPort());
            assertEquals(hash, response.get("hash"));
            try (Socket socket = monitor.accept()) {
                // readAllBytes returns only once b closes the socket.
                Map<?, ?> progress = new ObjectMapper().readValue(socket.getInputStream().readAllBytes(), Map.class);
                assertEquals(hash, progress.get("hash"));
            }
        }
        Node.await("download", 30, () -> b.holds(file));
    }

    @Test
    @Order(9)
    void monitorAllListsEveryDataFile() throws Exception {
        Map<?, ?> response = b.get("/all/monitor");
        assertEquals(OK, response.get("statusCode"));
        // Picks the entry for second.bin among all of b's monitors; orElseThrow fails the test if
        // it is absent.
        Map<?, ?> second = ((List<?>) response.get("monitors")).stream().map(m -> (Map<?, ?>) m)
                .filter(m -> "second.bin".equals(m.get("fileName"))).findFirst().orElseThrow();
        assertEquals(90_000, second.get("fileSize"));
        // The 90,000-byte file must show three block entries, each at 100, and its state must be
        // seeding.
        assertEquals(List.of(100, 100, 100), second.get("blocksState"));
        assertEquals("seeding", second.get("state"));
        // filePath is a file URI, and once parsed it must point into b's workspace.
        assertEquals(b.workspace().resolve("second.bin"), Path.of(URI.create((String) second.get("filePath"))));
    }

    @Test
    @Order(10)
    void unshareByNameDropsTheDataFile() throws Exception {
        // Unshare by name without remove; the file is deleted by hand, so the replication below
        // must fetch it again.
        assertEquals(OK, b.get("/unshare?fileName=second.bin").get("statusCode"));
        assertFalse(b.bean(DataFileManager.class).existsDataFile(b.hash("second.bin")));
        Files.delete(b.workspace().resolve("second.bin"));
    }

    @Test
    @Order(11)
    void replicateByQueryMakesThePeerDownload() throws Exception {
        assertEquals(OK, a.get("/replicate?hash=" + a.hash("second.bin") + "&replication=1").get("statusCode"));
        // holds compares b's copy with the original under files/.
        Node.await("replica", 30, () -> b.holds(dir.resolve("files/second.bin")));
    }

    @Test
    @Order(12)
    void pauseStopsARunningDownload() throws Exception {
        String hash = b.hash("nowhere.bin");
        // No node shares nowhere.bin, and a fresh free port with nothing listening serves as the
        // progress port.
        assertEquals(OK, b.get("/download?fileName=nowhere.bin&port=" + Node.freePort()).get("statusCode"));
        // The test waits until b has a data file for the hash, since pause refuses unknown files.
        Node.await("data file", 10, () -> b.state(hash) != null);
        assertEquals(OK, b.get("/pause?fileName=nowhere.bin").get("statusCode"));
        Node.await("paused state", 20, () -> b.state(hash) == DataFile.State.pause_download);
    }

    @Test
    @Order(13)
    void pauseOfAnUnknownFileAnswersWithAnError() throws Exception {
        // b has no data file for unknown.bin.
        Map<?, ?> response = b.get("/pause?fileName=unknown.bin");
        assertEquals(ERROR, response.get("statusCode"));
        assertNotNull(response.get("errorMessage"));
    }
}

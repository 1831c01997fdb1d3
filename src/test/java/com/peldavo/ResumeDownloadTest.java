/*
 * Checks that a download cut off by killing its node finishes after that node restarts. Node b
 * asks a for a file a does not share yet, so the download can only be recorded. Then b is killed
 * and a shares the file. A new b on the same port and root must reach the seeding state with bytes
 * equal to the source.
 */
package com.peldavo;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A download that was under way when its node stopped goes on when the node starts again. That
 * node runs in a JVM of its own, so that stopping it ends its downloader too.
 */
class ResumeDownloadTest {

    @TempDir
    Path dir;

    /**
     * Runs the same java executable with the test classpath. The root under dir/b is fixed and the
     * port is passed in, so both runs of b find the same workspace.
     */
    Process startNode(int port) throws Exception {
        List<String> command = List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"),
                "-Dcom.peldavo.p2p.client.listen.port=" + port,
                "-Dcom.peldavo.p2p.dir.root=" + dir.resolve("b"),
                "-Dserver.port=0",
                "-Dcom.peldavo.p2p.download.retry.delay=5",
                "-Dcom.peldavo.p2p.download.startup.waiting.delay=1",
                Application.class.getName());
        return new ProcessBuilder(command).redirectOutput(ProcessBuilder.Redirect.INHERIT)
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
    }

    /**
     * Writes one command line to the child's stdin and flushes it, so the node reads it now and
     * not when a buffer fills.
     */
    static void command(Process node, String line) throws Exception {
        OutputStream input = node.getOutputStream();
        input.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        input.flush();
    }

    @Test
    void anUnfinishedDownloadResumesAtStart() throws Exception {
        try (Node a = Node.start(dir.resolve("a"), new String[0])) {
            int port = Node.freePort();
            Path workspace = dir.resolve("b").resolve(String.valueOf(port)).resolve("fileRepo");
            Path metadata = workspace.resolve(a.hash("later.bin") + ".metadata");
            Process b = startNode(port);
            try {
                command(b, "addpeer 127.0.0.1 " + a.port);
                Node.await("connection", 60, () -> a.connectedTo(port));
                command(b, "download -f later.bin");
                // The metadata file only appears once b has recorded the download. It cannot have
                // finished, because a does not share the file yet.
                Node.await("metadata", 10, () -> Files.exists(metadata));
            } finally {
                // waitFor makes sure the first b has ended before the file is shared and a second
                // b takes the same port and files.
                b.destroyForcibly().waitFor();
            }
            Path file = Node.newFile(dir.resolve("files"), "later.bin", 100_000);
            a.command("share " + file);
            // Same port, so same workspace path and the same metadata file to resume from.
            b = startNode(port);
            try {
                Node.await("resumed download", 90, () -> {
                    try {
                        return "seeding".equals(new ObjectMapper().readValue(metadata.toFile(), Map.class).get("state"))
                                && Arrays.equals(Files.readAllBytes(file), Files.readAllBytes(workspace.resolve("later.bin")));
                    } catch (Exception e) {
                        // A metadata file that is missing or half written counts as not done yet,
                        // so the polling goes on.
                        return false;
                    }
                });
            } finally {
                b.destroyForcibly().waitFor();
            }
        }
    }
}

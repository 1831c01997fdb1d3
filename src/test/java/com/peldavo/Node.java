/*
 * Starts a node by putting per-node properties first in the Spring environment and running the
 * application on a thread of its own. System.in is swapped to a fresh pipe only while the start
 * lasts, and the pipe's sink becomes the node's command input. One tee, installed in a static
 * initializer, collects what every node prints; tests read it by taking a mark and reading what
 * follows. The instance methods inspect the node's context beans and workspace to tell
 * connections, data file state and file contents. close ends a node the way a user and main do.
 */
package com.peldavo;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.peldavo.hashing.HashError;
import com.peldavo.hashing.Hasher;
import com.peldavo.p2p.datafile.DataFileManager;
import com.peldavo.p2p.datafile.entity.DataFile;
import com.peldavo.p2p.peer.MyPeer;
import com.peldavo.p2p.peer.PeerContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.channels.Channels;
import java.nio.channels.Pipe;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.context.event.ApplicationStartedEvent;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.MapPropertySource;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * One node of the program, started in this JVM as Application starts it: its command line reads
 * a pipe of its own on a thread of its own, its workspace lies under the given directory, and
 * everything the nodes print is kept for the tests to read.
 */
final class Node implements AutoCloseable {

    /**
     * Shared by every node and thread, so each access locks on it.
     */
    private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();

    static {
        PrintStream console = System.out;
        // Installed once per JVM: every byte still reaches the real console and is also kept in
        // OUT, and autoflush is on.
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                // Single bytes go through the array write, so only one place copies and locks.
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                console.write(b, off, len);
                synchronized (OUT) {
                    OUT.write(b, off, len);
                }
            }
        }, true));
    }

    /**
     * The peer-to-peer listen port; the web server port is separate and is read from the
     * environment in get.
     */
    final int port;
    final ConfigurableApplicationContext context;
    private final Path root;
    private final OutputStream input;
    private final Thread thread;

    private Node(int port, Path root, ConfigurableApplicationContext context, OutputStream input, Thread thread) {
        this.port = port;
        this.root = root;
        this.context = context;
        this.input = input;
        this.thread = thread;
    }

    /**
     * Settings are "key=value" pairs that take precedence over p2p-client.properties.
     */
    static Node start(Path root, String[] settings, String... args) throws Exception {
        // These keys are put first, so a setting with the same key replaces them; for example
        // download.retry.delay=5 overrides 1.
        Map<String, Object> properties = new HashMap<>();
        // Chosen before the start, so the test knows the port the node listens on.
        int port = freePort();
        properties.put("com.peldavo.p2p.client.listen.port", port);
        properties.put("com.peldavo.p2p.dir.root", root.toString());
        // A web server port of 0 binds a free port, read back later from local.server.port.
        properties.put("server.port", 0);
        properties.put("com.peldavo.p2p.download.retry.delay", 1);
        for (String setting : settings) {
            // Splits at the first '=', so a value may itself contain '='; a setting without '='
            // throws StringIndexOutOfBoundsException.
            properties.put(setting.substring(0, setting.indexOf('=')), setting.substring(setting.indexOf('=') + 1));
        }
        Pipe pipe = Pipe.open();
        CompletableFuture<ConfigurableApplicationContext> started = new CompletableFuture<>();
        InputStream stdin = System.in;
        // The swap lasts until start has waited for the started event, so whatever the application
        // takes from System.in during startup is this node's pipe.
        System.setIn(Channels.newInputStream(pipe.source()));
        Thread thread = new Thread(() -> {
            try {
                new SpringApplicationBuilder(Application.class)
                        .initializers(ctx -> ctx.getEnvironment().getPropertySources()
                                .addFirst(new MapPropertySource("node", properties)))
                        .listeners((ApplicationListener<ApplicationEvent>) event -> {
                            // ApplicationStartedEvent is published after the context refresh and
                            // before any runners are called, so start returns while the command
                            // line may still be starting.
                            if (event instanceof ApplicationStartedEvent)
                                started.complete(((ApplicationStartedEvent) event).getApplicationContext());
                        })
                        .run(args);
            } catch (Throwable e) {
                // A failed startup completes the future exceptionally, so start throws an
                // ExecutionException instead of waiting out the timeout.
                started.completeExceptionally(e);
            }
        }, "node" + port);
        thread.start();
        try {
            // Waits up to 60 seconds for the context; a TimeoutException propagates out of start.
            return new Node(port, root, started.get(60, TimeUnit.SECONDS), Channels.newOutputStream(pipe.sink()), thread);
        } finally {
            System.setIn(stdin);
        }
    }

    static int freePort() throws IOException {
        // Port 0 lets the operating system pick a port; the socket closes when the try ends and
        // only the number is kept.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static int outputMark() {
        synchronized (OUT) {
            return OUT.size();
        }
    }

    static String outputSince(int mark) {
        synchronized (OUT) {
            // Decodes the whole buffer and cuts it at the mark, taken as a character index.
            return new String(OUT.toByteArray(), StandardCharsets.UTF_8).substring(mark);
        }
    }

    static void await(String what, int seconds, BooleanSupplier condition) throws InterruptedException {
        // Polls every 200 ms; once the deadline has passed and the condition is still false, fail
        // throws and ends the loop.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            Thread.sleep(200);
        }
    }

    void command(String line) throws IOException {
        // The newline ends the command for the reader on the other side of the pipe, and flush
        // pushes it through at once.
        input.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        input.flush();
    }

    /**
     * Ends the command line's input, as the end of a file or a closed terminal does.
     */
    void endInput() throws IOException {
        input.close();
    }

    /**
     * CPU time that the thread running the command line has used so far.
     */
    long commandLineCpuMillis() {
        // getThreadCpuTime gives nanoseconds, or -1 when CPU time measurement is disabled;
        // dividing by 1,000,000 gives milliseconds.
        return ManagementFactory.getThreadMXBean().getThreadCpuTime(thread.getId()) / 1_000_000;
    }

    static Path newFile(Path dir, String name, int size) throws IOException {
        byte[] data = new byte[size];
        // Random content, so a copy compares equal only when every byte arrived.
        new Random().nextBytes(data);
        // Creates the directory and its parents first; an existing file of that name is
        // overwritten.
        return Files.write(Files.createDirectories(dir).resolve(name), data);
    }

    <T> T bean(Class<T> type) {
        return context.getBean(type);
    }

    Path workspace() {
        // Each node keeps its files under root/listen port/fileRepo, so nodes sharing a root stay
        // apart.
        return root.resolve(String.valueOf(port)).resolve("fileRepo");
    }

    String hash(String fileName) throws HashError {
        return bean(Hasher.class).hash(fileName);
    }

    /**
     * The state of the data file, or null while this node has none for the hash.
     */
    DataFile.State state(String hash) {
        try {
            // Any exception, such as when no data file exists for the hash, counts as none.
            return bean(DataFileManager.class).getDataFile(hash).getState();
        } catch (Exception e) {
            return null;
        }
    }

    String peerId() {
        return bean(MyPeer.class).getPeer().getPeerId();
    }

    boolean connectedTo(int peerPort) {
        return bean(PeerContext.class).getConnectedPeers().stream()
                .anyMatch(client -> client.getPeer().getPeerAddress().getPort() == peerPort);
    }

    /**
     * True once the workspace holds a completed, byte-identical copy of the original.
     */
    boolean holds(Path original) {
        try {
            Path copy = workspace().resolve(original.getFileName());
            // True only if the data file under the name's hash is completed and the bytes match; a
            // missing copy or any error gives false, so await keeps polling.
            return bean(DataFileManager.class).existsCompletedDataFile(hash(original.getFileName().toString()))
                    && Arrays.equals(Files.readAllBytes(copy), Files.readAllBytes(original));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * GET on this node's REST API; the JSON body as a map.
     */
    Map<?, ?> get(String path) throws Exception {
        // The web port bound at start through server.port 0.
        String port = context.getEnvironment().getProperty("local.server.port");
        HttpResponse<byte[]> response = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        // The body is parsed whatever the HTTP status is.
        return new ObjectMapper().readValue(response.body(), Map.class);
    }

    boolean isRunning() {
        // The thread ends when the application's run returns, for example after exit or -h.
        return thread.isAlive();
    }

    /**
     * Ends the command line with exit, as a user does, then closes the context as main does.
     */
    @Override
    public void close() throws Exception {
        if (thread.isAlive()) {
            // Waits up to 30 seconds for the command line to end, then closes the context whether
            // or not it did.
            command("exit");
            thread.join(30_000);
        }
        SpringApplication.exit(context);
    }
}

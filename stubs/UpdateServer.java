/*
 * Stand-in for the update server that NodeUpdaterWorkerImpl asks for a newer version of the node.
 * That server is outside this program; this one answers the worker's query from what it is given:
 *
 *     java stubs/UpdateServer.java <port> <newest version code> <package file>
 *
 * GET /update?packageName=&versionCode= answers {"resultStatus":{"state":0},"result":"..."}, where
 * result holds {"packageFileKey":"<url of the package>"} when the newest version code is greater
 * than the asked one, and is empty otherwise. GET /package serves the package file. It listens on
 * 127.0.0.1 only.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class UpdateServer {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        long newest = Long.parseLong(args[1]);
        Path packageFile = Path.of(args[2]);
        String packageUrl = "http://127.0.0.1:" + port + "/package";

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/update", exchange -> {
            String asked = query(exchange, "versionCode");
            System.out.println("update check from " + exchange.getRequestHeaders().getFirst("OSTYPE")
                    + ": package " + query(exchange, "packageName") + ", version " + asked);
            String result = asked != null && newest > Long.parseLong(asked)
                    ? "{\\\"packageFileKey\\\":\\\"" + packageUrl + "\\\"}"
                    : "";
            send(exchange, ("{\"resultStatus\":{\"state\":0},\"result\":\"" + result + "\"}").getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/package", exchange -> send(exchange, Files.readAllBytes(packageFile)));
        server.start();
        System.out.println("update server on 127.0.0.1:" + port + ", newest version " + newest);
    }

    private static String query(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        if (query == null)
            return null;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name))
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
        }
        return null;
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

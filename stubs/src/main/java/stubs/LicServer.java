// Stand-in for the licence server: refuses every activation, never offers an update and refuses every download.
package stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Serves the licence server's calls under /api. It holds no licence keys and no releases:
 * POST /api/activate answers 400 "3005:..." to a request without the Authorization header or
 * without a UUID licenseKey and a hostId, and 403 "3003:License key not found ..." otherwise (the
 * "code:text" body the activation reads as an error code); GET /api/checkForUpdate/{buildNumber}
 * answers 200 {"result":"noUpdate"} for a numeric build number, 400 otherwise; POST /api/download
 * answers 403.
 */
public class LicServer {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final HttpServer server;

    public LicServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/api/activate", this::activate);
        server.createContext("/api/checkForUpdate/", this::checkForUpdate);
        server.createContext("/api/download", this::download);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void activate(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            answer(exchange, 405, "method not allowed", "text/plain");
            return;
        }
        String key = null;
        try {
            JsonNode param = MAPPER.readTree(exchange.getRequestBody());
            if (exchange.getRequestHeaders().getFirst("Authorization") != null && param.hasNonNull("hostId")) {
                key = UUID.fromString(param.path("licenseKey").asText()).toString();
            }
        } catch (IOException | IllegalArgumentException e) {
            key = null;
        }
        if (key == null) {
            answer(exchange, 400, "3005:Invalid activation request", "text/plain");
        } else {
            answer(exchange, 403, "3003:License key not found " + key, "text/plain");
        }
    }

    private void checkForUpdate(HttpExchange exchange) throws IOException {
        String buildNumber = exchange.getRequestURI().getPath().substring("/api/checkForUpdate/".length());
        if (!"GET".equals(exchange.getRequestMethod()) || !buildNumber.matches("[0-9]+")) {
            answer(exchange, 400, "{\"error\":\"expected GET /api/checkForUpdate/<build number>\"}", "application/json");
        } else {
            answer(exchange, 200, "{\"result\":\"noUpdate\"}", "application/json");
        }
    }

    private void download(HttpExchange exchange) throws IOException {
        answer(exchange, 403, "download refused", "text/plain");
    }

    private static void answer(HttpExchange exchange, int status, String body, String contentType) throws IOException {
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Usage: LicServer port */
    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: java stubs.LicServer <port, 9092 for application.properties>");
            System.exit(2);
        }
        LicServer licServer = new LicServer(Integer.parseInt(args[0]));
        System.out.println("Licence server stand-in on http://localhost:" + licServer.getPort() + "/api");
    }
}

// Stand-in for the PRA host: answers QC record look-ups (GET /qc) from a JSON data file of clients and records.
package stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

/**
 * Serves GET /qc?type=QC&application=..&language=..&function=GET&qcNumber=.. with the headers
 * client_id and client_secret. The data file is read on every request, so edits take effect at
 * once: {"clients": [{"clientId", "clientSecret"}], "records": [{"qcNumber", "name",
 * "description", "timestamp", "attributes": [{"id", "name", "value"}]}]}. Answers 401 to unknown
 * credentials, 400 to a request that is not a QC GET, 404 "{}" to an unknown QC number and 200
 * with the record otherwise.
 */
public class PraHost {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final HttpServer server;
    private final Path dataFile;

    public PraHost(int port, Path dataFile) throws IOException {
        this.dataFile = dataFile;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/qc", this::lookUp);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void lookUp(HttpExchange exchange) throws IOException {
        try {
            JsonNode data = MAPPER.readTree(dataFile.toFile());
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            if (!knownClient(data, exchange.getRequestHeaders().getFirst("client_id"), exchange.getRequestHeaders().getFirst("client_secret"))) {
                answer(exchange, 401, "{\"error\":\"invalid client credentials\"}");
            } else if (!"GET".equals(exchange.getRequestMethod()) || !"QC".equals(query.get("type"))
                    || !"GET".equals(query.get("function")) || query.get("application") == null
                    || query.get("language") == null || query.get("qcNumber") == null) {
                answer(exchange, 400, "{\"error\":\"expected a QC GET with application, language and qcNumber\"}");
            } else {
                JsonNode record = findRecord(data, query.get("qcNumber"));
                answer(exchange, record == null ? 404 : 200, record == null ? "{}" : MAPPER.writeValueAsString(record));
            }
        } catch (IOException | RuntimeException e) {
            answer(exchange, 500, "{\"error\":\"" + e.getClass().getSimpleName() + "\"}");
        }
    }

    private static boolean knownClient(JsonNode data, String clientId, String clientSecret) {
        for (JsonNode client : data.path("clients")) {
            if (client.path("clientId").asText().equals(clientId) && client.path("clientSecret").asText().equals(clientSecret)) {
                return true;
            }
        }
        return false;
    }

    private static JsonNode findRecord(JsonNode data, String qcNumber) {
        for (JsonNode record : data.path("records")) {
            if (record.path("qcNumber").asText().equals(qcNumber)) {
                return record;
            }
        }
        return null;
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Usage: PraHost port dataFile */
    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java stubs.PraHost <port> <data file, e.g. stubs/pra/qc-records.json>");
            System.exit(2);
        }
        PraHost host = new PraHost(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("PRA host stand-in on http://localhost:" + host.getPort() + "/qc, data " + args[1]);
    }
}

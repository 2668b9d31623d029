package com.cytatix.rapidid.support;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.handler.TextWebSocketHandler;

import stubs.CentralServer;
import stubs.LicServer;
import stubs.PraHost;

/**
 * Runs the server on a random port and, before each test, holds the scanner websocket the way the
 * browser client does (topic application, operation connect), so that /api calls pass the filter.
 * Every message the server sends on the link is kept for the test to read. The stand-ins of the
 * outside servers run on ephemeral ports and the settings point at them: the PRA host with a copy of
 * stubs/pra/qc-records.json (PRA_DATA, which tests may edit: the stand-in reads it on every
 * request), the licence server and the central server.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("test")
public abstract class ApiTestSupport {

    protected static final ObjectMapper MAPPER = new ObjectMapper();

    protected static final Path PRA_DATA;

    protected static final PraHost PRA_HOST;

    /** The licence server stand-in; a test may stop it and start it again on the same port. */
    protected static LicServer licServer;

    /** The central server stand-in; a test may stop it and let it listen again on the same port. */
    protected static final CentralServer CENTRAL;

    static {
        try {
            // tests run in 001_rapidid/target/work
            PRA_DATA = Files.createTempFile("qc-records", ".json");
            PRA_DATA.toFile().deleteOnExit();
            Files.copy(Path.of("../../../stubs/pra/qc-records.json"), PRA_DATA, StandardCopyOption.REPLACE_EXISTING);
            PRA_HOST = new PraHost(0, PRA_DATA);
            licServer = new LicServer(0);
            CENTRAL = new CentralServer(Files.createTempDirectory("central"));
            CENTRAL.listen(0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @DynamicPropertySource
    static void standIns(DynamicPropertyRegistry registry) {
        registry.add("pra.production_url", () -> "http://localhost:" + PRA_HOST.getPort() + "/qc");
        registry.add("rpc.lic-server.url", () -> "http://localhost:" + licServer.getPort() + "/api");
        registry.add("rpc.centralserver.url", () -> "http://localhost:" + CENTRAL.getPort());
        registry.add("rpc.centralserver.port", () -> CENTRAL.getPort());
    }

    @Autowired
    protected TestRestTemplate rest;

    @LocalServerPort
    protected int port;

    protected WebSocketSession link;

    protected final BlockingQueue<JsonNode> messages = new LinkedBlockingQueue<>();

    @BeforeEach
    void holdTheLink() throws Exception {
        link = openSocket(messages);
        send(link, "application", "connect", null);
        JsonNode reply = awaitMessage(m -> "application".equals(m.path("topic").asText()));
        if (reply.hasNonNull("errorCode") && reply.get("errorCode").asInt() != 0) {
            throw new IllegalStateException("application link refused: " + reply);
        }
    }

    @AfterEach
    void dropTheLink() throws Exception {
        if (link != null && link.isOpen()) {
            link.close();
        }
        // the server sees the close asynchronously: wait until it has let the link go
        long end = System.currentTimeMillis() + 30_000;
        while (rest.getForEntity("/api/version", String.class).getStatusCode().value() != 403 && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
    }

    /** Opens a websocket to the scanner path; every text message lands in the queue. */
    protected WebSocketSession openSocket(BlockingQueue<JsonNode> queue) throws Exception {
        return new StandardWebSocketClient().execute(new TextWebSocketHandler() {
            @Override
            protected void handleTextMessage(WebSocketSession session, TextMessage message) throws Exception {
                queue.add(MAPPER.readTree(message.getPayload()));
            }
        }, null, URI.create("ws://localhost:" + port + "/scanner")).get(5, TimeUnit.SECONDS);
    }

    protected static void send(WebSocketSession session, String topic, String operation, Object body) throws Exception {
        var message = MAPPER.createObjectNode().put("sequenceNumber", 1).put("topic", topic).put("operation", operation);
        if (body != null) {
            message.set("body", MAPPER.valueToTree(body));
        }
        session.sendMessage(new TextMessage(MAPPER.writeValueAsString(message)));
    }

    /** The next message on the link that matches, waiting up to thirty seconds. */
    protected JsonNode awaitMessage(Predicate<JsonNode> match) throws InterruptedException {
        return awaitMessage(messages, match);
    }

    protected static JsonNode awaitMessage(BlockingQueue<JsonNode> queue, Predicate<JsonNode> match) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end) {
            JsonNode message = queue.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
            if (message != null && match.test(message)) {
                return message;
            }
        }
        throw new AssertionError("no matching websocket message");
    }

    /** Matches a message by topic and operation. */
    protected static Predicate<JsonNode> operation(String topic, String operation) {
        return m -> topic.equals(m.path("topic").asText()) && operation.equals(m.path("operation").asText());
    }
}

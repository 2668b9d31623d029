/*
 * Drives two running programs over HTTP with the inherited rest client: this JVM's server through
 * local() and the second host through the other URL. Repositories and Synchronize are used
 * directly only for checks that the API does not expose. Each test runs under a pro+ licence that
 * is set before it and restored after it, so tests that switch the licence themselves need no
 * cleanup. The static fields and the TAG-suffixed names carry state from one ordered test to the
 * next: test 3 must run before 4, 5 and 6, and the host it starts lives until all tests end.
 */
package com.cytatix.rapidid.sync;

import static org.assertj.core.api.Assertions.assertThat;

import com.cytatix.rapidid.config.AppConfig;
import com.cytatix.rapidid.db.Connection;
import com.cytatix.rapidid.db.ConnectionRepository;
import com.cytatix.rapidid.db.ModuleRepository;
import com.cytatix.rapidid.db.SyncHistory;
import com.cytatix.rapidid.db.SyncTable;
import com.cytatix.rapidid.db.SyncTableRepository;
import com.cytatix.rapidid.db.SynchHistoryRepository;
import com.cytatix.rapidid.support.ApiTestSupport;
import com.fasterxml.jackson.databind.JsonNode;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

/**
 * Central verify and synchronisation against the central server stand-in, past the licence gate
 * from test code. A second host (the program in another JVM, another host id, an empty database)
 * receives what this one synchronised, and the two then disagree to show the merge rules. The
 * tests build on each other, in order.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SyncTest extends ApiTestSupport {

    /**
     * The nanosecond clock in base 36 is added to every name, so repeated runs against the same
     * data create distinct items; a nanoTime of 1295 gives "zz".
     */
    private static final String TAG = Long.toString(System.nanoTime(), 36);

    /**
     * Started in test 3 and ended in stopOtherHost.
     */
    private static Process otherHost;
    /**
     * Base URL of the second host; it stays null until startOtherHost has run.
     */
    private static String other;
    /**
     * Holds the scanner WebSocket opened by startOtherHost, referenced for the rest of the run.
     */
    private static WebSocket otherLink;

    @Autowired
    private SynchHistoryRepository synchHistoryRepository;

    @Autowired
    private SyncTableRepository syncTableRepository;

    @Autowired
    private Synchronize synchronize;

    @Autowired
    private ModuleRepository moduleRepository;

    @Autowired
    private ConnectionRepository connectionRepository;

    /**
     * The licence state from before the test, as returned by ProPlusHost.set.
     */
    private Object[] licence;

    @BeforeEach
    void proPlusLicence() throws Exception {
        // Every test starts from an active, unexpired pro+ licence; tests that need another state
        // call ProPlusHost.set again.
        licence = ProPlusHost.set("pro+", true, false);
    }

    @AfterEach
    void licenceAsBefore() throws Exception {
        // Restoring the state that proPlusLicence saved also undoes any later set calls in the
        // test, whose return values are thrown away.
        ProPlusHost.restore(licence);
    }

    @AfterAll
    static void stopOtherHost() {
        // Stays null when test 3 never reached startOtherHost, for example when a single test is
        // run alone.
        if (otherHost != null) {
            // destroyForcibly ends the second JVM without waiting for its shutdown.
            otherHost.destroyForcibly();
        }
    }

    @Test
    @Order(1)
    void centralVerifyChecksAddressLicenceAndAsksTheCentralServer() throws Exception {
        try {
            // An empty address and one under the reserved .invalid domain, which never resolves,
            // both answer 8000.
            assertThat(verifyWith("").path("errorCode").asInt()).isEqualTo(8000);
            assertThat(verifyWith("nowhere.invalid").path("errorCode").asInt()).isEqualTo(8000);
            // The same 8000 comes back for a good address when the licence is plain pro, or is
            // inactive with no type, so this code covers both address and licence refusals.
            ProPlusHost.set("pro", true, false);
            assertThat(verifyWith("localhost").path("errorCode").asInt()).isEqualTo(8000);
            ProPlusHost.set(null, false, false);
            assertThat(verifyWith("localhost").path("errorCode").asInt()).isEqualTo(8000);

            ProPlusHost.set("pro+", true, false);
            // This relies on the localhost address left by the last verifyWith call. The first
            // successful verify answers 201 and still reports isRegistered false.
            ResponseEntity<JsonNode> first = rest.getForEntity("/api/central/verify", JsonNode.class);
            assertThat(first.getStatusCode().value()).isEqualTo(201);
            assertThat(first.getBody().path("isRegistered").asBoolean()).isFalse();
            // An expired pro+ licence stays registered but may not sync. registration() folds the
            // two flags into one string so a single comparison checks both.
            ProPlusHost.set("pro+", true, true);
            assertThat(registration(verifyWith("localhost"))).isEqualTo("registered, cannot sync");
            ProPlusHost.set("pro+", true, false);
            assertThat(registration(verifyWith("localhost"))).isEqualTo("registered, can sync");

            // The port is kept so the server can come back on the same port, where the program and
            // the later sync tests expect it.
            int centralPort = CENTRAL.getPort();
            CENTRAL.stop();
            try {
                // With the server down, verify answers 8001 instead of 8000, which tells an
                // unreachable server apart from a bad address or licence.
                assertThat(verifyWith("localhost").path("errorCode").asInt()).isEqualTo(8001);
            } finally {
                // This is in finally so that a failed assertion here still leaves the server up
                // for tests 2 to 6.
                CENTRAL.listen(centralPort);
            }
        } finally {
            // Clears the address whatever happened, so later tests do not inherit the localhost
            // setting.
            call(local(), HttpMethod.PUT, "/api/settings/centralAddress", Map.of("name", "centralAddress", "value", ""));
        }
    }

    @Test
    @Order(2)
    void syncNeedsAnActiveUnexpiredProPlusLicence() throws Exception {
        // a null type is what a licence file with a bad signature leaves
        Object[][] refused = {{"pro", true, false, "/api/sync"}, {null, false, false, "/api/sync"},
                {"pro+", false, false, "/api/synchronize"}, {"pro+", true, true, "/api/sync"}};
        // Each row gives type, active, expired and endpoint. Every one must answer 8003, including
        // the row that posts to /api/synchronize instead of /api/sync.
        for (Object[] state : refused) {
            ProPlusHost.set((String) state[0], (Boolean) state[1], (Boolean) state[2]);
            assertThat(call(local(), HttpMethod.POST, (String) state[3], null).path("errorCode").asInt()).isEqualTo(8003);
        }
        // A GET is still answered under the expired licence left by the last row, and it shows
        // that no sync started.
        assertThat(call(local(), HttpMethod.GET, "/api/sync", null).path("syncState").asText()).isEqualTo("idle");
    }

    @Test
    @Order(3)
    void syncRecordsHistoryAndAnotherHostReceivesTheData() throws Exception {
        // Data is built through the REST API as a user would build it. Sites P and Q serve only
        // the rename check in test 4.
        long site = create(local(), "sites", Map.of("name", "Site " + TAG));
        long zone = create(local(), "zones", Map.of("name", "Zone " + TAG, "siteId", site));
        long rack = create(local(), "racks", Map.of("name", "Rack " + TAG, "zoneId", zone));
        long m1 = create(local(), "modules", Map.of("name", "M1 " + TAG, "zoneId", zone, "rackId", rack));
        // M2 has no rack, so the upload holds modules both with and without one.
        long m2 = create(local(), "modules", Map.of("name", "M2 " + TAG, "zoneId", zone));
        create(local(), "sites", Map.of("name", "P " + TAG));
        create(local(), "sites", Map.of("name", "Q " + TAG));
        // Two barcodes on different modules and ports give this sync at least two captures to
        // count.
        String b1 = barcode();
        String b2 = barcode();
        attach(local(), m1, 1, b1);
        attach(local(), m2, 3, b2);

        // sync() returns only after the state has left processing and, for a fulfilled sync, after
        // lastSync has caught up.
        JsonNode done = sync(local());
        assertThat(done.path("syncState").asText()).isEqualTo("fulfilled");
        // The newest row by id, read once sync() has returned, is taken to be this sync's history.
        SyncHistory history = synchHistoryRepository.findTopByOrderByIdDesc();
        // the runner saves the last-sync record after it reports the last sync
        await(() -> {
            SyncTable record = syncTableRepository.findLastSyncRecord();
            // Instants are compared so that differing time zones in the two dates do not matter.
            return record != null && record.getLastSync().toInstant().equals(history.getDataPeriodEnd().toInstant());
        });
        assertThat(history.getSyncState()).isEqualTo(SyncStatus.fulfilled);
        assertThat(history.getFulfilledAt()).isNotNull();
        // Only a lower bound is checked: the two attaches above are known, but other data may add
        // captures.
        assertThat(history.getDesktopCaptures()).isGreaterThanOrEqualTo(2);
        assertThat(syncTableRepository.findLastSyncRecord().getLastSync().toInstant()).isEqualTo(history.getDataPeriodEnd().toInstant());
        // Once the last-sync record exists, the GET reports lastSync as text.
        assertThat(call(local(), HttpMethod.GET, "/api/sync", null).path("lastSync").isTextual()).isTrue();

        // The second host starts only now, after this host's data reached the central server, so
        // its first sync brings everything into its empty database.
        startOtherHost();
        assertThat(sync(other).path("syncState").asText()).isEqualTo("fulfilled");
        // contains rather than equality, because the central server may hold data from earlier
        // runs or tests.
        assertThat(values(other, "sites", "name")).contains("Site " + TAG, "P " + TAG, "Q " + TAG);
        assertThat(values(other, "zones", "name")).contains("Zone " + TAG);
        assertThat(values(other, "racks", "name")).contains("Rack " + TAG);
        assertThat(values(other, "modules", "name")).contains("M1 " + TAG, "M2 " + TAG);
        assertThat(values(other, "connections", "barcode")).contains(b1, b2);
    }

    @Test
    @Order(4)
    void mergeKeepsTheNewerScanAppliesDeletionsAndReportsDuplicateNames() throws Exception {
        // older is scanned here first and newer on the second host afterwards, on the same module
        // name, face 0 and port 5, so newer has the later scan time.
        String older = barcode();
        String newer = barcode();
        long m1 = id(local(), "modules", "M1 " + TAG);
        attach(local(), m1, 5, older);
        attach(other, id(other, "modules", "M1 " + TAG), 5, newer);
        // The deletion is made on the second host, so it reaches this host only through the
        // central server.
        call(other, HttpMethod.DELETE, "/api/modules/" + id(other, "modules", "M2 " + TAG), null);
        // The second host syncs first so that its newer scan and the deletion are central before
        // this host syncs and receives them.
        assertThat(sync(other).path("syncState").asText()).isEqualTo("fulfilled");
        assertThat(sync(local()).path("syncState").asText()).isEqualTo("fulfilled");
        // Port 5 of M1 here now holds newer, although this host scanned older into it.
        assertThat(call(local(), HttpMethod.GET, "/api/connections", null)).anyMatch(c ->
                c.path("moduleId").asLong() == m1 && c.path("portNumber").asInt() == 5 && c.path("barcode").asText().equals(newer));
        assertThat(values(local(), "modules", "name")).contains("M1 " + TAG).doesNotContain("M2 " + TAG);

        // Q renamed to X here, then P to X and Q to Y on the other host: this host gets P's new
        // name while its Q holds it
        rename(local(), id(local(), "sites", "Q " + TAG), "X " + TAG);
        // The second host's syncs are fulfilled; the clash surfaces only when this host uploads
        // its own Q renamed X.
        rename(other, id(other, "sites", "P " + TAG), "X " + TAG);
        rename(other, id(other, "sites", "Q " + TAG), "Y " + TAG);
        assertThat(sync(other).path("syncState").asText()).isEqualTo("fulfilled");
        // The failed sync answers error 6001, with the clashing item's type and name in details.
        JsonNode failed = sync(local());
        assertThat(failed.path("syncState").asText()).isEqualTo("failed");
        assertThat(failed.path("errorCode").asInt()).isEqualTo(6001);
        assertThat(failed.path("details").path("type").asText()).isEqualTo("site");
        assertThat(failed.path("details").path("name").asText()).isEqualTo("X " + TAG);
    }

    @Test
    @Order(5)
    void aModuleRenamedOnAnotherHostIsRenamedHere() throws Exception {
        // this host gives up the name that the other host's P took
        rename(local(), id(local(), "sites", "X " + TAG), "Y " + TAG);
        // The whole item is fetched because the PUT needs the module's zoneId as well as its new
        // name.
        JsonNode m1 = item(other, "modules", "M1 " + TAG);
        call(other, HttpMethod.PUT, "/api/modules/" + m1.path("id").asLong(), Map.of("name", "M3 " + TAG, "zoneId", m1.path("zoneId").asLong()));
        assertThat(sync(other).path("syncState").asText()).isEqualTo("fulfilled");
        // With X given up, this host's sync is fulfilled again and takes the other host's module
        // rename.
        assertThat(sync(local()).path("syncState").asText()).isEqualTo("fulfilled");
        assertThat(values(local(), "modules", "name")).contains("M3 " + TAG).doesNotContain("M1 " + TAG);
    }

    /**
     * Central's connection file read here: a barcode scanned here on port 7 went to port 8 later
     * elsewhere, and one scanned on port 10 elsewhere came here to port 9 later. The port that
     * lost a barcode takes the scan time of the port that kept it.
     */
    @Test
    @Order(6)
    void aPortThatLostItsBarcodeTakesTheScanTimeOfThePortThatKeptIt() throws Exception {
        // A fresh module, so ports 7 to 10 hold nothing before this test.
        long module = create(local(), "modules", Map.of("name", "M4 " + TAG, "zoneId", id(local(), "zones", "Zone " + TAG)));
        String away = barcode();
        String here = barcode();
        // earlier falls a second before the local scans and later a minute after them, which puts
        // the local scans between the two central rows.
        Instant earlier = Instant.now().minusSeconds(1);
        attach(local(), module, 7, away);
        attach(local(), module, 9, here);
        Instant later = Instant.now().plusSeconds(60);
        // The files are written straight into the program's sync folder and loaded through
        // Synchronize, without a sync through the central server.
        Path dir = Path.of(AppConfig.getAppConfig().getSyncFileDirectory());
        // Maps central module id 1 to this host's M4 by its uuid, so the connection rows below
        // land on M4.
        Files.writeString(dir.resolve("central-refs.json"), "{\"moduleRefs\":[{\"id\":1,\"srcModuleId\":1,\"uuid\":\""
                + moduleRepository.findById(module).get().getUuid() + "\"}]}");
        // Columns are module id, id, barcode, face, port, index, cable id, cable type, scan time
        // and change time. Row 1 puts away on port 8 with the later scan, and row 2 puts here on
        // port 10 with the earlier scan. Timestamp.toString writes local time as yyyy-mm-dd
        // hh:mm:ss.fffffffff.
        Files.writeString(dir.resolve("central-conns.csv"),
                "1,1,\"" + away + "\",0,8,0,\"\",," + Timestamp.from(later) + "," + Timestamp.from(later) + ",\n"
                + "1,2,\"" + here + "\",0,10,0,\"\",," + Timestamp.from(earlier) + "," + Timestamp.from(earlier) + ",\n");
        synchronize.loadTempModuleRef("central-refs.json");
        synchronize.loadConnections("central-conns.csv");

        // Port 7 loses away to port 8's later scan and takes that scan time.
        assertThat(port(module, 7).getBarcode()).isEmpty();
        assertThat(port(module, 7).getScanTS().toInstant()).isEqualTo(later);
        // Port 10's row is older than the local scan on port 9, so port 10 ends empty with port
        // 9's scan time.
        assertThat(port(module, 10).getBarcode()).isEmpty();
        assertThat(port(module, 10).getScanTS().toInstant()).isEqualTo(port(module, 9).getScanTS().toInstant());
    }

    /**
     * Always face 0, the only face these tests attach to.
     */
    private Connection port(long module, long portNumber) {
        return connectionRepository.findByModuleAndFaceAndPortNumber(moduleRepository.findById(module).get(), 0, portNumber);
    }

    /**
     * port is the local server's port, inherited from ApiTestSupport.
     */
    private String local() {
        return "http://localhost:" + port;
    }

    /**
     * The address is set through the settings API first, because verify works from the stored
     * setting.
     */
    private JsonNode verifyWith(String centralAddress) throws Exception {
        call(local(), HttpMethod.PUT, "/api/settings/centralAddress", Map.of("name", "centralAddress", "value", centralAddress));
        return call(local(), HttpMethod.GET, "/api/central/verify", null);
    }

    /**
     * For example, isRegistered true and canSync false give "registered, cannot sync".
     */
    private static String registration(JsonNode verified) {
        return (verified.path("isRegistered").asBoolean() ? "registered" : "not registered")
                + (verified.path("canSync").asBoolean() ? ", can sync" : ", cannot sync");
    }

    private JsonNode call(String host, HttpMethod method, String path, Object body) {
        // Only the parsed body is returned, whatever the HTTP status, so refusals are checked
        // through their errorCode field.
        return rest.exchange(host + path, method, new HttpEntity<>(body), JsonNode.class).getBody();
    }

    /**
     * Starts a sync (again while the central server is busy) and waits for its end: after a
     * fulfilled one, also until the runner has saved the history row, cleared the deleted
     * references and reported the new last sync (the end of its data period), which it does after
     * reporting the state. The central server refuses the next sync until the runner tells it the
     * sync is complete.
     */
    private JsonNode sync(String host) throws InterruptedException {
        // One two-minute deadline covers all three waits. None of them fails by itself; the
        // caller's assertions on the returned state do.
        long end = System.currentTimeMillis() + 120_000;
        JsonNode answer = call(host, HttpMethod.POST, "/api/sync", null);
        // 6002 means the central server is still busy with an earlier sync, so the POST is
        // repeated.
        while (answer.path("errorCode").asInt() == 6002 && System.currentTimeMillis() < end) {
            Thread.sleep(500);
            answer = call(host, HttpMethod.POST, "/api/sync", null);
        }
        // a refusal is an ApiError; a started sync answers its state (which may already be its end)
        assertThat(answer.has("syncState")).as(answer.toString()).isTrue();
        // A processing state is polled with GET until it ends or the deadline passes.
        while (answer.path("syncState").asText().equals("processing") && System.currentTimeMillis() < end) {
            Thread.sleep(500);
            answer = call(host, HttpMethod.GET, "/api/sync", null);
        }
        // lastSync matching dataPeriod.end is the sign that the runner has reported the new last
        // sync.
        while (answer.path("syncState").asText().equals("fulfilled")
                && !answer.path("lastSync").equals(answer.path("dataPeriod").path("end")) && System.currentTimeMillis() < end) {
            Thread.sleep(200);
            answer = call(host, HttpMethod.GET, "/api/sync", null);
        }
        return answer;
    }

    /** Waits up to two minutes for the condition. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 120_000;
        // At the deadline this returns quietly, and the caller's next assertion reports the
        // failure.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
    }

    private long create(String host, String kind, Map<String, Object> body) {
        // A missing id gives 0, because path on a missing field yields a node whose asLong is 0.
        return call(host, HttpMethod.POST, "/api/" + kind, body).path("id").asLong();
    }

    private void rename(String host, long site, String name) {
        // Sends only the name, and only to /api/sites.
        call(host, HttpMethod.PUT, "/api/sites/" + site, Map.of("name", name));
    }

    /** Scans the barcode into the port as the session does, and saves it. */
    private void attach(String host, long module, int portNumber, String barcode) {
        call(host, HttpMethod.POST, "/api/commands",
                Map.of("type", "AttachCommand", "moduleId", module, "portNumber", portNumber, "face", 0, "barcode", barcode));
        // The commit comes before the drop, so the attach is saved before the session is dropped.
        call(host, HttpMethod.PATCH, "/api/session/commit", null);
        call(host, HttpMethod.PATCH, "/api/session/drop", null);
    }

    private static String barcode() {
        // Eight hex digits as in Seed.unique, then the fixed suffix A0001; for example, 00ABCDEF
        // becomes 00ABCDEFA0001.
        return String.format("%08X", ThreadLocalRandom.current().nextInt()) + "A0001";
    }

    private List<String> values(String host, String kind, String field) {
        List<String> values = new ArrayList<>();
        // asText turns a missing field into an empty string rather than failing.
        call(host, HttpMethod.GET, "/api/" + kind, null).forEach(item -> values.add(item.path(field).asText()));
        return values;
    }

    private long id(String host, String kind, String name) {
        return item(host, kind, name).path("id").asLong();
    }

    private JsonNode item(String host, String kind, String name) {
        // The first exact name match wins; a list without one ends in the AssertionError below,
        // naming kind, name and host.
        for (JsonNode item : call(host, HttpMethod.GET, "/api/" + kind, null)) {
            if (item.path("name").asText().equals(name)) {
                return item;
            }
        }
        throw new AssertionError("no " + kind + " named " + name + " on " + host);
    }

    /** The program in another JVM: another host id, an empty in-memory database, this central server. */
    private void startOtherHost() throws Exception {
        int otherPort;
        // Port 0 lets the OS choose a free port. The socket is closed again so the child can bind
        // to it.
        try (ServerSocket socket = new ServerSocket(0)) {
            otherPort = socket.getLocalPort();
        }
        // A new temp folder serves as the child's working directory and holds its log.
        Path dir = Files.createTempDirectory("otherhost");
        Path log = dir.resolve("host.log");
        // Uses the same JDK, native library path and class path as this JVM, taking Surefire's
        // test class path when it is set. ProPlusHost starts the program and then sets the
        // licence. The Derby in-memory URL gives an empty database, and both central settings
        // point at this test's server.
        ProcessBuilder builder = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djava.library.path=" + System.getProperty("java.library.path"),
                "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                ProPlusHost.class.getName(), "--spring.profiles.active=test", "--server.port=" + otherPort,
                "--spring.datasource.url=jdbc:derby:memory:otherhost;create=true",
                "--rpc.centralserver.url=http://localhost:" + CENTRAL.getPort(), "--rpc.centralserver.port=" + CENTRAL.getPort())
                .directory(dir.toFile()).redirectErrorStream(true).redirectOutput(log.toFile());
        // A fresh host id makes the central server see a second client.
        builder.environment().put("RAPIDID_HOST_ID", UUID.randomUUID().toString());
        otherHost = builder.start();
        // Five minutes for startup, watched through the log that the child writes.
        long end = System.currentTimeMillis() + 300_000;
        // READY is printed only after ProPlusHost.set, so the licence is in place before any call
        // reaches the child.
        while (!Files.readString(log).contains(ProPlusHost.READY)) {
            // Fails at once if the child died or the five minutes ran out, pointing to the log.
            assertThat(otherHost.isAlive() && System.currentTimeMillis() < end).as("other host started, see " + log).isTrue();
            Thread.sleep(1000);
        }
        other = "http://localhost:" + otherPort;
        // Opens the second host's scanner WebSocket and sends the application connect message
        // before any REST call is made.
        otherLink = HttpClient.newHttpClient().newWebSocketBuilder()
                .buildAsync(URI.create("ws://localhost:" + otherPort + "/scanner"), new WebSocket.Listener() { })
                .get(10, TimeUnit.SECONDS);
        otherLink.sendText("{\"sequenceNumber\":1,\"topic\":\"application\",\"operation\":\"connect\"}", true).get();
        // Waits until /api/version answers 200 before the host's URL is used.
        while (rest.getForEntity(other + "/api/version", String.class).getStatusCode().value() != 200) {
            Thread.sleep(200);
        }
    }
}

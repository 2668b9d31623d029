/*
 * Drives the capture session end to end over HTTP. Each test drops the session, creates a new
 * site, a zone in it and three modules in that zone, then posts attach, detach, pair and note
 * commands. It checks the command history, the module view under /api/mdm and the stored
 * connections after a commit or a drop. The session is server state shared by all tests, so it is
 * dropped both before and after each test. Names and barcodes combine a random hex prefix per test
 * instance with a counter shared by the whole run, so they differ from those of other tests.
 */
package com.cytatix.rapidid;

import static org.assertj.core.api.Assertions.assertThat;

import com.cytatix.rapidid.context.SessionContext;
import com.cytatix.rapidid.db.Connection;
import com.cytatix.rapidid.db.ConnectionRepository;
import com.cytatix.rapidid.db.ModuleRepository;
import com.cytatix.rapidid.ds.SessionConnection;
import com.cytatix.rapidid.ds.SessionUtil;
import com.cytatix.rapidid.support.ApiTestSupport;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

/**
 * The capture session through the running controllers: commands, history, the module view, and
 * commit or drop, on modules made through the site, zone and module endpoints.
 */
class CaptureSessionTest extends ApiTestSupport {

    /**
     * This counter is static and shared by every test instance, so each value is handed out once
     * per run; incrementAndGet yields 1 first.
     */
    private static final AtomicInteger SEQ = new AtomicInteger();
    /**
     * This gives eight upper-case hex digits: %08X pads with zeros, so 0x1F becomes 0000001F, and
     * a negative int prints as its two's-complement hex, which also has eight digits.
     */
    private final String prefix = String.format("%08X", new Random().nextInt());

    /**
     * Both repositories are used only by store, to write connections without going through the
     * session.
     */
    @Autowired
    private ConnectionRepository connectionRepository;
    @Autowired
    private ModuleRepository moduleRepository;

    /**
     * Ids of the three modules built in setup, all in the same zone.
     */
    private long m1, m2, m3;

    /**
     * Builds the site, the zone and the modules through the REST endpoints, reading each new id
     * from the "id" field of the JSON answer.
     */
    @BeforeEach
    void freshSessionAndModules() throws Exception {
        // A session left over from an earlier test would shift the positions and lengths these
        // tests assert.
        call(HttpMethod.PATCH, "/api/session/drop", null);
        // For example, prefix 0000001F with counter value 7 gives the name 0000001F7.
        String name = prefix + SEQ.incrementAndGet();
        long site = json(call(HttpMethod.POST, "/api/sites", Map.of("name", "site " + name))).get("id").asLong();
        long zone = json(call(HttpMethod.POST, "/api/zones", Map.of("name", "zone " + name, "siteId", site))).get("id").asLong();
        m1 = module("a " + name, zone);
        m2 = module("b " + name, zone);
        m3 = module("c " + name, zone);
    }

    /**
     * Dropping again here keeps uncommitted steps of this test out of the shared session.
     */
    @AfterEach
    void dropSession() {
        call(HttpMethod.PATCH, "/api/session/drop", null);
    }

    @Test
    void capturesAttachesDetachesAndNotes() throws Exception {
        String a = barcode('A');
        // The first command answers 201; positions count from 0 and name the step just done, and
        // length counts all steps, so this answer is position 0 with length 1.
        ResponseEntity<String> created = call(HttpMethod.POST, "/api/commands", attach(m1, 1, a));
        assertThat(created.getStatusCode().value()).isEqualTo(201);
        assertState(json(created), 0, 1, "added");

        // a C cable is two steps; the answer describes the far end
        String c = barcode('C');
        JsonNode pair = command(attachPair(m1, 2, c, m2, 2));
        // The pair takes positions 1 (near end) and 2 (far end), so the answer sits at 2 with
        // length 3.
        assertState(pair, 2, 3, "added");
        assertThat(pair.get("feModuleId").asLong()).isEqualTo(m2);

        // A detach is a single step, which makes position 3 and length 4.
        assertState(command(detach(m1, 1)), 3, 4, "removed");
        JsonNode batch = command(Map.of("type", "BatchDetachCommand", "ports",
                List.of(Map.of("moduleId", m1, "portNumber", 2, "face", 0), Map.of("moduleId", m2, "portNumber", 2, "face", 0))));
        // The batch names both ends of the pair yet counts as one step, giving position 4 of 5.
        assertState(batch, 4, 5, "removed");

        JsonNode note = command(note(SessionUtil.toCableId(a), "patched"));
        // The note is step 5, but its answer carries no scanState.
        assertThat(note.get("position").asInt()).isEqualTo(5);
        assertThat(note.has("scanState")).isFalse();

        // the detached ports left the session, so the commit stores none of them
        call(HttpMethod.PATCH, "/api/session/commit", null);
        // Neither the pair's cable id nor the first barcode has any stored connection after the
        // commit.
        assertThat(ports("cableId=" + SessionUtil.toCableId(c))).isEmpty();
        assertThat(ports("barcode=" + a)).isEmpty();
    }

    @Test
    void historyListsUndoesAndRedoesCablePairsTogether() throws Exception {
        String s = barcode('S');
        command(attach(m1, 1, barcode('A')));
        command(attachPair(m1, 2, s, m3, 4));
        command(detach(m1, 2));

        // every step reads back, the far end of a pair and the detach of a pair's port included
        JsonNode list = json(call(HttpMethod.GET, "/api/commands", null));
        // The four steps are attach A (0), the pair's near end (1), its far end (2) and the detach
        // (3).
        assertThat(list).hasSize(4);
        // The far-end step is listed from m3's side, with its fe fields pointing back to m1 port
        // 2.
        assertThat(list.get(2).get("moduleId").asLong()).isEqualTo(m3);
        assertThat(list.get(2).get("feModuleId").asLong()).isEqualTo(m1);
        assertThat(list.get(2).get("fePortNumber").asLong()).isEqualTo(2);
        assertThat(list.get(3).get("type").asText()).isEqualTo("DetachCommand");
        // The detach of m1 port 2 reports the barcode that stood on that port.
        assertThat(list.get(3).get("barcode").asText()).isEqualTo(s);
        // Index 1 is the pair's near end; a single step read also answers with the history length.
        JsonNode near = json(call(HttpMethod.GET, "/api/commands/1", null));
        assertThat(near.get("feModuleId").asLong()).isEqualTo(m3);
        assertThat(near.get("length").asInt()).isEqualTo(4);

        // An undo from 3 removes only the detach and lands on 2.
        assertPosition(call(HttpMethod.PUT, "/api/commands/undo", null), 2);
        // the pair's two steps go back at once, on both modules
        assertPosition(call(HttpMethod.PUT, "/api/commands/undo", null), 0);
        assertThat(mdm(m3, 0)).isEmpty();
        // A redo from 0 replays both steps of the pair and lands on 2.
        assertPosition(call(HttpMethod.PUT, "/api/commands/redo", null), 2);
        JsonNode far = mdm(m3, 0).get(0);
        assertThat(far.get("barcode").asText()).isEqualTo(s);
        assertThat(far.get("feModuleId").asLong()).isEqualTo(m1);
        assertThat(far.get("fePortNumber").asLong()).isEqualTo(2);

        // /api/invoker reports the position and the length without returning a step.
        JsonNode invoker = json(call(HttpMethod.GET, "/api/invoker", null));
        assertThat(invoker.get("position").asInt()).isEqualTo(2);
        assertThat(invoker.get("length").asInt()).isEqualTo(4);
        assertPosition(call(HttpMethod.PUT, "/api/commands?position=0", null), 0);
        // Once the position is set to 0, reading step 1 answers 400, although that step was
        // readable at position 3.
        assertThat(call(HttpMethod.GET, "/api/commands/1", null).getStatusCode().value()).isEqualTo(400);
    }

    @Test
    void undoFromAPairsNearEndStepLeavesTheStepsAroundIt() throws Exception {
        String a = barcode('A');
        command(attach(m1, 1, a));
        command(attachPair(m1, 2, barcode('C'), m2, 2));
        command(attach(m3, 1, barcode('A')));

        // a position set onto the near end undoes and redoes that end alone
        assertPosition(call(HttpMethod.PUT, "/api/commands?position=1", null), 1);
        // An undo from 1 takes back only the near end; the attach at 0 still shows on m1.
        assertPosition(call(HttpMethod.PUT, "/api/commands/undo", null), 0);
        assertThat(mdm(m1, 0).findValuesAsText("barcode")).contains(a);
        // A redo from 0 replays the near and far steps together and reaches 2; from position 1, a
        // redo replays the far step alone and also reaches 2. Neither redo touches the third
        // attach.
        assertPosition(call(HttpMethod.PUT, "/api/commands/redo", null), 2);
        assertPosition(call(HttpMethod.PUT, "/api/commands?position=1", null), 1);
        assertPosition(call(HttpMethod.PUT, "/api/commands/redo", null), 2);
    }

    @Test
    void undoOfANoteChangePutsBackTheNotePendingBefore() throws Exception {
        String a = barcode('A'), cable = SessionUtil.toCableId(a);
        command(attach(m1, 1, a));
        command(note(cable, "first"));
        command(note(cable, "second"));
        // The steps are attach (0), "first" (1) and "second" (2), so one undo returns to 1, where
        // m1's view shows the text "first".
        assertPosition(call(HttpMethod.PUT, "/api/commands/undo", null), 1);
        assertThat(mdm(m1, 0).get(0).path("noteText").asText()).isEqualTo("first");

        // deleting the note that is not stored yet, then undoing that, keeps its text
        command(note(cable, ""));
        // The empty-text note becomes step 2, so one undo brings the position back to 1.
        assertPosition(call(HttpMethod.PUT, "/api/commands/undo", null), 1);
        assertThat(mdm(m1, 0).get(0).path("noteText").asText()).isEqualTo("first");
        call(HttpMethod.PATCH, "/api/session/commit", null);
        // After the commit, the stored note reads back from /api/notes with the text "first".
        assertThat(json(call(HttpMethod.GET, "/api/notes?cableId=" + cable, null)).get("text").asText()).isEqualTo("first");
    }

    @Test
    void aModuleKeepsItsOtherSessionPortsWhenOneLeaves() throws Exception {
        command(attach(m1, 1, barcode('A')));
        command(attach(m1, 2, barcode('A')));
        // Detaching port 1 leaves port 2 as m1's only session port.
        command(detach(m1, 1));

        // m1 is still listed among the changed modules.
        assertThat(json(call(HttpMethod.GET, "/api/modules/changed", null)).findValuesAsText("id")).contains(String.valueOf(m1));
        // The session is read straight from the static SessionContext rather than over HTTP.
        SessionConnection[] conns = SessionContext.getSessionContext().getSessionUtil().getModuleConnections(String.valueOf(m1));
        assertThat(conns).extracting(SessionConnection::getPortNumber).containsExactly(2L);
    }

    @Test
    void moduleViewShowsTheSessionPortWithFarEndAndNote() throws Exception {
        String a = barcode('A');
        command(attach(m1, 3, a));
        // The far end is a separate plain attach with the toggled barcode, yet the view of m1
        // still links the two ends.
        command(attach(m2, 5, SessionUtil.toggleBarcode(a)));
        // The text is sent with spaces around it; the view below expects it trimmed.
        command(note(SessionUtil.toCableId(a), "  to the rack  "));

        JsonNode row = mdm(m1, 0).get(0);
        assertThat(row.get("scanState").asText()).isEqualTo("added");
        assertThat(row.get("barcode").asText()).isEqualTo(a);
        assertThat(row.get("feModuleId").asLong()).isEqualTo(m2);
        assertThat(row.get("fePortNumber").asLong()).isEqualTo(5);
        assertThat(row.get("feBarcode").asText()).isEqualTo(SessionUtil.toggleBarcode(a));
        assertThat(row.get("noteText").asText()).isEqualTo("to the rack");
        // noteChanged is true because this note is still only in the session.
        assertThat(row.get("noteChanged").asBoolean()).isTrue();
        // Face 1 of m1 shows nothing, since every attach here used face 0.
        assertThat(mdm(m1, 1)).isEmpty();
    }

    @Test
    void commitWritesConnectionsAndNotesAndDropThrowsTheSessionAway() throws Exception {
        String a = barcode('A'), s = barcode('S'), d = barcode('D');
        command(attach(m1, 1, a));
        command(attach(m2, 1, SessionUtil.toggleBarcode(a)));
        command(attachPair(m1, 2, s, m2, 2));
        command(attach(m1, 3, d));
        command(note(SessionUtil.toCableId(s), "spare"));
        // The commit answers 204.
        assertThat(call(HttpMethod.PATCH, "/api/session/commit", null).getStatusCode().value()).isEqualTo(204);

        // A and its toggled barcode share one cable id, so the query finds both ports.
        assertThat(ports("cableId=" + SessionUtil.toCableId(a))).containsExactlyInAnyOrder(m1 + "/1", m2 + "/1");
        assertThat(ports("cableId=" + SessionUtil.toCableId(s))).containsExactlyInAnyOrder(m1 + "/2", m2 + "/2");
        // D has only one attached end, and that end is stored alone.
        assertThat(ports("cableId=" + SessionUtil.toCableId(d))).containsExactly(m1 + "/3");
        JsonNode stored = json(call(HttpMethod.GET, "/api/notes?cableId=" + SessionUtil.toCableId(s), null));
        assertThat(stored.get("text").asText()).isEqualTo("spare");
        // The commit empties the history, so the length is 0.
        assertThat(json(call(HttpMethod.GET, "/api/invoker", null)).get("length").asInt()).isZero();

        String dropped = barcode('X');
        command(attach(m3, 1, dropped));
        assertThat(call(HttpMethod.PATCH, "/api/session/drop", null).getStatusCode().value()).isEqualTo(204);
        // A drop empties the history too, and m3's view no longer shows the dropped attach.
        assertThat(json(call(HttpMethod.GET, "/api/invoker", null)).get("length").asInt()).isZero();
        assertThat(mdm(m3, 0)).isEmpty();
        call(HttpMethod.PATCH, "/api/session/commit", null);
        // A commit after the drop stores nothing under the dropped barcode.
        assertThat(ports("barcode=" + dropped)).isEmpty();
    }

    @Test
    void scanStatesCompareTheScanWithTheStoredPort() throws Exception {
        String kept = barcode('A'), replaced = barcode('A'), removed = barcode('A');
        command(attach(m1, 1, kept));
        command(attach(m1, 2, replaced));
        command(attach(m1, 3, removed));
        String pair = barcode('C');
        command(attachPair(m1, 5, pair, m3, 5));
        // Once ports 1 to 3 and the pair are committed, later scans on those ports compare against
        // stored rows.
        call(HttpMethod.PATCH, "/api/session/commit", null);

        // The same barcode on a stored port gives verified, another barcode gives conflicted, an
        // empty barcode gives removed, and a barcode on the empty port 4 gives added.
        assertThat(command(attach(m1, 1, kept)).get("scanState").asText()).isEqualTo("verified");
        assertThat(command(attach(m1, 2, barcode('X'))).get("scanState").asText()).isEqualTo("conflicted");
        assertThat(command(attach(m1, 3, "")).get("scanState").asText()).isEqualTo("removed");
        assertThat(command(attach(m1, 4, barcode('F'))).get("scanState").asText()).isEqualTo("added");
        // a stored pair scanned again onto its own ports keeps both ends
        assertThat(command(attachPair(m1, 5, pair, m3, 5)).get("scanState").asText()).isEqualTo("verified");

        Map<Long, JsonNode> rows = new HashMap<>();
        mdm(m1, 0).forEach(row -> rows.put(row.get("portNumber").asLong(), row));
        assertThat(rows.get(1L).get("scanState").asText()).isEqualTo("verified");
        assertThat(rows.get(2L).get("scanState").asText()).isEqualTo("conflicted");
        // Conflicted and removed rows report the stored barcode as expected.
        assertThat(rows.get(2L).get("expected").asText()).isEqualTo(replaced);
        assertThat(rows.get(3L).get("scanState").asText()).isEqualTo("removed");
        assertThat(rows.get(3L).get("expected").asText()).isEqualTo(removed);
        assertThat(rows.get(4L).get("scanState").asText()).isEqualTo("added");
        assertThat(rows.get(5L).get("scanState").asText()).isEqualTo("verified");
        call(HttpMethod.PATCH, "/api/session/commit", null);
        // Scanning the pair again and committing keeps it on exactly m1/5 and m3/5.
        assertThat(ports("cableId=" + SessionUtil.toCableId(pair))).containsExactlyInAnyOrder(m1 + "/5", m3 + "/5");
    }

    @Test
    void commitMovesABarcodeThatStillStandsOnAnotherPort() throws Exception {
        String x = barcode('X');
        // x is written straight to two ports, outside the session.
        store(m1, 8, x);
        store(m2, 8, x);
        command(attach(m3, 8, x));
        assertThat(call(HttpMethod.PATCH, "/api/session/commit", null).getStatusCode().value()).isEqualTo(204);
        // After the commit, x stands only on m3 port 8, and the query finds neither of the earlier
        // rows.
        assertThat(ports("barcode=" + x)).containsExactly(m3 + "/8");
    }

    @Test
    void refusesWhatTheCommandsCheck() throws Exception {
        // With the session dropped in setup, the history list answers 404 rather than an empty
        // list.
        assertThat(call(HttpMethod.GET, "/api/commands", null).getStatusCode().value()).isEqualTo(404);

        ResponseEntity<String> noModule = call(HttpMethod.POST, "/api/commands", attach(-1, 1, barcode('A')));
        // An unknown module id answers 500 with the message as the plain body.
        assertThat(noModule.getStatusCode().value()).isEqualTo(500);
        assertThat(noModule.getBody()).isEqualTo("Module not found");
        // A pair whose far end is its own near port is refused with 500.
        assertThat(call(HttpMethod.POST, "/api/commands", attachPair(m1, 1, barcode('C'), m1, 1)).getStatusCode().value()).isEqualTo(500);
        // An unknown command type answers 400.
        assertThat(call(HttpMethod.POST, "/api/commands", Map.of("type", "MoveCommand")).getStatusCode().value()).isEqualTo(400);
        // None of the refused commands entered the history.
        assertThat(json(call(HttpMethod.GET, "/api/invoker", null)).get("length").asInt()).isZero();

        // a barcode too short for a side letter is invalid, not an error
        assertThat(SessionUtil.isValidBarcode("1234")).isFalse();

        // detaching an empty port is a step that changes nothing
        assertState(command(detach(m1, 9)), 0, 1, "removed");
        // The detach that changes nothing is still recorded as a DetachCommand.
        assertThat(json(call(HttpMethod.GET, "/api/commands", null)).get(0).get("type").asText()).isEqualTo("DetachCommand");
        assertThat(mdm(m1, 0)).isEmpty();

        // With one step at position 0, index 1 and position 1 are out of range and answer 400, and
        // a GET carrying a position answers 400 as well.
        assertThat(call(HttpMethod.GET, "/api/commands/1", null).getStatusCode().value()).isEqualTo(400);
        assertThat(call(HttpMethod.PUT, "/api/commands?position=1", null).getStatusCode().value()).isEqualTo(400);
        assertThat(call(HttpMethod.GET, "/api/commands?position=0", null).getStatusCode().value()).isEqualTo(400);
    }

    /**
     * Creates a module in the zone and returns its id from the JSON answer.
     */
    private long module(String name, long zone) throws Exception {
        return json(call(HttpMethod.POST, "/api/modules", Map.of("name", name, "zoneId", zone))).get("id").asLong();
    }

    /** A barcode no other test uses: this run's eight hex digits, the side letter, four digits. */
    private String barcode(char side) {
        // The counter is taken modulo 10000 to keep four digits: counter 12345 with side A and
        // prefix 0000001F gives 0000001FA2345.
        return prefix + side + String.format("%04d", SEQ.incrementAndGet() % 10000);
    }

    private void store(long moduleId, long portNumber, String barcode) throws Exception {
        // The connection is saved through the repository, bypassing the session, on face 0 with
        // cIndex 0 and the cable id derived from the barcode.
        Connection conn = new Connection();
        conn.setModule(moduleRepository.findById(moduleId).orElseThrow());
        conn.setPortNumber(portNumber);
        conn.setFace(0);
        conn.setBarcode(barcode);
        conn.setCableId(SessionUtil.toCableId(barcode));
        conn.setcIndex(0);
        connectionRepository.save(conn);
    }

    private static Map<String, Object> attach(long moduleId, long portNumber, String barcode) {
        return Map.of("type", "AttachCommand", "moduleId", moduleId, "portNumber", portNumber, "face", 0, "barcode", barcode);
    }

    private static Map<String, Object> attachPair(long moduleId, long portNumber, String barcode, long feModuleId, long fePortNumber) {
        // The Map.of body is immutable, so it is copied into a HashMap before the far-end fields
        // are added.
        Map<String, Object> body = new HashMap<>(attach(moduleId, portNumber, barcode));
        body.put("feModuleId", feModuleId);
        body.put("fePortNumber", fePortNumber);
        return body;
    }

    private static Map<String, Object> detach(long moduleId, long portNumber) {
        return Map.of("type", "DetachCommand", "moduleId", moduleId, "portNumber", portNumber, "face", 0);
    }

    private static Map<String, Object> note(String cableId, String text) {
        return Map.of("type", "SetNoteCommand", "cableId", cableId, "text", text);
    }

    /**
     * A refused command fails the test here, on the 201 check, before any field is read.
     */
    private JsonNode command(Object body) throws Exception {
        ResponseEntity<String> response = call(HttpMethod.POST, "/api/commands", body);
        assertThat(response.getStatusCode().value()).isEqualTo(201);
        return json(response);
    }

    /**
     * Returns the module view rows for one face of the module.
     */
    private JsonNode mdm(long moduleId, int face) throws Exception {
        return json(call(HttpMethod.GET, "/api/mdm/" + moduleId + "?face=" + face, null));
    }

    /** module/port of each stored connection the query finds */
    private List<String> ports(String query) throws Exception {
        List<String> ports = new ArrayList<>();
        // Each stored connection becomes "moduleId/portNumber", for example 42/1.
        json(call(HttpMethod.GET, "/api/connections?" + query, null))
                .forEach(c -> ports.add(c.get("moduleId").asLong() + "/" + c.get("portNumber").asLong()));
        return ports;
    }

    /**
     * Checks position, length and scanState on the answer to a single command.
     */
    private static void assertState(JsonNode command, int position, int length, String scanState) {
        assertThat(command.get("position").asInt()).isEqualTo(position);
        assertThat(command.get("length").asInt()).isEqualTo(length);
        assertThat(command.get("scanState").asText()).isEqualTo(scanState);
    }

    /**
     * Undo, redo and set-position answers must be 200 and carry the new position.
     */
    private void assertPosition(ResponseEntity<String> response, int position) throws Exception {
        assertThat(response.getStatusCode().value()).isEqualTo(200);
        assertThat(json(response).get("position").asInt()).isEqualTo(position);
    }

    private ResponseEntity<String> call(HttpMethod method, String path, Object body) {
        // A null body sends the request without an entity; the answer is kept as a String so that
        // status and body can both be read.
        return rest.exchange(path, method, body == null ? null : new HttpEntity<>(body), String.class);
    }

    private static JsonNode json(ResponseEntity<String> response) throws Exception {
        // Parses the body as a JSON tree.
        return MAPPER.readTree(response.getBody());
    }
}

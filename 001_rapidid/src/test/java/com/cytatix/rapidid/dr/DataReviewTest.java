/*
 * Exercises the data-review REST API against one seeded pair of modules: the stored attribute
 * selection, the view endpoint with its far-end, note and attribute columns, sorting and paging,
 * CSV export and the PRA bulk update. Seeding runs once per class through static fields because
 * every test reads the same rows. Tests that depend on attribute order first PUT the
 * Length-then-Colour selection. Long jobs answer a pid at once, and the test then waits on the
 * websocket messages that ApiTestSupport collects, matching the end event by that pid.
 */
package com.cytatix.rapidid.dr;

import static org.assertj.core.api.Assertions.assertThat;

import com.cytatix.rapidid.bean.DataViewParam;
import com.cytatix.rapidid.db.Module;
import com.cytatix.rapidid.db.PraAttributeRef;
import com.cytatix.rapidid.db.RepositoryManager;
import com.cytatix.rapidid.db.ZoneEntity;
import com.cytatix.rapidid.rest.DataReviewController;
import com.cytatix.rapidid.support.ApiTestSupport;
import com.cytatix.rapidid.support.Seed;
import com.cytatix.rapidid.util.IdGenerator;
import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Data review: module N (in a rack) holds port 1 (front) and port 2 (back) of two cables whose far
 * ends are on module F, port 5 (back) and port 6 (front), plus a port without a barcode. Each cable
 * has its QC record; the first has a note.
 */
class DataReviewTest extends ApiTestSupport {

    /**
     * These fields are static so the rows seeded for the first test stay reachable from later
     * tests, which JUnit runs on fresh instances.
     */
    private static String qc1;
    private static String qc2;
    private static Long near;
    private static Long far;

    @BeforeEach
    void seed() throws Exception {
        // near doubles as the seeded flag: once it is set, later tests skip seeding and reuse the
        // same rows, so no test here may delete them.
        if (near != null) {
            return;
        }
        qc1 = Seed.unique();
        qc2 = Seed.unique();
        ZoneEntity zone = Seed.zone(Seed.site("DR" + qc1), "Z" + qc1);
        Module n = Seed.module(zone, Seed.rack(zone, "R" + qc1), "N" + qc1);
        Module f = Seed.module(zone, null, "F" + qc1);
        // Cable qc1 runs from N port 1, face 0, to F port 5, face 1. Its two barcodes share the QC
        // prefix and differ only in the A and B end letters.
        Seed.conn(n, 1, 0, qc1 + "A0001", 0, Seed.T0);
        Seed.conn(f, 5, 1, qc1 + "B0001", 0, Seed.T0);
        Seed.conn(n, 2, 1, qc2 + "A0002", 0, Seed.T0);
        Seed.conn(f, 6, 0, qc2 + "B0002", 0, Seed.T0);
        // This port on N has no barcode and a null time. The view's totalCount of 2 below shows
        // that it is left out of the rows.
        Seed.conn(n, 3, 0, "", 0, null);
        // The note key is in cable id form: the QC number, a dash, the four-digit cable number and
        // the end letter A. The embedded quotes exercise escaping in the CSV export.
        Seed.note(qc1 + "-0001A", "patched \"today\"");
        Seed.qc(qc1, "PN-1", 901, "Colour", "red", 902, "Length", "3m");
        Seed.qc(qc2, "PN-2", 901, "Colour", "blue", 902, "Length", "1m");
        // Attribute names come from the reference table. A row is added only when missing, so a
        // rerun against a kept database adds no duplicates.
        for (Object[] ref : new Object[][] {{901L, "Colour"}, {902L, "Length"}}) {
            if (RepositoryManager.getRepositoryManager().getPraAttributeRefRepository().findByAttributeId((Long) ref[0]) == null) {
                PraAttributeRef r = new PraAttributeRef();
                r.setAttributeId((Long) ref[0]);
                r.setAttributeName((String) ref[1]);
                RepositoryManager.getRepositoryManager().getPraAttributeRefRepository().save(r);
            }
        }
        near = n.getId();
        far = f.getId();
    }

    private void selectLengthAndColour() {
        // The list order, Length before Colour, decides the order of attribute values in each view
        // row and of the CSV attribute columns.
        rest.put("/api/dr/pra/selected", List.of(Map.of("id", 902, "name", "Length"), Map.of("id", 901, "name", "Colour")));
    }

    private JsonNode view(Object... sortAndPage) {
        // The HashMap copy lets callers override sortDir and add sort or paging keys, since Map.of
        // alone is immutable.
        Map<String, Object> param = new java.util.HashMap<>(Map.of("moduleIds", List.of(near), "sortDir", "asc"));
        // Arguments come in name, value pairs. An odd count throws ArrayIndexOutOfBoundsException
        // at the last name.
        for (int i = 0; i < sortAndPage.length; i += 2) {
            param.put((String) sortAndPage[i], sortAndPage[i + 1]);
        }
        return rest.postForObject("/api/dr/view", param, JsonNode.class);
    }

    private static List<Integer> ports(JsonNode view) {
        List<Integer> ports = new ArrayList<>();
        view.get("connections").forEach(c -> ports.add(c.get("portNumber").asInt()));
        return ports;
    }

    private JsonNode awaitEnd(long pid) throws InterruptedException {
        // Only the end event with this pid matches, so events from other jobs on the shared socket
        // are skipped.
        return awaitMessage(m -> operation("process", "endEvent").test(m) && m.path("body").path("pid").asLong() == pid);
    }

    @Test
    void attributeSelectionIsStoredInTheConfigFolder() {
        assertThat(rest.getForObject("/api/dr/pra", JsonNode.class).findValuesAsText("name")).contains("Colour", "Length");
        selectLengthAndColour();
        JsonNode selected = rest.getForObject("/api/dr/pra/selected", JsonNode.class);
        assertThat(selected.findValuesAsText("name")).containsExactly("Length", "Colour");
        assertThat(Path.of("config", DataReviewController.SELECTED_PRA_ATTRIBUTES)).exists();
    }

    @Test
    void viewRowsCarryPlaceFarEndNoteAndSelectedAttributes() {
        selectLengthAndColour();
        JsonNode view = view("sortName", "portNumber");
        assertThat(view.at("/_metadata/totalCount").asLong()).isEqualTo(2);
        assertThat(view.at("/_metadata/praConfig").findValuesAsText("name")).containsExactly("Length", "Colour");
        // Sorted ascending by port, row 0 is port 1, the qc1 cable, whose far end is F port 5 on
        // face 1.
        JsonNode row = view.at("/connections/0");
        assertThat(row.at("/site/name").asText()).isEqualTo("DR" + qc1);
        assertThat(row.at("/rack/name").asText()).isEqualTo("R" + qc1);
        assertThat(row.at("/module/name").asText()).isEqualTo("N" + qc1);
        assertThat(row.at("/feModule/name").asText()).isEqualTo("F" + qc1);
        assertThat(row.at("/fePortNumber").asInt()).isEqualTo(5);
        assertThat(row.at("/feFace").asInt()).isEqualTo(1);
        assertThat(row.at("/note/text").asText()).isEqualTo("patched \"today\"");
        assertThat(row.at("/pra/name").asText()).isEqualTo("PN-1");
        // Values follow the selection order, Length then Colour, not the attribute id order 901,
        // 902.
        assertThat(row.at("/pra/attributes").findValuesAsText("value")).containsExactly("3m", "red");
    }

    @Test
    void viewShowsAStandInRecordFetchedOnlineForTheBarcodesQcNumber() throws Exception {
        // the first record of stubs/pra/qc-records.json, whose QC number a barcode carries
        ZoneEntity zone = Seed.zone(Seed.site("PRA" + qc1), "Z" + qc1);
        Module m = Seed.module(zone, null, "P" + qc1);
        Seed.conn(m, 1, 0, "00001001A0001", 0, Seed.T0);
        // The QC number 00001001 is the barcode's first eight characters. The online fetch stores
        // the record locally, where the view below then finds it.
        assertThat(rest.getForObject("/api/pra/00001001?source=online", JsonNode.class).path("name").asText()).isEqualTo("Patch cord LC-LC");
        rest.put("/api/dr/pra/selected", List.of(Map.of("id", 3, "name", "Tested by"), Map.of("id", 1, "name", "Insertion loss")));
        JsonNode row = rest.postForObject("/api/dr/view", Map.of("moduleIds", List.of(m.getId()), "sortDir", "asc"), JsonNode.class).at("/connections/0");
        assertThat(row.at("/pra/name").asText()).isEqualTo("Patch cord LC-LC");
        // Selection order decides again: attribute 3 first, then attribute 1.
        assertThat(row.at("/pra/attributes").findValuesAsText("value")).containsExactly("Line 2", "0.18 dB");
    }

    @Test
    void sortAndPagingRules() {
        selectLengthAndColour();
        assertThat(ports(view("sortName", "portNumber", "sortDir", "desc"))).containsExactly(2, 1);
        // an unknown direction sorts ascending
        assertThat(ports(view("sortName", "portNumber", "sortDir", "up"))).containsExactly(1, 2);
        // a page: the count stays the total
        JsonNode page = view("sortName", "portNumber", "limit", 1, "offset", 1);
        assertThat(ports(page)).containsExactly(2);
        assertThat(page.at("/_metadata/totalCount").asLong()).isEqualTo(2);
        // same far-end module: the far-end face (front on port 6) comes next
        assertThat(ports(view("sortName", "feModule"))).containsExactly(2, 1);
        // a selected attribute id sorts by its value, here Length 1m before 3m
        JsonNode byLength = view("sortId", 902);
        assertThat(ports(byLength)).containsExactly(2, 1);
        // The first row is now qc2's, whose values read 1m and blue in selection order.
        assertThat(byLength.at("/connections/0/pra/attributes").findValuesAsText("value")).containsExactly("1m", "blue");
    }

    @Test
    void csvExportWritesTheViewWithAttributeColumns() throws Exception {
        selectLengthAndColour();
        // With both modules in scope, each cable appears once from each end: four connections,
        // plus a header line in the file.
        Map<String, Object> param = Map.of("moduleIds", List.of(near, far), "sortName", "site", "sortDir", "asc");
        assertThat(rest.postForObject("/api/dr/csv/preview", param, JsonNode.class).get("totalConnections").asLong()).isEqualTo(4);
        long pid = rest.postForObject("/api/dr/csv", param, JsonNode.class).get("pid").asLong();
        JsonNode end = awaitEnd(pid);
        assertThat(end.get("errorCode").asInt()).isZero();
        List<String> lines = Files.readAllLines(Path.of("files", end.at("/body/filename").asText()));
        // The attribute columns follow Part Number in selection order.
        assertThat(lines.get(0)).endsWith(",Part Number,Length,Colour");
        // The row ends with the note, its quotes doubled by CSV escaping, then the QC number, then
        // Length and Colour.
        assertThat(lines).hasSize(5).anyMatch(l -> l.contains("\"" + qc1 + "A0001\"") && l.endsWith("\"patched \"\"today\"\"\",\"" + qc1 + "\",\"3m\",\"red\""));
    }

    @Test
    void bulkUpdateCountsQcNumbersInUseAndReportsOverTheWebsocket() throws Exception {
        // Over both modules there are four barcoded ports but only two QC numbers, because a
        // cable's two ends share one.
        Map<String, Object> param = Map.of("moduleIds", List.of(near, far));
        // the port without a barcode has no QC number
        assertThat(rest.postForObject("/api/dr/pra/bulkUpdate/preview", param, JsonNode.class).get("qcCount").asLong()).isEqualTo(2);
        // the PRA host knows the first QC number, with a description, not the second
        var data = (com.fasterxml.jackson.databind.node.ObjectNode) MAPPER.readTree(PRA_DATA.toFile());
        data.withArray("records").add(MAPPER.valueToTree(Map.of("qcNumber", qc1, "name", "PN-1", "description", "checked online",
                "attributes", List.of(Map.of("id", 901, "name", "Colour", "value", "red"), Map.of("id", 902, "name", "Length", "value", "3m")))));
        MAPPER.writeValue(PRA_DATA.toFile(), data);

        long pid = rest.postForObject("/api/dr/pra/bulkUpdate", param, JsonNode.class).get("pid").asLong();
        // At least one progress event must arrive before the end event, so the job has to report
        // progress over the websocket.
        awaitMessage(m -> operation("process", "progressEvent").test(m) && m.path("body").path("pid").asLong() == pid);
        JsonNode end = awaitEnd(pid);
        assertThat(end.at("/body/action").asText()).isEqualTo("bulkUpdate");
        assertThat(end.get("errorCode").asInt()).isZero();
        JsonNode stored = rest.getForObject("/api/pra/" + qc1, JsonNode.class);
        assertThat(stored.get("description").asText()).isEqualTo("checked online");
        // qc2 was not found online, so its stored record carries no description.
        assertThat(rest.getForObject("/api/pra/" + qc2, JsonNode.class).has("description")).isFalse();
    }

    @Test
    void viewBulkUpdateEndsAfterItsThirdStep() throws Exception {
        DataViewParam param = new DataViewParam();
        param.setModuleIds(List.of(near));
        param.setSortDir("asc");
        // Runs ProcessDataView directly rather than through REST. The batch pid comes from
        // IdGenerator so the websocket events can be matched to this run.
        long pid = IdGenerator.getNextBatchProcessId();
        new ProcessDataView(pid).bulkPraUpdate(param);
        // The test waits for the step 3 progress event, and the end event that follows must carry
        // error code 0.
        awaitMessage(m -> operation("process", "progressEvent").test(m) && m.path("body").path("pid").asLong() == pid
                && m.at("/status/step").asInt() == 3);
        assertThat(awaitEnd(pid).get("errorCode").asInt()).isZero();
    }
}

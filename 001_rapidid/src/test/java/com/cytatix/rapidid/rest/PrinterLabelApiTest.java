/*
 * Drives the printer and label endpoints against files this test rewrites before each call:
 * printers.txt holds one pipe-separated line per printer and tape.txt holds the tape width.
 * Printer choice goes either through the labelPrinter setting or through PUT /printers/selected.
 * The tests then check which printers are listed, what the selected one reports (connection,
 * model, tape width, templates), the preview image heights per template and tape width, and the
 * job files that printing leaves in printjobs/. The setup always restores four printer lines and a
 * 240 tape, so each test starts from the same answer.
 */
package com.cytatix.rapidid.rest;

import static org.assertj.core.api.Assertions.assertThat;

import com.cytatix.rapidid.support.ApiTestSupport;
import com.cytatix.rapidid.util.CurrentLicense;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * Printers and labels through the stand-ins: the powershell Get-Printer answer comes from the file
 * RAPIDID_PRINTERS names, the tape width from the file RAPIDID_TAPE_WIDTH names, and the printer
 * library records each job in printjobs/ (surefire's environment in the pom).
 */
class PrinterLabelApiTest extends ApiTestSupport {

    /**
     * Fields are separated by "|": name, share, a third field the model is taken from, and
     * connection. For ONE, the selected printer reports connection USB001 and model "MP300
     * Series".
     */
    private static final String ONE = "i8 Label One|i8share|Cytatix MP300 Series|USB001";
    /**
     * The empty second field leaves no share. BT:00:11 is the connection later asserted for this
     * printer.
     */
    private static final String TWO = "i8 Label Two||Cytatix MP300|BT:00:11";

    @BeforeEach
    void twoPrintersAndOneInchTape() throws IOException {
        // Four printer lines are written, but only the two "i8 Label" entries are expected in the
        // list.
        printers(ONE, TWO, "i8 Wide||Cytatix LW600 P|USB002", "i8 Office||HP MP300|LPT1");
        tape(240);
    }

    @Test
    void listsSelectsAndAnswersTheSelectedPrinter() {
        JsonNode list = get("/printers", JsonNode.class).getBody();
        assertThat(list.findValuesAsText("name")).containsExactly("i8 Label One", "i8 Label Two");

        // An unknown printer name gives 404. A known one is echoed under "selected".
        assertThat(put("/printers/selected", Map.of("name", "i8 Nowhere")).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
        assertThat(put("/printers/selected", Map.of("name", "i8 Label Two")).getBody().get("selected").asText()).isEqualTo("i8 Label Two");

        // An empty labelPrinter setting means no selection, so GET /printers/selected answers 404.
        selectLabelPrinter("");
        assertThat(get("/printers/selected", String.class).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
        selectLabelPrinter("i8 Label One");
        JsonNode selected = get("/printers/selected", JsonNode.class).getBody();
        assertThat(selected.get("name").asText()).isEqualTo("i8 Label One");
        assertThat(selected.get("connection").asText()).isEqualTo("USB001");
        // The tape width reported is the 240 the setup wrote to tape.txt.
        assertThat(selected.get("tapeWidth").asInt()).isEqualTo(240);
        assertThat(selected.get("model").asText()).isEqualTo("MP300 Series");
    }

    @Test
    void thePrinterChosenWithPutSelectedIsDescribedAndPrints() throws IOException {
        // first with no printer chosen, then with another one chosen by the labelPrinter setting
        for (String earlier : new String[] {"", "i8 Label One"}) {
            selectLabelPrinter(earlier);
            assertThat(put("/printers/selected", Map.of("name", "i8 Label Two")).getStatusCode()).isEqualTo(HttpStatus.OK);
            ResponseEntity<String> selected = get("/printers/selected", String.class);
            assertThat(selected.getStatusCode()).as("after '%s'", earlier).isEqualTo(HttpStatus.OK);
            assertThat(MAPPER.readTree(selected.getBody()).get("connection").asText()).isEqualTo("BT:00:11");
            List<String> before = jobs();
            assertThat(post("/labels/print", label("T1")).getStatusCode()).isEqualTo(HttpStatus.OK);
            List<String> added = jobs();
            // Only the job files this print created remain, so get(0) is its job.
            added.removeAll(before);
            assertThat(Files.readString(Path.of("printjobs", added.get(0)))).contains("printer=i8 Label Two");
        }
    }

    @Test
    void aBulkSettingsChangeSelectsTheLabelPrinter() {
        selectLabelPrinter("i8 Label One");
        // The bulk PATCH takes a list of name/value pairs. A labelPrinter entry in it changes the
        // selected printer just as the single-setting PUT does.
        assertThat(rest.exchange(url("/settings"), HttpMethod.PATCH,
                new HttpEntity<>(List.of(Map.of("name", "labelPrinter", "value", "i8 Label Two"))), String.class)
                .getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(get("/printers/selected", JsonNode.class).getBody().get("name").asText()).isEqualTo("i8 Label Two");
    }

    @Test
    void theSelectedPrinterIsAnsweredWhileThePrintersAreListed() throws Exception {
        selectLabelPrinter("i8 Label One");
        for (int i = 0; i < 10; i++) {
            CompletableFuture<?> listing = CompletableFuture.runAsync(() -> get("/printers", JsonNode.class));
            while (!listing.isDone()) {
                assertThat(get("/printers/selected", String.class).getStatusCode()).isEqualTo(HttpStatus.OK);
            }
            listing.get();
        }
    }

    @Test
    void onePrinterAndNoPrinterAnswers() throws IOException {
        selectLabelPrinter("i8 Label One");
        printers(ONE);
        assertThat(get("/printers", JsonNode.class).getBody().findValuesAsText("name")).containsExactly("i8 Label One");

        // With no lines written, the list is empty and the selected printer answers 503, although
        // its setting still names i8 Label One.
        printers();
        assertThat(get("/printers", JsonNode.class).getBody().get("printers")).isEmpty();
        assertThat(get("/printers/selected", String.class).getStatusCode()).isEqualTo(HttpStatus.SERVICE_UNAVAILABLE);
    }

    @Test
    void templatesFollowTheTapeWidth() throws IOException {
        selectLabelPrinter("i8 Label Two");
        // The expected templates per width: 240, 180 and 120 offer T1 to T3, 90 drops T1, and 300
        // offers none.
        Map<Integer, List<String>> templates = Map.of(240, List.of("T1", "T2", "T3"), 180, List.of("T1", "T2", "T3"),
                120, List.of("T1", "T2", "T3"), 90, List.of("T2", "T3"), 300, List.of());
        for (var width : templates.entrySet()) {
            tape(width.getKey());
            JsonNode selected = get("/printers/selected", JsonNode.class).getBody();
            List<String> names = new ArrayList<>();
            selected.get("templates").forEach(t -> names.add(t.asText()));
            assertThat(names).as("tape %d", width.getKey()).isEqualTo(width.getValue());
        }
        // A width of 0 makes the selected printer answer 503 with a body mentioning "offline".
        tape(0);
        ResponseEntity<String> offline = get("/printers/selected", String.class);
        assertThat(offline.getStatusCode()).isEqualTo(HttpStatus.SERVICE_UNAVAILABLE);
        assertThat(offline.getBody()).contains("offline");
    }

    @Test
    void previewsEachTemplateAtTheTapeHeight() throws IOException {
        selectLabelPrinter("i8 Label One");
        // At a width of 240, T1 previews 80 pixels high, T2 60 and T3 90. At 180, T1 drops to 60,
        // and at 120 both T1 and T3 are 40.
        assertThat(previewHeight("T1")).isEqualTo(80);
        assertThat(previewHeight("T2")).isEqualTo(60);
        assertThat(previewHeight("T3")).isEqualTo(90);
        tape(180);
        assertThat(previewHeight("T1")).isEqualTo(60);
        tape(120);
        assertThat(previewHeight("T1")).isEqualTo(40);
        assertThat(previewHeight("T3")).isEqualTo(40);
        // An unknown template name is refused with 400.
        assertThat(post("/labels/preview", label("T9")).getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
    }

    @Test
    void printsThroughThePrinterLibrary() throws IOException {
        selectLabelPrinter("");
        // With no printer selected, printing is refused with 400 before anything is recorded.
        assertThat(post("/labels/print", label("T1")).getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);

        selectLabelPrinter("i8 Label Two");
        List<String> before = jobs();
        assertThat(post("/labels/print", label("T1")).getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(post("/labels/print", label("T3")).getStatusCode()).isEqualTo(HttpStatus.OK);
        List<String> added = jobs();
        added.removeAll(before);
        assertThat(added).hasSize(2);
        // The two new jobs are taken in sorted file-name order, the first being the T1 print. Its
        // record shows the call, the printer, the type "A" as text1 and an 80 by 80 size.
        String barcode = Files.readString(Path.of("printjobs", added.get(0)));
        assertThat(barcode).contains("call=PrintBarcode", "printer=i8 Label Two", "text1=A", "w=80", "h=80");
        assertThat(Files.readString(Path.of("printjobs", added.get(1))))
                .contains("call=PrintT3", "text1=Rack i8", "text2=Port 24");
        // Each .txt job record is expected to have a .png beside it with the same base name.
        assertThat(new File("printjobs", added.get(0).replace(".txt", ".png"))).isFile();
    }

    @Test
    void identifierOnlyBehindTheLicence() throws Exception {
        // Without an active licence the identifier PUT is refused with 403.
        assertThat(rest.exchange(url("/labels/identifier"), HttpMethod.PUT, null, String.class).getStatusCode())
                .isEqualTo(HttpStatus.FORBIDDEN);

        // Sets the private static activatedLicense field to true by reflection. The finally block
        // sets it back to false, so no other test sees a licence.
        Field active = CurrentLicense.class.getDeclaredField("activatedLicense");
        active.setAccessible(true);
        active.set(null, true);
        try {
            JsonNode id = rest.exchange(url("/labels/identifier"), HttpMethod.PUT, null, JsonNode.class).getBody();
            // The identifier must be 12 characters drawn from letters, digits, dots and hyphens.
            assertThat(id.get("value").asText()).hasSize(12).matches("[A-Za-z0-9.-]+");
        } finally {
            active.set(null, false);
        }
    }

    /**
     * Decodes the Base64 "preview" field into PNG bytes and returns the image height in pixels.
     * The OK assertion comes first, so an error body is never decoded.
     */
    private int previewHeight(String template) throws IOException {
        ResponseEntity<String> preview = post("/labels/preview", label(template));
        assertThat(preview.getStatusCode()).isEqualTo(HttpStatus.OK);
        byte[] png = Base64.getDecoder().decode(MAPPER.readTree(preview.getBody()).get("preview").asText());
        return ImageIO.read(new ByteArrayInputStream(png)).getHeight();
    }

    /**
     * The barcode is "i8-" plus the template name. The two text lines appear in job records as
     * text1 and text2 when the template prints them.
     */
    private static Map<String, Object> label(String template) {
        return Map.of("barcode", "i8-" + template, "type", "A", "template", template, "text", List.of("Rack i8", "Port 24"));
    }

    private static List<String> jobs() {
        // list returns null when printjobs does not exist yet, which is treated as no jobs. The
        // names are sorted so that before and after snapshots compare in a stable order.
        String[] names = new File("printjobs").list((dir, name) -> name.endsWith(".txt"));
        List<String> sorted = new ArrayList<>(names == null ? List.of() : List.of(names));
        sorted.sort(null);
        return sorted;
    }

    /**
     * Sets labelPrinter through the settings endpoint and asserts 200. A printer listing follows
     * every selection, and its answer is discarded.
     */
    private void selectLabelPrinter(String name) {
        assertThat(put("/settings/labelPrinter", Map.of("name", "labelPrinter", "value", name)).getStatusCode()).isEqualTo(HttpStatus.OK);
        get("/printers", JsonNode.class);
    }

    /**
     * Each argument becomes one line of printers.txt. Called with no arguments, it writes an empty
     * file.
     */
    private static void printers(String... lines) throws IOException {
        Files.write(Path.of("printers.txt"), List.of(lines));
    }

    /**
     * The width is written as plain decimal text, for example "240".
     */
    private static void tape(int width) throws IOException {
        Files.writeString(Path.of("tape.txt"), Integer.toString(width));
    }

    /**
     * Builds the address from the port field inherited from ApiTestSupport, with every endpoint
     * under /api.
     */
    private String url(String path) {
        return "http://localhost:" + port + "/api" + path;
    }

    private <T> ResponseEntity<T> get(String path, Class<T> type) {
        return rest.getForEntity(url(path), type);
    }

    private ResponseEntity<JsonNode> put(String path, Object body) {
        return rest.exchange(url(path), HttpMethod.PUT, new HttpEntity<>(body), JsonNode.class);
    }

    /**
     * Returns the body as a String so error answers can be asserted on directly, or parsed with
     * MAPPER when JSON is expected.
     */
    private ResponseEntity<String> post(String path, Object body) {
        return rest.postForEntity(url(path), body, String.class);
    }
}

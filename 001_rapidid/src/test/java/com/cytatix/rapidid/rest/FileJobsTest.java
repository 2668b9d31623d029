/*
 * Covers the file jobs at /api/files and /api/upload. These are exports of data, csv and mobile
 * files; uploads with format detection and analysis; and data, mobile and structure imports using
 * the replace and merge strategies. Each test seeds a new site and zone under a unique key, so
 * tests do not see each other's rows. A job answers a pid at once, and the test waits for that
 * pid's end event on the websocket. An import needs the pid, type and filename reported by its
 * upload's end event. Several tests check that a refused request leaves FileProcessUtil's
 * processing flag cleared.
 */
package com.cytatix.rapidid.rest;

import static org.assertj.core.api.Assertions.assertThat;

import com.cytatix.rapidid.db.Connection;
import com.cytatix.rapidid.db.ConnectionRepository;
import com.cytatix.rapidid.db.Module;
import com.cytatix.rapidid.db.ModuleRepository;
import com.cytatix.rapidid.db.NoteRepository;
import com.cytatix.rapidid.db.Site;
import com.cytatix.rapidid.db.ZoneEntity;
import com.cytatix.rapidid.db.ZoneRepository;
import com.cytatix.rapidid.support.ApiTestSupport;
import com.cytatix.rapidid.support.Seed;
import com.cytatix.rapidid.util.FileProcessUtil;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * The file jobs on a zone of their own: module A (in a rack) and module B joined by a regular
 * cable on port 1 (with a note and a QC record) and a C cable on port 2. File contents travel as
 * ISO-8859-1 strings, so zip bytes pass unchanged.
 */
class FileJobsTest extends ApiTestSupport {

    @Autowired
    private ZoneRepository zones;
    @Autowired
    private ModuleRepository modules;
    @Autowired
    private ConnectionRepository connections;
    @Autowired
    private NoteRepository notes;

    /**
     * These are reset by seed before every test. key also prefixes each barcode, note cable id and
     * QC number, keeping them unique across tests.
     */
    private String key;
    private Site site;
    private ZoneEntity zone;
    private Module a;

    @BeforeEach
    void seed() throws Exception {
        key = Seed.unique();
        site = Seed.site("S" + key);
        zone = Seed.zone(site, "Z" + key);
        a = Seed.module(zone, Seed.rack(zone, "R" + key), "A" + key);
        Module b = Seed.module(zone, null, "B" + key);
        // Port 1 on A and port 1 on B hold the two ends of the regular cable, barcodes A0001 and
        // B0001, both on face 0.
        Seed.conn(a, 1, 0, key + "A0001", 0, Seed.T0);
        Seed.conn(b, 1, 0, key + "B0001", 0, Seed.T0);
        // The C cable uses one barcode on both modules. The fifth argument, 1 and 2, is what
        // Connection.getcIndex later answers, telling the two ends apart.
        Seed.conn(a, 2, 0, key + "C0002", 1, Seed.T0);
        Seed.conn(b, 2, 0, key + "C0002", 2, Seed.T0);
        Seed.note(key + "-0001A", "first");
        // The QC record under the bare key, with one attribute, is what data exports carry under
        // praData.
        Seed.qc(key, "PN", 1, "Colour", "red");
    }

    private JsonNode awaitEnd(long pid) throws InterruptedException {
        return awaitMessage(m -> operation("process", "endEvent").test(m) && m.path("body").path("pid").asLong() == pid);
    }

    /**
     * Builds a mutable map from name, value pairs. Unlike Map.of, it accepts a null value, which
     * importFile relies on when strategy is null.
     */
    private static Map<String, Object> fields(Object... namesAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            map.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return map;
    }

    /** Starts a job and answers its end event. */
    private JsonNode job(HttpMethod method, Map<String, Object> param) throws InterruptedException {
        // POST starts an export and PUT starts an import. The immediate answer must carry error
        // code 0 and a pid; the job's real outcome arrives in the end event.
        JsonNode answer = rest.exchange("/api/files", method, new HttpEntity<>(param), JsonNode.class).getBody();
        assertThat(answer.get("errorCode").asInt()).isZero();
        return awaitEnd(answer.get("pid").asLong());
    }

    private JsonNode export(String type, String scope, Object... ids) throws InterruptedException {
        // The scope's id pair goes in first, then the fixed action, type and scope, which
        // overwrite any clashing key.
        Map<String, Object> param = fields(ids);
        param.putAll(fields("action", "export", "type", type, "scope", scope));
        return job(HttpMethod.POST, param);
    }

    private Integer refusal(String type, Long zoneId) {
        // Reads the error code from the immediate answer, for refusals that come before any job
        // starts.
        return rest.postForObject("/api/files", fields("action", "export", "type", type, "scope", "zone", "zoneId", zoneId), JsonNode.class)
                .get("errorCode").asInt();
    }

    private JsonNode importFile(JsonNode uploaded, String strategy) throws InterruptedException {
        JsonNode body = uploaded.get("body");
        // The import names the uploaded file by the pid, type and filename from the upload's end
        // event, and it targets this test's zone.
        return job(HttpMethod.PUT, fields("action", "import", "pid", body.get("pid").asLong(), "type", body.get("type").asText(),
                "filename", body.get("filename").asText(), "zoneId", zone.getId(), "strategy", strategy));
    }

    private ResponseEntity<String> post(String filename, String content, String... namesAndValues) {
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        // ISO-8859-1 maps each char to exactly one byte, so zip content held in a String is sent
        // byte for byte. The subclass supplies the filename that a multipart file part needs.
        form.add("fileInstance", new ByteArrayResource(content.getBytes(StandardCharsets.ISO_8859_1)) {
            @Override
            public String getFilename() {
                return filename;
            }
        });
        form.add("action", "upload");
        for (int i = 0; i < namesAndValues.length; i += 2) {
            // set, not add, so an extra action pair replaces upload rather than sending two
            // values.
            form.set(namesAndValues[i], namesAndValues[i + 1]);
        }
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        return rest.postForEntity("/api/upload", new HttpEntity<>(form, headers), String.class);
    }

    /** Uploads a file and answers the end event. */
    private JsonNode upload(String filename, String content, String... namesAndValues) throws Exception {
        JsonNode answer = MAPPER.readTree(post(filename, content, namesAndValues).getBody());
        assertThat(answer.get("errorCode").asInt()).isZero();
        return awaitEnd(answer.get("pid").asLong());
    }

    private String exportedZone() throws Exception {
        String name = export("data", "zone", "zoneId", zone.getId()).at("/body/filename").asText();
        // The file is read as ISO-8859-1 so the zip bytes survive in a String for later upload or
        // unzipping.
        return Files.readString(Path.of("files", name), StandardCharsets.ISO_8859_1);
    }

    private static JsonNode unzip(String zip) throws Exception {
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.getBytes(StandardCharsets.ISO_8859_1)))) {
            // Only the first zip entry is read, and it is parsed as JSON.
            in.getNextEntry();
            return MAPPER.readTree(in.readAllBytes());
        }
    }

    private static String zip(JsonNode data) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            out.putNextEntry(new ZipEntry("data.json"));
            out.write(MAPPER.writeValueAsBytes(data));
        }
        // Closing the ZipOutputStream in try-with-resources writes the zip's central directory
        // before the bytes are taken.
        return bytes.toString(StandardCharsets.ISO_8859_1);
    }

    private List<String> moduleNames(ZoneEntity zone) {
        return modules.findAllByZone(zone).stream().map(Module::getName).toList();
    }

    private String barcodeAt(Module module, long port) {
        return connections.findByModuleAndFaceAndPortNumber(module, 0, port).getBarcode();
    }

    private String mobileFile(String module, String cable) {
        // A mobile-format file listing module A and the given module, with one connection on port
        // 7 whose barcode is the cable plus A0007, and a note on cable id cable-0007A.
        return "{\"scheme\":\"1.0\",\"modules\":[\"A" + key + "\",\"" + module + "\"],\"connections\":[{\"module\":\"" + module
                + "\",\"portNumber\":7,\"barcode\":\"" + cable + "A0007\",\"timestamp\":\"2026-02-01T00:00:00Z\"}],"
                + "\"notes\":[{\"cableId\":\"" + cable + "-0007A\",\"text\":\"mobile\",\"timestamp\":\"2026-02-01T00:00:00Z\"}]}";
    }

    @Test
    void exportWritesEachTypeAndNamesItsUrl() throws Exception {
        JsonNode end = export("data", "zone", "zoneId", zone.getId());
        String name = end.at("/body/filename").asText();
        // The export name starts with type, scope and zone name, each followed by a dot. Data
        // exports are zipped JSON.
        assertThat(name).startsWith("data.zone.Z" + key + ".").endsWith(".json.zip");
        assertThat(end.at("/body/url").asText()).endsWith("/files/" + name);
        JsonNode data = unzip(Files.readString(Path.of("files", name), StandardCharsets.ISO_8859_1));
        assertThat(data.at("/header/scope").asText()).isEqualTo("zone");
        // Four barcodes: A0001, B0001 and the two ends of the C cable.
        assertThat(data.at("/site/zones/0/modules").findValuesAsText("barcode")).hasSize(4);
        assertThat(data.at("/site/zones/0/notes/0/text").asText()).isEqualTo("first");
        assertThat(data.at("/praData/0/qcNumber").asText()).isEqualTo(key);

        end = export("csv", "zone", "zoneId", zone.getId());
        assertThat(end.at("/body/zoneId").asLong()).isEqualTo(zone.getId());
        // One row must hold, in order, port 1 and the A-end barcode, then the site and zone names,
        // an empty field, module B, F, port 1, the B-end barcode and the quoted note.
        assertThat(Files.readAllLines(Path.of("files", end.at("/body/filename").asText())))
                .anyMatch(l -> l.contains(",1," + key + "A0001,S" + key + ",Z" + key + ",,B" + key + ",F,1," + key + "B0001,\"first\""));

        name = export("mobile", "zone", "zoneId", zone.getId()).at("/body/filename").asText();
        assertThat(name).startsWith("mobile.zone.Z" + key + ".").endsWith(".json");
        JsonNode mobile = MAPPER.readTree(Path.of("files", name).toFile());
        // The mobile export writes every connection's timestamp as a JSON number.
        assertThat(mobile.get("connections")).hasSize(4).allMatch(c -> c.get("timestamp").isNumber());
    }

    @Test
    void dataExportsGiveBackTheirDatabaseConnections() throws Exception {
        // more exports than the pool holds connections
        for (int i = 0; i < 11; i++) {
            // Each export is awaited to its end event before the next starts, so the eleven jobs
            // run one at a time and each must end with 0.
            assertThat(export("data", "zone", "zoneId", zone.getId()).get("errorCode").asInt()).isZero();
        }
    }

    @Test
    void exportRefusals() throws Exception {
        // An unknown zone for a mobile export is refused at once with 11. An unknown site for a
        // data export starts a job whose end event carries 10.
        assertThat(refusal("mobile", -1L)).isEqualTo(11);
        assertThat(export("data", "site", "siteId", -1).get("errorCode").asInt()).isEqualTo(10);
        // An unknown type is rejected by the request itself with HTTP 400, and no job starts.
        assertThat(rest.postForEntity("/api/files", fields("action", "export", "type", "pdf", "scope", "zone"), String.class)
                .getStatusCode().value()).isEqualTo(400);
        // With the processing flag set, a new export answers 1112. The finally block clears the
        // flag so later tests can start jobs.
        FileProcessUtil.setIsProcessingFile(true);
        try {
            assertThat(refusal("data", zone.getId())).isEqualTo(1112);
        } finally {
            FileProcessUtil.setIsProcessingFile(false);
        }
    }

    @Test
    void exportOrImportWithoutTypeScopeOrIdIsRefusedAndLeavesTheNextJobFree() {
        // Four incomplete requests: no type, no scope, a site scope without siteId, and an import
        // without a type. Each must answer 400 and leave the processing flag cleared.
        for (Map<String, Object> param : List.of(fields("action", "export", "scope", "zone", "zoneId", zone.getId()),
                fields("action", "export", "type", "csv", "zoneId", zone.getId()), fields("action", "export", "type", "data", "scope", "site"),
                fields("action", "import", "pid", 1L, "filename", "n.txt"))) {
            HttpMethod method = param.get("action").equals("import") ? HttpMethod.PUT : HttpMethod.POST;
            assertThat(rest.exchange("/api/files", method, new HttpEntity<>(param), String.class).getStatusCode().value()).isEqualTo(400);
            assertThat(FileProcessUtil.isIsProcessingFile()).isFalse();
        }
    }

    @Test
    void listedExportsDownload() throws Exception {
        String name = export("mobile", "zone", "zoneId", zone.getId()).at("/body/filename").asText();
        JsonNode listed = rest.getForObject("/api/files", JsonNode.class).get("response");
        assertThat(listed.findValuesAsText("fileName")).contains(name);
        // the listed url downloads the file
        String url = listed.findValuesAsText("url").stream().filter(u -> u.endsWith(name)).findFirst().orElseThrow();
        // Listed urls carry port 8080, so the test substitutes the random port the server runs on
        // before downloading.
        assertThat(rest.getForObject(URI.create(url.replace(":8080/", ":" + port + "/")), byte[].class))
                .isEqualTo(Files.readAllBytes(Path.of("files", name)));
        assertThat(rest.getForEntity("/files/none.json", String.class).getStatusCode().value()).isEqualTo(404);
        // An encoded dot-dot segment answers 404, just as a missing file does.
        assertThat(rest.getForEntity(URI.create("http://localhost:" + port + "/files/%2E%2E"), String.class).getStatusCode().value()).isEqualTo(404);
    }

    @Test
    void uploadDetectsTheFormat() throws Exception {
        // With no type given, the format is found from the content. The zone zip reports 2 modules
        // in the file and 2 to drop.
        JsonNode end = upload("zone.json.zip", exportedZone());
        assertThat(end.at("/body/type").asText()).isEqualTo("data");
        assertThat(end.at("/body/scope").asText()).isEqualTo("zone");
        assertThat(end.at("/body/analysis/numModulesInFile").asInt()).isEqualTo(2);
        assertThat(end.at("/body/analysis/numModulesToDrop").asInt()).isEqualTo(2);
        assertThat(upload("m.json", mobileFile("M" + key, key)).at("/body/type").asText()).isEqualTo("mobile");
        // A csv whose headers are site, zone, rack and module is detected as structure.
        assertThat(upload("s.csv", "site,zone,rack,module\nS,Z,R,M\n").at("/body/type").asText()).isEqualTo("structure");
        // site, zone and module come all together or not at all
        end = upload("x.csv", "site,zone,port\nS,Z,1\n");
        assertThat(end.get("errorCode").asInt()).isEqualTo(3);
        assertThat(end.at("/body/type").asText()).isEqualTo("unknown");
    }

    @Test
    void uploadOfAnEmptyFileEndsAsUnknown() throws Exception {
        JsonNode end = upload("e.csv", "");
        assertThat(end.get("errorCode").asInt()).isEqualTo(3);
        assertThat(end.at("/body/type").asText()).isEqualTo("unknown");
    }

    @Test
    void uploadReadsTheDataVersionPartByPart() throws Exception {
        ObjectNode data = (ObjectNode) unzip(exportedZone());
        // Both a later major version and a version whose last part carries a letter must upload
        // with code 0.
        for (String version : List.of("3.0", "2.5.0b")) {
            ((ObjectNode) data.get("header")).put("version", version);
            assertThat(upload("v.json", data.toString()).get("errorCode").asInt()).as(version).isZero();
        }
    }

    @Test
    void anOldVersionIsRefusedAndNotLeftToImport() throws Exception {
        ObjectNode data = (ObjectNode) unzip(exportedZone());
        ((ObjectNode) data.get("header")).put("version", "1.9.9");
        JsonNode uploaded = upload("v.json", data.toString());
        assertThat(uploaded.get("errorCode").asInt()).isEqualTo(3);
        // Version 1.9.9 is refused at upload with 3, and an import of that pid then ends with 2.
        assertThat(importFile(uploaded, "merge").get("errorCode").asInt()).isEqualTo(2);
    }

    @Test
    void uploadOfAGivenTypeAndItsRefusals() throws Exception {
        JsonNode end = upload("m.json", mobileFile("M" + key, key), "type", "mobile", "zoneId", zone.getId().toString());
        assertThat(end.at("/body/analysis/numModulesInFile").asInt()).isEqualTo(2);
        assertThat(end.at("/body/analysis/numModulesToDrop").asInt()).isEqualTo(2);
        // Unlike the names-only P1 file in mobileAndStructureImports, this one holds M/2 and ends
        // with error 6.
        end = upload("n.txt", "M1\nM/2\n", "type", "structure", "zoneId", zone.getId().toString());
        assertThat(end.get("errorCode").asInt()).isEqualTo(6);
        // Setting action to download replaces upload and is refused with 400; an unknown type is
        // refused the same way.
        assertThat(post("n.txt", "M1\n", "action", "download").getStatusCode().value()).isEqualTo(400);
        assertThat(post("n.txt", "M1\n", "type", "pdf").getStatusCode().value()).isEqualTo(400);
    }

    @Test
    void dataUploadOfAnotherInstallationsZoneCountsTheStoredZone() throws Exception {
        // the file's site and zone ids are those of another site here, with a zone of the same name
        ZoneEntity other = Seed.zone(Seed.site("T" + key), "Z" + key);
        ObjectNode data = (ObjectNode) unzip(exportedZone());
        ((ObjectNode) data.get("site")).put("id", other.getSite().getId());
        ObjectNode fileZone = (ObjectNode) data.at("/site/zones/0");
        fileZone.put("id", other.getId());
        JsonNode end = upload("other.json.zip", zip(data), "type", "data");
        // The file still carries this test's site and zone names, and the answer names those rows,
        // not the ids rewritten to the other site.
        assertThat(end.at("/body/siteId").asLong()).isEqualTo(site.getId());
        assertThat(end.at("/body/zoneId").asLong()).isEqualTo(zone.getId());
        assertThat(end.at("/body/analysis/numModulesToDrop").asInt()).isEqualTo(2);

        // a zone without a module list brings no modules
        fileZone.remove("modules");
        end = upload("nomodules.json.zip", zip(data), "type", "data");
        assertThat(end.get("errorCode").asInt()).isZero();
        assertThat(end.at("/body/analysis/numModulesInFile").asInt()).isZero();
    }

    @Test
    void uploadWithAnEmptyZoneIdIsRefusedAndLeavesTheNextJobFree() {
        // An empty zoneId is refused with 400 before any job starts, and the processing flag stays
        // clear.
        assertThat(post("n.txt", "M1\n", "type", "structure", "zoneId", "").getStatusCode().value()).isEqualTo(400);
        assertThat(FileProcessUtil.isIsProcessingFile()).isFalse();
    }

    @Test
    void replaceImportBringsBackTheExportedZone() throws Exception {
        // A barcode-less port on A, and another one in zone O of the same site, both exist before
        // the export.
        Seed.conn(a, 5, 0, "", 0, Seed.T0);
        Connection elsewhere = Seed.conn(Seed.module(Seed.zone(site, "O" + key), null, "O" + key), 1, 0, "", 0, Seed.T0);
        String zip = exportedZone();
        // X is added after the export, so it is not in the file and the replace import must remove
        // it.
        Seed.module(zone, null, "X" + key);
        JsonNode uploaded = upload("replace.json.zip", zip, "type", "data");
        assertThat(uploaded.at("/body/scope").asText()).isEqualTo("zone");
        assertThat(importFile(uploaded, "replace").get("errorCode").asInt()).isZero();

        ZoneEntity imported = zones.findByNameAndSite("Z" + key, site);
        // Replace leaves exactly the file's modules, so X is gone.
        assertThat(moduleNames(imported)).containsExactlyInAnyOrder("A" + key, "B" + key);
        Module newA = modules.findByZoneAndName(imported, "A" + key);
        assertThat(newA.getRack().getName()).isEqualTo("R" + key);
        assertThat(barcodeAt(newA, 1)).isEqualTo(key + "A0001");
        // Both ends of the C cable come back, with cIndex 1 and 2.
        assertThat(connections.findByBarcode(key + "C0002")).extracting(Connection::getcIndex).containsExactlyInAnyOrder(1, 2);
        assertThat(notes.findByCableId(key + "-0001A").getText()).isEqualTo("first");
        // the file's detached port leaves the other zone's detached port in place
        assertThat(connections.findById(elsewhere.getId())).isPresent();
    }

    @Test
    void mergeKeepsWhatTheFileLacksAndTheNewerScanWins() throws Exception {
        // The export is taken before the changes below, so the file still has the cable on port 1
        // at T0.
        ObjectNode data = (ObjectNode) unzip(exportedZone());
        Seed.module(zone, null, "X" + key);
        // after the export the cable moved to port 3, an hour later
        Connection port1 = connections.findByModuleAndFaceAndPortNumber(a, 0, 1L);
        port1.setBarcode("");
        connections.save(port1);
        Seed.conn(a, 3, 0, key + "A0001", 0, Seed.T0.plusHours(1));

        // The file's scan at T0 is older than the port 3 scan. Merge therefore keeps port 1 empty
        // and port 3 filled, and it keeps X, which the file lacks.
        assertThat(importFile(upload("old.json", data.toString()), "merge").get("errorCode").asInt()).isZero();
        assertThat(moduleNames(zone)).contains("X" + key);
        assertThat(barcodeAt(a, 1)).isEmpty();
        assertThat(barcodeAt(a, 3)).isEqualTo(key + "A0001");

        // a file that saw the cable on port 1 two hours later moves it back
        for (JsonNode module : data.at("/site/zones/0/modules")) {
            for (JsonNode c : module.get("connections")) {
                // scanTS is written in epoch seconds, two hours after T0, which is newer than the
                // port 3 scan.
                if (c.get("barcode").asText().equals(key + "A0001")) {
                    ((ObjectNode) c).put("scanTS", Seed.T0.plusHours(2).toEpochSecond());
                }
            }
        }
        assertThat(importFile(upload("new.json", data.toString()), "merge").get("errorCode").asInt()).isZero();
        assertThat(barcodeAt(a, 1)).isEqualTo(key + "A0001");
        assertThat(barcodeAt(a, 3)).isEmpty();
    }

    @Test
    void mobileRoundTripKeepsBothEndsOfAnSPairAndOtherZonesDetachedPorts() throws Exception {
        // An S cable with both ends on A, at indices 1 and 2, plus a barcode-less port on A and
        // another in zone O.
        Seed.conn(a, 4, 0, key + "S0004", 1, Seed.T0);
        Seed.conn(a, 5, 0, key + "S0004", 2, Seed.T0);
        Seed.conn(a, 6, 0, "", 0, Seed.T0);
        Connection elsewhere = Seed.conn(Seed.module(Seed.zone(site, "O" + key), null, "O" + key), 1, 0, "", 0, Seed.T0);
        String name = export("mobile", "zone", "zoneId", zone.getId()).at("/body/filename").asText();
        String file = Files.readString(Path.of("files", name), StandardCharsets.ISO_8859_1);
        // A mobile import takes no strategy, so null passes through fields.
        assertThat(importFile(upload(name, file, "type", "mobile", "zoneId", zone.getId().toString()), null).get("errorCode").asInt()).isZero();
        assertThat(connections.findByBarcode(key + "S0004")).extracting(Connection::getcIndex).containsExactlyInAnyOrder(1, 2);
        assertThat(connections.findById(elsewhere.getId())).isPresent();
    }

    @Test
    void structureImportKeepsEachRacksModuleAndSkipsABlankLine() throws Exception {
        String row = "S" + key + ",N" + key + ",Q";
        // Two rows share site, zone and module P but have racks Q1 and Q2, followed by a blank
        // line. Both modules survive, one in each rack.
        assertThat(importFile(upload("s.csv", "site,zone,rack,module\n" + row + "1,P\n" + row + "2,P\n\n"), null).get("errorCode").asInt()).isZero();
        assertThat(modules.findAllByZone(zones.findByNameAndSite("N" + key, site))).extracting(m -> m.getRack().getName())
                .containsExactlyInAnyOrder("Q1", "Q2");
    }

    @Test
    void structureImportWithoutARackColumnPutsNoModuleInARack() throws Exception {
        assertThat(importFile(upload("s.csv", "site,zone,module\nS" + key + ",N" + key + ",P\n"), null).get("errorCode").asInt()).isZero();
        // With no rack column, the module gets no rack.
        assertThat(modules.findByZoneAndName(zones.findByNameAndSite("N" + key, site), "P").getRack()).isNull();
    }

    @Test
    void mobileAndStructureImports() throws Exception {
        String cable = Seed.unique();
        // The file lists modules A and M, so B is dropped from the zone and M is added with the
        // port 7 connection and its note.
        JsonNode uploaded = upload("m.json", mobileFile("M" + key, cable), "type", "mobile", "zoneId", zone.getId().toString());
        assertThat(importFile(uploaded, null).get("errorCode").asInt()).isZero();
        // the file's module list replaces the zone's modules
        assertThat(moduleNames(zone)).containsExactlyInAnyOrder("A" + key, "M" + key);
        assertThat(barcodeAt(modules.findByZoneAndName(zone, "M" + key), 7)).isEqualTo(cable + "A0007");
        assertThat(notes.findByCableId(cable + "-0007A").getText()).isEqualTo("mobile");

        uploaded = upload("s.csv", "site,zone,rack,module\nS" + key + ",N" + key + ",Q" + key + ",P" + key + "\n");
        assertThat(importFile(uploaded, null).get("errorCode").asInt()).isZero();
        Module p = modules.findByZoneAndName(zones.findByNameAndSite("N" + key, site), "P" + key);
        assertThat(p.getRack().getName()).isEqualTo("Q" + key);
        // what the structure import made merges back
        String zip = Files.readString(Path.of("files", export("data", "site", "siteId", site.getId()).at("/body/filename").asText()),
                StandardCharsets.ISO_8859_1);
        // The site-scoped data export of what the imports built must merge back with error code 0.
        assertThat(importFile(upload("site.json.zip", zip), "merge").get("errorCode").asInt()).isZero();

        // a names-only file passes the structure analysis; its import skips the rows it cannot read and the next job still runs
        uploaded = upload("n.txt", "P1\n", "type", "structure", "zoneId", zone.getId().toString());
        // rest.put returns nothing, so this import is not awaited. The loop instead retries an
        // export every 200 ms, up to 50 times, while it answers 1112, the code exportRefusals gets
        // while the processing flag is set.
        rest.put("/api/files", fields("action", "import", "pid", uploaded.at("/body/pid").asLong(), "type", "structure", "filename", "n.txt"));
        JsonNode answer = null;
        for (int i = 0; i < 50 && (answer == null || answer.get("errorCode").asInt() == 1112); i++) {
            Thread.sleep(200);
            answer = rest.postForObject("/api/files", fields("action", "export", "type", "mobile", "scope", "zone", "zoneId", zone.getId()), JsonNode.class);
        }
        // The export that gets through must end with 0, which shows the structure import released
        // the flag.
        assertThat(awaitEnd(answer.get("pid").asLong()).get("errorCode").asInt()).isZero();
    }
}

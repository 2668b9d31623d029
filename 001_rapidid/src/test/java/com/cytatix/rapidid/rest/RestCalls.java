package com.cytatix.rapidid.rest;

import static org.assertj.core.api.Assertions.assertThat;

import com.cytatix.rapidid.support.ApiTestSupport;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

/**
 * JSON calls to /api for the controller tests, with names and barcodes unique to each test run.
 */
abstract class RestCalls extends ApiTestSupport {

    protected static final HttpMethod GET = HttpMethod.GET;
    protected static final HttpMethod POST = HttpMethod.POST;
    protected static final HttpMethod PUT = HttpMethod.PUT;
    protected static final HttpMethod PATCH = HttpMethod.PATCH;
    protected static final HttpMethod DELETE = HttpMethod.DELETE;

    protected ResponseEntity<String> call(HttpMethod method, String path, Object body) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        return rest.exchange("/api" + path, method, new HttpEntity<>(body, headers), String.class);
    }

    protected int status(HttpMethod method, String path, Object body) {
        return call(method, path, body).getStatusCode().value();
    }

    /** Answers 200 or 201, as JSON. */
    protected JsonNode ok(HttpMethod method, String path, Object body) throws Exception {
        ResponseEntity<String> response = call(method, path, body);
        assertThat(response.getStatusCode().is2xxSuccessful()).as(method + " " + path + ": " + response.getBody()).isTrue();
        return response.getBody() == null ? null : MAPPER.readTree(response.getBody());
    }

    /** The status and JSON body of a refused call. */
    protected JsonNode refused(int expectedStatus, HttpMethod method, String path, Object body) throws Exception {
        ResponseEntity<String> response = call(method, path, body);
        assertThat(response.getStatusCode().value()).as(method + " " + path + ": " + response.getBody()).isEqualTo(expectedStatus);
        return MAPPER.readTree(response.getBody());
    }

    /** GET, PUT, PATCH and DELETE of a row that does not exist answer 404. */
    protected void refusedAsMissing(String path, Map<String, ?> body) throws Exception {
        for (HttpMethod method : List.of(GET, PUT, PATCH, DELETE)) {
            refused(404, method, path + "/-1", method == PUT || method == PATCH ? body : null);
        }
    }

    protected long create(String path, Map<String, ?> body) throws Exception {
        return ok(POST, path, body).get("id").asLong();
    }

    /** A new zone in a new site: {siteId, zoneId}. */
    protected long[] newSiteAndZone() throws Exception {
        long site = create("/sites", Map.of("name", unique("Site")));
        return new long[] {site, create("/zones", Map.of("name", unique("Zone"), "siteId", site))};
    }

    /**
     * Replaces a row by PUT, renames it by PATCH, and reads it back at path + readSuffix; the PUT
     * body is the given fields plus name + " b", the PATCH renames to name + " c".
     */
    protected JsonNode putThenPatch(String path, String name, Map<String, ?> fields, String readSuffix) throws Exception {
        Map<String, Object> put = new HashMap<>(fields);
        put.put("name", name + " b");
        assertThat(ok(PUT, path, put).get("name").asText()).isEqualTo(name + " b");
        ok(PATCH, path, Map.of("name", name + " c"));
        JsonNode read = ok(GET, path + readSuffix, null);
        assertThat(read.get("name").asText()).isEqualTo(name + " c");
        return read;
    }

    protected static List<Long> ids(JsonNode array) {
        List<Long> ids = new ArrayList<>();
        array.forEach(node -> ids.add(node.get("id").asLong()));
        return ids;
    }

    protected static String unique(String prefix) {
        return prefix + "-" + UUID.randomUUID().toString().substring(0, 8);
    }

    /** A cable barcode of the 12345678A0001 form with a random cable number. */
    protected static String barcode(char side, int number) {
        return String.format("%08X%c%04d", ThreadLocalRandom.current().nextInt() & 0x7fffffff, side, number);
    }

    /** Attaches a barcode to a port through the capture session, making the session dirty. */
    protected void attach(long moduleId, long portNumber, String barcode) throws Exception {
        ok(POST, "/commands", Map.of("type", "AttachCommand", "moduleId", moduleId, "portNumber", portNumber,
                "barcode", barcode, "face", 0));
    }

    protected void dropSession() {
        call(PATCH, "/session/drop", null);
    }
}

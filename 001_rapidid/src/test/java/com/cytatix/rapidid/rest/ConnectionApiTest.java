/*
 * Drives the connection endpoints through the RestCalls helpers. A connection attached to a module
 * port and committed from the session is found by barcode, by port and face, by cable id and by
 * id. One that is attached but not committed is answered from the session. dropSession runs before
 * and after each session test so leftover captures do not carry over between tests.
 */
package com.cytatix.rapidid.rest;

import static org.assertj.core.api.Assertions.assertThat;

import com.cytatix.rapidid.db.ConnectionRepository;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Reading connections saved by the capture session, and the unsaved ones it still holds.
 */
class ConnectionApiTest extends RestCalls {

    @Autowired
    private ConnectionRepository connectionRepository;

    @Test
    void readsConnections() throws Exception {
        dropSession();
        long module = create("/modules", Map.of("name", unique("Module"), "zoneId", newSiteAndZone()[1]));
        String saved = barcode('A', 1);
        String unsaved = barcode('A', 2);
        try {
            attach(module, 1, saved);
            // Commit moves the session's attached connections into the database. Only after this
            // does the connection have a nonzero id.
            ok(PATCH, "/session/commit", null);

            JsonNode found = ok(GET, "/connections?barcode=" + saved, null);
            assertThat(found.size()).isEqualTo(1);
            long id = found.get(0).get("id").asLong();
            assertThat(found.get(0).get("moduleId").asLong()).isEqualTo(module);
            assertThat(found.get(0).get("portNumber").asLong()).isEqualTo(1);
            assertThat(found.get(0).get("face").asInt()).isZero();
            assertThat(ids(ok(GET, "/connections", null))).contains(id);
            assertThat(ok(GET, "/connections?moduleId=" + module + "&portNumber=1&face=0", null).get("id").asLong()).isEqualTo(id);
            // cable 12345678-0001A stands for both ends, 12345678A0001 and 12345678B0001
            String cableId = saved.substring(0, 8) + "-" + saved.substring(9) + "A";
            // The cable id is built from the barcode: the first eight characters, a dash, the
            // digits after the end letter at index 8, then A.
            assertThat(ids(ok(GET, "/connections?cableId=" + cableId, null))).containsExactly(id);
            assertThat(ok(GET, "/connections/" + id, null).get("barcode").asText()).isEqualTo(saved);

            // a connection not saved yet is read from the session, with id 0
            attach(module, 2, unsaved);
            JsonNode inSession = ok(GET, "/connections?barcode=" + unsaved, null);
            assertThat(inSession.size()).isEqualTo(1);
            assertThat(inSession.get(0).get("id").asLong()).isZero();
            assertThat(inSession.get(0).get("portNumber").asLong()).isEqualTo(2);
        } finally {
            dropSession();
        }
    }

    @Test
    void aSavedConnectionIsFoundByItsPort() throws Exception {
        dropSession();
        long module = create("/modules", Map.of("name", unique("Module"), "zoneId", newSiteAndZone()[1]));
        String saved = barcode('A', 3);
        try {
            attach(module, 3, saved);
            ok(PATCH, "/session/commit", null);
            // findByPortId takes the module id, port number and face. An empty port answers null
            // rather than throwing.
            assertThat(connectionRepository.findByPortId(module, 3L, 0).getBarcode()).isEqualTo(saved);
            assertThat(connectionRepository.findByPortId(module, 4L, 0)).isNull();
        } finally {
            dropSession();
        }
    }

    @Test
    void connectionRefusals() throws Exception {
        long module = create("/modules", Map.of("name", unique("Module"), "zoneId", newSiteAndZone()[1]));
        // A module id alone is incomplete: a port lookup needs moduleId, portNumber and face
        // together, otherwise it answers 400.
        refused(400, GET, "/connections?moduleId=" + module, null);
        refused(404, GET, "/connections?moduleId=-1&portNumber=1&face=0", null);
        // An existing module with no connection on that port answers 404, just as an unknown
        // module does.
        refused(404, GET, "/connections?moduleId=" + module + "&portNumber=1&face=0", null);
        refused(404, GET, "/connections/-1", null);
    }
}

/*
 * Covers the notes endpoints, where each note is tied to a cable id. A note is created, found by
 * id, in the list and by cable, its text is patched, and a PUT moves it to another cable before it
 * is deleted; a second test checks the 404 and 400 answers.
 */
package com.cytatix.rapidid.rest;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Notes kept per cable id.
 */
class NotesApiTest extends RestCalls {

    @Test
    void managesNotes() throws Exception {
        String cableId = unique("cable");
        // The cable id comes from unique, so the later lookup by cableId can only match this note.
        JsonNode created = ok(POST, "/notes", Map.of("cableId", cableId, "text", "first"));
        long id = created.get("id").asLong();
        assertThat(created.hasNonNull("uuid")).isTrue();

        assertThat(ids(ok(GET, "/notes", null))).contains(id);
        assertThat(ok(GET, "/notes?cableId=" + cableId, null).get("id").asLong()).isEqualTo(id);
        assertThat(ok(GET, "/notes/" + id, null).get("text").asText()).isEqualTo("first");

        // The PATCH sends only the text; the cableId must survive unchanged.
        JsonNode patched = ok(PATCH, "/notes/" + id, Map.of("text", "second"));
        assertThat(patched.get("text").asText()).isEqualTo("second");
        assertThat(patched.get("cableId").asText()).isEqualTo(cableId);

        String otherCable = unique("cable");
        // The PUT moves the note to another cable. It is then found under the new cable id with
        // the new text.
        ok(PUT, "/notes/" + id, Map.of("text", "third", "cableId", otherCable));
        assertThat(ok(GET, "/notes?cableId=" + otherCable, null).get("text").asText()).isEqualTo("third");

        ok(DELETE, "/notes/" + id, null);
        assertThat(ids(ok(GET, "/notes", null))).doesNotContain(id);
    }

    @Test
    void noteRefusals() throws Exception {
        refused(404, GET, "/notes?cableId=" + unique("none"), null);
        // Filtering by text is not supported and gives 400, while an unknown cableId gives 404.
        refused(400, GET, "/notes?text=x", null);
        // The 404 for a missing note id still echoes the sent body.
        assertThat(refused(404, PATCH, "/notes/-1", Map.of("text", "x")).get("text").asText()).isEqualTo("x");
        refused(404, PUT, "/notes/-1", Map.of("text", "x"));
    }
}

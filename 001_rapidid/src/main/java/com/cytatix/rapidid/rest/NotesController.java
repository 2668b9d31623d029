/*
 * Serves HTTP endpoints under /api/notes that read, create, update and delete notes through the
 * injected NoteRepository. Each handler calls the repository directly and wraps the result in a
 * ResponseEntity, using a literal "{}" body for empty or not-found replies. Notes are found by
 * numeric path id or by a cableId query parameter. PATCH and PUT load the stored note, copy chosen
 * fields from the request body onto it and save that loaded note.
 */
package com.cytatix.rapidid.rest;

import com.cytatix.rapidid.db.Note;
import com.cytatix.rapidid.db.NoteRepository;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/api")
public class NotesController {
    private static final Logger logger = LoggerFactory.getLogger(NotesController.class);
    /**
     * A final field with a literal initializer is a constant expression, which is what lets the
     * mapping annotations below concatenate it.
     */
    private final String endPoint = "/notes";

    @Autowired
    NoteRepository noteRepository;

    @GetMapping(value = endPoint)
    public ResponseEntity<?> getNotes(@RequestParam Map<String, String> params) {
        // With no query parameters every note is returned; the cast assumes findAll yields a List
        // at runtime.
        if (params.isEmpty()) {
            List<Note> notes = (List<Note>) noteRepository.findAll();
            return ResponseEntity.ok(notes);
        }
        // Parameters besides cableId are ignored, while a query without cableId, such as ?text=x,
        // falls through to the 400 below.
        if (params.containsKey("cableId")) {
            String cableId = params.get("cableId");
            // findByCableId yields one Note or null, so at most one match is returned.
            Note note = noteRepository.findByCableId(cableId);
            if (note == null) {
                return new ResponseEntity<>("{}", HttpStatus.NOT_FOUND);
            } else {
                return ResponseEntity.ok(note);
            }
        }

        return new ResponseEntity<>("{}", HttpStatus.BAD_REQUEST);
    }

    @GetMapping(value = endPoint + "/{id}")
    public ResponseEntity<?> getNote(@PathVariable("id") Long id) {
        // orElse(null) turns an absent id into null so a single check produces the 404.
        Note note = noteRepository.findById(id).orElse(null);
        if (note == null) {
            return new ResponseEntity<>("{}", HttpStatus.NOT_FOUND);
        }
        return ResponseEntity.ok(note);
    }

    @PostMapping(value = endPoint)
    public ResponseEntity<?> create(@RequestBody Note note) {
        // The UUID is always assigned here, replacing any uuid sent in the body.
        note.setUuid(UUID.randomUUID());
        noteRepository.save(note);
        return new ResponseEntity<>(note, HttpStatus.CREATED);
    }

    @DeleteMapping(value = endPoint + "/{id}")
    public ResponseEntity<?> delete(@PathVariable("id") Long id) {
        noteRepository.deleteById(id);
        return ResponseEntity.ok("{}");
    }

    @PatchMapping(value = endPoint + "/{id}")
    public ResponseEntity<?> patch(@PathVariable("id") Long id, @RequestBody Note note) {
        Note n = noteRepository.findById(id).orElse(null);
        if (n == null) {
            // On a miss the request body is echoed with the 404 instead of "{}".
            return new ResponseEntity<>(note, HttpStatus.NOT_FOUND);
        }
        // PATCH copies only text, so the stored cableId, id and uuid keep their values.
        n.setText(note.getText());

        noteRepository.save(n);
        return ResponseEntity.ok(n);
    }

    @PutMapping(value = endPoint + "/{id}")
    public ResponseEntity<?> put(@PathVariable("id") Long id, @RequestBody Note note) {
        Note n = noteRepository.findById(id).orElse(null);
        if (n == null) {
            return new ResponseEntity<>(note, HttpStatus.NOT_FOUND);
        }
        n.setText(note.getText());
        // PUT also replaces cableId, while id and uuid stay as loaded.
        n.setCableId(note.getCableId());

        noteRepository.save(n);
        return ResponseEntity.ok(n);
    }
}

package com.cytatix.rapidid.ds.commands;

import com.cytatix.rapidid.db.Note;
import com.cytatix.rapidid.db.NoteRepository;
import com.cytatix.rapidid.db.RepositoryManager;
import com.cytatix.rapidid.ds.SessionNote;
import com.cytatix.rapidid.ds.SessionUtil;
import com.cytatix.rapidid.ds.Tracker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Changing an existing note.  Also covers insertion if original value is empty.
// Leading and trailing blanks are ignored.
public class SetNoteCommand {

    private static Logger logger = LoggerFactory.getLogger(SetNoteCommand.class);

    private SessionNote note;
    private SessionUtil sessionUtil;
    private Tracker tracker;
    private NoteRepository noteRepository = RepositoryManager.getRepositoryManager().getNoteRepository();
    private Note dbNote = null;
    private String cableId = "";
    private String text = "";
    // The pending note this change replaces, or null when there was none; undo puts it back.
    private SessionNote pendingNote = null;

    /**
     * Captures the trimmed new text and the stored note once. Execute and redo decide from this
     * snapshot, not from the database at call time.
     */
    public SetNoteCommand(SessionUtil sessionUtil, Tracker tracker, SessionNote note) {
        this.sessionUtil = sessionUtil;
        this.tracker = tracker;
        this.note = note;

        cableId = note.getCableId();
        text = note.getText().trim();

        // Null means no note is stored for this cable, so a delete only drops a pending create.
        dbNote = noteRepository.findByCableId(cableId);
    }

    public void execute()
    {
        // Writes the trimmed text back, so the pending note never carries leading or trailing
        // blanks.
        note.setText(text);
        SessionNote origNote = null;
        String origText = "";
        pendingNote = sessionUtil.getTempNote(cableId);

        // set operation x -> y

        // has a prior note in the db if not null
        if (dbNote != null) {
            origNote = new SessionNote(dbNote.getCableId(), dbNote.getText());
            // Both sides are trimmed, so a change in surrounding blanks alone counts as no change
            // and clears any pending note.
            origText = origNote.getText().trim();
        }

        // is new note a delete note?
        if (SessionUtil.isDeleteNote(note)) {

            // if yes, does a note exist in db?
            if (dbNote != null) {

                // if yes, create pending note delete
                sessionUtil.addTempNotes(cableId, note);

            } else {
                // if no, remove pending note create
                sessionUtil.deleteTempNotes(cableId);
            }

        }  else {

            // if no, does a note exist in db?
            if (dbNote != null) {

                // if yes, what is its value?
                if (origText.equals(text)) {

                    // if same, remove any pending note
                    sessionUtil.deleteTempNotes(cableId);

                } else {
                    // if different, create pending note (creates or replaces)
                    sessionUtil.addTempNotes(cableId, note);
                }

            } else {
                // if no, create pending note (creates or replaces)
                logger.info("pending note create");
                sessionUtil.addTempNotes(cableId, note);
            }
        }
    }


   /**
    * Only reverses the pending state and never touches the database: the pending note that execute
    * replaced comes back, or none when there was none.
    */
   public void undo()
   {
        // undo operation x -> y
        note.setText(text);

       // was a note pending before this change?
       if (pendingNote != null) {

           // if yes, put it back (a create, a change or a delete)
           sessionUtil.addTempNotes(cableId, pendingNote);

       } else {

           // if no, remove any pending
           sessionUtil.deleteTempNotes(cableId);
       }
   }

    /**
     * Re-runs execute against the same construction-time snapshot, so it takes the same branch as
     * the first run.
     */
    public void redo()
    {
        execute();
    }

    public SessionNote getNote()
    {
        return note;
    }
}

/*
 * Writes a cached scanning session to the database and logs each cable that is connected or
 * disconnected. Spring builds the DataContext bean, and its constructor also stores it in a static
 * field, so code outside Spring can reach it through getDataContext. save first blanks the rows at
 * ports recorded in the Tracker. It then upserts the session's modules, connections and notes.
 * Only after that does it clear the session, the Tracker and the Invoker history. getConnectionLog
 * and logConnection turn a Connection into a ConnectionLog record that is written as JSON.
 */
package com.cytatix.rapidid.context;

import com.cytatix.rapidid.authentication.CachedUser;
import com.cytatix.rapidid.db.Connection;
import com.cytatix.rapidid.db.ConnectionRepository;
import com.cytatix.rapidid.db.ModuleRepository;
import com.cytatix.rapidid.db.Note;
import com.cytatix.rapidid.db.NoteRepository;
import com.cytatix.rapidid.ds.ChangedPort;
import com.cytatix.rapidid.ds.Dto;
import com.cytatix.rapidid.ds.SessionConnection;
import com.cytatix.rapidid.ds.SessionNote;
import com.cytatix.rapidid.ds.SessionUtil;
import com.cytatix.rapidid.ds.Tracker;
import com.cytatix.rapidid.ds.commands.Invoker;
import com.cytatix.rapidid.enums.CIndex;
import com.cytatix.rapidid.util.JsonMapper;

import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DataContext {
    private static final Logger logger = LoggerFactory.getLogger(DataContext.class);

    /**
     * Stays null until Spring has run the constructor, so a call to getDataContext before then
     * returns null.
     */
    private static DataContext dataContext = null;

    private final ModuleRepository moduleRepository;
    private final ConnectionRepository connectionRepository;
    private final NoteRepository noteRepository;

    /**
     * Spring can call this private constructor through reflection; assigning dataContext here
     * makes the static accessor return the Spring-managed instance.
     */
    @Autowired
    private DataContext(ModuleRepository moduleRepository, ConnectionRepository connectionRepository,
                       NoteRepository noteRepository) {
        dataContext = this;
        this.moduleRepository = moduleRepository;
        this.connectionRepository = connectionRepository;
        this.noteRepository = noteRepository;
    }

    public static DataContext getDataContext() {
        return dataContext;
    }

    /**
     * Saves the changes held in the given session into the database: clears the barcodes of tracked
     * changed ports, saves modules, connections and notes, then clears the session, the tracker and the
     * invoker's command history.
     * @param sessionUtil the session holding the changes
     * @throws Exception
     */
    public void save(SessionUtil sessionUtil) throws Exception {
        Dto dto = sessionUtil.getDto();

        //Setting barcode to empty for Tracked Changed ports
        List<ChangedPort> changedPorts = Tracker.getTracker().getChangedPorts();
        // Each tracked change names a module, face and port; only ports that already have a
        // Connection in the session are touched.
        for (ChangedPort changedPort: changedPorts) {
            Connection conn = sessionUtil.getConnectionByPortId(changedPort.getModule(), changedPort.getFace(), changedPort.getPortNumber());
            if (conn != null) {
                conn.setChangeTS(changedPort.getChangeTS());
                conn.setScanTS(changedPort.getScanTS());
                if (CachedUser.getUserCredential() != null) {
                    conn.setUserId(CachedUser.getUserCredential().getUuid());
                }
                // A port that lost the barcode it held before counts as a removal: stored "X",
                // prior "X" and new "" clears the row here. A stored barcode that differs from the
                // new one, say stored "X" and new "Y", is also cleared, and the loop below writes
                // the new barcode.
                if (changedPort.getBarcode().isEmpty() && conn.getBarcode().equals(changedPort.getPriorBarcode())) {
                    // logConnection has to run before the barcode is blanked, because it logs
                    // nothing for a connection whose barcode is already empty.
                    logConnection(conn, "");
                    conn.setBarcode("");
                    connectionRepository.save(conn);
                    logger.debug("DataContext: save ==> Changed ports deleted {}-{}", changedPort.getModule().getId(), changedPort.getPortNumber());
                } else {
                    if (!conn.getBarcode().equals(changedPort.getBarcode())) {
                        logConnection(conn, "");
                        conn.setBarcode("");
                        connectionRepository.save(conn);
                    }
                }
            }
        }

        //Saving modules, connections and notes
        for (SessionConnection tempConn: dto.getConnections()) {
            // A module not yet in the database is saved first, so the connection refers to a
            // stored module.
            Optional<com.cytatix.rapidid.db.Module> optional = moduleRepository.findById(tempConn.getModule().getId());
            com.cytatix.rapidid.db.Module m = optional.orElseGet(() -> moduleRepository.save(tempConn.getModule()));
            Connection conn = sessionUtil.getConnectionByPortId(tempConn.getModule(), tempConn.getFace(), tempConn.getPortNumber());
            if (conn == null) {
                // Type C and type S barcodes may stand on two rows, one for each cable end, told
                // apart by cIndex TYPEC_1 or TYPEC_2; other barcodes use a single REGULAR row.
                if (SessionUtil.isTypeC(tempConn.getBarcode()) || SessionUtil.isTypeS(tempConn.getBarcode())) {
                    List<Connection> connections = connectionRepository.findByBarcode(tempConn.getBarcode());
                    //connections should contain two connections, if so, it is valid
                    if (connections != null && !connections.isEmpty()) {
                        // An end counts as free when only one row has this barcode or either of
                        // the first two rows has an empty barcode; only the first two rows are
                        // ever read.
                        if (connections.size() == 1 || connections.get(0).getBarcode().isEmpty() == true || connections.get(1).getBarcode().isEmpty() == true) {
                            conn = new Connection();
                            // For example, if the first row is TYPEC_1 with a barcode and the
                            // second row is empty, the new row becomes TYPEC_2; in every other
                            // free case it becomes TYPEC_1.
                            if (connections.get(0).getcIndex() == CIndex.TYPEC_1.ordinal() && connections.get(0).getBarcode().isEmpty() == false) {
                                conn.setcIndex(CIndex.TYPEC_2.ordinal());
                            } else {
                                conn.setcIndex(CIndex.TYPEC_1.ordinal());
                            }
                        } else {
                            //both ends are occupied: disconnect the second one and reuse the first
                            connections.get(1).setChangeTS(tempConn.getChangeTS());
                            connections.get(1).setScanTS(tempConn.getScanTS());
                            //Face number can change if connection is from a previous session and face is not detected in current session
                            connections.get(1).setFace(tempConn.getFace());
                            if (CachedUser.getUserCredential() != null) {
                                connections.get(1).setUserId(CachedUser.getUserCredential().getUuid());
                            }
                            logConnection(connections.get(1), "");
                            connections.get(1).setBarcode("");
                            connectionRepository.save(connections.get(1));
                            conn = connections.get(0);
                            conn.setcIndex(CIndex.TYPEC_1.ordinal());
                        }
                    } else {
                        conn = new Connection();
                        conn.setcIndex(CIndex.TYPEC_1.ordinal());
                    }
                } else {
                    List<Connection> conns = connectionRepository.findBycIndexAndBarcode(CIndex.REGULAR.ordinal(), tempConn.getBarcode());
                    if (conns == null || conns.isEmpty()) {
                        conn = new Connection();
                        conn.setcIndex(CIndex.REGULAR.ordinal());
                    } else {
                        // The barcode still stands on another port: that row moves to this port.
                        conn = conns.get(0);
                    }
                }
            }
            // The assert runs only with assertions enabled; each branch above assigns conn.
            assert conn != null;
            // Whether the row was found, reused or newly made, it takes every field from the
            // session entry, so a reused row is in effect moved to this module and port.
            conn.setModule(m);
            conn.setBarcode(tempConn.getBarcode());
            conn.setPortNumber(tempConn.getPortNumber());
            conn.setCableId(tempConn.getCableId());
            conn.setScanTS(tempConn.getScanTS());
            conn.setChangeTS(tempConn.getChangeTS());
            conn.setFace(tempConn.getFace());
            if (CachedUser.getUserCredential() != null) {
                conn.setUserId(CachedUser.getUserCredential().getUuid());
            }

            //set cable type
            if (!conn.getBarcode().isEmpty()) {
                // The cable type is the ninth character of the barcode (index 8). A non-empty
                // barcode shorter than nine characters throws StringIndexOutOfBoundsException and
                // stops the save.
                conn.setCableType(conn.getBarcode().substring(8, 9));
            }
            connectionRepository.save(conn);
            // Passing the row's own barcode selects the connected message; a row with an empty
            // barcode logs nothing.
            logConnection(conn, conn.getBarcode());
        }
        for (SessionNote sessionNote: dto.getNotes()) {
            //Search for a note with cable id, if it exists in the database, use it, if it doesn't, create a new note
            Note note = noteRepository.findByCableId(sessionNote.getCableId());
            if (note == null) {
                note = new Note();
                note.setCableId(sessionNote.getCableId());
            }
            // Text and timestamp overwrite an existing note, so the session value wins.
            note.setText(sessionNote.getText());
            note.setTimestamp(sessionNote.getTimestamp());
            noteRepository.save(note);
        }
        logger.debug("Successfully saved cached data");
        // Clearing happens only after every save has gone through; an exception above leaves the
        // session, the Tracker and the command history as they were.
        sessionUtil.clear();
        Tracker.getTracker().clear();
        Invoker.getInvoker().purge();
    }

    /**
     * Copies the row's key fields plus its module's ID and name, so the connection must have a
     * module set.
     */
    public static ConnectionLog getConnectionLog(Connection conn) {
        return new ConnectionLog(conn.getId(), conn.getFace(), conn.getPortNumber(), conn.getBarcode(),
                conn.getcIndex(), conn.getModule().getId(), conn.getModule().getName());
    }

    /**
     * The barcode argument only picks the message: empty means disconnected, anything else means
     * connected. Nothing is logged when the connection itself has no barcode.
     */
    private void logConnection(Connection conn, String barcode) {
        ConnectionLog connectionLog = getConnectionLog(conn);
        if (conn.getBarcode().isEmpty()) {
            return;
        }
        if (barcode.isEmpty()) {
            logger.info("Cable is disconnected: {}", JsonMapper.toJson(connectionLog));
        } else {
            logger.info("Cable is connected   : {}", JsonMapper.toJson(connectionLog));
        }
    }

    /**
     * Flat snapshot of a connection that logConnection serialises to JSON.
     */
    public record ConnectionLog (Long id, Integer face, Long portNumber, String barcode,
                                 Integer cIndex, Long moduleId, String moduleName) {
    }
}

package com.cytatix.rapidid.ds;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cytatix.rapidid.Settings;
import com.cytatix.rapidid.db.Connection;
import com.cytatix.rapidid.db.ConnectionRepository;
import com.cytatix.rapidid.db.ModuleRepository;
import com.cytatix.rapidid.db.Note;
import com.cytatix.rapidid.db.NoteRepository;
import com.cytatix.rapidid.enums.CIndex;
import com.cytatix.rapidid.rest.ConnectionController;
import com.cytatix.rapidid.rest.LabelController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.PatternSyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SessionUtil {

    private static final Logger logger = LoggerFactory.getLogger(SessionUtil.class);

    /**
     * Read once from Settings when the class loads.
     */
    private static final String delim = Settings.getlocationDelimiter();

    @Autowired
    private ModuleRepository moduleRepository;

    @Autowired
    private ConnectionRepository connectionRepository;

    @Autowired
    private NoteRepository noteRepository;

    // In-memory variables
    Map<String, SessionConnection> portConnections = new HashMap<>(); // portConnections[portId] = SessionConnection();
    Map<String, String> barcodePorts = new HashMap<>();        // barcodePorts[barcode  ] = Port Id
    /**
     * barcodePortsC[barcode] = set of portIds for C and S barcodes. setConn allows up to two ports
     * per barcode.
     */
    Map<String, Set<String>> barcodePortsC = new HashMap<>();  // (Connection ordinal C)
    /**
     * Keys are Long module ids.
     */
    Map<Long, Set<String>> modulePorts = new HashMap<>();      // modulePorts[moduleId] = { Set of portIds }
    /**
     * cableNotes holds the original notes. tempNotes holds pending edits, where blank text marks a
     * delete.
     */
    Map<String, SessionNote> cableNotes = new HashMap<>();     // cableNotes[cableId] = { text }
    Map<String, SessionNote> tempNotes = new HashMap<>();
    SelPorts selPorts = new SelPorts();

    public Map<String, SessionConnection> getInMemoryConnections() {
        // Returns the live map, so changes made by callers affect the session.
        return portConnections;
    }

    public static String getDefaultDelimiter() {
        return SessionUtil.delim;
    }

    public SelPorts getSelPorts() {
        return selPorts;
    }

    public static String buildPortIdFromConn(Long moduleId, Long portNumber, Integer face) {
        return SessionUtil.buildPortId(moduleId, portNumber, face);
    }

    public static String buildPortIdFromConn(SessionConnection conn) {
        return SessionUtil.buildPortId(conn.getModule().getId(), conn.getPortNumber(), conn.getFace());
    }

    // Builds a full port id from separate piece
    public static String buildPortId(Long moduleId, Long portNumber, Integer face) {
        StringBuilder portId = new StringBuilder(moduleId.toString());
        portId.append(SessionUtil.getDefaultDelimiter());
        // Pads the port number to at least two digits. Module 12, port 3, face 1 gives "12", "03",
        // "1" joined by the delimiter. Ports 100 to 999 give three digits, and a null face is
        // written as "null".
        portId.append(String.format("%02d",portNumber));
        portId.append((SessionUtil.getDefaultDelimiter()));
        portId.append(face);
        return portId.toString();
    }

    // Parses a portId into module, portNumber, and face
    public static PortId parsePortId(String portId, PortId port) {
        if (portId == null || portId.isEmpty()) {
            return null;
        }
        // Splits on '-' and reads three fields. The literal "null" maps back to a null face, the
        // form buildPortId writes for one. Non-numeric fields throw NumberFormatException.
        String[] strings = portId.split("-");
        port.setModuleId(Long.parseLong(strings[0]));
        port.setPortNumber(Long.parseLong(strings[1]));
        if (strings[2].equals("null")){
            port.setFace(null); //todo: handling null in face
        } else {
            port.setFace(Integer.parseInt(strings[2]));
        }
        return port;
    }

    // 12345678A0001 ==> 12345678-0001? (where ? is A, X, F, C, D or S)
    public static String toCableId(String barcode) throws Exception {
        if (barcode.isEmpty())
            return "";
        char cableTypeChar = '?'; // default to wildcard
        if (isValidBarcode(barcode)) {
            // Both sides of a cable map to the first letter of their pair, so 12345678B0001 gives
            // 12345678-0001A. M and R pass isValidBarcode but reach the default and throw.
            switch (barcode.charAt(8)) {
                case 'A':
                case 'B':
                    cableTypeChar = 'A';
                    break;
                case 'X':
                case 'Y':
                    cableTypeChar = 'X';
                    break;
                case 'F':
                case 'G':
                    cableTypeChar = 'F';
                    break;
                case 'C':
                    cableTypeChar = 'C';
                    break;
                case 'D':
                case 'E':
                    cableTypeChar = 'D';
                    break;
                case 'S':
                    cableTypeChar = 'S';
                    break;
                default:
                    throw new Exception("ERROR: Should never get here -- toCableId(" + barcode + ")");
            }
            return barcode.substring(0, 8) + "-" + barcode.substring(9, 13) + cableTypeChar;
        } else {
            throw new Exception("ERROR: Invalid barcode arg -- toCableId(" + barcode + ")");
        }
    }

    public static boolean isTypeC(String barcode) {
        //verify the str is not null or empty
        if(barcode == null || barcode.isEmpty())
            return false;

        if(isValidBarcode(barcode) && barcode.charAt(8) == 'C')
            return true;
        return false;
    }

    public static boolean isTypeS(String barcode) {
        //verify the str is not null or empty
        if(barcode == null || barcode.isEmpty())
            return false;

        if(isValidBarcode(barcode) && barcode.charAt(8) == 'S')
            return true;
        return false;
    }

    // Swaps the side character of a two-sided barcode, e.g. 12345678A0001 => 12345678B0001
    public static String toggleBarcode(String barcode) throws Exception {
        if (isValidBarcode(barcode)) {
            char side = barcode.charAt(8);
            // Pairs are A/B, D/E, F/G and X/Y. C, S and any other side letter throw. An invalid
            // barcode returns "" instead.
            String sides = "ABFGXYDE";
            if (sides.indexOf(side) == -1)
                throw new Exception("ERROR: "+barcode+" is invalid for A/B or X/Y or F/Gcables. [toggleBarcode requires A/B or X/Y or F/G barcode]");

            String opposite = "";
            switch (side) {
                case 'A':
                    opposite = "B";
                    break;
                case 'B':
                    opposite = "A";
                    break;
                case 'D':
                    opposite = "E";
                    break;
                case 'E':
                    opposite = "D";
                    break;
                case 'F':
                    opposite = "G";
                    break;
                case 'G':
                    opposite = "F";
                    break;
                case 'X':
                    opposite = "Y";
                    break;
                case 'Y':
                    opposite = "X";
                    break;
                default:
                    throw new Exception("ERROR: Should never get here -- toggleBarcode(" + barcode + ")");
            }
            return barcode.substring(0, 8) + opposite + barcode.substring(9);
        }
        logger.debug("Invalid barcode "+barcode+" sent to toggleBarcode:");
        return "";
    }

    public static List<String> toBarcodes(String cableId) throws Exception {
        // 12345678-0001A => 12345678A0001 & 12345678B0001 (type C and S cables give a single barcode)
        List<String> barcodes = new ArrayList<>();
        // An empty cableId yields a list holding one "" barcode. An invalid one yields an empty
        // list.
        if (cableId.isEmpty()) {
            barcodes.add("");
            return barcodes;
        }
        if (isValidCableId(cableId)) {
            char cableType = cableId.charAt(cableId.length()-1);
            String[] parts = cableId.split("-");
            // "12345678-0001A" splits into "12345678" and "0001A", giving 12345678A0001. The
            // toggle then adds 12345678B0001.
            String barcode1 = parts[0] + cableType + parts[1].substring(0, parts[1].length()-1);
            barcodes.add(barcode1);
            if (!isTypeC(barcode1) && !isTypeS(barcode1)) { /* then Type ABFGXY */
                String barcode2 = toggleBarcode(barcode1);
                barcodes.add(barcode2);
            }
        }
        else {
            logger.error("Invalid barcode "+cableId+" sent to toggleBarcode:");
        }
        return barcodes;
    }

    // Stages and finalizes changed notes
    public void commitNotes() {
        for(Map.Entry tempnote : tempNotes.entrySet())
        {
           // Pending notes overwrite originals, and a blank pending note removes the original.
           // tempNotes is emptied afterwards, so nothing stays pending.
           if (SessionUtil.isDeleteNote((SessionNote)tempnote.getValue()))
               cableNotes.remove(tempnote.getKey());
           else
               cableNotes.put((String)tempnote.getKey(),(SessionNote)tempnote.getValue());
        }
        tempNotes.clear();
    }

    // Does the note text indicate a delete operation?
    public static boolean isDeleteNote(SessionNote note) {
        String noteText = note.getText();
        // Whitespace-only text counts as a delete.
        if (noteText.trim().isEmpty())
            return true;
        return false;
    }

    public static boolean isValidBarcode(String barcode){
        if(barcode == null)
            return false;
        if (barcode.isEmpty())
            return true; /* empty barcode is a special exception */

        // First form: 8 hex digits, one side letter from A B X F G Y C, then 4 digits, e.g.
        // 12345678A0001.
        final String pattern = "^[a-fA-F0-9]{8}[ABXFGYC]\\d{4}$";
        if(barcode.matches(pattern))
            return true;

        final String barcodeCharset =   LabelController.BARCODE_CHARSET;
        int i = 0;
        final String sideLetters = "DESMR";
        // Second form: index 8 must be one of D E S M R, and every other character must come from
        // LabelController.BARCODE_CHARSET. A barcode shorter than nine characters fails; length is
        // not checked otherwise in this form.
        if (barcode.length() < 9 || sideLetters.indexOf( barcode.charAt(8)) == -1)
            return false;

        for (final char c : barcode.toCharArray()) {
            if(i != 8 && barcodeCharset.indexOf( c ) == -1) {
                return false;
            }
            i++;
        }
        return true;
    }

    // DTO Helper
    public Dto getDto(){
        //cableNotes contain the original content , tempNotes contain changed or added notes.

        // Create a copy of the original notes map to avoid modifying it directly
        Map<String, SessionNote> notes = new HashMap<>(cableNotes);

        // Loop through the new notes map and update or remove entries from the notes map as needed
        /*note, currently delete operation simply changes SessionNote.text = ""
          or will not trigger the update/delete operations yet. may not want to do DB ops here.
          * */
        for (Map.Entry<String,SessionNote> entry : tempNotes.entrySet() ) { // updated or new
            //case 1: If isDeleteNote(note[key]) true and key exist in notes , remove the key from notes
            //case 2: If isDeleteNote(note[key]) false and key exist in notes , update the key note.text
            //case 3: If note[key] is new and not null , create a newEntry(note)
            if (SessionUtil.isDeleteNote(entry.getValue()) && notes.containsKey(entry.getKey())) { // delete
                // The merged map is a copy, so cableNotes and tempNotes are left unchanged. A
                // blank note whose key is not in the copy is added as it is.
                notes.remove(entry.getKey());
            } else {
                notes.put(entry.getKey(), entry.getValue()); // this take care of both update or add new
            }
        }
        // The DTO version is fixed at "1.0". It lists every in-memory connection and the merged
        // notes.
        return new Dto("1.0",  portConnections.values().stream().toList(), notes.values().stream().toList());
    }

    // Clear-all Helper
    public void clear() {
        // Resets every in-memory map and the port selection.
        portConnections.clear();
        barcodePorts.clear();
        barcodePortsC.clear();
        modulePorts.clear();
        cableNotes.clear();
        tempNotes.clear();
        selPorts.clear();
    }

    // Module modification and connection helpers
    public List<com.cytatix.rapidid.db.Module> getChangedModules() {
        Set<Long> moduleIds = this.modulePorts.keySet();
        // The cast relies on the repository returning a List.
        List<com.cytatix.rapidid.db.Module> modules = (List<com.cytatix.rapidid.db.Module>) moduleRepository.findAllById(moduleIds);
        return modules; // Modules with changed portIds
    }

    // module is the module id as a string, the form Tracker gives module ids in
    public Set<String> getModulePorts(String module) {
        return this.modulePorts.get(Long.valueOf(module));
    }

    public boolean hasBarcode(String barcode) {
        // C and S barcodes are looked up in barcodePortsC. All others are looked up in
        // barcodePorts.
        return (!isTypeC(barcode) && !isTypeS(barcode) ? this.barcodePorts.containsKey(barcode) : this.barcodePortsC.containsKey(barcode));
    }

    public String getBarcodePort(String barcode) throws Exception {
        if (!isTypeC(barcode) && !isTypeS(barcode)) {
            if (this.barcodePorts.containsKey(barcode))
                return this.barcodePorts.get(barcode);
            // On a memory miss, only REGULAR index rows are searched, and the first match is used.
            List<Connection> conns = connectionRepository.findBycIndexAndBarcode(CIndex.REGULAR.ordinal(), barcode);
            if (conns == null || conns.isEmpty()){
                return "";
            }
            String portId = SessionUtil.buildPortId(conns.get(0).getModule().getId(), conns.get(0).getPortNumber(), conns.get(0).getFace());
            //take care of deleted cable also.
            if(Tracker.getTracker().getChangedPort(portId) == null)
                return portId;
            return "";
        }
        logger.error("Cannot use getBarcodePort on typeC barcodes like \""+barcode+"\".");
        // C and S barcodes can map to two ports, so they must go through getBarcodePortsC.
        throw new Exception("Cannot use getBarcodePort on typeC barcodes like \""+barcode+"\".");
    }

    public Set<String> getBarcodePortsC(String barcode) throws Exception {
        if(!isTypeC(barcode) && !isTypeS(barcode))
            throw new Exception("Must use getBarcodePortsC with typeC barcodes, not \""+barcode+"\".");

        // A hit returns the live set held in the map. A miss builds a set from the database that
        // is not cached, so changes to it are lost.
        Set<String> portsC = this.barcodePortsC.get(barcode);
        if(portsC == null) {
            portsC = new HashSet<>();
            List<Connection> conns = connectionRepository.findByBarcode(barcode);
            for (Connection conn: conns){
                String portId = SessionUtil.buildPortIdFromConn(conn.getModule().getId(), conn.getPortNumber(), conn.getFace());
                // Ports with a change recorded by Tracker are left out.
                if(Tracker.getTracker().getChangedPort(portId) == null)
                    portsC.add(portId);
            }
        }
        return portsC;
    }

    public String getFeTypeCPortId(String barcode, String nePortId) {
        //if both newport connection has same barcode then just set the Fe connector port id
        Set portIds = null;
        try {
            portIds = this.getBarcodePortsC(barcode);
            if (portIds == null || portIds.isEmpty())
                return null;
            // HashSet order is unspecified, so with more than two ports the id returned can be any
            // of the others.
            Iterator iter = portIds.iterator();
            while (iter.hasNext()) {
                String portId = (String) iter.next();
                if (!portId.equals(nePortId)) {
                    return portId;
                }
            }
        }  catch (Exception e) {
            return null;
        }
            return null;
        }

    public void addModule(Long moduleId) {
        // Does nothing for a module that is already present, so its existing port set is kept.
        if(!this.modulePorts.containsKey(moduleId))
            this.modulePorts.put(moduleId, new HashSet<>());
    }

    // Removes the connection at portId from memory and returns it, or null if there is none
    public SessionConnection deleteConn(String portId){
        // This can come from the database when the port is not in memory. The map removals below
        // then find nothing, but the selection is still cleared.
        SessionConnection conn = this.getPortConnection(portId);

        if (conn != null) {
            if (conn.getBarcode() != null && !conn.getBarcode().isEmpty()) {
                com.cytatix.rapidid.db.Module module = conn.getModule();
                String barcode = conn.getBarcode();

                // Remove the port from the module's port list, and the list once it is empty
                if (this.modulePorts.containsKey(module.getId())) {
                    this.modulePorts.get(module.getId()).remove(portId);
                    if (this.modulePorts.get(module.getId()).isEmpty())
                        this.modulePorts.remove(module.getId());
                }

                // Delete barcode-port reference
                if (isTypeC(barcode) || isTypeS(barcode))             {
                    Set portSet = this.barcodePortsC.get(barcode);
                    // Only this port leaves the set. The barcode key is removed only when the set
                    // is already null or empty, so a set emptied here stays mapped and hasBarcode
                    // still reports it.
                    if(portSet!= null && !portSet.isEmpty())    {
                        logger.debug("SessionUtil: deleteConn deleting typeC portId ==> "+portId);
                         portSet.remove(portId);
                    } else if (this.barcodePortsC.containsKey(barcode)) {
                        this.barcodePortsC.remove(barcode);
                    }
                } else if (this.barcodePorts.containsKey(barcode)){
                    this.barcodePorts.remove(barcode);
                }
            }

            // Delete portId reference
            if (this.portConnections.containsKey(portId)) {
                this.portConnections.remove(portId);
            }

            if(this.selPorts.has(portId)) {
                this.selPorts.delete(portId);
            }

        }
        return conn;
    }


    public void setConn(SessionConnection sessionConnection) throws Exception {
        if (sessionConnection == null) {
            return;
        }

        if (!isValidConnection(sessionConnection)) {
            logger.error("Called setConn with an invalid sessionConnection arg.");
            try {
                logger.info(new ObjectMapper().writeValueAsString(sessionConnection));
            } catch (JsonProcessingException e) {
                throw new RuntimeException(e);
            }
            return;
        }
        Long moduleId = sessionConnection.getModule().getId();
        Long portNumber = sessionConnection.getPortNumber();
        String barcode = sessionConnection.getBarcode();
        Integer face = sessionConnection.getFace();
        String portId = SessionUtil.buildPortIdFromConn(sessionConnection);

        // Stop if none of the essential properties have actually changed (and prevent barcode collisions)
        boolean isTypeC = isTypeC(barcode) || isTypeS(barcode);
        // Returns early when the barcode already points at this port, so setting the same
        // connection again changes nothing.
        if (isTypeC) {
            if( this.barcodePortsC.containsKey(barcode)){
                Set<String> set = this.barcodePortsC.get(barcode);
                if(set.contains(portId)) {
                    return;
                }
            }
        } else if (this.barcodePorts.containsKey(barcode) && this.barcodePorts.get(barcode).equals(portId))
            return;

        // Clean up all references in memory
        if (isTypeC) {
            if (barcodePortsC.containsKey(barcode) ) {
                Set<String> ports = barcodePortsC.get(barcode);
                // A C or S barcode holds at most two ports through setConn. Adding a third throws
                // before any in-memory state has changed.
                if (ports.size() > 1) {
                    logger.error("Cannot connect port \"" + portId + " using barcode \"" + barcode + "\".");
                    throw new Exception("Cannot connect port \"" + portId + " using barcode \"" + barcode + "\".");
                }
            }
        } else if (this.barcodePorts.containsKey(barcode)) {
            // A regular barcode sits on at most one port, so reusing it moves it: the port that
            // held it is disconnected first.
            this.deleteConn(this.barcodePorts.get(barcode));
        }

        // Clears whatever is on the target port. This must run before the module set is filled
        // below, because deleteConn takes the port out of its module's set and drops the set once
        // empty, and the containsKey check that follows re-creates it.
        this.deleteConn(portId);

        // Add [portId] reference to this.modulePorts[moduleId]
        if(!this.modulePorts.containsKey(moduleId)) {
            this.addModule(moduleId);
        }
        this.modulePorts.get(moduleId).add(portId);

        // Add barcode reference
        if (isTypeC) {
            if (barcodePortsC.containsKey(barcode) )
                this.barcodePortsC.get(barcode).add(portId) ;
            else {
                Set<String> set = new HashSet<String>();
                set.add(portId);
                this.barcodePortsC.put(barcode, set);
            }

        } else
            this.barcodePorts.put(barcode, portId);

        //update connection
        com.cytatix.rapidid.db.Module m = moduleRepository.findById(sessionConnection.getModule().getId()).get();
        if(m == null){
            throw new RuntimeException("Module is not found in the database");
        }

        // Stores a new SessionConnection built on the database module, so the caller's object is
        // not kept in the map.
        SessionConnection sessionConnectionClone = new SessionConnection(m, portNumber, barcode, face);
        // Add portId reference
        this.portConnections.put(portId, sessionConnectionClone);
    }

    // Remove all connections using barcode
    public void deleteBarcode(String barcode) {
        if ((isTypeC(barcode) || isTypeS(barcode))) {
            if (this.barcodePortsC.containsKey(barcode) ) {
                // Iterate a copy, deleteConn removes entries from the original set
                Set<String> ports = new HashSet<>(this.barcodePortsC.get(barcode));
                for (String portId : ports) {
                    this.deleteConn(portId);
                }
            }
        } else {
            if (this.barcodePorts.containsKey(barcode)) {
                String portId = barcodePorts.get(barcode);
                this.deleteConn(portId);
            }
        }
    }


    // Cable Notes helpers
    public boolean hasNote(String cableId) {
        //both empty string and null uses the same text if its changed then the same method can use
        if (this.tempNotes.containsKey(cableId)) {
            SessionNote note = this.tempNotes.get(cableId);
            if (SessionUtil.isDeleteNote(note))
                return false;
            else
                return true;
        } else {
            Note cableNote = noteRepository.findByCableId(cableId); // verify if we need to convert note to Session Note
            if(cableNote != null){   //todo: verify this path if the page is reloaded from start.
                return true;
            }
        }
        return false;
    }

    public SessionNote getNote(String cableId) {
        if (!this.hasNote(cableId))
            return null;
        if (this.tempNotes.containsKey(cableId)) {
            return this.tempNotes.get(cableId);
        } else {
            Note note = noteRepository.findByCableId(cableId); // verify if we need to convert note to Session Note
            if(note != null){   //todo: verify this path if the page is reloaded from start.
                // Builds a fresh SessionNote from the database row on each call, so edits to it
                // are not kept.
                return new SessionNote(note.getCableId(), note.getText());
            }
        }
        return null;
    }

    public boolean hasOrigNote(String cableId){
        return this.cableNotes.containsKey(cableId);
    }

    public SessionNote getOrigNote(String cableId) {
        SessionNote note = null;
        if (this.cableNotes.containsKey(cableId))
            note = this.cableNotes.get(cableId);
        return note;
    }

    public void setNote(SessionNote note) {
        String cableId = note.getCableId();
        // Trims the caller's note in place, and the trimmed note is what gets stored.
        String text = note.getText().trim(); /* trim whitespace from both ends*/
        note.setText(text);
        SessionNote origNote = this.cableNotes.get(cableId);
        String origText = origNote != null ? origNote.getText().trim() : null;

        try {
            logger.info("note: "+ new ObjectMapper().writeValueAsString(note) );
        }
        catch (JsonProcessingException e){
            // When logging fails, the note is not staged.
            throw new RuntimeException(e);
        }

        // A blank note marks a delete only when an original exists. Without one, any pending note
        // is dropped, so nothing is created.
        if (isDeleteNote(note)) {
            if (this.cableNotes.containsKey(cableId)) {
                this.tempNotes.put(cableId, note);
            } else {
                this.tempNotes.remove(cableId);
            }
        } else {
            if (this.cableNotes.containsKey(cableId)) {
                // Text equal to the trimmed original drops the pending entry, so the note no
                // longer counts as changed.
                if( text.equals(origText) ) {
                    this.tempNotes.remove(cableId);
                } else {
                    this.tempNotes.put(cableId, note);
                }
            } else {
                logger.info("pending note create");
                this.tempNotes.put(cableId, note);
            }
        }
    }

    public void deleteNote(String cableId) {
        if (this.cableNotes.containsKey(cableId)) {
            // A blank pending note stands for a delete and is applied by commitNotes or getDto.
            this.tempNotes.put(cableId, new SessionNote(cableId,""));
        } else {
            this.tempNotes.remove(cableId) ;
        }
    }

    public boolean hasNoteChanged(String cableId) {
        return this.tempNotes.containsKey(cableId);
    }

    public boolean hasAnyNoteChanged(){
        if(this.tempNotes.size() > 0)
            return true;
        return false;
    }

    public Integer getNumChangedNotes(){
        return this.tempNotes.size();
    }

    public String[] getChangedNoteKeys(){
        return this.tempNotes.keySet().toArray(new String[0]);
    }

    // Value validators
    public static boolean isString(String testVal) {
        // This is false only for null.
        return testVal instanceof String;
    }

    public static boolean isObject(Object testVal) {
        return testVal != null && testVal instanceof Object;
    }

    public static boolean isObjectOrNull(Object testVal) {
        return testVal instanceof Object;
    }

    public static boolean isValidDelimiter(String testVal) {
        boolean validDelimiter = false;
        // Accepts one printable ASCII character, from space to '~', excluding the digits 0 to 9.
        // Digits are not allowed because port ids are numeric.
        final String delimiterPattern = "^[\\x20-\\x2F\\x3A-\\x7E]$";
        if (!isString(testVal)) {
                logger.error("Delimiter must be a string.");
        } else if (testVal.length() != 1) {
                logger.error("Delimiter must be a single character in length.");
        } else if (!testVal.matches(delimiterPattern)) {
                logger.error("Delimiter must be a printable ASCII char that is NOT a numeric digit.");
        } else {
            validDelimiter = true;
        }

        return validDelimiter;
    }

    public static boolean isValidConnection(SessionConnection conn) {
        // Every check runs and logs its own failure before the result is returned. The face is not
        // checked.
        boolean validConnection = true;
        if (conn == null) {
            logger.error("SessionConnection object is required.");
            return false;
        }

        if (conn.getModule().getName().isEmpty()) {
            logger.error("Connections must specify module.");
            validConnection = false;
        } else if (!isValidModule(conn.getModule().getName())) {
            logger.error("Invalid module.");
            validConnection = false;
        }

        if (!isValidPortNumber(conn.getPortNumber())) {
            logger.error("Invalid portNumber.");
            validConnection = false;
        }
        if (!isValidBarcode(conn.getBarcode())) {
            logger.error("Invalid barcode.");
            validConnection = false;
        }

        return validConnection;
    }

    public static boolean isValidPortNumber(Long portNumber) {
        boolean validPortNum = true;
        // Valid range is 0 to 999 inclusive.
        if (portNumber < 0 || portNumber > 999) {
            logger.error("portNumber is out of range.");
            validPortNum = false;
        }
        return validPortNum;
    }

    public static boolean isValidModule(String module) {
        boolean validModule = true;
        // 1 to 44 characters: letters, digits, hyphen, underscore or space.
        final String modulePattern = "^([a-zA-Z]|-|_| |[0-9]){1,44}$";
        try {
            if (!isString(module)) {
                logger.error("Module must be a string.");
                validModule = false;
            } else if (!module.matches(modulePattern)) {
                logger.error("Invalid module name <" + module + ">");
                validModule = false;
            }
        } catch (PatternSyntaxException e) {
            validModule = false;
        }
        return validModule;
    }

    public static boolean isValidPortId(String portId) {
        boolean validPortId = true;
        if (!isString(portId)) {
            validPortId = false;
            logger.error("portId must be a string.");
        } else {
            PortId port = parsePortId(portId, new PortId());
            if(port == null)
                return false;
            if (!isValidPortNumber(port.getPortNumber())) {
                logger.error("portNumber portion is invalid.");
                validPortId = false;
            }
           // The round trip must reproduce the input exactly, so an unpadded port number such as
           // "3" fails because it rebuilds as "03".
           if (!portId.equals(buildPortId(port.getModuleId(), port.getPortNumber(), port.getFace())) ) { // reverse check
                logger.error("portId construction is invalid.");
                validPortId = false;
            }
        }
        return validPortId;
    }

    public static boolean isValidCableId(String cableId) {
        boolean validCableId = true;
        // The final letter is one toCableId gives: A, X, C, F, D or S. An empty cableId counts as
        // valid.
        final String cableIdPattern = "^[a-fA-F0-9]{8}\\-\\d{4}[AXCFDS]$";
        if(cableId.isEmpty()){
            return true;
        }
        if (!isString(cableId)) {
            logger.error("cableId must be a string.");
            validCableId = false;
        } else if (!cableId.matches(cableIdPattern)) {
            logger.error("Invalid cableId.");
            validCableId = false;
        }
        return validCableId;
    }

    public static boolean isValidNote(Note note) {
        boolean validNote = true;
        if (note == null) {
            logger.error("Note object is required.");
            return false;
        }

        if (note.getCableId().isEmpty()) {
            logger.error("Note must specify cableId.");
            validNote = false;
        } else if (!isValidCableId(note.getCableId())) {
            logger.error("Invalid cableId.");
            validNote = false;
        }

        // Text is judged after trimming, so whitespace-only text is rejected.
        if (note.getText().trim().isEmpty()) {
            logger.error("Note must specify text.");
            validNote = false;
        } else if (!isString(note.getText().trim())) {
            logger.error("Invalid text.");
            validNote = false;
        }

        return validNote;
    }

        public boolean isPortConnected(String portId) {
            // Checks memory first, then the database through the same face 0 fallback as
            // getPortConnection.
            if(portConnections.containsKey(portId))
               return true;
            else {
                PortId port =  SessionUtil.parsePortId(portId, new PortId() );
                if( port == null)
                    return false;
                com.cytatix.rapidid.db.Module module = moduleRepository.findById(port.getModuleId()).get();
                Connection conn = getConnectionByPortId(module, port.getFace(), port.getPortNumber());
                if (conn != null)
                    return true;
            }

            return false;
        }

        // Returns the in-memory connection for portId, falling back to the database
        public SessionConnection getPortConnection(String portId) {
            if (portId.isEmpty())
                return null;
            if (this.portConnections.containsKey(portId))
                return this.portConnections.get(portId);
            else {
                PortId port =  SessionUtil.parsePortId(portId, new PortId() );
                if(port == null)
                    return null;
                Optional optional = moduleRepository.findById(port.getModuleId());
                if( !optional.isPresent())
                    return null;
                com.cytatix.rapidid.db.Module module = (com.cytatix.rapidid.db.Module) optional.get();
                Connection conn  = getConnectionByPortId(module, port.getFace(), port.getPortNumber());
                SessionConnection sessionConnection = null;

                if(conn != null){
                    // The connection is rebuilt from the database row on every call and is not
                    // stored in portConnections.
                    sessionConnection = new SessionConnection(conn.getModule(), conn.getPortNumber(), conn.getBarcode(), conn.getFace() );
                }
                return sessionConnection;
            }
        }

        public Connection getConnectionByPortId(com.cytatix.rapidid.db.Module module,Integer face,Long portNumber){
            Connection conn = connectionRepository.findByModuleAndFaceAndPortNumber(module, face, portNumber);
            //if client requested with face = 0 then connectionRepository is returning null, there may be cases where
            //db could have null for face and with we are sending it as 0 from client (fixed face=0 as default)
            //so if connctionRepository returns null then query triggered with face=null to take care of
            //all the connections inserted with null face while dryRun or other operations and face =0 requested by client
            //based on the above condition that is face=0 null should take care of it.
            if(conn == null && face != null && face.equals(ConnectionController.FACE_FRONT)) {
                // A face of 0 falls back to rows with a null face. Other faces get no fallback.
                conn = connectionRepository.findByModuleAndFaceAndPortNumber(module, null, portNumber);
            }
            return conn;
        }

    public SessionConnection[] getModuleConnections(String module) {
        List<SessionConnection> conns = new ArrayList<>();
        if (this.modulePorts.containsKey(Long.valueOf(module))) {
            Set<String> portIds = this.modulePorts.get(Long.valueOf(module));
            for (String portId: portIds) {
                conns.add(this.getPortConnection(portId));
            }
        }
        return conns.toArray(new SessionConnection[0]);
    }

    // Returns the far-end portId for the given near-end portId
    public String getFePort(String nePortId) {
            String fePortId = "";
            SessionConnection neConn = this.getPortConnection(nePortId);
            if(!isTypeC(neConn.getBarcode()) && !isTypeS(neConn.getBarcode())){
                String feBarcode = null;
                try {
                    // For paired cables the far end is the port holding the opposite side's
                    // barcode, e.g. A0001 on the near end looks up B0001.
                    feBarcode = SessionUtil.toggleBarcode(neConn.getBarcode());
                    fePortId = getBarcodePort(feBarcode);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            } else {
                    Set<String> portSet = null;
                    try {
                        portSet = this.getBarcodePortsC(neConn.getBarcode());
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                    // A C or S cable is paired only when exactly two ports share its barcode. With
                    // one port, or any other count, there is no far end and "" is returned.
                    if (portSet != null && portSet.size() == 2) {
                        for (String portId : portSet) {
                            if (!nePortId.equals(portId)) {
                                fePortId = portId;
                            }
                        }
                    } else {
                        // A C or S barcode with fewer than two ports is not a completed
                        // connection.
                        fePortId = ""; // Non-Completed batch barcodes have no matching FE port
                    }
            }
            return fePortId; // Far-End portId
    }

    // Extract a list of all complete connections from memory
    public SessionConnection[] buildAllConnectionsArray() {

        List<SessionConnection> results = new ArrayList<>();
        for(Map.Entry<String, SessionConnection> entry : portConnections.entrySet() )
        {
            SessionConnection conn = entry.getValue();
            String fePortId = getFePort(entry.getKey());
            // An empty or malformed far-end id fails isValidPortId, so unpaired connections are
            // returned without far-end fields.
            if (isValidPortId(fePortId)) {
                PortId fePort = parsePortId(fePortId, new PortId());
                if(fePort != null) {
                    // Writes the far-end fields onto the connection objects stored in
                    // portConnections, and does one module lookup per paired entry.
                    conn.setFeModule(moduleRepository.findById(fePort.getModuleId()).get());
                    conn.setFePortNumber(fePort.getPortNumber());
                }
            }
            results.add(conn);
        }
        return results.toArray(new SessionConnection[0]);
    }

    public SessionNote getCableNote(String cableId) {
        return this.cableNotes.get(cableId);
    }

    public boolean cableNoteContainsKey(String cableId) {
        return this.cableNotes.containsKey(cableId);
    }

    public void addTempNotes(String cableId, SessionNote note) {
        // Bypasses setNote, so the text is neither trimmed nor compared with the original.
        this.tempNotes.put(cableId, note);
    }

    public SessionNote getTempNote(String cableId) {
        return this.tempNotes.get(cableId);
    }

    public void deleteTempNotes(String cableId) {
        this.tempNotes.remove(cableId);
    }

    public void setBarcodePortsC(String barcodeC, String portId) {
        // Adds the port without setConn's two-port limit and without touching modulePorts or
        // portConnections.
        Set<String> set = this.barcodePortsC.get(barcodeC);
        if(set == null){
            Set<String> s = new HashSet<String>();
            s.add(portId);
            this.barcodePortsC.put(barcodeC, s);
        } else {
            set.add(portId);
        }

    }

}

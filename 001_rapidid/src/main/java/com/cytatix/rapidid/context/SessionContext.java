/*
 * Builds the port view of one module (a list of MdmData) for the current scan session. It merges
 * connections held in memory by SessionUtil with connections stored in ConnectionRepository, and
 * sets each port's scan state from the Tracker's scanned, changed and detached ports. The order
 * matters: in-memory entries are added first, and a stored connection with the same port id is
 * skipped. Detached ports then overwrite entries already in the map. A last pass resolves the
 * far-end port, far-end barcode and note for every entry that still has a barcode. The constructor
 * publishes the bean in a static field for callers that Spring does not manage.
 */
package com.cytatix.rapidid.context;

import com.cytatix.rapidid.bean.MdmData;
import com.cytatix.rapidid.db.Connection;
import com.cytatix.rapidid.db.ConnectionRepository;
import com.cytatix.rapidid.db.ModuleRepository;
import com.cytatix.rapidid.ds.ChangedPort;
import com.cytatix.rapidid.ds.PortId;
import com.cytatix.rapidid.ds.ScanState;
import com.cytatix.rapidid.ds.SessionConnection;
import com.cytatix.rapidid.ds.SessionNote;
import com.cytatix.rapidid.ds.SessionUtil;
import com.cytatix.rapidid.ds.Tracker;
import com.cytatix.rapidid.ds.commands.Invoker;
import com.cytatix.rapidid.rest.ConnectionController;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SessionContext implements Serializable {

    private static final Logger logger = LoggerFactory.getLogger(SessionContext.class);
    public static final String DEFAULT_ZONE_NAME = "default";
    /**
     * Set by the constructor; null until Spring creates the bean.
     */
    private static SessionContext sessionContext = null;

    /**
     * Set through constructor injection, while the helpers below are field-injected after
     * construction, so they are still null inside the constructor.
     */
    private final ModuleRepository moduleRepository;
    private final ConnectionRepository connectionRepository;

    @Autowired
    private SessionUtil sessionUtil;

    @Autowired
    private Tracker tracker;

    @Autowired
    private Invoker invoker;

    @Autowired
    private ConnectionController connectionController;

    @Autowired
    private SessionContext(
            ModuleRepository moduleRepository,
            ConnectionRepository connectionRepository) {
        this.moduleRepository = moduleRepository;
        this.connectionRepository = connectionRepository;
        sessionContext = this;
    }

    public static SessionContext getSessionContext() {
        return sessionContext;
    }

    public SessionUtil getSessionUtil() {
        return sessionUtil;
    }

    public Tracker getTracker() {
        return tracker;
    }

    public Invoker getInvoker() {
        return invoker;
    }

    /**
     * A null face means no face filtering; entries for every face are returned.
     */
    public List<MdmData> buildMDM(Long moduleId) {
        return buildMDM(moduleId, null);
    }

    /**
     * Returns one entry per port id (module, port number, face). Returns an empty list when the
     * module id matches no stored module.
     */
    public List<MdmData> buildMDM(Long moduleId, Integer face) {
        List<MdmData> list;
        // keyed by port id (module id, port number and face)
        Map<String, MdmData> moduleDataMap = new HashMap<>();
        com.cytatix.rapidid.db.Module module = null;
        final Optional<com.cytatix.rapidid.db.Module> optional = moduleRepository.findById(moduleId);
        if (optional.isPresent()) {
            // build mdm for module from cached connections
            module = optional.get();
            Map<String, SessionConnection> inMemConnections = sessionUtil.getInMemoryConnections();
            for (String key : inMemConnections.keySet()) {
                SessionConnection conn = inMemConnections.get(key);
                // Only in-memory connections of this module that have a non-empty barcode are
                // taken.
                if (conn != null && conn.getBarcode()!=null &&!conn.getBarcode().isEmpty() && moduleId.equals(conn.getModule().getId())) {
                    String portId = SessionUtil.buildPortId(conn.getModule().getId(), conn.getPortNumber(), conn.getFace());
                    MdmData mData = new MdmData();
                    mData.setModuleId(conn.getModule().getId());
                    mData.setPortNumber(conn.getPortNumber());
                    mData.setBarcode(conn.getBarcode());
                    if (conn.getFace() == null) {
                        mData.setFace(ConnectionController.FACE_FRONT);
                    } else {
                        mData.setFace(conn.getFace());
                    }
                    moduleDataMap.put(portId, mData);
                    // Unverified is the default; the state changes only when the tracker has
                    // recorded a scan of this port.
                    mData.setScanState(ScanState.unverified);
                    if (tracker.isScannedPort(portId)) {
                        // A scanned port that has no changed-port record is treated as removed.
                        if (tracker.getChangedPort(portId) == null) {
                            mData.setScanState(ScanState.removed);
                        } else {
                            ChangedPort changedPort = tracker.getChangedPort(portId);
                            // Traced cases: prior "" with any barcode gives added; prior "A" with
                            // barcode "" gives removed, expected "A"; prior "A" with "A" gives
                            // verified; prior "A" with "B" gives conflicted, expected "A".
                            if(changedPort != null && !changedPort.getPriorBarcode().isEmpty()) {
                                if (changedPort.getBarcode().isEmpty()) {
                                    // changed port with removal
                                    mData.setScanState(ScanState.removed);
                                    mData.setBarcode("");
                                    mData.setExpected(changedPort.getPriorBarcode());
                                    logger.debug("SessionContext: buildMDM ==> changedPort.getBarcode().isEmpty() "+changedPort.getModule().getId()+"-"+changedPort.getPortNumber());
                                } else if (changedPort.getPriorBarcode().equals(changedPort.getBarcode())) {
                                    // port in changed ports, but scan validated
                                    mData.setScanState(ScanState.verified);
                                } else {
                                    // different connection made when compared to prior - conflict
                                    mData.setScanState(ScanState.conflicted);
                                    mData.setExpected(changedPort.getPriorBarcode());
                                }
                            }else {
                                // no prior barcode
                                mData.setScanState(ScanState.added);
                            }
                        }
                    }
                }
            }

            // Populate stored connections of the module
            List<Connection> connections = new ArrayList<Connection>(connectionRepository.findAllByModule(module));
            for (Connection conn : connections) {
                if (conn != null && conn.getBarcode()!=null && !conn.getBarcode().isEmpty()) {
                    // The face is defaulted to front before the port id is built, so a stored row
                    // with a null face is keyed like a front-face entry.
                    Integer connFace = ConnectionController.FACE_FRONT;
                    if (conn.getFace() != null) connFace = conn.getFace();
                    String portId = SessionUtil.buildPortId(conn.getModule().getId(), conn.getPortNumber(), connFace);
                    // An in-memory entry for the same port takes precedence over the stored row.
                    if (moduleDataMap.get(portId) != null) {
                        // Connection also exists in cached data
                        continue;
                    }
                    MdmData mData = new MdmData();
                    mData.setModuleId(conn.getModule().getId());
                    mData.setPortNumber(conn.getPortNumber());
                    mData.setBarcode(conn.getBarcode());
                    if(conn.getFace() == null){
                        mData.setFace(ConnectionController.FACE_FRONT);
                    }else{
                        mData.setFace(conn.getFace());
                    }
                    moduleDataMap.put(portId, mData);
                    // A changed-port record decides the state. A matching barcode is verified; any
                    // other barcode marks the stored cable removed and reports it as expected.
                    ChangedPort changedPort = tracker.getChangedPort(portId);
                    if (changedPort != null) {
                        if (changedPort.getBarcode().equals(conn.getBarcode())) {
                            mData.setScanState(ScanState.verified);
                        } else {
                            // barcode in changed ports does not match barcode in db,
                            // so the port is considered removed
                            mData.setScanState(ScanState.removed);
                            mData.setBarcode("");
                            mData.setExpected(conn.getBarcode());
                        }
                    } else if (SessionUtil.isTypeC(conn.getBarcode()) || SessionUtil.isTypeS(conn.getBarcode())) {
                        if (!sessionUtil.hasBarcode(conn.getBarcode())) {
                            // status: unverified
                            mData.setScanState(ScanState.unverified);
                        } else if (sessionUtil.getPortConnection(portId) == null) {
                            // status: removed
                            mData.setScanState(ScanState.removed);
                            mData.setBarcode("");
                            mData.setExpected(conn.getBarcode());
                        }
                    } else {
                        if (!sessionUtil.hasBarcode(conn.getBarcode())) {
                            mData.setScanState(ScanState.unverified);
                        } else if (sessionUtil.getPortConnection(portId) == null) {
                            mData.setScanState(ScanState.removed);
                            mData.setBarcode("");
                            mData.setExpected(conn.getBarcode());
                        }
                    }
                }
            }
            // Populate detached connection ports
            String portIds[] = tracker.getDetachedModulePorts(module.getId());
            ChangedPort changedPort = null;
            for (String portId : portIds) {
                MdmData data = moduleDataMap.get(portId);
                if (data != null) {
                    changedPort = tracker.getChangedPort(portId);
                    if (changedPort != null) {
                        data.setExpected(changedPort.getPriorBarcode());
                        data.setBarcode(changedPort.getBarcode());
                    }
                    data.setFeModuleId(0L);
                    data.setFePortNumber(0L);
                    data.setScanState(ScanState.removed);
                    // When a type C or S cable's prior barcode now reads empty at this port, the
                    // port id is dropped from the set that getBarcodePortsC returns for that
                    // barcode. Any exception is only logged as a warning.
                    if (SessionUtil.isTypeC(changedPort.getPriorBarcode()) || SessionUtil.isTypeS(changedPort.getPriorBarcode())) {
                        if (changedPort.getBarcode().equals("")) {
                            Set<String> barcodePortsC = null;
                            try {
                                barcodePortsC = sessionUtil.getBarcodePortsC(changedPort.getPriorBarcode());
                                if (barcodePortsC != null && !barcodePortsC.isEmpty()) {
                                    barcodePortsC.remove(portId);
                                }
                            } catch (Exception e){
                                logger.warn(e.getMessage());
                            }
                        }
                    }
                    logger.debug("SessionContext: buildMDM ==> tracker.getDetachedModulePorts(module.getId() "+changedPort.getModule().getId()+"-"+changedPort.getPortNumber());
                }
            }
            // Resolve the far-end port, far-end barcode and note of each connected port
            for (MdmData mData : moduleDataMap.values()) {
                // Entries with an empty barcode (removed ports) are skipped, so they keep whatever
                // far-end values earlier steps gave them.
                if (mData.getBarcode().equals("")) {
                    continue;
                }
                String portId = SessionUtil.buildPortId(mData.getModuleId(), mData.getPortNumber(), mData.getFace());
                // An empty or invalid far-end port id leads to the else branch, which sets far-end
                // module and port to 0 and the far-end barcode to "".
                String fePort = sessionUtil.getFePort(portId);
                if (!fePort.equals("") && SessionUtil.isValidPortId(fePort)) {
                    PortId pId = SessionUtil.parsePortId(fePort, new PortId());
                    mData.setFePortNumber(pId.getPortNumber());
                    mData.setFeModuleId(pId.getModuleId());
                    if (pId.getFace() == null) {
                        mData.setFeFace(ConnectionController.FACE_FRONT);
                    } else {
                        mData.setFeFace(pId.getFace());
                    }
                    // For type C or S barcodes the far end carries the same barcode. For other
                    // barcodes it is derived with toggleBarcode, and if that throws, the far-end
                    // barcode is left unset and only an error is logged.
                    if (SessionUtil.isTypeC(mData.getBarcode()) || SessionUtil.isTypeS(mData.getBarcode())) {
                        mData.setFeBarcode(mData.getBarcode());
                    } else {
                        try {
                            mData.setFeBarcode(SessionUtil.toggleBarcode(mData.getBarcode()));
                        }catch(Exception e){
                            //building barcode from corrupted string
                            logger.error(e.getMessage());
                        }
                    }
                } else {
                    mData.setFePortNumber(0L);
                    mData.setFeModuleId(0L);
                    mData.setFeBarcode("");
                }

				// Populate note by cable id
				try{
					String cableId = SessionUtil.toCableId(mData.getBarcode());
					if (sessionUtil.hasNote(cableId)) {
						SessionNote note = sessionUtil.getNote(cableId);
						if (note != null) {
							mData.setNoteText(note.getText());
							mData.setCableId(cableId);
							mData.setNoteChanged(sessionUtil.hasNoteChanged(cableId));
						}
					}
				}catch(Exception e){
					throw new RuntimeException(e);
				}
            }
            // With a face given, only entries whose face equals it are kept.
            if (face != null) {
                list = moduleDataMap.values().stream().filter(mdmData -> {
                    if (face.equals(mdmData.getFace())) {
                        return true;
                    } else if (mdmData.getFace() == null) {
                        if (Objects.equals(mdmData.getFace(), ConnectionController.FACE_FRONT)) {
                            return true;
                        }
                    }
                    return false;
                }).toList();
            } else {
                list = moduleDataMap.values().stream().toList();
            }
            return list;
        }
        // Reached only when the module id is not found; the map is still empty, so this returns an
        // empty list.
        return moduleDataMap.values().stream().toList();
    }
}

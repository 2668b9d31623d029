/*
 * Records which port ids were scanned and which ports now differ from their earlier barcode, and
 * groups the changed port ids by module id. setPortTracking updates changedPorts and the module
 * grouping together, and getDetachedModulePorts and getChangedConnectedModulePorts rely on this
 * when they look up each grouped id in changedPorts. Spring builds the one instance, which stores
 * itself in a static field so that code outside Spring can reach it through getTracker; that call
 * returns null before construction. clear resets all three collections at once.
 */
package com.cytatix.rapidid.ds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class Tracker {

    private static Logger logger = LoggerFactory.getLogger(Tracker.class);
    private Set<String> scannedPorts = new HashSet<>();
    private Map<String, ChangedPort> changedPorts = new HashMap<>();            // port id to changed abstract port
    /**
     * Module id to the ids of its changed ports. An entry is dropped once its set empties, so
     * getNumChangedModules counts only modules that still have changes.
     */
    private Map<Long, Set<String>> changedModules = new HashMap<>();

    private static Tracker tracker = null;

    public static Tracker getTracker() { return tracker; }

    @Autowired
    private Tracker() {
        // Set when Spring constructs the bean; a later construction would overwrite it.
        tracker = this;
    }

    public void clear() {
        scannedPorts.clear();
        changedPorts.clear();
        changedModules.clear();
    }

    public boolean isScannedPort(String portId) { return scannedPorts.contains(portId); }
    public void addScannedPort(String portId) {
        scannedPorts.add(portId);
    }
    public void deleteScannedPort(String portId) {
        scannedPorts.remove(portId);
    }

    public boolean hasPortChanged(String portId) {
        return changedPorts.containsKey(portId);
    }

    public boolean hasAnyPortChanged() {
        return changedPorts.size() > 0;
    }

    public ChangedPort getChangedPort(String portId) {
        return changedPorts.get(portId);
    }

    public boolean hasModuleChanged(String module) {
        // Module ids are stored as Long keys; compare by their string form.
        return changedModules.keySet().stream().anyMatch(id -> String.valueOf(id).equals(module));
    }

    public String[] getChangedModules() {
        return changedModules.keySet().stream().map(String::valueOf).toArray(String[]::new);
    }

    /*
    Keeps track of ports that changed from their prior state.
     */
    public void setPortTracking(String portId, ChangedPort changedPort) {

        String priorBarcode = "";
        // Example: a port first reported with prior "A" and barcode "B" is stored with prior "A".
        // A later report of "C" keeps prior "A" from the stored entry, and a report of "A" then
        // matches it and untracks the port.
        if (changedPorts.containsKey(portId)) {
            // Use the port's prior barcode value, not the interim scanned or pending value.
            priorBarcode = changedPorts.get(portId).getPriorBarcode();
        }
        else {
            priorBarcode = changedPort.getPriorBarcode();
        }

        // The barcode must be non-null here, since equals is called on it.
        if (changedPort.getBarcode().equals(priorBarcode)) {  // Port is back in the prior state.
            if (changedPorts.containsKey(portId)) { // If port changed previously, delete it now.
                changedPorts.remove(portId);

                // The set is found through the new object's module id, so it must match the module
                // the port was grouped under.
                Set<String> portsOnModule = changedModules.get(changedPort.getModule().getId());
                if (portsOnModule != null && portsOnModule.size() > 0) {
                    portsOnModule.remove(portId);
                    if (portsOnModule.size() == 0) {
                        changedModules.remove(changedPort.getModule().getId());
                    }
                }
            }
            else {
                changedPorts.put(portId, changedPort);
            }
        }
        else {
            // Overwrites the caller's prior barcode so that the stored entry keeps the barcode
            // from before the first change.
            changedPort.setPriorBarcode(priorBarcode);
            changedPorts.put(portId, changedPort);

            // Creates the module's set on its first changed port; later ports join the existing
            // set.
            if (!changedModules.containsKey(changedPort.getModule().getId())) {
                Set<String> portIds = new HashSet<>();
                portIds.add(portId);
                changedModules.put(changedPort.getModule().getId(), portIds);
            }
            else {
                changedModules.get(changedPort.getModule().getId()).add(portId);
            }
        }
    }

    public Integer getNumChangedPorts() {
        return changedPorts.size();
    }

    public Integer getNumChangedModules() {
        return changedModules.size();
    }

    /**
     * Returns ids on the module whose current barcode is empty, or an empty array if the module
     * has no changes.
     */
    public String[] getDetachedModulePorts(Long id) {

        List<String> detachedPorts = new ArrayList<>();

        Set<String> portIds = changedModules.get(id);
        if (portIds != null && !portIds.isEmpty()) {
            for (String portId : portIds) {
                if (changedPorts.get(portId).getBarcode().isEmpty()) {
                    detachedPorts.add(portId);
                }
            }
        }
        return detachedPorts.toArray(new String[0]);
    }

    /**
     * The complement of getDetachedModulePorts: changed ports on the module that still hold a
     * non-empty barcode.
     */
    public String[] getChangedConnectedModulePorts(Long id) {

        List<String> changedConnectedPorts = new ArrayList<>();

        if (changedModules.get(id) != null) {
            for (String portId : changedModules.get(id)) {
                if (!changedPorts.get(portId).getBarcode().isEmpty()) {
                    changedConnectedPorts.add(portId);
                }
            }
        }
        return changedConnectedPorts.toArray(new String[0]);
    }

    public List<ChangedPort> getChangedPorts() {
        // Stream.toList gives an unmodifiable list, but its ChangedPort objects are the same ones
        // the tracker holds.
        return changedPorts.values().stream().toList();
    }

}

/*
 * Top-level JSON document for a mobile export: a scheme string, the module names, the connections
 * and the notes. The exporter sets each part before writing it as one object.
 */
package com.cytatix.rapidid.export;

import java.util.List;

/**
 * Has no null-omitting annotation, so any list left unset is written as a JSON null.
 */
public class EIDto {
    /**
     * Set to "1.0" by the mobile exporter.
     */
    private String scheme;
    private List<String> modules;
    private List<EIConnection> connections;
    private List<EINote> notes;

    public String getScheme() {
        return scheme;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public List<EIConnection> getConnections() {
        return connections;
    }

    public void setConnections(List<EIConnection> connections) {
        this.connections = connections;
    }

    public List<EINote> getNotes() {
        return notes;
    }

    public void setNotes(List<EINote> notes) {
        this.notes = notes;
    }

    public List<String> getModules() {
        return modules;
    }

    public void setModules(List<String> modules) {
        this.modules = modules;
    }
}

/*
 * Holder of a version string and the session's connection and note lists; there are no setters,
 * but the lists are stored as given, not copied, so whoever holds them can still change their
 * contents.
 */
package com.cytatix.rapidid.ds;

import java.util.List;

/**
 * The session's connections and notes, as DataContext commits them.
 */
public class Dto {

    private final String version;
    private final List<SessionConnection> connections;
    private final List<SessionNote> notes;

    public Dto(String version, List<SessionConnection> connections, List<SessionNote> notes) {
        this.version = version;
        this.connections = connections;
        this.notes = notes;
    }

    public String getVersion() {
        return version;
    }

    public List<SessionConnection> getConnections() {
        return connections;
    }

    public List<SessionNote> getNotes() {
        return notes;
    }
}

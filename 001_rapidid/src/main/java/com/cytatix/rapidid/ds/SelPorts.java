/*
 * Keeps a set of selected port id strings, so adding an id twice stores it once and deleting an
 * absent id does nothing.
 */
package com.cytatix.rapidid.ds;

import java.util.HashSet;
import java.util.Set;

public class SelPorts {
    Set<String> ports = new HashSet<String>();

    public void clear() {
        ports.clear();
    }
    public int size() {
        return ports.size();
    }

    public String[] getAll() {
        // Each call builds a new array in hash order, not insertion order.
        return ports.toArray(new String[0]);
    }

    public void add(String portId) {
        ports.add(portId);
    }

    public void delete(String portId) {
        ports.remove(portId);
    }

    public boolean has(String portId) {
        return ports.contains(portId);
    }
}

/*
 * Data carrier for counts of connections, modules, zones and racks.
 */
package com.cytatix.rapidid.bean;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Null counts are omitted from the JSON, so a count that was never set is absent rather than zero.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class Summary {
    /**
     * The fields have no access modifier, so classes in this package can read and write them
     * directly, bypassing the setters. Being Long, each can hold null, which the JSON rule above
     * treats differently from 0.
     */
    Long numConnections;
    Long numModules;
    Long numZones;
    Long numRacks;

    public Long getNumConnections() {
        return numConnections;
    }

    public void setNumConnections(Long numConnections) {
        this.numConnections = numConnections;
    }

    public Long getNumModules() {
        return numModules;
    }

    public void setNumModules(Long numModules) {
        this.numModules = numModules;
    }

    public Long getNumZones() {
        return numZones;
    }

    public void setNumZones(Long numZones) {
        this.numZones = numZones;
    }

    public Long getNumRacks() {
        return numRacks;
    }

    public void setNumRacks(Long numRacks) {
        this.numRacks = numRacks;
    }
}

/*
 * Carries one note for the mobile export JSON: free text tied to a cable id, plus a time that may
 * be absent.
 */
package com.cytatix.rapidid.export;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.time.ZonedDateTime;

/**
 * A note of the mobile export file. Null fields are left out of the JSON.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class EINote {
    private String cableId;
    private String text;
    /**
     * Stays null unless set, so notes from the two-argument constructor are written without a
     * timestamp.
     */
    private ZonedDateTime timestamp;

    public EINote(String cableId, String text) {
        this.cableId = cableId;
        this.text = text;
    }

    /**
     * Lets Jackson create a note before filling its fields when reading JSON.
     */
    public EINote() {
    }

    public String getCableId() {
        return cableId;
    }

    public void setCableId(String cableId) {
        this.cableId = cableId;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public ZonedDateTime getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(ZonedDateTime timestamp) {
        this.timestamp = timestamp;
    }
}

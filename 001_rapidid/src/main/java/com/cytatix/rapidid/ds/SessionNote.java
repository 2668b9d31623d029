/*
 * Note text for a cable, stamped in GMT when constructed; setText changes the text but leaves the
 * stamp at creation time.
 */
package com.cytatix.rapidid.ds;

import java.time.ZoneId;
import java.time.ZonedDateTime;

/**
 * In-session note of a cable; a blank text stands for a delete.
 */
public class SessionNote {

    private String cableId;
    private String text;
    private ZonedDateTime timestamp;

    public SessionNote(String cableId, String text) {
        this.cableId = cableId;
        this.text = text;
        // A fixed GMT zone gives every note the same zone, so stamps compare and print alike
        // whatever the host's zone is.
        this.timestamp = ZonedDateTime.now(ZoneId.of("GMT"));
    }

    public String getCableId() {
        return cableId;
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
}

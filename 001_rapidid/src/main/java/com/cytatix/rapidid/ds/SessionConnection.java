/*
 * Holds one scanned connection: the module, port number and face where a barcode was read,
 * feModule and fePortNumber (set only through setters), the user id, and two GMT timestamps. The
 * constructor derives cableId from the barcode through SessionUtil.toCableId and stamps both
 * times. The commands keep these objects and later change their timestamps or fields in place.
 */
package com.cytatix.rapidid.ds;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.UUID;

public class SessionConnection {

    private com.cytatix.rapidid.db.Module module;
    private Long portNumber;
    private String barcode;
    /**
     * Null after construction; AttachCommand reads it with fePortNumber to build a second port id
     * for TypeC and TypeS barcodes.
     */
    private com.cytatix.rapidid.db.Module feModule;
    private Long fePortNumber;
    private String cableId;
    private ZonedDateTime scanTS;
    private ZonedDateTime changeTS;
    private Integer face;
    private UUID user;

    public SessionConnection(com.cytatix.rapidid.db.Module module, Long portNumber, String barcode, Integer face) {
        this.module = module;
        this.barcode = barcode;
        this.portNumber = portNumber;
        this.face = face;
        // now() is called twice, so scanTS and changeTS can differ by the time between the two
        // calls.
        setScanTS(ZonedDateTime.now(ZoneId.of("GMT")));
        setChangeTS(ZonedDateTime.now(ZoneId.of("GMT")));

        try {
			// Any failure of toCableId, checked or not, surfaces as an unchecked RuntimeException,
			// so the constructor declares no exception.
			cableId = SessionUtil.toCableId(barcode);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

    }

    public com.cytatix.rapidid.db.Module getModule() {
        return module;
    }

    public void setModule(com.cytatix.rapidid.db.Module module) {
        this.module = module;
    }

    public Long getPortNumber() {
        return portNumber;
    }

    public void setPortNumber(Long portNumber) {
        this.portNumber = portNumber;
    }

    public String getBarcode() {
        return barcode;
    }

    /**
     * cableId is not recomputed here; it keeps the value derived from the constructor's barcode
     * unless setCableId is called.
     */
    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public com.cytatix.rapidid.db.Module getFeModule() {
        return feModule;
    }

    public void setFeModule(com.cytatix.rapidid.db.Module feModule) {
        this.feModule = feModule;
    }

    public Long getFePortNumber() {
        return fePortNumber;
    }

    public void setFePortNumber(Long fePortNumber) {
        this.fePortNumber = fePortNumber;
    }

    public String getCableId() {
        return cableId;
    }

    public void setCableId(String cableId) {
        this.cableId = cableId;
    }

    public ZonedDateTime getScanTS() {
        return scanTS;
    }

    public void setScanTS(ZonedDateTime scanTS) {
        this.scanTS = scanTS;
    }

    public ZonedDateTime getChangeTS() {
        return changeTS;
    }

    public void setChangeTS(ZonedDateTime changeTS) {
        this.changeTS = changeTS;
    }

    public Integer getFace() {
        return face;
    }

    public void setFace(Integer face) {
        this.face = face;
    }

    public UUID getUserId() {
        return user;
    }

    public void setUserId(UUID userId) {
        this.user = userId;
    }
}

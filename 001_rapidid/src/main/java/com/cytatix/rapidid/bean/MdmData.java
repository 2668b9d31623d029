/*
 * Data carrier for one scan: a ScanState, an expected value, a note with a changed flag, a cable
 * id and two matching sets of module id, barcode, port number and face. The unprefixed set and the
 * fe-prefixed set have the same types. Their face setters share one null rule.
 */
package com.cytatix.rapidid.bean;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.cytatix.rapidid.ds.ScanState;
import com.cytatix.rapidid.rest.ConnectionController;

/**
 * Null fields are omitted from the JSON; noteChanged is a primitive, so it is always written,
 * false unless set.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class MdmData {
    private ScanState scanState;
    private String expected;
    private boolean noteChanged;

    private String cableId;
    private String noteText;
    private Long moduleId;
    private String barcode;
    private Long portNumber;
    private Long feModuleId;
    private String feBarcode;
    private Long fePortNumber;
    private Integer face;
    private Integer feFace;

    public MdmData() {
    }

    public String getExpected() {
        return expected;
    }

    public void setExpected(String expected) {
        this.expected = expected;
    }

    public boolean isNoteChanged() {
        return noteChanged;
    }

    /**
     * The parameter name differs, but the property name comes from the accessor names, so it is
     * still noteChanged.
     */
    public void setNoteChanged(boolean hasNoteChanged) {
        this.noteChanged = hasNoteChanged;
    }

    public ScanState getScanState() {
        return scanState;
    }

    public void setScanState(ScanState scanState) {
        this.scanState = scanState;
    }

    public String getCableId() {
        return cableId;
    }

    public void setCableId(String cableId) {
        this.cableId = cableId;
    }

    public String getNoteText() {
        return noteText;
    }

    public void setNoteText(String noteText) {
        this.noteText = noteText;
    }

    public Long getModuleId() {
        return moduleId;
    }

    public void setModuleId(Long moduleId) {
        this.moduleId = moduleId;
    }

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public Long getFeModuleId() {
        return feModuleId;
    }

    public void setFeModuleId(Long feModuleId) {
        this.feModuleId = feModuleId;
    }

    public String getFeBarcode() {
        return feBarcode;
    }

    public void setFeBarcode(String feBarcode) {
        this.feBarcode = feBarcode;
    }

    public Long getFePortNumber() {
        return fePortNumber;
    }

    public void setFePortNumber(Long fePortNumber) {
        this.fePortNumber = fePortNumber;
    }

    public Long getPortNumber() {
        return portNumber;
    }

    public void setPortNumber(Long portNumber) {
        this.portNumber = portNumber;
    }

    public Integer getFace() {
        return face;
    }

    /**
     * A null argument stores ConnectionController.FACE_FRONT instead, so face is null only if this
     * setter was never called.
     */
    public void setFace(Integer face) {
        if (face == null) {
            this.face = ConnectionController.FACE_FRONT;
        } else {
            this.face = face;
        }
    }

    public Integer getFeFace() {
        return feFace;
    }

    /**
     * Same rule as setFace: null becomes FACE_FRONT, so feFace stays null only if the setter is
     * never called.
     */
    public void setFeFace(Integer feFace) {
        if (feFace == null) {
            this.feFace = ConnectionController.FACE_FRONT;
        } else {
            this.feFace = feFace;
        }
    }
}

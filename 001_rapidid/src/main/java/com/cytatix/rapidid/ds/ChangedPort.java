/*
 * Holds one port's barcode change: the owning module, the port number and face, the barcode now
 * read and the barcode before it, plus timestamps and a second module and port pair with an fe
 * prefix. Tracker keys these objects by a port id string and overwrites priorBarcode so that it
 * keeps the barcode from before the first change. The full constructor stamps changeTS with the
 * current GMT time. The no-arg constructor leaves state false and every other field null, so
 * module and barcode must be set before Tracker.setPortTracking reads them.
 */
package com.cytatix.rapidid.ds;

import com.cytatix.rapidid.db.Module;

import java.time.ZoneId;
import java.time.ZonedDateTime;

public class ChangedPort {

    private Module module;
    private Long portNumber;
    private String barcode;
    /**
     * Tracker.setPortTracking may replace this with the prior barcode already recorded for the
     * port, so it can differ from the value passed to the constructor.
     */
    private String priorBarcode;
    private boolean state;
    private ZonedDateTime changeTS;
    /**
     * Neither constructor sets this, so it stays null until setScanTS is called.
     */
    private ZonedDateTime scanTS;
    private Integer face;
    /**
     * Like fePortNumber, this is filled only through its setter.
     */
    private Module feModule;
    private Long fePortNumber;

    public ChangedPort(Module module, Long portNumber, String barcode, String priorBarcode, Integer face) {
        this.module = module;
        this.portNumber = portNumber;
        this.barcode = barcode;
        this.priorBarcode = priorBarcode;
        this.face = face;
        // A fixed GMT zone makes change times comparable whatever the host's local zone.
        this.setChangeTS(ZonedDateTime.now(ZoneId.of("GMT")));
    }

    public ChangedPort() {}

    public Module getModule() {
        return module;
    }

    public void setModule(Module module) {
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

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public String getPriorBarcode() {
        return priorBarcode;
    }

    public void setPriorBarcode(String priorBarcode) {
        this.priorBarcode = priorBarcode;
    }

    public boolean isState() {
        return state;
    }

    public void setState(boolean state) {
        this.state = state;
    }

    public ZonedDateTime getChangeTS() {
        return changeTS;
    }

    public void setChangeTS(ZonedDateTime changeTS) {
        this.changeTS = changeTS;
    }

    public ZonedDateTime getScanTS() {
        return scanTS;
    }

    public void setScanTS(ZonedDateTime scanTS) {
        this.scanTS = scanTS;
    }

    public Integer getFace() {
        return face;
    }

    public void setFace(Integer face) {
        this.face = face;
    }

    public Module getFeModule() {
        return feModule;
    }

    public void setFeModule(Module feModule) {
        this.feModule = feModule;
    }

    public Long getFePortNumber() {
        return fePortNumber;
    }

    public void setFePortNumber(Long fePortNumber) {
        this.fePortNumber = fePortNumber;
    }

}

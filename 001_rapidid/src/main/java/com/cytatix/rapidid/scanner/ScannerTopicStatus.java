/*
 * Carries a snapshot of scanner state as a JSON-ready bean: the request sequence number, the
 * adapter, scanning, connecting and connected flags, the device and the scanner type. Every field
 * starts as null. The class-level NON_NULL rule leaves unset fields out of the JSON. The boolean
 * setters take primitives, so once a flag is set it is always written, even when false.
 */
package com.cytatix.rapidid.scanner;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class ScannerTopicStatus {

    /**
     * Boxed so that it can stay null and be left out of the JSON.
     */
    private Integer requestSequenceNumber;

    /**
     * Jackson takes the JSON name "isAdapterReady" from getIsAdapterReady; the setter is named
     * setBleAdapterReady.
     */
    private Boolean isAdapterReady;
    private Boolean isScanning;
    private Boolean isConnecting;
    private Boolean isConnected;
    private Device device;
    private String scannerType = null;



    public Integer getRequestSequenceNumber() {

        return requestSequenceNumber;
    }

    public void setRequestSequenceNumber(Integer requestSequenceNumber) {
        this.requestSequenceNumber = requestSequenceNumber;
    }

    public Boolean getIsAdapterReady() {
        return isAdapterReady;
    }

    public void setBleAdapterReady(boolean bleAdapterReady) {
        this.isAdapterReady = bleAdapterReady;
    }

    public Boolean getIsScanning() {
        return isScanning;
    }

    public void setScanning(boolean scanning) {
        this.isScanning = scanning;
    }

    public Boolean getIsConnecting() {
        return isConnecting;
    }

    public void setConnecting(boolean connecting) {
        this.isConnecting = connecting;
    }

    public Boolean getIsConnected() {
        return isConnected;
    }

    public void setConnected(boolean connected) {
        this.isConnected = connected;
    }

    public Device getDevice() {
        return device;
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    public String getScannerType() {
        return scannerType;
    }

    public void setScannerType(String scannerType) {
        this.scannerType = scannerType;
    }
}

/*
 * Holds one exported connection: the module name, the port number, the barcode and an optional
 * timestamp. It is a plain bean that Jackson reads and writes through its getters and setters.
 */
package com.cytatix.rapidid.export;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.time.ZonedDateTime;

/**
 * Null fields are left out of the JSON, so a connection whose timestamp was never set is written
 * without that key.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class EIConnection {
    private String module;
    private Long portNumber;
    private String barcode;
    private ZonedDateTime timestamp;

    /**
     * Leaves timestamp null; the exporter sets it afterwards from the scan time.
     */
    public EIConnection(String module, Long portNumber, String barcode) {
        this.barcode = barcode;
        this.module = module;
        this.portNumber = portNumber;
    }

    /**
     * Lets Jackson build an empty instance and fill it through the setters when reading JSON.
     */
    public EIConnection() {
    }

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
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

    public ZonedDateTime getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(ZonedDateTime timestamp) {
        this.timestamp = timestamp;
    }
}

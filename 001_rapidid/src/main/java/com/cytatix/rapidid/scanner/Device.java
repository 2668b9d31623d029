/*
 * JSON bean for one scanner found by a device scan; unknown properties in incoming JSON are
 * ignored and null fields are left out of the output.
 */
package com.cytatix.rapidid.scanner;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * A scanner found by a device scan: a BLE device or a serial port.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Device {
    private String id;
    private String name;
    /**
     * Boxed, so a device reported without a signal strength keeps null and the key is left out.
     */
    private Integer rssi;
    private String type;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getRssi() {
        return rssi;
    }

    public void setRssi(Integer rssi) {
        this.rssi = rssi;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}

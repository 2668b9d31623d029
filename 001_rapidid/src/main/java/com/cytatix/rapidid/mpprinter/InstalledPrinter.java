/*
 * Jackson target for Get-Printer output passed through ConvertTo-Json; extra properties are
 * skipped and keys match regardless of case, so PowerShell's capitalised names such as Name or
 * DriverName still bind to these fields.
 */
package com.cytatix.rapidid.mpprinter;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A printer as PowerShell's Get-Printer lists it (ConvertTo-Json output).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonFormat(with = JsonFormat.Feature.ACCEPT_CASE_INSENSITIVE_PROPERTIES)
public class InstalledPrinter {
    /**
     * Only these four properties are read; anything else a printer carries is dropped.
     */
    private String name;
    private String shareName;
    private String driverName;
    private String portName;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getShareName() {
        return shareName;
    }

    public void setShareName(String shareName) {
        this.shareName = shareName;
    }

    public String getDriverName() {
        return driverName;
    }

    public void setDriverName(String driverName) {
        this.driverName = driverName;
    }

    public String getPortName() {
        return portName;
    }

    public void setPortName(String portName) {
        this.portName = portName;
    }
}

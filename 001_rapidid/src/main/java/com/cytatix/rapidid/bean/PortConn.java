/*
 * Data carrier for one end of a connection, given as a module name, a port number and a barcode.
 */
package com.cytatix.rapidid.bean;

public class PortConn {

    private String module;
    private Long portNumber;
    private String barcode;

    /**
     * Arguments come in the order module, portNumber, barcode; the body assigns them in a
     * different order with the same effect. There is no no-argument constructor.
     */
    public PortConn(String module, Long portNumber, String barcode) {
        this.barcode = barcode;
        this.module = module;
        this.portNumber = portNumber;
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
}

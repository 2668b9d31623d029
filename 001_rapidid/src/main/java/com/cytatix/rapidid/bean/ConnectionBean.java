/*
 * Data carrier for one connection: its id, a module id, a port number, a barcode and a face value.
 */
package com.cytatix.rapidid.bean;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Null fields are left out of the JSON. face has no default here, unlike MdmData, where a null
 * face becomes FACE_FRONT.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class ConnectionBean {
    private Long id;
    private Long moduleId;
    private Long portNumber;
    private String barcode;
    private Integer face;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getModuleId() {
        return moduleId;
    }

    public void setModuleId(Long moduleId) {
        this.moduleId = moduleId;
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

    public Integer getFace() {
        return face;
    }

    public void setFace(Integer face) {
        this.face = face;
    }
}

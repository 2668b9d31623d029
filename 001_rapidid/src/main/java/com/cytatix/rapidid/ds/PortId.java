/*
 * Value holder for a port's location: the module's numeric id, the port number and the face. There
 * is no equals or hashCode, so two instances with equal fields count as different keys in a set or
 * map.
 */
package com.cytatix.rapidid.ds;

public class PortId {
    private Long moduleId;
    private Long portNumber;
    private Integer face;

    public PortId(Long module, Long portNumber, Integer face) {
        this.moduleId = module;
        this.portNumber = portNumber;
        this.face = face;
    }

    public PortId() {}   // no-arg constructor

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

    public Integer getFace() {
        return face;
    }

    public void setFace(Integer face) {
        this.face = face;
    }
}

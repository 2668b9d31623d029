/*
 * Rack holder with an id, a name, a barcode and the id of its zone. Setters do no checks, and null
 * fields are left out of the JSON.
 */
package com.cytatix.rapidid.bean;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class RackBean {
    private Long id;
    private String name;
    /**
     * The rack's only upward link is this zone id; there is no site id, so finding the site goes
     * through the zone.
     */
    private Long zoneId;
    private String barcode;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getZoneId() {
        return zoneId;
    }

    public void setZoneId(Long zoneId) {
        this.zoneId = zoneId;
    }

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }
}

/*
 * Request body made of five strings with getters and setters, and null fields left out of the
 * JSON. No field is checked, so an empty or malformed email or key passes through as given.
 */
package com.cytatix.rapidid.bean;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * The activation request: the user's fields, sent on to the licence server with this machine's host id.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class LicenseParam {
    private String firstName;
    private String lastName;
    private String email;
    /**
     * A String here, unlike the UUID in License and LicenseResponse, so a malformed key is not
     * rejected when this object is read from JSON.
     */
    private String licenseKey;
    /**
     * Also a plain string; nothing here fills it in or checks its form.
     */
    private String hostId;

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getLicenseKey() {
        return licenseKey;
    }

    public void setLicenseKey(String licenseKey) {
        this.licenseKey = licenseKey;
    }

    public String getHostId() {
        return hostId;
    }

    public void setHostId(String hostId) {
        this.hostId = hostId;
    }
}

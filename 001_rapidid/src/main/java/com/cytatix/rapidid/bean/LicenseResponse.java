/*
 * Licence answer that joins a result code with the licence fields: holder names and email, key,
 * host id, type, the two dates and two status flags. NON_NULL inclusion drops null object fields,
 * but the two primitive booleans are never null, so they are always written.
 */
package com.cytatix.rapidid.bean;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Date;
import java.util.UUID;

/**
 * The licence as the licence calls answer it; errorCode 0 marks success.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class LicenseResponse {
    /**
     * Boxed and possibly null; comparing it to 0 through automatic unboxing throws a
     * NullPointerException when it is null, so callers check for null or use equals.
     */
    private Integer errorCode;
    private String email;
    /**
     * Typed as UUID, so a reply carrying a key that is not in UUID form fails to parse.
     */
    private UUID licenseKey;
    /**
     * Named activateOn and expireOn here, but dateActivated and expiryDate in License, so copying
     * between the two classes has to map these fields by hand.
     */
    private Date activateOn;
    private Date expireOn;
    private String hostId;
    private String firstName;
    private String lastName;
    private String licenseType;
    /**
     * Primitives that default to false, so a response built without setting them reports not
     * expired and not activated.
     */
    private boolean expired;
    private boolean activated;

    public Integer getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(Integer errorCode) {
        this.errorCode = errorCode;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public UUID getLicenseKey() {
        return licenseKey;
    }

    public void setLicenseKey(UUID licenseKey) {
        this.licenseKey = licenseKey;
    }

    public Date getActivateOn() {
        return activateOn;
    }

    public void setActivateOn(Date activateOn) {
        this.activateOn = activateOn;
    }

    public Date getExpireOn() {
        return expireOn;
    }

    public void setExpireOn(Date expireOn) {
        this.expireOn = expireOn;
    }

    public String getHostId() {
        return hostId;
    }

    public void setHostId(String hostId) {
        this.hostId = hostId;
    }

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

    public String getLicenseType() {
        return licenseType;
    }

    public void setLicenseType(String licenseType) {
        this.licenseType = licenseType;
    }

    public boolean isExpired() {
        return expired;
    }

    public void setExpired(boolean expired) {
        this.expired = expired;
    }

    public boolean isActivated() {
        return activated;
    }

    public void setActivated(boolean activated) {
        this.activated = activated;
    }
}

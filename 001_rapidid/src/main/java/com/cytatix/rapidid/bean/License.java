/*
 * Licence record with a UUID key, a type string, the holder's email and names, a host id, and the
 * activation and expiry dates. Fields use plain getters and setters, and NON_NULL inclusion drops
 * unset ones from the JSON.
 */
package com.cytatix.rapidid.bean;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Date;
import java.util.UUID;

/**
 * The licence as stored in the licence file; the type is "free", "pro" or "pro+".
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class License {
    /**
     * Because the field is a UUID, reading JSON needs a string in UUID form, and Jackson fails on
     * any other text.
     */
    private UUID licenseKey;
    /**
     * Kept as a plain string; the class does not check it against the three types listed above.
     */
    private String licenseType;
    private String email;
    private String firstName;
    private String lastName;
    /**
     * A String here, while GlobalContext holds the host id as a UUID, so moving it between the two
     * needs a conversion.
     */
    private String hostId;
    private Date dateActivated;
    /**
     * Only stored; nothing in this class compares the date with the current time.
     */
    private Date expiryDate;

    public UUID getLicenseKey() {
        return licenseKey;
    }

    public void setLicenseKey(UUID licenseKey) {
        this.licenseKey = licenseKey;
    }

    public String getLicenseType() {
        return licenseType;
    }

    public void setLicenseType(String licenseType) {
        this.licenseType = licenseType;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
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

    public String getHostId() {
        return hostId;
    }

    public void setHostId(String hostId) {
        this.hostId = hostId;
    }

    public Date getDateActivated() {
        return dateActivated;
    }

    public void setDateActivated(Date dateActivated) {
        this.dateActivated = dateActivated;
    }

    public Date getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(Date expiryDate) {
        this.expiryDate = expiryDate;
    }
}

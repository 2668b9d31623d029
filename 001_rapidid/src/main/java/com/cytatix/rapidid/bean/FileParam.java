/*
 * Request holder for the file actions. It carries an action, type and scope, site and zone ids, a
 * pid, a filename and a strategy. Nothing is validated, so any field may be null, and null fields
 * are left out when the object is written as JSON.
 */
package com.cytatix.rapidid.bean;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * The request of the /api/files calls (export, import) and the form fields of an upload.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class FileParam {
    private String action;
    private String type;
    private String scope;
    /**
     * The class does not tie siteId or zoneId to scope; both can be set at once, or both left
     * null.
     */
    private Long siteId;
    private Long zoneId;
    private Long pid;
    private String filename;
    /**
     * Free text; nothing here limits it to a known set of values.
     */
    private String strategy;

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public Long getSiteId() {
        return siteId;
    }

    public void setSiteId(Long siteId) {
        this.siteId = siteId;
    }

    public Long getZoneId() {
        return zoneId;
    }

    public void setZoneId(Long zoneId) {
        this.zoneId = zoneId;
    }

    public Long getPid() {
        return pid;
    }

    public void setPid(Long pid) {
        this.pid = pid;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getStrategy() {
        return strategy;
    }

    public void setStrategy(String strategy) {
        this.strategy = strategy;
    }
}

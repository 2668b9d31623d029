/*
 * Event body for one file process. Every field is optional, and NON_NULL inclusion drops the unset
 * ones, so an event built with only action, pid and filename set serialises just those three keys.
 * The analysis result of an upload can ride along as a nested object.
 */
package com.cytatix.rapidid.bean;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.cytatix.rapidid.upload.Analysis;

import java.util.Date;

/**
 * The body of the file process events on the websocket: what runs (action, type, scope), under
 * which pid, and the file it made or read. The events are written with a plain ObjectMapper, so the
 * timestamp goes out as epoch milliseconds.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class FileProcessInfo {
    private String action;
    private String type;
    private String scope;
    private Long pid;
    private Long siteId;
    private Long zoneId;
    private String filename;
    /**
     * Boxed, so an unknown size can be left null and omitted, which a reader can tell apart from a
     * size of zero.
     */
    private Long size;
    /**
     * A java.util.Date is mutable and stored by reference, so changing the passed Date afterwards
     * changes this event too.
     */
    private Date timestamp;
    /**
     * Url, filename and resource are independent strings; nothing here derives one from another.
     */
    private String url;
    /**
     * Held by reference and written as a nested object under the key "analysis", with its own
     * fields.
     */
    private Analysis analysis;
    private String resource;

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

    public Long getPid() {
        return pid;
    }

    public void setPid(Long pid) {
        this.pid = pid;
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

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Analysis getAnalysis() {
        return analysis;
    }

    public void setAnalysis(Analysis analysis) {
        this.analysis = analysis;
    }

    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }
}

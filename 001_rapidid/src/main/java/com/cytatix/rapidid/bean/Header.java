package com.cytatix.rapidid.bean;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Header of a data export file: the scope (site or zone) and the program version that wrote it.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class Header {
    private String scope;
    private String version;

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}

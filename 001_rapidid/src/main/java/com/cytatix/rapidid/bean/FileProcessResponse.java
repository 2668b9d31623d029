/*
 * Response body holding an error code and a pid, both nullable and set by the caller after
 * construction.
 */
package com.cytatix.rapidid.bean;

public class FileProcessResponse {
    private Integer errorCode;
    private Long pid;

    public FileProcessResponse() {
    }

    public Integer getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(Integer errorCode) {
        this.errorCode = errorCode;
    }

    public Long getPid() {
        return pid;
    }

    public void setPid(Long pid) {
        this.pid = pid;
    }
}

package com.cytatix.rapidid.bean;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * A file request that started no process: only the error code.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class FileResult {
    private Integer errorCode;

    public Integer getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(Integer errorCode) {
        this.errorCode = errorCode;
    }
}

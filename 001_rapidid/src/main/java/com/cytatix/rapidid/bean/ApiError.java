/*
 * Error body with a numeric code, a message and a description. Because of the NON_NULL inclusion,
 * any field left null is dropped from the JSON rather than written as null.
 */
package com.cytatix.rapidid.bean;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * The error answer of the REST calls.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class ApiError {
    private Integer errorCode;
    private String message;
    private String description;

    /**
     * Jackson needs this no-argument constructor to build the object before it calls the setters
     * when reading JSON.
     */
    public ApiError() {
    }

    /**
     * The code is a boxed Integer, so a caller may pass null and the field then disappears from
     * the output.
     */
    public ApiError(Integer errorCode, String message, String description) {
        this.errorCode = errorCode;
        this.message = message;
        this.description = description;
    }

    public Integer getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(Integer errorCode) {
        this.errorCode = errorCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}

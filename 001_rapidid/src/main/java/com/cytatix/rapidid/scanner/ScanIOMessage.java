package com.cytatix.rapidid.scanner;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * One message on the scanner websocket, in either direction: a request names its topic and
 * operation, an answer or event carries a body and, on failure, an error code.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class ScanIOMessage {
    private Integer sequenceNumber;
    private String topic;
    private String operation;
    private Integer errorCode;
    private Object body;
    private Object status;

    public Integer getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(Integer sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public Integer getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(Integer errorCode) {
        this.errorCode = errorCode;
    }

    public Object getBody() {
        return body;
    }

    public void setBody(Object body) {
        this.body = body;
    }

    public Object getStatus() {
        return status;
    }

    public void setStatus(Object status) {
        this.status = status;
    }
}

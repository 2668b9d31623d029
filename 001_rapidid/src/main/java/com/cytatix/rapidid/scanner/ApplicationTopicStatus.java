/*
 * Carries a request sequence number and whether the server and client are connected, as a value
 * object that Jackson maps to JSON.
 */
package com.cytatix.rapidid.scanner;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Any field whose setter was never called stays null and is left out of the JSON output.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ApplicationTopicStatus {


    private Integer requestSequenceNumber;

    private Boolean isServerConnected;

    private Boolean isClientConnected;




    public Integer getRequestSequenceNumber() {
        return requestSequenceNumber;
    }

    public void setRequestSequenceNumber(Integer requestSequenceNumber) {
        this.requestSequenceNumber = requestSequenceNumber;
    }

    /**
     * Takes a primitive boolean, so once set the flag cannot go back to null, though the getter
     * still returns the boxed Boolean.
     */
    public void setServerConnected(boolean serverConnected) {
        isServerConnected = serverConnected;
    }

    public Boolean getIsServerConnected(){
        return isServerConnected;
    }

    public void setClientConnected(boolean clientConnected) {
        isClientConnected = clientConnected;
    }

    public Boolean getIsClientConnected(){
        return isClientConnected;
    }


}

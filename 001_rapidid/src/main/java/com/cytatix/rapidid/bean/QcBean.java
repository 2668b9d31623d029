/*
 * QC record with a string number, a name, a description, a timestamp and a list of QcAttrBean
 * attributes. NON_NULL inclusion means a null list leaves out the attributes key, while an empty
 * list is written as [].
 */
package com.cytatix.rapidid.bean;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Date;
import java.util.List;

/**
 * A QC record as the PRA host and /api/pra answer it.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class QcBean {
    /**
     * A String, so leading zeros and letters in the number are kept exactly as received.
     */
    private String qcNumber;
    private String name;
    private String description;
    private Date timestamp;
    /**
     * The list is stored by reference, not copied, so later edits to the caller's list show up
     * here.
     */
    private List<QcAttrBean> attributes;

    public String getQcNumber() {
        return qcNumber;
    }

    public void setQcNumber(String qcNumber) {
        this.qcNumber = qcNumber;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public List<QcAttrBean> getAttributes() {
        return attributes;
    }

    public void setAttributes(List<QcAttrBean> attributes) {
        this.attributes = attributes;
    }
}

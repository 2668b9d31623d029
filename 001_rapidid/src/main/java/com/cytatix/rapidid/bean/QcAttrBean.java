/*
 * One attribute with a numeric id, a name and a value. The value is always kept as a string,
 * whatever the attribute holds, so callers who need a number must parse it; null fields are left
 * out of JSON.
 */
package com.cytatix.rapidid.bean;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * One attribute of a QC record.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class QcAttrBean {
    private Long id;
    private String name;
    private String value;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}

package com.cytatix.rapidid.bean;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * A PRA attribute by its id and name, as listed and selected for the data review.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class PraAttribute {
    private Long id;
    private String name;

    public PraAttribute() {
    }

    public PraAttribute(Long id, String name) {
        this.id = id;
        this.name = name;
    }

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
}

/*
 * Carries only a note's id and text; unlike the Note entity it has no cable id, uuid or timestamp,
 * and null fields are dropped from JSON.
 */
package com.cytatix.rapidid.bean;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class NoteBean {
    private Long id;
    private String text;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}

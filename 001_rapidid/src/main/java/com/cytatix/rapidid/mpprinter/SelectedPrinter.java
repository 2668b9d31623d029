/*
 * Plain JSON bean for the chosen label printer; null fields are omitted, but tapeWidth is a
 * primitive int, so it is always written and reads 0 when never set.
 */
package com.cytatix.rapidid.mpprinter;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

/**
 * The selected label printer with its connection, tape width, model and the templates it can print.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class SelectedPrinter {
    private String name;
    private String connection;
    private int tapeWidth;
    private String model;
    /**
     * Stays null until set, and is then omitted from the JSON; a list that is set is stored as
     * given, not copied.
     */
    private List<String> templates;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getConnection() {
        return connection;
    }

    public void setConnection(String connection) {
        this.connection = connection;
    }

    public int getTapeWidth() {
        return tapeWidth;
    }

    public void setTapeWidth(int tapeWidth) {
        this.tapeWidth = tapeWidth;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public List<String> getTemplates() {
        return templates;
    }

    public void setTemplates(List<String> templates) {
        this.templates = templates;
    }
}

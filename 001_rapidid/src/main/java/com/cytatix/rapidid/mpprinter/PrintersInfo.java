/*
 * Carries the name of the selected printer together with the list of installed printers, as a
 * plain bean with one getter and setter per field.
 */
package com.cytatix.rapidid.mpprinter;

import java.util.List;

public class PrintersInfo {

    private String selected;
    private List<InstalledPrinter> printers;

    public String getSelected() {
        return selected;
    }
    public void setSelected(String selected) {
        this.selected = selected;
    }
    public List<InstalledPrinter> getPrinters() {
        return printers;
    }
    public void setPrinters(List<InstalledPrinter> printers) {
        this.printers = printers;
    }
}

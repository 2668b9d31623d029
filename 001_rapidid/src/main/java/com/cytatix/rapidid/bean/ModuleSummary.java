/*
 * ModuleBean plus one Summary field; Jackson writes the inherited fields side by side with a
 * nested summary object.
 */
package com.cytatix.rapidid.bean;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * A module with the counts below it.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class ModuleSummary extends ModuleBean {
    private Summary summary;

    public Summary getSummary() {
        return summary;
    }

    public void setSummary(Summary summary) {
        this.summary = summary;
    }
}

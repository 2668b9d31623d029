/*
 * ZoneBean plus one Summary field; Jackson writes the inherited fields beside a nested summary
 * object.
 */
package com.cytatix.rapidid.bean;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * A zone with the counts below it.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class ZoneSummary extends ZoneBean {
    private Summary summary;

    public Summary getSummary() {
        return summary;
    }

    public void setSummary(Summary summary) {
        this.summary = summary;
    }
}

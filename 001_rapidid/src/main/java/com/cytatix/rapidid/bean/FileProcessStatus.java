/*
 * Data carrier for the progress of a running process: a step, a step count and whether aborting is
 * allowed.
 */
package com.cytatix.rapidid.bean;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Null step and maxSteps are omitted from the JSON, but canAbort is a primitive, so it is always
 * written, as false unless set.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class FileProcessStatus {
    private boolean canAbort;
    private Integer step;
    private Integer maxSteps;

    public FileProcessStatus() {
    }

    public boolean isCanAbort() {
        return canAbort;
    }

    public void setCanAbort(boolean canAbort) {
        this.canAbort = canAbort;
    }

    public Integer getStep() {
        return step;
    }

    public void setStep(Integer step) {
        this.step = step;
    }

    public Integer getMaxSteps() {
        return maxSteps;
    }

    public void setMaxSteps(Integer maxSteps) {
        this.maxSteps = maxSteps;
    }
}

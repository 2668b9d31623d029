/*
 * A Spring component, singleton by default, so every injector shares one flag. It starts false.
 */
package com.cytatix.rapidid.sync;

import org.springframework.stereotype.Component;

@Component
public class SynchronizeStatus {
    private boolean szrmUploadSuccess = false;

    public boolean isSzrmUploadSuccess() {
        return szrmUploadSuccess;
    }

    public void setSzrmUploadSuccess(boolean szrmUploadSuccess) {
        this.szrmUploadSuccess = szrmUploadSuccess;
    }
}

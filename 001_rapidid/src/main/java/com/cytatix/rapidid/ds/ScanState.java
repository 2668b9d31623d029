/*
 * Six scan states; declaration order fixes each ordinal() value.
 */
package com.cytatix.rapidid.ds;

public enum ScanState {
    unknown,
    added,
    removed,
    unverified,
    verified,
    conflicted
}

/*
 * Lowercase constants, so name() returns "serial" and "ble".
 */
package com.cytatix.rapidid.scanner;

public enum ScannerType {
    serial,
    ble
}

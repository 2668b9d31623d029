/*
 * Names three license levels as plain constants: FREE, PRO and PRO_PLUS.
 */
package com.cytatix.rapidid.enums;

public enum LicenseType {
    FREE,
    PRO,
    PRO_PLUS
}

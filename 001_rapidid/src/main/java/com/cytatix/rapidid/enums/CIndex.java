/*
 * Declares three fixed constants, REGULAR, TYPEC_1 and TYPEC_2, with no other state.
 */
package com.cytatix.rapidid.enums;

public enum CIndex {
    REGULAR,
    TYPEC_1,
    TYPEC_2
}

/*
 * Five sound keys; NONE comes first, so its ordinal is 0.
 */
package com.cytatix.rapidid.sounds;

public enum SoundKeys {

    NONE,
    HAZARD,
    BLIP,
    BUZZ,
    BEEP
}

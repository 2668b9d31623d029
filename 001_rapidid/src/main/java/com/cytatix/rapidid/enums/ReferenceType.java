/*
 * Names four kinds of reference as plain constants: site, zone, rack and module.
 */
package com.cytatix.rapidid.enums;

public enum ReferenceType {
    SITE,
    ZONE,
    RACK,
    MODULE
};

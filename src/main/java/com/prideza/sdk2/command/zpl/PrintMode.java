/*
 * Maps each ^MT media type to the letter Zpl.setPrintMode appends: D direct thermal, T thermal
 * transfer.
 */
package com.prideza.sdk2.command.zpl;

/**
 * Media type of ^MT.
 */
public enum PrintMode {
    DIRECT_THERMAL("D"), THERMAL_TRANSFER("T");
    private final String value;

    PrintMode(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

/*
 * Maps each ^MU unit to the one-letter code that Zpl.setGlobalLengthUnit appends.
 */
package com.prideza.sdk2.command.zpl;

/**
 * Units of ^MU.
 */
public enum LengthUnit {
    DOT("D"), INCH("I"), MILLIMETER("M");
    private final String value;

    LengthUnit(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

package com.prideza.sdk2.command.zpl;

/**
 * Media tracking of ^MN: continuous, gap (web) sensing, black mark sensing, or auto-detect.
 */
public enum PaperType {
    CONTINUOUS("N"), GAP("Y"), BLACKLINE("M"), AUTO("A");
    private final String value;

    PaperType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

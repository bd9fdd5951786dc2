package com.prideza.sdk2.model;

/**
 * The command language a printer speaks.
 */
public enum Instruction {
    ESC,
    TSC,
    CPCL,
    ZPL
}

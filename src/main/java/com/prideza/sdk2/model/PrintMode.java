package com.prideza.sdk2.model;

/**
 * Direct thermal media, or thermal transfer through a ribbon.
 */
public enum PrintMode {
    DIRECT_THERMAL,
    THERMAL_TRANSFER
}

package com.prideza.sdk2.model;

/**
 * What the printer does after a label: cut each one, cut at the end of the job, peel it off, or
 * stop at the tear bar.
 */
public enum TearMode {
    CUT,
    CUT_END,
    PEEL,
    TEAR
}

package com.prideza.sdk2.model;

/**
 * The media loaded: continuous paper, labels separated by gaps, or paper with black marks.
 */
public enum PaperType {
    PAPER_TYPE_CONTINUOUS,
    PAPER_TYPE_INTERVAL,
    PAPER_TYPE_BLACK_LINE
}

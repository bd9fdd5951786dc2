/*
 * An immutable status snapshot, built by StatusQueryCommand.parse from a printer's reply. Its five
 * flags are fixed at construction, and isReady is true only when all of them are false.
 */
package com.prideza.sdk2.model;

/**
 * What a status reply reports. A printer with none of the flags set is ready.
 */
public class PrinterState {
    private final boolean paperOut;
    private final boolean coverOpen;
    private final boolean busy;
    private final boolean paused;
    private final boolean error;

    /**
     * The order is paperOut, coverOpen, busy, paused, error. parse passes these by position; for
     * example, CPCL always gives false for paused and error.
     */
    public PrinterState(boolean paperOut, boolean coverOpen, boolean busy, boolean paused, boolean error) {
        this.paperOut = paperOut;
        this.coverOpen = coverOpen;
        this.busy = busy;
        this.paused = paused;
        this.error = error;
    }

    public boolean isPaperOut() {
        return paperOut;
    }

    public boolean isCoverOpen() {
        return coverOpen;
    }

    public boolean isBusy() {
        return busy;
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isError() {
        return error;
    }

    public boolean isReady() {
        return !paperOut && !coverOpen && !busy && !paused && !error;
    }

    @Override
    public String toString() {
        return "PrinterState{paperOut=" + paperOut + ", coverOpen=" + coverOpen + ", busy=" + busy
                + ", paused=" + paused + ", error=" + error + "}";
    }
}

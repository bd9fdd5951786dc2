package com.prideza.sdk2;

/**
 * Receives every chunk of data a connected printer sends.
 */
public interface PrinterReadDataListener {
    void onReadPrinterData(Printer printer, byte[] data);
}

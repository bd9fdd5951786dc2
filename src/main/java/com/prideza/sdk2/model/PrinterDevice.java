package com.prideza.sdk2.model;

/**
 * A printer that can be connected; its subclass tells the transport.
 */
public abstract class PrinterDevice {
    public abstract String getPrinterName();
}

package com.prideza.sdk2;

/**
 * Connection events a PrinterConnection reports to the Printer that owns it.
 */
public interface ConnectionListenerInternal {
    void onPrinterConnected();

    void onPrinterConnectFail();

    void onPrinterDisconnect();
}

package com.prideza.sdk2;

/**
 * Receives the result of a printer call.
 */
public interface PrinterResponse<T> {
    void onPrinterResponse(T t);
}

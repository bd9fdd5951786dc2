/*
 * Wraps an Android UsbDevice. Its name is the system device name, read from the device on each
 * getPrinterName call.
 */
package com.prideza.sdk2.model;

import android.hardware.usb.UsbDevice;

/**
 * A printer attached as a USB device.
 */
public class UsbPrinterDevice extends PrinterDevice {
    private final UsbDevice usbDevice;

    public UsbPrinterDevice(UsbDevice usbDevice) {
        this.usbDevice = usbDevice;
    }

    public UsbDevice getUsbDevice() {
        return usbDevice;
    }

    @Override
    public String getPrinterName() {
        return usbDevice.getDeviceName();
    }
}

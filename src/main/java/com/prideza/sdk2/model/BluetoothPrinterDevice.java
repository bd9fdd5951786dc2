/*
 * Holds one search result: the platform BluetoothDevice, its signal strength and the name supplied
 * by the search. getPrinterName returns that stored name rather than asking the device.
 */
package com.prideza.sdk2.model;

import android.bluetooth.BluetoothDevice;

/**
 * A Bluetooth printer found by a search.
 */
public class BluetoothPrinterDevice extends PrinterDevice {
    private final BluetoothDevice bluetoothDevice;
    private final int rssi;
    private final String name;

    /**
     * bluetoothDevice may be null, as MacBluetoothPrinterDevice passes.
     */
    public BluetoothPrinterDevice(BluetoothDevice bluetoothDevice, int rssi, String name) {
        this.bluetoothDevice = bluetoothDevice;
        this.rssi = rssi;
        this.name = name;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public int getRssi() {
        return rssi;
    }

    @Override
    public String getPrinterName() {
        return name;
    }
}

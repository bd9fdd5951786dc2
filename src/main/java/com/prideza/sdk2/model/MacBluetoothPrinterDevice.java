package com.prideza.sdk2.model;

/**
 * A Bluetooth printer known only by its MAC address, with no BluetoothDevice; type is the port
 * name it was given ("ble" or "bluetooth").
 */
public class MacBluetoothPrinterDevice extends BluetoothPrinterDevice {
    private final String mac;
    private final String type;

    public MacBluetoothPrinterDevice(String mac, int rssi, String name, String type) {
        super(null, rssi, name);
        this.mac = mac;
        this.type = type;
    }

    public String getMac() {
        return mac;
    }

    public String getType() {
        return type;
    }
}

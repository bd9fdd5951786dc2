package com.prideza.sdk2;

/**
 * The transport a printer connection runs over.
 */
public enum ConnectType {
    BLUETOOTH,
    USB_DEVICE,
    USB_ACCESSORY,
    WIFI,
    SERIAL_PORT
}

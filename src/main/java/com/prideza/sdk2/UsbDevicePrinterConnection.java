/*
 * Printer link over a USB host device, using bulk transfers instead of streams. connect() checks
 * the device and registers a receiver for the permission and detach broadcasts, then finds the
 * device in the manager's list. With permission it picks a printer-class interface and its bulk
 * endpoints before calling onConnected; without permission it requests it, and the granted
 * broadcast calls connect() again. writeBytes and the one-argument readBytes are overridden with
 * bulk transfers, so the base writer and reader threads work unchanged, and disconnect() releases
 * the interface and closes the device before the base teardown.
 */
package com.prideza.sdk2;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

public class UsbDevicePrinterConnection extends PrinterConnection {
    public UsbDevice usbDevice;
    public UsbInterface usbInterface;
    /**
     * Set by configureEndpoints and cleared by disconnect(); writes are skipped and reads return
     * -1 while the connection or the needed endpoint is null.
     */
    public UsbDeviceConnection connection;
    public UsbEndpoint outEndpoint;
    public UsbEndpoint inEndpoint;

    public UsbDevicePrinterConnection(Context context, UsbDevice usbDevice, ConnectionListenerInternal connectionListener) {
        super(context, connectionListener);
        this.usbDevice = usbDevice;
        this.connectType = ConnectType.USB_DEVICE;
    }

    @Override
    public void writeRange(byte[] data, int offset, int length) {
        // An offset past the end writes nothing, and the length is clamped to the remaining bytes.
        // Example: 10 bytes of data, offset 6, length 8 sends 4 bytes.
        if (offset >= data.length) {
            return;
        }
        Logger.debug("UsbDeviceConnection", "write " + length + " bytes");
        if ((offset + length) > data.length) {
            length = data.length - offset;
        }
        // From API 28 bulkTransfer takes an offset, so the whole range goes out in one call with
        // no copy.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (isConnected() && connection != null && outEndpoint != null) {
                int res = connection.bulkTransfer(outEndpoint, data, offset, length, 0); // TIMEOUT 0 不超时
                if (res < 0) {
                    // A negative result means the transfer failed, and the whole connection is
                    // torn down.
                    disconnect();
                }
            }
            return;
        }
        byte[] aData = data;
        // Older releases have no offset form, so the range is copied out first.
        if (offset != 0 || length != data.length) {
            aData = Arrays.copyOfRange(data, offset, length + offset);
        }
        // Below API 28 the data goes out in 16384-byte chunks; for example, 40000 bytes go as
        // 16384, 16384 and 7232, with the first chunk passing the whole array and its length as
        // the count.
        int max = 16384;
        for (int i = 0; i < aData.length; i += max) {
            int len = Math.min(max, aData.length - i);
            byte[] byteArray = i == 0 ? aData : Arrays.copyOfRange(aData, i, i + len);

            if (isConnected() && connection != null && outEndpoint != null) {
                int res = connection.bulkTransfer(outEndpoint, byteArray, len, 0); // TIMEOUT 0 不超时
                if (res < 0) {
                    disconnect();
                    return;
                }
            }
        }
    }

    @Override
    public void writeBytes(byte[] data) {
        // Writes from the base writer thread arrive here, so queued commands become bulk
        // transfers; no IOException escapes, and a failed transfer disconnects inside writeRange
        // instead.
        writeRange(data, 0, data.length);
    }

    @Override
    public void connect() {
        if (this.usbDevice == null) {
            Logger.error("UsbDeviceConnection", "usb device is null");
            notifyConnectFail();
            return;
        }

        // The vendor and product check in PrinterFinder runs before any receiver is registered, so
        // a rejected device leaves nothing to unregister.
        if (!PrinterFinder.checkUsbDevicePidVid(usbDevice)) {
            Logger.error("UsbDeviceConnection", "invalid usb device productId or vendorId");
            notifyConnectFail();
            return;
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.android.example.USB_PERMISSION");
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // context already holds the application context, so this registers on the same object
            // that disconnect() unregisters from.
            context.getApplicationContext().registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.getApplicationContext().registerReceiver(usbReceiver, filter);
        }

        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usbManager == null) {
            Logger.error("UsbDeviceConnection", "该设备没有UsbManager功能");
            notifyConnectFail();
            return;
        }

        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        Iterator<UsbDevice> iterator = deviceList.values().iterator();

        if (deviceList.size() > 0) {
            while (iterator.hasNext()) {
                UsbDevice device = iterator.next();
                // The manager's instance replaces the stored one once they compare equal.
                if (device.equals(this.usbDevice)) {
                    this.usbDevice = device;
                    if (usbManager.hasPermission(this.usbDevice)) {
                        // Cleared first so the check below only succeeds if this attempt found
                        // both endpoints, not leftovers from an earlier one.
                        inEndpoint = outEndpoint = null;
                        usbInterface = null;
                        try {
                            configureEndpoints(usbManager, usbDevice);
                        } catch (Exception e) {
                            Logger.error("UsbDeviceConnection", e);
                        }

                        // Both directions are needed; an interface missing either, or an exception
                        // inside configureEndpoints, ends in notifyConnectFail.
                        if (inEndpoint != null && outEndpoint != null) {
                            onConnected();
                        } else {
                            notifyConnectFail();
                        }
                    } else {
                        int flags = 0;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            flags = PendingIntent.FLAG_MUTABLE;
                        }
                        Intent permissionIntent = new Intent("com.android.example.USB_PERMISSION").setPackage(context.getPackageName());
                        PendingIntent mPermissionIntent = PendingIntent.getBroadcast(context, 0, permissionIntent, flags);
                        usbManager.requestPermission(this.usbDevice, mPermissionIntent);
                    }
                    // Returns after the first match, whether connected, failed or waiting for
                    // permission; falling out of the loop means the device isn't attached.
                    return;
                }
            }
        }
        Logger.error("UsbDeviceConnection", "usb device not found");
        notifyConnectFail();
    }

    @Override
    public void disconnect() {
        // The interface is released before the device is closed; both steps run only when an
        // interface and a connection are both set.
        if (usbInterface != null && connection != null) {
            connection.releaseInterface(usbInterface);
            connection.close();
        }

        connection = null;
        usbInterface = null;
        inEndpoint = outEndpoint = null;

        try {
            context.unregisterReceiver(usbReceiver);
        } catch (IllegalArgumentException e) {
            Logger.error("UsbDeviceConnection", e);
        }
        super.disconnect();
    }

    @Override
    public int readBytes(byte[] buffer) {
        if (isConnected() && connection != null && inEndpoint != null) {
            // A 200 ms timeout keeps the reader loop returning regularly, so it notices connected
            // turning false; the -1 returned when not connected is not treated as end of stream
            // for USB.
            return connection.bulkTransfer(inEndpoint, buffer, buffer.length, 200);
        }
        return -1;
    }

    public final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            Logger.debug(getClass().getName(), action);
            if ("com.android.example.USB_PERMISSION".equals(action)) {
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        Logger.info(getClass().getName(), "Allow USB Permission");
                        // The device from the grant broadcast becomes the one connect() looks for.
                        usbDevice = device;
                        try {
                            connect();
                        } catch (Exception e) {
                            Logger.error("UsbDeviceConnection", e);
                            notifyConnectFail();
                        }
                    } else {
                        Logger.debug("UsbDeviceConnection", "permission denied for accessory ");
                        notifyConnectFail();
                    }
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // Only the detach of this connection's device while connected tears it down.
                if (device != null && device.equals(usbDevice) && connected) {
                    Logger.debug("UsbDeviceConnection", "USB Device Detached");
                    disconnect();
                }
            }
        }
    };

    /**
     * Fills usbInterface, connection, inEndpoint and outEndpoint, leaving any of them null when a
     * step fails; connect() only checks the endpoints.
     */
    public final void configureEndpoints(UsbManager usbManager, UsbDevice usbDevice) {

        int configurationCount = usbDevice.getConfigurationCount();

        for (int i = 0; i < configurationCount; i++) {
            UsbConfiguration usbConfiguration = usbDevice.getConfiguration(i);
            int usbInterfaceCount = usbConfiguration.getInterfaceCount();
            for (int j = 0; j < usbInterfaceCount; j++) {
                UsbInterface tmpUsbInterface = usbConfiguration.getInterface(j);
                // break leaves only the inner loop, so a later configuration with a printer-class
                // interface replaces an earlier one.
                if (tmpUsbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
                    usbInterface = tmpUsbInterface;
                    break;
                } else
                    Logger.debug("UsbDeviceConnection", tmpUsbInterface.toString());
            }
        }

        if (usbInterface != null) {
            connection = usbManager.openDevice(usbDevice);
            if (connection != null) {
                // Passing force true lets Android detach a kernel driver bound to the interface so
                // this app can claim it.
                boolean isClaim = connection.claimInterface(usbInterface, true);

                if (isClaim) {
                    int endPointCnt = usbInterface.getEndpointCount();
                    for (int k = 0; k < endPointCnt; k++) {
                        UsbEndpoint tmpEndpoint = usbInterface.getEndpoint(k);
                        // Only bulk endpoints are kept; anything not OUT counts as IN, and a later
                        // endpoint of the same direction replaces an earlier one.
                        if (tmpEndpoint != null && tmpEndpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                            if (tmpEndpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                                outEndpoint = tmpEndpoint;
                            } else {
                                inEndpoint = tmpEndpoint;
                            }
                        }
                    }
                } else {
                    Logger.error("UsbDeviceConnection", "failed to claim usb interface");
                }
            } else {
                Logger.error("UsbDeviceConnection", "failed to open usb device");
            }
        } else {
            Logger.error("UsbDeviceConnection", "usb interface class(printer) not found");
        }
    }
}

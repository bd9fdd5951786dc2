/*
 * Printer link over an Android USB accessory, exposed as file streams. connect() registers a
 * receiver for the permission and detach broadcasts and looks for the stored accessory among the
 * attached ones. With permission it opens the accessory, sends one line-settings command and calls
 * onConnected; without it, it asks for permission, and the granted broadcast calls connect()
 * again. A detach of the same accessory while connected, or a call to disconnect(), closes the
 * descriptor and unregisters the receiver before the base teardown.
 */
package com.prideza.sdk2;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class UsbAccessoryPrinterConnection extends PrinterConnection {
    public static final String TAG = UsbAccessoryPrinterConnection.class.getName();

    /**
     * Holds the open accessory handle; the input and output streams are both built on its file
     * descriptor.
     */
    public ParcelFileDescriptor accessoryDescriptor;

    public final BroadcastReceiver usbPermissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both actions come through this one receiver; the action string here must match the
            // one in the PendingIntent built in connect().
            if ("com.android.example.USB_PERMISSION".equals(action)) {
                synchronized (this) {
                    UsbAccessory usbAccessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        Logger.info(TAG, "Allow USB Permission" + usbAccessory);
                        // The accessory from the grant broadcast replaces the stored one before
                        // connect() runs again.
                        accessory = usbAccessory;
                        try {
                            connect();
                        } catch (Exception e) {
                            Logger.error(TAG, e);
                            notifyConnectFail();
                        }
                    } else {
                        Logger.info(TAG, "permission denied for accessory " + usbAccessory);
                        // A refused permission ends the attempt; nothing asks again until
                        // connect() is called anew.
                        notifyConnectFail();
                    }
                }
            } else if (UsbManager.ACTION_USB_ACCESSORY_DETACHED.equals(action)) {
                UsbAccessory usbAccessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
                // Only a detach of this connection's accessory while connected tears it down;
                // other accessories and repeat broadcasts are ignored.
                if (usbAccessory != null && usbAccessory.equals(accessory) && connected) {
                    Logger.info(getClass().getName(), "USB Device Detached");
                    disconnect();
                }
            }
        }
    };

    public UsbAccessory accessory;

    public UsbAccessoryPrinterConnection(Context context, UsbAccessory usbAccessory, ConnectionListenerInternal connectionListener) {
        super(context, connectionListener);
        this.connectType = ConnectType.USB_ACCESSORY;
        this.accessory = usbAccessory;
    }

    @Override
    public void disconnect() {
        // Cleared before the descriptor closes, so the reader's failed read doesn't disconnect again.
        connected = false;
        try {
            if (accessoryDescriptor != null) {
                accessoryDescriptor.close();
            }

            accessoryDescriptor = null;

            // Unregistering a receiver that isn't registered throws IllegalArgumentException,
            // which is caught so super.disconnect() still runs.
            context.unregisterReceiver(usbPermissionReceiver);
        } catch (IllegalArgumentException e) {
            Logger.error(TAG, e);
        } catch (IOException e) {
            Logger.error(TAG, e);
        }

        super.disconnect();
    }

    @Override
    public void connect() {
        if (accessory == null) {
            Logger.error(TAG, "usbAccessory is null");
            notifyConnectFail();
            return;
        }

        // One filter covers the package-specific permission action and the system detach action.
        IntentFilter intentFilter = new IntentFilter("com.android.example.USB_PERMISSION");
        intentFilter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 the receiver is registered as not exported, so other apps can't deliver
            // the permission action to it.
            context.registerReceiver(usbPermissionReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(usbPermissionReceiver, intentFilter);
        }

        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (isAccessoryMatch(usbManager, accessory)) {
            boolean found = false;
            // getAccessoryList() returns null when no accessory is attached
            UsbAccessory[] accessoryList = usbManager.getAccessoryList();
            if (accessoryList != null) {
                for (UsbAccessory attached : accessoryList) {
                    if (!attached.equals(accessory)) {
                        continue;
                    }

                    // Keeps the instance from the manager's list, which is the one hasPermission
                    // and openAccessory are given.
                    accessory = attached;
                    found = true;
                    // Without permission this only asks for it and returns. The grant arrives in
                    // usbPermissionReceiver, which calls connect() again.
                    if (usbManager.hasPermission(accessory)) {
                        try {
                            accessoryDescriptor = usbManager.openAccessory(accessory);
                        } catch (Exception e) {
                            Logger.error(TAG, e);
                        }
                        if (accessoryDescriptor == null) {
                            Logger.error(getClass().getName(), "ParcelFileDescriptor is null");
                            notifyConnectFail();
                            return;
                        }
                        FileDescriptor fileDescriptor = accessoryDescriptor.getFileDescriptor();
                        // Input and output share one descriptor, so each direction of the
                        // accessory link is a plain file stream.
                        inputStream = new FileInputStream(fileDescriptor);
                        outputStream = new FileOutputStream(fileDescriptor);
                        if (inputStream == null || outputStream == null) {
                            Logger.error(getClass().getName(), "inputstream or ouputstream is null");
                            disconnect();
                            return;
                        }
                        // Sent through writeBytes directly, before onConnected starts the writer
                        // thread, so it goes out ahead of any queued command.
                        configurePrinter(115200, (byte) 8, (byte) 1, (byte) 0, (byte) 0);
                        onConnected();
                    } else {
                        // setPackage keeps the broadcast inside this app; on API 31 and later a
                        // PendingIntent needs an explicit mutability flag, and FLAG_MUTABLE lets
                        // the system add the grant extras.
                        Intent permissionIntent = new Intent("com.android.example.USB_PERMISSION").setPackage(context.getPackageName());
                        PendingIntent accessoryPermissionIntent = PendingIntent.getBroadcast(context, 0, permissionIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
                        usbManager.requestPermission(accessory, accessoryPermissionIntent);
                    }
                    break;
                }
            }
            // Also reached after a permission request, in which case found is true and the outcome
            // comes later through the receiver.
            if (!found) {
                Logger.error(TAG, "usb accessory not found");
                notifyConnectFail();
            }
        } else {
            Logger.error(getClass().getName(), "Usb accessory not matches or not attach");
            notifyConnectFail();
        }
    }

    /**
     * Packs the line settings into a five-byte command: 0x30, a baud code, a settings byte, then
     * two zeros. The settings byte is built in steps, each switch starting from the previous
     * result: data bits go in bits 0-1, two stop bits set 0x04, parity 1, 2, 3 and 4 set bits 3-5
     * to 1, 3, 5 and 7, and flow control 1 sets 0x40; other values clear those bits.
     */
    public void configurePrinter(int baudrate, byte databits, byte stopbits, byte parity, byte flowcontrol) {
        // A rate not in the table keeps code 5, which is the code the table gives 9600.
        byte bauderatecode = 5;
        switch (baudrate) {
            case      300: bauderatecode=(byte) 0x00; break;
            case      600: bauderatecode=(byte) 0x01; break;
            case     1200: bauderatecode=(byte) 0x02; break;
            case     2400: bauderatecode=(byte) 0x03; break;
            case     4800: bauderatecode=(byte) 0x04; break;
            case     9600: bauderatecode=(byte) 0x05; break;
            case    19200: bauderatecode=(byte) 0x06; break;
            case    38400: bauderatecode=(byte) 0x07; break;
            case    57600: bauderatecode=(byte) 0x08; break;
            case   115200: bauderatecode=(byte) 0x09; break;
            case   230400: bauderatecode=(byte) 0x0A; break;
            case   460800: bauderatecode=(byte) 0x0B; break;
            case   921600: bauderatecode=(byte) 0x0C; break;
            default:                                  break;
        }
        switch (databits) {
            case 5: databits=(byte) 0x00; break;
            case 6: databits=(byte) 0x01; break;
            case 7: databits=(byte) 0x02; break;
            default: databits=(byte) 0x03; break;
        }
        switch (stopbits) {
            case 2: stopbits=(byte) (databits | 0x04); break;
            default: stopbits=(byte) (databits & 0xFB); break;
        }
        switch (parity) {
            case 4:
                parity=(byte) (stopbits | 0x38);
                break;
            case 3:
                parity=(byte) (stopbits | 0x28);
                break;
            case 2:
                parity=(byte) (stopbits | 0x18);
                break;
            case 1:
                parity=(byte) (stopbits | 0x08);
                break;
            default:
                parity=(byte) (stopbits & 0xC7);
                break;
        }
        switch (flowcontrol) {
            case 1: flowcontrol=(byte) (parity | 0x40); break;
            default: flowcontrol=(byte) (parity & 0xBF); break;
        }
        // With the values connect() passes (115200, 8, 1, 0, 0) this traces to 0x09 for the baud
        // code and 0x03 for the settings byte: 8 data bits give 0x03, and one stop bit, no parity
        // and no flow control only clear bits.
        byte[] cfgdata = {(byte) 0x30, bauderatecode, flowcontrol, (byte) 0x00, (byte) 0x00};
        try {
            writeBytes(cfgdata);
        } catch (IOException e) {
            Logger.error(TAG, e);
        }
    }

    /**
     * Returns true for any accessory. The attached-list search in connect() does the real matching.
     */
    public final boolean isAccessoryMatch(UsbManager usbManager, UsbAccessory usbAccessory) {
        return true;
    }
}

/*
 * Connects to a printer by device address over either a classic Bluetooth RFCOMM socket or a
 * Bluetooth LE GATT link, picked by the device type the adapter reports. On the classic path the
 * socket's streams are handed to the parent class, whose stream-based read and write then do the
 * work. On the LE path, gatt and writeCharacteristic are set once service discovery succeeds.
 * Reads then come from receiveBuffer, which notification callbacks fill while readers wait on this
 * object's monitor, and writes go out as characteristic writes of at most 20 bytes. A non-null
 * gatt is what switches readBytes and writeRange to the LE path, and disconnect tears down
 * whichever link is up and wakes a blocked reader.
 */
package com.prideza.sdk2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public class BluetoothConnection extends PrinterConnection {
    /**
     * The standard serial port profile UUID, used by connectClassic to open the RFCOMM socket.
     */
    public final static UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    public final static UUID SPP_UUID_SECOND = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Set only at the end of a successful LE service discovery and cleared by connectClassic and
     * by the main-thread task that disconnect posts; while it is non-null, readBytes and
     * writeRange use the LE path instead of the parent's streams.
     */
    public BluetoothGatt gatt;
    public BluetoothGattCharacteristic writeCharacteristic;

    public BluetoothSocket socket;
    public final String deviceAddress;
    /**
     * True from connectBle until the GATT link reports connected or disconnected, so
     * onConnectionStateChange can tell a failed connection attempt, reported as a connect failure,
     * from the drop of a link that was up, which calls disconnect.
     */
    public boolean gattConnecting = false;
    /**
     * LE bytes received but not yet read; onCharacteristicChanged appends to the end and readBytes
     * takes from the front, both while holding this object's monitor.
     */
    public volatile byte[] receiveBuffer = null;

    public BluetoothConnection(Context context, String deviceAddress, ConnectionListenerInternal connectionListener) {
        super(context, connectionListener);
        connectType = ConnectType.BLUETOOTH;

        this.deviceAddress = deviceAddress;
        // An empty address is rejected with the same NullPointerException as a null one.
        if (deviceAddress == null||deviceAddress.length()==0)
            throw new NullPointerException("device.obj is null");
    }


    @Override
    public void connect() {
        // The work runs as a background task, so the blocking classic socket connect never runs on
        // the caller's thread; connect returns at once and the outcome arrives later through
        // onConnected or notifyConnectFail.
        ThreadUtil.submitTask(() -> {
            if (isConnected())
                disconnect();

            BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
            BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(deviceAddress);
            int type = bluetoothDevice.getType();
            // Only LE-only devices use GATT; classic, dual-mode and unknown types all take the
            // RFCOMM path.
            if (type == BluetoothDevice.DEVICE_TYPE_LE)
                connectBle(bluetoothDevice);
            else
                connectClassic(bluetoothDevice);
        });

    }

    /**
     * Registered by connectClassic and unregistered by disconnect, so it only watches classic
     * links; a dropped ACL link to this address tears the connection down, and every other action
     * is ignored.
     */
    public final BroadcastReceiver aclReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice bluetoothDevice;
            switch (Objects.requireNonNull(intent.getAction())) {
                case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                    bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // The isConnected check keeps an ACL drop that arrives after a teardown from
                    // running disconnect a second time.
                    if (bluetoothDevice != null && bluetoothDevice.getAddress().equals(deviceAddress) && isConnected()
                    ) {
                        disconnect();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    public final void connectClassic(BluetoothDevice bluetoothDevice) {
        Logger.info("BluetoothConnection", "connect bluetooth classic: " + bluetoothDevice.getAddress());
        gatt = null;
        if (isConnected())
            disconnect();
        // Four actions are subscribed, but onReceive acts only on an ACL disconnect.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        context.registerReceiver(aclReceiver, filter);
        try {
            socket = bluetoothDevice.createRfcommSocketToServiceRecord(SPP_UUID);
        } catch (IOException e) {
            Logger.error("BluetoothConnection", e);
        }
        if (socket == null) {
            Logger.error("BluetoothConnection", "BluetoothSocket is null");
            notifyConnectFail();
            return;
        }
        try {
            // The connect call blocks until the link is up or fails; onConnected runs only after
            // both streams are set, so the parent's read and write have streams to use. Any
            // failure closes the socket and reports a connect failure.
            socket.connect();
            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();
            onConnected();
        } catch (Exception e) {
            try {
                socket.close();
            } catch (Exception ex) {
                Logger.error("BluetoothConnection", ex);
            }
            notifyConnectFail();
        }
    }

    public final void connectBle(BluetoothDevice bluetoothDevice) {
        Logger.info("BluetoothConnection", "connect bluetooth ble: " + bluetoothDevice.getAddress());
        // Set before connectGatt, so that a disconnected state arriving before any connected state
        // is reported as a failed attempt; autoConnect false requests a direct connection.
        gattConnecting = true;
        bluetoothDevice.connectGatt(context, false, gattCallback);
    }

    @Override
    public void writeBytes(byte[] data) throws IOException {
        writeRange(data, 0, data.length);
    }

    @Override
    public int readBytes(byte[] buffer) throws IOException {
        return readBytes(buffer, 0, buffer.length);
    }

    @Override
    public int readBytes(byte[] buffer, int offset, int length) throws IOException {
        // Classic connections leave gatt null and read from the parent's input stream.
        if (gatt == null)
            return super.readBytes(buffer, offset, length);
        synchronized (this) {
            try {
                // wait() releases the lock so onCharacteristicChanged can append. It wakes on a
                // notification or on disconnect(), then retries only while still connected, else
                // returns 0. Once disconnected it returns 0 at once, since that wake-up has passed.
                if (receiveBuffer == null || receiveBuffer.length <= 0) {
                    if (!isConnected())
                        return 0;
                    wait();
                    if (isConnected())
                        return readBytes(buffer, offset, length);
                    else
                        return 0;
                } else {
                    // Example: with 30 buffered bytes and length 20, the first 20 are copied to
                    // buffer at offset, the other 10 stay buffered and 20 is returned; with length
                    // 50, all 30 are copied, the buffer is cleared and 30 is returned.
                    int len = 0;
                    if (receiveBuffer.length <= length) {
                        System.arraycopy(this.receiveBuffer, 0, buffer, offset, this.receiveBuffer.length);
                        len = this.receiveBuffer.length;
                        this.receiveBuffer = null;
                    } else {

                        System.arraycopy(this.receiveBuffer, 0, buffer, offset, length);
                        this.receiveBuffer = java.util.Arrays.copyOfRange(this.receiveBuffer, length, this.receiveBuffer.length);
                        len = length;
                    }
                    return len;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                return 0;
            }
        }
    }

    @Override
    public void disconnect() {
        super.disconnect();
        // Cleared here so that a later STATE_DISCONNECTED callback for this link is not reported
        // as a failed connection attempt.
        gattConnecting = false;
        try {
            if (socket != null) {
                socket.close();
                socket = null;
            }
        } catch (Exception ignored) {
        }
        if (gatt != null) {
            // GATT disconnect is posted to the main thread, and gatt is nulled only when that
            // runs, so it is still non-null right after this returns. The task keeps its own
            // reference, as a second disconnect may post again before the first runs.
            BluetoothGatt bleGatt = gatt;
            ThreadUtil.runOnMainThread(() -> {
                bleGatt.disconnect();
                gatt = null;
            });
            synchronized (this) {
                // Wakes one reader waiting in readBytes.
                notify();
            }
        }
        writeCharacteristic = null;
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered, as after an LE connection or a second disconnect, so that exception is
            // ignored.
            context.unregisterReceiver(aclReceiver);
        } catch (IllegalArgumentException ignored) {
        }
    }

    @Override
    public void writeRange(byte[] data, int offset, int length) throws IOException {
        // Null or empty data writes nothing, whatever offset and length say.
        if (data == null || data.length <= 0) return;
        if (gatt == null) {
            super.writeRange(data, offset, length);
            return;
        }
        try {
            // Copies out only the requested range so the chunking below starts at index 0; for
            // example, offset 5 with length 10 leaves the 10 bytes from index 5 to 14.
            if (offset != 0 || length != data.length) data = java.util.Arrays.copyOfRange(data, offset, length + offset);
            // Ble is limited to 20 bytes at a time, split them up;
            int position = 0;
            int total = data.length;
            while (position < total) {
                // Example: 45 bytes go out as chunks of 20, 20 and 5, while a payload of 20 bytes
                // or fewer is sent as the same array without copying.
                int len = Math.min(20, total - position);
                byte[] chunk;
                if (position == 0 && len == total)
                    chunk = data;
                else
                    chunk = java.util.Arrays.copyOfRange(data, position, position + len);
                // If the link is lost mid-send, disconnect() is called once, by whichever side
                // notices it first, and the write stops with an IOException.
                if (isConnected() && gatt != null && writeCharacteristic != null) {
                    writeCharacteristic.setValue(chunk);
                    boolean accepted;
                    // A write the stack does not accept is retried every 5 ms until it is accepted
                    // or the link is gone, and each chunk waits 5 ms after its last attempt before
                    // the next one is queued.
                    do {
                        accepted = gatt.writeCharacteristic(writeCharacteristic);
                        Thread.sleep(5);
                    } while (!accepted && isConnected());
                } else {
                    if (isConnected())
                        disconnect();
                    throw new IOException("Bluetooth LE link lost");
                }
                position += len;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            disconnect();
            throw new java.io.InterruptedIOException("Bluetooth LE write interrupted");
        }
    }

    public final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        public int gattStatus = BluetoothGatt.GATT_SUCCESS;

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            // Example: with 3 bytes already buffered and 5 new ones, the buffer becomes 8 bytes
            // with the old ones first; notify then wakes a reader waiting in readBytes.
            byte[] bytes = characteristic.getValue();
            if (bytes != null && bytes.length > 0) {
                synchronized (BluetoothConnection.this) {
                    if (receiveBuffer == null || receiveBuffer.length == 0)
                        receiveBuffer = bytes;
                    else {
                        byte[] result = new byte[bytes.length + receiveBuffer.length];
                        System.arraycopy(receiveBuffer, 0, result, 0, receiveBuffer.length);
                        System.arraycopy(bytes, 0, result, receiveBuffer.length, bytes.length);
                        receiveBuffer = result;
                    }
                    BluetoothConnection.this.notify();
                }

            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Logger.debug("onConnectionStateChange " + newState);
            super.onConnectionStateChange(gatt, status, newState);
            switch (newState) {
                case BluetoothGatt.STATE_CONNECTED:
                    gattConnecting = false;
                    // A false result means discovery could not start, so the link is dropped and
                    // closed. Otherwise setup continues in onServicesDiscovered.
                    if (!gatt.discoverServices()) {
                        gatt.disconnect();
                        gatt.close();
                        notifyConnectFail();
                        return;
                    }

                    break;

                case BluetoothGatt.STATE_DISCONNECTED:
                    // The client is closed on every disconnect; a drop during a connection attempt
                    // is reported as a connect failure, and a drop of a live link runs disconnect.
                    gatt.close();
                    if (gattConnecting) notifyConnectFail();
                    else if (isConnected()) disconnect();
                    gattConnecting = false;
                    break;
                default:
                    // Every state other than connected or disconnected is reported as a connect
                    // failure.
                    notifyConnectFail();
            }

        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            Logger.debug("onServicesDiscovered");
            List<BluetoothGattService> services = gatt.getServices();
            // Each required part is checked in turn: the service list, the expected service, then
            // the write and notify characteristics. Any missing part disconnects and reports
            // failure before the connection fields are set.
            if (services == null || services.isEmpty()) {
                Logger.warn("no ble service.");
                gatt.disconnect();
                notifyConnectFail();
                return;
            }

            BluetoothGattService service = gatt.getService(UUID.fromString("49535343-fe7d-4ae5-8fa9-9fafd205e455"));
            if (service == null) {
                Logger.warn("service not found: 49535343-fe7d-4ae5-8fa9-9fafd205e455");
                gatt.disconnect();
                notifyConnectFail();
                return;
            }
            BluetoothGattCharacteristic writeCharacteristic = service.getCharacteristic(UUID.fromString("49535343-8841-43f4-a8d4-ecbe34729bb3"));
            if (writeCharacteristic == null) {
                Logger.warn("write characteristic not found: 49535343-8841-43f4-a8d4-ecbe34729bb3");
                gatt.disconnect();
                notifyConnectFail();
                return;
            }
            BluetoothGattCharacteristic notifyCharacteristic = service.getCharacteristic(UUID.fromString("49535343-1e4D-4bd9-ba61-23c647249616"));
            if (notifyCharacteristic == null) {
                Logger.warn("notify characteristic not found: 49535343-1e4D-4bd9-ba61-23c647249616");
                gatt.disconnect();
                notifyConnectFail();
                return;
            }
            // Routes notifications on this characteristic to onCharacteristicChanged, and writes its
            // client configuration descriptor so the printer sends them.
            gatt.setCharacteristicNotification(notifyCharacteristic, true);
            BluetoothGattDescriptor descriptor = notifyCharacteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
            // The descriptor write is only queued; onConnected below runs without waiting for its
            // result.
            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);
            }
            // The fields are set only after every lookup has passed, so the LE path in readBytes
            // and writeRange is used only for a fully set-up link, and they are set before
            // onConnected so a listener can write at once.
            BluetoothConnection.this.gatt = gatt;
            BluetoothConnection.this.writeCharacteristic = writeCharacteristic;
            BluetoothConnection.this.onConnected();
        }
    };

}

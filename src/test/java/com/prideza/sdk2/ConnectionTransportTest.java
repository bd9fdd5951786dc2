/*
 * Connects a Printer over each transport against Robolectric shadows: Bluetooth classic, BLE, USB
 * device, USB accessory and serial port. Each test checks that the job's bytes reach whatever the
 * shadow or file exposes. It relies on PrinterTestSupport: that base class's listener records
 * connection events and its connect() waits for "connected". The BLE tests drive GATT by hand.
 * They wait for the GATT client, add a discoverable service, simulate the connection state change,
 * and only then see "connected". Later they report drops and disconnects from other threads,
 * checking that the disconnect event is reported once and that reads return afterwards.
 */
package com.prideza.sdk2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;

import com.prideza.sdk2.model.BluetoothPrinterDevice;
import com.prideza.sdk2.model.SerialPortPrinterDevice;
import com.prideza.sdk2.model.UsbAccessoryPrinterDevice;
import com.prideza.sdk2.model.UsbPrinterDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** Printer over Bluetooth classic and BLE, USB device, USB accessory and serial port. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTransportTest extends PrinterTestSupport {
    /**
     * Five ASCII bytes, and none of them is zero, which the USB drain below depends on.
     */
    private static final byte[] JOB = "HELLO".getBytes();
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void bluetoothClassicWritesToTheSppSocket() throws Exception {
        // Grants BLUETOOTH_CONNECT before any Bluetooth call, so the device lookup and socket
        // calls are not refused.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice device = app.getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice("00:11:22:33:44:55");
        // Returns the Printer captured by the base listener once "connected" arrives, or fails
        // after 5 s.
        Printer p = connect(new BluetoothPrinterDevice(device, -40, "bt"));
        assertEquals(ConnectType.BLUETOOTH, p.getConnectType());

        p.print(JOB);
        // The shadow hands out one socket, the one the connection opened.
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(BluetoothConnection.SPP_UUID);
        byte[] sent = new byte[JOB.length];
        // readFully blocks until all five bytes have been read from the socket's output sink.
        new DataInputStream(shadowOf(socket).getOutputStreamSink()).readFully(sent);
        assertArrayEquals(JOB, sent);
    }

    /** Connects a BLE printer through GATT with the service the connection looks for. */
    private BluetoothGatt connectBle(BluetoothDevice device, BluetoothGattDescriptor descriptor) throws Exception {
        // Marks the device as LE; the test then waits for a GATT client to appear instead of for
        // an RFCOMM socket.
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        // The static connect does not wait, because "connected" only follows the simulated GATT
        // state change further down.
        Printer.connect(new BluetoothPrinterDevice(device, -40, "ble"));
        // Waits until the connection has opened its GATT client, since the service can only be
        // added to an existing one.
        assertTrue(await(() -> !shadowOf(device).getBluetoothGatts().isEmpty()));
        // Builds the service with one writable characteristic and one notifying characteristic,
        // with the caller's descriptor on the notifying one.
        BluetoothGattService service = new BluetoothGattService(UUID.fromString("49535343-fe7d-4ae5-8fa9-9fafd205e455"), 0);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("49535343-8841-43f4-a8d4-ecbe34729bb3"),
                BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(UUID.fromString("49535343-1e4D-4bd9-ba61-23c647249616"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(descriptor);
        service.addCharacteristic(notify);
        // The first GATT client recorded for the device is the one the connect above opened.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        shadowOf(gatt).addDiscoverableService(service);
        // Reports the link as up; the connection then finds the service added above, and the wait
        // that follows needs the listener's "connected".
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        assertTrue(await(() -> events.contains("connected")));
        return gatt;
    }

    @Test
    public void bleWritesTheCharacteristicAndADropMidPrintDisconnectsOnce() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice device = app.getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice("00:11:22:33:44:66");
        // 0x2902 is the standard Client Characteristic Configuration descriptor; writing it
        // switches notifications on.
        BluetoothGattDescriptor descriptor = new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0);
        BluetoothGatt gatt = connectBle(device, descriptor);
        // The printer sends its replies only once notifications are switched on.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, descriptor.getValue());
        printer.print(JOB);
        // All five bytes go out as a single characteristic write.
        assertArrayEquals(JOB, shadowOf(gatt).getLatestWrittenBytes());

        // The link drops, reported on a binder thread, while the writer still has 45 bytes to send.
        Thread drop = new Thread(() -> shadowOf(device).simulateGattConnectionChange(0, BluetoothProfile.STATE_DISCONNECTED));
        drop.start();
        drop.join();
        try {
            ((BluetoothConnection) field(printer, "connection")).writeRange(new byte[45], 0, 45);
            fail("a write on a lost link");
        } catch (IOException expected) {
        }
        // The pause gives a second disconnect report time to arrive, so the count below would
        // catch a duplicate from the callback and the failed write together.
        Thread.sleep(200);
        assertTrue(await(() -> events.contains("disconnect")));
        assertEquals(1, events.stream().filter("disconnect"::equals).count());
    }

    @Test
    public void bleReadAfterADisconnectReturnsAndASecondDisconnectIsHarmless() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice device = app.getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice("00:11:22:33:44:77");
        connectBle(device, new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0));
        BluetoothConnection connection = (BluetoothConnection) field(printer, "connection");

        // Both end the link off the main thread, before it runs the GATT disconnect they post.
        Thread twice = new Thread(() -> {
            connection.disconnect();
            connection.disconnect();
        });
        twice.start();
        twice.join();
        // Runs the read on a separate thread with a 2 s bound, so a read that hangs fails the test
        // instead of blocking it; a read after disconnect must return 0.
        FutureTask<Integer> read = new FutureTask<>(() -> connection.readBytes(new byte[16]));
        new Thread(read).start();
        assertEquals(0, (int) read.get(2, TimeUnit.SECONDS));
        // Idling runs the posted GATT work, after which the connection's gatt field must be null.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(connection.gatt);
    }

    @Test
    public void usbDeviceWritesToTheBulkOutEndpoint() throws Exception {
        // Interface class 7 is the standard USB printer class. Endpoint 0x01 is bulk OUT and 0x81
        // is bulk IN, because the 0x80 bit marks direction IN.
        UsbInterface printerInterface = new UsbInterface(0, 0, "printer", 7, 1, 2);
        printerInterface.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration config = new UsbConfiguration(1, "printer", 0, 0);
        config.setInterfaces(new Parcelable[]{printerInterface});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 1, 2, 0, 0, 0, "maker", "printer", "1.0",
                new UsbConfiguration[]{config}, "1", false, false, false, false, false).build(new IUsbSerialReader.Default());
        // Passing true also grants permission for the device, so connect can open it without
        // asking.
        shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
        Printer p = connect(new UsbPrinterDevice(device));
        assertEquals(ConnectType.USB_DEVICE, p.getConnectType());

        // The shadow's bulkTransfer puts every transfer on one stream, the reader's zero-filled IN
        // buffer too: keep the non-zero bytes.
        UsbDevicePrinterConnection connection = (UsbDevicePrinterConnection) field(p, "connection");
        // The connection field holds the UsbDeviceConnection, whose shadow exposes everything sent
        // through bulkTransfer.
        InputStream out = shadowOf(connection.connection).getOutgoingDataStream();
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        // The reader's zero-filled IN buffers also land on this stream, so only non-zero bytes are
        // kept. That works because JOB has no zero byte.
        Thread drain = new Thread(() -> {
            byte[] buffer = new byte[1024];
            try {
                for (int n; (n = out.read(buffer)) >= 0; ) {
                    for (int i = 0; i < n; i++) {
                        // The lock is shared with the await check below, which reads sent from the
                        // test thread while this thread writes it.
                        if (buffer[i] != 0) synchronized (sent) {
                            sent.write(buffer[i]);
                        }
                    }
                }
            } catch (IOException closed) {
            }
        });
        // Daemon, so a drain still blocked in read does not keep the JVM alive after the test.
        drain.setDaemon(true);
        drain.start();
        p.print(JOB);
        assertTrue(await(() -> {
            synchronized (sent) {
                return Arrays.equals(JOB, sent.toByteArray());
            }
        }));
    }

    @Test
    public void usbAccessorySendsTheLineSetUpThenTheJob() throws Exception {
        UsbAccessory accessory = new UsbAccessory("maker", "printer", "label printer", "1.0", "uri", "1");
        ShadowUsbManager usb = shadowOf(app.getSystemService(UsbManager.class));
        // The accessory must be attached and permitted before connect, or there is nothing to
        // open.
        usb.setAttachedUsbAccessory(accessory);
        usb.grantPermission(accessory);
        Printer p = connect(new UsbAccessoryPrinterDevice(accessory));
        assertEquals(ConnectType.USB_ACCESSORY, p.getConnectType());

        p.print(JOB);
        // The shadowed accessory's output is written to this file under Robolectric's temp
        // directory.
        File file = RuntimeEnvironment.getTempDirectory().createIfNotExists("usb-accessory").resolve("usb-accessory-file").toFile();
        // The file holds five set-up bytes first, then the five job bytes.
        assertArrayEquals(new byte[]{0x30, 0x09, 0x03, 0, 0, 'H', 'E', 'L', 'L', 'O'}, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void serialPortWritesTheDeviceFile() throws Exception {
        // A temp file is used as the port path, so after printing its whole content must be
        // exactly the job.
        File port = File.createTempFile("tty", null);
        port.deleteOnExit();
        Printer p = connect(new SerialPortPrinterDevice(port.getPath(), 115200));
        assertEquals(ConnectType.SERIAL_PORT, p.getConnectType());

        p.print(JOB);
        assertArrayEquals(JOB, Files.readAllBytes(port.toPath()));
    }
}

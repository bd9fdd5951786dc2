package com.prideza.sdk2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;

import com.prideza.sdk2.model.BluetoothPrinterDevice;
import com.prideza.sdk2.model.SerialPortPrinterDevice;
import com.prideza.sdk2.model.UsbAccessoryPrinterDevice;
import com.prideza.sdk2.model.UsbPrinterDevice;
import com.prideza.sdk2.model.WifiPrinterDevice;
import com.prideza.standin.StandInUdpResponder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class FinderTest {
    private static final String MAC = "02:00:00:00:00:01";
    private final List<Object> found = new ArrayList<>();
    private int completed;
    /**
     * Recording Bluetooth and USB devices as strings lets the tests compare found against plain
     * string lists, in order.
     */
    private final PrinterFinder.SearchPrinterResultListener listener = new PrinterFinder.SearchPrinterResultListener() {
        public void onSearchBluetoothPrinter(BluetoothPrinterDevice d) { found.add(d.getBluetoothDevice().getAddress()); }
        public void onSearchUsbPrinter(UsbPrinterDevice d) { found.add(d.getUsbDevice().getDeviceName()); }
        public void onSearchUsbPrinter(UsbAccessoryPrinterDevice d) { found.add(d); }
        public void onSearchNetworkPrinter(WifiPrinterDevice d) { found.add(d); }
        public void onSearchSerialPortPrinter(SerialPortPrinterDevice d) { found.add(d); }
        public void onSearchCompleted() { completed++; }
    };
    private Context context;
    private StandInUdpResponder printer;
    private PrinterFinder finder;

    @Before
    public void setUp() throws Exception {
        Robolectric.setupContentProvider(PrinterContentProvider.class);
        context = RuntimeEnvironment.getApplication();
        // Search traffic goes to the loopback address where the responder below listens, instead
        // of a real broadcast.
        Printer.setBroadcastAddress("127.0.0.1");
        printer = new StandInUdpResponder(3000, MAC, "127.0.0.1", 9100);
        printer.start();
        finder = new PrinterFinder();
    }

    @After
    public void tearDown() {
        // The search stops before the responder, so no reply arrives at a finder the next test no
        // longer owns.
        finder.stopSearchDevice();
        printer.stop();
    }

    /**
     * Idles at least once, then sleeps 20 ms per round until the condition holds or ms have
     * passed. It never fails; with () -> false it simply waits the full time while still pumping
     * the looper.
     */
    private void await(long ms, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (!condition.getAsBoolean() && System.currentTimeMillis() < end);
    }

    @Test
    public void wifiSearchReportsStandInPrinterThenCompletes() throws Exception {
        finder.searchPrinters(ConnectType.WIFI, listener);
        await(5000, () -> completed > 0);
        // The single responder must yield exactly one device, carrying the address, port and MAC
        // it was given.
        assertEquals(1, found.size());
        WifiPrinterDevice d = (WifiPrinterDevice) found.get(0);
        assertEquals("127.0.0.1", d.getIp());
        assertEquals(9100, d.getPort());
        assertEquals(MAC, d.getMac());
        assertEquals(1, completed);
    }

    /**
     * Turns the adapter on and makes the given address its only bonded device.
     */
    private BluetoothAdapter bluetooth(String bonded) {
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(Collections.singleton(adapter.getRemoteDevice(bonded)));
        return adapter;
    }

    @Test
    public void bluetoothSearchReportsBondedAndDiscoveredDevicesUntilDiscoveryFinishes() throws Exception {
        BluetoothAdapter adapter = bluetooth("00:11:22:33:44:55");
        finder.searchPrinters(ConnectType.BLUETOOTH, listener);
        // Reports a new device and then the bonded one again. found ending as 55 then 66 means the
        // bonded device is reported first and its repeat is dropped.
        for (String mac : new String[]{"00:11:22:33:44:66", "00:11:22:33:44:55"}) {
            context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice(mac)));
        }
        // Waiting 200 ms without completion shows the search is not finished before
        // ACTION_DISCOVERY_FINISHED.
        await(200, () -> false);
        assertEquals(0, completed);
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        await(2000, () -> completed > 0);
        assertEquals(List.of("00:11:22:33:44:55", "00:11:22:33:44:66"), found);
        assertEquals(1, completed);
    }

    private static UsbDevice usbDevice(String name, int interfaceClass) {
        UsbConfiguration configuration = new UsbConfiguration(1, "c", 0, 0);
        // One interface with the given class; the tests use 7, the USB printer class, and 3, the
        // HID class.
        configuration.setInterfaces(new Parcelable[]{new UsbInterface(0, 0, "i", interfaceClass, 0, 0)});
        return new UsbDevice.Builder(name, 1, 2, 0, 0, 0, "m", "p", "1", new UsbConfiguration[]{configuration},
                "sn", false, false, false, false, false).build(new IUsbSerialReader.Default());
    }

    @Test
    public void usbSearchReportsOnlyPrinterClassDevices() throws Exception {
        UsbManager manager = context.getSystemService(UsbManager.class);
        shadowOf(manager).addOrUpdateUsbDevice(usbDevice("/dev/bus/usb/001/002", 7), true);
        shadowOf(manager).addOrUpdateUsbDevice(usbDevice("/dev/bus/usb/001/003", 3), true);
        finder.searchPrinters(ConnectType.USB_DEVICE, listener);
        await(2000, () -> completed > 0);
        // Only the class 7 device is reported; the class 3 device is left out.
        assertEquals(List.of("/dev/bus/usb/001/002"), found);
        assertEquals(1, completed);
    }

    @Test
    public void searchOfEveryTypeCompletesOnceWhenTheLastTypeIsDone() throws Exception {
        bluetooth("00:11:22:33:44:55");
        finder.searchPrinters(listener);
        // Bluetooth finishes at once here, so any completion after that waits on the remaining
        // types.
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        await(500, () -> false);
        assertEquals("the Wi-Fi reply window is still open", 0, completed);
        await(5000, () -> completed > 0);
        // The extra 300 ms would catch a second completion from a later type.
        await(300, () -> false);
        assertEquals(1, completed);
        assertTrue(found.contains("00:11:22:33:44:55"));
        assertTrue(found.stream().anyMatch(d -> d instanceof WifiPrinterDevice));
    }

    @Test
    public void stoppedSearchReportsNothingAndNeverCompletes() throws Exception {
        finder.searchPrinters(ConnectType.WIFI, listener);
        // Stops right after starting, so a reply or completion that still arrives within 3.5 s
        // shows up in the asserts.
        finder.stopSearchDevice();
        await(3500, () -> false);
        assertEquals(0, completed);
        assertEquals(List.of(), found);
    }
}

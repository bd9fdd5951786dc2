package com.prideza.sdk2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

import com.prideza.sdk2.model.BluetoothPrinterDevice;
import com.prideza.sdk2.model.SerialPortPrinterDevice;
import com.prideza.sdk2.model.UsbAccessoryPrinterDevice;
import com.prideza.sdk2.model.UsbPrinterDevice;
import com.prideza.sdk2.model.WifiPrinterDevice;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Searches printers by connection type. Results and the completion are called on the main
 * thread; onSearchCompleted comes once, when every requested type is done, and nothing is called
 * after stopSearchDevice or after a new search replaces this one.
 */
public class PrinterFinder {
    private static final String TAG = "PrinterFinder";
    /**
     * Serial device files get this rate, the one the app assumes for a serial printer.
     */
    public static final int DEFAULT_BAUD_RATE = 9600;
    private static final String[] SERIAL_PREFIXES = {"ttyS", "ttyUSB", "ttyACM", "ttyGS", "ttyHS", "ttyMT", "ttyAMA", "ttyO"};
    static final int UDP_PORT = 3000;
    /**
     * How long the Wi-Fi search collects replies after the search packet went out.
     */
    private static final int WIFI_REPLY_WINDOW = 2500;

    public interface SearchPrinterResultListener {
        void onSearchBluetoothPrinter(BluetoothPrinterDevice device);

        void onSearchUsbPrinter(UsbPrinterDevice device);

        void onSearchUsbPrinter(UsbAccessoryPrinterDevice device);

        void onSearchNetworkPrinter(WifiPrinterDevice device);

        void onSearchSerialPortPrinter(SerialPortPrinterDevice device);

        void onSearchCompleted();
    }

    private final Context context = PrinterContentProvider.context;
    /**
     * Counts searches; a callback of an older or stopped search sees another value and is dropped.
     */
    private volatile int searchId = 0;
    private SearchPrinterResultListener listener;
    private int pendingTypes;
    private BroadcastReceiver bluetoothReceiver;
    private BluetoothAdapter bluetoothAdapter;
    private UdpPrinterConnection udp;

    /**
     * True for a device with a USB printer-class interface, the interface the connection claims.
     */
    public static boolean checkUsbDevicePidVid(UsbDevice usbDevice) {
        if (usbDevice == null) {
            return false;
        }
        for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
            if (usbDevice.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
                return true;
            }
        }
        return false;
    }

    public void searchPrinters(SearchPrinterResultListener listener) {
        search(listener, ConnectType.values());
    }

    public void searchPrinters(ConnectType type, SearchPrinterResultListener listener) {
        search(listener, type);
    }

    private synchronized void search(SearchPrinterResultListener l, ConnectType... types) {
        stopSearchDevice();
        final int id = ++searchId;
        listener = l;
        pendingTypes = types.length;
        for (ConnectType type : types) {
            try {
                switch (type) {
                    case BLUETOOTH:
                        searchBluetooth(id);
                        break;
                    case USB_DEVICE:
                        searchUsbDevices(id);
                        break;
                    case USB_ACCESSORY:
                        searchUsbAccessories(id);
                        break;
                    case SERIAL_PORT:
                        searchSerialPorts(id);
                        break;
                    case WIFI:
                        searchNetwork(id);
                        break;
                }
            } catch (Exception e) {
                // A type that can't be searched (no service, no permission) counts as done.
                Logger.error(TAG, e);
                done(id);
            }
        }
    }

    /**
     * Ends the running search without a completion callback.
     */
    public synchronized void stopSearchDevice() {
        searchId++;
        listener = null;
        if (bluetoothReceiver != null) {
            try {
                context.unregisterReceiver(bluetoothReceiver);
                bluetoothAdapter.cancelDiscovery();
            } catch (Exception e) {
                Logger.error(TAG, e);
            }
            bluetoothReceiver = null;
        }
        if (udp != null) {
            udp.close();
            udp = null;
        }
    }

    private void searchBluetooth(final int id) {
        BluetoothManager manager = context == null ? null : (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        final BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            done(id);
            return;
        }
        final Set<String> found = new HashSet<>();
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            found.add(device.getAddress());
            report(id, new BluetoothPrinterDevice(device, 0, device.getName()));
        }
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (device != null && found.add(device.getAddress())) {
                        short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, (short) 0);
                        report(id, new BluetoothPrinterDevice(device, rssi, device.getName()));
                    }
                } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
                    done(id);
                }
            }
        };
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
        bluetoothReceiver = receiver;
        bluetoothAdapter = adapter;
        if (adapter.isDiscovering()) {
            adapter.cancelDiscovery();
        }
        if (!adapter.startDiscovery()) {
            done(id);
        }
    }

    private void searchUsbDevices(int id) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        for (UsbDevice device : manager.getDeviceList().values()) {
            if (checkUsbDevicePidVid(device)) {
                report(id, new UsbPrinterDevice(device));
            }
        }
        done(id);
    }

    private void searchUsbAccessories(int id) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        UsbAccessory[] accessories = manager.getAccessoryList();
        if (accessories != null) {
            for (UsbAccessory accessory : accessories) {
                report(id, new UsbAccessoryPrinterDevice(accessory));
            }
        }
        done(id);
    }

    private void searchSerialPorts(int id) {
        File[] files = new File("/dev").listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                for (String prefix : SERIAL_PREFIXES) {
                    if (file.getName().startsWith(prefix)) {
                        report(id, new SerialPortPrinterDevice(file.getAbsolutePath(), DEFAULT_BAUD_RATE));
                        break;
                    }
                }
            }
        }
        done(id);
    }

    /**
     * The search packet goes from a local port opened for the replies, so each printer answers to
     * that port.
     */
    private void searchNetwork(final int id) {
        final UdpPrinterConnection connection = new UdpPrinterConnection();
        final Set<String> found = new HashSet<>();
        udp = connection;
        connection.open(0, new PrinterResponse<byte[]>() {
            @Override
            public void onPrinterResponse(byte[] data) {
                WifiPrinterDevice device = parseSearchReply(data);
                if (device != null && found.add(device.getIp() + "@" + device.getPort())) {
                    report(id, device);
                }
            }
        });
        ThreadUtil.submitTask(new Runnable() {
            @Override
            public void run() {
                try {
                    // open binds its socket on a pool thread.
                    for (int i = 0; i < 100 && connection.socket == null && id == searchId; i++) {
                        Thread.sleep(10);
                    }
                    if (id == searchId) {
                        connection.write(Printer.getBroadcastAddress(), UDP_PORT, new NetworkPacket(NetworkPacket.SEARCH, null, new byte[0]).getBytes());
                        Thread.sleep(WIFI_REPLY_WINDOW);
                    }
                } catch (Exception e) {
                    Logger.error(TAG, e);
                }
                connection.close();
                done(id);
            }
        });
    }

    /**
     * A search reply holds the printer's MAC in its header and its description as "key=value"
     * lines; the id is "ip@port" as the app builds it.
     */
    static WifiPrinterDevice parseSearchReply(byte[] data) {
        NetworkPacket packet = NetworkPacket.parse(data);
        if (packet == null || packet.getCommand() != NetworkPacket.SEARCH || packet.getValue().length == 0) {
            return null;
        }
        WifiPrinterDevice device = new WifiPrinterDevice();
        device.setMac(packet.getMac());
        try {
            for (String line : new String(packet.getValue(), StandardCharsets.UTF_8).split("\n")) {
                int eq = line.indexOf('=');
                String key = eq < 0 ? line : line.substring(0, eq);
                String value = eq < 0 ? "" : line.substring(eq + 1).trim();
                switch (key) {
                    case "ip": device.setIp(value); break;
                    case "port": device.setPort(Integer.parseInt(value)); break;
                    case "name": device.setName(value); break;
                    case "netmask": device.setNetmask(value); break;
                    case "dhcp": device.setDhcp("1".equals(value) || "true".equals(value)); break;
                    case "dhcpTimeout": device.setDhcpTimeout(Integer.parseInt(value)); break;
                    case "version": device.setVersion(value); break;
                    case "sn": device.setSn(value); break;
                    case "mfc": device.setMfc(value); break;
                }
            }
        } catch (NumberFormatException e) {
            Logger.error(TAG, e);
            return null;
        }
        if (device.getIp() == null) {
            return null;
        }
        device.setId(device.getIp() + "@" + device.getPort());
        return device;
    }

    private void report(final int id, final Object device) {
        ThreadUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                SearchPrinterResultListener l = listener;
                if (id != searchId || l == null) {
                    return;
                }
                if (device instanceof BluetoothPrinterDevice) {
                    l.onSearchBluetoothPrinter((BluetoothPrinterDevice) device);
                } else if (device instanceof UsbPrinterDevice) {
                    l.onSearchUsbPrinter((UsbPrinterDevice) device);
                } else if (device instanceof UsbAccessoryPrinterDevice) {
                    l.onSearchUsbPrinter((UsbAccessoryPrinterDevice) device);
                } else if (device instanceof WifiPrinterDevice) {
                    l.onSearchNetworkPrinter((WifiPrinterDevice) device);
                } else if (device instanceof SerialPortPrinterDevice) {
                    l.onSearchSerialPortPrinter((SerialPortPrinterDevice) device);
                }
            }
        });
    }

    /**
     * One requested type is done; the last one completes the search.
     */
    private void done(final int id) {
        ThreadUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                SearchPrinterResultListener l;
                synchronized (PrinterFinder.this) {
                    l = listener;
                    if (id != searchId || l == null || --pendingTypes > 0) {
                        return;
                    }
                    stopSearchDevice();
                }
                l.onSearchCompleted();
            }
        });
    }
}

/*
 * Manages one printer link per Printer instance, created only through the static connect method,
 * which picks a transport from the device's concrete class and sends every link event to one
 * internal listener. That listener runs a small state machine (disconnected, connecting,
 * re-connecting, connected, disconnecting) that handles auto-reconnect and notifies the registered
 * listeners on the main thread. All instances share the listener set, the list of connected
 * printers used to refuse a second link to the same device, and the broadcast address. Print and
 * query methods send bytes through the connection, with optional reply callbacks and wait times.
 * Static network methods configure printers on background tasks, over TCP port 9100 or UDP
 * broadcasts.
 */
package com.prideza.sdk2;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.prideza.sdk2.command.Cmd;
import com.prideza.sdk2.model.BluetoothPrinterDevice;
import com.prideza.sdk2.model.Instruction;
import com.prideza.sdk2.model.MacBluetoothPrinterDevice;
import com.prideza.sdk2.model.PrinterDevice;
import com.prideza.sdk2.model.PrinterState;
import com.prideza.sdk2.model.SerialPortPrinterDevice;
import com.prideza.sdk2.model.UsbAccessoryPrinterDevice;
import com.prideza.sdk2.model.UsbPrinterDevice;
import com.prideza.sdk2.model.WifiPrinterDevice;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class Printer {
    /**
     * Shared by every Printer. As a set, it keeps a listener registered twice only once. Callbacks
     * loop over an array copy, so a listener can remove itself during a callback without
     * disturbing the loop.
     */
    private static final Set<ConnectionListener> connectionListenerList = new HashSet<>();
    /**
     * Holds printers whose first connection succeeded. An entry is removed only on a final
     * disconnect, so a printer stays listed while auto-reconnect attempts run.
     * isConnected(PrinterDevice) reads this list to refuse duplicate connections.
     */
    private static final List<Printer> connectedPrinters = new ArrayList<>();

    private static final String TAG = "Printer";
    /**
     * The address the UDP set-up packets and the Wi-Fi search are sent to. Runs on one machine
     * set it to 127.0.0.1.
     */
    private static volatile String broadcastAddress = "255.255.255.255";
    private PrinterConnection connection;
    /**
     * Read once at construction from the provider's static field, so it holds whatever the
     * provider stored in its onCreate.
     */
    private final Context context = PrinterContentProvider.context;

    /**
     * Read at callback time by the response listener installed on first connect, so setting it
     * after connecting still takes effect.
     */
    private PrinterReadDataListener printerReadDataListener;
    private boolean autoReconnect = false;
    /**
     * This is the number of connect attempts per outage. With the default 3, a dropped link gets
     * connection.connect() once from onPrinterDisconnect and twice more from onPrinterConnectFail.
     * A fourth failure ends as a normal disconnect.
     */
    private int autoReconnectCount = 3;
    /**
     * Changed only through setConnectState. The internal listener reads it to tell a first connect
     * from a reconnect attempt. disconnect() moves it off STATE_CONNECTED so a manual drop is not
     * retried.
     */
    private int mState = STATE_DISCONNECTED;
    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_RE_CONNECTING = 2;
    private static final int STATE_CONNECTED = 3;
    private static final int STATE_DISCONNECTING = 4;

    /**
     * This one listener is passed to every connection object this Printer creates, and it turns
     * transport events into state changes and listener callbacks.
     */
    private final ConnectionListenerInternal connectionListener = new ConnectionListenerInternal() {
        // Counts attempts in the current outage for both onPrinterDisconnect and
        // onPrinterConnectFail. It is reset to 0 only on a successful connect.
        private int reconnectRetryCount = 0;

        @Override
        public void onPrinterConnectFail() {
            // While reconnecting, a failed attempt retries as long as budget remains. Once the
            // budget is spent, it falls through to onPrinterDisconnect, which sees a state other
            // than STATE_CONNECTED and ends as a normal disconnect.
            if (mState == STATE_RE_CONNECTING) {
                if (autoReconnect && autoReconnectCount > reconnectRetryCount && connection != null) {
                    reconnectRetryCount++;
                    connection.connect();
                } else {
                    onPrinterDisconnect();
                }
            } else {
                // A failure on a first connect, or for an unknown device type, reports only
                // connect-fail. Listeners get no disconnect callback and no retry happens.
                setConnectState(STATE_DISCONNECTED);
                if(!connectionListenerList.isEmpty()) {
                    ThreadUtil.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            for (ConnectionListener listener : connectionListenerList.toArray(new ConnectionListener[0])) {
                                listener.onPrinterConnectFail(Printer.this);
                            }
                        }
                    });
                }
            }
        }

        @Override
        public void onPrinterConnected() {
            // Resetting here gives the next outage the full autoReconnectCount budget.
            reconnectRetryCount = 0;
            // A successful reconnect only restores STATE_CONNECTED. The response listener and the
            // connectedPrinters entry from the first connect are kept, and listeners get no second
            // onPrinterConnected.
            if (mState != STATE_RE_CONNECTING) {
                setConnectState(STATE_CONNECTED);
                Logger.info("connected " + printerDevice.getPrinterName());

                connection.setResponseListener(new PrinterResponse<byte[]>() {
                    @Override
                    public void onPrinterResponse(byte[] t) {
                        if (printerReadDataListener != null) {
                            printerReadDataListener.onReadPrinterData(Printer.this, t);
                        }
                    }
                });
                // Added only on the first-connect path, so a printer appears once however often it
                // reconnects.
                connectedPrinters.add(Printer.this);
                if(!connectionListenerList.isEmpty()) {
                    ThreadUtil.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            for (ConnectionListener listener : connectionListenerList.toArray(new ConnectionListener[0])) {
                                listener.onPrinterConnected(Printer.this);
                            }
                        }
                    });
                }
            } else {
                setConnectState(STATE_CONNECTED);
            }
        }

        @Override
        public void onPrinterDisconnect() {
            // Retrying starts only from STATE_CONNECTED. A manual disconnect arrives as
            // STATE_DISCONNECTING and an exhausted reconnect arrives as STATE_RE_CONNECTING, so
            // both take the else branch. With autoReconnectCount 0, the test 0 > 0 fails and the
            // drop is final at once.
            if (mState == STATE_CONNECTED && autoReconnect && autoReconnectCount > reconnectRetryCount && connection != null) {
                setConnectState(STATE_RE_CONNECTING);
                reconnectRetryCount++;
                connection.connect();
            } else {
                setConnectState(STATE_DISCONNECTED);
                // Detaching the listener stops forwarding printer data to printerReadDataListener
                // once the link is final.
                connection.setResponseListener(null);

                connectedPrinters.remove(Printer.this);
                if(!connectionListenerList.isEmpty()) {
                    ThreadUtil.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            for (ConnectionListener listener : connectionListenerList.toArray(new ConnectionListener[0])) {
                                listener.onPrinterDisconnect(Printer.this);
                            }
                        }
                    });
                }
            }
        }
    };

    private PrinterDevice printerDevice;

    /**
     * A null listener is ignored.
     */
    public static void addConnectionListener(ConnectionListener l) {
        if(l != null) {
            connectionListenerList.add(l);
        }
    }

    /**
     * Each call creates a new Printer, which the caller reaches only through ConnectionListener
     * callbacks or getConnectedPrinters. The type checks run in the order shown and the first
     * match wins. Both Bluetooth branches connect by an address string.
     */
    public static void connect(PrinterDevice device) {
        Printer printer = new Printer();
        Context c = printer.context;
        printer.printerDevice = device;

        if (device instanceof MacBluetoothPrinterDevice) {
            Logger.debug(TAG, "connectByBlueTooth " + device.getPrinterName());
            printer.connect(new BluetoothConnection(c, ((MacBluetoothPrinterDevice) device).getMac(), printer.connectionListener));
        } else if (device instanceof BluetoothPrinterDevice) {
            Logger.debug(TAG, "connectByBlueTooth " + device.getPrinterName());
            printer.connect(new BluetoothConnection(c, ((BluetoothPrinterDevice) device).getBluetoothDevice().getAddress(), printer.connectionListener));
        } else if (device instanceof UsbPrinterDevice) {
            Logger.debug(TAG, "connectByUsb " + device.getPrinterName());
            printer.connect(new UsbDevicePrinterConnection(c, ((UsbPrinterDevice) device).getUsbDevice(), printer.connectionListener));
        } else if (device instanceof UsbAccessoryPrinterDevice) {
            Logger.debug(TAG, "connectByUsb " + device.getPrinterName());
            printer.connect(new UsbAccessoryPrinterConnection(c, ((UsbAccessoryPrinterDevice) device).getUsbAccessory(), printer.connectionListener));
        } else if (device instanceof WifiPrinterDevice) {
            WifiPrinterDevice p = (WifiPrinterDevice) device;
            Logger.debug(TAG, "connectByTcp " + p.getIp() + ":" + p.getPort());
            printer.connect(new WifiConnection(c, p.getIp(), p.getPort(), printer.connectionListener));
        } else if (device instanceof SerialPortPrinterDevice) {
            SerialPortPrinterDevice p = (SerialPortPrinterDevice) device;
            Logger.debug(TAG, "connectBySerial " + p.getPath() + "  " + p.getBaudRate());
            printer.connect(new SerialPortConnection(c, p.getPath(), p.getBaudRate(), printer.connectionListener));
        } else {
            Logger.info(TAG, "invalid device");
            // No transport exists here, so the state goes to DISCONNECTED and the listeners get
            // onPrinterConnectFail.
            printer.connectionListener.onPrinterConnectFail();
        }
    }

    public static String getBroadcastAddress() {
        return broadcastAddress;
    }

    /**
     * The volatile write is seen by background set-up tasks, which read the address only when each
     * packet is sent.
     */
    public static void setBroadcastAddress(String address) {
        broadcastAddress = address;
    }

    /**
     * Returns the shared list itself, so callers see later additions and removals.
     */
    public static List<Printer> getConnectedPrinters() {
        return connectedPrinters;
    }

    public static void removeAllConnectionListener() {
        connectionListenerList.clear();
    }

    public static void removeConnectionListener(ConnectionListener l) {
        if(l != null) {
            try {
                connectionListenerList.remove(l);
            } catch (Exception e) {
                Logger.error(TAG, e);
            }
        }
    }

    private void setConnectState(int state) {
        mState = state;
        Logger.info("STATE = " + state);
    }

    public static void setLogEnable(boolean enable, File logFile) {
        Logger.setLogEnable(enable, logFile);
    }

    /**
     * A null or empty ip returns at once without calling the callback. Otherwise a background task
     * opens TCP to the current address on port 9100 and writes only the non-empty fields. newIp is
     * skipped when it equals ip. The callback runs on that background thread. It gets false if the
     * connection fails or any write throws, and true otherwise. For example, if newIp equals ip,
     * gateway is empty and netmask is set, only the netmask packet is written.
     */
    public static void setPrinterNetwork(final String ip, final String newIp, final String gateway, final String netmask, final PrinterResponse<Boolean> callback) {
        if (ip == null || ip.isEmpty()) {
            return;
        }

        ThreadUtil.submitTask(new Runnable() {
            @Override
            public void run() {
                boolean resultSuccess = true;
                TcpClient tcpClient = new TcpClient(ip, 9100);
                if (tcpClient.connect(null)) {
                    try {
                        if (!TextUtils.isEmpty(newIp) && !ip.equals(newIp)) {
                            tcpClient.write(IpAddressEncoder.encodeIp(newIp));
                        }
                        if (!TextUtils.isEmpty(gateway)) {
                            tcpClient.write(IpAddressEncoder.encodeGateway(gateway));
                        }
                        if (!TextUtils.isEmpty(netmask)) {
                            tcpClient.write(IpAddressEncoder.encodeNetmask(netmask));
                        }
                    } catch (Exception e) {
                        resultSuccess = false;
                        e.printStackTrace();
                    } finally {
                        // Closing in finally releases the socket whether or not a write threw.
                        tcpClient.close();
                    }
                } else {
                    resultSuccess = false;
                    Logger.error("error connect " + ip + ":9100");
                }
                if (callback != null) {
                    callback.onPrinterResponse(resultSuccess);
                }
            }
        });
    }

    /**
     * Broadcasts three packets to the printer with this mac, in this order: DHCP switch, DHCP
     * timeout, then reboot. The int timeout is cast to byte, so only its low 8 bits are sent; for
     * example, 300 is sent as 44. Errors are only logged, and no result is reported.
     */
    public static void setPrinterNetworkDhcp(final String mac, final boolean enableDHCP, final int DHCPTimeOut) {
        ThreadUtil.submitTask(new Runnable() {
            @Override
            public void run() {
                try {
                    UdpPrinterConnection connection = new UdpPrinterConnection();

                    DhcpSwitchPacket dhcpSwitchPacket = new DhcpSwitchPacket(mac, enableDHCP);
                    connection.write(broadcastAddress, PrinterFinder.UDP_PORT, dhcpSwitchPacket.getBytes());

                    DhcpTimeoutPacket dhcpTimeoutPacket = new DhcpTimeoutPacket(mac, (byte) DHCPTimeOut);
                    connection.write(broadcastAddress, PrinterFinder.UDP_PORT, dhcpTimeoutPacket.getBytes());

                    RebootPacket rebootPacket = new RebootPacket(mac);
                    connection.write(broadcastAddress, PrinterFinder.UDP_PORT, rebootPacket.getBytes());
                } catch (Exception e) {
                    Logger.error(TAG, e);
                }
            }
        });
    }

    /**
     * Only non-empty fields are broadcast. The reboot packet is always sent last, even when all
     * three fields are empty. Failures are only logged.
     */
    public static void setPrinterNetworkUdp(final String mac, final String ip, final String gateway, final String netmask) {
        ThreadUtil.submitTask(new Runnable() {
            @Override
            public void run() {
                try {
                    UdpPrinterConnection connection = new UdpPrinterConnection();
                    if(!TextUtils.isEmpty(ip)) {
                        IpAddressPacket ipAddressPacket = new IpAddressPacket(mac, ip);
                        connection.write(broadcastAddress, PrinterFinder.UDP_PORT, ipAddressPacket.getBytes());
                    }
                    if(!TextUtils.isEmpty(gateway)) {
                        GatewayPacket gatewayPacket = new GatewayPacket(mac, gateway);
                        connection.write(broadcastAddress, PrinterFinder.UDP_PORT, gatewayPacket.getBytes());
                    }
                    if(!TextUtils.isEmpty(netmask)) {
                        NetmaskPacket netmaskPacket = new NetmaskPacket(mac, netmask);
                        connection.write(broadcastAddress, PrinterFinder.UDP_PORT, netmaskPacket.getBytes());
                    }

                    RebootPacket rebootPacket = new RebootPacket(mac);
                    connection.write(broadcastAddress, PrinterFinder.UDP_PORT, rebootPacket.getBytes());
                } catch (Exception e) {
                    Logger.error(TAG, e);
                }
            }
        });
    }

    /**
     * Broadcasts a reboot packet on a background task. Failures are only logged.
     */
    public static void setPrinterRebootUdp(final String mac) {
        ThreadUtil.submitTask(new Runnable() {
            @Override
            public void run() {
                try {
                    UdpPrinterConnection connection = new UdpPrinterConnection();
                    RebootPacket rebootPacket = new RebootPacket(mac);
                    connection.write(broadcastAddress, PrinterFinder.UDP_PORT, rebootPacket.getBytes());
                } catch (Exception e) {
                    Logger.error(TAG, e);
                }
            }
        });
    }

    /**
     * Nothing happens when the printer is not connected. The state leaves STATE_CONNECTED first, so
     * the disconnect is final and starts no auto-reconnect.
     */
    public void disconnect() {
        if (isConnected()) {
            Logger.info("Manual disconnect printer.");
            setConnectState(STATE_DISCONNECTING);
            connection.disconnect();
        }
    }

    public ConnectType getConnectType() {
        return isConnected() ? connection.getConnectType() : null;
    }

    public PrinterDevice getPrinterDevice() {
        return printerDevice;
    }

    /**
     * Sends a status query for ESC, TSC, CPCL and ZPL in turn, each with a 200 ms reply window.
     * After each query it sleeps 300 ms, so a reply can arrive before ok is checked. The first
     * instruction that yields a parsed state wins. If none answers, or the printer is not
     * connected (each query then reports null at once), the callback gets null after about 1.2 s.
     * It runs on the background thread.
     */
    public void getPrinterInstruction(PrinterResponse<Instruction> callback) {
        ThreadUtil.submitTask(new Runnable() {
            private final int timeout = 200;
            // Written from the status callback and read by the loop. Once set it is never reset,
            // and the loop breaks right after.
            private volatile boolean ok = false;
            private final PrinterResponse<PrinterState> statePrinterResponse = new PrinterResponse<PrinterState>() {
                @Override
                public void onPrinterResponse(PrinterState t) {
                    if (t != null) {
                        ok = true;
                    }
                }
            };
            private volatile Instruction inst = null;

            @Override
            public void run() {
                try {
                    for (Instruction i : new Instruction[]{Instruction.ESC, Instruction.TSC, Instruction.CPCL, Instruction.ZPL}) {
                        getPrinterStatus(i, timeout, statePrinterResponse);
                        Thread.sleep(300);
                        if (ok) {
                            inst = i;
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                callback.onPrinterResponse(inst);
            }
        });
    }

    /**
     * Does nothing if the printer is not connected or callback is null. It uses the 500 ms default
     * wait. The reply is decoded with the platform default charset. The callback is not called
     * when no reply arrives.
     */
    public void getPrinterModel(final Instruction instruction, PrinterResponse<String> callback) {
        if (isConnected() && callback != null) {
            try {
                ModelQueryCommand modelQueryCommand = new ModelQueryCommand(instruction);

                byte[] sendBytes = modelQueryCommand.getBytes();

                print(sendBytes, new PrinterResponse<byte[]>() {
                    @Override
                    public void onPrinterResponse(byte[] t) {
                        if (t != null) {
                            callback.onPrinterResponse(new String(t));
                        }
                    }
                });
            } catch (IOException e) {
                Logger.error(TAG, e);
            }
        }
    }

    /**
     * The callback gets null when the printer is not connected, when building or sending the query
     * throws, or when the reply is missing or cannot be parsed for this instruction.
     */
    public void getPrinterStatus(final Instruction instruction, int timeout, final PrinterResponse<PrinterState> callback) {
        if (isConnected()) {
            try {
                StatusQueryCommand statusQueryCommand = new StatusQueryCommand(instruction);
                byte[] sendBytes = statusQueryCommand.getBytes();

                print(sendBytes, timeout, new PrinterResponse<byte[]>() {
                    @Override
                    public void onPrinterResponse(byte[] readBytes) {
                        PrinterState statePrinterResponse = StatusQueryCommand.parse(readBytes, instruction);
                        if (readBytes != null && statePrinterResponse != null) {
                            callback.onPrinterResponse(statePrinterResponse);
                        } else {
                            callback.onPrinterResponse(null);
                        }
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
                callback.onPrinterResponse(null);
            }
        } else {
            callback.onPrinterResponse(null);
        }
    }

    /**
     * Needs both a transport and the transport's own connected state. A Printer whose device type
     * was unknown never gets a transport, so it stays false.
     */
    public boolean isConnected() {
        return connection != null && connection.isConnected();
    }

    /**
     * Null or empty content is ignored silently. The bytes are written directly without waiting
     * for a reply, unlike the callback overloads, which go through sendCommand.
     */
    public void print(byte[] content) throws IOException {
        if (content == null || content.length == 0) {
            return;
        }
        if (!isConnected()) {
            throw new IOException("Printer not connected");
        }
        connection.writeBytes(content);
    }

    /**
     * Uses the 500 ms default with no callback. A not-connected IOException is logged, not thrown.
     */
    public void printSelfTestPage(Instruction instruction) {
        try {
            SelfTestCommand selfTestCommand = new SelfTestCommand(instruction);
            byte[] command = selfTestCommand.getBytes();
            print(command, null);
        } catch (IOException e) {
            Logger.error(TAG, e);
        }
    }

    /**
     * Read on each disconnect. A count of 0 or less disables retries even when autoReConnect is
     * true, because the test count > reconnectRetryCount needs at least 1 > 0.
     */
    public void setAutoReConnect(boolean autoReConnect, int reConnectCount) {
        this.autoReconnect = autoReConnect;
        this.autoReconnectCount = reConnectCount;
    }

    public void setPrinterReadDataListener(PrinterReadDataListener l) {
        this.printerReadDataListener = l;
    }

    /**
     * Checks the shared list, not this instance. A match needs the same concrete class and then
     * the same key: mac, Bluetooth address, USB device name, accessory toString, serial path, or
     * IP with port. Two WifiPrinterDevice objects with one IP but ports 9100 and 9101 do not
     * match.
     */
    public boolean isConnected(PrinterDevice printerDevice) {
        for (Printer printer : connectedPrinters) {
            if (printerDevice.getClass() == printer.getPrinterDevice().getClass()) {
                if (printerDevice instanceof MacBluetoothPrinterDevice) {
                    String mac1 = ((MacBluetoothPrinterDevice) printerDevice).getMac();
                    String mac2 = ((MacBluetoothPrinterDevice) printer.getPrinterDevice()).getMac();
                    if (mac1.equals(mac2)) {
                        return true;
                    }
                } else if (printerDevice instanceof BluetoothPrinterDevice) {
                    String mac1 = ((BluetoothPrinterDevice) printerDevice).getBluetoothDevice().getAddress();
                    String mac2 = ((BluetoothPrinterDevice) printer.getPrinterDevice()).getBluetoothDevice().getAddress();
                    if (mac1.equals(mac2)) {
                        return true;
                    }
                } else if (printerDevice instanceof UsbPrinterDevice) {
                    String name1 = ((UsbPrinterDevice) printerDevice).getUsbDevice().getDeviceName();
                    String name2 = ((UsbPrinterDevice) printer.getPrinterDevice()).getUsbDevice().getDeviceName();
                    if (name1.equals(name2)) {
                        return true;
                    }
                } else if (printerDevice instanceof UsbAccessoryPrinterDevice) {
                    String name1 = ((UsbAccessoryPrinterDevice) printerDevice).getUsbAccessory().toString();
                    String name2 = ((UsbAccessoryPrinterDevice) printer.getPrinterDevice()).getUsbAccessory().toString();
                    if (name1.equals(name2)) {
                        return true;
                    }
                } else if (printerDevice instanceof SerialPortPrinterDevice) {
                    String path1 = ((SerialPortPrinterDevice) printerDevice).getPath();
                    String path2 = ((SerialPortPrinterDevice) printer.getPrinterDevice()).getPath();
                    if (path1.equals(path2)) {
                        return true;
                    }
                } else if (printerDevice instanceof WifiPrinterDevice) {
                    WifiPrinterDevice wifiPrinterDevice = (WifiPrinterDevice) printerDevice;

                    String ip1 = wifiPrinterDevice.getIp();
                    String ip2 = ((WifiPrinterDevice) printer.getPrinterDevice()).getIp();

                    int port1 = wifiPrinterDevice.getPort();
                    int port2 = ((WifiPrinterDevice) printer.getPrinterDevice()).getPort();
                    if (ip1.equals(ip2) && port1 == port2) {
                        return true;
                    }
                }
            }
        }
        return false;
    }


    /**
     * @param content  内容
     * @param callback 如果打印机有返回内容，则内容通过参数 byte[] 返回 ( 如果0.5s未返回则为null ), 不需要返回内容则callback请传 null
     */
    public void print(byte[] content, PrinterResponse<byte[]> callback) throws IOException {
        print(content, 500, callback);
    }

    /**
     * @param content  内容
     * @param timeMillis 返回内容等待时间(毫秒)
     * @param callback 如果打印机有返回内容，则内容通过参数 byte[] 返回 ( 如果超出 timeMillis 等待时间则为null ), 不需要返回内容则callback请传 null
     */
    public void print(byte[] content, int timeMillis, PrinterResponse<byte[]> callback) throws IOException {
        print(content, timeMillis, false, callback);
    }

    /**
     * @param content  内容
     * @param timeMillis 返回内容等待时间(毫秒)
     * @param isEnd 本条打印命令是否是这个任务的最后一条命令
     * @param callback 如果打印机有返回内容，则内容通过参数 byte[] 返回 ( 如果超出 timeMillis 等待时间则为null ), 不需要返回内容则callback请传 null
     */
    public void print(byte[] content, int timeMillis, final boolean isEnd, PrinterResponse<byte[]> callback) throws IOException {
        // Empty content reports null to the callback right away and does not throw, even when the
        // printer is not connected.
        if (content == null || content.length == 0) {
            if (callback != null) {
                callback.onPrinterResponse(null);
            }
            return;
        }
        if (!isConnected()) {
            throw new IOException("Printer not connected");
        }
        // The reply window and end flag go with the data, and the connection delivers the reply or
        // null to callback.
        connection.sendCommand(new RawPrintData(content, timeMillis, isEnd), callback);
    }

    /**
     * Sends ESC and TSC model queries in turn, three of each, waiting 550 ms after each, just past
     * the 500 ms default reply window. The first non-null reply is returned. If there is no reply,
     * or the wait is interrupted, the callback gets an empty string after up to 6 × 550 = 3300 ms.
     * When not connected, the callback gets an empty string at once on the caller's thread.
     */
    public void getPrinterModel(PrinterResponse<String> callback) {
        if (isConnected()) {
            ThreadUtil.submitTask(new Runnable() {
                private String model;
                @Override
                public void run() {
                    try {
                        PrinterResponse<byte[]> modelResponse = new PrinterResponse<byte[]>() {
                            @Override
                            public void onPrinterResponse(byte[] t) {
                                if(t != null) {
                                    model = new String(t);
                                }
                            }
                        };

                        ModelQueryCommand tscModelCommand = new ModelQueryCommand(Instruction.TSC);
                        ModelQueryCommand escModelCommand = new ModelQueryCommand(Instruction.ESC);
                        ModelQueryCommand[] commands = {
                                escModelCommand,tscModelCommand,
                                escModelCommand,tscModelCommand,
                                escModelCommand,tscModelCommand};
                        for (ModelQueryCommand command : commands) {
                            connection.sendCommand(command, modelResponse);
                            Thread.sleep(550);
                            if(model != null) {
                                callback.onPrinterResponse(model);
                                return;
                            }
                        }
                    } catch (InterruptedException e) {
                        Logger.error(TAG, e);
                    }
                    callback.onPrinterResponse("");
                }
            });
        } else {
            callback.onPrinterResponse("");
        }
    }

    /**
     * Uses a 500 ms reply window.
     */
    public void getPrinterStatus(Instruction instruction, final PrinterResponse<PrinterState> callback) {
        getPrinterStatus(instruction, 500, callback);
    }

    /**
     * An unusable bitmap returns null before the connection check, so it never throws. A null
     * config is replaced with defaults. Each built command is queued separately without waiting.
     * The return value joins only the bytes queueBytes accepted, so it is shorter than the full
     * job when some commands were refused.
     */
    public byte[] print(Bitmap bitmap, int copies, PrinterConfig printConfig) throws IOException {
        if (bitmap == null || bitmap.isRecycled() || bitmap.getWidth() < 1 || bitmap.getHeight() < 1) {
            return null;
        }
        if (printConfig == null) {
            printConfig = new PrinterConfig();
        }
        if (!isConnected()) {
            throw new IOException("Printer not connected");
        }

        List<Cmd> cmdList = PrintCommandBuilder.buildCommands(printConfig, bitmap, copies);

        ByteArrayOutputStream accepted = new ByteArrayOutputStream();
        for (Cmd cmd : cmdList) {
            byte[] bytes = cmd.getBytes();
            if (connection.queueBytes(bytes)) {
                accepted.write(bytes);
            }
        }
        return accepted.toByteArray();
    }

    /**
     * @param connection 打印机连接管理
     */
    private synchronized void connect(PrinterConnection connection) {
        // Each refusal goes through the internal connect-fail path. The state is not
        // STATE_RE_CONNECTING, so listeners get onPrinterConnectFail.
        if (connection == null) {
            Logger.error("Printer Connection is null.");
            connectionListener.onPrinterConnectFail();
            return;
        }
        if (connection.isConnected()) {
            Logger.info("Printer is already connected, cancel connect.");
            connectionListener.onPrinterConnectFail();
            return;
        }

        // printerDevice is already set, and this Printer is not yet in connectedPrinters, so any
        // match is another live Printer for the same device.
        if (isConnected(printerDevice)) {
            String error = String.format(Locale.US, "This printer (%s) is already connected.", printerDevice.getPrinterName());
            Logger.info(error);
            connectionListener.onPrinterConnectFail();
            return;
        }
        try {
            Logger.debug(TAG, "connect");

            setConnectState(STATE_CONNECTING);

            // The connection is stored before connection.connect(), because the connected callback uses
            // this.connection to install its response listener.
            this.connection = connection;
            // The outcome arrives later through connectionListener callbacks, not through a return
            // value.
            connection.connect();
        } catch (Exception e) {
            Logger.error(TAG, e);
            connectionListener.onPrinterConnectFail();
            setConnectState(STATE_DISCONNECTED);
        }
    }
}

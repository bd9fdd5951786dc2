/*
 * Connects to a printer over TCP at ip and port. It checks the address with parseIpv4, opens the
 * socket on a background task with a 4-second timeout, and hands the socket's streams to the
 * parent's stream-based read and write. After connecting, it starts a task that pings the host
 * every second and disconnects on the first failed ping. Writes made on the main thread run on a
 * background task while the main thread waits for them; the ping task and disconnect share the
 * connected state through isConnected.
 */
package com.prideza.sdk2;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class WifiConnection extends PrinterConnection {
    public static final String TAG = "WifiConnection";
    public String ip;
    public int port;
    public Socket socket;
    public InetAddress address;
    public SocketAddress socketAddress;

    public WifiConnection(Context context, String ip, int port, ConnectionListenerInternal connectionListener) {
        super(context, connectionListener);
        connectType = ConnectType.WIFI;
        this.ip = ip;
        this.port = port;
    }

    @Override
    public void connect() {
        if (TextUtils.isEmpty(ip)) {
            Logger.error(TAG, "ip is null or empty");
            notifyConnectFail();
            return;
        }
        // Addresses that parseIpv4 rejects fail at once, before any background task starts.
        if (!NetUtils.parseIpv4(ip, new byte[4])) {
            Logger.error(TAG, "The IP address is invalid");
            notifyConnectFail();
            return;
        }
        ThreadUtil.submitTask(new Runnable() {

            @Override
            public void run() {
                socket = new Socket();
                try {
                    address = InetAddress.getByName(ip);
                    socketAddress = new InetSocketAddress(address, port);
                    // Waits at most 4000 ms for the TCP connection; a timeout lands in the catch
                    // below, which closes the socket and reports the failure.
                    socket.connect(socketAddress, 4000);
                    inputStream = socket.getInputStream();
                    outputStream = socket.getOutputStream();
                    socket.setKeepAlive(true);
                    // onConnected runs only after both streams are set, and the ping task starts
                    // after it, so the ping loop sees the connection as up.
                    onConnected();
                    startPingThread(address.getHostAddress());
                } catch (Exception e) {
                    Logger.error(TAG, e);
                    try {
                        if (socket != null)
                            socket.close();
                    } catch (IOException ioException) {
                        Logger.error(TAG, ioException);
                    }
                    notifyConnectFail();
                }

            }
        });
    }

    @Override
    public void disconnect() {
        // Cleared before the socket closes, so the reader's failed read doesn't disconnect again.
        connected = false;
        try {
            if (socket != null) {
                socket.close();
                socket = null;
            }
        } catch (IOException e) {
            Logger.error(TAG, e);
        }
        // The parent's disconnect runs only after the socket is closed.
        super.disconnect();

    }

    @Override
    public void writeBytes(byte[] data) throws IOException {
        writeRange(data, 0, data.length);
    }

    @Override
    public void writeRange(final byte[] data, final int offset, final int count) throws IOException {
        // The main thread is detected by comparing thread IDs. Android forbids network I/O there,
        // so the write runs on a background task and the main thread blocks on future.get; the
        // task's Boolean result is ignored. A failure in the task comes back as an
        // ExecutionException and is rethrown as an IOException.
        if (Thread.currentThread().getId() == Looper.getMainLooper().getThread().getId()) {
            Future<Boolean> future = ThreadUtil.submitTask(new Callable<Boolean>() {
                @Override
                public Boolean call() throws IOException {
                    writeRangeSuper(data, offset, count);
                    return isConnected();
                }
            });
            try {
                future.get();
            } catch (ExecutionException | InterruptedException e) {
                e.printStackTrace();
                throw new IOException(e.getMessage());
            }

        } else {
            super.writeRange(data, offset, count);
        }
    }

    /**
     * Needed because super inside the anonymous Callable refers to the Callable's superclass, not
     * to PrinterConnection.
     */
    private void writeRangeSuper(byte[] data, int offset, int count) throws IOException {
        super.writeRange(data, offset, count);
    }

    public final void startPingThread(final String pingIp) {
        ThreadUtil.submitTask(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        // The connection is checked after each sleep, so the loop ends within
                        // about a second of a disconnect.
                        Thread.sleep(1000); //1 second
                        if (!isConnected()) {
                            break;
                        }
                        final boolean pingResult = NetUtils.ping(pingIp);
                        if (!pingResult) {
                            Logger.warn("Failed to ping ip: " + pingIp);
                            // Rechecked because a ping can take a while, and another path may have
                            // disconnected in the meantime.
                            if (isConnected()) {
                                disconnect();
                            }
                            break;
                        }
                    }
                    Logger.debug("Stop ping thread.");
                } catch (InterruptedException e) {
                    // Interruption ends the loop without disconnecting.
                    Logger.error(TAG, e);
                    Logger.debug("Stop ping thread.");
                }
            }
        });
    }
}

package com.prideza.sdk2;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

/**
 * Sends UDP datagrams and optionally listens on one local port, passing each datagram to a
 * listener.
 */
public class UdpPrinterConnection {
    public DatagramSocket socket;
    public PrinterResponse listener;

    public int port;

    public synchronized void writeBytes(String host, int port, byte[] data, int position, int length) throws IOException {
        DatagramPacket packet = new DatagramPacket(data, position, length, InetAddress.getByName(host), port);
        // If the listening socket is open, data is sent from it. Otherwise a temporary socket
        // sends once and is closed.
        DatagramSocket current = socket;
        if (current != null) {
            current.send(packet);
        } else {
            try (DatagramSocket temp = new DatagramSocket()) {
                temp.send(packet);
            }
        }
        // The log decodes the whole data array, not only the sent range.
        Logger.log(String.format("udp write %d bytes: %s", length, new String(data)));
    }

    public synchronized void write(String host, int port, byte[] data) throws IOException {
        writeBytes(host, port, data, 0, data.length);
    }

    public void open(int port, PrinterResponse listener) {
        // Reopening the same port while listening does nothing and keeps the old listener.
        if (this.port == port && socket != null) {
            return;
        }

        if (this.port != port) {
            close();
        }
        Logger.log("open udp monitor --> " + port);
        this.port = port;
        this.listener = listener;

        // The socket is created on the pool thread, so socket may still be null right after open
        // returns.
        ThreadUtil.submitTask(new Runnable() {
            @Override
            public void run() {
                // This thread's own socket: a later open may have replaced the shared field.
                DatagramSocket own = null;
                try {
                    socket = own = new DatagramSocket(port);
                    // The buffer is 1024 bytes; longer datagrams are cut to that size. A close()
                    // that came before the socket was made has cleared the listener, so it stops.
                    DatagramPacket packet = new DatagramPacket(new byte[1024], 0, 1024);
                    while (socket == own && UdpPrinterConnection.this.listener != null) {
                        own.receive(packet);
                        byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
                        Logger.log(String.format("udp read %d bytes from [%s:%d]: %s", data.length, packet.getAddress().getHostAddress(), packet.getPort(), new String(data)));
                        if (UdpPrinterConnection.this.listener != null) {
                            UdpPrinterConnection.this.listener.onPrinterResponse(data);
                        }
                    }
                } catch (IOException e) {
                    // close() closes the socket and nulls it, which makes receive throw. The trace
                    // is printed only when the socket was not closed that way.
                    if (socket != null) {
                        e.printStackTrace();
                    }
                } finally {
                    if (own != null) {
                        own.close();
                        if (socket == own) {
                            socket = null;
                        }
                    }
                }
            }
        });
    }

    /**
     * The listener is cleared first so no callback reaches the caller after closing.
     */
    public void close() {
        Logger.log("close udp monitor --> " + port);
        listener = null;
        DatagramSocket current = socket;
        if (current != null) {
            current.close();
            socket = null;
        }
    }

}

package com.prideza.standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

/**
 * Stand-in for a label printer, used by examples and tests on loopback. A TCP server (port 9100 by
 * default) takes one client after another, records every byte it receives and writes back what
 * StandInReplies answers to each chunk (status and model queries). start() also starts the UDP
 * responder that answers searches on port 3000. Standalone (for socat or manual runs):
 * java com.prideza.standin.StandInPrinter [tcpPort]
 */
public class StandInPrinter {
    public static final int TCP_PORT = 9100;
    public static final int UDP_PORT = 3000;
    public static final String MAC = "02:00:00:00:00:01";

    private final int tcpPort;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private volatile ServerSocket server;
    private volatile Socket client;
    private volatile int clients;
    private StandInUdpResponder udp;
    /** Where each received chunk is printed as hex, or null. */
    public PrintStream log;

    public StandInPrinter() {
        this(TCP_PORT);
    }

    public StandInPrinter(int tcpPort) {
        this.tcpPort = tcpPort;
    }

    public synchronized void start() throws IOException {
        ServerSocket s = new ServerSocket();
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), tcpPort));
        server = s;
        try {
            udp = new StandInUdpResponder(UDP_PORT, MAC, "127.0.0.1", tcpPort);
            udp.start();
        } catch (Exception e) {
            udp = null;
            System.err.println("stand-in printer: UDP responder not started: " + e);
        }
        Thread t = new Thread(() -> serve(s), "stand-in-printer");
        t.setDaemon(true);
        t.start();
    }

    public synchronized void stop() {
        try {
            server.close();
            dropClient();
        } catch (IOException ignored) {
        }
        if (udp != null) {
            udp.stop();
            udp = null;
        }
    }

    /** The UDP side, or null when it could not start. */
    public StandInUdpResponder udp() {
        return udp;
    }

    private void serve(ServerSocket s) {
        while (!s.isClosed()) {
            try (Socket c = s.accept()) {
                client = c;
                clients++;
                InputStream in = c.getInputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    byte[] chunk = Arrays.copyOf(buffer, n);
                    synchronized (received) {
                        received.write(chunk, 0, n);
                        received.notifyAll();
                    }
                    if (log != null) {
                        StringBuilder hex = new StringBuilder();
                        for (byte b : chunk) hex.append(String.format("%02X ", b));
                        log.println("received " + n + " bytes: " + hex);
                    }
                    byte[] answer = StandInReplies.answer(chunk);
                    if (answer != null) {
                        send(answer);
                    }
                }
            } catch (IOException e) {
                // The client left or the server closed; take the next client.
            } finally {
                client = null;
            }
        }
    }

    /** How many clients were accepted since start. */
    public int clients() {
        return clients;
    }

    /** Everything the TCP side received, from every client, in order. */
    public byte[] received() {
        synchronized (received) {
            return received.toByteArray();
        }
    }

    public void reset() {
        synchronized (received) {
            received.reset();
        }
    }

    /** Waits until at least n bytes were received in all; false after ms without them. */
    public boolean awaitReceived(int n, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        synchronized (received) {
            while (received.size() < n) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                received.wait(left);
            }
        }
        return true;
    }

    /** Sends bytes to the connected client, waiting up to 2 s for one to be accepted. */
    public void send(byte[] bytes) throws IOException {
        Socket c = awaitClient();
        if (c == null) {
            throw new IOException("no client connected");
        }
        synchronized (c) {
            OutputStream out = c.getOutputStream();
            out.write(bytes);
            out.flush();
        }
    }

    /** Drops the client with a reset, as a printer switched off mid-job; the next one is taken. */
    public void dropClient() throws IOException {
        Socket c = client;
        if (c != null) {
            c.setSoLinger(true, 0);
            c.close();
        }
    }

    private Socket awaitClient() {
        long end = System.currentTimeMillis() + 2000;
        while (client == null && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return null;
            }
        }
        return client;
    }

    public static void main(String[] args) throws Exception {
        StandInPrinter printer = new StandInPrinter(args.length > 0 ? Integer.parseInt(args[0]) : TCP_PORT);
        printer.log = System.out;
        printer.start();
        System.out.println("stand-in printer on 127.0.0.1:" + printer.tcpPort + " (Ctrl-C to stop)");
        Thread.sleep(Long.MAX_VALUE);
    }
}

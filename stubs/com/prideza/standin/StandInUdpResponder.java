package com.prideza.standin;

import com.prideza.sdk2.NetworkPacket;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the UDP side of a label printer: listens on 127.0.0.1 only (port 3000 as the SDK
 * sends to), answers a search packet to its sender with the printer's description, and records
 * the set-up packets (NetworkPacket layout) addressed to its MAC or to every printer.
 */
public class StandInUdpResponder {
    private final int port;
    private final String mac;
    private final String ip;
    private final int tcpPort;
    private final List<byte[]> packets = new ArrayList<>();
    private volatile DatagramSocket socket;
    private Thread thread;

    public StandInUdpResponder(int port, String mac, String ip, int tcpPort) {
        this.port = port;
        this.mac = mac;
        this.ip = ip;
        this.tcpPort = tcpPort;
    }

    public synchronized void start() throws IOException {
        final DatagramSocket s = new DatagramSocket(null);
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        socket = s;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                serve(s);
            }
        }, "stand-in-udp");
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized void stop() {
        DatagramSocket s = socket;
        socket = null;
        if (s != null) {
            s.close();
            try {
                thread.join(1000);
            } catch (InterruptedException ignored) {
            }
        }
    }

    /**
     * The set-up packets received so far, raw, in arrival order.
     */
    public List<byte[]> packets() {
        synchronized (packets) {
            return new ArrayList<>(packets);
        }
    }

    /**
     * The description the search reply carries as "key=value" lines; the MAC is in its header.
     */
    private String description() {
        return "ip=" + ip + "\nport=" + tcpPort + "\nname=Stand-in " + ip + "\nnetmask=255.255.255.0"
                + "\ndhcp=0\ndhcpTimeout=0\nversion=1.0\nsn=SN0001\nmfc=Stand-in";
    }

    private void serve(DatagramSocket s) {
        byte[] buffer = new byte[2048];
        while (!s.isClosed()) {
            DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
            try {
                s.receive(datagram);
            } catch (IOException e) {
                return;
            }
            byte[] data = Arrays.copyOf(datagram.getData(), datagram.getLength());
            NetworkPacket packet = NetworkPacket.parse(data);
            if (packet == null || !(packet.getMac().equalsIgnoreCase(mac) || packet.getMac().equals(NetworkPacket.ANY_MAC))) {
                continue;
            }
            if (packet.getCommand() == NetworkPacket.SEARCH) {
                byte[] reply = new NetworkPacket(NetworkPacket.SEARCH, mac, description().getBytes(StandardCharsets.UTF_8)).getBytes();
                try {
                    s.send(new DatagramPacket(reply, reply.length, datagram.getSocketAddress()));
                } catch (IOException e) {
                    System.err.println("stand-in printer: search reply not sent: " + e);
                }
            } else {
                synchronized (packets) {
                    packets.add(data);
                }
            }
        }
    }
}

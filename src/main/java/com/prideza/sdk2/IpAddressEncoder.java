package com.prideza.sdk2;

/**
 * The set-up commands sent over a TCP connection to port 9100. They take the layout of
 * NetworkPacket addressed to every printer, since the connection already selects one.
 */
public abstract class IpAddressEncoder {

    public static byte[] encodeIp(String ip) {
        return new IpAddressPacket(null, ip).getBytes();
    }

    public static byte[] encodeGateway(String gateway) {
        return new GatewayPacket(null, gateway).getBytes();
    }

    public static byte[] encodeNetmask(String netmask) {
        return new NetmaskPacket(null, netmask).getBytes();
    }
}

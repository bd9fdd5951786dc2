package com.prideza.sdk2;

/**
 * Sets the ip of the printer whose MAC is given; sent by UDP to port 3000.
 */
public class IpAddressPacket extends NetworkPacket {
    public IpAddressPacket(String mac, String ip) {
        super(IP_ADDRESS, mac, ipv4(ip));
    }
}

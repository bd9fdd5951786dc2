package com.prideza.sdk2;

/**
 * Sets the netmask of the printer whose MAC is given; sent by UDP to port 3000.
 */
public class NetmaskPacket extends NetworkPacket {
    public NetmaskPacket(String mac, String netmask) {
        super(NETMASK, mac, ipv4(netmask));
    }
}

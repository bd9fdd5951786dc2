package com.prideza.sdk2;

/**
 * Sets how long the printer whose MAC is given waits for a DHCP server (one byte).
 */
public class DhcpTimeoutPacket extends NetworkPacket {
    public DhcpTimeoutPacket(String mac, byte timeout) {
        super(DHCP_TIMEOUT, mac, new byte[]{timeout});
    }
}

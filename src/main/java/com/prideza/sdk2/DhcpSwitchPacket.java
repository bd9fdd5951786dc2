package com.prideza.sdk2;

/**
 * Turns DHCP on (value 1) or off (value 0) on the printer whose MAC is given.
 */
public class DhcpSwitchPacket extends NetworkPacket {
    public DhcpSwitchPacket(String mac, boolean enable) {
        super(DHCP_SWITCH, mac, new byte[]{(byte) (enable ? 1 : 0)});
    }
}

package com.prideza.sdk2;

/**
 * Sets the gateway of the printer whose MAC is given; sent by UDP to port 3000.
 */
public class GatewayPacket extends NetworkPacket {
    public GatewayPacket(String mac, String gateway) {
        super(GATEWAY, mac, ipv4(gateway));
    }
}

package com.prideza.sdk2;

/**
 * Restarts the printer whose MAC is given, so the settings sent before take effect.
 */
public class RebootPacket extends NetworkPacket {
    public RebootPacket(String mac) {
        super(REBOOT, mac, new byte[0]);
    }
}

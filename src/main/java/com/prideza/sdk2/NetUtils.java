package com.prideza.sdk2;

import java.io.IOException;
import java.net.InetAddress;

/**
 * IPv4 parsing and reachability checks.
 */
public abstract class NetUtils {
    private static final int PING_TIMEOUT = 2000;

    /**
     * Accepts only a dotted quad of decimal numbers 0-255, e.g. "192.168.1.10", and writes its
     * four bytes into out. Anything else returns false.
     */
    public static boolean parseIpv4(String ip, byte[] out) {
        if (ip == null || out == null || out.length < 4) {
            return false;
        }
        String[] parts = ip.split("\\.", -1);
        if (parts.length != 4) {
            return false;
        }
        byte[] bytes = new byte[4];
        for (int i = 0; i < 4; i++) {
            String part = parts[i];
            if (part.isEmpty() || part.length() > 3) {
                return false;
            }
            int value = 0;
            for (int k = 0; k < part.length(); k++) {
                char c = part.charAt(k);
                if (c < '0' || c > '9') {
                    return false;
                }
                value = value * 10 + (c - '0');
            }
            if (value > 255) {
                return false;
            }
            bytes[i] = (byte) value;
        }
        System.arraycopy(bytes, 0, out, 0, 4);
        return true;
    }

    /**
     * True when the host answers within two seconds. Runs blocking, so call it off the main
     * thread.
     */
    public static boolean ping(String ip) {
        try {
            return InetAddress.getByName(ip).isReachable(PING_TIMEOUT);
        } catch (IOException e) {
            Logger.error("NetUtils", e);
            return false;
        }
    }
}

/*
 * Formats bytes as uppercase hex text, two digits and a space per byte.
 */
package com.prideza.gpsnap.flutter.fota.utils;

public final class HexUtils {
    private static final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();

    public static String bytesToHex(byte[] bytes) {
        // Trailing space included: {0x0A, 0xFF} gives "0A FF ".
        char[] hexChars = new char[bytes.length * 3];
        for (int j = 0; j < bytes.length; j++) {
            // Masking keeps negative bytes such as -1 from indexing below zero.
            int v = bytes[j] & 0xFF;
            hexChars[j * 3] = HEX_ARRAY[v >>> 4];
            hexChars[j * 3 + 1] = HEX_ARRAY[v & 0x0F];
            hexChars[j * 3 + 2] = ' ';
        }
        return new String(hexChars);
    }
}

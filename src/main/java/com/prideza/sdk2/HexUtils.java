/*
 * Turns bytes into hexadecimal text, two characters per byte with the high nibble first, taking
 * digits from an uppercase table or a lowercase one; null or empty input gives an empty string.
 */
package com.prideza.sdk2;

public abstract class HexUtils {
    public static final char[] HEX_DIGITS;
    public static final char[] HEX_DIGITS_ALT;

    static {
        HEX_DIGITS = "0123456789ABCDEF".toCharArray();
        HEX_DIGITS_ALT = "0123456789abcdef".toCharArray();
    }

    public static String byteToHex(byte b) {
        // Masking with 0xff before the unsigned shift keeps a negative byte's sign bits out of the
        // index; for example (byte) 0xA5 gives index 10 then 5, so "A5".
        char[] hex = {HEX_DIGITS[(b & 0xff) >>> 4], HEX_DIGITS[b & 0xf]};
        return new String(hex);
    }

    public static String bytesToHex(byte[] data) {
        if (data == null || data.length == 0) {
            return "";
        }
        int dataLen = data.length;
        char[] hexData = new char[dataLen * 2];
        for (int i = 0; i < dataLen; i++) {
            hexData[i * 2] = HEX_DIGITS[(data[i] & 0xff) >>> 4];
            hexData[i * 2 + 1] = HEX_DIGITS[data[i] & 0xf];
        }
        return new String(hexData);
    }

    /**
     * upperCase true gives the same output as bytesToHex; false picks HEX_DIGITS_ALT, so byte 0xA5
     * gives "a5".
     */
    public static String bytesToHexCase(byte[] data, boolean upperCase) {
        if (data == null || data.length == 0) {
            return "";
        }
        int dataLen = data.length;
        char[] hexData = new char[dataLen * 2];
        for (int i = 0; i < dataLen; i++) {
            if (upperCase) {
                hexData[i * 2] = HEX_DIGITS[(data[i] & 0xff) >>> 4];
                hexData[i * 2 + 1] = HEX_DIGITS[data[i] & 0xf];
            } else {
                hexData[i * 2] = HEX_DIGITS_ALT[(data[i] & 0xff) >>> 4];
                hexData[i * 2 + 1] = HEX_DIGITS_ALT[data[i] & 0xf];
            }
        }
        return new String(hexData);
    }
}

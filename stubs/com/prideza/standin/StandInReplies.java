package com.prideza.standin;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Part of the stand-in label printer: its replies to the status and model queries the SDK
 * sends, in each language, in that language's published reply format, always reporting a
 * ready printer named MODEL. StandInPrinter calls answer() for every TCP chunk it receives and
 * writes back any non-null result; a query is recognised at the start of a chunk.
 */
public final class StandInReplies {
    public static final String MODEL = "StandIn LP-1";
    private static final char STX = 2;
    private static final char ETX = 3;

    private StandInReplies() {
    }

    public static byte[] answer(byte[] chunk) {
        if (chunk == null || chunk.length < 2) {
            return null;
        }
        String s = new String(chunk, StandardCharsets.ISO_8859_1);
        if (s.startsWith("\u0010\u0004")) {
            // ESC/POS DLE EOT n, possibly several: one status byte each, bits 1 and 4 fixed
            int n = 0;
            for (int i = 0; s.startsWith("\u0010\u0004", i); i += 3) {
                n++;
            }
            byte[] reply = new byte[n];
            Arrays.fill(reply, (byte) 0x12);
            return reply;
        }
        if (s.startsWith("\u001b!?") || s.startsWith("\u001bh")) {
            // TSPL ESC ! ? and CPCL ESC h: one status byte, 0 when ready
            return new byte[]{0};
        }
        if (s.startsWith("~HS")) {
            // ZPL host status: three STX..ETX CR LF strings
            return ascii(STX + "030,0,0,0240,000,0,0,0,000,0,0,0" + ETX + "\r\n"
                    + STX + "001,0,0,0,0,2,4,0,00000000,1,000" + ETX + "\r\n"
                    + STX + "1234,0" + ETX + "\r\n");
        }
        if (s.startsWith("\u001dI")) {
            // ESC/POS GS I n (n = 65..69 text): header 0x5F, the text, NUL
            return ascii("_" + MODEL + "\u0000");
        }
        if (s.startsWith("~!T")) {
            return ascii(MODEL + "\r");
        }
        if (s.startsWith("! U1 getvar \"device.product_name\"")) {
            return ascii("\"" + MODEL + "\"");
        }
        if (s.startsWith("~HI")) {
            // ZPL host identification: model, firmware, dots per mm, memory, options
            return ascii(STX + MODEL + ",V1.0.0,8,8192KB" + ETX + "\r\n");
        }
        return null;
    }

    private static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }
}

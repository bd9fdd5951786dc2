package com.prideza.sdk2;

import com.prideza.sdk2.command.Cmd;
import com.prideza.sdk2.model.Instruction;
import com.prideza.sdk2.model.PrinterState;

import java.nio.charset.StandardCharsets;

/**
 * The status query of each language, and the parser of its reply.
 * ESC: DLE EOT 1, 2 and 4 (one status byte each); TSPL: ESC ! ? (one byte); CPCL: ESC h (one
 * byte); ZPL: ~HS (three STX..ETX strings).
 */
public class StatusQueryCommand extends Cmd {

    public StatusQueryCommand(Instruction instruction) {
        switch (instruction) {
            case ESC:
                addData(new byte[]{0x10, 0x04, 0x01, 0x10, 0x04, 0x02, 0x10, 0x04, 0x04});
                break;
            case TSC:
                addData(new byte[]{0x1b, '!', '?'});
                break;
            case CPCL:
                addData(new byte[]{0x1b, 'h'});
                break;
            case ZPL:
                addData("~HS\r\n".getBytes(StandardCharsets.US_ASCII));
                break;
        }
    }

    /**
     * Returns null for a missing reply or one that is not the language's status format.
     */
    public static PrinterState parse(byte[] reply, Instruction instruction) {
        if (reply == null || reply.length == 0 || instruction == null) {
            return null;
        }
        switch (instruction) {
            case ESC: {
                // each byte has bits 1 and 4 set and bits 0 and 7 clear
                if (reply.length != 3) {
                    return null;
                }
                for (byte b : reply) {
                    if ((b & 0x93) != 0x12) {
                        return null;
                    }
                }
                boolean offline = (reply[0] & 0x08) != 0;
                boolean coverOpen = (reply[1] & 0x04) != 0;
                boolean paperOut = (reply[1] & 0x20) != 0 || (reply[2] & 0x60) != 0;
                boolean error = (reply[1] & 0x40) != 0;
                return new PrinterState(paperOut, coverOpen, false, offline, error);
            }
            case TSC: {
                if (reply.length != 1) {
                    return null;
                }
                int b = reply[0];
                // 0x01 head open, 0x02 paper jam, 0x04 paper out, 0x08 ribbon out, 0x10 pause,
                // 0x20 printing, 0x40 cover open, 0x80 other error
                return new PrinterState((b & 0x04) != 0, (b & 0x41) != 0, (b & 0x20) != 0,
                        (b & 0x10) != 0, (b & 0x8a) != 0);
            }
            case CPCL: {
                if (reply.length != 1) {
                    return null;
                }
                int b = reply[0];
                // 0x01 busy, 0x02 paper out, 0x04 latch open, 0x08 battery low
                return new PrinterState((b & 0x02) != 0, (b & 0x04) != 0, (b & 0x01) != 0, false, false);
            }
            case ZPL: {
                String[] parts = new String(reply, StandardCharsets.US_ASCII).split("\u0002");
                if (parts.length < 3) {
                    return null;
                }
                String[] s1 = parts[1].split("\u0003")[0].split(",");
                String[] s2 = parts[2].split("\u0003")[0].split(",");
                if (s1.length < 12 || s2.length < 11) {
                    return null;
                }
                try {
                    boolean busy = Integer.parseInt(s1[4].trim()) > 0 || Long.parseLong(s2[8].trim()) > 0;
                    return new PrinterState(one(s1[1]), one(s2[2]), busy, one(s1[2]),
                            one(s2[3]) || one(s1[9]) || one(s1[10]) || one(s1[11]));
                } catch (NumberFormatException e) {
                    return null;
                }
            }
        }
        return null;
    }

    private static boolean one(String flag) {
        return "1".equals(flag.trim());
    }
}

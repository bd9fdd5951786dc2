package com.prideza.sdk2.command;

import android.graphics.Bitmap;

import com.prideza.fimage.FImage;
import com.prideza.sdk2.BitmapUtils;
import com.prideza.sdk2.ByteWriter;
import com.prideza.sdk2.HexUtils;
import com.prideza.sdk2.command.zpl.BitmapDataFormat;
import com.prideza.sdk2.command.zpl.LengthUnit;
import com.prideza.sdk2.command.zpl.PaperType;
import com.prideza.sdk2.command.zpl.PrintMode;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * One ZPL II label format: the commands added here, sent between ^XA and ^XZ.
 */
public class Zpl extends Cmd {

    private Zpl add(String command) {
        addData(command.getBytes(StandardCharsets.US_ASCII));
        return this;
    }

    private static String yesNo(boolean b) {
        return b ? "Y" : "N";
    }

    @Override
    public byte[] getBytes() {
        return new ByteWriter(1024).writeBytes("^XA".getBytes(StandardCharsets.US_ASCII))
                .writeBytes(super.getBytes())
                .writeBytes("^XZ\r\n".getBytes(StandardCharsets.US_ASCII)).toByteArray();
    }

    /** ^CD: the parameter delimiter. */
    public Zpl setCommandFormatDelimiter(byte delimiter) {
        return add("^CD" + (char) delimiter);
    }

    /** ^MC: clear the image buffer after printing. */
    public Zpl setCleanUpAfterPrint(boolean clean) {
        return add("^MC" + yesNo(clean));
    }

    /** ^CV: bar code data validation. */
    public Zpl setCodeValidation(boolean validate) {
        return add("^CV" + yesNo(validate));
    }

    /** ^CF: default font, height and width in dots. */
    public Zpl setDefaultFont(char font, int height, int width) {
        return add("^CF" + font + "," + height + "," + width);
    }

    /** ^PM: mirror image of the label. */
    public Zpl setHorizontalMirror(boolean mirror) {
        return add("^PM" + yesNo(mirror));
    }

    /** ^PO: print orientation, inverted (upside down) or normal. */
    public Zpl setVerticalReverse(boolean reverse) {
        return add("^PO" + (reverse ? "I" : "N"));
    }

    /** ^MU: units of the following commands. */
    public Zpl setGlobalLengthUnit(LengthUnit unit) {
        return add("^MU" + unit.getValue());
    }

    /** ^PW print width and ^LL label length. */
    public Zpl setSize(int width, int height) {
        return add("^PW" + width + "^LL" + height);
    }

    /** ~SD: darkness 00 to 30. */
    public Zpl setDensity(int density) {
        return add(String.format(Locale.US, "~SD%02d", density));
    }

    /** ^LH: label home. */
    public Zpl setOffset(int x, int y) {
        return add("^LH" + x + "," + y);
    }

    /** ^PR: print speed. */
    public Zpl setSpeed(int speed) {
        return add("^PR" + speed);
    }

    /** ^MT: media type. */
    public Zpl setPrintMode(PrintMode mode) {
        return add("^MT" + mode.getValue());
    }

    /** ^MMT in tear mode; other modes keep the printer's own post-print action. */
    public Zpl setTearMode(boolean tear) {
        return tear ? add("^MMT") : this;
    }

    /** ~TA: tear-off position adjustment in dots. */
    public Zpl setTearOffset(int offset) {
        return add(String.format(Locale.US, "~TA%03d", offset));
    }

    /**
     * ^MN: media tracking. The gap or mark length is sensed by the printer, so the value is not
     * sent.
     */
    public Zpl setPaperType(PaperType type, int value) {
        return add("^MN" + type.getValue());
    }

    /** ^MF: feed to the next black mark at power-up and after the head is closed. */
    public Zpl setFeedToBlackLineAfterPrint() {
        return add("^MFF,F");
    }

    /** ^FO: field origin. */
    public Zpl moveTo(int x, int y) {
        return add("^FO" + x + "," + y);
    }

    /**
     * ^GFA,bytes,bytes,rowBytes,data^FS: the image at the field origin, dark dots as 1 bits,
     * in hex, or in ZPL's ASCII compression with COMPRESS.
     */
    public Zpl addBitmap(Bitmap bitmap, BitmapDataFormat format, boolean dither) {
        int rowBytes = (bitmap.getWidth() + 7) / 8;
        byte[] data = BitmapUtils.packBits(FImage.threshold(bitmap, 0F, 1.0F, dither), false);
        String hex = HexUtils.bytesToHex(data);
        String body = format == BitmapDataFormat.COMPRESS ? compress(hex, rowBytes * 2) : hex;
        return add("^GFA," + data.length + "," + data.length + "," + rowBytes + "," + body + "^FS");
    }

    /** ^PQ: label count. */
    public Zpl setPrintCount(int count) {
        return add("^PQ" + count);
    }

    /**
     * ZPL's ASCII compression: ':' repeats the previous row, ',' fills the rest of a row with
     * 0 and '!' with 1; a run of one hex digit is written as its count (G..Y = 1..19,
     * g..z = 20..400) and the digit.
     */
    static String compress(String hex, int rowChars) {
        StringBuilder out = new StringBuilder();
        String previous = null;
        for (int start = 0; start < hex.length(); start += rowChars) {
            String row = hex.substring(start, start + rowChars);
            if (row.equals(previous)) {
                out.append(':');
                continue;
            }
            previous = row;
            int end = row.length();
            char fill = 0;
            char last = row.charAt(end - 1);
            if (last == '0' || last == 'F') {
                while (end > 0 && row.charAt(end - 1) == last) {
                    end--;
                }
                fill = last == '0' ? ',' : '!';
            }
            for (int i = 0; i < end; ) {
                char c = row.charAt(i);
                int run = 1;
                while (i + run < end && row.charAt(i + run) == c) {
                    run++;
                }
                i += run;
                if (run > 1) {
                    for (; run > 400; run -= 400) {
                        out.append('z');
                    }
                    if (run >= 20) {
                        out.append((char) ('f' + run / 20));
                    }
                    if (run % 20 > 0) {
                        out.append((char) ('F' + run % 20));
                    }
                }
                out.append(c);
            }
            if (fill != 0) {
                out.append(fill);
            }
        }
        return out.toString();
    }
}

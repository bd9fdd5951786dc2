/*
 * Builds TSPL label jobs as command text added to the Cmd's data. Each add method writes one line
 * ending in CRLF, encoded as GBK. addBitmap scales the image, turns it into packed 1-bit rows and
 * optionally deflates them before writing the binary data between its text header and CRLF.
 */
package com.prideza.sdk2.command;

import android.graphics.Bitmap;

import com.prideza.fimage.FImage;
import com.prideza.sdk2.BitmapUtils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.zip.Deflater;

/**
 * TSPL label commands. Sizes and gaps are in mm, positions in dots.
 */
public class Tspl extends Cmd {
    /**
     * Every command string, including any non-ASCII label text, is sent as GBK bytes.
     */
    private static final Charset CHARSET = Charset.forName("GBK");

    /** BITMAP modes; the compressed one sends the rows zlib-deflated, preceded by their length. */
    public enum BITMAP_MODE {
        OVERWRITE(0), OR(1), XOR(2), OVERWRITE_COMPRESS(3);
        private final int value;

        BITMAP_MODE(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public void addData(String text) {
        // A null or empty string adds nothing.
        if (text != null && !text.isEmpty()) {
            addData(text.getBytes(CHARSET));
        }
    }

    public void addSize(int width, int height) {
        addData("SIZE " + width + " mm," + height + " mm\r\n");
    }

    public void addCls() {
        addData("CLS\r\n");
    }

    public void addGap(int gap) {
        addData("GAP " + gap + " mm,0 mm\r\n");
    }

    public void addBlineGap(int height) {
        addData("BLINE " + height + " mm,0 mm\r\n");
    }

    public void addReference(int x, int y) {
        addData("REFERENCE " + x + "," + y + "\r\n");
    }

    public void addSound(int level, int interval) {
        addData("SOUND " + level + "," + interval + "\r\n");
    }

    public void addPrint(int sets) {
        addData("PRINT " + sets + "\r\n");
    }

    /**
     * BITMAP x,y,widthBytes,height,mode,data: the image scaled to width dots (height in
     * proportion); in TSPL a 0 bit prints.
     */
    public void addBitmap(int x, int y, Bitmap bitmap, int width, BITMAP_MODE mode, boolean dither) {
        // Keeps the aspect ratio, e.g. a 400x300 bitmap at width 200 gives round(300*200/400) =
        // 150 rows; Math.max keeps at least one row.
        int height = Math.max(1, Math.round(bitmap.getHeight() * (float) width / bitmap.getWidth()));
        Bitmap scaled = BitmapUtils.scaleBitmap(bitmap, width, height);
        byte[] data = BitmapUtils.packBits(FImage.threshold(scaled, 0F, 1.0F, dither), true);
        // widthBytes rounds up, e.g. width 203 dots gives 26 bytes per row.
        String head = "BITMAP " + x + "," + y + "," + (width + 7) / 8 + "," + height + "," + mode.getValue() + ",";
        if (mode == BITMAP_MODE.OVERWRITE_COMPRESS) {
            // Only the compressed mode adds a length field, so the printer knows how many deflated
            // bytes follow the comma.
            data = deflate(data);
            head += data.length + ",";
        }
        addData(head);
        addData(data);
        addData("\r\n");
    }

    private static byte[] deflate(byte[] data) {
        Deflater deflater = new Deflater();
        deflater.setInput(data);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // finish() must come first so that finished() can turn true; each pass copies up to 4096
        // compressed bytes until all are out.
        while (!deflater.finished()) {
            out.write(buf, 0, deflater.deflate(buf));
        }
        // Releases the deflater's native memory once the output is collected.
        deflater.end();
        return out.toByteArray();
    }
}

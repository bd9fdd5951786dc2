package com.prideza.sdk2.command;

import android.graphics.Bitmap;

import com.prideza.fimage.FImage;
import com.prideza.sdk2.BitmapUtils;

/**
 * ESC/POS commands for receipt and label printers in standard mode.
 */
public class EscCommand extends Cmd {

    public enum JUSTIFICATION {
        LEFT(0), CENTER(1), RIGHT(2);
        private final int value;

        JUSTIFICATION(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /** ESC @ */
    public void addInitializePrinter() {
        addData(new byte[]{0x1b, 0x40});
    }

    /** ESC a n */
    public void addSelectJustification(JUSTIFICATION justification) {
        addData(new byte[]{0x1b, 0x61, (byte) justification.getValue()});
    }

    /** LF */
    public void addPrintAndLineFeed() {
        addData((byte) 0x0a);
    }

    /**
     * GS v 0 raster image, scaled to width dots (height kept in proportion); dark dots print.
     */
    public void addBitmap(Bitmap bitmap, int width, boolean dither) {
        int height = Math.max(1, Math.round(bitmap.getHeight() * (float) width / bitmap.getWidth()));
        Bitmap scaled = BitmapUtils.scaleBitmap(bitmap, width, height);
        byte[] data = BitmapUtils.packBits(FImage.threshold(scaled, 0F, 1.0F, dither), false);
        int rowBytes = (width + 7) / 8;
        addData(new byte[]{0x1d, 0x76, 0x30, 0x00,
                (byte) rowBytes, (byte) (rowBytes >> 8), (byte) height, (byte) (height >> 8)});
        addData(data);
    }

    /** GS V 66 n: feeds n dots past the cut position, then cuts. */
    public void addCutAndFeedPaper(byte length) {
        addData(new byte[]{0x1d, 0x56, 0x42, length});
    }

    /** ESC B n t: beeps n times, each t x 50 ms. */
    public void addSound(byte times, byte duration) {
        addData(new byte[]{0x1b, 0x42, times, duration});
    }
}

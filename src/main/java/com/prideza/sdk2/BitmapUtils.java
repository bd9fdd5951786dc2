package com.prideza.sdk2;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Scaling and 1-bit packing of bitmaps for the printer commands.
 */
public abstract class BitmapUtils {

    /**
     * Scales to exactly width x height dots; an immutable bitmap already that size is
     * returned as it is, a mutable one as a copy.
     */
    public static Bitmap resize(Bitmap bitmap, int width, int height) {
        return scaleBitmap(bitmap, width, height);
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * One bit a pixel, rows padded to whole bytes, most significant bit first. A dark pixel
     * (transparent counts as white) is 1, or 0 when invert is set.
     */
    public static byte[] packBits(Bitmap bitmap, boolean invert) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int rowBytes = (width + 7) / 8;
        byte[] data = new byte[rowBytes * height];
        int[] pixels = new int[width];
        for (int y = 0; y < height; y++) {
            bitmap.getPixels(pixels, 0, width, 0, y, width, 1);
            for (int x = 0; x < width; x++) {
                boolean dark = luminance(pixels[x]) < 128;
                if (dark != invert) {
                    data[y * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
            if (invert) {
                // padding bits print nothing either way
                for (int x = width; x < rowBytes * 8; x++) {
                    data[y * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        return data;
    }

    /**
     * Grey level 0..255 of a pixel laid over white.
     */
    static int luminance(int color) {
        int a = Color.alpha(color);
        int lum = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
        return (lum * a + 255 * (255 - a)) / 255;
    }
}

package com.prideza.fimage;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Black-and-white conversion of images for printing.
 */
public abstract class FImage {

    /**
     * Returns a black-and-white copy. Each pixel's grey level (laid over white, 0..1) is first
     * adjusted as (grey - 0.5) * contrast + 0.5 + brightness, so 0 and 1 leave it unchanged,
     * then set black below 0.5. With dither the rounding error is spread to the neighbours
     * (Floyd-Steinberg), so grey areas come out as dot patterns.
     */
    public static Bitmap threshold(Bitmap bitmap, float brightness, float contrast, boolean dither) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        float[] grey = new float[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            int a = Color.alpha(c);
            float lum = (Color.red(c) * 0.299f + Color.green(c) * 0.587f + Color.blue(c) * 0.114f) / 255f;
            float over = (lum * a + (255 - a)) / 255f;
            grey[i] = (over - 0.5f) * contrast + 0.5f + brightness;
        }
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = y * width + x;
                float value = grey[i] < 0.5f ? 0f : 1f;
                pixels[i] = value == 0f ? Color.BLACK : Color.WHITE;
                if (dither) {
                    float err = grey[i] - value;
                    if (x + 1 < width) grey[i + 1] += err * 7 / 16;
                    if (y + 1 < height) {
                        if (x > 0) grey[i + width - 1] += err * 3 / 16;
                        grey[i + width] += err * 5 / 16;
                        if (x + 1 < width) grey[i + width + 1] += err * 1 / 16;
                    }
                }
            }
        }
        Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        out.setPixels(pixels, 0, width, 0, 0, width, height);
        return out;
    }
}

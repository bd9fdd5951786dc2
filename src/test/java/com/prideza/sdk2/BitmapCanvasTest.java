/*
 * Draws onto a shared 300×300 bitmap through BitmapCanvas and checks two things for each call. The
 * first is the y coordinate each draw call returns. The second is whether pixel areas are dark,
 * meaning their red channel is below 128. JUnit makes a new test instance for each test, so each
 * test gets its own bitmap. Text line positions are checked against a step worked out from the
 * paint's font metrics at the same text size.
 */
package com.prideza.sdk2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** BitmapCanvas draws wrapped text, images, lines and boxes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapCanvasTest {
    /**
     * Shared by dark() and the canvas under test, so the canvas draws straight into the pixels
     * that dark() reads.
     */
    private final Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);

    /**
     * Returns true as soon as any pixel in x0..x1-1 by y0..y1-1 is dark. Only y is clamped at
     * zero, so x0..x1 must lie inside 0..300 and y1 must be 300 or less. For example, dark(100,
     * 259, 101, 261) reads only (100,259) and (100,260).
     */
    private boolean dark(int x0, int y0, int x1, int y1) {
        for (int y = Math.max(0, y0); y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                if (Color.red(bitmap.getPixel(x, y)) < 128) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void drawsWrappedTextImagesLinesAndBoxes() {
        BitmapCanvas canvas = new BitmapCanvas(RuntimeEnvironment.getApplication(), bitmap);
        Paint paint = new Paint();
        paint.setTextSize(20);
        // One text line's height is descent minus the negative ascent, truncated. Ten is added to
        // it, matching the last drawText argument. If ascent were -18.6 and descent 4.9, the step
        // would be 23 + 10 = 33.
        int step = (int) (paint.getFontMetrics().descent - paint.getFontMetrics().ascent) + 10;

        int bottom = canvas.drawText(10, 30, "wrapped words across several lines", 20, Typeface.DEFAULT, 100, 0, 10);
        // The returned bottom sits a whole number of steps below the start y of 30, so each
        // wrapped line moves it down by exactly one step.
        int lines = (bottom - 30) / step;
        assertEquals(0, (bottom - 30) % step);
        assertTrue("lines " + lines, lines >= 2);
        // Both the first line's band and the band one step lower hold ink, so the wrapping really
        // produced a second line.
        assertTrue(dark(10, 10, 110, 34) && dark(10, 10 + step, 110, 34 + step));
        // Width 100 from x 10 ends at 110; allowing 2 px of slack, nothing may be dark from x 112
        // onward.
        assertFalse("wrapped at maxWidth", dark(112, 0, 300, bottom));

        Bitmap black = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        black.eraseColor(Color.BLACK);
        // A 20 px tall image drawn at y 200 returns its bottom edge: 200 + 20 = 220.
        assertEquals(220, canvas.drawImage(200, 200, black));
        assertTrue(dark(205, 205, 215, 215) && !dark(190, 190, 199, 199));

        // The line at y 260 with width 4 returns 264, its y plus its width.
        assertEquals(264, canvas.drawLine(10, 260, 190, 260, 4));
        assertTrue(dark(100, 259, 101, 261) && !dark(100, 250, 101, 256));

        // The frame's bottom of 180 plus its 2 px stroke gives 182.
        assertEquals(182, canvas.drawRect(200, 120, 280, 180, 2));
        assertTrue(dark(200, 130, 202, 170) && !dark(190, 130, 198, 170));
        assertFalse("a frame, not filled", dark(210, 130, 270, 170));
    }

    @Test
    public void aLineAsWideAsTheLimitStaysAndACharacterWiderThanTheLimitStandsAlone() {
        BitmapCanvas canvas = new BitmapCanvas(RuntimeEnvironment.getApplication(), bitmap);
        Paint paint = new Paint();
        paint.setTextSize(20);
        int step = (int) (paint.getFontMetrics().descent - paint.getFontMetrics().ascent) + 10;

        // Text exactly as wide as the limit still fits on one line, so only one step is added.
        assertEquals(30 + step, canvas.drawText(10, 30, "000", 20, Typeface.DEFAULT, (int) paint.measureText("000"), 0, 10));
        // A 5 px limit is narrower than a single "0", so each character takes its own line: two
        // steps.
        assertEquals(30 + 2 * step, canvas.drawText(10, 30, "00", 20, Typeface.DEFAULT, 5, 0, 10));
    }
}

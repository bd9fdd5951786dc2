/*
 * Draws text, bitmaps, lines and boxes onto a caller-supplied bitmap, which is filled white at
 * construction, with one shared black Paint. Each draw call returns a y coordinate below what it
 * drew, so callers can stack content down the page. Size, typeface, letter spacing and stroke
 * width stay set on the paint between calls.
 */
package com.prideza.sdk2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.List;

public class BitmapCanvas {

    private final Canvas canvas;
    private final Bitmap bitmap;
    private final Paint paint;
    private Context context;
    /**
     * Null or empty text gives an empty list, so blank lines in drawText draw nothing and take no
     * vertical space.
     */
    private List<String> splitTextForWidth(String text, int width, Paint paint) {
        List<String> list = new ArrayList<>();
        if (text == null || text.isEmpty()) return list;
        if (paint.measureText(text) <= width) {
            list.add(text);
        } else {
            char[] chars = text.toCharArray();
            // Greedy wrap: the longest prefix not exceeding width is kept, and the rest is wrapped
            // recursively. A line keeps at least one character, so one wider than width stands alone.
            for (int j = 1; j <= chars.length; j++) {
                if (paint.measureText(text.substring(0, j)) > width) {
                    list.add(text.substring(0, Math.max(1, j - 1)));
                    list.addAll(splitTextForWidth(text.substring(Math.max(1, j - 1)), width, paint));
                    return list;
                }
            }
        }
        return list;
    }

    public BitmapCanvas(Context context, Bitmap bitmap) {
        this(context, bitmap, false);
    }

    public BitmapCanvas(Context context, Bitmap bitmap, boolean antiAlias) {
        this.context = context.getApplicationContext();
        this.bitmap = bitmap;
        canvas = new Canvas(bitmap);
        paint = new Paint();
        paint.setAntiAlias(antiAlias);
        paint.setColor(Color.BLACK);
        // The whole bitmap is cleared to white, overwriting any pixels it already held.
        canvas.drawColor(Color.WHITE);
    }

    public int drawText(int x, int y, String text, int fontSize) {
        return drawText(x, y, text, fontSize, Typeface.DEFAULT);
    }

    public int drawText(int x, int y, String text, int fontSize, Typeface typeface) {
        // Width defaults to the room between x and the right edge of the bitmap.
        return drawText(x, y, text, fontSize, typeface, bitmap.getWidth() - x);
    }

    public int drawText(int x, int y, String text, int fontSize, Typeface typeface, int maxWidth) {
        return drawText(x, y, text, fontSize, typeface, maxWidth, 0, 10);
    }

    /**
     * 在画布上绘制文本，支持多行绘制。
     *
     * @param x           文本绘制的x坐标
     * @param y           文本绘制的初始y坐标
     * @param text        要绘制的文本
     * @param fontSize    文本字体大小
     * @param typeface    文本字体样式，如果为null则沿用当前字体样式
     * @param maxWidth    文本一行的最大宽度
     * @param letterSpace 字符间距
     * @param lineSpace   行间距
     * @return 返回绘制到的底部y坐标，用于后续内容的绘制
     */
    public int drawText(int x, int y, String text, int fontSize, Typeface typeface, int maxWidth, int letterSpace, int lineSpace) {
        // 设置字体大小
        if (paint.getTextSize() != fontSize) {
            paint.setTextSize(fontSize);
        }
        // 设置字体样式
        if (typeface != null && paint.getTypeface() != typeface) {
            paint.setTypeface(typeface);
        }
        // 设置字符间距
        float letterSpaceFontScale = letterSpace / (float) fontSize;
        // Paint letter spacing is in ems, so pixels are divided by font size: letterSpace 4 at
        // fontSize 20 gives 0.2.
        if (paint.getLetterSpacing() != letterSpaceFontScale) {
            paint.setLetterSpacing(letterSpaceFontScale);
        }
        // 文本字符行高
        int lineHeight = (int) (paint.getFontMetrics().descent - paint.getFontMetrics().ascent);
        // 按行分段 分割后的文本集合
        List<String> tempTexts = new ArrayList<>();
        // A line that trims to empty adds nothing, so consecutive newlines leave no gap.
        String[] lines = text.split("\n");
        for (int i = 0; i < lines.length; i++) {
            String temp = lines[i].trim();
            tempTexts.addAll(splitTextForWidth(temp, maxWidth, paint));
        }

        // 按行绘制
        for (int line = 0; line < tempTexts.size(); line++) {
            String temp = tempTexts.get(line).trim();
            // y is the baseline, so glyphs rise above it; with lineHeight 28 and lineSpace 10,
            // three lines starting at y=50 sit at 50, 88 and 126.
            canvas.drawText(temp, x, y, paint);
            y += lineSpace + lineHeight;
        }

        // The result is one step past the last baseline, 164 in that example.
        return y;
    }

    public int drawImage(int x, int y, Bitmap bitmap) {
        canvas.drawBitmap(bitmap, x, y, null);
        // A null paint keeps the shared paint's settings from affecting the image.
        return y + bitmap.getHeight();
    }

    public int drawLine(int x1, int y1, int x2, int y2, int lineWidth) {
        // This stroke width stays set and also applies to later drawRect calls.
        if (paint.getStrokeWidth() != lineWidth) {
            paint.setStrokeWidth(lineWidth);
        }
        canvas.drawLine(x1, y1, x2, y2, paint);
        // Next y is the lower endpoint plus lineWidth: y1=10, y2=30 and width 2 give 32.
        return Math.max(y1, y2) + lineWidth;
    }

    public int drawRect(int x1, int y1, int x2, int y2, int lineWidth) {
        if (paint.getStrokeWidth() != lineWidth) {
            paint.setStrokeWidth(lineWidth);
        }
        // The box is drawn as a frame; the shared paint goes back to filling for text.
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(x1, y1, x2, y2, paint);
        paint.setStyle(Paint.Style.FILL);
        return Math.max(y1, y2) + lineWidth;
    }

    public Bitmap getDrawBitmap() {
        return bitmap;
    }
}

/*
 * A LineBackgroundSpan that paints one dot below the line, centred horizontally, in its own
 * colour.
 */
package com.lannera.point.util;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.LineBackgroundSpan;

/**
 * Draws a filled dot of the given radius and colour centred under a calendar day's label.
 */
public class CustomDotSpan implements LineBackgroundSpan {

    private final float radius;
    private final int color;

    public CustomDotSpan(float radius, int color) {
        this.radius = radius;
        this.color = color;
    }

    @Override
    public void drawBackground(Canvas canvas, Paint paint, int left, int right, int top, int baseline,
                               int bottom, CharSequence text, int start, int end, int lineNumber) {
        int oldColor = paint.getColor();
        paint.setColor(color);
        // The centre sits one radius below the line's bottom, so the dot's top touches it; left 0,
        // right 60, bottom 40, radius 5 centre it at (30, 45).
        canvas.drawCircle((left + right) / 2f, bottom + radius, radius, paint);
        // The Paint is shared with the text drawing, so its colour is put back.
        paint.setColor(oldColor);
    }
}

// Stand-in for MPAndroidChart's BarChart (not served here): draws each bar data set as bars from zero, groups them side by side, and shades the highlighted bar.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.Utils;

public class BarChart extends Chart<BarData> {

    private boolean fitBars;

    public BarChart(Context context) {
        super(context);
    }

    /** Widens the x range by half a bar on each side, so the outer bars show whole. */
    public void setFitBars(boolean enabled) {
        fitBars = enabled;
        notifyDataSetChanged();
    }

    public void groupBars(float fromX, float groupSpace, float barSpace) {
        data.groupBars(fromX, groupSpace, barSpace);
        notifyDataSetChanged();
    }

    @Override
    protected float xSpace() {
        return fitBars ? data.getBarWidth() / 2f : 0f;
    }

    @Override
    protected float touchDistance(float dx, float dy) {
        return Math.abs(dx);
    }

    @Override
    protected void drawData(Canvas canvas) {
        float half = data.getBarWidth() / 2f;
        paint.setStyle(Paint.Style.FILL);
        for (BarDataSet set : data.getDataSets()) {
            paint.setColor(set.getColor());
            for (int i = 0; i < visibleCount(set); i++) {
                BarEntry e = set.getValues().get(i);
                float top = yToPixel(e.getY() * phaseY);
                canvas.drawRect(xToPixel(e.getX() - half), top, xToPixel(e.getX() + half), yToPixel(0f), paint);
                drawValue(canvas, set, e, xToPixel(e.getX()), top - Utils.convertDpToPixel(2f));
            }
        }
    }

    @Override
    protected void drawHighlight(Canvas canvas, Highlight highlight) {
        float half = data.getBarWidth() / 2f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(120, 0, 0, 0));
        canvas.drawRect(xToPixel(highlight.getX() - half), yToPixel(highlight.getY() * phaseY),
                xToPixel(highlight.getX() + half), yToPixel(0f), paint);
    }
}

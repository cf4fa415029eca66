// Stand-in for MPAndroidChart's LineChart (not served here): draws each line data set as a line through circles, filled below if asked, with a crosshair at the highlighted value.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.Utils;

import java.util.List;

public class LineChart extends Chart<LineData> {

    public LineChart(Context context) {
        super(context);
    }

    @Override
    protected void drawData(Canvas canvas) {
        for (LineDataSet set : data.getDataSets()) {
            int count = visibleCount(set);
            if (count == 0) {
                continue;
            }
            List<Entry> values = set.getValues();
            Path line = new Path();
            for (int i = 0; i < count; i++) {
                float x = xToPixel(values.get(i).getX());
                float y = yToPixel(values.get(i).getY() * phaseY);
                if (i == 0) {
                    line.moveTo(x, y);
                } else {
                    line.lineTo(x, y);
                }
            }
            if (set.isDrawFilledEnabled()) {
                Path fill = new Path(line);
                // The fill always runs down to the plot area's bottom edge. MPAndroidChart's
                // default fill formatter stops at zero when a set has values both above and below
                // zero.
                fill.lineTo(xToPixel(values.get(count - 1).getX()), content.bottom);
                fill.lineTo(xToPixel(values.get(0).getX()), content.bottom);
                fill.close();
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(set.getFillColor());
                paint.setAlpha(set.getFillAlpha());
                canvas.drawPath(fill, paint);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(set.getColor());
            paint.setStrokeWidth(Utils.convertDpToPixel(set.getLineWidth()));
            canvas.drawPath(line, paint);

            paint.setStyle(Paint.Style.FILL);
            float radius = Utils.convertDpToPixel(set.getCircleRadius());
            for (int i = 0; i < count; i++) {
                float x = xToPixel(values.get(i).getX());
                float y = yToPixel(values.get(i).getY() * phaseY);
                paint.setColor(set.getCircleColor());
                canvas.drawCircle(x, y, radius, paint);
                paint.setColor(set.getCircleHoleColor());
                canvas.drawCircle(x, y, Utils.convertDpToPixel(set.getCircleHoleRadius()), paint);
                drawValue(canvas, set, values.get(i), x, y - radius * 1.5f);
            }
        }
    }

    @Override
    protected void drawHighlight(Canvas canvas, Highlight highlight) {
        if (!data.getDataSets().get(highlight.getDataSetIndex()).isDrawHighlightIndicatorsEnabled()) {
            return;
        }
        float x = xToPixel(highlight.getX());
        float y = yToPixel(highlight.getY() * phaseY);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Utils.convertDpToPixel(1f));
        paint.setColor(Color.rgb(255, 187, 115));
        canvas.drawLine(x, content.top, x, content.bottom, paint);
        canvas.drawLine(content.left, y, content.right, y, paint);
    }
}

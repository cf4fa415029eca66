// Stand-in for MPAndroidChart's chart base (not served here): holds the data, axes, legend and description, draws them, pans and zooms the visible range, and highlights a touched value with the marker.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public abstract class Chart<T extends ChartData<? extends DataSet<? extends Entry>>> extends View {

    private static final int PAINT_INFO = 7;

    protected T data;
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private Description description = new Description();

    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint infoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String noDataText = "No chart data available.";

    private Highlight highlighted;
    private OnChartValueSelectedListener listener;
    private MarkerView marker;
    private boolean drawMarkers = true;
    private boolean highlightPerTap = true;
    private boolean highlightPerDrag = true;
    private boolean dragEnabled = true;
    private boolean scaleEnabled = true;
    private boolean pinchZoom;
    private boolean drawBorders;

    /** The plot area inside the view, in pixels. */
    protected final RectF content = new RectF();
    private float[] offsets;

    /** The axis ranges, in values. */
    private float xMin, xMax = 1f, yMin, yMax = 1f;
    /** The visible part of the axis ranges: its lower left corner and size, in values. */
    private float viewLeft, viewBottom, visibleWidth = 1f, visibleHeight = 1f;
    private float zoomX = 1f, zoomY = 1f;
    private float minVisibleX, maxVisibleX = Float.MAX_VALUE;

    /** Animation progress: the share of entries drawn, and the share of their y value. */
    protected float phaseX = 1f, phaseY = 1f;

    private final ArrayList<Runnable> jobsAfterLayout = new ArrayList<>();
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;

    public Chart(Context context) {
        super(context);
        Utils.init(getResources());
        textPaint.setTextSize(Utils.convertDpToPixel(10f));
        infoPaint.setTextSize(Utils.convertDpToPixel(12f));
        infoPaint.setTextAlign(Paint.Align.CENTER);
        infoPaint.setColor(Color.GRAY);

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (highlightPerTap) {
                    highlightTouch(e.getX(), e.getY(), true);
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // When highlight per drag is on, a drag always highlights here and never pans.
                // MPAndroidChart pans instead once the chart is zoomed in or dragged away from its
                // edge.
                if (highlightPerDrag) {
                    highlightTouch(e2.getX(), e2.getY(), false);
                } else if (dragEnabled) {
                    viewLeft += distanceX / content.width() * visibleWidth;
                    viewBottom -= distanceY / content.height() * visibleHeight;
                    clampViewport();
                    invalidate();
                }
                return true;
            }
        });
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (scaleEnabled) {
                    float factor = detector.getScaleFactor();
                    // Without pinch zoom, a pinch scales only x here. MPAndroidChart instead picks
                    // x, y or both from the direction of the fingers' spread.
                    zoom(factor, pinchZoom ? factor : 1f, detector.getFocusX(), detector.getFocusY());
                }
                return true;
            }
        });
    }

    public void setData(T data) {
        this.data = data;
        highlighted = null;
        notifyDataSetChanged();
    }

    /** Recomputes the data's and the axes' ranges after the data changed. */
    public void notifyDataSetChanged() {
        if (data == null) {
            return;
        }
        data.notifyDataChanged();
        if (data.getEntryCount() > 0) {
            xMin = xAxis.getAxisMinimum(data.getXMin() - xSpace());
            xMax = xAxis.getAxisMaximum(data.getXMax() + xSpace());
            float ySpace = (data.getYMax() - data.getYMin()) * 0.1f;
            // Only the left axis's bounds decide the y range, and the right axis is drawn against
            // that same range. MPAndroidChart gives each y axis its own range, worked out from the
            // data sets that depend on it.
            yMin = axisLeft.getAxisMinimum(data.getYMin() - ySpace);
            yMax = axisLeft.getAxisMaximum(data.getYMax() + ySpace);
            if (xMax <= xMin) {
                xMin -= 1f;
                xMax += 1f;
            }
            if (yMax <= yMin) {
                yMin -= 1f;
                yMax += 1f;
            }
            clampViewport();
        }
        invalidate();
    }

    /** Room added on both sides of the data's x range. */
    protected float xSpace() {
        return 0f;
    }

    public void animateY(int durationMillis) {
        runPhase(durationMillis, false);
    }

    public void animateXY(int durationMillisX, int durationMillisY) {
        runPhase(durationMillisX, true);
        runPhase(durationMillisY, false);
    }

    private void runPhase(int durationMillis, final boolean x) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMillis);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (x) {
                    phaseX = (float) animation.getAnimatedValue();
                } else {
                    phaseY = (float) animation.getAnimatedValue();
                }
                invalidate();
            }
        });
        animator.start();
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    public Description getDescription() {
        return description;
    }

    public void setDescription(Description description) {
        this.description = description;
    }

    /** The paint of the no-data text for PAINT_INFO (7); there is no other. */
    public Paint getPaint(int which) {
        // Any other id gives null here, unlike MPAndroidChart, which also returns the description
        // paint for PAINT_DESCRIPTION.
        return which == PAINT_INFO ? infoPaint : null;
    }

    public void setNoDataText(String text) {
        noDataText = text;
    }

    public void setNoDataTextColor(int color) {
        infoPaint.setColor(color);
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        this.listener = listener;
    }

    public void highlightValue(Highlight highlight) {
        highlighted = highlight;
        invalidate();
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
        highlightPerTap = enabled;
    }

    public void setHighlightPerDragEnabled(boolean enabled) {
        highlightPerDrag = enabled;
    }

    public void setMarker(MarkerView marker) {
        this.marker = marker;
    }

    public void setMarkerView(MarkerView marker) {
        setMarker(marker);
    }

    public void setDrawMarkerViews(boolean enabled) {
        drawMarkers = enabled;
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        scaleEnabled = enabled;
    }

    /** With pinch zoom both axes scale together; without it a pinch scales x only. */
    public void setPinchZoom(boolean enabled) {
        pinchZoom = enabled;
    }

    public void setDrawBorders(boolean enabled) {
        drawBorders = enabled;
    }

    /** Space in pixels between the view's edges and the plot area. */
    public void setViewPortOffsets(float left, float top, float right, float bottom) {
        offsets = new float[] {left, top, right, bottom};
        updateContentRect();
        invalidate();
    }

    public void setVisibleXRangeMaximum(float maxXRange) {
        maxVisibleX = maxXRange;
        clampViewport();
        invalidate();
    }

    public void setVisibleXRange(float minXRange, float maxXRange) {
        minVisibleX = minXRange;
        maxVisibleX = maxXRange;
        clampViewport();
        invalidate();
    }

    /**
     * Puts the x value at the left edge of the plot area, as far as the data reaches. Before the
     * first layout it waits for the view's size, so that it places the view at the zoom then in
     * force.
     */
    public void moveViewToX(final float xValue) {
        if (getWidth() == 0) {
            jobsAfterLayout.add(new Runnable() {
                @Override
                public void run() {
                    moveViewToX(xValue);
                }
            });
            return;
        }
        viewLeft = xValue;
        clampViewport();
        invalidate();
    }

    /**
     * Scales the visible range by these factors around the point (x, y) in pixels, which keeps
     * its place. Before the first layout there are no pixels yet, and it scales from the lower
     * left corner of the visible range.
     */
    public void zoom(float scaleX, float scaleY, float x, float y) {
        boolean laidOut = getWidth() > 0;
        float centerX = laidOut ? viewLeft + (x - content.left) / content.width() * visibleWidth : viewLeft;
        float centerY = laidOut ? viewBottom + (content.bottom - y) / content.height() * visibleHeight : viewBottom;
        float oldWidth = visibleWidth;
        float oldHeight = visibleHeight;
        zoomX *= scaleX;
        zoomY *= scaleY;
        clampViewport();
        viewLeft = centerX - (centerX - viewLeft) * visibleWidth / oldWidth;
        viewBottom = centerY - (centerY - viewBottom) * visibleHeight / oldHeight;
        clampViewport();
        invalidate();
    }

    /** Keeps the visible range inside the axis ranges and the visible x range limits. */
    private void clampViewport() {
        float fullWidth = xMax - xMin;
        visibleWidth = Math.min(fullWidth, Math.max(minVisibleX, Math.min(maxVisibleX, fullWidth / zoomX)));
        zoomX = fullWidth / visibleWidth;
        zoomY = Math.max(1f, zoomY);
        visibleHeight = (yMax - yMin) / zoomY;
        viewLeft = Math.max(xMin, Math.min(viewLeft, xMax - visibleWidth));
        viewBottom = Math.max(yMin, Math.min(viewBottom, yMax - visibleHeight));
    }

    private void updateContentRect() {
        if (offsets != null) {
            content.set(offsets[0], offsets[1], getWidth() - offsets[2], getHeight() - offsets[3]);
        } else {
            // Without set offsets, the margin is a fixed three text heights on every side: with a
            // 10 dp text size that is 30 dp. MPAndroidChart instead sizes its offsets from the
            // axis labels, the legend and the description.
            float offset = textPaint.getTextSize() * 3f;
            content.set(offset, offset, getWidth() - offset, getHeight() - offset);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateContentRect();
        for (Runnable job : jobsAfterLayout) {
            job.run();
        }
        jobsAfterLayout.clear();
    }

    protected float xToPixel(float x) {
        return content.left + (x - viewLeft) / visibleWidth * content.width();
    }

    protected float yToPixel(float y) {
        return content.bottom - (y - viewBottom) / visibleHeight * content.height();
    }

    /** How many of the set's entries the x animation has reached. */
    protected int visibleCount(DataSet<?> set) {
        return (int) Math.ceil(set.getValues().size() * phaseX);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (data == null || data.getEntryCount() == 0) {
            return super.onTouchEvent(event);
        }
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    /**
     * Highlights the entry nearest to the touch and tells the listener. A tap on the value that
     * is already highlighted clears the highlight; a drag only reports a change.
     */
    private void highlightTouch(float x, float y, boolean tap) {
        Highlight touched = null;
        float nearest = Float.MAX_VALUE;
        List<? extends DataSet<? extends Entry>> sets = data.getDataSets();
        for (int i = 0; i < sets.size(); i++) {
            List<? extends Entry> values = sets.get(i).getValues();
            for (int j = 0; j < visibleCount(sets.get(i)); j++) {
                Entry e = values.get(j);
                float distance = touchDistance(xToPixel(e.getX()) - x, yToPixel(e.getY() * phaseY) - y);
                if (distance < nearest) {
                    nearest = distance;
                    touched = new Highlight(e.getX(), e.getY(), i);
                }
            }
        }
        boolean same = touched != null && highlighted != null
                && touched.getDataSetIndex() == highlighted.getDataSetIndex() && touched.getX() == highlighted.getX();
        if (same && !tap) {
            return;
        }
        highlighted = same ? null : touched;
        if (listener != null) {
            if (highlighted == null) {
                listener.onNothingSelected();
            } else {
                listener.onValueSelected(data.getEntryForHighlight(highlighted), highlighted);
            }
        }
        invalidate();
    }

    /** Distance in pixels from a touch to an entry drawn dx, dy away from it. */
    protected float touchDistance(float dx, float dy) {
        return (float) Math.hypot(dx, dy);
    }

    protected abstract void drawData(Canvas canvas);

    protected abstract void drawHighlight(Canvas canvas, Highlight highlight);

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null || data.getEntryCount() == 0) {
            canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, infoPaint);
            return;
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Utils.convertDpToPixel(1f));
        paint.setColor(Color.GRAY);
        if (drawBorders) {
            canvas.drawRect(content, paint);
        }
        drawXAxis(canvas);
        drawYAxis(canvas, axisLeft, content.left, true);
        drawYAxis(canvas, axisRight, content.right, false);

        int saveId = canvas.save();
        canvas.clipRect(content);
        drawData(canvas);
        if (highlighted != null) {
            drawHighlight(canvas, highlighted);
        }
        canvas.restoreToCount(saveId);

        drawLegend(canvas);
        float textSize = textPaint.getTextSize();
        if (description.isEnabled()) {
            textPaint.setColor(description.getTextColor());
            textPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description.getText(), getWidth() - textSize, getHeight() - textSize, textPaint);
        }
        if (highlighted != null && marker != null && drawMarkers) {
            Entry e = data.getEntryForHighlight(highlighted);
            marker.refreshContent(e, highlighted);
            marker.draw(canvas, xToPixel(e.getX()), yToPixel(e.getY() * phaseY));
        }
    }

    /** Axis line, grid lines and labels of the x axis; paint is set up for lines. */
    private void drawXAxis(Canvas canvas) {
        if (!xAxis.isEnabled()) {
            return;
        }
        boolean bottom = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        float axisY = bottom ? content.bottom : content.top;
        canvas.drawLine(content.left, axisY, content.right, axisY, paint);
        textPaint.setColor(xAxis.getTextColor());
        textPaint.setTextAlign(Paint.Align.CENTER);
        float labelY = bottom ? axisY + textPaint.getTextSize() * 1.5f : axisY - textPaint.getTextSize() * 0.5f;
        for (float value : xAxis.computeValues(viewLeft, viewLeft + visibleWidth)) {
            float x = xToPixel(value);
            if (xAxis.isDrawGridLinesEnabled() && x >= content.left && x <= content.right) {
                canvas.drawLine(x, content.top, x, content.bottom, paint);
            }
            float labelX = xToPixel(value + xAxis.getLabelShift());
            if (xAxis.isDrawLabelsEnabled() && labelX >= content.left && labelX <= content.right) {
                String label = xAxis.getFormattedLabel(value);
                if (xAxis.isAvoidFirstLastClippingEnabled()) {
                    float half = textPaint.measureText(label) / 2f;
                    labelX = Math.max(half, Math.min(labelX, getWidth() - half));
                }
                canvas.drawText(label, labelX, labelY, textPaint);
            }
        }
    }

    /** Axis line, grid lines and labels of a y axis at the left or right edge of the plot area. */
    private void drawYAxis(Canvas canvas, YAxis axis, float edgeX, boolean left) {
        if (!axis.isEnabled()) {
            return;
        }
        canvas.drawLine(edgeX, content.top, edgeX, content.bottom, paint);
        textPaint.setColor(axis.getTextColor());
        boolean labelsLeft = left == (axis.getLabelPosition() == YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        float gap = textPaint.getTextSize() / 2f;
        textPaint.setTextAlign(labelsLeft ? Paint.Align.RIGHT : Paint.Align.LEFT);
        float labelX = labelsLeft ? edgeX - gap : edgeX + gap;
        for (float value : axis.computeValues(viewBottom, viewBottom + visibleHeight)) {
            float y = yToPixel(value);
            if (axis.isDrawGridLinesEnabled() && y >= content.top && y <= content.bottom) {
                canvas.drawLine(content.left, y, content.right, y, paint);
            }
            if (axis.isDrawLabelsEnabled() && y >= content.top && y <= content.bottom) {
                canvas.drawText(axis.getFormattedLabel(value), labelX, y + gap * 2f / 3f, textPaint);
            }
        }
    }

    /** One row of a colour square and label per data set, in a corner of the view or plot area. */
    private void drawLegend(Canvas canvas) {
        if (!legend.isEnabled()) {
            return;
        }
        float size = textPaint.getTextSize();
        textPaint.setColor(legend.getTextColor());
        textPaint.setTextAlign(Paint.Align.LEFT);
        float width = 0f;
        for (DataSet<? extends Entry> set : data.getDataSets()) {
            width += size * 2f + textPaint.measureText(set.getLabel());
        }
        RectF area = legend.isDrawInsideEnabled() ? content : new RectF(0, 0, getWidth(), getHeight());
        float x = legend.getHorizontalAlignment() == Legend.LegendHorizontalAlignment.LEFT ? area.left + size : area.right - size - width;
        float y = legend.getVerticalAlignment() == Legend.LegendVerticalAlignment.TOP ? area.top + size * 1.5f : area.bottom - size * 0.5f;
        paint.setStyle(Paint.Style.FILL);
        for (DataSet<? extends Entry> set : data.getDataSets()) {
            paint.setColor(set.getColor());
            canvas.drawRect(x, y - size, x + size, y, paint);
            canvas.drawText(set.getLabel(), x + size * 1.5f, y, textPaint);
            x += size * 2f + textPaint.measureText(set.getLabel());
        }
    }

    /** The entry's value as a label centred above (x, y), if its data set draws values. */
    protected void drawValue(Canvas canvas, DataSet<?> set, Entry e, float x, float y) {
        if (!set.isDrawValuesEnabled()) {
            return;
        }
        textPaint.setColor(set.getValueTextColor());
        textPaint.setTextAlign(Paint.Align.CENTER);
        float value = e.getY();
        // Each value is formatted alone: a whole number gets no decimals and any other gets one,
        // so 4 and 4.25 show as "4" and "4.3". MPAndroidChart's default formatter gives every
        // value in a chart the same count of decimals, chosen from the size of the data's values.
        canvas.drawText(Utils.formatNumber(value, value == (int) value ? 0 : 1, false), x, y, textPaint);
    }
}

// Stand-in for MPAndroidChart's AxisBase (not served here): an axis's range, grid, labels, their spacing and formatting.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.github.mikephil.charting.utils.Utils;

public abstract class AxisBase extends ComponentBase {

    private boolean drawGridLines = true;
    private boolean drawLabels = true;
    private boolean centerAxisLabels;
    private boolean granularityEnabled;
    private float granularity = 1f;
    private int labelCount = 6;
    private Float axisMinimum;
    private Float axisMaximum;
    private IndexAxisValueFormatter valueFormatter;
    private float step = 1f;

    public void setDrawGridLines(boolean enabled) {
        drawGridLines = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return drawGridLines;
    }

    public void setDrawLabels(boolean enabled) {
        drawLabels = enabled;
    }

    public boolean isDrawLabelsEnabled() {
        return drawLabels;
    }

    public void setCenterAxisLabels(boolean enabled) {
        centerAxisLabels = enabled;
    }

    public void setGranularity(float granularity) {
        this.granularity = granularity;
    }

    public void setGranularityEnabled(boolean enabled) {
        granularityEnabled = enabled;
    }

    public void setLabelCount(int count) {
        labelCount = count;
    }

    public void setAxisMinimum(float min) {
        axisMinimum = min;
    }

    public void setAxisMaximum(float max) {
        axisMaximum = max;
    }

    /** The minimum set on the axis, else the one from the data. */
    public float getAxisMinimum(float dataMinimum) {
        return axisMinimum != null ? axisMinimum : dataMinimum;
    }

    /** The maximum set on the axis, else the one from the data. */
    public float getAxisMaximum(float dataMaximum) {
        return axisMaximum != null ? axisMaximum : dataMaximum;
    }

    public void setValueFormatter(IndexAxisValueFormatter formatter) {
        valueFormatter = formatter;
    }

    /**
     * The values from just below low up to high that get a grid line and a label: about
     * labelCount of them, a round step apart (1, 2 or 5 times a power of ten), the step no
     * smaller than the granularity when that is enabled.
     */
    public float[] computeValues(float low, float high) {
        float raw = (high - low) / labelCount;
        if (granularityEnabled) {
            raw = Math.max(raw, granularity);
        }
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        double ratio = raw / magnitude;
        step = (float) (magnitude * (ratio <= 1 ? 1 : ratio <= 2 ? 2 : ratio <= 5 ? 5 : 10));
        float first = (float) Math.floor(low / step) * step;
        float[] values = new float[(int) ((high - first) / step) + 1];
        for (int i = 0; i < values.length; i++) {
            values[i] = first + i * step;
        }
        return values;
    }

    /** How far an x label sits from its value: half a step when labels are centred, else 0; y labels sit at theirs. */
    public float getLabelShift() {
        return centerAxisLabels ? step / 2f : 0f;
    }

    public String getFormattedLabel(float value) {
        if (valueFormatter != null) {
            return valueFormatter.getFormattedValue(value);
        }
        return Utils.formatNumber(value, step < 1 ? (int) Math.ceil(-Math.log10(step)) : 0, false);
    }
}

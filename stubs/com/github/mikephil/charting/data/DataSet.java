// Stand-in for MPAndroidChart's DataSet (not served here): a labelled list of entries with its colour, value labels and min/max.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.List;

public abstract class DataSet<T extends Entry> {

    /**
     * MPAndroidChart's Rounding also has UP; this stub has only DOWN and CLOSEST.
     */
    public enum Rounding {
        DOWN,
        CLOSEST
    }

    private final List<T> values;
    private final String label;
    private int color = Color.rgb(140, 234, 255);
    private boolean drawValues = true;
    private int valueTextColor = Color.BLACK;
    private float xMin, xMax, yMin, yMax;

    public DataSet(List<T> values, String label) {
        // Null values are kept as given, so calcMinMax throws, where MPAndroidChart swaps in an
        // empty list.
        this.values = values;
        this.label = label;
        calcMinMax();
    }

    public void calcMinMax() {
        xMin = yMin = Float.MAX_VALUE;
        xMax = yMax = -Float.MAX_VALUE;
        for (T e : values) {
            xMin = Math.min(xMin, e.getX());
            xMax = Math.max(xMax, e.getX());
            yMin = Math.min(yMin, e.getY());
            yMax = Math.max(yMax, e.getY());
        }
    }

    public int getEntryIndex(T e) {
        return values.indexOf(e);
    }

    /**
     * The entry nearest to xValue (DOWN: the nearest at or below it), and among entries with
     * that x the one nearest to closestToY. Null if there is none.
     */
    public T getEntryForXValue(float xValue, float closestToY, Rounding rounding) {
        T best = null;
        // A full scan: unlike MPAndroidChart's binary search, it needs no sorting by x.
        for (T e : values) {
            if (rounding == Rounding.DOWN && e.getX() > xValue) {
                continue;
            }
            if (best == null || Math.abs(e.getX() - xValue) < Math.abs(best.getX() - xValue)
                    || (e.getX() == best.getX() && Math.abs(e.getY() - closestToY) < Math.abs(best.getY() - closestToY))) {
                best = e;
            }
        }
        return best;
    }

    public List<T> getValues() {
        return values;
    }

    public String getLabel() {
        return label;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public void setDrawValues(boolean enabled) {
        drawValues = enabled;
    }

    public boolean isDrawValuesEnabled() {
        return drawValues;
    }

    public void setValueTextColor(int color) {
        valueTextColor = color;
    }

    public int getValueTextColor() {
        return valueTextColor;
    }

    public float getXMin() {
        return xMin;
    }

    public float getXMax() {
        return xMax;
    }

    public float getYMin() {
        return yMin;
    }

    public float getYMax() {
        return yMax;
    }
}

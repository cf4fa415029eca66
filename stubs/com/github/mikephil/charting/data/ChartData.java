// Stand-in for MPAndroidChart's ChartData (not served here): the data sets of one chart and their joint min/max.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.highlight.Highlight;

import java.util.ArrayList;
import java.util.List;

/**
 * Data sets plus their joint min and max.
 */
public abstract class ChartData<T extends DataSet<? extends Entry>> {

    protected final List<T> dataSets = new ArrayList<>();
    private float xMin, xMax, yMin, yMax;

    public void addDataSet(T set) {
        dataSets.add(set);
        notifyDataChanged();
    }

    public boolean removeDataSet(T set) {
        boolean removed = dataSets.remove(set);
        notifyDataChanged();
        return removed;
    }

    public int getDataSetCount() {
        return dataSets.size();
    }

    public List<T> getDataSets() {
        return dataSets;
    }

    public int getEntryCount() {
        int count = 0;
        for (T set : dataSets) {
            count += set.getValues().size();
        }
        return count;
    }

    public void notifyDataChanged() {
        xMin = yMin = Float.MAX_VALUE;
        xMax = yMax = -Float.MAX_VALUE;
        for (T set : dataSets) {
            set.calcMinMax();
            xMin = Math.min(xMin, set.getXMin());
            xMax = Math.max(xMax, set.getXMax());
            yMin = Math.min(yMin, set.getYMin());
            yMax = Math.max(yMax, set.getYMax());
        }
    }

    public Entry getEntryForHighlight(Highlight highlight) {
        // An out-of-range index throws here, not null as in MPAndroidChart, which also wants an
        // exact y match.
        return dataSets.get(highlight.getDataSetIndex()).getEntryForXValue(highlight.getX(), highlight.getY(), DataSet.Rounding.CLOSEST);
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

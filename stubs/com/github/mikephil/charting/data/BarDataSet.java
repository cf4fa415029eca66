// Stand-in for MPAndroidChart's BarDataSet (not served here): a bar series.
package com.github.mikephil.charting.data;

import java.util.List;

public class BarDataSet extends DataSet<BarEntry> {

    public BarDataSet(List<BarEntry> values, String label) {
        super(values, label);
    }

    public void setDrawIcons(boolean enabled) {
        // the entries here carry no icons, so there is nothing to draw either way
    }
}

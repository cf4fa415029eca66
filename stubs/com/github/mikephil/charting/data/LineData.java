// Stand-in for MPAndroidChart's LineData (not served here): the line data sets of a line chart.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.Arrays;
import java.util.List;

public class LineData extends ChartData<LineDataSet> {

    public LineData(ILineDataSet... dataSets) {
        this(Arrays.asList(dataSets));
    }

    public LineData(List<ILineDataSet> dataSets) {
        for (ILineDataSet set : dataSets) {
            this.dataSets.add((LineDataSet) set);
        }
        notifyDataChanged();
    }
}

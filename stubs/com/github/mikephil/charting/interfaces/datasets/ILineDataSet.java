// Stand-in for MPAndroidChart's ILineDataSet (not served here): the type of a line data set in a LineData.
package com.github.mikephil.charting.interfaces.datasets;

public interface ILineDataSet {
}

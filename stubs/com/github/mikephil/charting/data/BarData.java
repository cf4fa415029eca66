// Stand-in for MPAndroidChart's BarData (not served here): the bar data sets of a bar chart, their bar width and grouping.
package com.github.mikephil.charting.data;

public class BarData extends ChartData<BarDataSet> {

    private float barWidth = 0.85f;

    public BarData() {
    }

    public void clearValues() {
        dataSets.clear();
        notifyDataChanged();
    }

    public float getGroupWidth(float groupSpace, float barSpace) {
        return dataSets.size() * (barWidth + barSpace) + groupSpace;
    }

    /**
     * Moves the i-th entry of every data set into group i, groups laid side by side from fromX:
     * half the group space, then per data set half a bar space, the bar, half a bar space.
     */
    public void groupBars(float fromX, float groupSpace, float barSpace) {
        int groups = 0;
        for (BarDataSet set : dataSets) {
            groups = Math.max(groups, set.getValues().size());
        }
        float groupWidth = getGroupWidth(groupSpace, barSpace);
        for (int i = 0; i < groups; i++) {
            float x = fromX + i * groupWidth + groupSpace / 2f + barSpace / 2f + barWidth / 2f;
            for (BarDataSet set : dataSets) {
                if (i < set.getValues().size()) {
                    set.getValues().get(i).setX(x);
                }
                x += barWidth + barSpace;
            }
        }
        notifyDataChanged();
    }

    public void setBarWidth(float width) {
        barWidth = width;
    }

    public float getBarWidth() {
        return barWidth;
    }

    public void setDrawValues(boolean enabled) {
        for (BarDataSet set : dataSets) {
            set.setDrawValues(enabled);
        }
    }
}

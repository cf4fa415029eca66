// Stand-in for Google Fit's DataSet (play-services-fitness is not served): the data points of one source.
package com.google.android.gms.fitness.data;

import java.util.ArrayList;
import java.util.List;

public class DataSet {

    final DataSource source;
    final List<DataPoint> points = new ArrayList<>();

    DataSet(DataSource source) {
        this.source = source;
    }

    public static Builder builder(DataSource source) {
        return new Builder(source);
    }

    public static class Builder {
        private final DataSet set;

        Builder(DataSource source) { set = new DataSet(source); }

        public Builder add(DataPoint point) { set.points.add(point); return this; }
        public DataSet build() { return set; }
    }
}

// Stand-in for Google Fit's DataPoint (play-services-fitness is not served): field values over a time interval.
package com.google.android.gms.fitness.data;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class DataPoint {

    final DataSource source;
    final Map<Field, Float> values = new HashMap<>();
    long startMillis, endMillis;

    DataPoint(DataSource source) {
        this.source = source;
    }

    public static Builder builder(DataSource source) {
        return new Builder(source);
    }

    public static class Builder {
        private final DataPoint point;

        Builder(DataSource source) { point = new DataPoint(source); }

        public Builder setTimeInterval(long start, long end, TimeUnit unit) {
            point.startMillis = unit.toMillis(start);
            point.endMillis = unit.toMillis(end);
            return this;
        }
        /**
         * Any field is stored here, even one outside the source's data type, where Google Fit's
         * builder throws IllegalArgumentException.
         */
        public Builder setField(Field field, float value) { point.values.put(field, value); return this; }
        public DataPoint build() { return point; }
    }
}

// Stand-in for Google Fit's DataSource (play-services-fitness is not served): the app and type of a data set.
package com.google.android.gms.fitness.data;

import android.content.Context;

public class DataSource {

    public static final int TYPE_RAW = 0;

    String packageName;
    DataType dataType;
    int type;

    public static class Builder {
        private final DataSource source = new DataSource();

        public Builder setAppPackageName(Context context) { source.packageName = context.getPackageName(); return this; }
        public Builder setDataType(DataType dataType) { source.dataType = dataType; return this; }
        public Builder setType(int type) { source.type = type; return this; }
        public DataSource build() { return source; }
    }
}

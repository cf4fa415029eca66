// Stand-in for Google Fit's Session (play-services-fitness is not served): a named activity between two times.
package com.google.android.gms.fitness.data;

import java.util.concurrent.TimeUnit;

public class Session {

    String name, identifier, activity;
    long startMillis, endMillis;

    public static class Builder {
        private final Session session = new Session();

        public Builder setName(String name) { session.name = name; return this; }
        public Builder setIdentifier(String identifier) { session.identifier = identifier; return this; }
        public Builder setActivity(String activity) { session.activity = activity; return this; }
        public Builder setStartTime(long time, TimeUnit unit) { session.startMillis = unit.toMillis(time); return this; }
        public Builder setEndTime(long time, TimeUnit unit) { session.endMillis = unit.toMillis(time); return this; }
        /**
         * This stub builds without checks, whereas Google Fit's build throws if no start time was
         * set or the end time is not after the start.
         */
        public Session build() { return session; }
    }
}

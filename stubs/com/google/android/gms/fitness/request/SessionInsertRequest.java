// Stand-in for Google Fit's SessionInsertRequest (play-services-fitness is not served): a session with its data sets.
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.Session;

import java.util.ArrayList;
import java.util.List;

public class SessionInsertRequest {

    final Session session;
    final List<DataSet> dataSets;

    SessionInsertRequest(Session session, List<DataSet> dataSets) {
        this.session = session;
        this.dataSets = dataSets;
    }

    public static class Builder {
        private Session session;
        private final List<DataSet> dataSets = new ArrayList<>();

        public Builder setSession(Session session) { this.session = session; return this; }
        public Builder addDataSet(DataSet dataSet) { dataSets.add(dataSet); return this; }
        /**
         * This stub builds even with no session set, whereas Google Fit's build throws unless a
         * valid session was given.
         */
        public SessionInsertRequest build() { return new SessionInsertRequest(session, dataSets); }
    }
}

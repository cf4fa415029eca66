package com.lannera.point;

/** Page 2 of the main pager (Logs tab). */
public class LogsContainer extends PageContainer {

    public LogsContainer() {
        super(R.id.flLogsContainer);
    }

    @Override
    void pushRoot(MainActivity mainActivity) {
        mainActivity.pushFragments("2", new Logs(), false, true, "LogsFragment", getString(R.string.LOGS));
    }
}

package com.lannera.point;

/** Page 3 of the main pager (Body stats tab). */
public class BodyTrackerContainer extends PageContainer {

    public BodyTrackerContainer() {
        super(R.id.flBodyTrackerContainer);
    }

    @Override
    void pushRoot(MainActivity mainActivity) {
        mainActivity.pushFragments("3", new BodyTracker(), false, true, "BodyTrackerMain", getString(R.string.BodyStats));
    }
}

package com.lannera.point;

/** Page 1 of the main pager (Workouts tab). */
public class WorkoutContainer extends PageContainer {

    public WorkoutContainer() {
        super(R.id.flWorkoutContainer);
    }

    @Override
    void pushRoot(MainActivity mainActivity) {
        mainActivity.pushFragments("1", new Workouts(), false, true, "WorkoutsFragment", "");
    }
}

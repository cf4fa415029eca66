/*
 * Page container bound to the flExercisesContainer frame; its root, pushed through MainActivity,
 * is the muscle-group list.
 */
package com.lannera.point;

/** Page 0 of the main pager (Exercises tab). */
public class ExercisesContainer extends PageContainer {

    public ExercisesContainer() {
        super(R.id.flExercisesContainer);
    }

    @Override
    void pushRoot(MainActivity mainActivity) {
        mainActivity.pushFragments("0", MuscleGroup.newInstance(false, "null"), false, true, "exercisesMuscleGroups", "");
    }
}

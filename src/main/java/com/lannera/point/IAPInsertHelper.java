/*
 * Each public method pairs one workout name resource with built-in exercise ids and passes them to
 * insertWorkout. insertWorkout writes the workout and then one row per id, in the given order. The
 * ids are the ones ExerciseInsertHelper writes: 1 to 16 standard, 71, 72, 81 and 82 Pro, and 91 to
 * 94 body-weight. One DBAdapter is shared and closed after each workout.
 */
package com.lannera.point;

import android.content.Context;
import android.database.Cursor;

/**
 * Writes the demo workout and the workout of each extras pack. A workout is named by the string
 * resource its callers compare with, and its exercises are built-in ones, given by exercise id.
 */
public class IAPInsertHelper {

    private final Context context;
    private final DBAdapter myDBAdapter;

    public IAPInsertHelper(Context context) {
        this.context = context;
        myDBAdapter = new DBAdapter(context);
    }

    public void insertDemoWorkout() {
        insertWorkout(R.string.demoWorkoutName, 7, 11, 5);
    }

    public void insertFatLossWorkout() {
        insertWorkout(R.string.weightlossExtraName, 13, 11, 1);
    }

    public void insertFatBurnerFunWorkout() {
        insertWorkout(R.string.femaleFatBurnerGymExtraName, 14, 12, 2);
    }

    public void insertByeByeFatWorkout() {
        insertWorkout(R.string.weightlosshomeExtraShortName, 91, 93, 94);
    }

    public void insert3daysplithome() {
        insertWorkout(R.string.three_daysplithomeExtraName, 92, 93, 94);
    }

    public void insert4DaySplitHome() {
        insertWorkout(R.string.four_daysplithomeExtraName, 92, 91, 93, 94);
    }

    public void insert3daysplitgym() {
        insertWorkout(R.string.three_daysplitExtraName, 7, 6, 11);
    }

    public void insert4DaySplitGym() {
        insertWorkout(R.string.workout1ExtraShortName, 7, 5, 9, 11);
    }

    public void insertBeachBodyWorkout() {
        insertWorkout(R.string.beachbodyExtraName, 7, 3, 10, 1);
    }

    public void insertHSTworkout() {
        insertWorkout(R.string.hstworkoutExtraName, 11, 7, 6, 9);
    }

    public void insertSixPackRoutine() {
        insertWorkout(R.string.routine1ExtraName, 1, 2);
    }

    public void insertPowerArmsRoutine() {
        insertWorkout(R.string.routine2ExtraName, 3, 4, 71);
    }

    public void insertRoutineShoulders() {
        insertWorkout(R.string.RoutineShouldersExtraName, 9, 10, 81);
    }

    public void insertRoutineChest() {
        insertWorkout(R.string.RoutineChestExtraName, 7, 8);
    }

    public void insertRoutineBack() {
        insertWorkout(R.string.RoutineBackExtraName, 5, 6, 72);
    }

    public void insertRoutineLegs() {
        insertWorkout(R.string.RoutineLegsExtraName, 11, 12, 82);
    }

    /**
     * Adds the workout on top of the list, with 3 x 10 for each exercise. The last row journals the
     * whole workout for sync.
     */
    private void insertWorkout(int nameId, long... exerciseIds) {
        String name = context.getString(nameId);
        Cursor workouts = myDBAdapter.getAllWorkouts();
        // Example: with 4 workouts already stored, the new one gets order 5.
        int order = workouts.getCount() + 1;
        workouts.close();
        // The workout itself is written first, with an empty description, before any of its
        // exercise rows.
        myDBAdapter.insertWorkoutWoRow(name, "", order, null, null, false, false);
        for (int i = 0; i < exerciseIds.length; i++) {
            Cursor exercise = myDBAdapter.getExerciseRow(exerciseIds[i]);
            // Column 3 of the exercise row is copied into the workout row. i is the row's
            // position, so ids 7, 11 and 5 of the demo workout get 0, 1 and 2, and the last flag
            // is true only for id 5.
            myDBAdapter.insertWorkoutRowFromExercises(null, name, exercise.getString(3), exerciseIds[i], "3", "10", i, 0, null, i == exerciseIds.length - 1);
            exercise.close();
        }
        // Closed once, after the workout and all its rows.
        myDBAdapter.close();
    }
}

/*
 * Robolectric test of adding an exercise to a workout through the workout's muscle group list and
 * then the group's exercise list. It seeds the standard and body-weight exercises and a workout,
 * then pushes MuscleGroup into tab "1" and taps Chest, which shows ExercisesForWorkout. It
 * confirms the dialog for the first row and checks the new workout row through DBAdapter. It then
 * reopens the list and taps the last, locked row, expecting the upgrade activity and no new row.
 */
package com.lannera.point;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Adding an exercise to a workout: the workout's muscle groups, then the group's exercises.
 */
@RunWith(RobolectricTestRunner.class)
public class ExercisesForWorkoutTest {

    @Before
    public void freshPreferences() {
        // Each test starts from reset preferences, so it runs as the free version.
        Harness.freshPreferences();
    }

    @Test
    public void pickedExerciseIsAddedToTheWorkout() {
        MainActivity main = Harness.startMain();
        // Only the standard and body-weight sets are inserted, so the Chest list holds rows from
        // those two sets only.
        new ExerciseInsertHelper(main).insertStdExercises();
        new ExerciseInsertHelper(main).insertBodyWeightExercises();
        DBAdapter myDBAdapter = new DBAdapter(main);
        myDBAdapter.insertWorkoutWoRow("Push day", "", -1, null, null, true, false);
        // The workout name is passed wrapped in single quotes; the count taken before the tap is
        // the base for the checks below.
        int before = myDBAdapter.getAllWorkoutsExercises("'Push day'").getCount();

        main.setPage(1);
        Harness.idle();
        // Pushes the muscle group screen onto tab "1" under the tag looked up on the next lines,
        // the same as choosing a workout's add action.
        main.pushFragments("1", MuscleGroup.newInstance(true, "Push day"), true, true, "WorkoutsMuscleGroupFragment", "");
        Harness.idle();
        MuscleGroup groups = (MuscleGroup) main.getSupportFragmentManager().findFragmentByTag("WorkoutsMuscleGroupFragment");
        Harness.click(groups.getView().findViewById(R.id.lvMuscleGroups), 4); // Chest
        Harness.idle();

        ExercisesForWorkout exercises = (ExercisesForWorkout) main.getSupportFragmentManager().findFragmentByTag("exercisesForWorkoutFragment");
        ListView list = exercises.getView().findViewById(R.id.lvExercises);
        assertTrue(list.getAdapter().getCount() > 0);
        String name = ((ExerciseListViewItem) list.getAdapter().getItem(0)).getName();
        // The tap opens a confirmation dialog; only its positive button adds the exercise.
        Harness.click(list, 0);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Harness.idle();

        Cursor items = myDBAdapter.getAllWorkoutsExercises("'Push day'");
        assertEquals(before + 1, items.getCount());
        // The newly added row is the last one. Column 9 holds the exercise id, which leads back to
        // the name, and column 6 holds the group, Chest.
        items.moveToLast();
        Cursor exercise = myDBAdapter.getExerciseRow(items.getLong(9));
        assertEquals(name, exercise.getString(2));
        assertEquals("Chest", items.getString(6));
        items.close();
        exercise.close();

        // The free version cannot add a locked exercise: the upgrade screen opens instead.
        main.pushFragments("1", ExercisesForWorkout.newInstance(R.string.Chest, "Push day"), true, true, "exercisesForWorkoutFragment", "");
        Harness.idle();
        exercises = (ExercisesForWorkout) main.getSupportFragmentManager().findFragmentByTag("exercisesForWorkoutFragment");
        list = exercises.getView().findViewById(R.id.lvExercises);
        while (shadowOf(main).getNextStartedActivity() != null) ;
        // The last row is the one the free version locks, so tapping it starts the upgrade screen
        // instead of showing the dialog.
        Harness.click(list, list.getAdapter().getCount() - 1);
        Harness.idle();
        assertEquals(NewPromoActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The count is still one above the base, so the locked tap added nothing.
        assertEquals(before + 1, myDBAdapter.getAllWorkoutsExercises("'Push day'").getCount());
    }
}

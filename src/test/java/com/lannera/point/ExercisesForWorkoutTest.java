package com.lannera.point;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.lannera.point.util.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Adding an exercise to a workout: the workout's muscle groups, then the group's exercises.
 */
@RunWith(RobolectricTestRunner.class)
public class ExercisesForWorkoutTest {

    @Before
    public void freshPreferences() {
        // Preferences keeps the first test's preferences in a static field.
        ReflectionHelpers.setStaticField(Preferences.class, "ourInstance", null);
    }

    @Test
    public void pickedExerciseIsAddedToTheWorkout() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(context, MainActivity.class).putExtra("versionId", 0).putExtra("shopId", 0)
                .putExtra("passedPackage", "com.std.fitness.point");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        new ExerciseInsertHelper(main).insertStdExercises();
        new ExerciseInsertHelper(main).insertBodyWeightExercises();
        DBAdapter myDBAdapter = new DBAdapter(main);
        myDBAdapter.insertWorkoutWoRow("Push day", "", -1, null, null, true, false);
        int before = myDBAdapter.getAllWorkoutsExercises("'Push day'").getCount();

        main.setPage(1);
        idle();
        main.pushFragments("1", MuscleGroup.newInstance(true, "Push day"), true, true, "WorkoutsMuscleGroupFragment", "");
        idle();
        MuscleGroup groups = (MuscleGroup) main.getSupportFragmentManager().findFragmentByTag("WorkoutsMuscleGroupFragment");
        click(groups.getView().findViewById(R.id.lvMuscleGroups), 4); // Chest
        idle();

        ExercisesForWorkout exercises = (ExercisesForWorkout) main.getSupportFragmentManager().findFragmentByTag("exercisesForWorkoutFragment");
        ListView list = exercises.getView().findViewById(R.id.lvExercises);
        assertTrue(list.getAdapter().getCount() > 0);
        String name = ((ExerciseListViewItem) list.getAdapter().getItem(0)).getName();
        click(list, 0);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        Cursor items = myDBAdapter.getAllWorkoutsExercises("'Push day'");
        assertEquals(before + 1, items.getCount());
        items.moveToLast();
        Cursor exercise = myDBAdapter.getExerciseRow(items.getLong(9));
        assertEquals(name, exercise.getString(2));
        assertEquals("Chest", items.getString(6));
        items.close();
        exercise.close();

        // The free version cannot add a locked exercise: the upgrade screen opens instead.
        main.pushFragments("1", ExercisesForWorkout.newInstance(R.string.Chest, "Push day"), true, true, "exercisesForWorkoutFragment", "");
        idle();
        exercises = (ExercisesForWorkout) main.getSupportFragmentManager().findFragmentByTag("exercisesForWorkoutFragment");
        list = exercises.getView().findViewById(R.id.lvExercises);
        while (shadowOf(main).getNextStartedActivity() != null) ;
        click(list, list.getAdapter().getCount() - 1);
        idle();
        assertEquals(NewPromoActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(before + 1, myDBAdapter.getAllWorkoutsExercises("'Push day'").getCount());
    }

    private static void click(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}

/*
 * Robolectric tests of the screen for a single workout. The setup writes a workout "Push" with two
 * exercise items and keeps their row ids in first and second. openWorkout starts MainActivity,
 * opens the Workouts tab, taps the workout and returns the WorkoutsExercises fragment. Each test
 * picks a mode from the options menu (header, edit, sets x reps, break timer, exercise timer or
 * supersets), taps rows and confirms dialogs. It then checks both the rows read back through
 * DBAdapter and the ListViewItem objects in the list adapter. The static versionId is set to 1
 * only where the paid path is needed, and free() resets it afterwards.
 */
package com.lannera.point;

import static com.lannera.point.Harness.click;
import static com.lannera.point.Harness.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;

import com.lannera.point.util.Preferences;
import com.mobeta.android.dslv.DragSortListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * One workout's screen (WorkoutsExercises): arranging it, target sets x reps, rest and exercise
 * times, supersets.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkoutsExercisesJobsTest {

    /**
     * Set by openWorkout; tests read it to look up fragments and started activities.
     */
    private MainActivity main;
    private DBAdapter myDBAdapter;
    /**
     * Row ids returned by insertWorkoutRowFromExercises, used to read the two items back with
     * getWorkoutRow.
     */
    private long first;
    private long second;

    @Before
    public void start() {
        Harness.freshPreferences();
        new ExerciseInsertHelper(RuntimeEnvironment.getApplication()).insertStdExercises();
        myDBAdapter = new DBAdapter(RuntimeEnvironment.getApplication());
        myDBAdapter.insertWorkoutWoRow("Push", "", 1, null, null, true, false);
        // first shows as list row 0 and second as row 1, the indices the tests tap.
        first = myDBAdapter.insertWorkoutRowFromExercises(null, "Push", "Chest", 1, "", "", 0, 0, null, true);
        second = myDBAdapter.insertWorkoutRowFromExercises(null, "Push", "Chest", 2, "", "", 1, 0, null, true);
    }

    @After
    public void free() {
        // versionId is static, so this reset keeps a paid test from leaking into the next test.
        ReflectionHelpers.setStaticField(MainActivity.class, "versionId", 0);
    }

    @Test
    public void headerDragAndRemoveArrangeTheWorkout() throws InterruptedException {
        WorkoutsExercises workout = openWorkout();

        // Header mode adds a header row with the text typed in the dialog; the new row goes at the
        // end, index 2, after the two items.
        workout.onOptionsItemSelected(Harness.optionsMenu(workout).findItem(R.id.miWorkoutsExercisesAddHeader));
        Dialog dialog = ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.header_edit_text)).setText("Warm up");
        dialog.findViewById(R.id.ok_button).performClick();
        // In edit mode the list's drop and remove listeners are read by reflection and called
        // directly, as a finished drag or swipe would call them. drop(2, 0) moves the header to
        // the top, giving header, first, second, and remove(2) then removes second once the
        // confirm dialog's positive button is pressed.
        workout.onOptionsItemSelected(Harness.optionsMenu(workout).findItem(R.id.miWorkoutsExercisesEdit));
        DragSortListView list = list(workout);
        ((DragSortListView.DropListener) ReflectionHelpers.getField(list, "mDropListener")).drop(2, 0);
        ((DragSortListView.RemoveListener) ReflectionHelpers.getField(list, "mRemoveListener")).remove(2);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        // Column 5 set to 1 and column 10 holding the text mark the stored header row, and column
        // 1 of the next row is first's id; the adapter also shrinks to 2.
        Cursor items = myDBAdapter.getAllWorkoutsExercises("'Push'");
        assertEquals(2, items.getCount());
        assertEquals(1, items.getInt(5));
        assertEquals("Warm up", items.getString(10));
        items.moveToNext();
        assertEquals(first, items.getLong(1));
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void aTapOnANewHeaderRowOpensNoDetails() throws InterruptedException {
        WorkoutsExercises workout = openWorkout();
        workout.onOptionsItemSelected(Harness.optionsMenu(workout).findItem(R.id.miWorkoutsExercisesAddHeader));
        Dialog dialog = ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.header_edit_text)).setText("Warm up");
        dialog.findViewById(R.id.ok_button).performClick();

        // Tapping the header row both in plain mode and in sets x reps mode must open no detail
        // view and must leave the workout screen showing.
        click(list(workout), 2);
        workout.onOptionsItemSelected(Harness.optionsMenu(workout).findItem(R.id.miWorkoutsExercisesSetsXReps));
        click(list(workout), 2);

        assertNull(main.getSupportFragmentManager().findFragmentByTag("WorkoutsExerciseDetailView"));
        assertTrue(workout.isVisible());
    }

    @Test
    public void setsXRepsAreStoredAndShownForTheTappedExercise() throws InterruptedException {
        WorkoutsExercises workout = openWorkout();

        workout.onOptionsItemSelected(Harness.optionsMenu(workout).findItem(R.id.miWorkoutsExercisesSetsXReps));
        // Row 1 is second, so the dialog's values must land on that row and nowhere else.
        click(list(workout), 1);
        Dialog dialog = ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.sets_edit_text)).setText("4");
        ((EditText) dialog.findViewById(R.id.reps_edit_text)).setText("8");
        dialog.findViewById(R.id.ok_button).performClick();

        // Columns 7 and 8 hold the target sets and reps as text, and the list item shows them as
        // "4 x 8".
        Cursor row = myDBAdapter.getWorkoutRow(second);
        assertEquals("4", row.getString(7));
        assertEquals("8", row.getString(8));
        assertEquals("4 x 8", ((ListViewItem) list(workout).getAdapter().getItem(1)).getInfo());
    }

    @Test
    public void anExerciseWithRepsButNoSetsIsListedWithItsReps() throws InterruptedException {
        // Target sets left NULL in the stored row, as the column holds it when nothing was ever written to it.
        myDBAdapter.open().execSQL("UPDATE workout SET target_set_nr = NULL, target_reps_nr = ? WHERE workout_id = ?", new Object[]{"10", first});
        // With sets NULL and reps "10", the info text is the reps alone, with no " x " part.
        WorkoutsExercises workout = openWorkout();

        assertEquals("10", ((ListViewItem) list(workout).getAdapter().getItem(0)).getInfo());
    }

    @Test
    public void restAndExerciseTimesAreStoredAndTheExerciseTurnsTimed() throws InterruptedException {
        WorkoutsExercises workout = openWorkout();

        // In break-timer mode, a tap on row 0 opens a dialog, and confirming its default writes
        // the rest time to the row and to the LAST_COUNTDOWN_TIME preference.
        workout.onOptionsItemSelected(Harness.optionsMenu(workout).findItem(R.id.miWorkoutsExercisesBreakTimer));
        click(list(workout), 0);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(16000, myDBAdapter.getLastBreakTimer(first)); // 15 s, stored as ms + 1000
        assertEquals(16000, Preferences.getLong("LAST_COUNTDOWN_TIME", 0));
        // The save click ends the break-timer mode so the exercise-timer item can be picked next.
        workout.performSaveClick();

        // Confirming the exercise timer's default stores one long that holds both the rest time
        // and the exercise time. It also gives the exercise row with id 1 a "(TimeBased)" ending
        // in column 9, and marks the list item as time-based.
        workout.onOptionsItemSelected(Harness.optionsMenu(workout).findItem(R.id.miWorkoutsExercisesExerciseTimer));
        click(list(workout), 0);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1600044445L, myDBAdapter.getLastBreakTimer(first)); // rest 16000, exercise 5 s
        Cursor exercise = myDBAdapter.getExerciseRow(1);
        assertTrue(exercise.getString(9).endsWith("(TimeBased)"));
        assertTrue(((ListViewItem) list(workout).getAdapter().getItem(0)).isTimeBased());

        // A new rest time keeps the exercise time.
        workout.performSaveClick();
        // The dialog is confirmed with the same default rest time, so an unchanged combined value
        // shows that the exercise part was kept.
        workout.onOptionsItemSelected(Harness.optionsMenu(workout).findItem(R.id.miWorkoutsExercisesBreakTimer));
        click(list(workout), 0);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1600044445L, myDBAdapter.getLastBreakTimer(first));
    }

    @Test
    public void supersetsArePro() throws InterruptedException {
        WorkoutsExercises workout = openWorkout();

        // On the free path, the superset item starts the promo activity instead of entering the
        // mode.
        workout.onOptionsItemSelected(Harness.optionsMenu(workout).findItem(R.id.miWorkoutsExercisesSupersets));
        assertEquals(NewPromoActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // On the paid path, tapping rows 0 and 1 and saving pairs the two items, so column 14
        // becomes 1 on both rows.
        ReflectionHelpers.setStaticField(MainActivity.class, "versionId", 1);
        workout.onOptionsItemSelected(Harness.optionsMenu(workout).findItem(R.id.miWorkoutsExercisesSupersets));
        click(list(workout), 0);
        click(list(workout), 1);
        workout.performSaveClick();

        assertEquals(1, myDBAdapter.getWorkoutRow(first).getInt(14));
        assertEquals(1, myDBAdapter.getWorkoutRow(second).getInt(14));
    }

    /** The app started, the Workouts tab open and its one workout tapped. */
    private WorkoutsExercises openWorkout() throws InterruptedException {
        // Page 1 is the Workouts tab; the wait through Harness.settle, up to 5000, lets the list
        // get its adapter before row 0 is tapped.
        main = Harness.startMain();
        main.setPage(1);
        idle();
        Workouts workouts = (Workouts) main.getSupportFragmentManager().findFragmentByTag("WorkoutsFragment");
        ListView list = workouts.getView().findViewById(R.id.lvWorkouts);
        Harness.settle(5000, () -> list.getAdapter() != null);
        while (shadowOf(main).getNextStartedActivity() != null) ;
        // The drain loop before this tap empties the activities started at launch, so
        // supersetsArePro sees only the promo activity.
        click(list, 0);
        return (WorkoutsExercises) main.getSupportFragmentManager().findFragmentByTag("WorkutsExercisesFragment");
    }

    /**
     * Returns the list as a DragSortListView so that tests can reach its drop and remove
     * listeners, and finds it again on each call.
     */
    private static DragSortListView list(WorkoutsExercises workout) {
        return workout.getView().findViewById(R.id.lvWorkoutsExercises);
    }
}

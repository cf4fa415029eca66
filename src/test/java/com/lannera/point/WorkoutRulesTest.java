/*
 * Robolectric tests of the rules that guard workout creation and editing. Each test writes workout
 * rows through DBAdapter, then calls workoutsTab to start MainActivity on them and open the
 * Workouts tab. It then drives the fragments through options-menu items, list taps and save
 * clicks, and checks the stored rows, the alert dialogs and any activity that was started. Some
 * tests switch MainActivity's static versionId to 1 to take the paid path, and free() puts it back
 * to 0 after every test. Every test must call workoutsTab before it touches a fragment, because
 * that call is what sets main.
 */
package com.lannera.point;

import static com.lannera.point.Harness.click;
import static com.lannera.point.Harness.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The rules the workout jobs rest on: the free limit of five workouts, a workout name that must be
 * given and new, the archive marker kept through an edit, and a superset that needs a neighbour.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkoutRulesTest {

    /**
     * Set only by workoutsTab, so it stays null until a test calls that method.
     */
    private MainActivity main;
    private DBAdapter myDBAdapter;

    @Before
    public void start() {
        // Each test starts from fresh preferences and the standard exercise set, then writes its
        // own workout rows before the activity starts, so the list loads them.
        Harness.freshPreferences();
        new ExerciseInsertHelper(RuntimeEnvironment.getApplication()).insertStdExercises();
        myDBAdapter = new DBAdapter(RuntimeEnvironment.getApplication());
    }

    @After
    public void free() {
        // versionId is static and outlives the activity, so without this reset a test that set it
        // to 1 would let the next test skip the free limit.
        ReflectionHelpers.setStaticField(MainActivity.class, "versionId", 0);
    }

    @Test
    public void freeVersionAddsNoSixthWorkout() throws InterruptedException {
        // Five workouts, W1 to W5 at positions 1 to 5, fill the free allowance.
        for (int i = 1; i <= 5; i++) myDBAdapter.insertWorkoutWoRow("W" + i, "", i, null, null, true, false);
        Workouts workouts = workoutsTab();
        while (shadowOf(main).getNextStartedActivity() != null) ;

        // The drain loop above emptied the activities started at launch, so the check after this
        // tap sees only what the add item starts: the promo activity, with no add view under its
        // tag.
        workouts.onOptionsItemSelected(Harness.optionsMenu(workouts).findItem(R.id.miWorkoutsAdd));
        idle();
        assertEquals(NewPromoActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertNull(main.getSupportFragmentManager().findFragmentByTag("WorkoutsAddViewFragment"));

        // With versionId set to 1, the same menu item shows WorkoutAddView instead of the promo.
        ReflectionHelpers.setStaticField(MainActivity.class, "versionId", 1);
        workouts.onOptionsItemSelected(Harness.optionsMenu(workouts).findItem(R.id.miWorkoutsAdd));
        idle();
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("WorkoutsAddViewFragment") instanceof WorkoutAddView);
    }

    @Test
    public void nameMustBeGivenAndNew() throws InterruptedException {
        // An existing "Push" lets the second save collide with a stored name.
        myDBAdapter.insertWorkoutWoRow("Push", "", 1, null, null, true, false);
        Workouts workouts = workoutsTab();
        workouts.onOptionsItemSelected(Harness.optionsMenu(workouts).findItem(R.id.miWorkoutsAdd));
        idle();
        WorkoutAddView add = (WorkoutAddView) main.getSupportFragmentManager().findFragmentByTag("WorkoutsAddViewFragment");
        EditText name = add.getView().findViewById(R.id.etWorkoutAddViewName);

        // A save with an empty name field shows the WNempty message.
        add.performSaveClick();
        assertEquals(main.getString(R.string.WNempty), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // A name that is already stored shows WorkoutExists, and the count of 1 afterwards proves
        // that neither save wrote a row.
        name.setText("Push");
        add.performSaveClick();
        assertEquals(main.getString(R.string.WorkoutExists), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(1, myDBAdapter.getAllWorkouts().getCount());
    }

    @Test
    public void editingAnArchivedWorkoutKeepsItArchived() throws InterruptedException {
        // The description carries the "(Archive)" marker, so the workout is listed under tab 1,
        // where row 0 is this workout.
        myDBAdapter.insertWorkoutWoRow("Push", "chest(Archive)", 1, null, null, true, false);
        Workouts workouts = workoutsTab();
        main.getWorkoutSelector().getTabAt(1).select();
        idle();

        ListView list = workouts.getView().findViewById(R.id.lvWorkouts);
        list.getAdapter().getView(0, null, list).findViewById(R.id.ivWorkoutEditIcon).performClick();
        idle();
        WorkoutAddView edit = (WorkoutAddView) main.getSupportFragmentManager().findFragmentByTag("WorkoutsAddViewFragment");
        EditText description = edit.getView().findViewById(R.id.etWorkoutAddViewDescription);
        // The edit view shows the description with the marker removed.
        assertEquals("chest", description.getText().toString());
        description.setText("chest and triceps");
        edit.performSaveClick();
        idle();

        // getWorkoutRowWithName takes the name already quoted for SQL, and column 10 holds the
        // description; the save puts the marker back after the edited text.
        Cursor header = myDBAdapter.getWorkoutRowWithName("'Push'");
        assertEquals("chest and triceps(Archive)", header.getString(10));
    }

    @Test
    public void aSupersetNeedsANeighbour() throws InterruptedException {
        myDBAdapter.insertWorkoutWoRow("Push", "", 1, null, null, true, false);
        // Two items in Push, so the first item has a neighbour it could pair with.
        long first = myDBAdapter.insertWorkoutRowFromExercises(null, "Push", "Chest", 1, "", "", 0, 0, null, true);
        myDBAdapter.insertWorkoutRowFromExercises(null, "Push", "Chest", 2, "", "", 1, 0, null, true);
        Workouts workouts = workoutsTab();
        click(workouts.getView().findViewById(R.id.lvWorkouts), 0);
        WorkoutsExercises workout = (WorkoutsExercises) main.getSupportFragmentManager().findFragmentByTag("WorkutsExercisesFragment");
        // Set after the workout screen is open, so opening it still takes the free path while the
        // superset item takes the paid one.
        ReflectionHelpers.setStaticField(MainActivity.class, "versionId", 1);

        // Only item 0 is tapped in superset mode, so the save has nothing to pair it with; column
        // 14 stays 0 and the list item is not marked as a superset.
        workout.onOptionsItemSelected(Harness.optionsMenu(workout).findItem(R.id.miWorkoutsExercisesSupersets));
        click(workout.getView().findViewById(R.id.lvWorkoutsExercises), 0);
        workout.performSaveClick();

        assertEquals(0, myDBAdapter.getWorkoutRow(first).getInt(14));
        assertFalse(((ListViewItem) ((ListView) workout.getView().findViewById(R.id.lvWorkoutsExercises)).getAdapter().getItem(0)).isSuperset());
    }

    /**
     * Starts the app, switches to page 1 (the Workouts tab) and waits up to 5000 through
     * Harness.settle until the list has an adapter, so callers can read rows at once.
     */
    private Workouts workoutsTab() throws InterruptedException {
        main = Harness.startMain();
        main.setPage(1);
        idle();
        Workouts workouts = (Workouts) main.getSupportFragmentManager().findFragmentByTag("WorkoutsFragment");
        ListView list = workouts.getView().findViewById(R.id.lvWorkouts);
        Harness.settle(5000, () -> list.getAdapter() != null);
        return workouts;
    }
}

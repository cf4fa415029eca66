/*
 * Robolectric tests of the Workouts tab's list and of adding an exercise to a workout from its
 * detail view. Each test writes workout rows through DBAdapter and then starts the app on them
 * with workoutsTab. It drives menu items, list taps, edit icons and dialogs, and checks the stored
 * rows along with the list adapter's row count. Rows are read with getWorkoutRowWithName or
 * getAllWorkoutsExercises, which take the name already quoted for SQL. The save helper fills and
 * saves WorkoutAddView, and the fragment helper runs the main looper before any lookup so that
 * pending fragment changes have been applied. versionId is never changed here, and one tablet test
 * uses an ActivityController so that it can rebuild the activity.
 */
package com.lannera.point;

import static com.lannera.point.Harness.click;
import static com.lannera.point.Harness.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.lannera.point.util.WorkoutAddDialog;
import com.mobeta.android.dslv.DragSortListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The Workouts tab's list of workouts: create, rename, duplicate, archive, delete and reorder them; and adding an
 * exercise to a workout from the exercise's detail view.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkoutsJobsTest {

    /**
     * Set by workoutsTab, or directly by startMain in the detail-view test; the tablet test uses
     * its controller instead.
     */
    private MainActivity main;
    private DBAdapter myDBAdapter;

    @Before
    public void start() {
        // Fresh preferences and the standard exercises before each test; every test then writes
        // its own workout rows before the app starts.
        Harness.freshPreferences();
        new ExerciseInsertHelper(RuntimeEnvironment.getApplication()).insertStdExercises();
        myDBAdapter = new DBAdapter(RuntimeEnvironment.getApplication());
    }

    @Test
    public void addMenuSavesANewWorkoutAfterTheOthers() throws InterruptedException {
        // One workout at position 1, so the new workout should be stored at position 2 in column
        // 4.
        myDBAdapter.insertWorkoutWoRow("Push", "", 1, null, null, true, false);
        Workouts workouts = workoutsTab();

        workouts.onOptionsItemSelected(Harness.optionsMenu(workouts).findItem(R.id.miWorkoutsAdd));
        idle();
        save("WorkoutsAddViewFragment", "Legs", "Squats first");

        // Besides writing the header row, the save opens the new workout's screen under its tag.
        Cursor header = myDBAdapter.getWorkoutRowWithName("'Legs'");
        assertTrue(header.moveToFirst());
        assertEquals("Squats first", header.getString(10));
        assertEquals(2, header.getInt(4));
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("WorkutsExercisesFragment"));
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    public void addDialogOnATabletSurvivesTheScreenBeingRebuilt() {
        // With wide landscape qualifiers, the add item shows a WorkoutAddDialog as a child
        // fragment of Workouts instead of pushing WorkoutAddView.
        ActivityController<MainActivity> controller = Harness.startMainController();
        controller.get().setPage(1);
        idle();
        Workouts workouts = (Workouts) controller.get().getSupportFragmentManager().findFragmentByTag("WorkoutsFragment");
        workouts.onOptionsItemSelected(Harness.optionsMenu(workouts).findItem(R.id.miWorkoutsAdd));
        idle();
        assertTrue(workouts.getChildFragmentManager().getFragments().get(0) instanceof WorkoutAddDialog);

        // A configuration change (or the process coming back) rebuilds the screen with the dialog in its saved state.
        controller.recreate();
        idle();
        // The test passes only if restoring the dialog from its saved state lets the rebuilt
        // activity come back with its Workouts fragment.
        assertNotNull(controller.get().getSupportFragmentManager().findFragmentByTag("WorkoutsFragment"));
    }

    @Test
    public void editIconRenamesTheWorkoutAndItsItems() throws InterruptedException {
        // A workout with a description and one item, so the rename can be checked on the header
        // and on the item.
        myDBAdapter.insertWorkoutWoRow("Push", "chest", 1, null, null, true, false);
        myDBAdapter.insertWorkoutRowFromExercises(null, "Push", "Chest", 1, "3", "10", 0, 0, null, true);
        Workouts workouts = workoutsTab();

        list(workouts).getAdapter().getView(0, null, list(workouts)).findViewById(R.id.ivWorkoutEditIcon).performClick();
        idle();
        save("WorkoutsAddViewFragment", "Push heavy", "chest day");

        // moveToFirst is false, so no header is left under the old name; the single item moved
        // with the rename.
        assertFalse(myDBAdapter.getWorkoutRowWithName("'Push'").moveToFirst());
        Cursor header = myDBAdapter.getWorkoutRowWithName("'Push heavy'");
        assertTrue(header.moveToFirst());
        assertEquals("chest day", header.getString(10));
        assertEquals(1, myDBAdapter.getAllWorkoutsExercises("'Push heavy'").getCount());
    }

    @Test
    public void duplicateCopiesEveryItemOfTheWorkout() throws InterruptedException {
        myDBAdapter.insertWorkoutWoRow("Push", "", 1, null, null, true, false);
        // The source workout has a header row and an exercise item that is paired as a superset
        // and has a saved break time of 61000, so each copied field can be checked.
        myDBAdapter.insertWorkoutRow("Push", 1, "", 0, 0, 10, "Warm up", 0, 0, "", null, 0, null, true);
        long item = myDBAdapter.insertWorkoutRowFromExercises(null, "Push", "Chest", 1, "3", "10", 1, 0, null, true);
        myDBAdapter.updateWorkoutSuperset(null, item, true, "Push", false);
        myDBAdapter.saveLastBreakTimer(item, 61000, "Push", true);
        Workouts workouts = workoutsTab();

        // In duplicate mode a tap on a workout opens the add view, where the copy is given its own
        // name.
        workouts.onOptionsItemSelected(Harness.optionsMenu(workouts).findItem(R.id.miWorkoutsDuplicate));
        click(list(workouts), 0);
        save("WorkoutsAddViewFragment", "Push copy", "");

        Cursor copy = myDBAdapter.getAllWorkoutsExercises("'Push copy'");
        // The copy keeps the order, header then item. Column 9 holds the exercise id, column 6 the
        // group, columns 7 and 8 the sets and reps, column 14 the superset flag and column 20 the
        // break time. The original still has its two items.
        assertEquals(2, copy.getCount());
        assertEquals(1, copy.getInt(5));
        assertEquals("Warm up", copy.getString(10));
        copy.moveToNext();
        assertEquals(1, copy.getLong(9));
        assertEquals("Chest", copy.getString(6));
        assertEquals("3", copy.getString(7));
        assertEquals("10", copy.getString(8));
        assertEquals(1, copy.getInt(14));
        assertEquals(61000, copy.getLong(20));
        assertEquals(2, myDBAdapter.getAllWorkoutsExercises("'Push'").getCount());
        assertEquals(2, myDBAdapter.getWorkoutRowWithName("'Push copy'").getInt(4)); // after the highest
    }

    @Test
    public void archivingMovesTheWorkoutToTheArchiveTabAndBackInItsPlace() throws InterruptedException {
        myDBAdapter.insertWorkoutWoRow("A", "", 1, null, null, true, false);
        myDBAdapter.insertWorkoutWoRow("B", "legs", 2, null, null, true, false);
        myDBAdapter.insertWorkoutWoRow("C", "", 3, null, null, true, false);
        Workouts workouts = workoutsTab();

        // The list shows the highest position first, so row 0 is C; archiving it adds "(Archive)"
        // to its empty description, keeps its position 3 and takes it off this list.
        workouts.onOptionsItemSelected(Harness.optionsMenu(workouts).findItem(R.id.miWorkoutArchive));
        click(list(workouts), 0); // C, the top row
        assertEquals(2, list(workouts).getAdapter().getCount());
        Cursor header = myDBAdapter.getWorkoutRowWithName("'C'");
        assertEquals("(Archive)", header.getString(10));
        assertEquals(3, header.getInt(4));
        // The save click ends archive mode before the tab is switched.
        workouts.performSaveClick();

        // Tab 1 lists only archived workouts. Un-archiving C there clears the marker back to "",
        // and since its position 3 was kept, C is again the first row from getAllWorkouts.
        main.getWorkoutSelector().getTabAt(1).select();
        idle();
        assertEquals(1, list(workouts).getAdapter().getCount());
        workouts.onOptionsItemSelected(Harness.optionsMenu(workouts).findItem(R.id.miWorkoutArchive));
        click(list(workouts), 0);
        header = myDBAdapter.getWorkoutRowWithName("'C'");
        assertEquals("", header.getString(10));
        assertEquals("C", myDBAdapter.getAllWorkouts().getString(2));
    }

    @Test
    public void archivingAWorkoutWithoutDescriptionStoresOnlyTheMarker() throws InterruptedException {
        // A null description yields the marker alone, with nothing stored in front of it.
        myDBAdapter.insertWorkoutWoRow("A", null, 1, null, null, true, false);
        Workouts workouts = workoutsTab();

        workouts.onOptionsItemSelected(Harness.optionsMenu(workouts).findItem(R.id.miWorkoutArchive));
        click(list(workouts), 0);

        assertEquals("(Archive)", myDBAdapter.getWorkoutRowWithName("'A'").getString(10));
    }

    @Test
    public void deleteInEditModeRemovesTheWorkoutAndItsItems() throws InterruptedException {
        myDBAdapter.insertWorkoutWoRow("Push", "", 1, null, null, true, false);
        myDBAdapter.insertWorkoutRowFromExercises(null, "Push", "Chest", 1, "", "", 0, 0, null, true);
        Workouts workouts = workoutsTab();

        // Edit mode shows a delete button on each row, and the positive button of the confirm
        // dialog removes the header, its items and the list row.
        workouts.onOptionsItemSelected(Harness.optionsMenu(workouts).findItem(R.id.miWorkoutsEdit));
        list(workouts).getAdapter().getView(0, null, list(workouts)).findViewById(R.id.ivWorkoutViewItemDeleteButton).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(0, myDBAdapter.getAllWorkouts().getCount());
        assertEquals(0, myDBAdapter.getAllWorkoutsExercises("'Push'").getCount());
        assertEquals(0, list(workouts).getAdapter().getCount());
    }

    @Test
    public void dragInEditModeStoresTheNewOrder() throws InterruptedException {
        myDBAdapter.insertWorkoutWoRow("A", "", 1, null, null, true, false);
        myDBAdapter.insertWorkoutWoRow("B", "", 2, null, null, true, false);
        myDBAdapter.insertWorkoutWoRow("C", "", 3, null, null, true, false);
        Workouts workouts = workoutsTab();

        // The list shows C, B, A from the top. Dropping index 2 at index 0 puts A on top and
        // rewrites the positions, so A takes 2 and B falls to 0, and getAllWorkouts returns A, C,
        // B.
        workouts.onOptionsItemSelected(Harness.optionsMenu(workouts).findItem(R.id.miWorkoutsEdit));
        DragSortListView.DropListener drop = ReflectionHelpers.getField(list(workouts), "mDropListener");
        drop.drop(2, 0); // A to the top

        Cursor all = myDBAdapter.getAllWorkouts();
        assertEquals("A", all.getString(2));
        assertEquals(2, all.getInt(4));
        all.moveToNext();
        assertEquals("C", all.getString(2));
        all.moveToNext();
        assertEquals("B", all.getString(2));
        assertEquals(0, all.getInt(4));
    }

    @Test
    public void exerciseDetailAddsItsExerciseToTheTappedWorkout() throws InterruptedException {
        myDBAdapter.insertWorkoutWoRow("Push", "", 1, null, null, true, false);
        // Starts on the exercises side: the muscle-group list, then the exercises of the tapped
        // group, then the detail view of row 0.
        main = Harness.startMain();
        MuscleGroup groups = (MuscleGroup) fragment("exercisesMuscleGroups");
        click(groups.getView().findViewById(R.id.lvMuscleGroups), 4); // Chest
        Exercises exercises = (Exercises) fragment("exercisesFragment");
        ListView rows = exercises.getView().findViewById(R.id.lvExercises);
        // The exercise's name is kept from the list item so it can be matched against the stored
        // item's exercise row.
        String name = ((ExerciseListViewItem) rows.getAdapter().getItem(0)).getName();
        click(rows, 0);
        ExerciseDetailView detail = (ExerciseDetailView) fragment("exercisesEdvFragment");

        // The detail view's add item shows Workouts under its own tag, and confirming a tapped
        // workout writes one item that points at the exercise (column 9) with group Chest.
        detail.onOptionsItemSelected(Harness.optionsMenu(detail).findItem(R.id.miDetailAddToWorkout));
        idle();
        Workouts workouts = (Workouts) fragment("addExerciseToWorkoutFeragment");
        Harness.settle(5000, () -> list(workouts).getAdapter() != null);
        click(list(workouts), 0);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        Cursor items = myDBAdapter.getAllWorkoutsExercises("'Push'");
        assertEquals(1, items.getCount());
        assertEquals(name, myDBAdapter.getExerciseRow(items.getLong(9)).getString(2));
        assertEquals("Chest", items.getString(6));
        // After the add, the detail view is back on top and resumed.
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("exercisesEdvFragment").isResumed());
    }

    /** The app started on the rows written so far, on the Workouts tab with its list loaded. */
    private Workouts workoutsTab() throws InterruptedException {
        // main must be set here, because the fragment helper looks up tags through it.
        main = Harness.startMain();
        main.setPage(1);
        idle();
        Workouts workouts = (Workouts) fragment("WorkoutsFragment");
        Harness.settle(5000, () -> list(workouts).getAdapter() != null);
        return workouts;
    }

    private Fragment fragment(String tag) {
        // Idling first lets queued fragment transactions run; a tag that is not present gives
        // null.
        idle();
        return main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static ListView list(Workouts workouts) {
        // Finds the list again on each call, so after a tab switch the test reads the view that is
        // current.
        return workouts.getView().findViewById(R.id.lvWorkouts);
    }

    /** Fills the add/edit screen and taps the action mode's Save, which saves the top screen. */
    private void save(String tag, String name, String description) {
        // Fills the name and description of the add or edit screen registered under tag.
        WorkoutAddView add = (WorkoutAddView) fragment(tag);
        ((EditText) add.getView().findViewById(R.id.etWorkoutAddViewName)).setText(name);
        ((EditText) add.getView().findViewById(R.id.etWorkoutAddViewDescription)).setText(description);
        add.performSaveClick();
        // Idling after the save lets later row reads and fragment lookups see its result.
        idle();
    }
}

/*
 * Robolectric tests that walk the Exercises tab of the free version after the built-in exercise
 * sets are inserted, as the start step does on "skip for now". Each test reaches a screen from the
 * fragment in flExercisesContainer, read through top(), and acts on it with clicks, menu items and
 * dialog buttons. It then checks the list through names() or the database through DBAdapter.
 * pickGroup and pickMuscle reproduce the form's group and muscle dialogs; pickGroup is also used
 * by ExerciseRulesTest.
 */
package com.lannera.point;

import static com.lannera.point.Harness.click;
import static com.lannera.point.Harness.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.canhub.cropper.CropImage;
import com.lannera.point.view.MuscleSelector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The Exercises tab: browse by muscle group or body map, search, details and their shared screenshot,
 * add, edit and delete a custom exercise. The free version with the built-in exercises, as after "skip for now".
 */
@RunWith(RobolectricTestRunner.class)
public class ExercisesJobsTest {

    private MainActivity main;
    private DBAdapter myDBAdapter;

    @Before
    public void start() throws InterruptedException {
        // Preferences are reset before MainActivity starts, and the exercise sets are inserted
        // after it, before any list is opened.
        Harness.freshPreferences();
        main = Harness.startMain();
        ExerciseInsertHelper helper = new ExerciseInsertHelper(main);
        helper.insertStdExercises();
        helper.insertFirstProExercises();
        helper.insertSecondProExercises();
        helper.insertBodyWeightExercises();
        myDBAdapter = new DBAdapter(main);
    }

    @Test
    public void muscleGroupAndBodyMapListTheirExercises() {
        // Row 4 of the muscle groups opens a three-row Chest list, with the body-weight push-ups
        // last.
        click(top().getView().findViewById(R.id.lvMuscleGroups), 4); // Chest
        assertEquals(List.of(s(R.string.exercise_bench_press), s(R.string.exercise_dumbbell_flyes),
                s(R.string.exercise_push_ups)), names((Exercises) top()));

        main.onBackPressed();
        idle();
        // Back returns to the muscle group list, and tab 1 of the selector shows the body map.
        main.getMuscleSelector().getTabAt(1).select();
        idle();
        assertTrue(top() instanceof MuscleSelector);
        top().getView().findViewById(R.id.bMuscleSelectButton3).performClick(); // pectoralis major
        idle();
        // The pectoralis major button lists chest stretch as well, which the Chest group list
        // above does not include.
        assertEquals(List.of(s(R.string.exercise_bench_press), s(R.string.exercise_chest_stretch),
                s(R.string.exercise_dumbbell_flyes), s(R.string.exercise_push_ups)), names((Exercises) top()));
    }

    @Test
    public void searchNarrowsTheList() throws InterruptedException {
        Exercises exercises = allExercises();
        Menu menu = Harness.optionsMenu(exercises);
        SearchView search = (SearchView) menu.findItem(R.id.action_search).getActionView();
        // The upper-case query "PRESS" matches names containing "press", four in all.
        search.setQuery("PRESS", false);
        // Polls for up to 2000 ms until the list shows four rows, because the filtered list is not
        // there as soon as setQuery returns.
        Harness.settle(2000, () -> list(exercises).getAdapter().getCount() == 4);

        // The locked ones last, as in the whole list.
        assertEquals(List.of(s(R.string.exercise_bench_press), s(R.string.exercise_shoulder_press),
                s(R.string.exercise_arnold_press), s(R.string.exercise_leg_press)), names(exercises));
    }

    @Test
    public void rowOpensTheDetailsWhoseScreenshotIsShared() throws IOException {
        // Called before opening the details, because the share step below writes its image under
        // the public Pictures directory.
        Harness.picturesOnExternalStorage();
        Exercises exercises = allExercises();
        int row = names(exercises).indexOf(s(R.string.exercise_squat));
        click(list(exercises), row);
        ExerciseDetailView detail = (ExerciseDetailView) top();
        assertEquals("exercisesEdvFragment", detail.getTag());
        assertTrue(detail.getView().isShown());
        assertEquals(s(R.string.exercise_squat),
                ((TextView) detail.getView().findViewById(R.id.tvExerciseDetailName)).getText().toString());

        // The item with id miDetailQuit is the one that shares the screenshot.
        detail.onOptionsItemSelected(Harness.optionsMenu(detail).findItem(R.id.miDetailQuit));
        idle();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps an ACTION_SEND intent for image/jpg whose stream is a FileProvider
        // uri, and the JPEG it points to is written to LatestViewShare.jpg.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/jpg", share.getType());
        Uri image = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.std.fitness.point.fileprovider", image.getAuthority());
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "LatestViewShare.jpg").length() > 0);
    }

    @Test
    public void addMenuSavesACustomExerciseWithItsPhoto() throws IOException {
        Exercises exercises = allExercises();
        exercises.onOptionsItemSelected(Harness.optionsMenu(exercises).findItem(R.id.miExercisesAdd));
        idle();
        ExerciseAddView add = (ExerciseAddView) top();
        ((EditText) add.getView().findViewById(R.id.etExerciseAddEditViewName)).setText("Cable row");
        pickGroup(add, 2); // Back
        // Each muscle is set with its own button: quadriceps as primary, gluteus maximus as
        // secondary.
        pickMuscle(add, R.id.bMuscleSelectButton9, R.id.bMuscleSelectPM); // Quadriceps Femoris
        pickMuscle(add, R.id.bMuscleSelectButton5Back, R.id.bMuscleSelectSM); // Gluteus Maximus

        // The photo: the gallery picks one, the crop screen writes the cropped image where the app asked.
        add.getView().findViewById(R.id.ivExerciseAddEditViewAnimation1).performClick();
        idle();
        // The positive choice in the photo source dialog leads to the gallery pick checked on the
        // next lines.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent pick = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
        idle();
        Intent crop = shadowOf(main).getNextStartedActivity();
        // The crop intent must resolve to a declared activity; the test checks this and plays that
        // screen itself instead of launching it.
        assertTrue(main.getPackageManager().resolveActivity(crop, 0) != null);
        File cropped = new File(main.getExternalCacheDir(), "image.jpg");
        try (FileOutputStream out = new FileOutputStream(cropped)) {
            // A blank 200 × 200 JPEG stands for the cropped picture, written to image.jpg in the
            // external cache before the result names that file.
            Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(main).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT,
                new CropImage.ActivityResult(Uri.parse("content://media/1"), Uri.fromFile(cropped), null, new float[8],
                        new Rect(0, 0, 200, 200), 0, new Rect(0, 0, 200, 200), 1)));
        idle();

        // Saving through the action mode's done button stores the row and returns to the list.
        main.findViewById(R.id.action_done).performClick();
        idle();

        Cursor custom = myDBAdapter.getAllExerciseCustomRows();
        assertEquals(1, custom.getCount());
        custom.moveToFirst();
        assertEquals("Cable row", custom.getString(2));
        assertEquals("Back", custom.getString(3));
        assertEquals("muscle_quadriceps_femoris", custom.getString(4));
        assertEquals("muscle_gluteus_maximus", custom.getString(5));
        // Columns: 1 id, 10000 or above for custom rows, 2 name, 3 group, 4 primary muscle, 5
        // secondary muscle, 6 thumbnail, 7 image, the last two Base64 text.
        assertTrue(custom.getLong(1) >= 10000);
        assertTrue(Base64.decode(custom.getString(6), Base64.DEFAULT).length > 0); // the thumbnail
        assertTrue(Base64.decode(custom.getString(7), Base64.DEFAULT).length > 0); // the image
        custom.close();
        assertTrue(top() instanceof Exercises);
    }

    @Test
    public void editModeRowTapSavesTheChangesAndRenamesTheLogs() {
        long id = custom("Cable row", "Back");
        // A log row for the exercise's id under its old name, to show that the rename reaches the
        // logs.
        myDBAdapter.insertLogsRowCardio(1, "2024-01-01 10:00:00", "Cable row", "workoutThatWillNotAppearInLogs", 1,
                20, 10, "", "Back", id, 0, 0, 0, false, null, null, null, true);
        Exercises exercises = allExercises();
        exercises.onOptionsItemSelected(Harness.optionsMenu(exercises).findItem(R.id.miExercisesEdit));
        idle();
        // In edit mode the row tap opens the edit form.
        click(list(exercises), names(exercises).indexOf("Cable row"));
        ExerciseAddEditView edit = (ExerciseAddEditView) top();
        ((EditText) edit.getView().findViewById(R.id.etExerciseAddEditViewName)).setText("Seated cable row");
        pickMuscle(edit, R.id.bMuscleSelectButton3, R.id.bMuscleSelectPM); // Pectoralis Major
        main.findViewById(R.id.action_done).performClick();
        idle();

        Cursor row = myDBAdapter.getExerciseRow(id);
        assertTrue(row.moveToFirst());
        assertEquals("Seated cable row", row.getString(2));
        assertEquals("muscle_pectoralis_major", row.getString(4));
        row.close();
        Cursor logs = myDBAdapter.getAllLogsRows();
        assertTrue(logs.moveToFirst());
        // Column 3 of the logs carries the new name.
        assertEquals("Seated cable row", logs.getString(3));
        logs.close();
    }

    @Test
    public void editModeDeleteRemovesTheExercise() {
        long id = custom("Cable row", "Back");
        Exercises exercises = allExercises();
        exercises.onOptionsItemSelected(Harness.optionsMenu(exercises).findItem(R.id.miExercisesEdit));
        idle();
        int row = names(exercises).indexOf("Cable row");
        // The row's edit button, on a view built from the adapter, opens the delete confirmation
        // dialog.
        list(exercises).getAdapter().getView(row, null, list(exercises))
                .findViewById(R.id.ivExerciseViewItemEditButton).performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        assertFalse(myDBAdapter.getExerciseRow(id).moveToFirst());
        // The list read again from the adapter no longer has the row, so it refreshed after the
        // delete.
        assertFalse(names(exercises).contains("Cable row"));
    }

    @Test
    public void detailsAddTheExerciseToAWorkoutInTheGroupJustEdited() throws InterruptedException {
        myDBAdapter.insertWorkoutWoRow("Push", "", 1, null, null, true, false);
        custom("Cable row", "Back");
        Exercises exercises = allExercises();
        click(list(exercises), names(exercises).indexOf("Cable row"));
        ExerciseDetailView detail = (ExerciseDetailView) top();
        detail.onOptionsItemSelected(Harness.optionsMenu(detail).findItem(R.id.miDetailEdit));
        idle();
        // Changes the group from Back to Chest; the save then returns to the same detail fragment.
        pickGroup(top(), 3); // Chest
        main.findViewById(R.id.action_done).performClick();
        idle();
        assertEquals(detail, top());

        detail.onOptionsItemSelected(Harness.optionsMenu(detail).findItem(R.id.miDetailAddToWorkout));
        idle();
        // The tag is looked up exactly as it is spelled.
        ListView workouts = main.getSupportFragmentManager().findFragmentByTag("addExerciseToWorkoutFeragment")
                .getView().findViewById(R.id.lvWorkouts);
        // Polls for up to 5000 ms until the workout list has an adapter, since it is filled after
        // the fragment is shown.
        Harness.settle(5000, () -> workouts.getAdapter() != null);
        click(workouts, 0);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        Cursor items = myDBAdapter.getAllWorkoutsExercises("'Push'");
        assertEquals(1, items.getCount());
        // The new workout row carries Chest, the group just saved, not the Back it was created
        // with.
        assertEquals("Chest", items.getString(6));
        items.close();
    }

    private long custom(String name, String group) {
        myDBAdapter.insertExerciseRow(10001, name, group, "muscle_latissimus_dorsi", "muscle_muscleman",
                "tab_exercises", "camera", "yes", "", null, null, true);
        // The fixed id 10001 is returned so callers can query the row, and it allows one such
        // custom exercise per test.
        return 10001;
    }

    /** The muscle-group field's list dialog, as the user picks a row of it. */
    static void pickGroup(Fragment screen, int position) {
        // Clicking the muscle field opens a dialog whose view is a ListView, and the row at
        // position is tapped in it.
        screen.getView().findViewById(R.id.tvExerciseAddEditViewMuscle).performClick();
        idle();
        click((ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView(), position);
    }

    /** A muscle button tapped twice opens the primary/secondary dialog, where the user picks one. */
    private static void pickMuscle(Fragment screen, int button, int choice) {
        screen.getView().findViewById(button).performClick();
        // The second click on the same button is what opens the primary/secondary dialog.
        screen.getView().findViewById(button).performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(choice).performClick();
        idle();
    }

    private Exercises allExercises() {
        // Row 0 of the muscle groups is All Exercises.
        click(top().getView().findViewById(R.id.lvMuscleGroups), 0);
        return (Exercises) top();
    }

    private Fragment top() {
        return main.getSupportFragmentManager().findFragmentById(R.id.flExercisesContainer);
    }

    private static ListView list(Exercises exercises) {
        return exercises.getView().findViewById(R.id.lvExercises);
    }

    private static List<String> names(Exercises exercises) {
        ListAdapter adapter = list(exercises).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((ExerciseListViewItem) adapter.getItem(i)).getName());
        }
        return names;
    }

    private String s(int id) {
        return main.getString(id);
    }
}

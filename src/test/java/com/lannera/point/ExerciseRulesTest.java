/*
 * Robolectric tests for the rules behind the Exercises tab, each following the same order of
 * steps. fresh() fills the database with the four built-in exercise sets. A test then optionally
 * adds custom rows with custom() and starts MainActivity with a chosen version id through start().
 * It opens a muscle group with open(), so rows inserted before start are in the lists. tap reports
 * whether a row tap started NewPromoActivity, and promoDialog reads the page that screen was told
 * to open at. refusal saves a form and returns the message of the dialog that rejects it.
 */
package com.lannera.point;

import static com.lannera.point.Harness.click;
import static com.lannera.point.Harness.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lannera.point.util.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The rules under the Exercises tab's jobs: which exercises the free, Pro and Premium versions lock, the free
 * version's ten custom exercises, the arms list's order, and what the add and edit forms refuse.
 */
@RunWith(RobolectricTestRunner.class)
public class ExerciseRulesTest {

    private MainActivity main;
    private DBAdapter myDBAdapter;

    @Before
    public void fresh() {
        // Only preferences are reset here; the adapter and helper use the application context
        // because no activity has started yet.
        Harness.freshPreferences();
        myDBAdapter = new DBAdapter(RuntimeEnvironment.getApplication());
        ExerciseInsertHelper helper = new ExerciseInsertHelper(RuntimeEnvironment.getApplication());
        helper.insertStdExercises();
        helper.insertFirstProExercises();
        helper.insertSecondProExercises();
        helper.insertBodyWeightExercises();
    }

    @Test
    public void freeVersionLocksEverythingAfterTheFirstSeventy() throws InterruptedException {
        // Version id 0 starts the free version.
        start(0);
        Exercises exercises = open(R.string.All_Exercises);
        List<String> names = names(exercises);
        // The free rows come first, the locked ones after them with a lock.
        assertEquals(s(R.string.exercise_arnold_press), names.get(16));
        assertEquals(View.GONE, row(exercises, 15).findViewById(R.id.ivExerciseViewItemLock).getVisibility());
        assertEquals(View.VISIBLE, row(exercises, 16).findViewById(R.id.ivExerciseViewItemLock).getVisibility());

        // Deadlift and push-ups are both locked in the free version, and each sends the upgrade
        // screen to page 1.
        assertEquals(2, tap(exercises, s(R.string.exercise_deadlift)));
        assertEquals(1, promoDialog());
        assertEquals(2, tap(exercises, s(R.string.exercise_push_ups)));
        assertEquals(1, promoDialog());
    }

    @Test
    public void proVersionLocksOnlyTheBodyWeightSet() throws InterruptedException {
        // Version id 1 starts the Pro version.
        start(1);
        Exercises exercises = open(R.string.All_Exercises);

        // In Pro a deadlift tap starts no activity and opens the detail fragment in the tab's
        // container instead.
        assertEquals(0, tap(exercises, s(R.string.exercise_deadlift)));
        assertTrue(top() instanceof ExerciseDetailView);
        main.onBackPressed();
        idle();
        // The list fragment is read again after going back, since the container held the detail
        // screen until then.
        exercises = (Exercises) top();
        assertEquals(2, tap(exercises, s(R.string.exercise_push_ups)));
        // Push-ups stay locked in Pro, but here the upgrade screen is asked for page 0, whereas
        // the free version asked for page 1.
        assertEquals(0, promoDialog());
    }

    @Test
    public void aPremiumPurchaseJustMadeOpensEveryExercise() throws InterruptedException {
        // Dates are written in UTC with a fixed US locale, so the stored strings have the same
        // digits and layout on any machine.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        long now = System.currentTimeMillis();
        Preferences.putString("ORIGINAL_JSON", MainActivity.encodePassword("abc"));
        Preferences.putString("SUBSCRIPTION_TYPE", MainActivity.encodePassword("Premium"));
        Preferences.putString("SUBSCRIPTION_PURCHASED_AT", MainActivity.encodePassword(utc.format(new Date(now))));
        // The subscription runs from now until 30 × 86400000 ms, that is 30 days later; every
        // value is stored encoded with encodePassword.
        Preferences.putString("SUBSCRIPTION_VALID_UNTIL", MainActivity.encodePassword(utc.format(new Date(now + 30L * 86400000))));
        start(0);
        // The app is started with version 0, yet getVersionId reports 1, so the stored Premium
        // subscription alone raises the version.
        assertEquals(1, MainActivity.getVersionId());

        Exercises exercises = open(R.string.All_Exercises);
        // Push-ups, locked even in Pro, open the detail screen here with no upgrade screen
        // started.
        assertEquals(0, tap(exercises, s(R.string.exercise_push_ups)));
        assertTrue(top() instanceof ExerciseDetailView);
    }

    @Test
    public void armsListGroupsEachMuscleWithItsLockedRowsAfterTheFreeOnes() throws InterruptedException {
        // The two custom Arms rows use different muscles, which places them at different points in
        // the expected list below.
        custom(10001, "Wrist curl", "Arms", "muscle_flexor_carpi_ulnaris");
        custom(10002, "Arm wrestling", "Arms", "muscle_muscleman");
        start(0);
        Exercises exercises = open(R.string.Arms);

        assertEquals(List.of(s(R.string.exercise_biceps_curl), s(R.string.exercise_triceps_pushdown), "Wrist curl",
                s(R.string.exercise_hammer_curl), "Arm wrestling"), names(exercises));
        TextView header = exercises.getView().findViewById(R.id.tvExercisesHeader);
        // The Arms list shows its header view, which the test only checks for visibility.
        assertEquals(View.VISIBLE, header.getVisibility());
    }

    @Test
    public void freeVersionAddsUpToTenCustomExercises() throws InterruptedException {
        // Ten custom exercises, ids 10001 to 10010, reach the free version's limit before the app
        // starts.
        for (int i = 1; i <= 10; i++) {
            custom(10000 + i, "Custom " + i, "Back", "muscle_latissimus_dorsi");
        }
        start(0);
        Exercises exercises = open(R.string.Back);
        exercises.onOptionsItemSelected(Harness.optionsMenu(exercises).findItem(R.id.miExercisesAdd));
        idle();
        // The Add menu item, at the limit, asks the upgrade screen for page 6 and leaves the
        // Exercises list on top.
        assertEquals(6, promoDialog());
        assertTrue(top() instanceof Exercises);

        // Removing id 10010 brings the count back to nine. The loop below then clears the intents
        // already started, so the final assertNull covers only the second Add.
        myDBAdapter.deleteExerciseRow(10010, null, true);
        while (shadowOf(main).getNextStartedActivity() != null) ;
        exercises.onOptionsItemSelected(Harness.optionsMenu(exercises).findItem(R.id.miExercisesAdd));
        idle();
        // Below the limit, the same menu item opens the add form instead of the upgrade screen.
        assertTrue(top() instanceof ExerciseAddView);
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void addFormRefusesAnEmptyOrTakenNameAndAMissingGroup() throws InterruptedException {
        start(0);
        Exercises exercises = open(R.string.All_Exercises);
        exercises.onOptionsItemSelected(Harness.optionsMenu(exercises).findItem(R.id.miExercisesAdd));
        idle();
        ExerciseAddView add = (ExerciseAddView) top();
        EditText name = add.getView().findViewById(R.id.etExerciseAddEditViewName);

        name.setText("Cable row");
        // With a name but no muscle group, the group message comes back first.
        assertEquals(s(R.string.MusclegroupEmpty), refusal(add));
        ExercisesJobsTest.pickGroup(add, 1);
        name.setText("");
        // Once a group is picked, an empty name is refused with its own message.
        assertEquals(s(R.string.ExerciseEmpty), refusal(add));
        name.setText(s(R.string.exercise_squat));
        // A name equal to a built-in exercise, squat, is refused as not saved, and the form stays
        // on top.
        assertEquals(s(R.string.ExerciseNotSaved), refusal(add));
        assertTrue(top() instanceof ExerciseAddView);
        // None of the three attempts stored a custom row.
        assertEquals(0, myDBAdapter.getAllExerciseCustomRows().getCount());
    }

    @Test
    public void editFormRefusesTheNameOfAnotherExerciseButKeepsItsOwn() throws InterruptedException {
        custom(10001, "Cable row", "Back", "muscle_latissimus_dorsi");
        start(0);
        Exercises exercises = open(R.string.Back);
        exercises.onOptionsItemSelected(Harness.optionsMenu(exercises).findItem(R.id.miExercisesEdit));
        idle();
        // In edit mode a row tap opens the edit form for that row rather than the detail screen.
        click(list(exercises), names(exercises).indexOf("Cable row"));
        ExerciseAddEditView edit = (ExerciseAddEditView) top();
        EditText name = edit.getView().findViewById(R.id.etExerciseAddEditViewName);

        name.setText(s(R.string.exercise_deadlift));
        // Taking deadlift's name is refused, but the form's own current name is accepted below.
        assertEquals(s(R.string.ExerciseNotSaved), refusal(edit));
        name.setText("Cable row");
        ((EditText) edit.getView().findViewById(R.id.etExerciseAddEditViewDescription)).setText("Pull to the waist");
        // Saves through the form's own method rather than the action mode button.
        edit.performSaveClick();
        idle();

        Cursor row = myDBAdapter.getExerciseRow(10001);
        assertTrue(row.moveToFirst());
        // Column 2 holds the name and column 9 the description; the name kept its value and the
        // description changed.
        assertEquals("Cable row", row.getString(2));
        assertEquals("Pull to the waist", row.getString(9));
        row.close();
    }

    /**
     * Passes the version id together with a shop id of 0 and a package extra; main is taken from
     * what Harness.startMain returns.
     */
    private void start(int versionId) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("versionId", versionId)
                .putExtra("shopId", 0).putExtra("passedPackage", "com.std.fitness.point");
        main = Harness.startMain(intent).get();
    }

    private Exercises open(int group) {
        // A group's index in this array is its row position in the muscle group list, for example
        // Back is row 3. Any other id clicks no row.
        int[] groups = {R.string.All_Exercises, R.string.Abdominals, R.string.Arms, R.string.Back};
        for (int i = 0; i < groups.length; i++) {
            if (groups[i] == group) {
                click(top().getView().findViewById(R.id.lvMuscleGroups), i);
            }
        }
        return (Exercises) top();
    }

    /** Taps the named row; 2 if the upgrade screen opened, else 0. */
    private int tap(Exercises exercises, String name) {
        while (shadowOf(main).getNextStartedActivity() != null) ;
        // The loop just above empties the started-activity queue, so the intent read next comes
        // from this click alone.
        click(list(exercises), names(exercises).indexOf(name));
        Intent next = shadowOf(main).getNextStartedActivity();
        // Returns 2 only when that intent targets NewPromoActivity. A tap that opens a fragment
        // starts no activity and gives 0.
        return next != null && next.getComponent().getClassName().equals(NewPromoActivity.class.getName()) ? 2 : 0;
    }

    /** The page the upgrade screen was asked to open at, which tells the limit that was hit. */
    private static int promoDialog() {
        // Reads the static pagerPosition by reflection, so the value is whatever the latest
        // upgrade request left there.
        return ReflectionHelpers.getStaticField(NewPromoActivity.class, "pagerPosition");
    }

    /**
     * Saves the form through the action mode's Save, or once that mode is closed through the form's own Save in the
     * menu, and returns the message of the dialog that refuses it.
     */
    private String refusal(BaseFragment form) {
        View save = main.findViewById(R.id.action_done);
        // isShown is true only if the view and all its ancestors are visible, so a done button
        // whose action mode has closed falls through to the menu path.
        if (save != null && save.isShown()) {
            save.performClick();
        } else {
            form.onOptionsItemSelected(Harness.optionsMenu(form).findItem(R.id.action_done));
        }
        idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        String message = shadowOf(dialog).getMessage().toString();
        // Pressing the positive button dismisses the refusal, so the next refusal's dialog is the
        // latest one again.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return message;
    }

    private void custom(long id, String name, String group, String muscle) {
        // Secondary muscle "muscle_muscleman", null sync fields and a final true, as for a change
        // made by the user.
        myDBAdapter.insertExerciseRow(id, name, group, muscle, "muscle_muscleman", "tab_exercises", "camera", "yes", "",
                null, null, true);
    }

    private Fragment top() {
        // The fragment in the Exercises container is whatever screen the tab shows now.
        return main.getSupportFragmentManager().findFragmentById(R.id.flExercisesContainer);
    }

    private static ListView list(Exercises exercises) {
        return exercises.getView().findViewById(R.id.lvExercises);
    }

    private static View row(Exercises exercises, int position) {
        // Builds a fresh row view straight from the adapter, so its lock icon can be checked
        // without laying out the list.
        return list(exercises).getAdapter().getView(position, null, list(exercises));
    }

    private static List<String> names(Exercises exercises) {
        ListAdapter adapter = list(exercises).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Names are collected in adapter order, which is the order the list shows them in.
            names.add(((ExerciseListViewItem) adapter.getItem(i)).getName());
        }
        return names;
    }

    private String s(int id) {
        return main.getString(id);
    }
}

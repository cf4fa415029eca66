package com.lannera.point;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.lannera.point.util.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The rules a logged set rests on: the units it is typed, stored and shown in, the time page, the free
 * version's 300 logs, and the time and calories a set gets while the workout timer runs.
 */
@RunWith(RobolectricTestRunner.class)
public class LogRulesTest {

    private MainActivity main;
    private DBAdapter myDBAdapter;
    private String benchPress;

    @Before
    public void start() throws Exception {
        Harness.freshPreferences();
        main = Harness.startMain();
        myDBAdapter = new DBAdapter(main);
        if (myDBAdapter.getAllExerciseRows().getCount() == 0) {
            new ExerciseInsertHelper(main).insertStdExercises();
        }
        benchPress = main.getString(R.string.exercise_bench_press);
    }

    @After
    public void stopTimers() {
        if (WorkoutTimer.isRunning()) WorkoutTimer.stop();
        if (Timer.isRunning()) Timer.stop();
        MainActivity.setVersionId(0);
    }

    @Test
    public void setTypedInPoundsIsStoredInKgAndShownAndEditedInPounds() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("UNITS_WEIGHT_KG", false)
                .putBoolean("UNITS_WEIGHT_ST", false).putBoolean("UNITS_WEIGHT_LB", true).commit();
        LogView logView = openLogView();
        addSet(logView, "100", "5");

        assertEquals(45.359f, storedWeight(), 0.001f);
        ListView list = logView.getView().findViewById(R.id.lvWorkoutLogViewLogs);
        String row = ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tvWorkoutLogViewText)).getText().toString();
        assertTrue(row, row.contains(": 100 " + main.getString(R.string.Lb) + " x 5 "));

        // The edit dialog offers the set in pounds and stores the new weight in kg.
        logView.onOptionsItemSelected(menuItem(R.id.miLogViewEdit));
        Harness.click(list, 0);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ViewGroup line1 = (ViewGroup) ((ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0)).getChildAt(0);
        assertEquals("100 " + main.getString(R.string.Lb), ((EditText) line1.getChildAt(0)).getText().toString());
        ((EditText) line1.getChildAt(0)).setText("110");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Harness.idle();
        assertEquals(49.895f, storedWeight(), 0.001f);
    }

    @Test
    public void setOnTheTimePageKeepsTheTimeDropsTheWeightAndMarksTheExercise() throws Exception {
        LogView logView = openLogView();
        View view = logView.getView();
        ((EditText) view.findViewById(R.id.etWorkoutLogViewWeight)).setText("80");
        ((ViewPager) view.findViewById(R.id.vpLogsRepsTimePager)).setCurrentItem(1);
        view.findViewById(R.id.etWorkoutLogViewTime).performClick();
        AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((NumberPicker) ((ViewGroup) picker.findViewById(android.R.id.custom)).getChildAt(0)).setValue(12); // 60 s
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Harness.idle();
        view.findViewById(R.id.bWorkoutLogViewTimeAdd).performClick();
        Harness.settle(5000, () -> myDBAdapter.getAllLogsRows().getCount() > 0);

        Cursor rows = myDBAdapter.getAllLogsRows();
        rows.moveToFirst();
        assertEquals(0f, rows.getFloat(6), 0f);
        assertEquals(60f, rows.getFloat(10), 0f);
        rows.close();
        assertTrue(description().contains("(TimeBased)"));

        // A set of reps on the same exercise takes the mark away again.
        ((ViewPager) view.findViewById(R.id.vpLogsRepsTimePager)).setCurrentItem(0);
        addSet(logView, "80", "10");
        assertFalse(description().contains("(TimeBased)"));
    }

    @Test
    public void freeVersionLogsNoSetBeyondThreeHundred() throws Exception {
        String now = android.text.format.DateFormat.format("yyyy-MM-dd-HH:mm:ss.sss", new java.util.Date()).toString();
        for (int i = 0; i < 300; i++) {
            myDBAdapter.insertLogsRowCardio(-1, now, "Old", "Old day", -1, 10f, 10f, "", "Chest", 0, 0, 0, 0, false, null, null, null, false);
        }
        LogView logView = openLogView();
        ((EditText) logView.getView().findViewById(R.id.etWorkoutLogViewWeight)).setText("80");
        ((EditText) logView.getView().findViewById(R.id.etWorkoutLogViewReps)).setText("10");
        while (shadowOf(main).getNextStartedActivity() != null) ;
        logView.getView().findViewById(R.id.bWorkoutLogViewAdd).performClick();
        Harness.idle();
        assertEquals(NewPromoActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(300, myDBAdapter.getAllLogsRows().getCount());

        MainActivity.setVersionId(1);
        addSet(logView, "80", "10");
        assertEquals(301, myDBAdapter.getAllLogsRows().getCount());
    }

    @Test
    public void setLoggedWhileTheWorkoutTimerRunsGetsItsTimeAndCalories() throws Exception {
        Preferences.putBoolean("COUNT_CALORIES", true);
        Preferences.putFloat("LAST_WEIGHT", 75f);
        LogView logView = openLogView();
        logView.getView().findViewById(R.id.bWorkoutLogViewImageTimer).performClick();
        assertTrue(WorkoutTimer.isRunning());

        // 90 s after the workout timer started: 75 kg / 15 * 89 s / 60 is about 7 kcal.
        Preferences.putLong("CURRENT_LOG_TIMER_OFFSET", System.currentTimeMillis() - 90000);
        addSet(logView, "80", "10");
        Cursor rows = myDBAdapter.getAllLogsRows();
        rows.moveToFirst();
        assertEquals(90000, rows.getLong(13), 1000);
        assertEquals(7, rows.getInt(14));
        rows.close();
        ListView list = logView.getView().findViewById(R.id.lvWorkoutLogViewLogs);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("7 " + main.getString(R.string.kcal), ((TextView) row.findViewById(R.id.tvLogViewCalories)).getText().toString());
        assertEquals(" 1 " + main.getString(R.string.Min) + " 30 " + main.getString(R.string.SecondsShort),
                ((TextView) row.findViewById(R.id.tvLogViewTime)).getText().toString());
    }

    private float storedWeight() {
        Cursor rows = myDBAdapter.getAllLogsRows();
        rows.moveToFirst();
        float weight = rows.getFloat(6);
        rows.close();
        return weight;
    }

    private String description() {
        Cursor exercise = myDBAdapter.getExerciseRowsWithName(benchPress);
        exercise.moveToFirst();
        String description = exercise.getString(9);
        exercise.close();
        return description;
    }

    /** Bench press's details in the Exercises tab, then "add log". */
    private LogView openLogView() throws Exception {
        MuscleGroup groups = (MuscleGroup) main.getSupportFragmentManager().findFragmentByTag("exercisesMuscleGroups");
        Harness.click(groups.getView().findViewById(R.id.lvMuscleGroups), 4); // Chest
        Exercises exercises = (Exercises) main.getSupportFragmentManager().findFragmentByTag("exercisesFragment");
        ListView list = exercises.getView().findViewById(R.id.lvExercises);
        Harness.settle(5000, () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        int row = 0;
        while (!benchPress.equals(((ExerciseListViewItem) list.getAdapter().getItem(row)).getName())) row++;
        Harness.click(list, row);
        ExerciseDetailView detail = (ExerciseDetailView) main.getSupportFragmentManager().findFragmentByTag("exercisesEdvFragment");
        detail.onOptionsItemSelected(menuItem(R.id.miDetailAddLog));
        Harness.idle();
        LogView logView = (LogView) main.getSupportFragmentManager().findFragmentByTag("exercisesLogView");
        Harness.settle(5000, () -> ((ListView) logView.getView().findViewById(R.id.lvWorkoutLogViewLogs)).getAdapter() != null);
        return logView;
    }

    private void addSet(LogView logView, String weight, String reps) throws Exception {
        int before = myDBAdapter.getAllLogsRows().getCount();
        ((EditText) logView.getView().findViewById(R.id.etWorkoutLogViewWeight)).setText(weight);
        ((EditText) logView.getView().findViewById(R.id.etWorkoutLogViewReps)).setText(reps);
        logView.getView().findViewById(R.id.bWorkoutLogViewAdd).performClick();
        Harness.settle(5000, () -> myDBAdapter.getAllLogsRows().getCount() > before);
    }

    private MenuItem menuItem(int id) {
        main.invalidateOptionsMenu();
        Harness.idle();
        MenuItem item = ((Toolbar) main.findViewById(R.id.appBar)).getMenu().findItem(id);
        assertNotNull(item);
        return item;
    }
}

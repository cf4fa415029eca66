/*
 * Checks the numbers the logs show, using rows written straight into the database under
 * Robolectric. Each test starts on fresh preferences with the standard exercises present and
 * writes log rows through log. It then sets units, calorie counting or the timer's window before
 * the screen that reads them is built. Last, it reads the text of a summary dialog, of the day
 * list's totals row, or of the calendar and workout list of the logs tab, which logsTab rebuilds
 * from the stored logs.
 */
package com.lannera.point;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Spanned;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lannera.point.util.CustomDotSpan;
import com.lannera.point.util.Preferences;
import com.lannera.point.util.SummaryHelper;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * The rules the logs rest on: which sets a workout's summary counts, the day's totals in the chosen units,
 * the calendar's dots and each workout's times in the day list.
 */
@RunWith(RobolectricTestRunner.class)
public class LogsRulesTest {

    private MainActivity main;
    private DBAdapter myDBAdapter;
    private String benchPress;
    private String curl;
    /**
     * Today's date in the yyyy-MM-dd form that log timestamps begin with, fixed when the test
     * instance is made; rows for today append a time to it.
     */
    private final String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());

    @Before
    public void start() throws Exception {
        Harness.freshPreferences();
        main = Harness.startMain();
        myDBAdapter = new DBAdapter(main);
        if (myDBAdapter.getAllExerciseRows().getCount() == 0) {
            new ExerciseInsertHelper(main).insertStdExercises();
        }
        benchPress = main.getString(R.string.exercise_bench_press);
        curl = main.getString(R.string.exercise_biceps_curl);
    }

    @Test
    public void workoutSummaryCountsTheSetsLoggedWhileItsTimerRan() throws Exception {
        // Push day from 11:40 to 12:20; one set before it and one in the evening.
        log("2024-03-05-09:00:00.000", benchPress, "Push day", 100f, 5f, 3, 0);
        log("2024-03-05-11:45:00.000", benchPress, "Push day", 80f, 10f, 5, 0);
        log("2024-03-05-12:05:00.000", benchPress, "Push day", 80f, 8f, 7, 0);
        log("2024-03-05-23:50:00.000", benchPress, "Push day", 100f, 5f, 3, 0);
        SimpleDateFormat clock = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        // The window goes into WorkoutTimer's static fields by reflection, as a stopped timer
        // would leave them; the summary counts only sets logged inside it.
        ReflectionHelpers.setStaticField(WorkoutTimer.class, "workoutStartTime", clock.parse("2024-03-05 11:40").getTime());
        ReflectionHelpers.setStaticField(WorkoutTimer.class, "workoutStopTime", clock.parse("2024-03-05 12:20").getTime());
        Preferences.putBoolean("COUNT_CALORIES", true);
        // With calorie counting on and kcal off, calories are shown in kJ.
        Preferences.putBoolean("UNITS_CALORIES_KKAL", false);

        // As the workout's screen shows it when its timer is stopped.
        new SummaryHelper(main, "2024-03-05-12:20:00.000", "Push day").showWorkoutSummary();
        AlertDialog summary = SummaryHelper.getSummaryDialog();
        assertNotNull(summary);
        assertTrue(summary.isShowing());
        // Only the 11:45 and 12:05 sets fall inside 11:40 to 12:20: 2 sets, 10 + 8 = 18 reps, 80 x
        // 10 + 80 x 8 = 1440 kg of volume, 40 minutes of time, and 5 + 7 = 12 kcal, shown as 50
        // kJ.
        assertEquals(main.getString(R.string.Sets) + "\n2", text(summary.findViewById(R.id.tvLogsSets)));
        assertEquals(main.getString(R.string.Reps) + "\n18", text(summary.findViewById(R.id.tvLogsReps)));
        assertEquals(main.getString(R.string.Volume) + "\n1440 " + main.getString(R.string.Kg), text(summary.findViewById(R.id.tvLogsWorkload)));
        assertEquals(main.getString(R.string.time_new) + "\n00:40:00", text(summary.findViewById(R.id.tvLogsTime)));
        assertEquals(main.getString(R.string.calories) + "\n50 " + main.getString(R.string.kJ), text(summary.findViewById(R.id.tvLogsCalories)));
    }

    @Test
    public void workoutSummaryHeadsAnAfternoonWorkoutWithItsTwentyFourHourStopTime() throws Exception {
        // Calories and time are left at zero, since only the header date is checked.
        log("2024-03-05-14:10:00.000", benchPress, "Push day", 80f, 10f, 0, 0);
        SimpleDateFormat clock = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        ReflectionHelpers.setStaticField(WorkoutTimer.class, "workoutStartTime", clock.parse("2024-03-05 14:00").getTime());
        ReflectionHelpers.setStaticField(WorkoutTimer.class, "workoutStopTime", clock.parse("2024-03-05 14:30").getTime());

        new SummaryHelper(main, "2024-03-05-14:30:00.000", "Push day").showWorkoutSummary();
        // The header is the date passed to SummaryHelper with its milliseconds dropped, keeping
        // 14:30 rather than a 12-hour 02:30.
        assertEquals("2024-03-05-14:30:00", text(SummaryHelper.getSummaryDialog().findViewById(R.id.tvLogsSummaryDate)));
    }

    @Test
    public void daysLogsAddUpEveryWorkoutOfTheDayInPounds() throws Exception {
        // All three weight unit flags are written so that only pounds is on.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("UNITS_WEIGHT_KG", false)
                .putBoolean("UNITS_WEIGHT_ST", false).putBoolean("UNITS_WEIGHT_LB", true).commit();
        Preferences.putBoolean("COUNT_CALORIES", true);
        log(today + "-10:00:00.000", benchPress, "Push day", 80f, 10f, 5, 60000);
        log(today + "-10:02:00.000", benchPress, "Push day", 85f, 8f, 7, 90000);
        log(today + "-18:00:00.000", curl, "workoutThatWillNotAppearInLogs", 20f, 12f, 0, 0);
        // This set lies on another day and stays out of today's totals.
        log("2024-03-05-10:00:00.000", benchPress, "Push day", 200f, 10f, 0, 0);

        Logs logs = logsTab();
        // The day item opens a list for the whole day, whose row 0 holds the totals of every
        // workout logged that day.
        logs.onOptionsItemSelected(Harness.appBarItem(main, R.id.miLogsDay));
        Harness.idle();
        LogsForWorkout day = (LogsForWorkout) main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof LogsForWorkout).findFirst().get();
        ListView list = day.getView().findViewById(R.id.lvLogsForWorkoutsListView);
        // Row 0 is built directly through the adapter, as the list would build it, to read its
        // text fields.
        View row = list.getAdapter().getView(0, null, list);
        // Today's three sets give 2 exercises, 10 + 8 + 12 = 30 reps, 60000 + 90000 ms = 00:02:30
        // of time, and 5 + 7 + 0 = 12 calories, shown in kcal because the calorie unit is not set
        // here.
        assertEquals(main.getString(R.string.EXERCISES) + "\n2", text(row.findViewById(R.id.tvLogsExercises)));
        assertEquals(main.getString(R.string.Sets) + "\n3", text(row.findViewById(R.id.tvLogsSets)));
        assertEquals(main.getString(R.string.Reps) + "\n30", text(row.findViewById(R.id.tvLogsReps)));
        // 176.37 lb x 10 + 187.39 lb x 8 + 44.09 lb x 12, each step cut to whole pounds.
        assertEquals(main.getString(R.string.Volume) + "\n3791 " + main.getString(R.string.Lb), text(row.findViewById(R.id.tvLogsWorkload)));
        assertEquals(main.getString(R.string.time_new) + "\n00:02:30", text(row.findViewById(R.id.tvLogsTime)));
        assertEquals(main.getString(R.string.calories) + "\n12 " + main.getString(R.string.kcal), text(row.findViewById(R.id.tvLogsCalories)));
    }

    @Test
    public void calendarDotsTheDaysWithLogsAndTheDayListTimesEachWorkout() throws Exception {
        // 24-hour system time, so the workout times read 12:30 and 13:45 rather than a 12-hour
        // form.
        Settings.System.putString(main.getContentResolver(), Settings.System.TIME_12_24, "24");
        int todayNumber = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        // otherDay and emptyDay are picked to differ from today and from each other: today 1 gives
        // otherDay 2, and today 3 gives emptyDay 4.
        int otherDay = todayNumber == 1 ? 2 : 1;
        int emptyDay = todayNumber == 3 ? 4 : 3;
        log(today + "-12:30:00.000", benchPress, "Push day", 80f, 10f, 0, 0);
        log(today + "-13:45:00.000", benchPress, "Push day", 80f, 8f, 0, 0);
        log(today + "-18:00:00.000", curl, "workoutThatWillNotAppearInLogs", 20f, 12f, 0, 0);
        // today.substring(0, 8) keeps the yyyy-MM- prefix, so this set lies on otherDay of the
        // current month.
        log(today.substring(0, 8) + String.format(Locale.US, "%02d", otherDay) + "-12:10:00.000", curl, "Arms", 20f, 12f, 0, 0);

        Logs logs = logsTab();
        MaterialCalendarView calendar = logs.getView().findViewById(R.id.calendarView);
        assertTrue(hasDot(calendar, todayNumber));
        assertTrue(hasDot(calendar, otherDay));
        assertTrue(!hasDot(calendar, emptyDay));

        ListView list = logs.getView().findViewById(R.id.lvLogsViewLogs);
        // Only today's two workouts are listed, not the Arms set from otherDay. The evening
        // workout comes first, and Push day's info spans its first and last sets, 12:30 to 13:45.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("workoutThatWillNotAppearInLogs", ((ListViewItem) list.getAdapter().getItem(0)).getWorkoutName());
        ListViewItem pushDay = (ListViewItem) list.getAdapter().getItem(1);
        assertEquals("Push day", pushDay.getWorkoutName());
        assertEquals("12:30 - 13:45", pushDay.getInfo());
    }

    private void log(String date, String exercise, String workout, float weight, float reps, float calories, long time) {
        // Every other column is fixed; weight, reps, calories and time go into the slots the tests
        // vary.
        myDBAdapter.insertLogsRowCardio(-1, date, exercise, workout, -1, weight, reps, "", "Chest", 0, 0, calories, time, false, null, null, null, true);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static boolean hasDot(MaterialCalendarView calendar, int dayOfMonth) {
        // Finds the first visible day cell showing the number and reports whether its label
        // carries a CustomDotSpan; a missing day fails the test instead of returning false.
        for (int i = 0; i < calendar.getChildCount(); i++) {
            View day = calendar.getChildAt(i);
            if (day.getVisibility() == View.VISIBLE && day instanceof TextView
                    && String.valueOf(dayOfMonth).equals(((TextView) day).getText().toString())) {
                CharSequence label = ((TextView) day).getText();
                return label instanceof Spanned && ((Spanned) label).getSpans(0, label.length(), CustomDotSpan.class).length > 0;
            }
        }
        throw new AssertionError("no day " + dayOfMonth);
    }

    /** The logs tab as it stands after a set is logged: rebuilt with the stored logs. */
    private Logs logsTab() throws Exception {
        main.setPage(2);
        // refreshLogs rebuilds the tab from the stored logs, so rows written after the activity
        // started show up.
        main.refreshLogs(false);
        Harness.idle();
        Logs logs = (Logs) main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof Logs).findFirst().get();
        ListView list = logs.getView().findViewById(R.id.lvLogsViewLogs);
        // Waits, bounded by 5000, for the logs list to get its adapter before the tab is returned.
        Harness.settle(5000, () -> list.getAdapter() != null);
        return logs;
    }
}

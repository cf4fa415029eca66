/*
 * Runs the log screen inside MainActivity as Harness starts it. Most tests reach it through chest,
 * bench press and the exercise detail's add-log item, or through a saved Push day workout started
 * from the Workouts tab. They then type sets and read the logs table back through DBAdapter. The
 * fields main, controller and myDBAdapter are set up fresh before each test. stopTimers runs after
 * each test and stops the three timers, sets the version back to 0 and restores the time zone,
 * because these live in static state and would reach the next test. Background reads and writes
 * are awaited with Harness.settle, which polls a condition for up to 5 s.
 */
package com.lannera.point;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.lannera.point.util.ExerciseTimer;
import com.lannera.point.util.Preferences;
import com.lannera.point.util.SummaryHelper;
import com.mobeta.android.dslv.DragSortListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * The log screen (LogView): sets logged, edited, reordered and deleted; a whole workout with its timer and
 * summary; the break timer and the exercise timer; and the rules they rest on (units, timed sets, the free limit,
 * time and calories of a set logged in a workout).
 */
@RunWith(RobolectricTestRunner.class)
public class LogViewJobsTest {

    /**
     * Kept so a test can recreate the activity; main is reassigned after recreate.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private DBAdapter myDBAdapter;
    private String benchPress;
    /**
     * The default zone when the test object is built, restored after each test because one test
     * moves the clock.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void start() throws Exception {
        Harness.freshPreferences();
        controller = Harness.startMainController();
        main = controller.get();
        myDBAdapter = new DBAdapter(main);
        // Standard exercises are inserted only when the table is empty, so they are never added
        // twice.
        if (myDBAdapter.getAllExerciseRows().getCount() == 0) {
            new ExerciseInsertHelper(main).insertStdExercises();
        }
        // The translated name, so lookups match the locale the resources resolve to.
        benchPress = main.getString(R.string.exercise_bench_press);
    }

    @After
    public void stopTimers() {
        // The timers and the version live in static fields.
        if (WorkoutTimer.isRunning()) WorkoutTimer.stop();
        if (Timer.isRunning()) Timer.stop();
        if (ExerciseTimer.isRunning()) ExerciseTimer.stop();
        // Back to version 0, the value startMain passes, for the tests that raise it to 1.
        MainActivity.setVersionId(0);
        TimeZone.setDefault(zone);
    }

    @Test
    public void setLoggedFromExerciseDetailIsStored() throws Exception {
        LogView logView = openLogViewFromExerciseDetail();
        addSet(logView, "80", "10");

        Cursor rows = myDBAdapter.getAllLogsRows();
        assertEquals(1, rows.getCount());
        rows.moveToFirst();
        // One row: column 3 holds the exercise, 4 the workout name used for sets logged outside a
        // workout, 5 the set number, 6 the weight and 10 the reps.
        assertEquals(benchPress, rows.getString(3));
        assertEquals("workoutThatWillNotAppearInLogs", rows.getString(4));
        assertEquals(1, rows.getInt(5));
        assertEquals(80f, rows.getFloat(6), 0.01f);
        assertEquals(10f, rows.getFloat(10), 0.01f);
        rows.close();
    }

    @Test
    public void loggedSetsAreEditedReorderedAndDeleted() throws Exception {
        // An afternoon clock: sets keep their 24-hour time when edited.
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // The offset is chosen so local time is near 14:00: at UTC hour 9 it is +05, giving 14; at
        // UTC hour 20 it is -06, also giving 14.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 14 - utcHour)));
        LogView logView = openLogViewFromExerciseDetail();
        addSet(logView, "80", "10");
        addSet(logView, "85", "8");

        // Edit: a tap on the first set in edit mode opens its dialog; the set keeps its number.
        logView.onOptionsItemSelected(Harness.appBarItem(main, R.id.miLogViewEdit));
        DragSortListView list = logView.getView().findViewById(R.id.lvWorkoutLogViewLogs);
        Harness.click(list, 0);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The dialog's first line, inside the custom area's nested groups, holds the weight field
        // first and the reps field second.
        ViewGroup line1 = (ViewGroup) ((ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0)).getChildAt(0);
        ((EditText) line1.getChildAt(0)).setText("82.5");
        ((EditText) line1.getChildAt(1)).setText("9");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Harness.idle();
        // sets() lists rows by set number: the first set is now 82.5x9 and is still #1.
        assertEquals("82.5x9#1 85x8#2", sets());
        Cursor rows = myDBAdapter.getAllLogsRows();
        for (rows.moveToFirst(); !rows.isAfterLast(); rows.moveToNext()) {
            // Characters 11 to 13 of the stored time are the hour in the yyyy-MM-dd-HH form; 12 or
            // more shows the edit kept the afternoon hour.
            assertTrue(rows.getString(2), rows.getString(2).substring(11, 13).compareTo("12") >= 0);
        }
        rows.close();

        // Reorder: the second set dragged above the first.
        list.moveItem(1, 0);
        // Moving the rows renumbers them, so 85x8 becomes #1.
        Harness.idle();
        assertEquals("85x8#1 82.5x9#2", sets());

        // Delete: the first set swiped away and the question confirmed.
        list.removeItem(0);
        // Advances the main looper 2 s, so delayed work after the swipe runs before the dialog is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Harness.idle();
        // The remaining set keeps #2: unlike a move, a delete does not renumber.
        assertEquals("82.5x9#2", sets());
    }

    @Test
    public void wholeWorkoutIsLoggedWithTheWorkoutTimer() throws Exception {
        // Starting Push day from its screen must also start the workout timer.
        LogView logView = startWorkout();
        assertTrue(WorkoutTimer.isRunning());
        addSet(logView, "60", "12");

        Cursor rows = myDBAdapter.getAllLogsRows();
        rows.moveToFirst();
        assertEquals(benchPress, rows.getString(3));
        // Sets logged inside the workout carry its name instead of the placeholder name used by
        // the detail route.
        assertEquals("Push day", rows.getString(4));
        rows.close();
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    public void openLogDialogOnATabletSurvivesTheScreenBeingRebuilt() throws Exception {
        tapAddLogOnBenchPressDetail();
        // On the wide landscape layout, add-log opens as the activity's current logs dialog.
        assertTrue(main.getCurrentLogsDialog().isAdded());

        // A configuration change (or the process coming back) rebuilds the screen with the dialog in its saved state.
        controller.recreate();
        main = controller.get();
        Harness.idle();
        // Passing means recreate threw nothing and the muscle groups screen was rebuilt under its
        // tag.
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("exercisesMuscleGroups"));
    }

    @Test
    public void stoppedWorkoutShowsItsSummaryAndSharesIt() throws Exception {
        LogView logView = startWorkout();
        addSet(logView, "60", "12");
        addSet(logView, "60", "10");

        logView.getView().findViewById(R.id.bWorkoutLogViewWorkoutTimer).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Tapping the workout timer button and confirming stops the workout and shows the summary
        // dialog.
        Harness.idle();
        assertFalse(WorkoutTimer.isRunning());
        AlertDialog summary = SummaryHelper.getSummaryDialog();
        assertTrue(summary.isShowing());
        // Two sets of 12 and 10 reps give 2 sets and 22 reps.
        assertEquals(main.getString(R.string.Sets) + "\n2", ((TextView) summary.findViewById(R.id.tvLogsSets)).getText().toString());
        assertEquals(main.getString(R.string.Reps) + "\n22", ((TextView) summary.findViewById(R.id.tvLogsReps)).getText().toString());

        // External storage is pointed at the Pictures parent so that the FileProvider can share
        // the summary image.
        Harness.picturesOnExternalStorage();
        summary.findViewById(R.id.ivLogsSummaryTwitter).performClick();
        // The share intent is ACTION_SEND aimed at one app's package and carries a stream extra
        // for the image.
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("com.twitter.android", share.getPackage());
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void breakTimerRunsDownAndAutoCountdownFollowsASet() throws Exception {
        // The notification permission is granted so the finished timer can post its notification.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        LogView logView = openLogViewFromExerciseDetail();

        // The free version offers the upgrade instead.
        logView.getView().findViewById(R.id.bWorkoutLogViewTimer).performClick();
        // In version 0, the timer button only opens NewPromoActivity.
        assertEquals(NewPromoActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Version 1 unlocks the break timer; stopTimers sets it back afterwards.
        MainActivity.setVersionId(1);
        logView.getView().findViewById(R.id.bWorkoutLogViewTimer).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Harness.idle();
        assertTrue(Timer.isRunning());
        // The confirmed countdown is saved as LAST_COUNTDOWN_TIME, 16000 ms here, so 17 s of
        // looper time below is enough for it to end.
        assertEquals(16000L, Preferences.getLong("LAST_COUNTDOWN_TIME", 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(17));
        assertFalse(Timer.isRunning());
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // The finished timer posts a notification titled with the timerFinished string.
        assertEquals(main.getString(R.string.timerFinished),
                shadowOf(shadowOf(notifications).getNotification(1232)).getContentTitle().toString());

        // With auto-countdown and the full-screen timer on, a logged set starts both.
        Preferences.putBoolean("AUTO_COUNTDOWN", true);
        Preferences.putBoolean("FULLSCREEN_BREAKTIMER", true);
        // Since both preferences are now on, adding a set starts the break timer and the
        // full-screen activity.
        addSet(logView, "80", "10");
        assertTrue(Timer.isRunning());
        Intent fullScreen = shadowOf(main).getNextStartedActivity();
        assertEquals(FullScreenBreakTimer.class.getName(), fullScreen.getComponent().getClassName());
        // Building FullScreenBreakTimer from that intent checks that it starts without throwing.
        Robolectric.buildActivity(FullScreenBreakTimer.class, fullScreen).setup();
    }

    @Test
    public void timedExerciseIsLoggedWhenItsTimerEnds() throws Exception {
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        LogView logView = openLogViewFromExerciseDetail();
        ((ViewPager) logView.getView().findViewById(R.id.vpLogsRepsTimePager)).setCurrentItem(1);
        // Page 1 of the pager is the time page; tapping the time field opens the number picker
        // dialog.
        logView.getView().findViewById(R.id.etWorkoutLogViewTime).performClick();
        AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((NumberPicker) ((ViewGroup) picker.findViewById(android.R.id.custom)).getChildAt(0)).setValue(1); // 5 s
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Harness.idle();
        logView.getView().findViewById(R.id.etWorkoutLogTimeStart).performClick();
        // The start field begins ExerciseTimer for the picked time.
        assertTrue(ExerciseTimer.isRunning());

        // Six seconds of looper time let the 5 s timer end; the set is then written in the
        // background, so the test polls for the row.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Harness.settle(5000, () -> myDBAdapter.getAllLogsRows().getCount() > 0);
        Cursor rows = myDBAdapter.getAllLogsRows();
        rows.moveToFirst();
        assertEquals(benchPress, rows.getString(3));
        // A timed set stores weight 0 and keeps its seconds in the reps column.
        assertEquals(0f, rows.getFloat(6), 0.01f);
        assertEquals(5f, rows.getFloat(10), 0.01f); // seconds
        rows.close();
    }

    @Test
    public void setTypedInPoundsIsStoredInKgAndShownAndEditedInPounds() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("UNITS_WEIGHT_KG", false)
                .putBoolean("UNITS_WEIGHT_ST", false).putBoolean("UNITS_WEIGHT_LB", true).commit();
        LogView logView = openLogViewFromExerciseDetail();
        addSet(logView, "100", "5");

        // 100 lb is stored as 100 x 0.45359 = 45.359 kg.
        assertEquals(45.359f, storedWeight(), 0.001f);
        ListView list = logView.getView().findViewById(R.id.lvWorkoutLogViewLogs);
        String row = ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tvWorkoutLogViewText)).getText().toString();
        // The row shows the weight back in pounds, 100 lb x 5.
        assertTrue(row, row.contains(": 100 " + main.getString(R.string.Lb) + " x 5 "));

        // The edit dialog offers the set in pounds and stores the new weight in kg.
        logView.onOptionsItemSelected(Harness.appBarItem(main, R.id.miLogViewEdit));
        Harness.click(list, 0);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ViewGroup line1 = (ViewGroup) ((ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0)).getChildAt(0);
        assertEquals("100 " + main.getString(R.string.Lb), ((EditText) line1.getChildAt(0)).getText().toString());
        ((EditText) line1.getChildAt(0)).getText().replace(0, 3, "110"); // typed over the number, the unit kept
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Harness.idle();
        // 110 lb x 0.45359 = 49.895 kg is stored after the edit.
        assertEquals(49.895f, storedWeight(), 0.001f);
    }

    @Test
    public void setOnTheTimePageKeepsTheTimeDropsTheWeightAndMarksTheExercise() throws Exception {
        LogView logView = openLogViewFromExerciseDetail();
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
        // The weight typed before switching to the time page is dropped: the row stores 0 kg and
        // 60 s.
        assertEquals(0f, rows.getFloat(6), 0f);
        assertEquals(60f, rows.getFloat(10), 0f);
        rows.close();
        // Column 9 of the exercise row, its description, gets the (TimeBased) mark after a timed
        // set.
        assertTrue(description().contains("(TimeBased)"));

        // A set of reps on the same exercise takes the mark away again.
        ((ViewPager) view.findViewById(R.id.vpLogsRepsTimePager)).setCurrentItem(0);
        addSet(logView, "80", "10");
        assertFalse(description().contains("(TimeBased)"));
    }

    @Test
    public void freeVersionLogsNoSetBeyondThreeHundred() throws Exception {
        // 300 rows under another exercise, stamped with the current time, reach the count the free
        // version allows.
        String now = android.text.format.DateFormat.format("yyyy-MM-dd-HH:mm:ss.sss", new java.util.Date()).toString();
        for (int i = 0; i < 300; i++) {
            myDBAdapter.insertLogsRowCardio(-1, now, "Old", "Old day", -1, 10f, 10f, "", "Chest", 0, 0, 0, 0, false, null, null, null, false);
        }
        LogView logView = openLogViewFromExerciseDetail();
        ((EditText) logView.getView().findViewById(R.id.etWorkoutLogViewWeight)).setText("80");
        ((EditText) logView.getView().findViewById(R.id.etWorkoutLogViewReps)).setText("10");
        while (shadowOf(main).getNextStartedActivity() != null) ;
        // Intents already queued were drained above, so the next one read is the one this tap
        // starts.
        logView.getView().findViewById(R.id.bWorkoutLogViewAdd).performClick();
        Harness.idle();
        assertEquals(NewPromoActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The refused set leaves the count at 300; after the version is raised to 1, the same add
        // reaches 301.
        assertEquals(300, myDBAdapter.getAllLogsRows().getCount());

        MainActivity.setVersionId(1);
        addSet(logView, "80", "10");
        assertEquals(301, myDBAdapter.getAllLogsRows().getCount());
    }

    @Test
    public void setLoggedWhileTheWorkoutTimerRunsGetsItsTimeAndCalories() throws Exception {
        // Calories are counted with a body weight of 75 kg.
        Preferences.putBoolean("COUNT_CALORIES", true);
        Preferences.putFloat("LAST_WEIGHT", 75f);
        LogView logView = openLogViewFromExerciseDetail();
        // The image timer button starts the workout timer.
        logView.getView().findViewById(R.id.bWorkoutLogViewImageTimer).performClick();
        assertTrue(WorkoutTimer.isRunning());

        // 90 s after the workout timer started: 75 kg / 15 * 89 s / 60 is about 7 kcal.
        Preferences.putLong("CURRENT_LOG_TIMER_OFFSET", System.currentTimeMillis() - 90000);
        addSet(logView, "80", "10");
        Cursor rows = myDBAdapter.getAllLogsRows();
        rows.moveToFirst();
        // Column 13 holds the set's time in ms, about 90000, and column 14 its calories: 75 / 15 =
        // 5 per minute, times 89 / 60, is 7.4, stored as 7.
        assertEquals(90000, rows.getLong(13), 1000);
        assertEquals(7, rows.getInt(14));
        rows.close();
        ListView list = logView.getView().findViewById(R.id.lvWorkoutLogViewLogs);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("7 " + main.getString(R.string.kcal), ((TextView) row.findViewById(R.id.tvLogViewCalories)).getText().toString());
        // The row shows the 90 s as 1 min 30 s, with a leading space.
        assertEquals(" 1 " + main.getString(R.string.Min) + " 30 " + main.getString(R.string.SecondsShort),
                ((TextView) row.findViewById(R.id.tvLogViewTime)).getText().toString());
    }

    /**
     * The weight column of the first logs row; the tests that use it have a single row.
     */
    private float storedWeight() {
        Cursor rows = myDBAdapter.getAllLogsRows();
        rows.moveToFirst();
        float weight = rows.getFloat(6);
        rows.close();
        return weight;
    }

    /**
     * Column 9 of the bench press exercise row, the description that carries the (TimeBased) mark.
     */
    private String description() {
        Cursor exercise = myDBAdapter.getExerciseRowsWithName(benchPress);
        exercise.moveToFirst();
        String description = exercise.getString(9);
        exercise.close();
        return description;
    }

    /** Push day (bench press) started from its screen with the timer button: the log pager's first page. */
    private LogView startWorkout() throws Exception {
        Cursor exercise = myDBAdapter.getExerciseRowsWithName(benchPress);
        myDBAdapter.insertWorkoutWoRow("Push day", "", -1, null, null, true, false);
        // Column 1 of the bench press row links the exercise into the new Push day workout.
        myDBAdapter.insertWorkoutRowFromExercises(null, "Push day", "Chest", exercise.getLong(1), "3", "10", -1, 0, null, true);
        exercise.close();

        main.setPage(1);
        Harness.idle();
        // The Workouts fragment is found by type among all fragments, then refreshed so the new
        // workout is listed.
        Workouts workouts = (Workouts) main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof Workouts).findFirst().get();
        workouts.refreshList();
        ListView list = workouts.getView().findViewById(R.id.lvWorkouts);
        // Polls until the Push day row appears, then taps it to open its exercises under the tag
        // WorkutsExercisesFragment.
        Harness.settle(5000, () -> row(list, "Push day") >= 0);
        Harness.click(list, row(list, "Push day"));
        WorkoutsExercises workoutsExercises = (WorkoutsExercises) main.getSupportFragmentManager().findFragmentByTag("WorkutsExercisesFragment");
        ListView items = workoutsExercises.getView().findViewById(R.id.lvWorkoutsExercises);
        Harness.settle(5000, () -> items.getAdapter() != null && items.getAdapter().getCount() > 0);
        // The start button opens the log pager under WorkoutsLogsFragment; its current page is
        // returned once that page's list has an adapter.
        workoutsExercises.getView().findViewById(R.id.ibWorkoutExercisesStart).performClick();
        Harness.idle();

        LogViewViewPager pager = (LogViewViewPager) main.getSupportFragmentManager().findFragmentByTag("WorkoutsLogsFragment");
        Harness.settle(5000, () -> pager.getCurrentLogView() != null && pager.getCurrentLogView().getView() != null);
        LogView logView = pager.getCurrentLogView();
        Harness.settle(5000, () -> ((ListView) logView.getView().findViewById(R.id.lvWorkoutLogViewLogs)).getAdapter() != null);
        return logView;
    }

    /**
     * Gives the index of the first row whose text equals text, or -1 while there is no adapter or
     * no such row.
     */
    private static int row(ListView list, String text) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (text.equals(((ListViewItem) list.getAdapter().getItem(i)).getText())) return i;
        }
        return -1;
    }

    /** The stored sets as weight x reps #set number, in set order. */
    private String sets() {
        StringBuilder text = new StringBuilder();
        Cursor rows = myDBAdapter.getAllLogsRows();
        // Keyed by set number, so rows come out in set order whatever order the cursor gives them;
        // for a repeated set number only the last row is kept.
        java.util.TreeMap<Integer, String> bySet = new java.util.TreeMap<>();
        for (rows.moveToFirst(); !rows.isAfterLast(); rows.moveToNext()) {
            bySet.put(rows.getInt(5), main.formatDouble(rows.getFloat(6)) + "x" + main.formatDouble(rows.getFloat(10)) + "#" + rows.getInt(5));
        }
        rows.close();
        // Joined with single spaces, as in 82.5x9#1 85x8#2.
        for (String set : bySet.values()) text.append(text.length() == 0 ? "" : " ").append(set);
        return text.toString();
    }

    /** Chest, bench press, then "add log" in the exercise detail's app bar. */
    private void tapAddLogOnBenchPressDetail() throws Exception {
        MuscleGroup groups = (MuscleGroup) main.getSupportFragmentManager().findFragmentByTag("exercisesMuscleGroups");
        Harness.click(groups.getView().findViewById(R.id.lvMuscleGroups), 4); // Chest
        Exercises exercises = (Exercises) main.getSupportFragmentManager().findFragmentByTag("exercisesFragment");
        ListView list = exercises.getView().findViewById(R.id.lvExercises);
        Harness.settle(5000, () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        int row = 0;
        while (!benchPress.equals(((ExerciseListViewItem) list.getAdapter().getItem(row)).getName())) row++;
        // The bench press row is found by name rather than by a fixed position.
        Harness.click(list, row);
        ExerciseDetailView detail = (ExerciseDetailView) main.getSupportFragmentManager().findFragmentByTag("exercisesEdvFragment");
        // The detail screen's add-log item opens the log screen under the tag exercisesLogView.
        detail.onOptionsItemSelected(Harness.appBarItem(main, R.id.miDetailAddLog));
        Harness.idle();
    }

    private LogView openLogViewFromExerciseDetail() throws Exception {
        tapAddLogOnBenchPressDetail();
        LogView logView = (LogView) main.getSupportFragmentManager().findFragmentByTag("exercisesLogView");
        // The logged sets are read in the background before the buttons are wired.
        Harness.settle(5000, () -> ((ListView) logView.getView().findViewById(R.id.lvWorkoutLogViewLogs)).getAdapter() != null);
        // Returned only after its list has an adapter, so the buttons are wired before a test taps
        // them.
        return logView;
    }

    /** Types a set and taps add; waits until the screen has listed the stored set. */
    private void addSet(LogView logView, String weight, String reps) throws Exception {
        ListView list = logView.getView().findViewById(R.id.lvWorkoutLogViewLogs);
        // The count before the tap; settle waits up to 5 s until the list has grown by a row.
        int before = list.getAdapter().getCount();
        ((EditText) logView.getView().findViewById(R.id.etWorkoutLogViewWeight)).setText(weight);
        ((EditText) logView.getView().findViewById(R.id.etWorkoutLogViewReps)).setText(reps);
        logView.getView().findViewById(R.id.bWorkoutLogViewAdd).performClick();
        Harness.settle(5000, () -> list.getAdapter().getCount() > before);
    }
}

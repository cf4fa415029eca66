/*
 * Drives the logs tab through its user-facing jobs under Robolectric. Each test starts the main
 * activity on fresh preferences, with two bench press sets logged now under Push day.
 * openTodaysWorkout then switches to the logs tab, taps today's date on the calendar and opens the
 * Push day row, returning the day's fragment. The tests click its rows or menu items and check the
 * fragment or activity that results. The version id that the sharing test raises is reset after
 * every test.
 */
package com.lannera.point;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Date;

/**
 * The logs tab: a day picked on the calendar, its workout's logs and their graph, and sharing them.
 */
@RunWith(RobolectricTestRunner.class)
public class LogsJobsTest {

    private MainActivity main;
    private String benchPress;

    @Before
    public void start() throws Exception {
        Harness.freshPreferences();
        main = Harness.startMain();
        DBAdapter myDBAdapter = new DBAdapter(main);
        // Standard exercises are inserted only into an empty table, so a database that already has
        // exercise rows is left as it is.
        if (myDBAdapter.getAllExerciseRows().getCount() == 0) {
            new ExerciseInsertHelper(main).insertStdExercises();
        }
        benchPress = main.getString(R.string.exercise_bench_press);
        // Stamped with the current time so both sets fall on today, the day openTodaysWorkout taps
        // on the calendar.
        String now = android.text.format.DateFormat.format("yyyy-MM-dd-HH:mm:ss.sss", new Date()).toString();
        myDBAdapter.insertLogsRowCardio(-1, now, benchPress, "Push day", -1, 80f, 10f, "", "Chest", 0, 0, 0, 0, false, null, null, null, true);
        myDBAdapter.insertLogsRowCardio(-1, now, benchPress, "Push day", -1, 85f, 8f, "", "Chest", 0, 0, 0, 0, false, null, null, null, true);
        myDBAdapter.close();
    }

    @After
    public void freeVersion() {
        // The version id is static, so the paid version set in dayOfLogsIsSharedAsAPicture would
        // otherwise carry into the tests that follow.
        MainActivity.setVersionId(0);
    }

    @Test
    public void dayPickedOnTheCalendarOpensItsWorkoutAndASetOpensTheLogScreen() throws Exception {
        LogsForWorkout day = openTodaysWorkout();
        ListView sets = day.getView().findViewById(R.id.lvLogsForWorkoutsListView);
        // Starts past row 0 and skips exercise rows, so the first non-exercise row is a bench
        // press set, the only exercise logged here.
        int row = 1;
        while (((ListViewItem) sets.getAdapter().getItem(row)).getIsExercise()) row++;
        Harness.click(sets, row);

        // The set's screen is looked up by the tag it is added under, which proves the click
        // opened it.
        LogView logView = (LogView) main.getSupportFragmentManager().findFragmentByTag("LogsLogViewFragment");
        assertEquals(benchPress, ((TextView) logView.getView().findViewById(R.id.tvLogViewExerciseName)).getText().toString());
    }

    @Test
    public void exerciseRowOfTheDayOpensItsLogGraph() throws Exception {
        LogsForWorkout day = openTodaysWorkout();
        // Row 1 is taken to be the bench press exercise row, the row the set search in the first
        // test starts from.
        Harness.click(day.getView().findViewById(R.id.lvLogsForWorkoutsListView), 1);

        // At this screen density the graph screen is started by name, with the exercise name only.
        Intent graph = shadowOf(main).getNextStartedActivity();
        // The started activity is built from the intent alone, so its title can only come from the
        // exercise name that intent carries.
        assertEquals(benchPress, String.valueOf(Robolectric.buildActivity(GraphViewLowDp.class, graph).setup().get().getTitle()));
    }

    @Test
    public void dayOfLogsIsSharedAsAPicture() throws Exception {
        LogsForWorkout day = openTodaysWorkout();

        // The free version offers the upgrade instead.
        day.onOptionsItemSelected(Harness.appBarItem(main, R.id.miLogsForWorkoutShare));
        assertEquals(NewPromoActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        MainActivity.setVersionId(1);
        // Gives the picture somewhere to be written before sharing; the shared stream must then be
        // a content URI inside a chooser.
        Harness.picturesOnExternalStorage();
        day.onOptionsItemSelected(Harness.appBarItem(main, R.id.miLogsForWorkoutShare));
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("content", ((android.net.Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
    }

    /** The logs tab, today tapped on its calendar, then the day's Push day row. */
    private LogsForWorkout openTodaysWorkout() throws Exception {
        // Page 2 is the logs tab.
        main.setPage(2);
        Harness.idle();
        Logs logs = (Logs) main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof Logs).findFirst().get();
        ListView list = logs.getView().findViewById(R.id.lvLogsViewLogs);
        // The list's adapter is set after the page is shown, so the test waits, bounded by 5000,
        // before reading it.
        Harness.settle(5000, () -> list.getAdapter() != null);

        MaterialCalendarView calendar = logs.getView().findViewById(R.id.calendarView);
        String today = String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
        // After the arrows, the title and the seven weekday names come the days of the month.
        for (int i = 10; i < calendar.getChildCount(); i++) {
            View dayView = calendar.getChildAt(i);
            // Only visible cells count, so a hidden cell showing the same number is not tapped;
            // the loop stops at the first match.
            if (dayView.getVisibility() == View.VISIBLE && today.equals(((TextView) dayView).getText().toString())) {
                dayView.performClick();
                break;
            }
        }
        Harness.idle();
        // -1 marks no row found; a later Push day row overwrites an earlier one, so the last match
        // is the one clicked.
        int row = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if ("Push day".equals(((ListViewItem) list.getAdapter().getItem(i)).getWorkoutName())) row = i;
        }
        assertTrue(row >= 0);
        Harness.click(list, row);

        LogsForWorkout day = (LogsForWorkout) main.getSupportFragmentManager().findFragmentByTag("LogsForWorkoutFragment");
        assertNotNull(day);
        return day;
    }
}

package com.lannera.point;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.lannera.point.body.BodyGenerator;
import com.lannera.point.util.Preferences;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The data jobs through DBAdapter, called as the screens call it, and the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class DBAdapterTest {

    private static final String BENCH_PRESS_UUID = "371742b7c38545f2bff0cddbadbfb535";

    private final Context context = RuntimeEnvironment.getApplication();
    private DBAdapter myDBAdapter;

    @Before
    public void setUp() {
        Preferences.initialize(context);
        // First start (PromoSkipTask): the built-in exercises.
        ExerciseInsertHelper helper = new ExerciseInsertHelper(context);
        helper.insertStdExercises();
        helper.insertFirstProExercises();
        helper.insertSecondProExercises();
        helper.insertBodyWeightExercises();
        helper.createUUID();
        myDBAdapter = new DBAdapter(context);
    }

    @Test
    public void addAndEditCustomExercise() throws Exception {
        // ExerciseAddView: the first custom id is 10000.
        myDBAdapter.insertExerciseRow(10000, "Cable Curl", "Arms", "muscle_biceps_brachii", "muscle_muscleman",
                "tab_exercises", "camera", "yes", "Slow", null, null, true);
        Cursor c = myDBAdapter.getExerciseRowsWithName("Cable Curl");
        assertEquals(10000, c.getLong(1));
        assertEquals(0, c.getLong(10));
        assertEquals(1, myDBAdapter.getAllExerciseCustomRows().getCount());
        assertEquals(2, myDBAdapter.getAllBicepsRows().getCount());

        // ExerciseAddEditView: rename, and the logs follow.
        myDBAdapter.insertLogsRowCardio(-1, "2024-03-05-18:30:00.000", "Cable Curl", "workoutThatWillNotAppearInLogs", -1,
                20, 12, "", "Arms", 0, 0, 0, 0, false, c.getString(14), null, null, false);
        myDBAdapter.updateExerciseRow(10000, c.getString(14), "Cable Curls", "Arms", "muscle_biceps_brachii", "muscle_muscleman",
                "tab_exercises", "camera", "no", "Slow", c.getInt(10), null, null, true);
        myDBAdapter.updateLogsExerciseData("Cable Curl", "Cable Curls", "Arms");
        assertEquals("Cable Curls", myDBAdapter.getExerciseRow(10000).getString(2));
        assertEquals(1, myDBAdapter.getAllLogsRowsForExerciseName("Cable Curls").getCount());

        Cursor journal = myDBAdapter.getJournalRowsExercises();
        assertEquals(1, journal.getCount());
        JSONObject object = new JSONObject(journal.getString(2)).getJSONObject("object");
        assertEquals("Cable Curls", object.getString("name"));
        assertEquals("Biceps Brachii", object.getString("primary_muscle"));
    }

    @Test
    public void createWorkoutAndAddExercises() throws Exception {
        // WorkoutAddView, then Workouts adding exercises with the name escaped.
        myDBAdapter.insertWorkoutWoRow("Leg's Day", "", myDBAdapter.getAllWorkouts().getCount() + 1, null, null, true, false);
        myDBAdapter.insertWorkoutRowFromExercises(null, "Leg''s Day", "Legs", 11, null, null, -1, 0, null, true);
        myDBAdapter.insertWorkoutRowFromExercises(null, "Leg''s Day", "Chest", 7, null, null, -1, 0, null, true);

        Cursor workouts = myDBAdapter.getAllWorkouts();
        assertEquals(1, workouts.getCount());
        assertEquals("Leg's Day", workouts.getString(2));
        Cursor items = myDBAdapter.getAllWorkoutsExercises("'Leg''s Day'");
        assertEquals(2, items.getCount());
        assertEquals(11, items.getLong(9));
        items.moveToNext();
        assertEquals(7, items.getLong(9));
        assertEquals("Leg's Day", items.getString(3));

        Cursor journal = myDBAdapter.getJournalRowsWorkouts();
        assertEquals(1, journal.getCount());
        JSONObject object = new JSONObject(journal.getString(2)).getJSONObject("object");
        assertEquals(workouts.getString(18), object.getString("id"));
        assertEquals(BENCH_PRESS_UUID, object.getJSONArray("items").getJSONObject(1).getString("exercise_id"));
    }

    @Test
    public void logSetsAndReadThemBackByDate() throws Exception {
        // LogView: two sets of bench press outside a workout, set numbers chosen by the adapter.
        for (int i = 0; i < 2; i++) {
            myDBAdapter.insertLogsRowCardio(-1, "2024-03-05-18:3" + i + ":00.000", "Bench Press", "workoutThatWillNotAppearInLogs", -1,
                    80, 10 - i, "", "Chest", 0, 7, 0, 0, false, BENCH_PRESS_UUID, null, null, true);
        }
        // Logs: the calendar day, then the day's workouts; LogView: the sets of that day.
        Cursor dates = myDBAdapter.getAllLogsDistinctDates();
        assertEquals(1, dates.getCount());
        assertEquals("2024-03-05", dates.getString(0).substring(0, 10));
        assertEquals("workoutThatWillNotAppearInLogs", myDBAdapter.getAllLogsRowsForDate("2024-03-05-06:00:00.000").getString(4));
        Cursor sets = myDBAdapter.getAllLogsRowsForExerciseWitName("Bench Press", "2024-03-05");
        assertEquals(2, sets.getCount());
        assertEquals(1, sets.getInt(5));
        assertEquals(80, sets.getFloat(6), 0);
        sets.moveToNext();
        assertEquals(2, sets.getInt(5));
        assertEquals(9, sets.getFloat(10), 0);
        assertEquals(0, myDBAdapter.getAllLogsRowsForExerciseWitName("Bench Press", "2024-03-06").getCount());

        JSONObject object = new JSONObject(myDBAdapter.getJournalRowsLogs().getString(2)).getJSONObject("object");
        assertEquals(BENCH_PRESS_UUID, object.getString("exercise_id"));
        assertEquals("2024-03-05 18:30:00", object.getString("date"));
    }

    @Test
    public void addBodyMeasurement() throws Exception {
        // BodyTrackerDetail: a weight entry, then the uuid of the new row.
        long id = myDBAdapter.insertTrackerRow(null, "2024-03-05-06:30:00.000", "", 0, 81.5f, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, true);
        String uuid = myDBAdapter.getTrackerRow(id).getString(22);
        // BodyTracker: the latest weight; the other measures stay empty.
        assertEquals(81.5f, myDBAdapter.getTrackerUserWeight("1").getFloat(5), 0);
        assertEquals(0, myDBAdapter.getTrackerUserNeck(null).getCount());

        Cursor journal = myDBAdapter.getJournalRowsTracker();
        assertEquals(uuid, journal.getString(3));
        JSONObject object = new JSONObject(journal.getString(2)).getJSONObject("object");
        assertEquals("weight", object.getString("category"));
        assertEquals(81.5, object.getDouble("value"), 0);
    }

    @Test
    public void generateBodyWeightWorkout() {
        // BodyGenTask after the fitness test: the generator database finds its exercises here by uuid.
        Preferences.putInt("BW_AGE", 30);
        new BodyGenerator(context).generatePersonalWorkout();
        Cursor workouts = myDBAdapter.getAllWorkouts();
        assertEquals(1, workouts.getCount());
        Cursor items = myDBAdapter.getAllWorkoutsExercises("'" + workouts.getString(2) + "'");
        assertEquals(4, items.getCount());
        assertTrue(myDBAdapter.getExerciseRow(items.getLong(9)).getLong(10) >= 90008);
    }

    @Test
    public void freeVersionLocksUpdateIdsAbove70() {
        int free = 0, pro = 0, subscription = 0;
        Cursor c = myDBAdapter.getAllExerciseRows();
        int count = c.getCount();
        for (; !c.isAfterLast(); c.moveToNext()) {
            assertTrue(c.getLong(1) < 10000);
            assertEquals(32, c.getString(14).length());
            long updateId = c.getLong(10);
            if (updateId >= 90008) subscription++;
            else if (updateId > 70) pro++;
            else if (updateId > 0) free++;
        }
        assertTrue(free > 0 && pro > 0 && subscription > 0);
        assertEquals(count, free + pro + subscription);
        // The body generator inserts the body-weight set again before every run.
        new ExerciseInsertHelper(context).insertBodyWeightExercises();
        assertEquals(count, myDBAdapter.getAllExerciseRows().getCount());
    }

    @Test
    public void journalRowOnUserChangeNotOnSyncWrite() {
        // A pulled log (sync) writes no journal row; a logged set does.
        myDBAdapter.insertLogsRowCardio(-1, "2024-03-05-18:30:00.000", "Bench Press", "workoutThatWillNotAppearInLogs", 1,
                80, 10, "", "Chest", 0, 7, 0, 0, false, BENCH_PRESS_UUID, "a1", "2024-03-05 17:30:00", false);
        assertFalse(myDBAdapter.getJournal().moveToFirst());
        long id = myDBAdapter.insertLogsRowCardio(-1, "2024-03-05-18:31:00.000", "Bench Press", "workoutThatWillNotAppearInLogs", -1,
                80, 10, "", "Chest", 0, 7, 0, 0, false, BENCH_PRESS_UUID, "b2", null, true);
        assertEquals(1, myDBAdapter.getJournalRowsLogs().getCount());
        // Deleting it queues one deletion in place of the insert.
        myDBAdapter.deleteLogsRow(id, "Bench Press", "workoutThatWillNotAppearInLogs", "2024-03-05-18:31:00.000", "b2", true);
        assertEquals(0, myDBAdapter.getJournalRowsLogs().getCount());
        assertEquals("b2", myDBAdapter.getJournalRowsDeleted().getString(3));
    }

    @Test
    public void eachUserHasOwnDatabaseFile() {
        myDBAdapter.insertWorkoutWoRow("Push Day", "", 1, null, null, false, false);
        myDBAdapter.close();
        assertTrue(context.getDatabasePath("MyDb").exists());

        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("USER_LOGIN", "anna@example.com").commit();
        DBAdapter annasAdapter = new DBAdapter(context);
        assertEquals(0, annasAdapter.getAllWorkouts().getCount());
        annasAdapter.close();
        assertTrue(context.getDatabasePath("anna@example.com").exists());
    }
}

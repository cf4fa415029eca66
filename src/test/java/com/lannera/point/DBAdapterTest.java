/*
 * Tests DBAdapter directly, without any screen, on two rules: which writes put a row in the sync
 * journal, and which database file an adapter opens. Before each test, setUp initialises
 * Preferences, fills the database with the built-in exercise sets through ExerciseInsertHelper,
 * and creates the adapter the tests share. The journal tests make the same call twice, once with
 * the final boolean false and once with it true, and compare the journal queries that follow. The
 * last test changes the stored login and opens a second adapter to show that it works on its own
 * file.
 */
package com.lannera.point;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import com.lannera.point.util.Preferences;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Rules the data jobs rest on in DBAdapter: what the journal queues for sync, and one database file per user.
 */
@RunWith(RobolectricTestRunner.class)
public class DBAdapterTest {

    /**
     * Passed as the exercise identifier on both Bench Press log rows in the journal test.
     */
    private static final String BENCH_PRESS_UUID = "371742b7c38545f2bff0cddbadbfb535";

    private final Context context = RuntimeEnvironment.getApplication();
    private DBAdapter myDBAdapter;

    @Before
    public void setUp() {
        // Called before the helpers and the adapter are built, so the static Preferences helper
        // already has this application context.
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
    public void journalRowOnUserChangeNotOnSyncWrite() {
        // A pulled log (sync) writes no journal row; a logged set does.
        myDBAdapter.insertLogsRowCardio(-1, "2024-03-05-18:30:00.000", "Bench Press", "workoutThatWillNotAppearInLogs", 1,
                80, 10, "", "Chest", 0, 7, 0, 0, false, BENCH_PRESS_UUID, "a1", "2024-03-05 17:30:00", false);
        // moveToFirst returns false on an empty cursor, so the first insert, whose final argument
        // is false, queued nothing.
        assertFalse(myDBAdapter.getJournal().moveToFirst());
        // This call differs from the one above in its final argument, true, and its null
        // timestamp; its returned id is kept for the delete below.
        long id = myDBAdapter.insertLogsRowCardio(-1, "2024-03-05-18:31:00.000", "Bench Press", "workoutThatWillNotAppearInLogs", -1,
                80, 10, "", "Chest", 0, 7, 0, 0, false, BENCH_PRESS_UUID, "b2", null, true);
        assertEquals(1, myDBAdapter.getJournalRowsLogs().getCount());
        // Deleting it queues one deletion in place of the insert.
        myDBAdapter.deleteLogsRow(id, "Bench Press", "workoutThatWillNotAppearInLogs", "2024-03-05-18:31:00.000", "b2", true);
        // After the delete, no log row is left queued, and column 3 of the deletions queue holds
        // the deleted log's "b2".
        assertEquals(0, myDBAdapter.getJournalRowsLogs().getCount());
        assertEquals("b2", myDBAdapter.getJournalRowsDeleted().getString(3));
    }

    @Test
    public void exerciseWithoutSecondaryMuscleIsQueued() throws Exception {
        // A custom exercise pulled without a secondary muscle, then renamed by the user.
        myDBAdapter.insertExerciseRow(20000, "Towel Row", "Back", "muscle_latissimus_dorsi", "", "tab_exercises", "camera", "no",
                "", "c3", "2024-03-05 17:30:00", false);
        // The rename passes true as its final argument, so it is journaled under the exercise's
        // "c3", unlike the insert above it.
        myDBAdapter.updateExerciseRow(20000, "c3", "Towel Rows", "Back", "muscle_latissimus_dorsi", "", "tab_exercises", "camera", "no",
                "", 0, null, null, true);
        // Column 2 of the journal row holds JSON, and its "object" member is the exercise as it
        // was queued.
        JSONObject exercise = new JSONObject(myDBAdapter.getJournalRow("c3").getString(2)).getJSONObject("object");
        assertEquals("Towel Rows", exercise.getString("name"));
        // The stored key muscle_latissimus_dorsi is written to the JSON as "Latissimus Dorsi", so
        // the queued object carries display names rather than keys.
        assertEquals("Latissimus Dorsi", exercise.getString("primary_muscle"));
        // An empty secondary muscle stays an empty string in the queued JSON.
        assertEquals("", exercise.getString("secondary_muscle"));
    }

    @Test
    public void eachUserHasOwnDatabaseFile() {
        myDBAdapter.insertWorkoutWoRow("Push Day", "", 1, null, null, false, false);
        myDBAdapter.close();
        // With no USER_LOGIN stored, the adapter's data lives in the database file named "MyDb".
        assertTrue(context.getDatabasePath("MyDb").exists());

        // commit() writes the preference synchronously, so the adapter created on the next line
        // already sees the new login.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("USER_LOGIN", "anna@example.com").commit();
        DBAdapter annasAdapter = new DBAdapter(context);
        // The new adapter finds none of the workout inserted above, and the file checked after it
        // is named after the stored login value.
        assertEquals(0, annasAdapter.getAllWorkouts().getCount());
        annasAdapter.close();
        assertTrue(context.getDatabasePath("anna@example.com").exists());
    }
}

/*
 * Runs jobs the app does without a screen of its own, each on top of a started MainActivity. They
 * cover the SQL statement queued for the watch when a workout is written, and the database file
 * the backup agent provides. They also cover the content provider that exposes the workout and
 * exercise tables, and the link activity that turns a pack name into a workout. Each check
 * compares against the app's own database through DBAdapter.
 */
package com.lannera.point;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.lannera.point.util.Preferences;
import com.lannera.point.util.URLActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What the app does for the system and for others without a screen of its own: SQL queued for the
 * watch, the backup agent, the provider the other edition reads, and the support deep links.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemJobsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void fresh() {
        // Clears stored preferences before each test, so no queue or flag carries over from
        // another test.
        Harness.freshPreferences();
    }

    @Test
    public void workoutWrittenOnThePhoneIsQueuedForTheWatchAsSql() throws Exception {
        MainActivity main = Harness.startMain();
        File watchDb = new File(context.getCacheDir(), "watch.db");
        // The copy is taken before the insert, so it has the schema and the earlier rows but not
        // the new workout; only the queued statement can add that row.
        Files.copy(context.getDatabasePath(DBAdapter.DATABASE_NAME).toPath(), watchDb.toPath());
        Preferences.putBoolean("WEAR_APP_CONNECTED", true);
        Preferences.putBoolean("SYNC_RUNNING", true);          // held back in the queue until the sync ends

        new DBAdapter(main).insertWorkoutWoRow("Leg day", "Squats first", -1, null, null, true, false);

        // The one insert must queue exactly one statement. Running it on the copy must produce the
        // row with its description.
        Set<String> queued = Preferences.getStringSet("WEAR_TRANSFER");
        assertEquals(1, queued.size());
        SQLiteDatabase watch = SQLiteDatabase.openDatabase(watchDb.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        watch.execSQL(queued.iterator().next());
        Cursor c = watch.rawQuery("SELECT workout_description FROM workout WHERE workout_name = ?", new String[]{"Leg day"});
        assertTrue(c.moveToFirst());
        assertEquals("Squats first", c.getString(0));
        c.close();
        watch.close();
    }

    @Test
    public void backupAgentBacksUpTheAppDatabase() {
        Harness.startMain();
        myBackupAgent agent = Robolectric.buildBackupAgent(myBackupAgent.class).create().get();
        // Only creating the agent is needed: the file MyDb is expected in its files directory
        // without any backup run.
        assertTrue(new File(agent.getFilesDir(), "MyDb").isFile());
    }

    @Test
    public void otherEditionReadsTheTablesThroughTheProvider() {
        MainActivity main = Harness.startMain();
        new DBAdapter(main).insertWorkoutWoRow("Leg day", "", -1, null, null, true, false);

        Cursor c = context.getContentResolver().query(UpgradeProvider.WORKOUT, null, "workout_name = ?", new String[]{"Leg day"}, null);
        assertEquals(1, c.getCount());
        c.close();
        c = context.getContentResolver().query(UpgradeProvider.EXERCISE, null, null, null, null);
        // The provider's exercise rows must match the app's own exercise table in count.
        Cursor own = new DBAdapter(main).open().rawQuery("SELECT * FROM exercise", null);
        assertEquals(own.getCount(), c.getCount());
        c.close();
        own.close();
    }

    @Test
    public void packLinkInsertsThePacksWorkouts() {
        // The app has run before: the login screen's skip has put in its exercises.
        ExerciseInsertHelper exercises = new ExerciseInsertHelper(Harness.startMain());
        // The built-in exercises are put in first, as a previous run of the app would have done.
        exercises.insertStdExercises();
        exercises.insertFirstProExercises();
        exercises.insertSecondProExercises();
        exercises.insertBodyWeightExercises();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/open?s=fat_burner_package"));
        URLActivity url = Robolectric.buildActivity(URLActivity.class, link).setup().get();
        Intent next = shadowOf(url).getNextStartedActivity();
        // The link's s parameter reaches MainActivity as the skuWorkout extra, and the link
        // activity closes itself.
        assertEquals("fat_burner_package", next.getStringExtra("skuWorkout"));
        assertTrue(url.isFinishing());

        MainActivity main = Harness.startMain(next).get();
        // The pack must add exactly one workout named by the weightlossExtraName string.
        Cursor c = new DBAdapter(main).getWorkoutRowWithName("'" + main.getString(R.string.weightlossExtraName) + "'");
        assertEquals(1, c.getCount());
        c.close();
    }
}

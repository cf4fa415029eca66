/*
 * Exercises ways into the app other than the launcher. URLActivity is built with a VIEW intent for
 * a link, and the activity it starts is checked or passed to Harness.startMain to see the screen
 * it opens. Other tests query UpgradeProvider for a table it must reject, and save two workouts
 * through the Workouts screen to count the rating dialogs shown. Dialog checks read Robolectric's
 * record of dialogs, taking either the latest one or the full list of shown dialogs.
 */
package com.lannera.point;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;

import com.lannera.point.util.URLActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The other ways into the app and their rules: the support deep links for the units and for a
 * restore, the provider's refusal of a table it does not serve, and the rating prompt on saved workouts.
 */
@RunWith(RobolectricTestRunner.class)
public class LinkRulesTest {

    /**
     * The application context gives the database, the resources and the content resolver without
     * an activity.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void fresh() {
        Harness.freshPreferences();
    }

    @Test
    public void unitsLinkOpensTheUnitsConverter() {
        URLActivity url = Robolectric.buildActivity(URLActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/open?s=units"))).setup().get();
        // URLActivity hands on an intent and finishes.
        Intent next = shadowOf(url).getNextStartedActivity();
        assertTrue(url.isFinishing());

        // The handed-on intent starts MainActivity, which must open the units converter dialog
        // with at least one row.
        Harness.startMain(next);
        Dialog converter = ShadowDialog.getLatestDialog();
        assertTrue(converter.isShowing());
        assertTrue(((ListView) converter.findViewById(R.id.lvUnitsListView)).getAdapter().getCount() > 0);
    }

    @Test
    public void linkWithoutAnActionOpensTheApp() {
        URLActivity url = Robolectric.buildActivity(URLActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/open"))).setup().get();
        Intent next = shadowOf(url).getNextStartedActivity();
        // With no s parameter, the link falls back to MainActivity.
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(url.isFinishing());
    }

    @Test
    public void restoreLinkQueuesTheDataForTheNextSync() {
        // Starting the main screen sets up the database; a workout named Leg day gives the restore
        // something to queue.
        new DBAdapter(Harness.startMain()).insertWorkoutWoRow("Leg day", "", -1, null, null, true, false);
        DBAdapter myDBAdapter = new DBAdapter(context);
        // The journal is emptied first, so any rows found after the link were written by the
        // restore.
        myDBAdapter.open().delete("journal", null, null);

        URLActivity url = Robolectric.buildActivity(URLActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/open?s=restore"))).setup().get();
        Cursor journal = myDBAdapter.getJournal();
        assertTrue(journal.getCount() > 0);
        boolean found = false;
        for (journal.moveToFirst(); !journal.isAfterLast(); journal.moveToNext()) {
            // Column 2 of at least one journal row must mention Leg day; found stays true once it
            // is set.
            found |= journal.getString(2).contains("Leg day");
        }
        journal.close();
        assertTrue(found);

        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming the restore's dialog and idling lets URLActivity finish.
        Harness.idle();
        assertTrue(url.isFinishing());
    }

    @Test
    public void providerRefusesATableItDoesNotServe() {
        Harness.startMain();
        try {
            // The provider must throw IllegalArgumentException naming the table; if a cursor comes
            // back instead, fail ends the test.
            context.getContentResolver().query(Uri.parse("content://com.lannera.point.UpgradeProvider/journal"), null, null, null, null);
            fail("the journal is not served");
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().contains("journal"));
        }
    }

    @Test
    public void secondSavedWorkoutAsksForARating() throws InterruptedException {
        // Standard exercises first; page 1 is the Workouts tab, whose fragment carries the tag
        // WorkoutsFragment.
        new ExerciseInsertHelper(context).insertStdExercises();
        MainActivity main = Harness.startMain();
        main.setPage(1);
        Harness.idle();
        for (String name : new String[]{"Legs", "Arms"}) {
            // No rating dialog before either save; after two saves exactly one has been shown, so
            // the first save alone does not ask.
            assertEquals(0, rateDialogs());
            Workouts workouts = (Workouts) main.getSupportFragmentManager().findFragmentByTag("WorkoutsFragment");
            // The add item is taken from the screen's own options menu, built by Harness, so no
            // app bar is needed.
            workouts.onOptionsItemSelected(Harness.optionsMenu(workouts).findItem(R.id.miWorkoutsAdd));
            Harness.idle();
            WorkoutAddView add = (WorkoutAddView) main.getSupportFragmentManager().findFragmentByTag("WorkoutsAddViewFragment");
            ((EditText) add.getView().findViewById(R.id.etWorkoutAddViewName)).setText(name);
            add.performSaveClick();
            Harness.idle();
            // Back leaves the add screen, so the next round finds the Workouts fragment again.
            main.onBackPressed();
            Harness.idle();
        }
        assertEquals(1, rateDialogs());
    }

    /** AppRater's dialogs shown so far. */
    private static int rateDialogs() {
        int shown = 0;
        for (Dialog d : ShadowAlertDialog.getShownDialogs()) {
            // A rating dialog is recognised by a title starting with Rate; other alert dialogs are
            // not counted.
            if (d instanceof AlertDialog && String.valueOf(shadowOf((AlertDialog) d).getTitle()).startsWith("Rate")) shown++;
        }
        return shown;
    }
}

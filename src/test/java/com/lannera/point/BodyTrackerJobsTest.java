/*
 * Robolectric tests that drive the Body Stats tab the way a user would, then check the database,
 * the preferences and the screen. openWeight switches MainActivity to the tab and taps the weight
 * row to reach the BodyTrackerDetail fragment. addEntry opens the add dialog through menu, types a
 * value and confirms it. The tests then read the result through DBAdapter, Preferences.getFloat
 * and the detail fragment's list or difference text. One test checks storage and the free
 * version's limit on entries; the other checks the weight change shown in pounds.
 */
package com.lannera.point;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.view.MenuItem;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lannera.point.util.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Body stats tab: a measurement's entries, added through the detail screen's menu.
 */
@RunWith(RobolectricTestRunner.class)
public class BodyTrackerJobsTest {

    @Before
    public void fresh() {
        // Runs before each test so that unit flags and stored values left over from an earlier
        // test cannot change what this one sees.
        Harness.freshPreferences();
    }

    @Test
    public void weightEntryIsStoredAndTheThirdNeedsPro() {
        MainActivity main = Harness.startMain();
        BodyTrackerDetail detail = openWeight(main);
        addEntry(main, detail, "80.5");
        addEntry(main, detail, "79");

        DBAdapter myDBAdapter = new DBAdapter(main);
        myDBAdapter.open();
        Cursor weights = myDBAdapter.getTrackerUserWeight(null);
        assertEquals(2, weights.getCount());
        weights.close();
        myDBAdapter.close();
        // The last value typed, 79, is the one LAST_WEIGHT holds afterwards; the 0.01 tolerance
        // absorbs float rounding.
        assertEquals(79f, Preferences.getFloat("LAST_WEIGHT"), 0.01f);
        ListView entries = detail.getView().findViewById(R.id.lvBodyTrackerDetail);
        assertEquals(2, entries.getAdapter().getCount());

        // The free version keeps two entries per measurement: the third opens the upgrade screen.
        while (shadowOf(main).getNextStartedActivity() != null) ;
        // The loop just above emptied the queue of started activities, so the intent read on the
        // next line can only come from this tap.
        menu(main, R.id.miBodyTrackerDetailAdd);
        assertEquals(NewPromoActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The list still has two rows, so the refused third add stored nothing that the screen
        // shows.
        assertEquals(2, entries.getAdapter().getCount());
    }

    /** Entries typed in pounds: the change between the last two is shown in pounds too. */
    @Test
    public void weightChangeIsShownInTheChosenUnit() {
        MainActivity main = Harness.startMain();
        // With both the kilogram flag and the stone flag false, the entries below are read as
        // pounds.
        Preferences.putBoolean("UNITS_WEIGHT_KG", false);
        Preferences.putBoolean("UNITS_WEIGHT_ST", false);
        BodyTrackerDetail detail = openWeight(main);
        addEntry(main, detail, "176");
        addEntry(main, detail, "180");

        TextView change = detail.getView().findViewById(R.id.tvBodyTrackerDetailDifference);
        // Traced from the two entries: 180 − 176 = 4, shown as "<WeightChange>: 4 <Lb>", with no
        // decimals and the pound label.
        assertEquals(main.getString(R.string.WeightChange) + ": 4 " + main.getString(R.string.Lb), change.getText().toString());
    }

    /** The Body Stats tab's weight row. */
    private static BodyTrackerDetail openWeight(MainActivity main) {
        main.setPage(3);
        // Lets the page switch and its fragment transactions finish before the BodyTracker
        // fragment is looked up by its tag.
        Harness.idle();
        BodyTracker tracker = (BodyTracker) main.getSupportFragmentManager().findFragmentByTag("BodyTrackerMain");
        Harness.click(tracker.getView().findViewById(R.id.lvBodyTracker), 2); // Weight

        // The tap on the weight row is what adds the fragment tagged "BodyTrackerDetail"; it is
        // read only after that click.
        BodyTrackerDetail detail = (BodyTrackerDetail) main.getSupportFragmentManager().findFragmentByTag("BodyTrackerDetail");
        return detail;
    }

    /** A tap on an item of the options menu the screen shows. */
    private static void menu(MainActivity main, int id) {
        // Rebuilding the menu and idling makes getOptionsMenu reflect the screen now on top, so
        // items such as the detail's add item can be found.
        main.invalidateOptionsMenu();
        Harness.idle();
        MenuItem item = shadowOf(main).getOptionsMenu().findItem(id);
        // Going through onMenuItemSelected with FEATURE_OPTIONS_PANEL follows the same path as a
        // real tap, so the fragments' menu handlers get the selection.
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        Harness.idle();
    }

    /**
     * Opens the add dialog through the menu, writes the value into the form's third child,
     * confirms with the positive button and idles so the save and the list refresh complete. It
     * relies on the EditText sitting at index 2 of the dialog's LinearLayout.
     */
    private static void addEntry(MainActivity main, BodyTrackerDetail detail, String value) {
        menu(main, R.id.miBodyTrackerDetailAdd);
        // The dialog shown most recently, which is the one the menu tap just opened.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        LinearLayout form = (LinearLayout) shadowOf(dialog).getView();
        ((EditText) form.getChildAt(2)).setText(value);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Harness.idle();
    }
}

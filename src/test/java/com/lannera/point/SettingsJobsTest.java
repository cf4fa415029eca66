package com.lannera.point;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.widget.SwitchCompat;

import com.lannera.point.units_dialog.UnitsDialog;
import com.lannera.point.util.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The Settings screen of the More tab, row by row, as the user reaches it: More → Settings.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    private MainActivity main;

    @Before
    public void start() {
        Harness.freshPreferences();
        main = Harness.startMain();
    }

    private Settings openSettings() {
        main.setPage(4);
        Harness.idle();
        ListView more = (ListView) main.getSupportFragmentManager().findFragmentByTag("More").getView();
        more.getAdapter().getView(1, null, more).findViewById(R.id.clickable_view).performClick();
        Harness.idle();
        return (Settings) main.getSupportFragmentManager().findFragmentByTag("SettingsFragment");
    }

    /** The row of the Settings list at position (the rows' index constants are their positions). */
    private View row(Settings settings, int position) {
        ListView list = settings.getView().findViewById(R.id.lvSettings);
        return list.getAdapter().getView(position, null, list);
    }

    private View tap(Settings settings, int position) {
        View row = row(settings, position);
        row.findViewById(R.id.clickable_view).performClick();
        Harness.idle();
        return row;
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private Intent nextStarted() {
        return shadowOf(main).getNextStartedActivity();
    }

    // Job 38
    @Test
    public void redeemCodeIsRefusedAndProStaysOff() {
        tap(openSettings(), Settings.REDEEM);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText("ab12c");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Harness.idle();

        assertEquals("Code invalid!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("", Preferences.getString("SPAIN", ""));
        assertEquals(0, MainActivity.getVersionId());
    }

    // Job 39 (the screen; ConvertTaskTest converts)
    @Test
    public void unitsScreenStoresPounds() {
        tap(openSettings(), Settings.UNITS);
        Units units = (Units) main.getSupportFragmentManager().findFragmentByTag("Units");
        ListView list = (ListView) units.getView();
        View weight = list.getAdapter().getView(0, null, list);
        ((CheckBox) weight.findViewById(R.id.cbUnits3)).performClick();

        assertTrue(Preferences.getBoolean("UNITS_WEIGHT_LB", false));
        assertFalse(Preferences.getBoolean("UNITS_WEIGHT_KG", true));
        assertFalse(Preferences.getBoolean("UNITS_WEIGHT_ST", true));
    }

    // Job 39 (the dialog at start)
    @Test
    public void unitsDialogStoresMilesAndRunsTheConversion() {
        Preferences.putBoolean("UPGRADED_TO_14", true);
        UnitsDialog.newInstance(main, false).showUnitsConvertDialog();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.lvUnitsListView);
        View distance = list.getAdapter().getView(1, null, list);
        ((CheckBox) distance.findViewById(R.id.cbUnits3)).performClick();
        dialog.findViewById(R.id.bUnitsContinue).performClick();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Harness.idle();

        assertFalse(Preferences.getBoolean("UNITS_DISTANCE_KM", true));
        assertFalse(Preferences.getBoolean("UPGRADED_TO_14", true));
        assertFalse(dialog.isShowing());
    }
}

/*
 * Checks that ConvertTask, run after the user picks lb in the units dialog, rewrites a weight kept
 * in the logs table: a row stored with 100 reads back as about 45.359, which is 100 × 0.45359.
 */
package com.lannera.point.units_dialog;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;

import com.lannera.point.Harness;
import com.lannera.point.DBAdapter;
import com.lannera.point.util.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The units dialog shown after the upgrade: the user picks lb, the logs kept in lb become kg.
 */
@RunWith(RobolectricTestRunner.class)
public class ConvertTaskTest {

    @Before
    public void freshPreferences() {
        Harness.freshPreferences();
    }

    @Test
    public void switchingToPoundsConvertsTheStoredLogs() {
        Context context = RuntimeEnvironment.getApplication();
        DBAdapter myDBAdapter = new DBAdapter(context);
        myDBAdapter.open();
        // The 100f argument is the weight the assertion below expects converted.
        long log = myDBAdapter.insertLogsRowCardio(-1, "2024-01-10-10:00:00.000", "Bench press", "Chest day", 1, 100f, 10f, "", "Chest", 0, 7, 0, 0, false, null, null, null, false);
        myDBAdapter.close();

        // What UnitsDialog stores before it runs the task.
        Preferences.putBoolean("UPGRADED_TO_14", true);
        Preferences.putBoolean("UNITS_WEIGHT_KG", false);
        Preferences.putBoolean("UNITS_WEIGHT_ST", false);
        Preferences.putBoolean("UNITS_WEIGHT_LB", true);

        // doInBackground is called on the test thread, so the conversion is done before the query
        // and no executor is involved.
        new ConvertTask(context, false).doInBackground(new Object[0]);

        Cursor c = myDBAdapter.open().rawQuery("SELECT weight FROM logs WHERE log_id=?", new String[]{String.valueOf(log)});
        c.moveToFirst();
        // A tolerance of 0.001 covers float rounding of 45.359.
        assertEquals(45.359f, c.getFloat(0), 0.001f);
        c.close();
        myDBAdapter.close();
    }
}

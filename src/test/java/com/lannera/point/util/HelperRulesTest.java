package com.lannera.point.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the util helpers decide, used the way their callers use them.
 */
@RunWith(RobolectricTestRunner.class)
public class HelperRulesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void breakAndExerciseTimerShareOneStoredNumber() {
        // LogView: picking a 60 s exercise time on an item whose stored break timer is 31000 ms.
        String stored = TimeBasedHelper.getCombinedBreakTimer("31000", 31000, "60", false);
        assertEquals(31000444460L, Long.parseLong(stored));
        // LogView and MainActivity read the two parts back.
        assertEquals("31000", TimeBasedHelper.getLastBreakTimer(stored));
        assertEquals("60", TimeBasedHelper.getExerciseTimer(stored));
        assertEquals("1:00", TimeBasedHelper.formatTime(Long.parseLong(TimeBasedHelper.getExerciseTimer(stored)) * 1000));
        // WorkoutsExercises/FullScreenBreakTimer: a new 46 s break keeps the exercise time.
        assertEquals("46000444460", TimeBasedHelper.getCombinedBreakTimer(stored, 46000, "46000", true));
        // A new break on an item without an exercise time stays a plain break timer.
        assertEquals("46000", TimeBasedHelper.getCombinedBreakTimer("31000", 46000, "46000", true));
        // A second exercise time replaces the first and keeps the break.
        assertEquals("31000444490", TimeBasedHelper.getCombinedBreakTimer(stored, 31000, "90", false));
    }

    @Test
    public void loggedSetsAreStoredInKgAndKm() {
        // Units chosen as UnitsDialog stores them: pounds and miles.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("UNITS_WEIGHT_KG", false).putBoolean("UNITS_WEIGHT_ST", false)
                .putBoolean("UNITS_WEIGHT_LB", true).putBoolean("UNITS_DISTANCE_KM", false).commit();
        UnitConverter converter = new UnitConverter(context);
        // LogView stores to(entered, isCardio ? "km" : "kg") and shows from(stored, ...).
        assertEquals(45.359f, converter.to(100f, "kg"), 0.001f);
        assertEquals(100f, converter.from(converter.to(100f, "kg"), "kg"), 0.001f);
        assertEquals(16.093f, converter.to(10f, "km"), 0.001f);
        assertEquals(6.214f, converter.from(10f, "km"), 0.001f);

        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("UNITS_WEIGHT_KG", true).putBoolean("UNITS_DISTANCE_KM", true).commit();
        assertEquals(100f, converter.to(100f, "kg"), 0f);
        assertEquals(10f, converter.to(10f, "km"), 0f);
    }

    @Test
    public void weightFieldRefusesAFourthDecimal() {
        // As LogView sets up its weight, reps and time fields.
        EditText weight = new EditText(context);
        weight.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(20, 3)});
        weight.append("12.345");
        weight.append("6");
        assertEquals("12.345", weight.getText().toString());
        // The unit LogView appends when the field loses focus is kept.
        weight.append(" kg");
        assertEquals("12.345 kg", weight.getText().toString());
    }
}

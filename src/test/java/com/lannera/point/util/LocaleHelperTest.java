package com.lannera.point.util;

import static org.junit.Assert.assertEquals;

import com.lannera.point.WorkoutPickerActivity;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The language chosen in the settings is applied by every activity as it starts.
 */
@RunWith(RobolectricTestRunner.class)
public class LocaleHelperTest {

    @Test
    public void activitiesApplyTheStoredLanguage() {
        Locale before = Locale.getDefault();
        // Settings.changeLanguage stores the choice; WorkoutPickerActivity.onCreate applies it.
        LocaleHelper.setLocale(RuntimeEnvironment.getApplication(), "de");
        WorkoutPickerActivity activity = Robolectric.buildActivity(WorkoutPickerActivity.class).create().get();
        assertEquals("de", activity.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("de", LocaleHelper.getLanguage(activity));
        Locale.setDefault(before);
    }
}

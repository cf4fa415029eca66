package com.lannera.point.view;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lannera.point.MainActivity;
import com.lannera.point.R;
import com.lannera.point.util.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The help page the workouts screen opens.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpFragmentTest {

    @Before
    public void freshPreferences() {
        // Preferences keeps the first test's preferences in a static field.
        ReflectionHelpers.setStaticField(Preferences.class, "ourInstance", null);
    }

    @Test
    public void helpPageShowsTheTipsOfItsScreen() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(context, MainActivity.class).putExtra("versionId", 0).putExtra("shopId", 0)
                .putExtra("passedPackage", "com.std.fitness.point");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        main.setPage(1);
        shadowOf(Looper.getMainLooper()).idle();

        main.getSupportFragmentManager().findFragmentByTag("WorkoutsFragment").getView().findViewById(R.id.fab_option_help).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        HelpFragment help = (HelpFragment) main.getSupportFragmentManager().findFragmentByTag("WorkoutsExercisesHelp");
        String text = ((TextView) ((ScrollView) help.getView()).getChildAt(0)).getText().toString();
        assertTrue(text.contains(main.getString(R.string.TippWorkoutAdd)));
        assertTrue(text.contains(main.getString(R.string.TippWorkoutActions)));
    }
}

/*
 * Opens the Workouts tab, taps its help button and checks that the HelpFragment added under the
 * tag WorkoutsExercisesHelp shows both workout tips in its text.
 */
package com.lannera.point.view;

import static org.junit.Assert.assertTrue;

import android.widget.ScrollView;
import android.widget.TextView;

import com.lannera.point.MainActivity;
import com.lannera.point.Harness;
import com.lannera.point.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The help page the workouts screen opens.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpFragmentTest {

    @Before
    public void freshPreferences() {
        Harness.freshPreferences();
    }

    @Test
    public void helpPageShowsTheTipsOfItsScreen() {
        MainActivity main = Harness.startMain();
        main.setPage(1);
        // Lets the tab switch finish so the Workouts fragment is attached before its view is
        // searched.
        Harness.idle();

        main.getSupportFragmentManager().findFragmentByTag("WorkoutsFragment").getView().findViewById(R.id.fab_option_help).performClick();
        // Runs the fragment transaction the click queued, so the help fragment can be found by
        // tag.
        Harness.idle();

        HelpFragment help = (HelpFragment) main.getSupportFragmentManager().findFragmentByTag("WorkoutsExercisesHelp");
        // The help view is a ScrollView whose first child is the TextView holding the tips.
        String text = ((TextView) ((ScrollView) help.getView()).getChildAt(0)).getText().toString();
        assertTrue(text.contains(main.getString(R.string.TippWorkoutAdd)));
        assertTrue(text.contains(main.getString(R.string.TippWorkoutActions)));
    }
}

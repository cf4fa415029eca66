/*
 * Tests how GeneratorMath schedules a subscriber's free workouts through the NEXT_PW_DATE and
 * PW_DATE_STATE preferences, and how the Workouts tab header reacts to that date. Each test first
 * writes a subscription with subscribed, which sets purchasedAt; plusDays and format turn day
 * offsets from that moment into the UTC strings the preferences hold. Header tests start
 * MainActivity on page 1 and read tvWorkoutPersonalUpper; schedule tests call GeneratorMath
 * directly.
 */
package com.lannera.point.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.TextView;

import com.lannera.point.Harness;
import com.lannera.point.MainActivity;
import com.lannera.point.R;
import com.lannera.point.Workouts;
import com.lannera.point.body.BodyTimer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A subscriber's free generated workouts: when the next one falls (GeneratorMath) and how the
 * Workouts tab tells of it.
 */
@RunWith(RobolectricTestRunner.class)
public class FreeWorkoutScheduleJobsTest {

    private static final long DAY = 24L * 60 * 60 * 1000;
    private Date purchasedAt;

    @Before
    public void fresh() {
        Harness.freshPreferences();
    }

    @Test
    public void workoutsHeaderCountsDownToTheNextFreeWorkout() {
        // Bought ten days ago with the next workout at day 28, so 18 days remain: the header
        // counts down and no dialog is shown.
        subscribed(-10 * DAY, 90);
        Preferences.putLong("PW_DATE_STATE", 1);
        Preferences.putString("NEXT_PW_DATE", format(new Date(purchasedAt.getTime() + 28 * DAY)));
        TextView header = workoutsHeader();

        assertTrue(BodyTimer.isRunning());
        assertTrue(header.getText().toString().startsWith(header.getContext().getString(R.string.premium1freeWorkoutTimer)));
        assertNull(freeWorkoutDialog());
        // BodyTimer.isRunning is static, so the timer is stopped here rather than left running
        // into later tests.
        BodyTimer.stop();
    }

    @Test
    public void dueFreeWorkoutIsAnnounced() {
        // Bought a day ago with state 0 and the date at the purchase moment, so the workout is
        // already due.
        subscribed(-DAY, 90);
        Preferences.putLong("PW_DATE_STATE", 0);
        Preferences.putString("NEXT_PW_DATE", format(purchasedAt));
        TextView header = workoutsHeader();

        assertFalse(BodyTimer.isRunning());
        assertEquals(header.getContext().getString(R.string.premium1freeWorkoutAlertTitle), header.getText().toString());
        AlertDialog dialog = freeWorkoutDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Harness.idle();
        assertTrue(Preferences.getBoolean("PW_OK_CLICKED"));
    }

    @Test
    public void eachGenerationMovesTheNextDateUntilTheSubscriptionEnds() {
        subscribed(0, 90);
        GeneratorMath math = new GeneratorMath(RuntimeEnvironment.getApplication());
        Preferences.putLong("PW_DATE_STATE", 0);
        // With state 0 the date is the purchase moment itself.
        math.createNextGenDate("");
        assertEquals(format(purchasedAt), Preferences.getString("NEXT_PW_DATE"));

        // As WorkoutPickerActivity and BodyTestFragment1 do after each free workout.
        String[] next = {format(plusDays(28)), format(plusDays(56)), format(plusDays(90))};
        // Traced: state 1 gives day 28, state 1 again day 56, then state 2 gives day 90, the
        // subscription's end; one more upState brings the state back to 0.
        long[] states = {1, 1, 2};
        for (int i = 0; i < next.length; i++) {
            math.upState();
            math.createNextGenDate("");
            assertEquals(states[i], math.getState());
            assertEquals(next[i], Preferences.getString("NEXT_PW_DATE"));
        }
        math.upState();
        assertEquals(0, math.getState());
    }

    @Test
    public void trialDaysAreAddedOnceToTheFirstInterval() {
        subscribed(0, 90);
        GeneratorMath math = new GeneratorMath(RuntimeEnvironment.getApplication());
        Preferences.putLong("PW_DATE_STATE", 1);
        Preferences.putString("NEXT_PW_DATE", format(purchasedAt));
        // TRIAL_OK cleared afterwards means a later call is expected not to add the trial days
        // again.
        Preferences.putBoolean("TRIAL_OK", true);
        Preferences.putString("TRIAL_SKU", "std_trial_expert_subscription_new_3");
        math.createNextGenDate("");
        assertEquals(format(plusDays(28 + SubscriptionHelper.getTrial3Days())), Preferences.getString("NEXT_PW_DATE"));
        assertFalse(Preferences.getBoolean("TRIAL_OK"));
    }

    @Test
    public void restoredSubscriptionGetsStateAndDateFromToday() {
        // Built before the subscription is written; each call below reads the preferences as they
        // stand at that moment.
        GeneratorMath math = new GeneratorMath(RuntimeEnvironment.getApplication());
        subscribed(-100 * DAY, 365);
        // One hundred days in, the 28-day steps run 28, 56, 84, 112, so the next date is day 112
        // with state 1.
        math.calculateStateAndNextDate();
        assertEquals(1, math.getState());
        assertEquals(format(plusDays(112)), Preferences.getString("NEXT_PW_DATE"));

        subscribed(-350 * DAY, 365);
        math.calculateStateAndNextDate();
        // Near the end of a 365-day subscription the next date is the subscription's end, day 365.
        assertEquals(format(plusDays(365)), Preferences.getString("NEXT_PW_DATE"));

        subscribed(-10 * DAY, 365);
        math.calculateStateAndNextDate();
        // Ten days in, the state stays 0 and the date stays at the purchase moment.
        assertEquals(0, math.getState());
        assertEquals(format(purchasedAt), Preferences.getString("NEXT_PW_DATE"));
    }

    @Test
    public void onlyAPremiumSubscriptionMakesTheDateDue() {
        subscribed(-DAY, 90);
        GeneratorMath math = new GeneratorMath(RuntimeEnvironment.getApplication());
        Preferences.putString("NEXT_PW_DATE", format(purchasedAt));
        // The purchase moment is a day past, so due; two days after purchase is tomorrow, so not
        // yet.
        assertTrue(math.isNextDatePast(format(purchasedAt)));
        assertFalse(math.isNextDatePast(format(plusDays(2))));
        Preferences.putString("SUBSCRIPTION_TYPE", MainActivity.encodePassword("Premium Trial"));
        assertFalse(math.isNextDatePast(format(purchasedAt)));
    }

    /** What a bought subscription leaves in the preferences (set by the test only). */
    private void subscribed(long offset, int days) {
        purchasedAt = new Date((System.currentTimeMillis() + offset) / 1000 * 1000);
        Preferences.putString("SUBSCRIPTION_PURCHASED_AT", MainActivity.encodePassword(format(purchasedAt)));
        Preferences.putString("SUBSCRIPTION_VALID_UNTIL", MainActivity.encodePassword(format(plusDays(days))));
        Preferences.putString("SUBSCRIPTION_TYPE", MainActivity.encodePassword("Premium"));
    }

    private Date plusDays(int days) {
        // An int times the long DAY is a long, so 365 days (31,536,000,000 ms) does not overflow.
        return new Date(purchasedAt.getTime() + days * DAY);
    }

    private static String format(Date date) {
        SimpleDateFormat syncDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        syncDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return syncDateFormat.format(date);
    }

    private static AlertDialog freeWorkoutDialog() {
        String title = RuntimeEnvironment.getApplication().getString(R.string.premium1freeWorkoutAlertTitle);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // String.valueOf turns a missing title into "null", which never equals the looked-for
            // title, so such dialogs are skipped.
            if (dialog instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
                return (AlertDialog) dialog;
            }
        }
        // No free-workout dialog among those shown.
        return null;
    }

    private static TextView workoutsHeader() {
        MainActivity main = Harness.startMain();
        main.setPage(1);
        // Lets the tab switch finish so the fragment is attached before it is looked up by tag.
        Harness.idle();
        Workouts workouts = (Workouts) main.getSupportFragmentManager().findFragmentByTag("WorkoutsFragment");
        return workouts.getView().findViewById(R.id.tvWorkoutPersonalUpper);
    }
}

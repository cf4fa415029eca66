package com.lannera.point;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.lannera.point.util.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The generated-workout chooser, opened from the Workouts tab's header.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkoutPickerJobsTest {

    @Before
    public void fresh() {
        Harness.freshPreferences();
    }

    @Test
    public void personalCardOpensTheQuestionnaire() {
        WorkoutPickerActivity picker = openPicker();
        picker.findViewById(R.id.cvWorkoutPickerPersonal).performClick();
        picker.findViewById(R.id.bWorkoutPickerContinue).performClick();

        ShadowActivity.IntentForResult started = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals("com.lannera.point.util.PersonalWorkoutActivity", started.intent.getAction());
        assertEquals(5678, started.requestCode);
        assertTrue(picker.isFinishing());
    }

    @Test
    public void bodyCardWithoutStoredTestOffersOnlyTheNewTest() {
        WorkoutPickerActivity picker = openPicker();
        picker.findViewById(R.id.cvWorkoutPickerBody).performClick();
        picker.findViewById(R.id.bWorkoutPickerContinue).performClick();
        assertEquals(View.GONE, picker.findViewById(R.id.cvWorkoutPickerBody).getVisibility());

        picker.findViewById(R.id.cvWorkoutPickerPersonal).performClick();
        picker.findViewById(R.id.bWorkoutPickerContinue).performClick();
        Intent started = shadowOf(picker).getNextStartedActivity();
        assertEquals(BodyTestActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void storedTestWithoutSubscriptionGoesToThePromoAndItsPlanStartsThePurchase() {
        Preferences.putInt("BW_GOAL", 1);
        Preferences.putInt("BW_PUSHUPS", 20);
        Preferences.putInt("BW_WALLSIT", 30);
        Preferences.putInt("BW_PLANK", 30);
        WorkoutPickerActivity picker = openPicker();
        picker.findViewById(R.id.cvWorkoutPickerBody).performClick();
        picker.findViewById(R.id.bWorkoutPickerContinue).performClick();
        assertEquals(View.VISIBLE, picker.findViewById(R.id.cvWorkoutPickerBody).getVisibility());
        picker.findViewById(R.id.cvWorkoutPickerBody).performClick(); // re-use the stored test
        picker.findViewById(R.id.bWorkoutPickerContinue).performClick();

        ShadowActivity.IntentForResult promo = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(NewPromoActivity.class.getName(), promo.intent.getComponent().getClassName());
        assertEquals("WORKOUT", promo.intent.getStringExtra("where"));
        assertFalse(picker.isFinishing());

        // A plan chosen in the promo is handed to MainActivity, which starts the purchase.
        shadowOf(picker).receiveResult(promo.intent, 33333, new Intent());
        assertEquals(33333, Preferences.getInt("BW_PURCHASE_OK", -1));
        assertTrue(Preferences.getBoolean("BW_SUB_PURCHASED", false));
        assertTrue(picker.isFinishing());
    }

    /** The header of the Workouts tab, tapped as the user does, and the chooser it starts. */
    private static WorkoutPickerActivity openPicker() {
        MainActivity main = Harness.startMain();
        main.setPage(1);
        Harness.idle();
        Workouts workouts = (Workouts) main.getSupportFragmentManager().findFragmentByTag("WorkoutsFragment");
        workouts.getView().findViewById(R.id.tvWorkoutPersonalUpper).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(WorkoutPickerActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(WorkoutPickerActivity.class, intent).setup().get();
    }
}

/*
 * Drives the workout chooser that the Workouts tab's header starts, with fresh preferences before
 * each test. Each test opens the chooser through the main screen, picks a card and taps Continue,
 * then checks where that leads. One test checks the questionnaire started for a result, and
 * another the workout it saves for a subscriber. The last two check the body card when no body
 * test is stored, and the promo and purchase flags when a test is stored without a subscription.
 */
package com.lannera.point;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.lannera.point.util.PersonalWorkoutActivity;
import com.lannera.point.util.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The generated-workout chooser, opened from the Workouts tab's header, and the personal workout from its
 * questionnaire.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkoutPickerJobsTest {

    @Before
    public void fresh() {
        // Fresh preferences mean no subscription and no stored body test unless a test puts them
        // in.
        Harness.freshPreferences();
    }

    @Test
    public void personalCardOpensTheQuestionnaire() {
        WorkoutPickerActivity picker = openPicker();
        picker.findViewById(R.id.cvWorkoutPickerPersonal).performClick();
        picker.findViewById(R.id.bWorkoutPickerContinue).performClick();

        ShadowActivity.IntentForResult started = shadowOf(picker).getNextStartedActivityForResult();
        // The questionnaire is started by an action string rather than a class, with request code
        // 5678, and the chooser closes itself.
        assertEquals("com.lannera.point.util.PersonalWorkoutActivity", started.intent.getAction());
        assertEquals(5678, started.requestCode);
        assertTrue(picker.isFinishing());
    }

    @Test
    public void subscriberAnswersTheQuestionnaireAndGetsTheWorkout() {
        // A fresh process (the questionnaire keeps its launch flags in static fields), and a subscriber whose first free
        // workout falls on the purchase.
        ReflectionHelpers.setStaticField(PersonalWorkoutActivity.class, "afterSubPurchase", false);
        ReflectionHelpers.setStaticField(PersonalWorkoutActivity.class, "singlePurchase", false);
        Harness.paidSubscription();
        // The purchase time is stored encoded, so it is decoded with decodePassword before being
        // copied into NEXT_PW_DATE.
        Preferences.putString("NEXT_PW_DATE", MainActivity.decodePassword(Preferences.getString("SUBSCRIPTION_PURCHASED_AT")));
        WorkoutPickerActivity picker = openPicker();
        // The built-in exercises, as the first start inserts them.
        ExerciseInsertHelper exercises = new ExerciseInsertHelper(picker);
        // Inserted before the questionnaire opens and saves its workout.
        exercises.insertStdExercises();
        exercises.insertFirstProExercises();
        exercises.insertSecondProExercises();
        picker.findViewById(R.id.cvWorkoutPickerPersonal).performClick();
        picker.findViewById(R.id.bWorkoutPickerContinue).performClick();
        PersonalWorkoutActivity questionnaire = Robolectric.buildActivity(PersonalWorkoutActivity.class,
                shadowOf(picker).getNextStartedActivity()).setup().get();

        // Male, 25 to 39, advanced, build muscle, gym, 45 minutes.
        int[] answers = {0, 1, 1, 0, 0, 1};
        for (int i = 0; i < answers.length; i++) {
            // Row i + 1 of the questionnaire list opens question i's dialog, and dialog row
            // answers[i] is chosen. With i = 0, row 1 gets answer 0; row 0 is never tapped.
            Harness.click(questionnaire.findViewById(R.id.lvPersonalWorkout), i + 1);
            Harness.click(ShadowAlertDialog.getLatestAlertDialog().getListView(), answers[i]);
        }
        // Saved with the app bar's Done.
        ((Toolbar) questionnaire.findViewById(R.id.appBarPWA)).getMenu().performIdentifierAction(R.id.action_done, 0);
        // Idling lets the save finish before the database is read.
        Harness.idle();

        DBAdapter myDBAdapter = new DBAdapter(picker);
        Cursor workouts = myDBAdapter.getAllWorkouts();
        // Exactly one workout must be saved. Its name, from column 2, is quoted with inner single
        // quotes doubled to look up its exercises.
        assertEquals(1, workouts.getCount());
        Cursor items = myDBAdapter.getAllWorkoutsExercises("'" + workouts.getString(2).replace("'", "''") + "'");
        assertEquals(6, items.getCount());
        // Six exercise rows are expected, and the row the cursor stands on must read "4 x 8" from
        // columns 7 and 8.
        assertEquals("4 x 8", items.getString(7) + " x " + items.getString(8));
        assertTrue(questionnaire.isFinishing());
    }

    @Test
    public void bodyCardWithoutStoredTestOffersOnlyTheNewTest() {
        WorkoutPickerActivity picker = openPicker();
        picker.findViewById(R.id.cvWorkoutPickerBody).performClick();
        picker.findViewById(R.id.bWorkoutPickerContinue).performClick();
        // With no stored body test, the first Continue on the body card hides that card. The
        // personal card then starts the new body test.
        assertEquals(View.GONE, picker.findViewById(R.id.cvWorkoutPickerBody).getVisibility());

        picker.findViewById(R.id.cvWorkoutPickerPersonal).performClick();
        picker.findViewById(R.id.bWorkoutPickerContinue).performClick();
        Intent started = shadowOf(picker).getNextStartedActivity();
        assertEquals(BodyTestActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void storedTestWithoutSubscriptionGoesToThePromoAndItsPlanStartsThePurchase() {
        // A stored body test: goal, push-ups, wall sit and plank.
        Preferences.putInt("BW_GOAL", 1);
        Preferences.putInt("BW_PUSHUPS", 20);
        Preferences.putInt("BW_WALLSIT", 30);
        Preferences.putInt("BW_PLANK", 30);
        WorkoutPickerActivity picker = openPicker();
        picker.findViewById(R.id.cvWorkoutPickerBody).performClick();
        picker.findViewById(R.id.bWorkoutPickerContinue).performClick();
        // With a stored test, the body card stays visible after the first Continue instead of
        // hiding.
        assertEquals(View.VISIBLE, picker.findViewById(R.id.cvWorkoutPickerBody).getVisibility());
        picker.findViewById(R.id.cvWorkoutPickerBody).performClick(); // re-use the stored test
        picker.findViewById(R.id.bWorkoutPickerContinue).performClick();

        ShadowActivity.IntentForResult promo = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(NewPromoActivity.class.getName(), promo.intent.getComponent().getClassName());
        assertEquals("WORKOUT", promo.intent.getStringExtra("where"));
        // The chooser stays open while the promo is shown, waiting for its result.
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
        // Page 1 is the Workouts page, whose fragment is then found by the tag WorkoutsFragment.
        main.setPage(1);
        Harness.idle();
        Workouts workouts = (Workouts) main.getSupportFragmentManager().findFragmentByTag("WorkoutsFragment");
        workouts.getView().findViewById(R.id.tvWorkoutPersonalUpper).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(WorkoutPickerActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(WorkoutPickerActivity.class, intent).setup().get();
    }
}

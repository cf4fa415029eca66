/*
 * Drives the extras store inside MainActivity as Harness starts it, and checks that nothing is
 * sold or granted when the billing library returns no product details or a failed result. The
 * first test goes from the More tab's first row to the categories screen and then to the workout
 * packs list. The second passes a BILLING_UNAVAILABLE answer straight to the activity's purchase
 * listener. The third buys one generated workout through WorkoutPickerActivity while the main
 * activity is paused, then checks on resume that the flags it set are cleared. Each test starts
 * from fresh preferences, so flags set in one test are not seen by the next.
 */
package com.lannera.point;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.lannera.point.util.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * The extras store (More tab): its categories and packs, and the purchases that Play, absent here,
 * never completes.
 */
@RunWith(RobolectricTestRunner.class)
public class ExtrasJobsTest {

    @Before
    public void fresh() {
        // Preferences holds its instance in a static field, so without this reset a flag such as
        // BW_SINGLE_PURCHASE set by one test would still be set in the next.
        Harness.freshPreferences();
    }

    @Test
    public void storeOpensItsCategoriesButListsNothingPlayDidNotOffer() {
        MainActivity main = Harness.startMain();
        // Page 4 is the More tab, whose fragment carries the tag More; idle runs the fragment
        // transaction before the fragment is looked up.
        main.setPage(4);
        Harness.idle();
        ListView more = (ListView) main.getSupportFragmentManager().findFragmentByTag("More").getView();
        // The More fragment's view is itself a ListView; row 0 is built through the adapter and
        // its clickable view tapped, which puts the categories screen under the tag
        // ExtrasFragment.
        more.getAdapter().getView(0, null, more).findViewById(R.id.clickable_view).performClick();
        Harness.idle();
        ExtrasCategories categories = (ExtrasCategories) main.getSupportFragmentManager().findFragmentByTag("ExtrasFragment");
        // The third card's caption is the short package text filled with the range 3-5, checked
        // against the same format resource so the test holds in any locale.
        assertEquals(String.format(main.getString(R.string.packageExtraShort), "3-5"),
                ((android.widget.TextView) categories.getView().findViewById(R.id.tvExtrasNewCard3Bottom)).getText().toString());

        categories.getView().findViewById(R.id.cvExtrasNewCard3).performClick(); // workout packs
        // Advances the looper clock 150 ms, so work posted with a delay up to then runs too; idle
        // alone runs only what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        // The same tag now finds the Extras list, which has replaced the categories screen.
        Extras packs = (Extras) main.getSupportFragmentManager().findFragmentByTag("ExtrasFragment");
        ListView list = packs.getView().findViewById(R.id.lvExtras);
        // The list is shown and the no-connection panel stays hidden, so an empty store is not
        // presented as being offline.
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, packs.getView().findViewById(R.id.rlExtrasNoConnectionContainer).getVisibility());
        // Play answers no product details here, so the store has nothing to sell and no client.
        assertEquals(0, list.getAdapter().getCount());
        assertNull(main.getBillingClient());
    }

    @Test
    public void unpaidAnswerFromPlayInsertsNothing() {
        MainActivity main = Harness.startMain();
        // The workout count taken before the answer, so the final check holds whatever rows the
        // start of MainActivity created.
        int workouts = new DBAdapter(main).getAllWorkouts().getCount();
        // Both single-purchase flags are set as a pending purchase would leave them; the failed
        // answer must clear both.
        Preferences.putBoolean("BW_SINGLE_PURCHASE", true);
        Preferences.putBoolean("PW_SINGLE_PURCHASE", true);

        // A null purchase list together with BILLING_UNAVAILABLE, the answer when billing cannot
        // be used.
        main.getPurchasesUpdatedListener().onPurchasesUpdated(BillingResult.newBuilder()
                .setResponseCode(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE).build(), null);
        Harness.idle();

        assertFalse(Preferences.getBoolean("BW_SINGLE_PURCHASE"));
        assertFalse(Preferences.getBoolean("PW_SINGLE_PURCHASE"));
        assertEquals(workouts, new DBAdapter(main).getAllWorkouts().getCount());
        // Version 0 is what the launch intent from Harness passed; the failed answer must leave it
        // unchanged.
        assertEquals(0, MainActivity.getVersionId());
    }

    @Test
    public void oneGeneratedWorkoutIsNotMadeWithoutThePurchase() {
        // The controller is kept so the activity can be paused before the buy tap and resumed
        // after it, as leaving for the picker and coming back would do.
        ActivityController<MainActivity> controller = Harness.startMainController();
        MainActivity main = controller.get();
        // A stored goal and stored test results, so the picker's second step has a stored test to
        // choose.
        Preferences.putInt("BW_GOAL", 1);
        Preferences.putInt("BW_PUSHUPS", 20);
        Preferences.putInt("BW_WALLSIT", 30);
        Preferences.putInt("BW_PLANK", 30);
        main.setPage(4);
        Harness.idle();
        // The personal workout offer, opened as the Extras list opens it.
        main.pushFragments("4", ExtraDetailView.newInstance("personal_workout", main.getString(R.string.personalworkoutExtraShortName),
                main.getString(R.string.personalworkoutExtraDescription), R.drawable.icon_personal_trainer,
                R.drawable.image_personal_trainer, "2,99 €", false, 0, 0, "personal"), true, true, "ExtraDetailView", "");
        // The offer screen is pushed on tab 4 under the tag ExtraDetailView, and idle lets the
        // transaction complete.
        Harness.idle();
        ExtraDetailView offer = (ExtraDetailView) main.getSupportFragmentManager().findFragmentByTag("ExtraDetailView");
        // Pausing before the tap means the resume below runs the code that asks Play for the
        // purchase.
        controller.pause();
        offer.getView().findViewById(R.id.bExtraDetailViewBuy).performClick();

        // The buy button starts the picker with isSingleWorkout set, not a purchase flow.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertTrue(intent.getBooleanExtra("isSingleWorkout", false));
        WorkoutPickerActivity picker = Robolectric.buildActivity(WorkoutPickerActivity.class, intent).setup().get();
        // The first step picks the body card and continues; the same view id on the second step
        // picks the stored test, and the second continue ends the picker.
        picker.findViewById(R.id.cvWorkoutPickerBody).performClick();
        picker.findViewById(R.id.bWorkoutPickerContinue).performClick();
        picker.findViewById(R.id.cvWorkoutPickerBody).performClick(); // the stored test
        picker.findViewById(R.id.bWorkoutPickerContinue).performClick();
        assertTrue(picker.isFinishing());
        // The picker leaves both flags set for MainActivity to act on when it resumes.
        assertTrue(Preferences.getBoolean("BW_SINGLE_PURCHASE"));
        assertTrue(Preferences.getBoolean("SINGLE_PURCHASE_OK"));

        // Back in the app the purchase is asked of Play, which never answers here.
        controller.resume();
        // With no answer from Play, resuming clears the OK flag and writes no workout, so the
        // table stays empty.
        Harness.idle();
        assertFalse(Preferences.getBoolean("SINGLE_PURCHASE_OK"));
        assertEquals(0, new DBAdapter(main).getAllWorkouts().getCount());
    }
}

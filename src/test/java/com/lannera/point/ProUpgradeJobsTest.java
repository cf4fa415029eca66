/*
 * Drives the upgrade screen the way the free app opens it. MainActivity.showProDialog or
 * NewPromoActivity.start launches NewPromoActivity for a result, and each test builds that
 * activity from the captured intent. The test then clicks a plan, buy or the video button, and
 * hands the activity's result code and intent back to MainActivity through receiveResult.
 * Afterwards it reads Preferences and the static MainActivity.getVersionId, which is 0 when the
 * free version stays and 1 while a video reward runs. Stored subscription and video values are
 * passed through MainActivity.encodePassword and carry UTC timestamps from format, so startup can
 * judge them against the current clock.
 */
package com.lannera.point;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lannera.point.util.Preferences;
import com.lannera.point.util.SubscriptionHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The upgrade screen (NewPromoActivity) every free-version limit opens, its plans and its
 * rewarded video: without Play and without an ad nothing turns the free version into Pro.
 */
@RunWith(RobolectricTestRunner.class)
public class ProUpgradeJobsTest {

    /**
     * One day in milliseconds, 86,400,000. The long literal keeps products such as 80 * DAY, which
     * is 6,912,000,000, from overflowing int arithmetic.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * Each test begins with Harness.freshPreferences, because several tests store VIDEO or
     * subscription keys before starting MainActivity, and startup reads those keys.
     */
    @Before
    public void fresh() {
        Harness.freshPreferences();
    }

    @Test
    public void chosenPlanGoesToPlayAndUnlocksNothingUnpaid() {
        MainActivity main = Harness.startMain();
        // The screen is started for a result with request code 2. receiveResult below finds that
        // same request again by its intent.
        main.showProDialog(12);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(2, started.requestCode);
        NewPromoActivity promo = Robolectric.buildActivity(NewPromoActivity.class, started.intent).setup().get();
        assertEquals(View.VISIBLE, promo.findViewById(R.id.tvPromoPercent2).getVisibility()); // 6 months preselected
        assertEquals(View.VISIBLE, promo.findViewById(R.id.bPromoVideo).getVisibility());

        // Choosing the first plan and pressing buy finishes the screen with result code 11111,
        // although nothing has been bought through Play.
        promo.findViewById(R.id.llPromoSub1).performClick();
        promo.findViewById(R.id.bPromoBuy).performClick();
        assertTrue(promo.isFinishing());
        assertEquals(11111, shadowOf(promo).getResultCode());

        // Handing the result back to MainActivity sets PREVENT_SYNC, yet it records no order JSON,
        // no expiry and no Pro version.
        shadowOf(main).receiveResult(started.intent, 11111, shadowOf(promo).getResultIntent());
        Harness.idle();
        assertTrue(Preferences.getBoolean("PREVENT_SYNC"));
        assertEquals(0, MainActivity.getVersionId());
        assertEquals("", Preferences.getString("ORIGINAL_JSON"));
        assertEquals("", Preferences.getString("SUBSCRIPTION_VALID_UNTIL"));
    }

    @Test
    public void planPricesWithThousandsAndDecimalCommaAreShown() {
        MainActivity main = Harness.startMain();
        // The third to fifth entries are plan prices written with a dot for thousands and a comma
        // for decimals. The screen must drop both the dot and the ,00 to show 1200 €.
        SubscriptionHelper.getInstance(main).setPrices(new ArrayList<>(Arrays.asList("11", "12", "1.200,00 €", "2.100,00 €", "3.600,00 €")));
        main.showProDialog(12);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        NewPromoActivity promo = Robolectric.buildActivity(NewPromoActivity.class, intent).setup().get();
        assertEquals("1200 €", ((TextView) promo.findViewById(R.id.tvPromoSub1_3)).getText().toString());
        // Here the monthly figure is a third of the total: 1200 / 3 = 400. It is written with no
        // space before the euro sign, unlike the total.
        assertEquals("400€/" + promo.getString(R.string.Month), ((TextView) promo.findViewById(R.id.tvPromoSub1_4)).getText().toString());
        assertEquals("- 12%", ((TextView) promo.findViewById(R.id.tvPromoPercent2)).getText().toString());
    }

    @Test
    public void featureCaptionSurvivesARebuiltScreen() {
        MainActivity main = Harness.startMain();
        main.showProDialog(12);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        // recreate destroys and rebuilds the activity as a configuration change would. Idling
        // afterwards lets the rebuilt page container add its pages before they are read.
        ActivityController<NewPromoActivity> promo = Robolectric.buildActivity(NewPromoActivity.class, intent).setup();
        promo.recreate();
        Harness.idle();
        ViewGroup pages = promo.get().findViewById(R.id.vpPromo);
        // Requiring at least one child keeps the loop below from passing when no page was built at
        // all.
        assertTrue(pages.getChildCount() > 0);
        for (int i = 0; i < pages.getChildCount(); i++) {
            assertNotEquals("", ((TextView) pages.getChildAt(i).findViewById(R.id.tvPromoFeatureText)).getText().toString());
        }
    }

    @Test
    public void storedSubscriptionPlayDoesNotConfirmIsDropped() {
        // The subscription is stored as bought ten days ago and valid for eighty more, with an
        // empty order JSON. Since Play confirms none of it, startup clears ORIGINAL_JSON and stays
        // at version 0.
        Preferences.putString("ORIGINAL_JSON", MainActivity.encodePassword("{}"));
        Preferences.putString("SUBSCRIPTION_TYPE", MainActivity.encodePassword("Premium"));
        Preferences.putString("SUBSCRIPTION_PURCHASED_AT", MainActivity.encodePassword(format(-10 * DAY)));
        Preferences.putString("SUBSCRIPTION_VALID_UNTIL", MainActivity.encodePassword(format(80 * DAY)));
        Harness.startMain();
        assertEquals(0, MainActivity.getVersionId());
        assertEquals("", Preferences.getString("ORIGINAL_JSON"));
    }

    @Test
    public void rewardedVideoIsNeverServedSoNoProTime() {
        MainActivity main = Harness.startMain();
        main.showProDialog(7);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        NewPromoActivity promo = Robolectric.buildActivity(NewPromoActivity.class, started.intent).setup().get();
        // The video button opens an offer dialog. Accepting it finishes the screen with result
        // code 1212, but no ad is shown, so no reward time is stored.
        promo.findViewById(R.id.bPromoVideo).performClick();
        AlertDialog offer = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Harness.idle();
        assertEquals(1212, shadowOf(promo).getResultCode());

        // Starts recorded so far are discarded, so the null check at the end sees only activities
        // that MainActivity starts while handling 1212.
        shadowOf(main).clearNextStartedActivities();
        shadowOf(main).receiveResult(started.intent, 1212, shadowOf(promo).getResultIntent());
        Harness.idle();
        assertEquals("", Preferences.getString("VIDEO"));
        assertEquals(0, MainActivity.getVersionId());
        assertNull(shadowOf(main).getNextStartedActivity()); // no restart into Pro
    }

    @Test
    public void videoIsNotOfferedForAGeneratedWorkout() {
        MainActivity main = Harness.startMain();
        // When the screen is opened with the WORKOUT source, the video button is hidden.
        NewPromoActivity.start(main, "WORKOUT", 2, 0);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        NewPromoActivity promo = Robolectric.buildActivity(NewPromoActivity.class, intent).setup().get();
        assertEquals(View.GONE, promo.findViewById(R.id.bPromoVideo).getVisibility());
    }

    @Test
    public void videoRewardLastsUntilItsTime() {
        // A reward ending one hour from now makes startup report version 1. After fresh
        // preferences, a reward that ended a minute ago is removed from VIDEO and the version
        // falls back to 0.
        Preferences.putString("VIDEO", MainActivity.encodePassword(format(60 * 60 * 1000L)));
        Harness.startMain();
        assertEquals(1, MainActivity.getVersionId());

        Harness.freshPreferences();
        Preferences.putString("VIDEO", MainActivity.encodePassword(format(-60 * 1000L)));
        Harness.startMain();
        assertEquals(0, MainActivity.getVersionId());
        assertEquals("", Preferences.getString("VIDEO"));
    }

    /**
     * Formats now plus offset milliseconds as UTC text in yyyy-MM-dd HH:mm:ss form. A negative
     * offset gives a past moment; for example, -60,000 gives one minute ago.
     */
    private static String format(long offset) {
        SimpleDateFormat syncDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        syncDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return syncDateFormat.format(new Date(System.currentTimeMillis() + offset));
    }
}

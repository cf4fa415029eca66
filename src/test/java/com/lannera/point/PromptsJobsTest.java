/*
 * Checks what the free app puts on top of its screens: the ad banner after tab changes and resume,
 * the TapTargetView tutorial tips and the rating dialog triggered by visits to Logs. Tips are
 * found by scanning the window decor view's direct children. Rating dialogs are picked out of
 * Robolectric's list of every dialog shown so far. The main looper is advanced by hand so that tip
 * dismiss animations finish before the preference flags are read.
 */
package com.lannera.point;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.getkeepsafe.taptargetview.TapTargetView;
import com.lannera.point.util.Preferences;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * What the free app puts in front of the user: the ad banner, the tutorial tips and the rating prompt.
 */
@RunWith(RobolectricTestRunner.class)
public class PromptsJobsTest {

    @Before
    public void fresh() {
        Harness.freshPreferences();
    }

    @Test
    public void bannerHidesWhenNoAdIsServed() {
        ActivityController<MainActivity> controller = Harness.startMainController();
        MainActivity main = controller.get();
        View banner = main.findViewById(R.id.adView);

        // A tab change shows the banner's place in the free version; the next load finds no ad and hides it.
        main.findViewById(R.id.tab_bodyStats).performClick();
        Harness.idle();
        assertEquals(View.VISIBLE, banner.getVisibility());
        controller.pause().resume();
        Harness.idle();
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void workoutsTabShowsItsTipsOnce() {
        MainActivity main = Harness.startMain();
        // A saved workout exists before the tab opens. The number of tips already on screen is
        // taken first, so the later asserts count only the tips this tab adds.
        new DBAdapter(main).insertWorkoutWoRow("Push day", "", -1, null, null, true, false);
        int shown = tips(main).size();                      // the exercises tab's own tip
        main.findViewById(R.id.tab_workout).performClick();
        Harness.idle();
        assertEquals(shown + 1, tips(main).size());

        // dismiss(false) closes the newest tip. The two-second idle lets its animation end, after
        // which TUT_WORKOUTS_SHOWN is set and the follow-up tip is attached, so the total stays
        // the same.
        last(main).dismiss(false);
        idleAnimations();
        assertTrue(Preferences.getBoolean("TUT_WORKOUTS_SHOWN"));
        assertEquals(shown + 1, tips(main).size());         // the workout info tip follows
        last(main).dismiss(false);
        idleAnimations();
        assertTrue(Preferences.getBoolean("TUT_WORKOUTS_SHOWN2"));

        // With both flags set, leaving the tab and coming back adds no tip, and the dismissed tips
        // are gone from the decor view, so the count returns to the baseline.
        main.findViewById(R.id.tab_exercises).performClick();
        main.findViewById(R.id.tab_workout).performClick();
        idleAnimations();
        assertEquals(shown, tips(main).size());
    }

    @Test
    public void fifthVisitToTheLogsAsksForARating() {
        MainActivity main = Harness.startMain();
        // No rating dialog exists before any of the five Logs round trips. One appears only after
        // the fifth.
        for (int i = 0; i < 5; i++) {
            assertEquals(0, rateDialogs().size());
            main.findViewById(R.id.tab_logs).performClick();
            Harness.idle();
            main.findViewById(R.id.tab_exercises).performClick();
            Harness.idle();
        }
        AlertDialog rate = rateDialogs().get(0);
        // Accepting opens the store listing. The later five visits raise RATE_OPEN_LOGS_COUNT to
        // 10, and the list still holds one rating dialog, because rateDialogs counts dialogs shown
        // at any time, not only those open now.
        rate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Harness.idle();
        assertEquals("market://details?id=com.pro.fitness.point", shadowOf(main).getNextStartedActivity().getDataString());

        // Once rated, the tenth visit asks no more.
        for (int i = 0; i < 5; i++) {
            main.findViewById(R.id.tab_logs).performClick();
            Harness.idle();
            main.findViewById(R.id.tab_exercises).performClick();
            Harness.idle();
        }
        assertEquals(10, Preferences.getInt("RATE_OPEN_LOGS_COUNT", 0));
        assertEquals(1, rateDialogs().size());
    }

    /** AppRater's dialogs shown so far. */
    private static List<AlertDialog> rateDialogs() {
        // Filters Robolectric's cumulative list of shown dialogs, keeping only AlertDialogs whose
        // title starts with Rate, so other alerts are ignored.
        List<AlertDialog> shown = new ArrayList<>();
        for (Dialog d : ShadowAlertDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && String.valueOf(shadowOf((AlertDialog) d).getTitle()).startsWith("Rate")) shown.add((AlertDialog) d);
        }
        return shown;
    }

    private static List<TapTargetView> tips(MainActivity main) {
        List<TapTargetView> tips = new ArrayList<>();
        // Only the decor view's direct children are checked; a tip nested deeper would not be
        // counted.
        ViewGroup decor = (ViewGroup) main.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof TapTargetView) tips.add((TapTargetView) decor.getChildAt(i));
        }
        return tips;
    }

    private static TapTargetView last(MainActivity main) {
        // Returns the most recently attached tip. With none on screen, get(-1) throws
        // IndexOutOfBoundsException.
        List<TapTargetView> tips = tips(main);
        return tips.get(tips.size() - 1);
    }

    private static void idleAnimations() {
        // Moves the paused main looper's clock two seconds ahead and runs every message due in
        // that span, which covers the tip animations these tests wait on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }
}

/*
 * Drives the bodyweight fitness test through its pager pages as a user would, tapping buttons and
 * answering input dialogs, then checks the preferences and workout rows that result. openTest
 * starts the activity from MainActivity, and page, tap, type and dialogAnswer then act on whatever
 * page the ViewPager shows at that moment, so each step relies on the tap before it having moved
 * the pager. The purchasedAt field, written by subscribedSince, ties the expected next
 * free-workout date to the subscription the test stored. Each test starts from
 * Harness.freshPreferences.
 */
package com.lannera.point.body;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lannera.point.BodyTestActivity;
import com.lannera.point.DBAdapter;
import com.lannera.point.Harness;
import com.lannera.point.MainActivity;
import com.lannera.point.NewPromoActivity;
import com.lannera.point.R;
import com.lannera.point.util.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/**
 * The bodyweight fitness test (BodyTestActivity) and the workout BodyGenerator builds from it.
 */
@RunWith(RobolectricTestRunner.class)
public class BodyTestJobsTest {

    /**
     * Milliseconds in a day, 86,400,000; the 24L makes every product a long, so 90 * DAY
     * (7,776,000,000) does not overflow int.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    @Before
    public void fresh() {
        Harness.freshPreferences();
    }

    @Test
    public void subscriberTakesTheTestAndGetsTheWorkout() throws Exception {
        MainActivity main = Harness.startMain();
        // Purchased one day ago, with the free workout stored for the purchase moment itself, so
        // one is already due.
        subscribedSince(-DAY);
        BodyTestActivity test = takeTest(main);

        // The expected values trace back to takeTest: 25 typed for push-ups, 40 seconds idled on
        // each timer page, the second goal card giving 1, and "Alex" in the first details row.
        assertEquals(25, Preferences.getInt("BW_PUSHUPS", -1));
        assertEquals(40, Preferences.getInt("BW_WALLSIT", -1));
        assertEquals(40, Preferences.getInt("BW_PLANK", -1));
        assertEquals(1, Preferences.getInt("BW_GOAL", -1));
        assertEquals("Alex", Preferences.getString("BW_NAME"));
        DBAdapter myDBAdapter = new DBAdapter(main);
        // Polls through Harness.settle until a workout row exists and the activity is finishing,
        // since both can come after takeTest returns.
        Harness.settle(10000, () -> myDBAdapter.getAllWorkouts().getCount() > 0 && test.isFinishing());
        Cursor workouts = myDBAdapter.getAllWorkouts();
        assertEquals(1, workouts.getCount());
        workouts.moveToFirst();
        // Column 2 of a workout row is read as its name; getAllWorkoutsExercises takes that name
        // already wrapped in single quotes.
        String name = workouts.getString(2);
        assertTrue(name.startsWith(main.getString(R.string.personalworkoutExtraShortName)));
        assertTrue(myDBAdapter.getAllWorkoutsExercises("'" + name + "'").getCount() > 0);
        assertTrue(test.isFinishing());
        // The next free workout is 28 days after the one just used.
        assertEquals(1L, Preferences.getLong("PW_DATE_STATE"));
        // PW_DATE_STATE goes from 0 to 1 and NEXT_PW_DATE from purchasedAt to purchasedAt plus
        // 2,419,200,000 ms.
        assertEquals(format(new Date(purchasedAt.getTime() + 28 * DAY)), Preferences.getString("NEXT_PW_DATE"));
    }

    @Test
    public void withoutSubscriptionTheTestEndsAtThePromo() throws Exception {
        MainActivity main = Harness.startMain();
        BodyTestActivity test = takeTest(main);
        // With no subscription stored, the last tap only records a start of NewPromoActivity on
        // the test activity's shadow, read back here.
        Intent promo = shadowOf(test).getNextStartedActivity();
        assertEquals(NewPromoActivity.class.getName(), promo.getComponent().getClassName());
        assertEquals("WORKOUT", promo.getStringExtra("where"));
        assertEquals(0, new DBAdapter(main).getAllWorkouts().getCount());
    }

    /** Sync finds, updates and deletes a workout's rows by their uuid: each row needs its own. */
    @Test
    public void twoBodyWorkoutsHaveTheirOwnRows() throws Exception {
        MainActivity main = Harness.startMain();
        // generatePersonalWorkout is called directly, skipping the test screens; only the goal is
        // set beforehand.
        Preferences.putInt("BW_GOAL", 0);
        new BodyGenerator(main).generatePersonalWorkout();
        Thread.sleep(1100); // the workout's name carries the second
        new BodyGenerator(main).generatePersonalWorkout();

        DBAdapter myDBAdapter = new DBAdapter(main);
        Cursor workouts = myDBAdapter.getAllWorkouts();
        assertEquals(2, workouts.getCount());
        Set<String> uuids = new HashSet<>();
        int rows = 0;
        for (workouts.moveToFirst(); !workouts.isAfterLast(); workouts.moveToNext()) {
            Cursor items = myDBAdapter.getAllWorkoutsExercises("'" + workouts.getString(2) + "'");
            for (items.moveToFirst(); !items.isAfterLast(); items.moveToNext()) {
                // Column 18 of each exercise row is read as its uuid; the HashSet drops repeats,
                // so rows equals its size only if no uuid occurs twice across both workouts.
                uuids.add(items.getString(18));
                rows++;
            }
        }
        // At least two rows, so the uniqueness check compares something.
        assertTrue(rows > 1);
        assertEquals(rows, uuids.size());
    }

    /** OK on the age or the push-up count with nothing typed leaves it to be asked again. */
    @Test
    public void emptyAnswersAreAskedAgain() {
        MainActivity main = Harness.startMain();
        BodyTestActivity test = openTest(main);
        tap(page(test), R.id.bBody1Continue);
        View details = page(test);
        // The empty answer must leave the age row able to open its dialog again for the "30" that
        // follows.
        type(details, R.id.rlFragment2Row3, "");
        type(details, R.id.rlFragment2Row3, "30");
        tap(details, R.id.bBody2Continue);
        assertEquals(30, Preferences.getInt("BW_AGE", -1));
        chooseGoal(test);

        View pushUps = page(test);
        tap(pushUps, R.id.bBody4Continue);
        // An empty push-up count stores nothing, so getInt falls back to its default of -1.
        dialogAnswer("");
        assertEquals(-1, Preferences.getInt("BW_PUSHUPS", -1));
        tap(pushUps, R.id.bBody4Continue);
        dialogAnswer("25");
        assertEquals(25, Preferences.getInt("BW_PUSHUPS", -1));
    }

    /**
     * Set by subscribedSince; read by the first test to build the expected next date.
     */
    private Date purchasedAt;

    /** What a bought subscription leaves in the preferences (set by the test only). */
    private void subscribedSince(long offset) {
        // Integer division then multiplication drops the milliseconds, e.g. 1,700,000,000,123
        // becomes 1,700,000,000,000, so the Date matches its second-precision formatted string.
        purchasedAt = new Date((System.currentTimeMillis() + offset) / 1000 * 1000);
        // The subscription entries go through MainActivity.encodePassword, while NEXT_PW_DATE
        // below is stored as plain text.
        Preferences.putString("SUBSCRIPTION_PURCHASED_AT", MainActivity.encodePassword(format(purchasedAt)));
        Preferences.putString("SUBSCRIPTION_VALID_UNTIL", MainActivity.encodePassword(format(new Date(purchasedAt.getTime() + 90 * DAY))));
        Preferences.putString("SUBSCRIPTION_TYPE", MainActivity.encodePassword("Premium"));
        // State 0 with the next date at the purchase moment: the first free workout.
        Preferences.putLong("PW_DATE_STATE", 0);
        Preferences.putString("NEXT_PW_DATE", format(purchasedAt));
    }

    private static String format(Date date) {
        // UTC keeps the expected strings the same whatever the machine's time zone.
        SimpleDateFormat syncDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        syncDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return syncDateFormat.format(date);
    }

    private static BodyTestActivity openTest(MainActivity main) {
        BodyTestActivity.start(main);
        // The start is only recorded on MainActivity's shadow, so the test builds the activity
        // itself from that intent; setup() takes it through create, start and resume.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        BodyTestActivity test = Robolectric.buildActivity(BodyTestActivity.class, intent).setup().get();
        return test;
    }

    /** The second goal, then on past the page after it. */
    private static void chooseGoal(BodyTestActivity test) {
        View goal = page(test);
        // The second goal card, which the first test expects to store BW_GOAL 1.
        tap(goal, R.id.cvFrag3Card2);
        // The same id as on the details page is fine, since tap looks it up only inside the page
        // view it is given.
        tap(goal, R.id.bBody2Continue);
        tap(page(test), R.id.bBody1Continue);
    }

    /** Every page of the test as the user goes through it, up to the last page's button. */
    private static BodyTestActivity takeTest(MainActivity main) {
        BodyTestActivity test = openTest(main);

        tap(page(test), R.id.bBody1Continue);
        View details = page(test);
        // Row 1 is read back as BW_NAME and row 3 as BW_AGE; row 2 is left as it is.
        type(details, R.id.rlFragment2Row1, "Alex");
        type(details, R.id.rlFragment2Row3, "30");
        type(details, R.id.rlFragment2Row4, "180");
        type(details, R.id.rlFragment2Row5, "80");
        tap(details, R.id.bBody2Continue);
        chooseGoal(test);

        View pushUps = page(test);
        // The first tap opens the push-up count dialog; once it is answered, the second tap moves
        // on.
        tap(pushUps, R.id.bBody4Continue);
        dialogAnswer("25");
        tap(pushUps, R.id.bBody4Continue);
        for (int i = 0; i < 2; i++) { // wall sit, plank
            View timed = page(test);
            tap(timed, R.id.bImageTimer);
            // Forty seconds of main-looper time pass between starting and stopping the timer,
            // giving the 40 expected in BW_WALLSIT and BW_PLANK.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
            tap(timed, R.id.bTextTimer);
            tap(timed, R.id.bBody4Continue);
        }
        // The last page's button: it leads to the workout for a subscriber, to the promo
        // otherwise.
        tap(page(test), R.id.bBody1Continue);
        return test;
    }

    private static View page(BodyTestActivity test) {
        ViewPager pager = test.findViewById(R.id.vpBodyPager);
        // For a position it already holds, FragmentStatePagerAdapter.instantiateItem returns that
        // existing fragment, so this gets the page on screen.
        Fragment fragment = (Fragment) ((FragmentStatePagerAdapter) pager.getAdapter()).instantiateItem(pager, pager.getCurrentItem());
        return fragment.getView();
    }

    private static void tap(View page, int id) {
        page.findViewById(id).performClick();
        // Runs queued main-thread work, such as a shown dialog or a page change, before the next
        // step looks for it.
        Harness.idle();
    }

    private static void type(View page, int row, String value) {
        tap(page, row);
        dialogAnswer(value);
    }

    private static void dialogAnswer(String value) {
        // The most recently shown dialog; its view's first child is expected to be the EditText,
        // and any other layout throws ClassCastException.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) ((LinearLayout) shadowOf(dialog).getView()).getChildAt(0)).setText(value);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Harness.idle();
    }
}

/*
 * Reaches each Settings row as a user would. The test switches MainActivity to page 4, clicks row
 * 1 of the More list and fetches the Settings fragment by tag. It then clicks a row's
 * clickable_view and checks the preference, dialog, journal entry or started intent that follows.
 * Rows are built fresh from the list adapter rather than taken from the screen, so the clicks
 * reach whatever listeners the adapter attaches. Outcomes are read from Preferences, the newest
 * journal row in the database, Robolectric's shadow dialogs and the activity's queue of started
 * intents. MainActivity's static version id decides which rows are Pro-only, and it is reset after
 * every test.
 */
package com.lannera.point;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;

import com.lannera.point.units_dialog.UnitsDialog;
import com.lannera.point.util.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The Settings screen of the More tab, row by row, as the user reaches it: More → Settings.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    private MainActivity main;

    /**
     * Every test gets fresh preferences and its own started MainActivity. The main field is shared
     * by all helpers below.
     */
    @Before
    public void start() throws InterruptedException {
        Harness.freshPreferences();
        main = Harness.startMain();
    }

    /**
     * setVersionId is static and outlives the activity, so version 1 set by one test would
     * otherwise unlock Pro rows in the tests after it.
     */
    @After
    public void free() {
        MainActivity.setVersionId(0);
    }

    private Settings openSettings() {
        // Page 4 is the More tab. Its fragment's root view is the ListView whose second row opens
        // Settings.
        main.setPage(4);
        Harness.idle();
        ListView more = (ListView) main.getSupportFragmentManager().findFragmentByTag("More").getView();
        // getView with a null convertView inflates a new row from the adapter. The click therefore
        // reaches the adapter's listener without the list ever being laid out.
        more.getAdapter().getView(1, null, more).findViewById(R.id.clickable_view).performClick();
        Harness.idle();
        return (Settings) main.getSupportFragmentManager().findFragmentByTag("SettingsFragment");
    }

    /** The row of the Settings list at position (the rows' index constants are their positions). */
    private View row(Settings settings, int position) {
        ListView list = settings.getView().findViewById(R.id.lvSettings);
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Returns the clicked row itself, because some handlers rewrite that same view's text or
     * switch, and tests read it afterwards.
     */
    private View tap(Settings settings, int position) {
        View row = row(settings, position);
        row.findViewById(R.id.clickable_view).performClick();
        Harness.idle();
        return row;
    }

    /**
     * Depth-first search in child order. It returns the view itself when it matches, otherwise the
     * first matching descendant, or null when none matches.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private Intent nextStarted() {
        return shadowOf(main).getNextStartedActivity();
    }

    // Redeem code
    @Test
    public void redeemCodeIsRefusedAndProStaysOff() {
        // An unknown code such as ab12c brings up a Code invalid! message, leaves SPAIN empty and
        // keeps the version at 0.
        tap(openSettings(), Settings.REDEEM);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText("ab12c");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Harness.idle();

        assertEquals("Code invalid!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("", Preferences.getString("SPAIN", ""));
        assertEquals(0, MainActivity.getVersionId());
    }

    // Units (the screen; ConvertTaskTest converts)
    @Test
    public void unitsScreenStoresPounds() {
        // Row 0 of the Units list is weight, and its cbUnits3 box selects pounds.
        tap(openSettings(), Settings.UNITS);
        Units units = (Units) main.getSupportFragmentManager().findFragmentByTag("Units");
        ListView list = (ListView) units.getView();
        View weight = list.getAdapter().getView(0, null, list);
        ((CheckBox) weight.findViewById(R.id.cbUnits3)).performClick();
        Harness.idle();

        // Each default is the opposite of the expected value, so an assert fails if the key was
        // never written. LB must be stored true, and KG and ST stored false.
        assertTrue(Preferences.getBoolean("UNITS_WEIGHT_LB", false));
        assertFalse(Preferences.getBoolean("UNITS_WEIGHT_KG", true));
        assertFalse(Preferences.getBoolean("UNITS_WEIGHT_ST", true));
    }

    // Units (the dialog at start)
    @Test
    public void unitsDialogStoresMilesAndRunsTheConversion() throws InterruptedException {
        // UPGRADED_TO_14 is set before the start-up units dialog. The test expects it to be false
        // once the conversion has run.
        Preferences.putBoolean("UPGRADED_TO_14", true);
        UnitsDialog.newInstance(main, false).showUnitsConvertDialog();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.lvUnitsListView);
        // Row 1 is distance, and its cbUnits3 box selects miles. Continue, then the confirm
        // dialog's positive button, start the conversion.
        View distance = list.getAdapter().getView(1, null, list);
        ((CheckBox) distance.findViewById(R.id.cbUnits3)).performClick();
        dialog.findViewById(R.id.bUnitsContinue).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Harness.settle waits, with 10000 as its limit, until the journal's newest entry carries
        // the miles setting, and only then are the preferences checked.
        Harness.settle(10000, () -> lastJournal(main).contains("\"distance\":\"mi\""));

        assertFalse(Preferences.getBoolean("UNITS_DISTANCE_KM", true));
        assertFalse(Preferences.getBoolean("UPGRADED_TO_14", true));
        assertFalse(dialog.isShowing());
    }

    private static String lastJournal(MainActivity main) {
        DBAdapter myDBAdapter = new DBAdapter(main);
        // The highest journal_id is the newest entry. An empty journal gives an empty string
        // instead of throwing, and the cursor and adapter are both closed before returning.
        Cursor c = myDBAdapter.open().rawQuery("SELECT journal_value FROM journal ORDER BY journal_id DESC LIMIT 1", null);
        String value = c.moveToFirst() ? c.getString(0) : "";
        c.close();
        myDBAdapter.close();
        return value;
    }

    private void tapWorkoutSetting(int position) {
        // Workout settings open as their own fragment with its own ListView. The tests below use
        // position 0 for auto countdown, 1 for rest time and 3 for calorie counting.
        ListView list = (ListView) main.getSupportFragmentManager().findFragmentByTag("WorkoutSettingsFragment").getView();
        list.getAdapter().getView(position, null, list).findViewById(R.id.clickable_view).performClick();
        Harness.idle();
    }

    // Workout settings
    @Test
    public void workoutSettingsStoreTheRestTimePerItem() {
        tap(openSettings(), Settings.WORKOUT);
        tapWorkoutSetting(1);

        assertTrue(Preferences.getBoolean("BREAK_TIME", false));
    }

    @Test
    public void workoutSettingsAutoCountdownIsProOnly() {
        tap(openSettings(), Settings.WORKOUT);
        // In the free version, the auto countdown row leaves AUTO_COUNTDOWN off and opens the
        // upgrade screen instead.
        tapWorkoutSetting(0);

        assertFalse(Preferences.getBoolean("AUTO_COUNTDOWN", false));
        assertEquals(NewPromoActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void countingCaloriesAsksForTheBodyWeightFirstInPoundsAndStoresKg() {
        // Only pounds is selected for weight, so the body-weight dialog hints Lb and the entry is
        // converted before it is stored.
        Preferences.putBoolean("UNITS_WEIGHT_KG", false);
        Preferences.putBoolean("UNITS_WEIGHT_ST", false);
        Preferences.putBoolean("UNITS_WEIGHT_LB", true);
        tap(openSettings(), Settings.WORKOUT);
        tapWorkoutSetting(3);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText weight = find(dialog.getWindow().getDecorView(), EditText.class);
        assertEquals(main.getString(R.string.Lb), weight.getHint().toString());
        // 176 lb × 0.4536 ≈ 79.83 kg. That value must reach both LAST_WEIGHT and the tracker's
        // user_weight, within 0.001.
        weight.setText("176");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Harness.idle();

        assertTrue(Preferences.getBoolean("COUNT_CALORIES", false));
        assertEquals(79.832f, Preferences.getFloat("LAST_WEIGHT"), 0.001f);
        DBAdapter myDBAdapter = new DBAdapter(main);
        Cursor c = myDBAdapter.open().rawQuery("SELECT user_weight FROM tracker", null);
        assertTrue(c.moveToFirst());
        assertEquals(79.832f, c.getFloat(0), 0.001f);
        c.close();
        myDBAdapter.close();
        // Turning calories on is also journaled for sync as calories true.
        assertTrue(lastJournal(main).contains("\"calories\":\"true\""));
    }

    @Test
    public void countingCaloriesWithoutAWeightLeavesTheSwitchOff() {
        tap(openSettings(), Settings.WORKOUT);
        ListView list = (ListView) main.getSupportFragmentManager().findFragmentByTag("WorkoutSettingsFragment").getView();
        // The same row view that is clicked is checked afterwards, so its switch shows what the
        // handler set.
        View row = list.getAdapter().getView(3, null, list);
        row.findViewById(R.id.clickable_view).performClick();
        Harness.idle();
        // Confirming with the weight field left empty keeps COUNT_CALORIES false and the switch
        // unchecked.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Harness.idle();

        assertFalse(Preferences.getBoolean("COUNT_CALORIES", false));
        assertFalse(((CompoundButton) row.findViewById(R.id.switch_view)).isChecked());
    }

    // Dark theme, language, week start, keep screen on
    @Test
    public void darkThemeIsProOnly() {
        // In the free version, dark theme is refused and the upgrade screen opens instead.
        tap(openSettings(), Settings.DARK_THEME);

        assertFalse(Preferences.getBoolean("DARK_THEME", false));
        assertEquals(NewPromoActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void darkThemeForProRestartsTheApp() {
        // With version 1 the theme is switched on. The main looper is run 300 ms ahead before the
        // queued SplashActivity restart is read.
        MainActivity.setVersionId(1);
        tap(openSettings(), Settings.DARK_THEME);
        org.robolectric.shadows.ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);

        assertTrue(Preferences.getBoolean("DARK_THEME", false));
        assertEquals(SplashActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void languageChangeIsJournaledAndRestarts() throws InterruptedException {
        tap(openSettings(), Settings.LANGUAGE);
        // The language choices are the ListView inside the dialog. Position 0 selects en, which is
        // stored in LANGUAGE and journaled as the user's locale.
        ListView languages = find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), ListView.class);
        Harness.click(languages, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits until an activity start is queued; the restart must be SplashActivity.
        Harness.settle(10000, () -> shadowOf(main).peekNextStartedActivity() != null);

        assertEquals("en", Preferences.getString("LANGUAGE", ""));
        assertEquals("{\"type\":\"user\",\"object\":{\"locale\":\"en\"}}", lastJournal(main));
        assertEquals(SplashActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void weekStartOnSundayIsStoredAndSynced() {
        // One tap flips MONDAY_FIRST from its default to false, journals first_weekday as false
        // and relabels the same row with the short Sunday name.
        View row = tap(openSettings(), Settings.START_DAY);

        assertFalse(Preferences.getBoolean("MONDAY_FIRST", true));
        assertTrue(lastJournal(main).contains("\"first_weekday\":\"false\""));
        assertEquals(main.getString(R.string.SettingsWeekStart) + ": " + main.getString(R.string.SundayShort),
                ((android.widget.TextView) row.findViewById(R.id.tvSettingsMainText)).getText().toString());
    }

    @Test
    public void keepScreenOnHoldsTheWakeLock() {
        tap(openSettings(), Settings.SCREEN_ALWAYS_ON);

        assertTrue(Preferences.getBoolean("SCREEN_ALWAYS_ON", false));
        // Turning the setting on also acquires MainActivity's static wake lock.
        assertTrue(MainActivity.wakeLock.isHeld());
    }

    // Google Fit
    @Test
    public void googleFitAsksForPermissionAndStoresTheAnswer() {
        Settings settings = openSettings();
        tap(settings, Settings.FIT);
        // Enabling Google Fit first asks for permission with request code 1331, and an OK result
        // stores FIT_ENABLED true. A second tap turns it off again.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(1331, request.requestCode);
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertTrue(Preferences.getBoolean("FIT_ENABLED", false));

        tap(settings, Settings.FIT);
        assertFalse(Preferences.getBoolean("FIT_ENABLED", true));
    }

    // Backup to Google Drive or Dropbox
    @Test
    public void backupToDriveHandsOverToGoogleSignIn() {
        tap(openSettings(), Settings.GOOGLE_DRIVE_BACKUP);
        // LOGGED_IN is read with true as the default, so reading false proves the key is stored as
        // false before a provider is chosen.
        assertFalse(Preferences.getBoolean("LOGGED_IN", true));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The chooser's backup_drive entry starts Google sign-in for a result with request code
        // 1441.
        dialog.findViewById(R.id.backup_drive).performClick();
        Harness.idle();

        assertEquals(1441, shadowOf(main).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void backupToDropboxHandsOverToDropboxLogin() {
        tap(openSettings(), Settings.GOOGLE_DRIVE_BACKUP);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.backup_dbox).performClick();
        Harness.idle();

        // Dropbox login is a started activity from the Dropbox SDK, matched by its class name.
        assertEquals("com.dropbox.core.android.AuthActivity", nextStarted().getComponent().getClassName());
    }

    // Restore
    @Test
    public void restoreFromDriveHandsOverToGoogleSignIn() {
        tap(openSettings(), Settings.GOOGLE_DRIVE_RESTORE);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Restore reuses the backup chooser, with the driveRestore text on its Drive entry. It
        // also goes to sign-in with 1441.
        assertEquals(main.getString(R.string.driveRestore), ((android.widget.TextView) dialog.findViewById(R.id.backup_drive)).getText().toString());
        dialog.findViewById(R.id.backup_drive).performClick();
        Harness.idle();

        assertFalse(Preferences.getBoolean("LOGGED_IN", true));
        assertEquals(1441, shadowOf(main).getNextStartedActivityForResult().requestCode);
    }

    // Help, contact, social pages, subscription, rating, version
    @Test
    public void helpContactSocialSubscriptionAndRateRowsOpenTheirPages() {
        Settings settings = openSettings();
        // Each tap queues intents that nextStarted reads right after, so every check has to follow
        // its own tap.
        tap(settings, Settings.HELP_WEB);
        assertEquals("http://www.vendor.example", nextStarted().getDataString());

        tap(settings, Settings.CONTACT);
        Intent mail = nextStarted();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support_android@vendor.example", mail.getDataString());
        // The mail subject begins with the app name and the same version that the Version row
        // shows.
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Fitness Point Std Ver. 3.7.1"));

        tap(settings, Settings.FACEBOOK);
        assertEquals("https://www.facebook.com/VendorPage", nextStarted().getDataString());
        tap(settings, Settings.TWITTER);
        assertEquals("https://www.twitter.com/VendorPage", nextStarted().getDataString());

        // The subscription row starts two browser intents. Both are read here, so the rating row's
        // intent is the next one read.
        tap(settings, Settings.SUB);
        // Started intents come back latest first.
        assertEquals("https://play.google.com/store/account/subscriptions", nextStarted().getDataString());
        assertTrue(nextStarted().getDataString().startsWith("https://play.google.com/store/account?"));

        tap(settings, Settings.RATE_APP);
        assertEquals("market://details?id=com.std.fitness.point", nextStarted().getDataString());

        // The Version row is read without clicking, from its tvSettingsVer text.
        View version = row(settings, Settings.VERSION);
        assertEquals("3.7.1", ((android.widget.TextView) version.findViewById(R.id.tvSettingsVer)).getText().toString());
    }
}

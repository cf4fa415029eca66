/*
 * Launches the app from its launcher intent under Robolectric, after Harness.freshPreferences
 * clears stored settings, and checks the path a first-time user takes. The splash activity must
 * show the login fragment without starting anything. Tapping skip must start MainActivity, count
 * one login and set DB_INIT, and the main screen's exercise list must match the exercise rows in
 * the database. A last test walks the five bottom tabs and checks which root fragment each one
 * shows.
 */
package com.lannera.point;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.lannera.point.loginscreen.LoginScreenFragment;
import com.lannera.point.util.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starting the app from the launcher on a fresh install, and skipping the login: the login screen, "skip for now"
 * to the main screen with the built-in exercises, and the bottom tabs.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void fresh() {
        // Runs before every test, so each test starts as a fresh install; the login-screen
        // assertions depend on that.
        Harness.freshPreferences();
    }

    /** The launcher activity, built from the launcher intent as the host does. */
    private Activity launch() throws Exception {
        // The class to build is read from the launch intent's component, so the test follows
        // whichever activity the manifest marks as the launcher.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        Harness.idle();
        return activity;
    }

    /** The pages are set up once the start's loader task is done. */
    private static void pages(MainActivity main) throws InterruptedException {
        // The exercises container is only filled once the loader task ends, so every check on the
        // main screen's fragments waits for that first.
        Harness.settle(10000, () -> main.getSupportFragmentManager().findFragmentById(R.id.flExercisesContainer) != null);
    }

    @Test
    public void launcherShowsTheLoginScreenOnAFreshInstall() throws Exception {
        Activity splash = launch();

        assertTrue(splash instanceof SplashActivity);
        Fragment login = ((SplashActivity) splash).getSupportFragmentManager().findFragmentByTag("Login");
        assertTrue(login instanceof LoginScreenFragment);
        assertEquals(View.VISIBLE, login.getView().findViewById(R.id.login_layout).getVisibility());
        assertTrue(login.getView().findViewById(R.id.skip_button).isShown());
        // Null means the splash stays where it is: a fresh install does not move on without a
        // login or a skip.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void skipForNowReachesTheMainScreenWithTheBuiltInExercises() throws Exception {
        Activity splash = launch();
        splash.findViewById(R.id.skip_button).performClick();
        // A lambda cannot assign a local variable, so a one-element array carries the started
        // intent out of the condition. It is kept because getNextStartedActivity hands each intent
        // out only once.
        Intent[] next = new Intent[1];
        Harness.settle(20000, () -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);

        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        assertTrue(splash.isFinishing());
        assertEquals(1, Preferences.getInt("LOGIN_COUNT", 0));
        MainActivity main = Harness.startMain(next[0]).get();
        pages(main);
        // After the skip the version id is expected to be 0 and the database marked as
        // initialised.
        assertEquals(0, MainActivity.getVersionId());
        assertTrue(Preferences.getBoolean("DB_INIT"));

        // Exercises tab: the muscle groups, and under "All" every built-in exercise.
        MuscleGroup groups = (MuscleGroup) main.getSupportFragmentManager().findFragmentById(R.id.flExercisesContainer);
        // Position 0 of the muscle-group list is the "All" row, which replaces the groups with the
        // full exercise list in the same container.
        Harness.click(groups.getView().findViewById(R.id.lvMuscleGroups), 0);
        Exercises exercises = (Exercises) main.getSupportFragmentManager().findFragmentById(R.id.flExercisesContainer);
        ListView list = exercises.getView().findViewById(R.id.lvExercises);
        DBAdapter myDBAdapter = new DBAdapter(main);
        myDBAdapter.open();
        // The count comes from the database the app filled, so the list must show exactly as many
        // rows as it holds.
        int count = myDBAdapter.getAllExerciseRows().getCount();
        myDBAdapter.close();
        assertTrue(count > 0);
        assertEquals(count, list.getAdapter().getCount());
    }

    @Test
    public void eachBottomTabOpensItsRootScreen() throws InterruptedException {
        MainActivity main = Harness.startMain();
        pages(main);
        int[] tabs = {R.id.tab_workout, R.id.tab_logs, R.id.tab_bodyStats, R.id.tab_more, R.id.tab_exercises};
        int[] frames = {R.id.flWorkoutContainer, R.id.flLogsContainer, R.id.flBodyTrackerContainer, R.id.flMoreContainer,
                R.id.flExercisesContainer};
        Class<?>[] roots = {Workouts.class, Logs.class, BodyTracker.class, MoreFragment.class, MuscleGroup.class};
        for (int i = 0; i < tabs.length; i++) {
            main.findViewById(tabs[i]).performClick();
            Harness.idle();
            // The tabs are tapped in the order workout, logs, body stats, more, exercises, while
            // the current-tab index numbers exercises as 0. So i = 0 expects tab 1, and i = 4
            // wraps to (4 + 1) % 5 = 0.
            assertEquals((i + 1) % 5, main.getCurrentTab());
            Fragment shown = main.getSupportFragmentManager().findFragmentById(frames[i]);
            assertEquals(roots[i], shown.getClass());
            assertTrue(shown.getView().isShown());
        }
    }
}

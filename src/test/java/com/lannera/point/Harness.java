package com.lannera.point;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.lannera.point.util.Preferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import server.AppServer;

/** What the tests share: a fresh start of the app's main screen as the launcher hands it on, and the main looper. */
public final class Harness {

    private Harness() {
    }

    /**
     * A fresh process: Preferences keeps the first test's preferences in a static field, and MainActivity the shown
     * tab; each test starts from its own preferences, on the first tab.
     */
    public static void freshPreferences() {
        MainActivity.pageNum = 0;
        ReflectionHelpers.setStaticField(Preferences.class, "ourInstance", null);
        Preferences.initialize(RuntimeEnvironment.getApplication());
    }

    /**
     * The replacement server (stubs/server) on a free local port, reached through the point.server setting, with
     * fresh preferences and background tasks run at once.
     */
    public static AppServer serve(int tokenSeconds) throws Exception {
        AppServer server = new AppServer(0, tokenSeconds);
        System.setProperty("point.server", "http://127.0.0.1:" + server.getPort());
        freshPreferences();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        return server;
    }

    /**
     * MainActivity as SplashActivity starts it for the free Play build. The screen builds its tabs
     * when its LoaderTask ends: background tasks are held until the activity is up, then run, and from then on run
     * at once, so that every test sees the same order.
     */
    public static MainActivity startMain() {
        return startMainController().get();
    }

    /** startMain's activity with its controller, for tests that take it through its life cycle. */
    public static ActivityController<MainActivity> startMainController() {
        Context context = RuntimeEnvironment.getApplication();
        return startMain(new Intent(context, MainActivity.class).putExtra("versionId", 0).putExtra("shopId", 0)
                .putExtra("passedPackage", "com.std.fitness.point"));
    }

    /** MainActivity started with the intent another screen of the app handed on, as startMain does it. */
    public static ActivityController<MainActivity> startMain(Intent intent) {
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        for (Runnable task : held) {
            task.run();
            idle();
        }
        idle();
        return controller;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, with background tasks posting to it, for up to millis or until done() holds. */
    public static void settle(long millis, java.util.function.BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end && !done.getAsBoolean(); Thread.sleep(20)) {
            idle();
        }
        idle();
    }

    /**
     * External storage laid out as on a device, with the public Pictures folder inside it, where the app's
     * FileProvider finds the pictures it shares; the provider's roots are read anew.
     */
    public static void picturesOnExternalStorage() {
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile().toPath());
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /** The screen's own options menu, as the tool bar builds it. */
    public static Menu optionsMenu(Fragment screen) {
        Menu menu = new MenuBuilder(screen.requireContext());
        screen.onCreateOptionsMenu(menu, screen.requireActivity().getMenuInflater());
        return menu;
    }

    /** The item of the menu the shown screen puts in the app bar. */
    public static MenuItem appBarItem(MainActivity main, int id) {
        main.invalidateOptionsMenu();
        idle();
        MenuItem item = ((Toolbar) main.findViewById(R.id.appBar)).getMenu().findItem(id);
        assertNotNull(item);
        return item;
    }

    /** A subscription set to paid by test code, as a purchase a moment ago would leave it. */
    public static void paidSubscription() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        Preferences.putString("ORIGINAL_JSON", MainActivity.encodePassword("paid by test"));
        Preferences.putString("SUBSCRIPTION_TYPE", MainActivity.encodePassword("Premium"));
        Preferences.putString("SUBSCRIPTION_PURCHASED_AT", MainActivity.encodePassword(format.format(new Date())));
        Preferences.putString("SUBSCRIPTION_VALID_UNTIL",
                MainActivity.encodePassword(format.format(new Date(System.currentTimeMillis() + 30L * 86400000))));
    }

    /** A tap on a list row, as the user gives it. */
    public static void click(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        idle();
    }
}

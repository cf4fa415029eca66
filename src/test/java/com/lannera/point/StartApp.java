package com.lannera.point;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import server.AppServer;

/**
 * The host's part of starting the app, under Robolectric, with the replacement of the app's server running: builds
 * the launcher activity from the launcher intent, runs the main looper, starts each activity the app asks for in
 * turn, and writes a screenshot of each screen to target/start-N-Name.png. The system property start.clicks may
 * name, per screen, the id of a view to tap once the screen has settled. Run with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // The app's server is its local replacement, unless point.server already names one.
        if (System.getProperty("point.server") == null) {
            System.setProperty("point.server", "http://127.0.0.1:" + new AppServer(0, 3600).getPort());
        }
        Context context = RuntimeEnvironment.getApplication();
        String[] clicks = System.getProperty("start.clicks", "").split(",");
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        for (int n = 1; intent != null && n <= 5; n++) {
            Activity activity = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            intent = settle(activity, 2000);
            screenshot(activity, "target/start-" + n + "-" + activity.getClass().getSimpleName() + ".png");
            // A user's tap, where the start command names one for this screen: the id of the view.
            if (intent == null && n <= clicks.length && !clicks[n - 1].isEmpty()) {
                activity.findViewById(context.getResources().getIdentifier(clicks[n - 1], "id", context.getPackageName()))
                        .performClick();
                intent = settle(activity, 10000);
            }
        }
    }

    /** Runs the main looper, with background tasks posting to it, until the activity starts another or time is up. */
    static Intent settle(Activity activity, long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
        }
        return null;
    }

    static void screenshot(Activity activity, String path) throws Exception {
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File(path))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

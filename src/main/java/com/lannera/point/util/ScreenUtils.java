/*
 * Decides whether the current window counts as a tablet from its size in dp, then locks the
 * activity to landscape for a tablet and portrait otherwise. isTablet sorts width and height into
 * size classes using breakpoints of 600/840 dp and 480/900 dp. The other helpers read the
 * orientation, put the screen density into buckets, and derive scale factors from those buckets.
 */
package com.lannera.point.util;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;

import androidx.window.layout.WindowMetrics;
import androidx.window.layout.WindowMetricsCalculator;

import com.lannera.point.MainActivity;

public class ScreenUtils {

    public static void checkIfTabletAndSetOrientation(Activity activity) {
        if(isTablet(activity)) {
            lockScreenChangeOrientationInLandscape(activity);
        } else {
            lockScreenChangeOrientationInPortrait(activity);
        }
    }

    /**
     * A window counts as a phone only in portrait with compact width or in landscape with compact
     * height; every other case returns true. For example, 411×891 dp in portrait has width 411 <
     * 600 and returns false, and 891×411 in landscape has height 411 < 480 and returns false.
     * 800×1280 in portrait has medium width and returns true.
     */
    public static boolean isTablet(Activity activity) {

        WindowMetrics metrics = WindowMetricsCalculator.getOrCreate().computeCurrentWindowMetrics(activity);

        // Pixel bounds divided by density give dp; for example, 1080 px at a density of 2.625 is
        // about 411 dp.
        float widthDp = metrics.getBounds().width() /
                activity.getResources().getDisplayMetrics().density;
        MainActivity.WindowSizeClass widthWindowSizeClass;
        if (widthDp < 600f) {
            widthWindowSizeClass = MainActivity.WindowSizeClass.COMPACT;
        } else //noinspection ConstantConditions
            if (widthDp < 840f) {
            widthWindowSizeClass = MainActivity.WindowSizeClass.MEDIUM;
        } else {
            widthWindowSizeClass = MainActivity.WindowSizeClass.EXPANDED;
        }

        float heightDp = metrics.getBounds().height() /
                activity.getResources().getDisplayMetrics().density;
        MainActivity.WindowSizeClass heightWindowSizeClass;
        if (heightDp < 480f) {
            heightWindowSizeClass = MainActivity.WindowSizeClass.COMPACT;
        } else //noinspection ConstantConditions
            if (heightDp < 900f) {
            heightWindowSizeClass = MainActivity.WindowSizeClass.MEDIUM;
        } else {
            heightWindowSizeClass = MainActivity.WindowSizeClass.EXPANDED;
        }

        if( isPortrait(activity.getResources().getConfiguration()) && widthWindowSizeClass == MainActivity.WindowSizeClass.COMPACT) {
            return false;
        }

        if( isLandScape(activity.getResources().getConfiguration()) && heightWindowSizeClass == MainActivity.WindowSizeClass.COMPACT) {
            return false;
        }

        return true;
    }

    public static void allowScreenChangeOrientation(Activity activity) {
        if(activity == null)
            return;
        // Requests NOSENSOR and then SENSOR, so the final state lets rotation follow the device
        // sensor.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    public static void lockScreenChangeOrientationInPortrait(Activity activity) {
        if(activity == null)
            return;
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    public static void lockScreenChangeOrientationInLandscape(Activity activity) {
        if(activity == null)
            return;
        // SENSOR_LANDSCAPE keeps the screen in landscape but lets the sensor choose between the
        // two landscape sides.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    public static boolean isLandScape(Configuration newConfig) {
        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
            return true;
        else
            return false;
    }

    public static boolean isPortrait(Configuration newConfig) {
        if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
            return true;
        else
            return false;
    }

    /**
     * Buckets densityDpi as follows: 480 and above gives 0, exactly 320 gives 1, exactly 240 gives
     * 2, and 160 or less gives 3. Values in between, such as 280 or 420, return -1.
     */
    public static int getScreenDensity(Activity activity) {
        Logging.debug("TEST_DENS","Density: "+activity.getResources().getDisplayMetrics().densityDpi);
        if(activity.getResources().getDisplayMetrics().densityDpi >= 480) {
            return 0;
        } else if(activity.getResources().getDisplayMetrics().densityDpi == 320) {
            return 1;
        } else if(activity.getResources().getDisplayMetrics().densityDpi == 240) {
            return 2;
        } else if(activity.getResources().getDisplayMetrics().densityDpi <= 160) {
            return 3;
        }
        return -1;
    }

    /**
     * Always returns 1; the density lookup here only produces its debug log.
     */
    public static double getScreenModificator(Activity activity) {
        double result;
        ScreenUtils.getScreenDensity(activity);
        result = 1;
        Logging.debug("TEST_DENS","Width mod: "+result);
        return result;
    }

    /**
     * Buckets 1 to 3 give 1.1 and every other bucket gives 1.0. For example, 320 dpi gives 1.1,
     * while 420 dpi falls to -1 and keeps 1.0.
     */
    public static double getHeightModificator(Activity activity) {
        double result;
        int size = ScreenUtils.getScreenDensity(activity);
        result = 1.0;
        if(size == 0) {
            result = 1;
        } else if(size == 1)
            result = 1.1;
        else if(size == 2)
            result = 1.1;
        else if(size == 3)
            result = 1.1;
        return result;
    }
}

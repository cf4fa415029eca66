package com.lannera.point.util;

import android.app.Activity;
import android.view.ViewGroup;

import jp.wasabeef.blurry.Blurry;

/**
 * Removes a Blurry overlay from an activity's content; does nothing when none is shown.
 */
public class BlurUtils {

    public static void disableBlur(Activity activity) {
        Blurry.delete((ViewGroup) activity.findViewById(android.R.id.content));
    }
}

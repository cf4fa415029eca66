package com.lannera.point.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Small app-level lookups.
 */
public class AppUtils {

    /**
     * The installed version name, e.g. "3.7.1", or "" when the package cannot be read.
     */
    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }
}

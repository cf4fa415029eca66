package com.lannera.point.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import java.util.Locale;

/**
 * The app's own language setting. The chosen language code is kept in the preferences under
 * "LANGUAGE" and applied to the resources of the context it is given.
 */
public class LocaleHelper {

    private static final String LANGUAGE = "LANGUAGE";

    /**
     * Called from each activity's onCreate: applies the stored language, or defaultLanguage when
     * none has been chosen.
     */
    public static void onCreate(Context context, String defaultLanguage) {
        updateResources(context, PreferenceManager.getDefaultSharedPreferences(context).getString(LANGUAGE, defaultLanguage));
    }

    public static String getLanguage(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(LANGUAGE, Locale.getDefault().getLanguage());
    }

    public static void setLocale(Context context, String language) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(LANGUAGE, language).commit();
        updateResources(context, language);
    }

    private static void updateResources(Context context, String language) {
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}

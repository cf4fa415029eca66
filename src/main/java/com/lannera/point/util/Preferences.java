/*
 * A static facade over the app's default SharedPreferences. initialize must run first: it stores
 * the latest context and creates the single instance once, and later calls only replace the
 * context. Each put method writes through that instance. putBoolean uses commit and the others use
 * apply. Most getters catch the NullPointerException raised while no instance exists and read the
 * default preferences through the stored context instead. getLong(key) and getFloat have no such
 * fallback. KEYS holds the key strings shared by all callers.
 */
package com.lannera.point.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Set;

public class Preferences {

    /**
     * Holds the context from the most recent initialize call; it is used only by the fallback
     * reads in the getters.
     */
    private static Context ctx;
    private final SharedPreferences preferences;
    /**
     * Created once by initialize and never reset, so getInstance returns null only until the first
     * initialize.
     */
    private static Preferences ourInstance;

    // ==========================================================
    // constants - keys used as SharedPreferences keys
    // ==========================================================

    public static class KEYS {

        /**
         * Entries are stored under each constant's string value, not its name, and some values
         * differ from their names (SETTINGS is "WORKOUT_SETTINGS", DROPBOX_ACCESS_TOKEN is
         * "DB_ACCESS_TOKEN"). Renaming a constant is harmless, but changing a value orphans data
         * already saved under the old string.
         */
        public static final String CURRENT_MUSCLE = "CURRENT_MUSCLE";
        public static final String FIRST_START = "FIRST_START";
        public static final String SETTINGS = "WORKOUT_SETTINGS";
        public static final String UNITS_METRIC = "UNITS_METRIC";
        public static final String UNITS_WEIGHT_LB = "UNITS_WEIGHT_LB";
        public static final String UNITS_WEIGHT_KG = "UNITS_WEIGHT_KG";
        public static final String UNITS_WEIGHT_ST = "UNITS_WEIGHT_ST";
        public static final String MONDAY_FIRST = "MONDAY_FIRST";
        public static final String CHANGE_LANGUAGE = "CHANGE_LANGUAGE";
        public static final String DROPBOX_ACCESS_TOKEN = "DB_ACCESS_TOKEN";

        public static final String APP_INFO = "APP_INFO";

        public static final String USER_LOGIN = "USER_LOGIN";
        public static final String REVIEW_SHOWN = "REVIEW_SHOWN";
        public static final String DB_INIT = "DB_INIT";

        public static final String LAST_EXERCISE_TIME = "LAST_EXERCISE_TIME";
        public static final String SYNC_RUNNING = "SYNC_RUNNING";
        public static final String LAST_COUNTDOWN_TIME = "LAST_COUNTDOWN_TIME";
        public static final String REFRESH_UI = "REFRESH_UI";

        public static final String FRIENDS_LIST = "FRIENDS_LIST";
        public static final String BREAK_TIME = "BREAK_TIME";
        public static final String AUTO_COUNTDOWN = "AUTO_COUNTDOWN";

        public static final String LAST_BACKUP_TYPE = "LAST_BACKUP_TYPE";

        public static final String TRIAL_VALID = "TRIAL_VALID";
        public static final String TRIAL_SKU = "TRIAL_SKU";
        public static final String TRIAL_WORKOUT = "TRIAL_WORKOUT";
        public static final String TRIAL_OK = "TRIAL_OK";
        public static final String PW_REFRESH_WORKOUTS = "PW_REFRESH_WORKOUTS";
        public static final String PW_ALL_ANSWERED = "PW_ALL_ANSWERED";
        public static final String PW_OK_CLICKED = "PW_OK_CLICKED";
        public static final String PW_LOCATION = "PW_LOCATION";
        public static final String PW_GENDER = "PW_GENDER";
        public static final String PW_LEVEL = "PW_LEVEL";
        public static final String PW_TIME = "PW_TIME";
        public static final String PW_GOAL = "PW_GOAL";
        public static final String PW_DATE_STATE = "PW_DATE_STATE";
        public static final String PW_SINGLE_PURCHASE = "PW_SINGLE_PURCHASE";
        public static final String PW_SUB_PURCHASED = "PW_SUB_PURCHASED";
        public static final String PW_AGE = "PW_AGE";

        public static final String BLOCK_UI_COUNTER = "BLOCK_UI_COUNTER";

        public static final String WORKOUT_OLD_LOGS = "WORKOUT_OLD_LOGS";
        public static final String WORKOUT_REVERSE_LOGS = "WORKOUT_REVERSE_LOGS";

        public static final String VALID_UNTIL_UNPARSABLE = "VALID_UNTIL_UNPARSABLE";
        public static final String REMOVE_TRIAL = "REMOVE_TRIAL";
        public static final String SUBSCRIPTION_VALID_UNTIL = "SUBSCRIPTION_VALID_UNTIL";
        public static final String PREVENT_SYNC = "PREVENT_SYNC";
        public static final String PREVENT_CALORIES_SWITCHING = "PREVENT_CALORIES_SWITCHING";

        public static final String NOTIFICATIONS_PERMS_ASKED = "NOTIFICATIONS_PERMS_ASKED";
        public static final String SUBSCRIPTION_PURCHASED_AT = "SUBSCRIPTION_PURCHASED_AT";
        public static final String SYNC_ERROR = "SYNC_ERROR";
        public static final String FIRST_SYNC = "FIRST_SYNC";
        public static final String PREPARED_FOR_SYNC = "PREPARED_FOR_SYNC";

        public static final String DROPBOX_UID = "DROPBOX_UID";
        public static final String BW_HEIGHT = "BW_HEIGHT";
        public static final String BW_WEIGHT = "BW_WEIGHT";
        public static final String BW_AGE = "BW_AGE";
        public static final String BW_GENDER = "BW_GENDER";
        public static final String BW_PUSHUPS = "BW_PUSHUPS";
        public static final String BW_WALLSIT = "BW_WALLSIT";
        public static final String BW_PLANK = "BW_PLANK";
        public static final String BW_SINGLE_PURCHASE = "BW_SINGLE_PURCHASE";
        public static final String BW_SUB_PURCHASED = "BW_SUB_PURCHASED";
        public static final String BW_PURCHASE_OK = "BW_PURCHASE_OK";
        public static final String BW_NAME = "BW_NAME";

        public static final String LAST_WEIGHT = "LAST_WEIGHT";
        public static final String WEAR_TRANSFER = "WEAR_TRANSFER";
        public static final String REFRESH_LOGS_AFTER_DIALOG_CLOSED = "REFRESH_LOGS_AFTER_DIALOG_CLOSED";
        public static final String SUB_ORIGIN = "SUB_ORIGIN";
        public static final String SHOW_SUB_PROMO = "SHOW_SUB_PROMO";
        public static final String NEXT_PW_DATE = "NEXT_PW_DATE";
        public static final String HAS_SHARED_WORKOUT = "HAS_SHARED_WORKOUT";
        public static final String SINGLE_PURCHASE_OK = "SINGLE_PURCHASE_OK";
        public static final String SUBSCRIPTION_TYPE = "SUBSCRIPTION_TYPE";
        public static final String WEAR_TRANSFER_EXERCISES = "WEAR_TRANSFER_EXERCISES";
        public static final String WEAR_TRANSFER_SETTINGS = "WEAR_TRANSFER_SETTINGS";
        public static final String WEAR_APP_CONNECTED = "WEAR_APP_CONNECTED";

        public static final String FIT_ENABLED = "FIT_ENABLED";
        public static final String SETS_DETECT = "SETS_DETECT";
        public static final String TUT_LOGVIEW_SHOWN = "TUT_LOGVIEW_SHOWN";
        public static final String TUT_LOGVIEW_SHOWN2 = "TUT_LOGVIEW_SHOWN2";
        public static final String TUT_LOGVIEW_SHOWN3 = "TUT_LOGVIEW_SHOWN3";
        public static final String TUT_LOGVIEW_SHOWN4 = "TUT_LOGVIEW_SHOWN4";
        public static final String TUT_LOGVIEW_SHOWN5 = "TUT_LOGVIEW_SHOWN5";
        public static final String TUT_LOGVIEW_SHOWN6 = "TUT_LOGVIEW_SHOWN6";
        public static final String TUT_LOGVIEW_SHOWN7 = "TUT_LOGVIEW_SHOWN7";
        public static final String TUT_LOGVIEW_SHOWN8 = "TUT_LOGVIEW_SHOWN8";
        public static final String TUT_EXERCISE_SHOWN = "TUT_EXERCISE_SHOWN";
        public static final String TUT_WORKOUTEXERCISES1_SHOWN = "TUT_WORKOUTEXERCISES1_SHOWN";
        public static final String TUT_WORKOUTEXERCISES2_SHOWN = "TUT_WORKOUTEXERCISES2_SHOWN";
        public static final String TUT_MUSCLEGROP_SHOWN = "TUT_MUSCLEGROP_SHOWN";
        public static final String TUT_WORKOUTS_CLICKED = "TUT_WORKOUTS_CLICKED";
        public static final String TUT_WORKOUTS_SHOWN = "TUT_WORKOUTS_SHOWN";
        public static final String TUT_WORKOUTS_SHOWN2 = "TUT_WORKOUTS_SHOWN2";
        public static final String FULLSCREEN_BREAKTIMER = "FULLSCREEN_BREAKTIMER";
        public static final String TUT_LOGVIEW_CURRENTLY_SHOWING = "TUT_LOGVIEW_CURRENTLY_SHOWING";
        public static final String RATE_LOGS_COUNT = "RATE_LOGS_COUNT";
        public static final String RATE_OPEN_EXERCISE_DETAIL = "RATE_OPEN_EXERCISE_DETAIL";
        public static final String RATE_CLOSED_SUMMARY = "RATE_CLOSED_SUMMARY";
        public static final String RATE_OPEN_LOGS_COUNT = "RATE_OPEN_LOGS_COUNT";
        public static final String RATE_EXERCISES_COUNT = "RATE_EXERCISES_COUNT";
        public static final String RATE_WORKOUT_COUNT = "RATE_WORKOUT_COUNT";

        public static final String ALLOW_SHOW_GRAPH_IN_LANDSCAPE_ORIENTATION = "ALLOW_SHOW_GRAPH_IN_LANDSCAPE_ORIENTATION";
        public static final String LOGIN_EXECUTED = "LOGIN_EXECUTED";
        public static final String REGISTERED = "REGISTERED";
        public static final String LOGGED_IN = "LOGGED_IN";
        public static final String LOGGED_IN_WITH_FACEBOOK = "LOGGED_IN_WITH_FACEBOOK";
        public static final String SCREEN_ALWAYS_ON = "SCREEN_ALWAYS_ON";
        public static final String SPAIN = "SPAIN";
        public static final String GRAPH_ENTERED_THROUGH_MENU = "GRAPH_ENTERED_THROUGH_MENU";
        public static final String GRAPH_TYPE_LAST_SELECTED = "GRAPH_TYPE_LAST_SELECTED";
        public static final String COUNT_CALORIES = "COUNT_CALORIES";
        public static final String DARK_THEME = "DARK_THEME";
        public static final String DARK_THEME_RESTART = "DARK_THEME_RESTART";
        public static final String VIDEO = "VIDEO";
        /**
         * The value here also differs from the name, so readers must keep to the constant and not
         * to the name.
         */
        public static final String LOG_TIMER_OFFSET = "CURRENT_LOG_TIMER_OFFSET";
        public static final String REFRESH_WORKOUT_AFTER_DIALOG_CLOSED = "REFRESH_WORKOUT_AFTER_DIALOG_CLOSED";
        public static final String BW_GOAL = "BW_GOAL";
        public static final String FIT_DIALOG_SHOWN = "FIT_DIALOG_SHOWN";
        public static final String UPGRADED_TO_14 = "UPGRADED_TO_14";
        public static final String ORIGINAL_JSON = "ORIGINAL_JSON";
        public static final String UPGRADED_TO_15 = "UPGRADED_TO_15";
        public static final String SUB_OBJECT_REMOVED = "SUB_OBJECT_REMOVED";
        public static final String HAS_FRIEND_REQUEST = "HAS_FRIEND_REQUEST";
        public static final String PENDING_FRIENDS_MESSAGES = "PENDING_FRIENDS_MESSAGES";
        public static final String RESTART_APP = "RESTART_APP";
        public static final String PENDING_FRIENDS_REQUESTS = "PENDING_FRIENDS_REQUESTS";
    }

    // ==========================================================
    // initialization
    // ==========================================================

    public static void initialize(Context context){
        // The context is replaced on every call, even when the instance already exists, so
        // fallback reads use whichever context called last.
        ctx = context;
        // Later calls keep the first instance; getDefaultSharedPreferences resolves to the same
        // app-wide file for any context, so the data read does not change.
        if (ourInstance != null) {
            return;
        }

        // create Preferences instance if it isn't already created
        ourInstance = new Preferences(context);
    }

    public static Preferences getInstance(){
        return ourInstance;
    }

    /**
     * Private, so initialize is the only way an instance comes into being.
     */
    private Preferences(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    // ==========================================================
    // put methods
    // ==========================================================

    public static void putBoolean(String key, boolean value){
        // commit writes synchronously and blocks the calling thread until the value is on disk.
        // There is no fallback here, so calling it before initialize throws NullPointerException.
        getInstance().preferences.edit().putBoolean(key, value).commit();
    }

    public static void putFloat(String key, float value){
        // apply updates the in-memory map at once and writes to disk in the background. The put
        // methods below work the same way.
        getInstance().preferences.edit().putFloat(key, value).apply();
    }

    public static void putString(String key, String value){
        getInstance().preferences.edit().putString(key, value).apply();
    }

    public static void putStringSet(String key, Set<String> value){
        getInstance().preferences.edit().putStringSet(key, value).apply();
    }

    public static Set<String> getStringSet(String key) {
        Set<String> returned;
        try {
            // A new empty HashSet is passed as the default on each call, so a missing key yields a
            // fresh set, never null.
            returned = getInstance().preferences.getStringSet(key, new HashSet<String>());
        } catch (java.lang.NullPointerException e){
            // Reached only when getInstance returned null; reads the same default file through the
            // stored context.
            returned = PreferenceManager.getDefaultSharedPreferences(ctx).getStringSet(key, new HashSet<String>());
        }
        return returned;
    }

    public static void putLong(String key, long value){
        getInstance().preferences.edit().putLong(key, value).apply();
    }

    public static void putInt(String key, int value){
        getInstance().preferences.edit().putInt(key, value).apply();
    }

    // ==========================================================
    // get methods
    // ==========================================================

    public static long getLong(String key){
        // Has no fallback, unlike the two-argument overload, and a missing key returns 0.
        return getInstance().preferences.getLong(key, 0L);
    }

    public static long getLong(String key, long defaultL){
        long returned;
        try {
            returned = getInstance().preferences.getLong(key, defaultL);
        } catch (java.lang.NullPointerException e){
            returned = PreferenceManager.getDefaultSharedPreferences(ctx).getLong(key, defaultL);
        }
        return returned;
    }

    public static int getInt(String key, int defaultValue){
        int returned;
        try {
            // A key stored under another type (for example a boolean read here as an int) makes
            // SharedPreferences throw ClassCastException, which is not caught.
            returned = getInstance().preferences.getInt(key, defaultValue);
        } catch (java.lang.NullPointerException e){
            returned = PreferenceManager.getDefaultSharedPreferences(ctx).getInt(key, defaultValue);
        }
        return returned;
    }

    public static String getString(String type) {
        String returned;
        try {
            // A missing key gives an empty string here, not null; use the two-argument overload to
            // choose another default.
            returned = getInstance().preferences.getString(type, "");
        } catch (java.lang.NullPointerException e){
            returned = PreferenceManager.getDefaultSharedPreferences(ctx).getString(type, "");
        }
        return returned;
    }

    public static String getString(String type, String defaultValue) {
        String returned;
        try {
            returned = getInstance().preferences.getString(type, defaultValue);
        } catch (java.lang.NullPointerException e){
            returned = PreferenceManager.getDefaultSharedPreferences(ctx).getString(type, defaultValue);
        }
        return returned;
    }

    public static float getFloat(String key){
        // Like getLong(key), has no fallback and returns 0 for a missing key.
        return getInstance().preferences.getFloat(key, 0f);
    }


    // ==========================================================
    // check methods
    // ==========================================================

    public static boolean getBoolean(String key, boolean defaultValue){
        boolean returned;
        try {
            returned = getInstance().preferences.getBoolean(key, defaultValue);
        } catch (java.lang.NullPointerException e){
            returned = PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(key, defaultValue);
        }
        return returned;
    }

    public static boolean getBoolean(String key){
        // Missing keys read as false, so flags such as PW_SUB_PURCHASED count as unset until
        // something writes true.
        return getBoolean(key, false);
    }

}

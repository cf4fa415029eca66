package com.lannera.point;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import com.lannera.point.util.LocaleHelper;
import com.lannera.point.util.Logging;
import com.lannera.point.util.Preferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Account and token calls of the login screen and the sync. login, getAcessToken and
 * refreshAccessToken block, so callers run them in the background. Tokens come from the
 * /oauth/v2/token endpoint the Facebook login uses, and every result is kept in the preferences
 * the rest of the app reads.
 */
public class SyncHelper {

    private static final String TOKEN_URL = "https://api.fitness-app.example/oauth/v2/token?client_id=YOUR_CLIENT_ID&client_secret=YOUR_CLIENT_SECRET";
    private static final String TOKEN_EXPIRED = "The access token provided has expired.";

    private Context context;
    private int versionId;
    private SimpleDateFormat syncDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    public SyncHelper(Context context, int versionId, int shopId, String passedPackage) {
        this.context = context;
        this.versionId = versionId;
        syncDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * 0 when logged in, 1 for a wrong e-mail/password combination, -1 when the server could not be
     * reached. On success the tokens and the login are stored and the user's database is set up.
     */
    public int login(String email, String password, boolean flag) {
        JSONObject json = MainActivity.GET(TOKEN_URL + "&grant_type=password&username=" + Uri.encode(email) + "&password=" + Uri.encode(password));
        if (json == null) return -1;
        if (!storeTokens(json)) return 1;
        Preferences.putString("USER_LOGIN", email);
        manageDatabases(false);
        return 0;
    }

    /**
     * An application token, for the calls made before there is a user (register, forgot password).
     */
    public void getAcessToken() {
        JSONObject json = MainActivity.GET(TOKEN_URL + "&grant_type=client_credentials");
        if (json != null && json.has("access_token")) {
            Preferences.putString("ACCESS_TOKEN", json.optString("access_token"));
        }
    }

    /**
     * Renews the tokens with REFRESH_TOKEN. When the server refuses it while the user is logged in,
     * the login screen opens to log in again; REFRESH_STARTED holds the sync back until then.
     */
    public void refreshAccessToken() {
        JSONObject json = MainActivity.GET(TOKEN_URL + "&grant_type=refresh_token&refresh_token=" + Uri.encode(Preferences.getString("REFRESH_TOKEN")));
        if (json != null && !storeTokens(json) && Preferences.getBoolean("LOGGED_IN")) {
            Logging.debug("SYNC_API", "Refresh token refused, logging in again");
            Preferences.putBoolean("REFRESH_STARTED", true);
            context.startActivity(new Intent(context, RefreshActivity.class));
        }
    }

    /**
     * Step 1 of the registration: 0 ok (the new user is logged in with the returned tokens),
     * 1 invalid e-mail, 2 e-mail exists, 3 password mismatch, 4 too short, 5 too long,
     * 88 expired token, -1 any other error.
     */
    public int register(JSONObject json) {
        if (json == null) return -1;
        if (TOKEN_EXPIRED.equals(json.optString("error_description"))) return 88;
        if (json.optString("status").equals("success") && storeTokens(json)) {
            Preferences.putString("CURRENT_USER_ID", json.optString("id"));
            Preferences.putBoolean("LOGGED_IN", true);
            manageDatabases(false);
            return 0;
        }
        switch (json.optString("message")) {
            case "registration_error_email_invalid":
                return 1;
            case "registration_error_email_exists":
                return 2;
            case "registration_error_password_mismatch":
                return 3;
            case "registration_error_password_too_short":
                return 4;
            case "registration_error_password_too_long":
                return 5;
            default:
                return -1;
        }
    }

    /**
     * Step 2 of the registration: 0 ok, 1 first name refused, 2 last name refused, 88 expired
     * token, -1 any other error.
     */
    public int registerStep2(JSONObject json) {
        if (json == null) return -1;
        if (TOKEN_EXPIRED.equals(json.optString("error_description"))) return 88;
        if (json.optString("status").equals("success")) return 0;
        switch (json.optString("message")) {
            case "registration_error_firstname_invalid":
                return 1;
            case "registration_error_lastname_invalid":
                return 2;
            default:
                return -1;
        }
    }

    /**
     * 0 when the password was reset, 1 when the address is not registered, -1 otherwise.
     */
    public int forgotPassword(JSONObject json) {
        if (json == null) return -1;
        if (json.optString("status").equals("success")) return 0;
        if (json.optString("message").equals("forgot_email_error_not_registered")) return 1;
        return -1;
    }

    /**
     * The database file is named after USER_LOGIN. A user new on this device takes over the
     * default database (what was kept before logging in); without one, the new database is filled
     * on first use (DB_INIT false).
     */
    public void manageDatabases(boolean flag) {
        File userDb = context.getDatabasePath(Preferences.getString("USER_LOGIN"));
        File defaultDb = context.getDatabasePath(DBAdapter.DATABASE_NAME);
        if (userDb.exists()) return;
        if (!defaultDb.exists()) {
            Preferences.putBoolean("DB_INIT", false);
            return;
        }
        try {
            userDb.getParentFile().mkdirs();
            try (InputStream in = new FileInputStream(defaultDb); OutputStream out = new FileOutputStream(userDb)) {
                byte[] buffer = new byte[1024];
                int length;
                while ((length = in.read(buffer)) > 0) {
                    out.write(buffer, 0, length);
                }
            }
        } catch (IOException e) {
            Logging.debug("SYNC_ERROR", "Could not copy the database: " + e.getMessage());
            Preferences.putBoolean("DB_INIT", false);
        }
    }

    /**
     * Records this device (app and device info, as the registration does) and queues it for the
     * next push.
     */
    public void compileAppData() {
        JSONObject app = new JSONObject();
        JSONObject object = new JSONObject();
        JSONObject appInfo = new JSONObject();
        JSONObject deviceInfo = new JSONObject();
        String id = UUID.randomUUID().toString().replaceAll("-", "");
        try {
            object.put("registered_from_this", false);
            object.put("created_at", syncDateFormat.format(new Date()));
            object.put("updated_at", syncDateFormat.format(new Date()));
            object.put("id", id);
            appInfo.put("name", versionId == 0 ? "FitnessPoint Free" : versionId == 1 ? "FitnessPoint Pro" : "");
            appInfo.put("version", "3.7.1");
            object.put("app_info", appInfo);
            deviceInfo.put("name", Build.MODEL);
            deviceInfo.put("language", LocaleHelper.getLanguage(context));
            object.put("device_info", deviceInfo);
            app.put("type", "app");
            app.put("object", object);
        } catch (JSONException e) {
            Logging.debug("SYNC_ERROR", "Error compiling the app info object");
        }
        Preferences.putString("APPLICATION_INFO", app.toString());
        DBAdapter dbAdapter = new DBAdapter(context);
        dbAdapter.open();
        dbAdapter.insertJournalRow(app.toString(), id);
        dbAdapter.close();
    }

    /**
     * Queues the user's profile and settings (the same user object as
     * MainActivity.syncAllSettings) under SETTINGS_UUID.
     */
    public void syncAllSettings() {
        String login = Preferences.getString("USER_LOGIN");
        JSONObject user = new JSONObject();
        JSONObject settings = new JSONObject();
        JSONObject units = new JSONObject();
        String[][] profile = {{"firstname", "_USER_FIRST_NAME"}, {"lastname", "_USER_LAST_NAME"},
                {"gender", "_USER_GENDER"}, {"birthday", "_USER_BIRTHDAY"}, {"avatar", "_USER_AVATAR"}};
        try {
            settings.put("locale", LocaleHelper.getLanguage(context));
            for (String[] field : profile) {
                if (!Preferences.getString(login + field[1]).equals("")) {
                    settings.put(field[0], Preferences.getString(login + field[1]));
                }
            }
            settings.put("first_weekday", String.valueOf(Preferences.getBoolean("MONDAY_FIRST", true)));
            settings.put("calories", String.valueOf(Preferences.getBoolean("COUNT_CALORIES", false)));
            settings.put("previous_logs", String.valueOf(Preferences.getBoolean("WORKOUT_OLD_LOGS", false)));
            units.put("distance", Preferences.getBoolean("UNITS_DISTANCE_KM", true) ? "km" : "mi");
            units.put("calories", Preferences.getBoolean("UNITS_CALORIES_KKAL", true) ? "kcal" : "kJ");
            units.put("height", Preferences.getBoolean("UNITS_HEIGHT_CM", true) ? "cm" : "in");
            units.put("weight", Preferences.getBoolean("UNITS_WEIGHT_KG", true) ? "kg"
                    : Preferences.getBoolean("UNITS_WEIGHT_ST", false) ? "st"
                    : Preferences.getBoolean("UNITS_WEIGHT_LB", false) ? "lbs" : null);
            settings.put("measurement_units", units);
            user.put("type", "user");
            user.put("object", settings);
        } catch (JSONException e) {
            Logging.debug("SYNC_ERROR", "Error compiling the user object");
        }
        if (Preferences.getString("SETTINGS_UUID").equals("")) {
            Preferences.putString("SETTINGS_UUID", UUID.randomUUID().toString().replaceAll("-", ""));
        }
        DBAdapter dbAdapter = new DBAdapter(context);
        dbAdapter.open();
        dbAdapter.insertJournalRow(user.toString(), Preferences.getString("SETTINGS_UUID"));
        dbAdapter.close();
        Preferences.putString("SETTINGS_UPDATED_AT", syncDateFormat.format(new Date()));
    }

    /**
     * Shows a server outcome to the user.
     */
    public void manageServerError(String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Keeps both tokens of a token answer; false when it holds no pair.
     */
    private boolean storeTokens(JSONObject json) {
        if (!json.has("access_token") || !json.has("refresh_token")) {
            Logging.debug("SYNC_API", "No tokens: " + json.optString("error_description"));
            return false;
        }
        Preferences.putString("ACCESS_TOKEN", json.optString("access_token"));
        Preferences.putString("REFRESH_TOKEN", json.optString("refresh_token"));
        return true;
    }
}

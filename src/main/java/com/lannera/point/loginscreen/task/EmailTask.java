/*
 * Trades the stored Facebook access token and email for app tokens through a GET to the backend
 * token endpoint, run off the UI thread behind a non-cancelable progress dialog. When both tokens
 * arrive, doInBackground stores them, sets LOGGED_IN and calls SyncHelper.manageDatabases.
 * onPostExecute compiles app data on every result, then either navigates to the main activity or
 * shows one of three errors on the fragment's email input.
 */
package com.lannera.point.loginscreen.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.lannera.point.MainActivity;
import com.lannera.point.R;
import com.lannera.point.SyncHelper;
import com.lannera.point.loginscreen.LoginScreenFragment;
import com.lannera.point.util.Logging;
import com.lannera.point.util.Preferences;
import com.lannera.point.util.TextInputUtils;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Exchanges the stored Facebook token and email for app tokens. Returns 1 for an invalid Facebook
 * email, 2 when a similar email exists, 3 for any other error description or when no tokens are
 * received, and 0 when the tokens are stored.
 */
public class EmailTask extends AsyncTask<String, Void, Integer> {

    private WeakReference<LoginScreenFragment> loginScreenFragmentWeakReference;
    private ProgressDialog dialog;
    private SyncHelper mSyncHelper;
    private int versionId;
    private SimpleDateFormat syncDateFormat = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    /**
     * The dialog and SyncHelper come from fragment.getActivity(), so the fragment must be attached
     * when the task is constructed.
     */
    public EmailTask(LoginScreenFragment fragment, int versionId,
                     int userId, Context con) {
        Logging.debug("EMAIL", "Start executing");

        loginScreenFragmentWeakReference = new WeakReference<>(fragment);
        dialog = new ProgressDialog(fragment.getActivity(), R.style.ThemeTransparentProgressDialog);
        mSyncHelper = new SyncHelper(fragment.getActivity(), versionId, userId, "com.std.fitness.point");

        this.versionId = versionId;

        // Fixes the formatter to UTC so formatted times do not depend on the device time zone.
        syncDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

    }

    @Override
    protected void onPreExecute() {
        Logging.debug("EMAIL", "Start pre");

        dialog.setMessage("Loading...");
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    protected Integer doInBackground(String... params) {

        Logging.debug("EMAIL", "Start back");

        // Both stored values go through Uri.encode, so characters such as & or = in them cannot
        // break the query string.
        JSONObject json = MainActivity.GET("https://www.app-backend.example/oauth/v2/token?" +
                "grant_type=http://app-backend.example/grants/facebook" +
                "&client_id=YOUR_CLIENT_ID" +
                "&client_secret=YOUR_CLIENT_SECRET" +
                "&facebook_access_token=" + Uri.encode(Preferences.getString("FACEBOOK_ACCESS_TOKEN")) +
                "&facebook_email=" + Uri.encode(Preferences.getString("FACEBOOK_EMAIL")));

        // A null response skips all parsing and falls through to the final return of 3.
        if (json != null) {
            String accessToken = null;
            String refreshToken = null;
            try {
                // an error description means the token request failed
                String errorDescription = json.getString("error_description");

                if (errorDescription.equals("error_facebook_email_invalid"))
                    return 1;
                if (errorDescription.equals("error_user_similar_email_exists"))
                    return 2;

                return 3;
            } catch (JSONException e) {
                // Each token is read on its own, so a missing key leaves only that variable null.
                try {
                    accessToken = json.getString("access_token");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }

                try {
                    refreshToken = json.getString("refresh_token");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }

                try {
                    // Both tokens are required; for example an access token without a refresh
                    // token stores nothing, and the method returns 3.
                    if (accessToken != null && refreshToken != null) {

                        Preferences.putString("ACCESS_TOKEN", accessToken);
                        Preferences.putString("REFRESH_TOKEN", refreshToken);

                        System.out.println("Logged in");
                        Preferences.putBoolean("LOGGED_IN", true);

                        mSyncHelper.manageDatabases(false);

                    } else {

                        Logging.debug("SYNC_API", "Access or refresh token string is null");
                        // This getString throws when error_description is absent as well, and the
                        // catch below absorbs it.
                        if (json.getString("error_description").equals(
                                "Invalid username and password combination")) {
                            System.out.println("Invalid username and password combination");
                        }
                    }

                } catch (JSONException e1) {
                    e1.printStackTrace();
                }

                return (accessToken != null && refreshToken != null) ? 0 : 3;
            }
        }

        return 3;
    }

    @Override
    protected void onPostExecute(Integer result) {

        // Runs before the fragment check, so app data is compiled for every result, even when the
        // fragment is gone.
        mSyncHelper.compileAppData();

        // With no fragment left there is nothing to update, so only the dialog is closed.
        if (loginScreenFragmentWeakReference.get() == null) {
            dialog.dismiss();
            return;
        }

        switch (result) {

            case 0:
                System.out.println("Logged in");
                SharedPreferences prefs = PreferenceManager
                        .getDefaultSharedPreferences(loginScreenFragmentWeakReference.get().getActivity());
                prefs.edit();

                successLogin();
                break;
            case 1:
                TextInputUtils.updateTextInputLayoutState(loginScreenFragmentWeakReference.get().getEmailLayout().getEmailTextInputLayout(),
                        loginScreenFragmentWeakReference.get().getString(R.string.registration_error_email_invalid),
                        false);
                break;

            case 2:
                // Codes 1 to 3 all put their message on the same email input and differ only in
                // the string shown.
                TextInputUtils.updateTextInputLayoutState(loginScreenFragmentWeakReference.get().getEmailLayout().getEmailTextInputLayout(),
                        loginScreenFragmentWeakReference.get().getString(R.string.registration_error_email_exists),
                        false);
                break;

            case 3:
                TextInputUtils.updateTextInputLayoutState(loginScreenFragmentWeakReference.get().getEmailLayout().getEmailTextInputLayout(),
                        loginScreenFragmentWeakReference.get().getString(R.string.toaster_something_wrong),
                        false);
                break;

        }

        // Reached by every result code, so the dialog closes after whichever message was set.
        dialog.dismiss();
    }

    /**
     * Sets LOGGED_IN again before navigating; the navigation is skipped if the fragment has been
     * released.
     */
    private void successLogin() {
        Preferences.putBoolean("LOGGED_IN", true);

        LoginScreenFragment fragment = loginScreenFragmentWeakReference.get();
        if(fragment != null){
            fragment.goToMainActivity("mailTask");
        }
    }
}

/*
 * Registers a new account by email against the server and reports the result back to the login
 * fragment. doInBackground stores the email, requests an access token, posts the form fields and
 * turns the JSON reply into an int code through SyncHelper.register. If that code is 88, it
 * refreshes the token and posts once more. On the UI thread, a code of 0 counts as success:
 * settings are synced, an application-info JSON is saved, REGISTERED is set and the second
 * registration screen opens. Codes 1 to 5 and -1 put error text on the email or password field
 * instead.
 */
package com.lannera.point.loginscreen.task;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;

import com.lannera.point.MainActivity;
import com.lannera.point.R;
import com.lannera.point.SyncHelper;
import com.lannera.point.loginscreen.LoginScreenFragment;
import com.lannera.point.util.LocaleHelper;
import com.lannera.point.util.Logging;
import com.lannera.point.util.Preferences;
import com.lannera.point.util.TextInputUtils;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterTask extends AsyncTask<String, Void, Integer> {

    /**
     * SyncHelper
     */
    private SyncHelper mSyncHelper;
    /**
     * Alert
     */
    private ProgressDialog dialog;
    /**
     * The fragment is held weakly so that the running task does not keep it alive, and every UI
     * update checks that it still exists.
     */
    private WeakReference<LoginScreenFragment> loginScreenFragmentWeakReference;
    /**
     * Version id
     */
    private int versionId;

    /**
     * Date formatter
     */
    private SimpleDateFormat syncDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    public RegisterTask(LoginScreenFragment loginScreenFragment, int versionId, int syncMode) {
        this.loginScreenFragmentWeakReference = new WeakReference<>(loginScreenFragment);
        // Both the dialog and the SyncHelper take the fragment's activity, so create the task only
        // while the fragment is attached.
        dialog = new ProgressDialog(loginScreenFragment.getActivity(), R.style.ThemeTransparentProgressDialog);
        // Set the variables
        mSyncHelper = new SyncHelper(loginScreenFragment.getActivity(), versionId, syncMode, "com.std.fitness.point");
        // versionId is kept so onPostExecute can choose the app name that goes into the saved
        // info.
        this.versionId = versionId;
        // Set the default timezone for the date formatter
        syncDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Override
    protected void onPreExecute() {
        dialog.setMessage("Loading...");
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    protected Integer doInBackground(String... params) {

        // Attempt to register
        List<NameValuePair> nameValuePairs = new ArrayList<>(4);
        // params must hold the email, the password and its confirmation in that order. Fewer than
        // three entries throws ArrayIndexOutOfBoundsException.
        nameValuePairs.add(new BasicNameValuePair("registration_step1[user][email]", params[0]));
        nameValuePairs.add(new BasicNameValuePair("registration_step1[user][plainPassword][password]", params[1]));
        nameValuePairs.add(new BasicNameValuePair("registration_step1[user][plainPassword][confirm]", params[2]));
        // The terms-accepted field is always sent as true.
        nameValuePairs.add(new BasicNameValuePair("registration_step1[terms]", "true"));

        // Store the login
        Preferences.putString("USER_LOGIN", params[0]);

        // Register the user
        mSyncHelper.getAcessToken();
        // getAcessToken runs first, and the URL then embeds whatever ACCESS_TOKEN holds at that
        // moment.
        JSONObject json = MainActivity.POST_WITH_PARAMS(String.format("https://www.trainerapp.example/api/user/create/email/step1?access_token=%s",
                Preferences.getString("ACCESS_TOKEN")), nameValuePairs);
        // Only the codes 0, 1, 2, 3, 4, 5, -1 and 88 lead to any action here or in onPostExecute.
        int registerResultCode = mSyncHelper.register(json);
        // If code is 88
        if (registerResultCode == 88) {
            // Request new access token
            mSyncHelper.refreshAccessToken();
            // The same name-value pairs are posted a second time with the refreshed token. If that
            // attempt also returns 88, the code is returned unchanged and onPostExecute has no
            // branch for it, so no message appears.
            JSONObject jsonWrong = MainActivity.POST_WITH_PARAMS(String.format("https://www.trainerapp.example/api/user/create/email/step1?access_token=%s",
                    Preferences.getString("ACCESS_TOKEN")), nameValuePairs);
            registerResultCode = mSyncHelper.register(jsonWrong);
        }
        return registerResultCode;
    }

    @Override
    protected void onPostExecute(Integer registerResultCode) {
        // The dialog is dismissed first, but its context is still used below for the language
        // lookup and the shared preferences.
        dialog.dismiss();
        if (registerResultCode == 0) {
            // Sync ALL the app settings
            mSyncHelper.syncAllSettings();

            /** Save the device info */
            JSONObject as = new JSONObject();
            JSONObject object = new JSONObject();
            JSONObject appInfo = new JSONObject();
            JSONObject deviceInfo = new JSONObject();

            try {
                as.put("type", "app");
                object.put("registered_from_this", true);
                object.put("created_at", syncDateFormat.format(new Date()));
                object.put("updated_at", syncDateFormat.format(new Date()));
                // A random UUID with its hyphens removed leaves 32 hex characters.
                object.put("id", UUID.randomUUID().toString().replaceAll("-", ""));

                String appName = "";
                // A versionId of 0 or 1 picks a name, and any other value leaves the name as an
                // empty string.
                if (versionId == 0) appName = "FitnessPoint Free";
                else if (versionId == 1) appName = "FitnessPoint Pro";
                appInfo.put("name", appName);
                appInfo.put("version", "3.7.1");
                object.put("app_info", appInfo);

                deviceInfo.put("name", Build.MODEL);
                deviceInfo.put("language", LocaleHelper.getLanguage(dialog.getContext()));
                object.put("device_info", deviceInfo);

                as.put("object", object);

                // Save the info locally
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(dialog.getContext()).edit();
                editor.putString("APPLICATION_INFO", as.toString());
                // commit writes synchronously, here on the UI thread.
                editor.commit();
            } catch (JSONException e) {
                Logging.debug("SYNC_ERROR", "Error compiling the app info object");
            }

            // Set the registered flag to true
            Preferences.putBoolean("REGISTERED", true);

            LoginScreenFragment fragment = loginScreenFragmentWeakReference.get();
            // If the fragment has been collected, the registration stays recorded but no screen
            // change happens.
            if (fragment != null)
                fragment.showRegistrationSecondScreen();
        } else {
            LoginScreenFragment fragment = loginScreenFragmentWeakReference.get();
            if (fragment != null) {
                // Codes 1, 2 and -1 mark the email field, and codes 3, 4 and 5 mark the password
                // field.
                if (registerResultCode == 1) {
                    TextInputUtils.updateTextInputLayoutState(fragment.getRegisterLayout().getRegisterEmailTextInputLayout(), fragment.getString(R.string.registration_error_email_invalid), false);
                } else if (registerResultCode == 2) {
                    TextInputUtils.updateTextInputLayoutState(fragment.getRegisterLayout().getRegisterEmailTextInputLayout(), fragment.getString(R.string.registration_error_email_exists), false);
                } else if (registerResultCode == 3) {
                    TextInputUtils.updateTextInputLayoutState(fragment.getRegisterLayout().getRegisterPasswordTextInputLayout(), fragment.getString(R.string.registration_error_password_mismatch), false);
                } else if (registerResultCode == 4) {
                    TextInputUtils.updateTextInputLayoutState(fragment.getRegisterLayout().getRegisterPasswordTextInputLayout(), fragment.getString(R.string.registration_error_password_too_short), false);
                } else if (registerResultCode == 5) {
                    TextInputUtils.updateTextInputLayoutState(fragment.getRegisterLayout().getRegisterPasswordTextInputLayout(), fragment.getString(R.string.registration_error_password_too_long), false);
                } else if (registerResultCode == -1) {
                    TextInputUtils.updateTextInputLayoutState(fragment.getRegisterLayout().getRegisterEmailTextInputLayout(), fragment.getString(R.string.toaster_something_wrong), false);
                }
            }
        }
    }
}

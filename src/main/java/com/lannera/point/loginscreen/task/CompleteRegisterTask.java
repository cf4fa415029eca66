/*
 * Runs the second registration step off the UI thread behind a non-cancelable progress dialog. It
 * builds form parameters from a CompleteRegistrationModel, saves name, gender and birthday in
 * Preferences under keys prefixed with the stored login, and posts the parameters with the stored
 * user id and access token. SyncHelper.registerStep2 turns each response into an integer code.
 * onPostExecute acts on that code: 0 syncs settings, sets the logged-in and registered flags and
 * notifies the fragment, while 1, 2 and -1 set an error on the fragment's second registration
 * layout. The fragment is held weakly, so its callbacks are skipped once it is gone.
 */
package com.lannera.point.loginscreen.task;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.lannera.point.MainActivity;
import com.lannera.point.R;
import com.lannera.point.SyncHelper;
import com.lannera.point.loginscreen.LoginScreenFragment;
import com.lannera.point.loginscreen.model.CompleteRegistrationModel;
import com.lannera.point.util.Preferences;
import com.lannera.point.util.TextInputUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class CompleteRegisterTask extends AsyncTask<CompleteRegistrationModel, Void, Integer> {

    /**
     * A weak reference keeps the task from holding the fragment alive; each use calls get() and
     * checks for null.
     */
    private WeakReference<LoginScreenFragment> loginScreenFragmentWeakReference;
    private SyncHelper mSyncHelper;
    private ProgressDialog dialog;

    /**
     * The dialog and SyncHelper are built from fragment.getActivity() on the caller's thread, so
     * the fragment must be attached when the task is created.
     */
    public CompleteRegisterTask(LoginScreenFragment fragment, int versionId, int userId) {
        loginScreenFragmentWeakReference = new WeakReference<>(fragment);
        dialog = new ProgressDialog(fragment.getActivity(), R.style.ThemeTransparentProgressDialog);
        mSyncHelper = new SyncHelper(fragment.getActivity(),versionId, userId, "com.std.fitness.point");

    }

    @Override
    protected void onPreExecute() {
        dialog.setMessage("Loading...");
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    protected Integer doInBackground(CompleteRegistrationModel... params) {

        // Only the first model is used; calling execute with no argument throws
        // ArrayIndexOutOfBoundsException here.
        CompleteRegistrationModel completeRegistrationModel = params[0];

        // Capacity 6 matches the most entries added below: first name, last name, three birthday
        // parts and gender.
        List<NameValuePair> prms = new ArrayList<>(6);
        prms.add(new BasicNameValuePair("registration_step2[firstname]", completeRegistrationModel.getFirstName()));
        prms.add(new BasicNameValuePair("registration_step2[lastname]", completeRegistrationModel.getLastName()));
        // When the birthday model is null, the first getter throws, so no birthday entries are
        // added and the request carries only names and gender.
        try {
            prms.add(new BasicNameValuePair("registration_step2[birthday][year]", completeRegistrationModel.getBirthdayModel().getYear()));
            prms.add(new BasicNameValuePair("registration_step2[birthday][month]", completeRegistrationModel.getBirthdayModel().getMonth()));
            prms.add(new BasicNameValuePair("registration_step2[birthday][day]", completeRegistrationModel.getBirthdayModel().getDay()));
        }
        catch (NullPointerException ne){
            // birthday is optional
        }
        prms.add(new BasicNameValuePair("registration_step2[gender]", completeRegistrationModel.getGender()));

        // Each profile key is prefixed with the stored login; for example login "user1" gives
        // "user1_USER_FIRST_NAME". The values are saved before the request, so they stay stored
        // even if the server rejects it.
        String login = Preferences.getString("USER_LOGIN");

        Preferences.putString(String.format("%s_USER_FIRST_NAME",login), completeRegistrationModel.getFirstName());
        Preferences.putString(String.format("%s_USER_LAST_NAME",login), completeRegistrationModel.getLastName());
        Preferences.putString(String.format("%s_USER_GENDER",login), completeRegistrationModel.getGender());

        try {
            Preferences.putString(String.format("%s_USER_BIRTHDAY", login), completeRegistrationModel.getBirthdayModel().getBirthday());
        } catch (NullPointerException ne){
            // birthday is optional
        }

        // CURRENT_USER_ID and ACCESS_TOKEN are read from Preferences at the moment the URL is
        // built.
        JSONObject completeRegistrationResponse = MainActivity.POST_WITH_PARAMS(String.format("https://www.app-backend.example/api/user/create/email/step2/%s?access_token=%s",
                Preferences.getString("CURRENT_USER_ID"), Preferences.getString("ACCESS_TOKEN")), prms);
        int result = mSyncHelper.registerStep2(completeRegistrationResponse);

        // refresh the access token and retry once
        if (result == 88) {
            mSyncHelper.refreshAccessToken();
            // The URL is rebuilt after the refresh so the new ACCESS_TOKEN is read; only one retry
            // happens, and its result is returned whatever it is.
            completeRegistrationResponse = MainActivity.POST_WITH_PARAMS(String.format("https://www.app-backend.example/api/user/create/email/step2/%s?access_token=%s",
                    Preferences.getString("CURRENT_USER_ID"), Preferences.getString("ACCESS_TOKEN")), prms);
            result = mSyncHelper.registerStep2(completeRegistrationResponse);
        }

        return result;
    }

    @Override
    protected void onPostExecute(Integer integer) {

        // Dismissed before any branch, so the dialog closes on every outcome, even when the
        // fragment is gone.
        dialog.dismiss();
        if (integer == 0){
            // The sync and both flags are applied even if the fragment has been destroyed; only
            // the fragment callback depends on it.
            mSyncHelper.syncAllSettings();
            Preferences.putBoolean("LOGGED_IN", true);
            Preferences.putBoolean("REGISTERED", true);
            LoginScreenFragment fragment = loginScreenFragmentWeakReference.get();
            if (fragment != null) {
                fragment.completeRegistrationSuccess();
            }
        }
        else{
            LoginScreenFragment loginScreenFragment = loginScreenFragmentWeakReference.get();
            if(loginScreenFragment != null){
                // Codes 1, 2 and -1 each put a message on a second-layout input; any other nonzero
                // code only closes the dialog.
                if(integer == 1){
                    TextInputUtils.updateTextInputLayoutState(
                            loginScreenFragment.getRegisterSecondLayout().getRegisterFirstNameTextInputLayout(),
                            loginScreenFragment.getString(R.string.registration_error_firstname_too_short),
                            false);
                }

                if(integer == 2){
                    TextInputUtils.updateTextInputLayoutState(
                            loginScreenFragment.getRegisterSecondLayout().getRegisterLastNameTextInputLayout(),
                            loginScreenFragment.getString(R.string.registration_error_firstname_too_long),
                            false);
                }

                if(integer == -1){
                    TextInputUtils.updateTextInputLayoutState(
                            loginScreenFragment.getRegisterSecondLayout().getRegisterFirstNameTextInputLayout(),
                            loginScreenFragment.getString(R.string.toaster_something_wrong),
                            false);                }
            }
        }
    }

}

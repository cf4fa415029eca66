/*
 * Requests a password reset for one email address off the UI thread. It first calls
 * SyncHelper.getAcessToken, then posts the email to the forgot endpoint with the stored
 * ACCESS_TOKEN, and SyncHelper.forgotPassword turns the response into a code. onPostExecute closes
 * the dialog and, if the fragment still exists, passes a message to manageServerError. The message
 * is a reset confirmation for 0, "not registered" for 1, and a generic error for anything else.
 */
package com.lannera.point.loginscreen.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.lannera.point.MainActivity;
import com.lannera.point.R;
import com.lannera.point.SyncHelper;
import com.lannera.point.loginscreen.LoginScreenFragment;
import com.lannera.point.util.Preferences;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ForgotPasswordTask extends AsyncTask<String, Void, Integer> {

    private WeakReference<LoginScreenFragment> loginScreenFragmentWeakReference;
    private SyncHelper mSyncHelper;
    private ProgressDialog dialog;

    /**
     * The dialog and SyncHelper are built from the activity passed in, not from
     * fragment.getActivity().
     */
    public ForgotPasswordTask(LoginScreenFragment fragment, Activity activity, int versionId, int userId) {
        loginScreenFragmentWeakReference = new WeakReference<>(fragment);
        dialog = new ProgressDialog(activity, R.style.ThemeTransparentProgressDialog);
        mSyncHelper = new SyncHelper(activity, versionId, userId, "com.std.fitness.point");
    }

    @Override
    protected void onPreExecute() {
        dialog.setMessage("Loading...");
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    protected Integer doInBackground(String... params) {
        // Runs before the request is built; the URL then reads whatever ACCESS_TOKEN is in
        // Preferences at that moment.
        mSyncHelper.getAcessToken();
        List<NameValuePair> prms = new ArrayList<>();
        // params[0] is the email sent to the server; execute needs at least one string.
        prms.add(new BasicNameValuePair("email", params[0]));

        JSONObject json = MainActivity.POST_WITH_PARAMS(String.format("https://www.app-backend.example/api/user/forgot?access_token=%s",
                Preferences.getString("ACCESS_TOKEN")), prms);

        return mSyncHelper.forgotPassword(json);
    }

    @Override
    protected void onPostExecute(Integer result) {
        dialog.dismiss();

        LoginScreenFragment loginScreenFragment = loginScreenFragmentWeakReference.get();
        if(loginScreenFragment != null){
            // Any code other than 0 or 1 falls to the generic message.
            switch (result) {
                case 0:
                    mSyncHelper.manageServerError(
                            loginScreenFragment.getString(R.string.password_has_been_reset));
                    break;
                case 1:
                    mSyncHelper.manageServerError(
                            loginScreenFragment.getString(R.string.forgot_email_error_not_registered));
                    break;

                default:
                    mSyncHelper.manageServerError(
                            loginScreenFragment.getString(R.string.toaster_something_wrong));
                    break;
            }
        }
    }

}

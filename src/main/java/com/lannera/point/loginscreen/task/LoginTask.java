/*
 * Logs in with two strings through SyncHelper.login off the UI thread, behind a non-cancelable
 * progress dialog. On code 0 it compiles app data, fills the exercise database when DB_INIT is not
 * set, then sets LOGGED_IN and LOGIN_EXECUTED and sends the fragment to the main activity. Code 1
 * puts a wrong email-and-password message on the login email input, and any other code only closes
 * the dialog.
 */
package com.lannera.point.loginscreen.task;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.lannera.point.ExerciseInsertHelper;
import com.lannera.point.IAPInsertHelper;
import com.lannera.point.R;
import com.lannera.point.SyncHelper;
import com.lannera.point.loginscreen.LoginScreenFragment;
import com.lannera.point.util.Preferences;
import com.lannera.point.util.TextInputUtils;

import java.lang.ref.WeakReference;

public class LoginTask extends AsyncTask<String, Void, Integer> {

    private WeakReference<LoginScreenFragment> loginScreenFragmentWeakReference;
    private ProgressDialog dialog;
    private SyncHelper mSyncHelper;
    private int versionId;

    /**
     * The dialog and SyncHelper come from fragment.getActivity(), so the fragment must be attached
     * here.
     */
    public LoginTask(LoginScreenFragment fragment, int versionId, int userId, boolean f) {

        loginScreenFragmentWeakReference = new WeakReference<>(fragment);
        dialog = new ProgressDialog(fragment.getActivity(), R.style.ThemeTransparentProgressDialog);
        mSyncHelper = new SyncHelper(fragment.getActivity(), versionId, userId, "com.std.fitness.point");
        this.versionId = versionId;
    }

    @Override
    protected void onPreExecute() {
        dialog.setMessage("Loading...");
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    protected Integer doInBackground(String... params) {

        // Expects at least two strings, passed to login in order; fewer throws
        // ArrayIndexOutOfBoundsException.
        return mSyncHelper.login(params[0], params[1], false);

    }

    @Override
    protected void onPostExecute(Integer result) {

        System.out.println("Logged in");
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(dialog.getContext());
        prefs.edit();

        switch (result) {

            case 0:
                mSyncHelper.compileAppData();


                // first login on this device: fill the exercise database
                if (!Preferences.getBoolean("DB_INIT")){

                    // Both helpers use the dialog's context, the activity captured at
                    // construction, which is available even if the fragment has detached. All the
                    // inserts run on the UI thread before the dialog is dismissed.
                    ExerciseInsertHelper exerciseInsertHelper = new ExerciseInsertHelper(dialog.getContext());

                    IAPInsertHelper iapInsertHelper = new IAPInsertHelper(dialog.getContext());
                    exerciseInsertHelper.insertStdExercises();
                    exerciseInsertHelper.insertFirstProExercises();
                    exerciseInsertHelper.insertSecondProExercises();
                    exerciseInsertHelper.insertBodyWeightExercises();
                    exerciseInsertHelper.createUUID();


                }


                // Each branch dismisses the dialog itself, so in the success case it stays up
                // until the database work is finished.
                dialog.dismiss();

                successLogin();
                break;
            case 1:
                dialog.dismiss();
                failLogin();
                break;
            default:
                dialog.dismiss();
                break;

        }


    }

    /**
     * The error is shown only on the email input, even though it concerns the email and password
     * together.
     */
    private void failLogin() {
        LoginScreenFragment fragment = loginScreenFragmentWeakReference.get();
        if(fragment != null){
            TextInputUtils.updateTextInputLayoutState(fragment.getLoginLayout().getLoginEmailTextInputLayout(),
                    fragment.getString(R.string.login_error_wrong_email_password_combination),
                    false);
        }
    }

    /**
     * Both flags are written before the fragment check, so they persist even when the fragment is
     * gone and navigation is skipped.
     */
    private void successLogin() {
        Preferences.putBoolean("LOGGED_IN", true);
        Preferences.putBoolean("LOGIN_EXECUTED", true);

        LoginScreenFragment fragment = loginScreenFragmentWeakReference.get();
        if(fragment != null){
            fragment.goToMainActivity("success login");
        }
    }
}

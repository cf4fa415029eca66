package com.lannera.point.loginscreen.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.lannera.point.DBAdapter;
import com.lannera.point.ExerciseInsertHelper;
import com.lannera.point.IAPInsertHelper;
import com.lannera.point.R;
import com.lannera.point.loginscreen.LoginScreenFragment;
import com.lannera.point.util.Preferences;

import java.lang.ref.WeakReference;

/**
 * "Skip for now" on the login screen: fills the database on a first start, as PromoSkipTask does
 * for the splash, then lets the fragment go on in its own mode.
 */
public class SkipTask extends AsyncTask<Void, Void, Integer> {

    private WeakReference<LoginScreenFragment> loginScreenFragmentWeakReference;
    private ProgressDialog dialog;
    private Activity activity;

    public SkipTask(LoginScreenFragment fragment) {
        loginScreenFragmentWeakReference = new WeakReference<>(fragment);
        activity = fragment.getActivity();
        dialog = new ProgressDialog(activity, R.style.ThemeTransparentProgressDialog);
    }

    @Override
    protected void onPreExecute() {
        dialog.setMessage("Loading...");
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    protected Integer doInBackground(Void... params) {

        /* ----------- INSERT STANDARD VALUES (EXERCISES) AND DEMO WORKOUT ----------- */
        if (!Preferences.getBoolean("DB_INIT")) {

            ExerciseInsertHelper exerciseHelper = new ExerciseInsertHelper(activity);
            IAPInsertHelper iapHelper = new IAPInsertHelper(activity);

            DBAdapter dbAdapter = new DBAdapter(activity);
            dbAdapter.open();
            exerciseHelper.insertStdExercises();
            exerciseHelper.insertFirstProExercises();
            exerciseHelper.insertSecondProExercises();
            exerciseHelper.insertBodyWeightExercises();
            exerciseHelper.createUUID();
            iapHelper.insertDemoWorkout();
            dbAdapter.close();
        }

        return 1;
    }

    @Override
    protected void onPostExecute(Integer result) {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
        LoginScreenFragment fragment = loginScreenFragmentWeakReference.get();
        if (fragment != null) {
            fragment.goToMainActivity("skip");
        }
    }
}

/*
 * Seeds the local database on first launch off the UI thread, behind a progress dialog the user
 * cannot cancel, and then moves the splash screen on to the main screen. onPreExecute shows the
 * dialog. doInBackground runs the exercise, UUID and demo-workout inserts unless the DB_INIT
 * preference reads true. onPostExecute navigates and then dismisses the dialog.
 */
package com.lannera.point.loginscreen.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.lannera.point.DBAdapter;
import com.lannera.point.ExerciseInsertHelper;
import com.lannera.point.IAPInsertHelper;
import com.lannera.point.R;
import com.lannera.point.SplashActivity;
import com.lannera.point.SyncHelper;
import com.lannera.point.util.Preferences;

public class PromoSkipTask extends AsyncTask<String, Void, Integer> {

    /**
     * Alert
     */
    ProgressDialog dialog;
    private SyncHelper mSyncHelper;
    private Activity activity;

    public PromoSkipTask(Activity activity) {
        this.activity = activity;
        // The dialog is built here so that it already exists when onPreExecute shows it on the UI
        // thread.
        dialog = new ProgressDialog(activity, R.style.ThemeTransparentProgressDialog);
    }

    @Override
    protected void onPreExecute() {
        dialog.setMessage("Loading...");
        // A non-cancelable dialog keeps the user on this screen until the seeding inserts have
        // finished.
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    protected Integer doInBackground(String... params) {

        /* ----------- INSERT STANDARD VALUES (EXERCISES) AND DEMO WORKOUT ----------- */
        if (!Preferences.getBoolean("DB_INIT")) {

            // Init the helper
            ExerciseInsertHelper exerciseHelper = new ExerciseInsertHelper(activity);
            IAPInsertHelper iapHelper = new IAPInsertHelper(activity);

            // Init the db
            DBAdapter dbAdapter = new DBAdapter(activity);
            // The database is opened before the insert calls and closed only after the last one.
            dbAdapter.open();
            // Insert exercises
            exerciseHelper.insertStdExercises();
            exerciseHelper.insertFirstProExercises();
            exerciseHelper.insertSecondProExercises();
            exerciseHelper.insertBodyWeightExercises();
            // Insert UUIDs
            exerciseHelper.createUUID();
            // Insert a demo workout in workout tab
            iapHelper.insertDemoWorkout();
            dbAdapter.close();
        }

        // The result is a constant, and onPostExecute does not read it.
        return 1;
    }

    /**
     * The activity is cast to SplashActivity, so it must be one or a ClassCastException is thrown.
     * Navigation starts before the dialog is dismissed.
     */
    @Override
    protected void onPostExecute(Integer result) {
        ((SplashActivity)activity).goToMain();
        // Dismiss only a dialog that is still showing.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}

/*
 * Regenerates the personal workout off the main thread and reconciles app state around it.
 * onPreExecute shows a blocking progress dialog, flags workouts for refresh and stops BodyTimer.
 * doInBackground runs Generator.generatePersonalWorkout. onPostExecute dismisses the dialog and
 * reschedules the subscription check from NEXT_PW_DATE. It then clears one-shot preference flags
 * and, depending on the constructor flags and PW_SUB_PURCHASED, finishes the host activity and
 * relaunches BodyTimer, restarts at SplashActivity, or refreshes MainActivity's workouts. The
 * context must be an Activity whenever those branches run, and a MainActivity when singlePurchase
 * is set.
 */
package com.lannera.point.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.lannera.point.MainActivity;
import com.lannera.point.R;
import com.lannera.point.SplashActivity;
import com.lannera.point.body.BodyTimer;

public class GenTask extends AsyncTask {

    Context context;
    ProgressDialog progress;

    private boolean isBackDoor;
    private boolean singlePurchase = false;

    public GenTask(Context context, boolean isBackDoor, boolean singlePurchase) {
        super();
        this.context = context;
        this.isBackDoor = isBackDoor;
        this.singlePurchase = singlePurchase;
    }

    @Override
    protected void onPreExecute()
    {
        progress = new ProgressDialog(context, R.style.ThemeTransparentProgressDialog);
        progress.setMessage("Loading...");
        // Not cancelable, so the user cannot leave while generation runs; onPostExecute is where
        // it is dismissed.
        progress.setCancelable(false);
        progress.show();

        Preferences.putBoolean("PW_REFRESH_WORKOUTS", true);

        BodyTimer.stop();

        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(Object result)
    {
        Logging.debug("IAP_TEST", "Finishing personal task");

        if (progress!=null && progress.isShowing()) progress.dismiss();

        // Runs before the TRIAL_WORKOUT branch, so the reschedule uses NEXT_PW_DATE as generation
        // left it rather than the emptied value.
        restartHandler();

        Preferences.putBoolean("PW_ALL_ANSWERED", false);

        if (Preferences.getBoolean("TRIAL_WORKOUT")){

            Preferences.putBoolean("TRIAL_WORKOUT", false);

            Preferences.putString("NEXT_PW_DATE","");
            Preferences.putLong("PW_DATE_STATE", 0);
        }

        // getHandlerDelay reads NEXT_PW_DATE, so when the trial branch above has emptied it,
        // BodyTimer is launched with a delay of 0.
        if (isBackDoor){
            ((Activity)context).finish();
            BodyTimer.launch(new GeneratorMath(context).getHandlerDelay(), context);
        }

        if (Preferences.getBoolean("PW_SUB_PURCHASED", false)){
            Preferences.putBoolean("PW_SUB_PURCHASED", false);
            try {
                Intent splashIntent = new Intent(context.getApplicationContext(), SplashActivity.class);
                splashIntent.setPackage(context.getPackageName());
                ((Activity)context).finish();
                context.startActivity(splashIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (singlePurchase) {
            ((MainActivity) context).refreshWorkouts(false);
        }
        super.onPostExecute(result);
    }

    @Override
    protected Object doInBackground(java.lang.Object[] objects) {
        //Generate personal workout
        Generator gen = new Generator(context);
        gen.generatePersonalWorkout();
        return null;
    }

    private void restartHandler() {
        GeneratorMath gm = new GeneratorMath(context);

        // An empty NEXT_PW_DATE means no free-workout date is scheduled, so no check is posted.
        if (!Preferences.getString("NEXT_PW_DATE").equals("")) {
            MainActivity.getFreePWHandler().removeCallbacks(null);

            Runnable runnable = new Runnable() {  //create a Runnable
                public void run() {
                    Logging.debug("SUB_TEST", "Checking if data refresh is necessary");
                    SubscriptionHelper.getInstance(context).doConnect();
                }
            };
            MainActivity.getFreePWHandler().postDelayed(runnable,gm.getHandlerDelay());
        }
    }
}

/*
 * Runs personal workout generation off the UI thread behind a modal progress dialog, then updates
 * preference flags and the screens around it. onPreExecute shows the non-cancelable dialog and
 * stops BodyTimer, doInBackground builds a BodyGenerator and calls generatePersonalWorkout, and
 * onPostExecute on the UI thread sets PW_REFRESH_WORKOUTS, dismisses the dialog, handles the
 * back-door, subscription and single-purchase cases in that order, and finally reschedules the
 * free personal workout check.
 */
package com.lannera.point.body;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.lannera.point.MainActivity;
import com.lannera.point.R;
import com.lannera.point.SplashActivity;
import com.lannera.point.util.GeneratorMath;
import com.lannera.point.util.Logging;
import com.lannera.point.util.Preferences;
import com.lannera.point.util.SubscriptionHelper;

public class BodyGenTask extends AsyncTask {
    ProgressDialog progress;
    Context context;
    private boolean isBackDoor, singlePurchase;


    public BodyGenTask(Context context, boolean isBackDoor, boolean singlePurchase) {
        this.context = context;
        this.isBackDoor = isBackDoor;
        this.singlePurchase = singlePurchase;
    }


    @Override
    protected void onPreExecute() {
        progress = new ProgressDialog(context, R.style.ThemeTransparentProgressDialog);
        progress.setMessage("Loading...");


        progress.setCancelable(false);
        progress.show();
        BodyTimer.stop();

        super.onPreExecute();
    }

    @Override
    protected Object doInBackground(Object[] params) {
        BodyGenerator bodyGenerator = new BodyGenerator(context);
        bodyGenerator.generatePersonalWorkout();

        return null;
    }


    @Override
    protected void onPostExecute(Object result) {
        Logging.debug("TEST", "FInishing bodyweiht task");
        Preferences.putBoolean("PW_REFRESH_WORKOUTS", true);
        // Ending a trial clears NEXT_PW_DATE, so restartHandler below then posts nothing.
        if (Preferences.getBoolean("TRIAL_WORKOUT")) {
            Preferences.putBoolean("TRIAL_WORKOUT", false);
            Preferences.putString("NEXT_PW_DATE", "");
            Preferences.putLong("PW_DATE_STATE", 0);

        }

        if (progress != null && progress.isShowing()) {
            progress.dismiss();

        }
        // context is cast to Activity here and for BW_SUB_PURCHASED, so both paths need an
        // Activity context; this one finishes it and relaunches BodyTimer with the generator's
        // delay.
        if (isBackDoor) {
            ((Activity) context).finish();
            BodyTimer.launch(new GeneratorMath(context).getHandlerDelay(), context);

        }

        if (Preferences.getBoolean("BW_SUB_PURCHASED", false)) {
            Preferences.putBoolean("BW_SUB_PURCHASED", false);
            try {
                // The flag is reset before relaunching, so the splash restart happens once per
                // purchase; failures are only printed.
                Intent intent = new Intent(context.getApplicationContext(), SplashActivity.class);
                intent.setPackage(context.getPackageName());
                ((Activity) context).finish();
                context.startActivity(intent);


            } catch (Exception e) {

                e.printStackTrace();


            }
        }


        // The refresh only works when context is a MainActivity; a failed cast or refresh is
        // silently ignored.
        if (singlePurchase) {
            try {
                ((MainActivity) context).refreshWorkouts(false);
            } catch (Exception e) {

            }

        }
        restartHandler();

        super.onPostExecute(result);
    }

    private void restartHandler() {
        GeneratorMath generatorMath = new GeneratorMath(context);
        // Posts the check only when a next date is stored and the delay is positive, so a delay of
        // 0 or an empty NEXT_PW_DATE leaves nothing scheduled; once the delay passes, the runnable
        // reconnects SubscriptionHelper.
        if (!Preferences.getString("NEXT_PW_DATE").equals("") && generatorMath.getHandlerDelay() > 0) {
            MainActivity.getFreePWHandler().removeCallbacks(null);
            Runnable plusFreePWRunnable = new Runnable() {
                @Override
                public void run() {
                    Logging.debug("SUB_TEST", "Checking if data refresh is necessary");
                    SubscriptionHelper subscriptionHelper = SubscriptionHelper.getInstance(context);
                    subscriptionHelper.doConnect();
                }
            };
            MainActivity.getFreePWHandler().postDelayed(plusFreePWRunnable, generatorMath.getHandlerDelay());

        }
    }
}

package com.lannera.point.units_dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.lannera.point.DBAdapter;
import com.lannera.point.MainActivity;
import com.lannera.point.R;
import com.lannera.point.util.Logging;
import com.lannera.point.util.Preferences;
import com.lannera.point.util.UnitConverter;
import com.lannera.point.util.WearCommunicationHelper;

/**
 * Runs after the units dialog is confirmed; the chosen units are already stored. The database keeps
 * kg, km and cm. Data from before that rule (UPGRADED_TO_14) or restored from such a backup
 * (restore) hold their values in the units the user used, which are the ones just chosen: they are
 * converted to kg, km and cm. Then the screens are rebuilt and the units are synced.
 */
public class ConvertTask extends AsyncTask {

    private Context ctx;
    private boolean restore;
    private ProgressDialog progress;

    public ConvertTask(Context ctx, boolean restore) {
        this.ctx = ctx;
        this.restore = restore;
    }

    @Override
    protected void onPreExecute() {
        progress = new ProgressDialog(ctx, R.style.ThemeTransparentProgressDialog);
        progress.setCancelable(false);
        progress.show();
        super.onPreExecute();
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        if (restore || Preferences.getBoolean("UPGRADED_TO_14", false)) {
            UnitConverter uc = new UnitConverter(ctx);
            // Stored unit per chosen unit, e.g. 0.4536 kg per lb.
            double kg = 1 / uc.from(1.0, "kg");
            double km = 1 / uc.from(1.0, "km");
            double cm = 1 / uc.from(1.0, "cm");
            Logging.debug("UNITS_TEST", "Converting stored values, restore: " + restore);

            DBAdapter myDBAdapter = new DBAdapter(ctx);
            SQLiteDatabase db = myDBAdapter.open();
            db.beginTransaction();
            try {
                db.execSQL("UPDATE logs SET weight = weight * ? WHERE log_exercise_musclegroup <> ?", new Object[]{kg, "Cardio"});
                db.execSQL("UPDATE logs SET weight = weight * ? WHERE log_exercise_musclegroup = ?", new Object[]{km, "Cardio"});
                db.execSQL("UPDATE workout SET last_weight = last_weight * ? WHERE exercise_musclegroup <> ?", new Object[]{kg, "Cardio"});
                db.execSQL("UPDATE workout SET last_weight = last_weight * ? WHERE exercise_musclegroup = ?", new Object[]{km, "Cardio"});
                db.execSQL("UPDATE tracker SET user_weight = user_weight * ?", new Object[]{kg});
                for (String column : new String[]{"user_height", "user_neck", "user_chest", "user_waist", "biceps_left", "biceps_right",
                        "thights_left", "thights_right", "calves_left", "calves_right", "hips"}) {
                    db.execSQL("UPDATE tracker SET " + column + " = " + column + " * ?", new Object[]{cm});
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            myDBAdapter.close();
        }
        Preferences.putBoolean("UPGRADED_TO_14", false);
        return null;
    }

    @Override
    protected void onPostExecute(Object result) {
        if (progress != null && progress.isShowing()) progress.dismiss();

        MainActivity mainActivity = (MainActivity) ctx;
        new WearCommunicationHelper(mainActivity).sendSettings();
        mainActivity.syncAllSettings();
        mainActivity.refreshFragsAfterUnitsChange();
        super.onPostExecute(result);
    }
}

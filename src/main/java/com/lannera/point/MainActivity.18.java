package com.lannera.point;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;
import com.lannera.point.units_dialog.UnitsDialog;
import com.lannera.point.util.Logging;
import com.lannera.point.util.Preferences;
import com.lannera.point.util.StyleHelper;
import com.github.javiersantos.piracychecker.PiracyChecker;
import com.github.javiersantos.piracychecker.callbacks.PiracyCheckerCallback;
import com.github.javiersantos.piracychecker.enums.Display;
import com.github.javiersantos.piracychecker.enums.InstallerID;
import com.github.javiersantos.piracychecker.enums.PiracyCheckerError;
import com.github.javiersantos.piracychecker.enums.PirateApp;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.MessageClient;
import com.google.firebase.analytics.FirebaseAnalytics;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.Locale;

public class MainActivity extends AppCompatActivity implements DataClient.OnDataChangedListener,
        MessageClient.OnMessageReceivedListener, CapabilityClient.OnCapabilityChangedListener {



    //Firebase Analytics
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * One editor is shared by both tasks and the click handlers. Each commit writes synchronously.
     */
    SharedPreferences.Editor editor;

    private boolean isUnitsSelector;

    private boolean isUnitsRestore;

    private StyleHelper mStyleHelper;

    private RadioGroup bottomNavBar;

    //Shared Preferences
    private SharedPreferences prefs;
    private DBAdapter myDBAdapter;

    //Startup timing
    long start;
    long end;



    /**
     * This runs the startup database and preference work off the UI thread, behind a progress
     * dialog. It then builds the interface and runs the one-time notices and the installer check.
     */
    private class LoaderTask extends AsyncTask {
        private ProgressDialog dialog;
        public LoaderTask(Context c){
            dialog = new ProgressDialog(c, R.style.ThemeTransparentProgressDialog);
        }

        @Override
        protected Object doInBackground(Object... arg0) {

            //If the database was already initialised
            if(prefs.getBoolean("DB_INIT", false)) {
                Logging.debug("TEST", "First launch, starting inserts");
                DBAdapter myInsertadapter = new DBAdapter(MainActivity.this);
                myInsertadapter.open();
                //Finally open and close database
                myInsertadapter.close();

                    //If app was upgraded and version is Std
                    if (prefs.getBoolean("DB_UPGERADED_TO_6_OR_HIGHER", false) && getVersionId() == 0) {
                        //Insert first set of exercises
                            ExerciseInsertHelper myExerciseHelper = new ExerciseInsertHelper(MainActivity.this);

                            myExerciseHelper.insertFirstProExercises();
                            Logging.debug("TEST", "First exercises inserted");
                            //Insert second set of exercises
                            myExerciseHelper.insertSecondProExercises();
                            Logging.debug("TEST", "Second exercises inserted");
                            //Insert third set of exercises
                            myExerciseHelper.insertBodyWeightExercises();
                            Logging.debug("TEST", "Bodyweight exercises inserted");

                            //And create UUIDs
                            myExerciseHelper.createUUID();
                            Logging.debug("TEST", "UUIDs created");

                        //Exercises were inserted after upgrade
                        editor.putBoolean("DB_UPGERADED_TO_6_OR_HIGHER", false);
                        editor.commit();
                        //Reset exercise counter
                        editor.putInt("EXERCISE_COUNTER", 0);
                        editor.commit();
                        //Reset user counter
                        editor.putInt(prefs.getString("USER_LOGIN", "") + "_USER_COUNTER", 0);
                        editor.commit();
                        }

                    //If db was not prepared for sync, prepare it and set the flag
                    if(!Preferences.getBoolean("PREPARED_FOR_SYNC", true)) {
                        myDBAdapter.setUpDbForSync(false);
                        Preferences.putBoolean("PREPARED_FOR_SYNC", true);
                    }
                    // The fix runs once, and the flag is committed only after the adapter is
                    // closed again.
                    if(!prefs.getBoolean("FIXED_SYNC_EXERCISES", false)) {
                        myInsertadapter.open();
                        myInsertadapter.fixSyncExercises();
                        myInsertadapter.close();
                        editor.putBoolean("FIXED_SYNC_EXERCISES", true);
                        editor.commit();
                    }
                }
            //Set unit preferences once, depending on whether metric units are used
            if(!prefs.getBoolean("UNITS_CHANGED", false)) {
                if(prefs.getBoolean("UNITS_METRIC", true)) {
                    editor.putBoolean("UNITS_WEIGHT_KG", true);
                    editor.putBoolean("UNITS_DISTANCE_KM", true);
                    editor.putBoolean("UNITS_HEIGHT_CM", true);
                    editor.commit();
                } else{
                    editor.putBoolean("UNITS_WEIGHT_LB", true);
                    editor.putBoolean("UNITS_WEIGHT_KG", false);
                    editor.putBoolean("UNITS_DISTANCE_KM", false);
                    editor.putBoolean("UNITS_HEIGHT_CM", false);
                    editor.commit();
                }
                editor.putBoolean("UNITS_CHANGED", true);
                editor.commit();
            }
            //Last weight appears to have been not set. Get latest one and save for future reference
            if(prefs.getFloat("LAST_WEIGHT", 0) == 0) {

                myDBAdapter.open();
                Cursor userWeight = myDBAdapter.getTrackerUserWeight("1");
                float savedLatest = 0;
                if(userWeight.moveToFirst()){
                    // Column 5 of the first row of the tracker weight cursor is taken as the
                    // latest weight.
                    savedLatest = userWeight.getFloat(5);
                }
                editor.putFloat("LAST_WEIGHT", savedLatest);
                editor.commit();
                myDBAdapter.close();
            }

            return null;
        }

        @Override
        protected void onPreExecute() {


            // The dialog cannot be dismissed, which keeps the user out of the interface until
            // setUpPager runs in onPostExecute.
            dialog.setCancelable(false);


            dialog.show();

            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Object result) {

            Logging.debug("TEST", "Launcher background done, setting up interface");
            setUpPager();
            bottomNavBar.check(R.id.tab_exercises);
            if(dialog.isShowing()){
                dialog.dismiss();
            }
             // DB_INIT is false only until the first launch finishes. The ping and the one-time
             // notice run just then.
             if(!prefs.getBoolean("DB_INIT", false)) {
                 myDBAdapter.new PingTask().execute();
                 editor.putBoolean("DB_INIT", true);
                 editor.commit();
                 // The flag is cleared before the alert is shown, so the notice appears at most
                 // once.
                 if(Preferences.getBoolean("VALID_UNTIL_UNPARSABLE")){
                     Preferences.putBoolean("VALID_UNTIL_UNPARSABLE", false);
                     AlertDialog dialog = new AlertDialog.Builder(MainActivity.this)
                             .setMessage(R.string.valid_until_unparsable).setCancelable(true)
                             .setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                                 @Override
                                 public void onClick(DialogInterface dialog, int which) {

                                 }
                             }).create();
                                     dialog.show();
                     // The theme is applied after show(), once the dialog's views exist.
                     mStyleHelper.updateDialogUiTheme(dialog);
                 }
             }


            // The units dialog opens when it was requested or when the UPGRADED_TO_14 flag is set.
            if(isUnitsSelector
                    || Preferences.getBoolean("UPGRADED_TO_14", false)){

               UnitsDialog.newInstance(MainActivity.this, isUnitsRestore).showUnitsConvertDialog();
            }
            Logging.debug("TEST", "All done, finishing background launcher task");

            Logging.debug("Piracy_TEST", "Checking for piracy");
            // The installer check needs Play services. Both outcomes log the same event and differ
            // only in INSTALLED_FROM_PLAY.
            if(checkPlayServices()) {
                new PiracyChecker(MainActivity.this)
                        .enableInstallerId(InstallerID.GOOGLE_PLAY)
                        .callback(new PiracyCheckerCallback() {
                            @Override
                            public void allow() {
                                Logging.debug("Piracy_TEST", "Piracy checker has detected no problems");
                                Bundle bundle = new Bundle();
                                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "PLAY_INSTALLER");
                                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "PLAY_INSTALLER");
                                bundle.putString("INSTALLED_FROM_PLAY", "YES");
                                mFirebaseAnalytics.logEvent("PLAY_INSTALLER", bundle);
                            }

                            @Override
                            public void doNotAllow(PiracyCheckerError error, PirateApp pirateApp) {
                                Logging.debug("Piracy_TEST", "Piracy checker has detected and logged installation from unathorized source");
                                Bundle bundle = new Bundle();
                                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "PLAY_INSTALLER");
                                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "PLAY_INSTALLER");
                                bundle.putString("INSTALLED_FROM_PLAY", "NO");
                                mFirebaseAnalytics.logEvent("PLAY_INSTALLER", bundle);
                                editor.putBoolean("DB_INIT", true);
                            }

                            @Override
                            public void onError(PiracyCheckerError error) {
                                Logging.debug("Piracy_TEST", "Piracy checker has encountered an error: " + error.toString());
                            }
                        })
                        .display(Display.ACTIVITY)
                        .start();
            }
            Logging.debug("P_TEST", "Finishing Startup");
            end = System.currentTimeMillis();
            Logging.debug("TEST_O", "End of main startup");
            // The logged duration is in milliseconds, measured from start.
            Logging.debug("TEST_O", "Time for starup: " + (end - start));
            super.onPostExecute(result);
        }

        /**
         * Only SUCCESS counts. Missing, disabled or outdated services all return false.
         */
        private boolean checkPlayServices(){
            GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
            int result = apiAvailability.isGooglePlayServicesAvailable(MainActivity.this);
            if(result == ConnectionResult.SUCCESS){
                return true;
            }
            return false;
        }
    }

    /**
     * This decides whether to show the promotion image and downloads or reuses it in the
     * background. The dialog is shown only if the task was not cancelled.
     */
    private class MyAsyncTask extends AsyncTask
    {

         private WeakReference<MainActivity> weakRef;

         public MyAsyncTask(MainActivity activity) {
            weakRef = new WeakReference<MainActivity>(activity);
            // Field initializers run before this body, so this assignment replaces the empty
            // default. Version ids other than 0 and 1 keep the empty base path.
            if(getVersionId() == 0) {
                urlFirstPart = "https://www.promo-host.example/promotion/android/new/std/";
            }else if(getVersionId() == 1){
                urlFirstPart = "https://www.promo-host.example/promotion/android/new/pro/";
            }
        }
        boolean showImage = false;

        MyParser parser;
        boolean imageExceptionThrown = false;
        Bitmap download = null;
        String urlFirstPart = "";
        /**
         * This takes the device language code, so a German locale requests "de_image.png".
         */
        String urlSecondPart = Locale.getDefault().getLanguage() + "_image.png";

        /**
         * A cached promo_image.png is reused when present. Otherwise the locale image is fetched,
         * then the English one, and the result is written back as the cache for later launches.
         */
        public void downloadImage(File dir) {
            File file = new File(dir.getPath() + File.separator + "promo_image.png");
            if(file.exists()){
                download = BitmapFactory.decodeFile(dir.getPath() + File.separator + "promo_image.png");
            }else {

                Logging.debug("FP_SYNC", "File not found in storage. Trying to download it");
                try {
                    URL myImageUrl = new URL(urlFirstPart + urlSecondPart);
                    InputStream myInStream = myImageUrl.openStream();
                    download = BitmapFactory.decodeStream(myInStream);
                    myInStream.close();
                } catch (Exception e) {

                    //Fall back to the English image
                    if (download == null) {
                        InputStream myInStream = null;
                        try {
                            URL myImageUrl = new URL(urlFirstPart + "en_image.png");
                            myInStream = myImageUrl.openStream();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                        download = BitmapFactory.decodeStream(myInStream);
                        try {
                            myInStream.close();
                        }catch (NullPointerException ex){
                            // A null stream means the English image could not be opened either.
                            // The flag makes onPostExecute return before building any dialog, and
                            // returning here skips writing the cache file.
                            imageExceptionThrown = true;
                            return;
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }

                        e.printStackTrace();
                    }
                }

                Logging.debug("FP_SYNC", "Saving iamge to sd");
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(file);
                    download.compress(Bitmap.CompressFormat.PNG, 90, fos);
                    fos.close();
                } catch (FileNotFoundException e) {

                    Logging.debug("FOS", "File not found");
                }
                catch (IOException e) {
                    Logging.debug("FOS", "Error accessing file");
                }

            }
        }

        @Override
        protected void onPostExecute(Object o) {
            if(imageExceptionThrown){
                return;
            }


                // The activity may have finished while the download ran. The weak reference lets
                // this skip the dialog instead of attaching one to a finishing activity.
                if(weakRef.get() != null && !weakRef.get().isFinishing()) {
                    FrameLayout container = new FrameLayout(MainActivity.this);
                    final ImageView imageView = new ImageView(MainActivity.this);
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.gravity = Gravity.CENTER;
                    imageView.setLayoutParams(params);
                    if (download == null) {
                        cancel(true);
                    }
                    imageView.setImageBitmap(download);
                    container.addView(imageView);
                    container.setBackgroundColor(Color.parseColor("#ededed"));
                    final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setView(container)
                            .setCancelable(true)
                            .setPositiveButton(MainActivity.this.getString(R.string.Ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .setNegativeButton(MainActivity.this.getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    //Mark dialog as not showing if person closes the dialog
                                    editor.putBoolean("DIALOG_SHOWING", false);
                                    editor.commit();
                                    dialog.cancel();

                                }
                            });
                    final AlertDialog dialog = builder.create();
                    mStyleHelper.updateDialogUiTheme(dialog);
                    //Mark dialog as showing
                    dialog.show();
                    // DIALOG_SHOWING is set only after show() and is cleared by the OK button, a
                    // tap on the image, or Cancel.
                    editor.putBoolean("DIALOG_SHOWING", true);
                    editor.commit();
                    // Buttons exist only after show(). Replacing the listener here lets this
                    // handler run its own logic and dismiss the dialog itself.
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (parser.isOpenUrlOnClick()) {
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(parser.getUrlString()));
                                startActivity(browserIntent);
                                // This value is committed by the commit below, together with
                                // DIALOG_SHOWING.
                                editor.putInt("TIMES_POPUP_SHOWN", 63536);
                            }
                            editor.putBoolean("DIALOG_SHOWING", false);
                            editor.commit();
                            dialog.dismiss();
                        }
                    });
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (parser.isOpenUrlOnClick()) {
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(parser.getUrlString()));
                                startActivity(browserIntent);
                                editor.putInt("TIMES_POPUP_SHOWN", 63536);
                            }
                            editor.putBoolean("DIALOG_SHOWING", false);
                            editor.commit();
                            dialog.dismiss();
                        }
                    });
                }
            super.onPostExecute(o);
        }

        @Override
        protected Object doInBackground(Object... objects) {

            try {
                // The parser is created here, in the background. The click handlers read it later
                // on the UI thread.
                parser = new MyParser(getVersionId(), getShopId());
                File path = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES);
                File dir = new File(path, "FitnessPointPromo");
                if (!dir.exists() && !dir.mkdirs()) {
                    Logging.debug("FitnessPointCamera", "failed to create directory");
                    // cancel(true) does not stop this method, which keeps running. It does mean
                    // onPostExecute is skipped, so every cancelled path shows no dialog.
                    cancel(true);
                }


                if (parser.isIndexParsed()) {
                    //If campaign has changed, remove file and set counter to zero
                    if (!parser.getCampaign().equals(prefs.getString("CAMPAIGN", ""))) {
                        editor.putInt("TIMES_POPUP_SHOWN", 0);
                        editor.putString("CAMPAIGN", parser.getCampaign());
                        editor.commit();
                        File file = new File(dir.getPath() + File.separator + "promo_image.png");
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                    // The popup is considered only on launches where APP_LAUNCHED is a multiple of
                    // the show interval. For example, with an interval of 3, counts 0, 3 and 6
                    // qualify and 1, 2, 4 and 5 do not. The counter advances on both branches, so
                    // every run moves it by one. A zero interval throws here, and the empty catch
                    // below swallows it.
                    if (prefs.getInt("APP_LAUNCHED", 0) % parser.getShowInterval() == 0) {
                        // This caps how often one campaign is shown. With a maximum of 2, the
                        // image appears while the shown count is 0 or 1. Both counters are then
                        // committed together after the download attempt.
                        if (prefs.getInt("TIMES_POPUP_SHOWN", 0) < parser.getMaxOpenTimes()) {
                            showImage = true;
                            this.downloadImage(dir);
                            editor.putInt("TIMES_POPUP_SHOWN", prefs.getInt("TIMES_POPUP_SHOWN", 0) + 1);
                            editor.putInt("APP_LAUNCHED", prefs.getInt("APP_LAUNCHED", 0) + 1);
                            editor.commit();
                        } else {
                            cancel(true);
                        }
                    } else {
                        editor.putInt("APP_LAUNCHED", prefs.getInt("APP_LAUNCHED", 0) + 1);
                        editor.commit();
                        cancel(true);
                    }
                } else {
                    cancel(true);
                }
            }catch (Exception ex){

            }

            return null;
        }

    }

}

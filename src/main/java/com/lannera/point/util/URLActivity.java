/*
 * Handles view intents that carry a query parameter s and routes each value to one action. The
 * actions are forwarding to MainActivity with extras, preparing the database for sync, asking for
 * an e-mail login, or, for mailto, sending a mail with copies of the app's databases. The mailto
 * path runs in three steps: a storage permission request, then its result starting the send intent
 * with code 222, then onActivityResult deleting a file and finishing. Any other s value, or none,
 * is passed to MainActivity as skuWorkout.
 */
package com.lannera.point.util;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.lannera.point.DBAdapter;
import com.lannera.point.MainActivity;
import com.lannera.point.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Locale;

public class URLActivity extends AppCompatActivity {

    /**
     * Matched in onRequestPermissionsResult, where the mail is sent whether or not the permission
     * is granted.
     */
    private static final int REQUEST_WRITE = 1;
    private static final String[] PERMISSIONS_WRITE = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_url);

        getWindow().getDecorView().setBackgroundResource(R.drawable.splash);

        // Runs only on API 24 and up. The static method is found by reflection and invoked with a
        // null receiver, and any failure is only printed, so startup continues.
        if (Build.VERSION.SDK_INT >= 24) {
            try {
                // Allow file:// URIs to be shared with other apps
                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                m.invoke(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Only ACTION_VIEW is handled; for any other action the activity stays open on its splash
        // background. getQueryParameter returns null when s is absent, which matches no named
        // branch and falls to the last one.
        String action2; Intent intent = getIntent();
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            action2 = intent.getData().getQueryParameter("s");
            Logging.debug("TEST", "Starting URL, action is: "+action2);

            if("mailto".equals(action2)) {
                // The mail itself is started from onRequestPermissionsResult, not here.
                requestPermissions(PERMISSIONS_WRITE, REQUEST_WRITE);
            }
            else if("restore".equals(action2)) {
                Preferences.initialize(this);
                startManualPreparation();
            }
            else if("personal_workout".equals(action2)) {

                Intent passedIntent = new Intent(this, MainActivity.class);
                passedIntent.putExtra("passedPackage", "com.std.fitness.point");
                passedIntent.putExtra("isBackDoor", true);
                gotoMain(passedIntent);
            }
            else if("units".equals(action2)) {

                Intent passedIntent = new Intent(this, MainActivity.class);
                passedIntent.putExtra("passedPackage", "com.std.fitness.point");
                passedIntent.putExtra("isUnitsSelector", true);
                gotoMain(passedIntent);
            }
            else if("units_restore".equals(action2)) {

                Intent passedIntent = new Intent(this, MainActivity.class);
                passedIntent.putExtra("passedPackage", "com.std.fitness.point");
                passedIntent.putExtra("isUnitsSelector", true);
                passedIntent.putExtra("isUnitsRestore", true);
                gotoMain(passedIntent);
            }
            else if("email".equals(action2)) {
                Logging.debug("TEST", "Starting manual mail input");

                Preferences.initialize(this);
                showMailDialog();
            }
            else {

                // Any unrecognised value, including null, is handed over as the workout SKU.
                Intent passedIntent = new Intent(this, MainActivity.class);
                passedIntent.putExtra("passedPackage", "com.std.fitness.point");
                passedIntent.putExtra("skuWorkout", action2);

                gotoMain(passedIntent);
            }
        }
    }

    /**
     * Every forwarding path ends here. Fixed zero version and shop ids are added, and finish()
     * takes this activity off the back stack.
     */
    private void gotoMain(Intent passedIntent) {

        passedIntent.putExtra("versionId", 0);
        passedIntent.putExtra("shopId", 0);
        startActivity(passedIntent);
        finish();
    }

    private void startPersonalWorkoutActivity() {
        PersonalWorkoutActivity.start(this, false);
    }

    /**
     * Prepares the database for sync, then confirms; pressing OK closes the activity.
     */
    private void startManualPreparation() {

        DBAdapter dbAdapter = new DBAdapter(this);
        dbAdapter.setUpDbForSync(true);

        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.Done))
                .setCancelable(true)
                .setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_WRITE) {

            // An empty grantResults, as after a cancelled request, counts as denied. Either way
            // the mail is started, with an explanatory note in the denied case.
            if (grantResults.length > 0 && grantResults[0]
                    == PackageManager.PERMISSION_GRANTED) {
                Logging.debug("TAG", "PERMISSION_GRANTED");
                startMailActivity("");
            } else {
                startMailActivity("The app was not allowed to temporarily write to your storage");
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 222 is the code startMailActivity uses, so this runs when the send activity returns,
        // whatever its resultCode. It deletes DB.sql from the FP folder and then finishes.
        if(requestCode == 222) {

            String[] strings = getApplicationContext().databaseList();
            PreferenceManager.getDefaultSharedPreferences(this);
            File externalFilesDir = getExternalFilesDir("FP");
            boolean deleted = false;

            for(int i = 0; i<strings.length; i++) {
                deleted = new File(externalFilesDir.getPath()+"/DB.sql").delete();
            }
            Logging.debug("TEST DELETE", ""+deleted);
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void startMailActivity(String info) {

        // Stays empty if the package lookup fails, so the subject then has no version number.
        String versionName = "";
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // The body starts with the device model, the OS release and the stored USER_LOGIN (empty
        // if unset). A non-empty info note is appended after a blank line.
        String modelName = android.os.Build.MODEL + ", OS "+ Build.VERSION.RELEASE+"\nUser: "+sharedPref.getString("USER_LOGIN", "");

        if(!info.equals("")) modelName += "\n\n"+info;
        String subjectLine = "Fitness Point Std Ver. "+versionName+" "+ Locale.getDefault().getDisplayLanguage();
        String[] strings = getApplicationContext().databaseList();

        if(strings.length == 0) {
            modelName += "\n No databases found";
        }

        final Intent backupMailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        // setPackage limits delivery to this app's own components.
        backupMailIntent.setPackage(getPackageName());
        backupMailIntent.setType("*/*");
        backupMailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "support@app.example" });

        modelName += "\n\nData:";
        backupMailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subjectLine);

        ArrayList<Uri> uris = new ArrayList<Uri>();

        for(int i = 0; i<strings.length; i++) {

            Logging.debug("TEST", strings[i]);

            modelName += "\n "+strings[i];

            try {
                // Journal files are skipped. Other names lose everything from the last @, so a
                // database named log@x is copied as log.
                if(!strings[i].contains("journal")) {

                    String name;

                    if(strings[i].contains("@")) {
                        name = strings[i].substring(0, strings[i].lastIndexOf("@"));
                    }
                    else {
                        name = strings[i];
                    }
                    // If the copy fails, newFile is null and the next call throws. The catch logs
                    // it, and that file is left out of the attachments while its name stays in the
                    // body.
                    File newFile = copyFileToExternal(getDatabasePath(strings[i]), name);

                    newFile.setReadable(true, false);
                    // The authority is the package name plus .fileprovider and has to match the
                    // provider the app declares.
                    Uri fileUri = FileProvider.getUriForFile(
                            this,
                            getApplicationContext()
                                    .getPackageName() + ".fileprovider", newFile);
                    uris.add(fileUri);
                    backupMailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // Data and type are overwritten for each file, so they end up on the last
                    // attached one; all files travel in EXTRA_STREAM.
                    backupMailIntent.setDataAndType(fileUri, getContentResolver().getType(fileUri));
                }
            } catch (Exception e) {
                Logging.debug("TEST", "Error: "+e.getLocalizedMessage());
            }
        }

        backupMailIntent.putExtra(android.content.Intent.EXTRA_TEXT, modelName);
        backupMailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        // Code 222 is what ties the return to onActivityResult.
        startActivityForResult(backupMailIntent, 222);
    }

    /**
     * Copies the database byte for byte, in 1 KB chunks, into the FP external folder under the
     * given name, overwriting any existing file. Returns null on any exception or if the file is
     * missing afterwards.
     */
    private File copyFileToExternal(File databasePath, String string) {

        try{
            File targetLocation = getExternalFilesDir("FP");

            try (FileInputStream in = new FileInputStream(databasePath);
                 FileOutputStream out = new FileOutputStream(targetLocation.getPath()+"/"+string)) {

                byte[] buff = new byte[1024];
                int read = 0;

                while ((read = in.read(buff)) != -1) {
                    out.write(buff, 0, read);
                }

                in.close();
                out.close();
            }

            File newFile = new File(targetLocation.getPath()+"/"+string);

            if(newFile.exists()) return newFile;
        }
        catch (Exception e) {
            Logging.debug("TEST", "Error: "+e.getLocalizedMessage());
        }
        return null;
    }

    /**
     * Asks for an e-mail in a dialog. OK with text stores it as USER_LOGIN and closes the
     * activity; OK with empty text, or Cancel, only closes the dialog.
     */
    private void showMailDialog() {

        StyleHelper styler = new StyleHelper(this);

        LinearLayout dialogLayout = new LinearLayout(this);
        dialogLayout.setPadding(styler.calculatePixels(50),styler.calculatePixels(16),styler.calculatePixels(50),styler.calculatePixels(10));
        dialogLayout.setOrientation(LinearLayout.VERTICAL);

        final EditText emailText = new EditText(URLActivity.this);

        // Fixed 10 by 10 spacer above the text field.
        View v = new View(URLActivity.this);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(styler.calculatePixels(10), styler.calculatePixels(10));
        v.setLayoutParams(lp);

        dialogLayout.addView(v);

        lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        emailText.setLayoutParams(lp);
        emailText.setTextColor(styler.getPrimaryTextColor());
        emailText.setHint("Please enter your eMail");
        emailText.setHintTextColor(Color.parseColor("#d3d3d3"));

        emailText.setText("");
        dialogLayout.addView(emailText);

        AlertDialog.Builder builder = new AlertDialog.Builder(URLActivity.this);
        builder.setView(dialogLayout)
                .setCancelable(true)
                .setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        // The keyboard is hidden only when the field has focus. A
                        // NullPointerException there is ignored, so the click still completes.
                        if(emailText.hasFocus()) {
                            try {
                                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(emailText.getWindowToken(), 0);}
                            catch (NullPointerException e) { }
                        }
                    }
                })
                .setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {

                                if(emailText.hasFocus()) {
                                    try {
                                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                        imm.hideSoftInputFromWindow(emailText.getWindowToken(), 0);}
                                    catch (NullPointerException e) { }
                                }

                            // Empty input is not stored and leaves the activity open.
                            if(!emailText.getText().toString().equals("")) {
                                Preferences.putString("USER_LOGIN", emailText.getText().toString());
                                finish();
                            }
                        }
                });

        AlertDialog dialog = builder.create();
        dialog.show();

        // Applied after show(), once the dialog's views exist.
        styler.updateDialogUiTheme(dialog);

        // Focus plus a forced soft keyboard puts the cursor in the field as soon as the dialog
        // appears.
        emailText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

    }
}

/*
 * Builds the app's settings screen as a fragment showing a sectioned list of options, each tagged
 * with an index constant that drives both how its row is drawn and what a tap on it does.
 * onCreateView loads preferences, fills myListViewItems from them and binds MyListAdapter, whose
 * rows either flip a preference through a toggle or forward the tap to onListItemClick. That
 * dispatcher opens sub-screens, dialogs (redeem code, backup, restore, language), mail and browser
 * intents. Changing the language or theme, or redeeming a code, restarts the app through
 * SplashActivity so the new settings apply everywhere.
 */
package com.lannera.point;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.lannera.point.settings_screen.workout.WorkoutSettingsFragment;
import com.lannera.point.util.AppUtils;
import com.lannera.point.util.ContextMenuDialog;
import com.lannera.point.util.DriveServiceHelper;
import com.lannera.point.util.GoogleFitHelper;
import com.lannera.point.util.LocaleHelper;
import com.lannera.point.util.Logging;
import com.lannera.point.util.Preferences;
import com.lannera.point.util.WearCommunicationHelper;
import com.lannera.point.util.dropbox.DropBoxHelper;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.fitness.Fitness;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also receives Google API client callbacks: onConnected runs whichever cloud transfer was flagged
 * as pending, and the failure callback either starts the resolution flow or shows the Play
 * services error dialog.
 */
public class Settings extends BaseFragment implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private DateFormat dateFormat;
    /**
     * Formatting helpers and the date fields are set up in onCreateView before the list is built.
     */
    private SimpleDateFormat dayDf;
    private Calendar calendar;
    private String dateForDb;
    /**
     * Both are set in onCreateView, so every method reading prefs needs onCreateView to have run
     * first.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    /**
     * Backing list shared with the adapter; a row's position in this list is also its index
     * constant, because populateMyListViewItems adds the rows in the same order the constants are
     * numbered.
     */
    private List<ListViewItem> myListViewItems;
    private ArrayAdapter<ListViewItem> adapter;
    private ListView settings;
    /**
     * Timestamps are formatted in UTC, since onCreateView sets this formatter's time zone before
     * anything else uses it.
     */
    SimpleDateFormat syncDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    /**
     * Shared counter for numbering the constants below; it starts at 1, so DARK_THEME is 1, UNITS
     * 2 and so on up to VERSION at 21, with 0 left for headers that carry no action.
     */
    static int index = 1;
    /**
     * The constants are numbered once, in declaration order, when the class is initialised;
     * reordering them changes every value and breaks the match with list positions that getView
     * relies on for the backup and restore rows.
     */
    public static final int DARK_THEME = index++;
    public static final int UNITS = index++;
    public static final int LANGUAGE = index++;
    public static final int START_DAY = index++;
    public static final int SCREEN_ALWAYS_ON = index++;
    public static final int EMPTY1 = index++;
    public static final int WORKOUT = index++;
    public static final int FIT = index++;
    public static final int SYNC = index++;
    public static final int GOOGLE_DRIVE_BACKUP = index++;
    public static final int GOOGLE_DRIVE_RESTORE = index++;
    public static final int HELP = index++;
    public static final int HELP_WEB = index++;
    public static final int CONTACT = index++;
    public static final int FACEBOOK = index++;
    public static final int TWITTER = index++;
    public static final int EMPTY = index++;
    public static final int REDEEM = index++;
    public static final int SUB = index++;
    public static final int RATE_APP = index++;
    public static final int VERSION = index++;
    /**
     * Opened and closed around each journal insert in the language-change task.
     */
    private DBAdapter myDBAdapter;
    private DriveServiceHelper mDriveServiceHelper;
    /**
     * Request code passed to startResolutionForResult when a connection failure can be resolved;
     * the result comes back through the host activity.
     */
    public static final int RESOLVE_CONNECTION_REQUEST_CODE = 1;
    /**
     * Records which Drive action was chosen last: 1 for backup, 2 for restore.
     */
    private int driveClicked = 0;
    /**
     * Pending-transfer flags read and then cleared by onConnected; upload is checked before
     * download.
     */
    private boolean mWaitingForUpload = false;
    private boolean mWaitingForDownload = false;
    /**
     * Reference to the most recent spinner from showProgressDialog, kept so hideProgressDialog can
     * dismiss it.
     */
    private ProgressDialog progressDialog = null;
    private int failedRestoreAttempts = 0;
    private static Boolean backupManagerAvailable;

    /**
     * Creates the view and prepares state in a fixed order: the facebook SDK is initialised,
     * preferences and the ListView are looked up, then the item list is filled (it reads prefs)
     * and finally bound to the adapter (it needs the ListView).
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        FacebookSdk.sdkInitialize(getActivity().getApplicationContext());
        View rootView = inflater.inflate(R.layout.settings, container, false);
        // UTC is forced here so sync timestamps do not depend on the device zone.
        syncDateFormat.setTimeZone(TimeZone.getTimeZone("UTC")); //specific timezone

        // The editor is taken once and kept for the lifetime of the fragment.
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        editor = prefs.edit();

        settings = (ListView) rootView.findViewById(R.id.lvSettings);

        Logging.debug("TEST", "Monday first: " + prefs.getBoolean("MONDAY_FIRST", true));
        Logging.debug("TEST", "Distance units kg: " + prefs.getBoolean("UNITS_DISTANCE_KM", true));

        // A fresh list is created on every view creation; populateMyListViewItems also clears it
        // in case it is refilled.
        myListViewItems = new ArrayList<ListViewItem>();
        dayDf = new SimpleDateFormat("EEE");
        calendar = Calendar.getInstance();
        // Builds a stamp from the current time with the platform formatter; the "" prefix turns
        // its CharSequence result into a String.
        dateForDb = "" +
                android.text.format.DateFormat
                        .format("yyyy-MM-dd-hh:mm:ss.sss", new java.util.Date());
        // Medium-length date format in the device's default locale.
        dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
        myDBAdapter = new DBAdapter(mainActivity);

        // The helper is built with the host activity and is later used by both the backup and
        // restore dialogs.
        mDriveServiceHelper = new DriveServiceHelper(getActivity());

        // The list must be filled before populateSettings hands it to the adapter.
        populateMyListViewItems();
        populateSettings();

        return rootView;
    }

    /**
     * Shows a non-cancelable, indeterminate spinner, so the user cannot dismiss it with Back while
     * work is running.
     */
    public void showProgressDialog() {
        ProgressDialog dialog = new ProgressDialog(getActivity(), R.style.ThemeTransparentProgressDialog);
        dialog.setCancelable(false);
        dialog.setIndeterminate(true);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.show();

        // Stored so hideProgressDialog can close it; a second call replaces this reference with
        // the newer dialog.
        progressDialog = dialog;
    }

    /**
     * Does nothing when no spinner has been shown yet.
     */
    public void hideProgressDialog() {
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    /**
     * Builds a small dialog with one text field in code: a spacer view sits above the field, and
     * the padding is converted from dp by mainActivity.calculatePixels.
     */
    private void showRedeemCodeDialog() {

        LinearLayout ll = new LinearLayout(getActivity());
        // Left, top, right and bottom padding of 50, 16, 50 and 10 dp keep the field narrower than
        // the dialog.
        ll.setPadding(mainActivity.calculatePixels(50), mainActivity.calculatePixels(16), mainActivity.calculatePixels(50), mainActivity.calculatePixels(10));

        ll.setOrientation(LinearLayout.VERTICAL);

        // Declared final because both button listeners read it.
        final EditText tvRedeemCode = new EditText(getActivity());

        // A fixed 10 by 10 dp spacer gives some room above the input.
        View divider = new View(mainActivity);
        divider.setLayoutParams(new ViewGroup.LayoutParams(mainActivity.calculatePixels(10), mainActivity.calculatePixels(10)));
        ll.addView(divider);

        // The field fills the width of the padded layout and takes its colours from the current
        // theme.
        tvRedeemCode.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        tvRedeemCode.setTextColor(mStyleHelper.getPrimaryTextColor());
        tvRedeemCode.setHint("Enter Code");
        tvRedeemCode.setHintTextColor(Color.parseColor("#d3d3d3"));
        tvRedeemCode.setText("");
        ll.addView(tvRedeemCode);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Cancel only hides the soft keyboard, and only when the field still has focus; a
        // NullPointerException thrown while doing so is swallowed.
        builder.setView(ll).setCancelable(true).setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The keyboard is opened by force below, so it has to be closed by hand here, or
                // it would stay on screen after the dialog goes away.
                if (tvRedeemCode.hasFocus()) {
                    try {
                        InputMethodManager im = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        im.hideSoftInputFromWindow(tvRedeemCode.getWindowToken(), 0);
                    } catch (NullPointerException ignored) {
                    }
                }
            }
        }).setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The keyboard is closed first, so it does not linger while the result dialog
                // shows.
                if (tvRedeemCode.hasFocus()) {
                    try {
                        InputMethodManager im = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        im.hideSoftInputFromWindow(tvRedeemCode.getWindowToken(), 0);
                    } catch (NullPointerException ignored) {
                    }
                }

                // Reads the bundled text asset line by line and joins the lines with no
                // separators, so the Base64 decoder below receives one continuous string.
                InputStream is = null;
                BufferedReader reader = null;
                StringBuilder stringBuilder = new StringBuilder();
                // When the asset cannot be opened or read, the error is printed and whatever text
                // was gathered so far is still decoded.
                try {
                    is = mainActivity.getAssets().open("spain.txt");
                    reader = new BufferedReader(new InputStreamReader(is));
                    String line = reader.readLine();
                    while (line != null) {
                        stringBuilder.append(line);

                        line = reader.readLine();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Decodes the joined asset text with commons-codec and builds a String from the
                // bytes using the platform default charset.
                String decoded = new String(Base64.decodeBase64(stringBuilder.toString().getBytes()));

                // A code is accepted only if it has exactly 5 characters and its upper-case form
                // occurs somewhere in the decoded text; for example "ab12c" is looked up as
                // "AB12C".
                if (tvRedeemCode.getText().toString().length() == 5 && decoded.contains(tvRedeemCode.getText().toString().toUpperCase())) {
                    // On success a fixed phrase, encoded through MainActivity.encodePassword, is
                    // stored under the SPAIN preference key.
                    Preferences.putString("SPAIN", MainActivity.encodePassword("Spain is active"));
                    // The success dialog restarts the app, so the newly stored preference takes
                    // effect.
                    createSuccessDialog();
                } else {
                    // A failed code shows a separate error dialog and closes this one.
                    createFailDialog();
                    dialog.dismiss();
                }
            }
        });
        // The theme is applied after show(), once the dialog's views exist.
        AlertDialog alert = builder.create();
        alert.show();
        mStyleHelper.updateDialogUiTheme(alert);

        // Focus is given to the field and the keyboard is forced open, so the user can type at
        // once.
        tvRedeemCode.requestFocus();
        InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * One-button dialog reporting a rejected code; it can be cancelled and has no other effect.
     */
    private void createFailDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setCancelable(true).setMessage("Code invalid!").setPositiveButton(getString(R.string.Ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, final int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
        mStyleHelper.updateDialogUiTheme(alert);
    }

    /**
     * Not cancelable, so the user must press OK, which restarts the app from SplashActivity so the
     * activated code applies everywhere.
     */
    private void createSuccessDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setCancelable(false).setMessage("Code activated!").setPositiveButton(getString(R.string.Ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, final int which) {
                        dialog.dismiss();
                        // The activity is finished before the splash screen starts; an exception
                        // here, for example when the fragment is no longer attached and
                        // getActivity() returns null, is printed and ignored.
                        try {
                            Intent refresh = new Intent(getActivity().getApplicationContext(), SplashActivity.class);
                            getActivity().finish();
                            startActivity(refresh);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
        mStyleHelper.updateDialogUiTheme(alert);
    }

    /**
     * Redraws rows from myListViewItems; adapter is null until onCreateView has run
     * populateSettings.
     */
    public void refreshList() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Clears LOGGED_IN and shows the shared backup layout with one choice per cloud service; each
     * choice closes the dialog first, then checks connectivity and shows a toast when offline.
     */
    private void showBackupDialog() {
        // The flag is reset each time the dialog opens, before any service is chosen.
        Preferences.putBoolean("LOGGED_IN", false);
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        View dialogLayout = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_backup, null);

        // The title keeps the layout's default text here; only the restore dialog replaces the
        // labels.
        final TextView text = ((TextView) dialogLayout.findViewById(R.id.title));
        final TextView backupDrive = ((TextView) dialogLayout.findViewById(R.id.backup_drive));
        final TextView backupDropbox = ((TextView) dialogLayout.findViewById(R.id.backup_dbox));
        alert.setView(dialogLayout);
        // show() both creates and displays the dialog; the instance it returns is kept so the
        // click listeners below can dismiss it.
        final AlertDialog dialog = alert.show();
        mStyleHelper.updateDialogUiTheme(dialog);

        backupDrive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Checked up front, so the permission flow is only started while the device is
                // online.
                if (mainActivity.isOnline()) {
                    // Marks the Drive action as a backup before the permission check runs.
                    driveClicked = 1;
                    // true asks the helper to check permissions for the backup path; restore
                    // passes false.
                    mDriveServiceHelper.checkForGooglePermissions(true);
                } else {
                    Toast.makeText(mainActivity, R.string.NoInternetConnection, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The Dropbox path needs no stored state; a helper is created for each click and its
        // upload is started right away.
        backupDropbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (mainActivity.isOnline()) {
                    DropBoxHelper dropBoxHelper = new DropBoxHelper(getActivity());
                    dropBoxHelper.upload();
                } else {
                    Toast.makeText(mainActivity, R.string.NoInternetConnection, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Reuses the backup layout, replacing the title and both labels with restore text, then wires
     * each service to its download path.
     */
    private void showRestoreDialog() {
        Preferences.putBoolean("LOGGED_IN", false);
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        View dialogLayout = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_backup, null);

        final TextView text = ((TextView) dialogLayout.findViewById(R.id.title));
        final TextView backupDrive = ((TextView) dialogLayout.findViewById(R.id.backup_drive));
        final TextView backupDropbox = ((TextView) dialogLayout.findViewById(R.id.backup_dbox));
        // Labels are changed before show(), so the restore wording is what appears.
        text.setText(getString(R.string.restore));
        backupDrive.setText(getString(R.string.driveRestore));
        backupDropbox.setText(getString(R.string.dboxRestore));
        alert.setView(dialogLayout);
        final AlertDialog dialog = alert.show();
        mStyleHelper.updateDialogUiTheme(dialog);

        backupDrive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (mainActivity.isOnline()) {
                    // 2 records that the Drive action is a restore.
                    driveClicked = 2;
                    mDriveServiceHelper.checkForGooglePermissions(false);
                    // Set after the permission check starts, which lets onConnected pick the
                    // download once the client connects.
                    mWaitingForDownload = true;
                } else {
                    Toast.makeText(mainActivity, R.string.NoInternetConnection, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // As with backup, Dropbox restore starts straight away with a new helper.
        backupDropbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (mainActivity.isOnline()) {
                    DropBoxHelper dropBoxHelper = new DropBoxHelper(getActivity());
                    dropBoxHelper.download();
                } else {
                    Toast.makeText(mainActivity, R.string.NoInternetConnection, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Reads the 4 bytes at offset 60 of an SQLite file and returns them as a signed int;
     * ByteBuffer is big-endian by default, which matches how SQLite stores its header integers.
     */
    private static int getDbVersionFromFile(File backupFile) throws Exception {

        RandomAccessFile f = new RandomAccessFile(backupFile, "r");
        f.seek(60); // offset of the user version field in the database
        byte[] buffer = new byte[4];
        f.read(buffer, 0, buffer.length);
        // For example bytes 00 00 00 0F give 15.
        return ByteBuffer.wrap(buffer).getInt();
    }

    /**
     * Creates the database through DBAdapter at version 15 so the file and its folder exist, then
     * overwrites it byte for byte with the bundled MyDb asset and records DB_INIT.
     */
    private void copyDataBase() throws IOException {

        // Opening and closing at once is enough to make the helper create the empty database file
        // that the copy overwrites.
        DBAdapter dbAdapter = new DBAdapter(getActivity(), 15);
        dbAdapter.open();
        dbAdapter.close();

        //Open your local db as the input stream
        InputStream myInput = getActivity().getAssets().open("MyDb");

        // Path to the just created empty db
        String outFileName = getActivity().getDatabasePath("MyDb").getAbsolutePath();
        //Open the empty db as the output stream
        OutputStream myOutput = new FileOutputStream(outFileName);

        //transfer bytes from the inputfile to the outputfile
        byte[] buffer = new byte[1024];
        int length;
        // Copies in 1024-byte chunks until read returns a count of zero or less, which ends the
        // loop at end of stream.
        while ((length = myInput.read(buffer)) > 0) {
            myOutput.write(buffer, 0, length);
        }

        // Marks the database as initialised only after the whole copy has finished.
        Preferences.putBoolean("DB_INIT", true);
    }

    /**
     * Runs the action for a tapped row, chosen by comparing the item's index with the constants;
     * each index matches at most one branch, although the checks are split across several if
     * chains.
     */
    private void onListItemClick(final ListViewItem clickedListViewItem) {

        // Filled only in the CONTACT branch, where it becomes the mail subject.
        String subject = "";

        // The version row only writes a debug log line.
        if (clickedListViewItem.getIndex() == VERSION) {
            Logging.debug("TEST", "Starting test");
        }

        // REDEEM and WORKOUT sit in their own if statements, so control falls through into the
        // chains below, which do not match these indices.
        if (clickedListViewItem.getIndex() == REDEEM) {
            showRedeemCodeDialog();
        }
        
        // Opens the workout settings screen as a new fragment; the arguments passed are the same
        // as for the units screen.
        if (clickedListViewItem.getIndex() == WORKOUT) {
            mainActivity.pushFragments("4", WorkoutSettingsFragment.newInstance(), true, true, "WorkoutSettingsFragment", getString(R.string.Settings));
        }

        // Units opens its own sub-screen, and language opens a picker dialog.
        if (clickedListViewItem.getIndex() == UNITS) {
            Units units = new Units();
            mainActivity.pushFragments("4", units, true, true, "Units", getString(R.string.Units));
        } else if (clickedListViewItem.getIndex() == LANGUAGE) {
            changeLanguage();
        } else if (clickedListViewItem.getIndex() == GOOGLE_DRIVE_BACKUP) {
            // Returns early so nothing further is checked after the backup dialog opens.
            showBackupDialog();
            return;
        } else if (clickedListViewItem.getIndex() == GOOGLE_DRIVE_RESTORE) {
            showRestoreDialog();
        }

        // Opens the help web page in a browser and returns.
        if (clickedListViewItem.getIndex() == HELP_WEB) {
            Intent webIntent = new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("http://www.vendor.example"));
            startActivity(webIntent);
            return;
        } else if (clickedListViewItem.getIndex() == CONTACT) {
            // The mail subject carries the installed version name, looked up from the package
            // manager; when the lookup fails the name stays empty.
            String packageName = mainActivity.getPackageName();
            String versionName = "";
            try {
                PackageInfo packageInfo = mainActivity.getPackageManager().getPackageInfo(packageName, 0);
                versionName = packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // The mail body holds the device model and Android release, for example a model name
            // followed by ", OS 14" and a newline.
            String deviceModel = Build.MODEL;
            String androidVersion = Build.VERSION.RELEASE;
            String content = deviceModel + ", " + "OS " + androidVersion + "\n";

            // A shop label is appended when the shop id is 1, extended further when the passed
            // package name matches one specific package.
            String shop = "";
            // getShopId is static, so the label depends on global state in MainActivity rather
            // than on this fragment.
            if (MainActivity.getShopId() == 1) {
                String app = " Amazon";
                if (mainActivity.getPassedPackageName().equals("com.underground.fitness.point")) {
                    app += " Underground";
                }
                shop = app;
            }

            // For version id 1 the version appears in square or round brackets depending on
            // isSqBrackets; the id 0 text is the same either way, and any other id leaves the
            // subject empty.
            if (MainActivity.isSqBrackets()) {
                if (MainActivity.getVersionId() == 0) {
                    subject = "Fitness Point Std " + "Ver. " + versionName + " " + Locale.getDefault().getDisplayLanguage() + shop;
                } else if (MainActivity.getVersionId() == 1) {
                    subject = "Fitness Point Pro " + "Ver. [" + versionName + "] " + Locale.getDefault().getDisplayLanguage() + shop;
                }
            } else {
                if (MainActivity.getVersionId() == 0) {
                    subject = "Fitness Point Std " + "Ver. " + versionName + " " + Locale.getDefault().getDisplayLanguage() + shop;
                } else if (MainActivity.getVersionId() == 1) {
                    subject = "Fitness Point Pro " + "Ver. (" + versionName + ") " + Locale.getDefault().getDisplayLanguage() + shop;
                }
            }
            // ACTION_SENDTO with a mailto URI limits the chooser to mail apps, and the subject and
            // body are filled in through extras.
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("mailto:support_android@vendor.example"));
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, content);

            startActivity(intent);
        } else if (clickedListViewItem.getIndex() == FACEBOOK) {
            Intent webIntent = new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://www.facebook.com/VendorPage"));
            startActivity(webIntent);
        } else if (clickedListViewItem.getIndex() == TWITTER) {
            Intent twitterIntent = new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://www.twitter.com/VendorPage"));
            startActivity(twitterIntent);
        } else if (clickedListViewItem.getIndex() == SUB) {
            // Starts two store pages one after the other; each launch is guarded on its own, so a
            // missing handler for the first does not stop the second.
            Intent playIntent1 = new Intent(Intent.ACTION_VIEW);
            playIntent1.setData(Uri.parse("https://play.google.com/store/account?utm_source=google&utm_medium=account&utm_campaign=my-account"));
            try {
                startActivity(playIntent1);
            } catch (android.content.ActivityNotFoundException ignored) {
            }
            Intent playIntent = new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/account/subscriptions"));
            try {
                startActivity(playIntent);
            } catch (android.content.ActivityNotFoundException ignored) {
            }
        } else if (clickedListViewItem.getIndex() == RATE_APP) {
            // The rating URI comes from MainActivity, so it follows whatever store the build is
            // set for; a missing handler is ignored.
            Intent playIntent1 = new Intent(Intent.ACTION_VIEW);
            playIntent1.setData(Uri.parse(MainActivity.getShopUriRate()));
            try {
                startActivity(playIntent1);
            } catch (android.content.ActivityNotFoundException ignored) {
            }
        }
    }

    /**
     * Shows the language names from the languages array in a context menu; picking one opens a
     * warning dialog, and OK applies the matching code from language_shorts, so the two arrays
     * must stay in the same order.
     */
    private void changeLanguage() {
        // Copied into an ArrayList because ContextMenuDialog.newInstance takes an ArrayList.
        ArrayList<String> languages = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.languages)));

        ContextMenuDialog contextMenuDialog = ContextMenuDialog.newInstance(getActivity(), languages);
        final AlertDialog dialog = contextMenuDialog.createDialog("");

        // position is final so the OK handler can use it later to pick the language code.
        contextMenuDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                // The warning dialog's body is a single text view built in code.
                LinearLayout linearLayoutOuter = new LinearLayout(mainActivity);
                linearLayoutOuter.setOrientation(LinearLayout.VERTICAL);

                TextView titleText = new TextView(mainActivity);
                titleText.setPadding(15, 10, 10, 10);
                titleText.setText(R.string.LanguageChangeWarning);
                titleText.setTextColor(mStyleHelper.getPrimaryTextColor());

                linearLayoutOuter.addView(titleText);

                // Cancel only closes the warning; the language picker is already closed by then.
                AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
                builder.setView(linearLayoutOuter).setCancelable(true).setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // The language code is taken by the same position as the name that was
                        // picked.
                        final String languageShort = getResources().getStringArray(R.array.language_shorts)[position];
                        // The spinner is never hidden explicitly; it goes away when the task
                        // finishes the activity to restart.
                        showProgressDialog();

                        // The database work runs off the main thread, and the restart is done in
                        // onPostExecute back on the UI thread.
                        new AsyncTask<String, Void, Boolean>() {
                            @Override
                            protected void onPreExecute() {
                                super.onPreExecute();
                            }

                            @Override
                            protected void onPostExecute(Boolean a) {
                                // When the fragment has been detached while the task ran, nothing
                                // more is done and the app is not restarted.
                                if (getActivity() == null) {
                                    return;
                                }

                                // Pushes the updated settings to a paired wearable before the
                                // restart.
                                WearCommunicationHelper wearCommunicationHelper = new WearCommunicationHelper(getActivity());
                                wearCommunicationHelper.sendSettings();

                                // Finishes and relaunches through SplashActivity so every screen
                                // reloads with the new locale; a failure is printed and ignored.
                                try{
                                    Intent refresh = new Intent(getActivity().getApplicationContext(), SplashActivity.class);
                                    getActivity().finish();
                                    startActivity(refresh);
                                } catch (Exception e){
                                    e.printStackTrace();
                                }

                                super.onPostExecute(a);
                            }

                            @Override
                            protected Boolean doInBackground(String... params) {
                                // The new locale is set first, so the exercise updates that follow
                                // run under it.
                                LocaleHelper.setLocale(mainActivity, languageShort);

                                // Refreshes the four groups of built-in exercises one after
                                // another.
                                ExerciseInsertHelper exerciseInsertHelper = new ExerciseInsertHelper(mainActivity);
                                exerciseInsertHelper.updateStdExercises();
                                exerciseInsertHelper.updateFirstProExercises();
                                exerciseInsertHelper.updateSecondProExercises();
                                exerciseInsertHelper.updateBodyWeightExercises();

                                // Builds {"type":"user","object":{"locale":code}} for the journal;
                                // a JSONException is ignored and leaves whatever was put so far.
                                JSONObject objectToSend = new JSONObject();
                                JSONObject object = new JSONObject();
                                try {
                                    object.put("locale", languageShort);
                                    objectToSend.put("type", "user");
                                    objectToSend.put("object", object);
                                } catch (JSONException e) {
                                }

                                // The adapter is opened only for this insert and then closed.
                                myDBAdapter.open();

                                // The row key is a random UUID with its dashes removed, 32 hex
                                // characters in all.
                                UUID uniqueKey = UUID.randomUUID();
                                myDBAdapter.insertJournalRow(objectToSend.toString(), uniqueKey.toString().replaceAll("-", ""));

                                myDBAdapter.close();

                                return true;
                            }
                        }.execute();
                    }
                });

                // The warning is themed after show(), and the picker is dismissed once the warning
                // is up.
                AlertDialog alert = builder.create();
                alert.show();
                mStyleHelper.updateDialogUiTheme(alert);
                dialog.dismiss();
            }
        });
    }

    /**
     * Returns true when the string holds at most one dot, because the first and last positions are
     * equal both for a single dot and when indexOf and lastIndexOf both return -1 for none; "5.5"
     * gives true and "1.2.3" gives false.
     */
    private boolean countDots(String screenSize) {
        return screenSize.indexOf(".") == screenSize.lastIndexOf(".");
    }

    /**
     * Rebuilds the rows from current preferences, adding them in the same order as the index
     * constants so that each row's list position equals its index.
     */
    private void populateMyListViewItems() {

        // Clearing first means calling this again does not duplicate rows.
        if (!myListViewItems.isEmpty()) {
            this.myListViewItems.clear();
        }

        // Builds a units summary for weight, distance, energy and height; with every default it
        // reads Units, then Kg, Km, kcal and Centimeter, separated by commas.
        String units = getString(R.string.Units) + ": ";
        // Weight checks kg, then stone, then lb; if all three flags are false no weight unit is
        // written and the text goes straight to the comma.
        if (prefs.getBoolean("UNITS_WEIGHT_KG", true)) {
            units += getString(R.string.Kg);
        } else if (prefs.getBoolean("UNITS_WEIGHT_ST", false)) {
            units += getString(R.string.stone);
        } else if (prefs.getBoolean("UNITS_WEIGHT_LB", false)) {
            units += getString(R.string.Lb);
        }

        // Separators are added after each part, so the summary always has its four slots.
        units += ", ";

        if (prefs.getBoolean("UNITS_DISTANCE_KM", true)) {
            units += getString(R.string.Km);
        } else {
            units += getString(R.string.Mile);
        }

        units += ", ";

        if (prefs.getBoolean("UNITS_CALORIES_KKAL", true)) {
            units += getString(R.string.kcal);
        } else {
            units += getString(R.string.kJ);
        }

        units += ", ";

        if (prefs.getBoolean("UNITS_HEIGHT_CM", true)) {
            units += getString(R.string.Centimeter);
        } else {
            units += getString(R.string.Inch);
        }

        // MONDAY_FIRST defaults to true, so a fresh install shows Monday.
        String weekStart = "";
        if (prefs.getBoolean("MONDAY_FIRST", true)) {
            weekStart = getString(R.string.SettingsWeekStart) + ": " + getString(R.string.MondayShort);
        } else {
            weekStart = getString(R.string.SettingsWeekStart) + ": " + getString(R.string.SundayShort);
        }

        // The last-backup text shows "-" until LAST_BACKUP_DATE_TIME has been stored; getView
        // checks that same value before showing a backup service icon.
        String dateTime = String.format(getString(R.string.driveLastBackup), " " + prefs.getString("LAST_BACKUP_DATE_TIME", "-"));

        // Rows with the separator flag set become subheaders; the first header uses index 0, which
        // no action matches.
        myListViewItems.add(new ListViewItem(R.drawable.ic_launcher, getString(R.string.General), "", true, false, false, false, false, 0));
        // Position 1 is DARK_THEME, and so on; the position of each row below matches its
        // constant.
        myListViewItems.add(new ListViewItem(R.drawable.icon_dark_theme, getString(R.string.GetProVersionAlert09), "", false, false, false, false, false, DARK_THEME));
        myListViewItems.add(new ListViewItem(R.drawable.tab_body_tracker, units, "", false, true, false, false, false, UNITS));
        myListViewItems.add(new ListViewItem(R.drawable.icon_languages, getString(R.string.Language), "", false, true, false, false, false, LANGUAGE));
        myListViewItems.add(new ListViewItem(R.drawable.tab_calendar, weekStart, "", false, false, false, false, false, START_DAY));
        myListViewItems.add(new ListViewItem(R.drawable.icon_wakelock, getString(R.string.AutoLock), "", false, false, false, false, false, SCREEN_ALWAYS_ON));

        // The unnamed header at position 6 sits where EMPTY1 would be, but carries index 0.
        myListViewItems.add(new ListViewItem(R.drawable.ic_launcher, "", "", true, false, false, false, false, 0));
        myListViewItems.add(new ListViewItem(R.drawable.tab_workout, getString(R.string.WORKOUT), "", false, true, false, false, false, WORKOUT));
        myListViewItems.add(new ListViewItem(R.drawable.icon_google_fit, "Google Fit", "", false, false, false, false, false, FIT));

        // Headers at positions 9, 12 and 17 carry SYNC, HELP and EMPTY, none of which
        // onListItemClick acts on.
        myListViewItems.add(new ListViewItem(R.drawable.ic_launcher, getString(R.string.cloud), "", true, false, false, false, false, SYNC));
        myListViewItems.add(new ListViewItem(R.drawable.icon_save_data, getString(R.string.backup), "", false, false, false, false, false, GOOGLE_DRIVE_BACKUP));
        myListViewItems.add(new ListViewItem(R.drawable.icon_restore_data, getString(R.string.restore), dateTime, false, false, true, false, false, GOOGLE_DRIVE_RESTORE));

        myListViewItems.add(new ListViewItem(R.drawable.ic_launcher, getString(R.string.Help), "", true, false, false, false, false, HELP));
        // The info text for this row is the help site name shown under the title.
        myListViewItems.add(new ListViewItem(R.drawable.icon_website, getString(R.string.Help), "www.vendor.example", false, true, true, false, false, HELP_WEB));
        myListViewItems.add(new ListViewItem(R.drawable.icon_contact, getString(R.string.Contact), "", false, true, false, false, false, CONTACT));
        myListViewItems.add(new ListViewItem(R.drawable.icon_facebook, "Facebook", "", false, true, false, false, false, FACEBOOK));
        myListViewItems.add(new ListViewItem(R.drawable.icon_twitter, "Twitter", "", false, true, false, false, false, TWITTER));

        // The last section holds redeem, subscription, rating and version, at positions 17 to 21.
        myListViewItems.add(new ListViewItem(R.drawable.ic_launcher, "", "", true, false, false, false, false, EMPTY));
            myListViewItems.add(new ListViewItem(R.drawable.icon_redeem, getString(R.string.redeem), "", false, true, false, false, false, REDEEM));
            myListViewItems.add(new ListViewItem(R.drawable.icon_google_play, getString(R.string.Subscription), "", false, true, false, false, false, SUB));
            myListViewItems.add(new ListViewItem(R.drawable.icon_rate, getString(R.string.RateApp), "", false, true, false, false, false, RATE_APP));

            // VERSION is last, at position 21, the highest constant.
            myListViewItems.add(new ListViewItem(R.drawable.icon_ver_nr, getString(R.string.Version), "", false, false, false, true, false, VERSION));
    }

    /**
     * ArrayAdapter keeps the list it is given, so later changes to myListViewItems appear after
     * refreshList.
     */
    private void populateSettings() {
        adapter = new MyListAdapter();
        settings.setAdapter(adapter);
    }

    /**
     * Runs the transfer flagged before connecting, with upload taking priority over download, and
     * then clears both flags so a later reconnect does not repeat it.
     */
    @Override
    public void onConnected(Bundle bundle) {
        if (mWaitingForUpload)
            uploadToDrive();
        else if (mWaitingForDownload)
            downloadFromDrive();

        mWaitingForUpload = false;
        mWaitingForDownload = false;
    }

    /**
     * A suspended connection only hides the spinner.
     */
    @Override
    public void onConnectionSuspended(int i) {
        hideProgressDialog();
    }

    /**
     * A resolvable failure starts the system resolution flow with RESOLVE_CONNECTION_REQUEST_CODE;
     * otherwise the spinner is hidden and the Play services error dialog for that code is shown.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        if (connectionResult.hasResolution()) {
            try {
                // A SendIntentException here is swallowed, leaving the spinner as it was.
                connectionResult.startResolutionForResult(getActivity(), RESOLVE_CONNECTION_REQUEST_CODE);
            } catch (IntentSender.SendIntentException e) {
            }
        } else {
            hideProgressDialog();
            GoogleApiAvailability.getInstance().getErrorDialog(getActivity(), connectionResult.getErrorCode(), RESOLVE_CONNECTION_REQUEST_CODE).show();
        }
    }

    /**
     * Draws each item as either a section header or a setting row, and wires the row's toggle or
     * tap action by its index.
     */
    class MyListAdapter extends ArrayAdapter<ListViewItem> {

        /**
         * Backed by the fragment's own list, so the adapter and the fragment share the same item
         * objects.
         */
        public MyListAdapter() {
            super(getActivity(), R.layout.settingslistitem, myListViewItems);
        }

        /**
         * Inflates a new view on every call and replaces convertView, so each row is built from
         * scratch; toggle listeners are attached after setChecked, so setting the initial state
         * does not fire them.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            final ListViewItem currentListViewItem = myListViewItems.get(position);
            final CompoundButton toggle;

            // Header rows use the subheader layout and get a light grey background only in the
            // light theme.
            if (currentListViewItem.getisBoolSep()) {
                convertView = inflater.inflate(R.layout.subheader_list_item, parent, false);

                TextView textview = (TextView) convertView.findViewById(R.id.text);

                mStyleHelper.setTextViewStyle(textview, 17, Typeface.NORMAL);
                if (!mStyleHelper.isDarkTheme()) {
                    convertView.setBackgroundColor(Color.rgb(232, 232, 232));
                }
                textview.setText(currentListViewItem.getText());
                textview.setTextColor(mStyleHelper.getPrimaryTextColor());

            } else {
                // Setting rows have an icon, a title, info text, an arrow, a version label and a
                // toggle, which the flags below show or hide.
                convertView = inflater.inflate(R.layout.settingslistitem, parent, false);
                ImageView iconIV = (ImageView) convertView.findViewById(R.id.ivSettingsIcon);
                View switchContainer = convertView.findViewById(R.id.switch_container);
                View clickableView = convertView.findViewById(R.id.clickable_view);
                final TextView mainTextView = (TextView) convertView.findViewById(R.id.tvSettingsMainText);
                TextView infoTextView = (TextView) convertView.findViewById(R.id.tvSettingsInfoText);
                ImageView arrowIcon = (ImageView) convertView.findViewById(R.id.arrow_icon);
                TextView verTextView = (TextView) convertView.findViewById(R.id.tvSettingsVer);
                toggle = (CompoundButton) convertView.findViewById(R.id.tbSettingsTB);

                View view = convertView.findViewById(R.id.divider_settings);

                // In the dark theme the divider and icon are tinted with the text colour; the icon
                // filter is cleared otherwise, so a tint left on a drawable from earlier does not
                // carry over.
                if (mStyleHelper.isDarkTheme()) {
                    view.getBackground().setColorFilter(mStyleHelper.getPrimaryTextColor(), PorterDuff.Mode.SRC_ATOP);
                }

                convertView.setBackgroundResource(mStyleHelper.getListItemBackgroundResource());

                iconIV.setImageResource(currentListViewItem.getIconId1());
                if (mStyleHelper.isDarkTheme()) {
                    iconIV.getDrawable().setColorFilter(mStyleHelper.getPrimaryTextColor(), PorterDuff.Mode.SRC_ATOP);
                } else {
                    iconIV.getDrawable().clearColorFilter();
                }

                mainTextView.setTextColor(mStyleHelper.getPrimaryTextColor());
                mainTextView.setText(currentListViewItem.getText());
                mStyleHelper.setTextViewStyle(mainTextView, 17, Typeface.NORMAL);

                infoTextView.setTextColor(mStyleHelper.getPrimaryTextColor());
                infoTextView.setText(currentListViewItem.getInfo());
                mStyleHelper.setTextViewStyle(infoTextView, 11, Typeface.NORMAL);

                verTextView.setTextColor(mStyleHelper.getPrimaryTextColor());
                mStyleHelper.setTextViewStyle(verTextView, 17, Typeface.NORMAL);

                // The version label is filled on every row, but it only stays visible where the
                // item's flags allow it.
                verTextView.setText(AppUtils.getAppVersion(mainActivity));

                // Dark theme is saved only when the version id is 1; in that case settings go to
                // the wearable and the app restarts after 200 ms, giving the switch time to
                // animate first.
                if (currentListViewItem.getIndex() == DARK_THEME) {
                    toggle.setChecked(Preferences.getBoolean("DARK_THEME", false));
                    toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if (MainActivity.getVersionId() == 1) {
                                Preferences.putBoolean("DARK_THEME", isChecked);

                                WearCommunicationHelper wearCommunicationHelper = new WearCommunicationHelper(getActivity());
                                wearCommunicationHelper.sendSettings();

                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        try{
                                            Intent refresh = new Intent(getActivity().getApplicationContext(), SplashActivity.class);
                                            getActivity().finish();
                                            startActivity(refresh);
                                        } catch (Exception e){
                                            e.printStackTrace();
                                        }
                                    }
                                }, 200);
                            } else {
                                // For any other version, turning the switch on is undone and the
                                // pro dialog is shown with argument 13; the undo fires this
                                // listener again with isChecked false, which does nothing here.
                                if (isChecked) {
                                    toggle.setChecked(false);
                                    mainActivity.showProDialog(13);
                                }
                            }
                        }
                    });
                } else if (currentListViewItem.getIndex() == FIT) {
                    // Turning Fit on only starts the OAuth request through GoogleFitHelper and
                    // writes no preference here; turning it off clears FIT_ENABLED and disables
                    // Fit for the last signed-in account.
                    toggle.setChecked(Preferences.getBoolean("FIT_ENABLED", false));
                    toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if (isChecked) {
                                GoogleFitHelper googleFitHelper = new GoogleFitHelper(getActivity());
                                googleFitHelper.requestOAuthPermission();
                            } else {
                                Preferences.putBoolean("FIT_ENABLED", false);
                                Fitness.getConfigClient(getActivity(), GoogleSignIn.getLastSignedInAccount(getActivity())).disableFit();
                            }
                        }
                    });
                } else if (currentListViewItem.getIndex() == UNITS) {
                    // The switch shows the inverse of UNITS_METRIC, and its listener changes
                    // nothing.
                    toggle.setChecked(!Preferences.getBoolean("UNITS_METRIC", true));
                    toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        }
                    });
                } else if (currentListViewItem.getIndex() == START_DAY) {
                    // Checked means Sunday first, so the stored MONDAY_FIRST is always the inverse
                    // of the switch.
                    toggle.setChecked(!Preferences.getBoolean("MONDAY_FIRST", true));
                    toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            Preferences.putBoolean("MONDAY_FIRST", !isChecked);
                            String weekStart;
                            if (!isChecked) {
                                weekStart = getString(R.string.MondayShort);
                            } else {
                                weekStart = getString(R.string.SundayShort);
                            }
                            // Only this row's text is updated in place; the item in
                            // myListViewItems keeps the text it was built with.
                            mainTextView.setText(getString(R.string.SettingsWeekStart) + ": " + weekStart);
                            // Settings are synced at once after each change.
                            mainActivity.syncAllSettings();
                        }
                    });
                } else if (currentListViewItem.getIndex() == SCREEN_ALWAYS_ON) {
                    // The stored value and the wake lock both follow the switch; MainActivity's
                    // static helpers hold or release the lock.
                    toggle.setChecked(Preferences.getBoolean("SCREEN_ALWAYS_ON", false));
                    toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // toggle.isChecked() equals isChecked at this point, so either value
                            // could be used.
                            Preferences.putBoolean("SCREEN_ALWAYS_ON", toggle.isChecked());
                            if (toggle.isChecked()) {
                                MainActivity.aquireWakeLock();
                            } else {
                                MainActivity.releaseWakeLock();
                            }
                        }
                    });
                } else if (myListViewItems.indexOf(currentListViewItem) == GOOGLE_DRIVE_BACKUP) {
                    // The backup and restore rows are found by list position, which works because
                    // positions equal the index constants; the backup row shows both service icons
                    // and no toggle.
                    ImageView dboxIcon = (ImageView) convertView.findViewById(R.id.dbox_icon);
                    ImageView driveIcon = (ImageView) convertView.findViewById(R.id.drive_icon);

                    dboxIcon.setVisibility(View.VISIBLE);
                    driveIcon.setVisibility(View.VISIBLE);
                    toggle.setVisibility(View.GONE);
                } else if (myListViewItems.indexOf(currentListViewItem) == GOOGLE_DRIVE_RESTORE) {
                    ImageView dboxIcon = (ImageView) convertView.findViewById(R.id.dbox_icon);
                    ImageView driveIcon = (ImageView) convertView.findViewById(R.id.drive_icon);

                    // The restore row shows one icon only after a backup date has been stored: the
                    // Drive icon when the stored type is drive, the Dropbox icon for any other
                    // type.
                    toggle.setVisibility(View.GONE);

                    if (!prefs.getString("LAST_BACKUP_DATE_TIME", "-").equals("-")) {
                        if (Preferences.getString("LAST_BACKUP_TYPE").equals("drive")) {
                            driveIcon.setVisibility(View.VISIBLE);
                        } else {
                            dboxIcon.setVisibility(View.VISIBLE);
                            // The right margin is zeroed so the single icon sits flush right; the
                            // cast needs the icon's parent to be a FrameLayout.
                            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) dboxIcon.getLayoutParams();
                            layoutParams.rightMargin = 0;
                            dboxIcon.setLayoutParams(layoutParams);
                        }
                    }
                }

                // Sets DB_INIT the first time any setting row is drawn.
                if (!Preferences.getBoolean("DB_INIT")) {
                    Preferences.putBoolean("DB_INIT", true);
                }

                // The row itself is not clickable; taps are handled by clickable_view below.
                convertView.setClickable(false);

                // The visibility flags are applied after the per-index setup, so they can hide a
                // toggle that was set up above; an arrow, info text or version label each hides
                // the toggle.
                if (currentListViewItem.getArrowVisible()) {
                    verTextView.setVisibility(View.GONE);
                    toggle.setVisibility(View.GONE);
                    arrowIcon.setVisibility(View.VISIBLE);
                } else {
                    arrowIcon.setVisibility(View.GONE);
                }
                if (currentListViewItem.getInfoVisible()) {
                    infoTextView.setVisibility(View.VISIBLE);
                    toggle.setVisibility(View.GONE);
                }
                if (currentListViewItem.getVerVisible()) {
                    verTextView.setVisibility(View.VISIBLE);
                    toggle.setVisibility(View.GONE);
                }
                // Hiding everything also removes the switch container, so the row keeps only its
                // icon and text.
                if (currentListViewItem.getHideAll()) {
                    verTextView.setVisibility(View.GONE);
                    toggle.setVisibility(View.GONE);
                    switchContainer.setVisibility(View.GONE);
                }
                // A tap anywhere on a row flips its toggle when one is visible, which also runs
                // its listener; otherwise it goes to onListItemClick.
                clickableView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (toggle.getVisibility() == View.VISIBLE) {
                            toggle.performClick();
                        } else {
                            // The item is looked up by position again when the tap happens, not
                            // taken from the row as it was bound.
                            onListItemClick(myListViewItems.get(position));
                        }
                    }
                });
            }
            // Returns the newly inflated view for the header or setting row.
            return convertView;
        }
    }

    private void uploadToDrive() {
    }

    private void downloadFromDrive() {
    }

    private void onSwitch(int index) {
    }
}

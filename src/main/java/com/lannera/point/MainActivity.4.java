package com.lannera.point;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.PowerManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.test.runner.screenshot.Screenshot;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.lannera.point.util.LocaleHelper;
import com.lannera.point.util.Logging;
import com.lannera.point.util.LogsDialog;
import com.lannera.point.util.PersonalWorkoutActivity;
import com.lannera.point.util.Preferences;
import com.lannera.point.util.SubscriptionHelper;
import com.lannera.point.util.WearCommunicationHelper;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.Wearable;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Stack;
import java.util.concurrent.TimeUnit;

public class MainActivity extends AppCompatActivity implements
        DataClient.OnDataChangedListener,
        MessageClient.OnMessageReceivedListener,
        CapabilityClient.OnCapabilityChangedListener {
    private Toolbar appBar;
    private ProgressBar progressBar;
    private TextView toolbarTitleTextView, toolbarSubtitleTextView;

    SharedPreferences.Editor editor;
    private SharedPreferences prefs;

    private CountDownTimer workoutTimer;
    private static boolean workoutTimerRunning = false;
    public static boolean backupEnabled;
    private static int versionId;
    private long workoutStartTime, workoutStopTime;

    private long startTime;
    long timeInMilliseconds = 0L, timeSwapBuff = 0L, updatedTime = 0L, timerOutputTime = 0L;

    private Button currentLogButton, currentExerciseLogButton, currentLogsForWorkoutLogButton;
    private DBAdapter myDBAdapter;
    private SubscriptionHelper mSubHelper;
    private AdView adView;
    private AdRequest adRequest;
    private String passedPackage;
    private String skuWorkout;
    private boolean isBackDoor;
    private HashMap<Long, String> oldLogsDates;
    public static int pageNum = 0;
    private LinearLayout logsLl, logsDateTimer;
    private LinearLayout logsForWorkoutLl, logsForWoLogsTimer;
    private LinearLayout exerciseLl, exerciseDateTimer;
    private LogsDialog currentLogsDialog;
    private boolean timerPaused;
    static PowerManager.WakeLock wakeLock;
    private static Context mContext;
    long start;
    private HashMap<String, Stack<Fragment>> mStacks;

    /**
     * Captures the view and shares it as a JPEG. The file name is fixed, so each share overwrites
     * the previous image.
     */
    public void screenshotViewAndSend(View viewToScreenshot, String intentText) {
        Bitmap bmp = Screenshot.capture(viewToScreenshot).getBitmap();
        String filename = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)+"/LatestViewShare.jpg";
        File file=new File(filename);
        try{
            FileOutputStream fos = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.JPEG,100,fos);
            fos.flush();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        String pathofBmp= file.getPath();
        // The authority string must match the FileProvider declared for the app, or getUriForFile
        // throws.
        Uri FileUri = FileProvider.getUriForFile(this,
                "com.std.fitness.point.fileprovider",
                file);

        Intent intent = new Intent();

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Lets the app chosen in the share sheet read the content URI without storage permission
        // of its own.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.putExtra(Intent.EXTRA_STREAM, FileUri);
        shareIntent.setType("image/jpg");
        startActivity(Intent.createChooser(shareIntent, intentText));
    }
    // Renders every row of the adapter and stacks them into one bitmap before sharing it.
    public void screenshotListAndSend(ListView list, ArrayAdapter<ListViewItem> adapter,
                                            String intentText) {
        int itemscount = adapter.getCount();
        int allitemsheight = 0;
        List<Bitmap> bmps = new ArrayList<>();

        for (int i = 0; i < itemscount; i++) {

            // Each row is inflated fresh rather than taken from the list, so rows scrolled off
            // screen are captured too.
            View childView = adapter.getView(i, null, list);
            // Width is pinned to the list's width and height is left unspecified, so each row
            // takes its natural height.
            childView.measure(
                    View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

            // A view that has not been laid out draws nothing, so layout must come before building
            // the drawing cache.
            childView.layout(0, 0, childView.getMeasuredWidth(), childView.getMeasuredHeight());
            childView.setDrawingCacheEnabled(true);
            childView.buildDrawingCache();
            bmps.add(childView.getDrawingCache());
            allitemsheight+=childView.getMeasuredHeight();
        }

        // Needs at least one row. With an empty adapter the total height is 0, and
        // Bitmap.createBitmap rejects a zero height.
        Bitmap bigbitmap = Bitmap.createBitmap(list.getMeasuredWidth(), allitemsheight, Bitmap.Config.ARGB_8888);
        Canvas bigcanvas = new Canvas(bigbitmap);

        Paint paint = new Paint();
        int iHeight = 0;

        // Rows are drawn top to bottom at their running offset. For example, rows 120 and 80 px
        // tall land at y=0 and y=120. Each row bitmap is recycled once it has been copied.
        for (int i = 0; i < bmps.size(); i++) {
            Bitmap bmp = bmps.get(i);
            bigcanvas.drawBitmap(bmp, 0f, iHeight, paint);
            iHeight += bmp.getHeight();
            bmp.recycle();
        }

        String filename = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)+"/Share.jpg";
        File file=new File(filename);
        try{
            FileOutputStream fos = new FileOutputStream(file);
            bigbitmap.compress(Bitmap.CompressFormat.JPEG,100,fos);
            fos.flush();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        String pathofBmp= file.getPath();
        Uri FileUri = FileProvider.getUriForFile(this,
                "com.std.fitness.point.fileprovider",
                file);
        Intent intent = new Intent();

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.putExtra(Intent.EXTRA_STREAM, FileUri);
        shareIntent.setType("image/jpg");
        startActivity(Intent.createChooser(shareIntent, intentText));
    }
    public ProgressBar getProgressBar() {
        return progressBar;
    }
    public void showProgressBar() {
        // Requires a fragment stack for the current pageNum. The toolbar gets a wider left inset
        // on LogViewViewPager than elsewhere, so the spinner has room.
        if (progressBar != null && toolbarTitleTextView != null && toolbarSubtitleTextView != null) {
            BaseFragment currentFrag = (BaseFragment) mStacks.get(String.valueOf(pageNum)).lastElement();
            if (currentFrag instanceof LogViewViewPager) {
                int toolbarPadding = calculatePixels(40);
                appBar.setPadding(toolbarPadding, appBar.getPaddingTop(),
                        appBar.getPaddingRight(), appBar.getPaddingBottom());
            } else {
                int toolbarPadding = calculatePixels(25);
                appBar.setPadding(toolbarPadding, appBar.getPaddingTop(),
                        appBar.getPaddingRight(), appBar.getPaddingBottom());
            }
            progressBar.setVisibility(View.VISIBLE);
        }
    }
    public void hideProgressBar() {
        if (progressBar != null && toolbarTitleTextView != null && toolbarSubtitleTextView != null) {
            // Puts back the zero left inset that showProgressBar replaced.
            int toolbarPadding = 0;
            appBar.setPadding(toolbarPadding, appBar.getPaddingTop(),
                    appBar.getPaddingRight(), appBar.getPaddingBottom());
            progressBar.setVisibility(View.GONE);
        }
    }
    public void startSyncTask() {
        myDBAdapter.new PingTask().execute();
    }
    public static void aquireWakeLock() {
        wakeLock.acquire();
    }
    /**
     * Only releases when held, so calling this with nothing acquired is harmless.
     */
    public static void releaseWakeLock() {
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
    public void setAdViewVisibility(int visibility) {
        if (checkIfHuawei()) return;
        adView.setVisibility(visibility);
    }
    /**
     * Counts up by running a 4-hour CountDownTimer (4 × 3,600,000 = 14,400,000 ms) that ticks once
     * a second. wearOffset is subtracted from every reading, so the displayed time lines up with a
     * timer started elsewhere.
     */
    public void startWorkoutTimer(final long wearOffset) {
        Logging.debug("WEAR_TEST", "Starting workout timer");
        workoutTimerRunning = true;
        wakeLock.acquire();
        workoutStartTime = new Date().getTime();
        // Stores the wall-clock start. Stop and finish reset this key to 0.
        Preferences.putLong("CURRENT_LOG_TIMER_OFFSET", workoutStartTime);
        startTime = 3600000*4;
        // Starts at -1 and gains 1000 on every unpaused tick, so after n ticks it reads n × 1000 −
        // 1.
        updatedTime = -1L;

        workoutTimer = new CountDownTimer(startTime, 1000) {
            public void onTick(long millisUntilFinished) {
                if (!timerPaused) {
                    // Example: 10 minutes in, with 2 minutes spent paused and no wear offset, this
                    // is 600,000 and timerOutputTime is 480,000, shown as 00:08:00.
                    timeInMilliseconds = startTime-millisUntilFinished-wearOffset;
                    timerOutputTime = timeInMilliseconds - timeSwapBuff;

                    // Hours are not wrapped. Minutes and seconds are reduced mod 60.
                    String hms = String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(timerOutputTime),
                            TimeUnit.MILLISECONDS.toMinutes(timerOutputTime) % TimeUnit.HOURS.toMinutes(1),
                            TimeUnit.MILLISECONDS.toSeconds(timerOutputTime) % TimeUnit.MINUTES.toSeconds(1));
                    updatedTime += 1000L;

                    if (currentLogButton != null) {
                        getCurrentLogButton().setText(hms);
                    }
                    if (currentLogsForWorkoutLogButton != null) {
                        currentLogsForWorkoutLogButton.setText(hms);
                    }
                    if (currentExerciseLogButton != null) {
                        currentExerciseLogButton.setText(hms);
                    }
                } else {
                    // While paused the countdown keeps running. Each paused tick is added here and
                    // subtracted from the display, so the shown time holds still.
                    timeSwapBuff += 1000L;
                }
            }
            // Reached only after the full 4 hours. All timer state is reset the same way as in
            // stopWorkoutTimer, except the stop time and the wake lock.
            public void onFinish() {
                Preferences.putLong("CURRENT_LOG_TIMER_OFFSET", 0L);
                timeInMilliseconds = 0L;
                timeSwapBuff = 0L;
                updatedTime = 0L;
                timerOutputTime = 0L;
                timerPaused = false;
                if (workoutTimer != null) {
                    workoutTimer.cancel();
                }
                workoutTimer = null;
                workoutTimerRunning = false;

                // Only the button for the current page is reset here. The other pages refresh
                // theirs when their buttons are set again.
                if (pageNum == 0 && currentExerciseLogButton != null) {
                    currentExerciseLogButton.setText("00:00:00");
                }
                if (pageNum == 1) {
                    currentLogButton.setText("00:00:00");
                } else if (pageNum == 2) {
                    currentLogsForWorkoutLogButton.setText("00:00:00");
                }
            }
        }.start();
    }
    /**
     * Toggles rather than sets, so two calls resume the timer.
     */
    public void pauseWorkoutTimer() {
        timerPaused = !timerPaused;
    }
    public long getWorkoutStartTime() {
        return workoutStartTime;
    }
    public long getWorkoutStopTime() {
        return workoutStopTime;
    }
    /**
     * Only meaningful after stopWorkoutTimer has set the stop time. For example, a start at
     * 1,000,000 and a stop at 4,600,000 give 3,600,000 ms (one hour).
     */
    public long getWorkoutSummaryTime() {
        return workoutStopTime - workoutStartTime;
    }
    public void stopWorkoutTimer() {
        workoutTimerRunning = false;
        Preferences.putLong("CURRENT_LOG_TIMER_OFFSET", 0L);
        workoutStopTime = new Date().getTime();
        timeInMilliseconds = 0L;
        timeSwapBuff = 0L;
        updatedTime = 0L;
        timerPaused = false;
        timerOutputTime = 0L;

        if (workoutTimer != null) {
            workoutTimer.cancel();
        }
        workoutTimer = null;
        wakeLock.release();
        if (currentLogButton != null) {
            getCurrentLogButton().setText(getString(R.string.Start));
        }
        if (currentLogsForWorkoutLogButton != null) {
            currentLogsForWorkoutLogButton.setText(getString(R.string.Start));
        }
        if (currentExerciseLogButton != null) {
            currentExerciseLogButton.setText(getString(R.string.Start));
        }
    }
    public void resetWorkoutTimer() {
        updatedTime = 0L;
    }
    public void setCurrentLogsForWorkoutButton(Button b) {
        currentLogsForWorkoutLogButton = b;
    }
    public boolean getIsTimerPaused() { return timerPaused; }
    public long getWorkoutTime() {
        return updatedTime;
    }
    public long getWorkoutTimerOutput() {
        return timerOutputTime;
    }
    public void setLogsLayout(LinearLayout logsLl, LinearLayout logsDateTimer) {
        this.logsLl = logsLl;
        this.logsDateTimer = logsDateTimer;
    }
    public void setLogsForWorkoutLayout(LinearLayout logsForWorkoutLl, LinearLayout logsForWoLogsTimer) {
        this.logsForWorkoutLl = logsForWorkoutLl;
        this.logsForWoLogsTimer = logsForWoLogsTimer;
    }
    public void setExerciseLogLayouts(LinearLayout exerciseLl, LinearLayout exerciseDateTimer) {
        this.exerciseLl = exerciseLl;
        this.exerciseDateTimer = exerciseDateTimer;
    }
    /**
     * Returns null for an exercise with no stored date.
     */
    public String getOldLogsDateForWorkoutExercise(long exerciseId) {
        return oldLogsDates.get(exerciseId);
    }
    public void putOldLogsDateForWorkoutExercise(long exerciseId, String date) {
        oldLogsDates.put(exerciseId, date);
    }
    /**
     * A NullPointerException here means the map was never created. It is swallowed, so clearing is
     * a no-op in that case.
     */
    public void clearOldLogsDates() {
        try {
            oldLogsDates.clear();
        } catch (NullPointerException n) {

        }
    }
    @Override
    protected void onStart ()  {
        if (isOnline()) {
            // FROM_GRAPH is consumed on every online start: it is acted on once and then reset to
            // false.
            if (prefs.getBoolean("FROM_GRAPH", false)) {
                getVersionId();
            } else if (!prefs.getBoolean("DIALOG_SHOWING", false)) {
            }
            editor.putBoolean("FROM_GRAPH", false);
            editor.commit();
        }
        super.onStart();
    }
    private static InterstitialAd mAdMobInterstitional;
    @Override
    protected void onPostResume() {
        if (!checkIfHuawei()) {
            // A new interstitial is requested on every post-resume. On failure the reference is
            // cleared, so showInterstitional then does nothing.
            InterstitialAd.load (MainActivity.this,
                    "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX",
                    new AdRequest.Builder().build(),
                    new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded (@NonNull InterstitialAd interstitialAd) {
                            mAdMobInterstitional = interstitialAd;
                        }
                        @Override
                        public void onAdFailedToLoad (@NonNull LoadAdError adError) {
                            String errorDomain = adError.getResponseInfo() != null
                                    ? adError.getResponseInfo().getMediationAdapterClassName() : null;
                            Logging.debug("FP_INT_ADS", "Interstitional failed to load: " + errorDomain);
                            mAdMobInterstitional = null;
                        }
                    }
            );
            if (!checkIfHuawei()) {
                // The banner loads only when versionId is 0 and a package other than the one named
                // here was passed. Any other versionId, or a null package, hides it.
                if (versionId == 0) {
                    if (passedPackage == null || passedPackage.equals("com.underground.fitness.point")) {
                        adView.setVisibility(View.GONE);
                    } else {
                        adView.loadAd(adRequest);
                    }
                } else {
                    adView.setVisibility(View.GONE);
                }
            }
        }
        // REFRESH_SKIPPED is a one-shot flag: the UI is refreshed instead of syncing, and the flag
        // is cleared. Otherwise a sync ping runs only once DB_INIT is set.
        if (!Preferences.getBoolean("PREVENT_SYNC")) {
            if (prefs.getBoolean("REFRESH_SKIPPED", false)) {
                Logging.debug("SYNC", "Skipped refresh tokens, sync will not be launched on activity result.");
                editor.putBoolean("REFRESH_SKIPPED", false);
                editor.commit();
                refreshUIAfterSync();
            } else if (prefs.getBoolean("DB_INIT", false)) {
                myDBAdapter.new PingTask().execute();
            }
        }
        super.onPostResume();
    }
    public LogsDialog getCurrentLogsDialog() {
        return currentLogsDialog;
    }
    public void setCurrentLogsDialog(LogsDialog logsDialog) {
        this.currentLogsDialog = logsDialog;
    }
    public boolean isNextWorkoutExerciseSuperset() {
        // Assumes the top fragment of tab "1" is a WorkoutsExercises and that a logs dialog is
        // currently set.
        return ((WorkoutsExercises) mStacks.get("1").lastElement()).isNextItemSuperset(getCurrentLogsDialog().getCurrentPosition());
    }
    public LogView getLogViewAtNextPosition(int nextPosition) {
        // The requested position is advanced by one here, so callers pass the current position.
        return ((WorkoutsExercises) mStacks.get("1").lastElement()).getLogViewAtPosition(nextPosition + 1);
    }
    public int getSetsForWorkoutExercise(int recordId) {
        return ((WorkoutsExercises)  mStacks.get("1").lastElement()).getSetsForExercise(recordId);
    }
    /**
     * Casts the static context to an Activity, so mContext must hold an Activity when an ad is
     * shown.
     */
    private static void fallbackToAdMob() {
        if (mAdMobInterstitional != null) {
            if (mAdMobInterstitional != null) {
                mAdMobInterstitional.show((Activity) mContext);
            } else {
                Logging.debug("INTERSTITIAL", "Interstitial not loaded");
            }
        }
    }
    public static void showInterstitional() {
        if (checkIfHuawei()) return;
        fallbackToAdMob();
    }
    @Override
    protected void onStop() {
        Logging.debug("TEST", "onStop");
        // An empty string clears the stored muscle each time the activity stops.
        Preferences.putString("CURRENT_MUSCLE", "");
        super.onStop();
    }
    public static void setBackupEnabled (boolean enabled) {
        backupEnabled = enabled;
    }
    public static boolean getBackupEnabled () {
        return backupEnabled;
    }
    @Override
    protected void onPause() {
        SharedPreferences.Editor editor = prefs.edit();
        // Saves the current display language so a later start can tell whether it changed.
        editor.putString("OLD_LANGUAGE", Locale.getDefault().getDisplayLanguage());
        editor.apply();
        if (adView != null) {
            adView.pause();
        }
        // The wake lock is let go whenever the activity leaves the foreground. onResume takes it
        // again if the screen-always-on setting is on or a workout timer is running.
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
        super.onPause();
    }
    @Override
    protected void onResume() {
        if (Preferences.getBoolean("SCREEN_ALWAYS_ON", false) || WorkoutTimer.isRunning()) {
            aquireWakeLock();
        }
        if (!checkIfHuawei()) {
            Wearable.getDataClient(this).addListener(this);
            Wearable.getMessageClient(this).addListener(this);
            Wearable.getCapabilityClient(this)
                    .addListener(
                            this, Uri.parse("wear://"), CapabilityClient.FILTER_REACHABLE);
        }

        Preferences.initialize(this);
        LocaleHelper.onCreate(this, Locale.getDefault().getLanguage());
        checkVideoStatus();

        if (isBackDoor) {
            // LoginManager needs an initialised SDK, so it is initialised first if needed.
            if (!FacebookSdk.isInitialized()) {
                FacebookSdk.sdkInitialize(getApplicationContext());
            }
            LoginManager.getInstance().logOut();
            Preferences.putBoolean("LOGGED_IN", false);
            PersonalWorkoutActivity.start(this, false);
            isBackDoor = false;
            // This is set before the check below, so the workout refresh happens in this same
            // resume.
            Preferences.putBoolean("PW_REFRESH_WORKOUTS", true);
        }
        if (Preferences.getBoolean("PW_REFRESH_WORKOUTS")) {
            refreshWorkouts(false);
            Preferences.putBoolean("PW_REFRESH_WORKOUTS", false);
        }
        if (skuWorkout != null && !skuWorkout.equals("")) {
            insertSkuWorkout(skuWorkout);
            skuWorkout = null;
        }
        // -1 means no purchase is pending. The stored value is passed on once and then reset.
        if (Preferences.getInt("BW_PURCHASE_OK", -1) != -1) {
            mSubHelper.launchPurchaseFlowForResult(Preferences.getInt("BW_PURCHASE_OK", -1));
            Preferences.putInt("BW_PURCHASE_OK", -1);
        }
        if (Preferences.getBoolean("SINGLE_PURCHASE_OK")) {
            try {
                Logging.debug("TEST", "Single purchase");
                Logging.debug("TEST", "Last frag is extra detail: " + (mStacks.get("4").lastElement() instanceof ExtraDetailView));
                Logging.debug("TEST", "Last frag is " + mStacks.get("4").lastElement().toString());
                // The flag stays set until tab "4" shows an ExtraDetailView, so the purchase is
                // retried on a later resume. Any exception clears the flag, which stops the
                // retries.
                if (mStacks.get("4").lastElement() instanceof ExtraDetailView) {
                    Preferences.putBoolean("SINGLE_PURCHASE_OK", false);
                    ((ExtraDetailView) mStacks.get(String.valueOf(4)).lastElement()).initiatePurchase("personal_workout");
                }
            } catch (Exception e) {
                Preferences.putBoolean("SINGLE_PURCHASE_OK", false);
            }
        }
        if (versionId == 1) {
            setAdViewVisibility(View.GONE);
        }

        WearCommunicationHelper.getInstance(this).requestWearData();
        super.onResume();
    }
    public void processTimer(long timerDuration) {
        Logging.debug("WEAR_TEST", "Processing timer");
        // Only versionId 1 gets the timer. The watch is told the start time and duration before
        // the local timer launches. A timer already running is left alone.
        if (getVersionId() == 1) {
            if (!Timer.isRunning()) {
                WearCommunicationHelper wearCommunicationHelper = WearCommunicationHelper.getInstance(this);
                wearCommunicationHelper.sendPauseTimer(Calendar.getInstance().getTimeInMillis(), timerDuration);
                Timer.launch(timerDuration, this);
            }
        } else {
            showProDialog(7);
        }
    }
}

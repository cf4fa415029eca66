package com.lannera.point;
import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.lannera.point.util.LogsDialog;
import com.lannera.point.util.Preferences;
import com.lannera.point.util.StyleHelper;
import com.lannera.point.util.SubscriptionHelper;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Stack;
import java.util.Vector;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatRadioButton;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.facebook.FacebookSdk;
import com.facebook.ads.AudienceNetworkAds;
import com.lannera.point.util.GeneratorMath;
import com.lannera.point.util.LocaleHelper;
import com.lannera.point.util.Logging;
import com.lannera.point.util.ScreenUtils;
import com.lannera.point.view.MuscleSelector;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import org.onepf.oms.SkuMappingException;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.window.layout.WindowMetrics;
import androidx.window.layout.WindowMetricsCalculator;
import com.lannera.point.util.ScreenshotHelper;
import com.lannera.point.util.SimpleOnTabSelectedListener;
import com.lannera.point.util.SummaryHelper;
import com.getkeepsafe.taptargetview.TapTarget;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import java.util.UUID;
import org.codechimp.apprater.AppRater;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import androidx.core.content.FileProvider;
import androidx.test.runner.screenshot.Screenshot;
import com.facebook.login.LoginManager;
import com.lannera.point.util.PersonalWorkoutActivity;
import com.lannera.point.util.WearCommunicationHelper;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.wearable.Wearable;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.os.Build;
import androidx.fragment.app.FragmentTransaction;
import com.lannera.point.util.BlurUtils;
import android.util.DisplayMetrics;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import android.telephony.TelephonyManager;
import android.util.Base64;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import com.lannera.point.util.ImageHelper;
import com.lannera.point.util.TimeBasedHelper;
import java.util.Collections;
import java.util.Comparator;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import com.lannera.point.util.ExerciseTimer;
import com.lannera.point.util.FileSender;
import com.lannera.point.util.GoogleFitHelper;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageEvent;
import java.util.HashSet;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import com.lannera.point.units_dialog.UnitsDialog;
import com.github.javiersantos.piracychecker.PiracyChecker;
import com.github.javiersantos.piracychecker.callbacks.PiracyCheckerCallback;
import com.github.javiersantos.piracychecker.enums.Display;
import com.github.javiersantos.piracychecker.enums.InstallerID;
import com.github.javiersantos.piracychecker.enums.PiracyCheckerError;
import com.github.javiersantos.piracychecker.enums.PirateApp;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;

public class MainActivity extends AppCompatActivity implements
        DataClient.OnDataChangedListener,
        MessageClient.OnMessageReceivedListener,
        CapabilityClient.OnCapabilityChangedListener{

    private static final String TAG = "FitnessPointDriveBackup";

    private static final int REQUEST_PERMISSIONS_TWITTER = 1;
    private static final int REQUEST_PERMISSIONS_FACEBOOK = 2;

    private static boolean isGPRS = false;
    private static final String[] PERMISSIONS_PHOTO ={
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    private static final String[] PERMISSIONS_GALLERY ={
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    //STATICS FOR USE THROUGHOUT
    private static InterstitialAd mAdMobInterstitional;
    private static Context mContext;
    private static SmoothViewPager viewPager;
    public static PurchasesUpdatedListener purchasesUpdatedListener;
    public static boolean backupEnabled;
    private static ArrayList<ListViewItem> extrasItems;
    private static CountDownTimer timer = null;
    public BaseAdapter logViewAdpater;

    private ActionMode actionMode;

    private static int shopId; // 0 == google play, 1 == amazon, 2 == samsung store
    private static int versionId;
    private static int priceTypeConsumable = 0;
    static PowerManager.WakeLock wakeLock;


    /**
     * Static, so the current page is shared by every instance and outlives a recreated activity
     * within the process.
     * Shared by all instances; tracks the selected tab and keys mStacks and mTitles as "0" to "4".
     * The current tab index, static and shared by every instance. It is used as a map key through
     * String.valueOf.
     * Static, so it outlives this activity; onDestroy resets it to 0. It is also the key into
     * mStacks, mTags and mTitles.
     */
    public static int pageNum = 0;

    //REQUEST CODES
    private final int RESULT_REFRESHED = 3;

    public static final int RESULT_LAUNCH_LOGIN = 4;
    private final int REQUEST_SUB_PURCHASE = 6661;
    private final int REQUEST_GRAPH_PRO_DIALOG_OK = 6662;
    private final int REQUEST_DRIVE_SIGNIN = 1441;

    public static final String TEST_CLIENT_ID = "YOUR_CLIENT_ID";
    public static final String TEST_CLIENT_SECRET = "YOUR_CLIENT_SECRET";

    public static final int VERSION_STD = 0;
    public static final int VERSION_PRO = 1;
    private String FB_ENDING = "_STD";
    Toolbar.LayoutParams titleParams;
    /**
     * Tab keys are page numbers as strings, matching the String.valueOf(pageNum) keys used for
     * mStacks, so pageNum 2 maps to TAB_LOGS.
     */
    public static final String TAB_EXERCISES = "0";
    public static final String TAB_WORKOUTS = "1";
    public static final String TAB_LOGS = "2";
    public static final String TAB_TRACKER = "3";
    public static final String TAB_MORE = "4";

    private LogViewViewPager mLogPager;
    private RadioGroup bottomNavBar;
    private final String interstitialUnitId = "YOUR_INTERSTITIAL_AD_UNIT_ID";
    private final String rewardUnitId = "YOUR_REWARDED_AD_UNIT_ID";
    private String mAdSpaceName = "FP std Full Screen Ad";
    private LogsDialog currentLogsDialog;
    private Timer tick = Timer.getTimer();

    private static boolean movedToGraph = false;
    private Fragment currentFragment;
    private SubscriptionHelper mSubHelper;
    private StyleHelper mStyleHelper;
    // Firebase
    //Firebase Analytics
    private FirebaseAnalytics mFirebaseAnalytics;
    private BillingClient billingClient;
    private AdRequest adRequest;
    private AdView adView;
    /**
     * This must be set before any helper below runs, because each one uses it without a null
     * check.
     */
    private DBAdapter myDBAdapter;
    //Shared Preferences
    private SharedPreferences prefs;
    private PowerManager power;
    private ProgressDialog initSpin;
    private ProgressBar progressBar;
    private String passedPackage;
    private String skuWorkout;
    private boolean isBackDoor;
    private boolean isUnitsRestore;
    private boolean isUnitsSelector;
    /**
     * One fragment stack per tab, keyed by the tab index as text; the top element is the fragment
     * on screen.
     * Per-tab back stacks keyed by the tab index as a string ("0" to "4"). Every pop removes one
     * entry from each of the three maps together, so they are kept in step.
     * Back stacks per tab, keyed by String.valueOf(page index) for pages 0 to 4. mTags and mTitles
     * are parallel to these and must be pushed and popped together, or titles and tags drift from
     * their fragments.
     */
    private HashMap<String, Stack<Fragment>> mStacks;
    /**
     * One title stack per tab, kept parallel to mStacks.
     */
    //Tags
    //Title
    private HashMap<String, Stack<String>> mTitles, mTags;
    private Toolbar appBar;
    private RewardedAd rewardedAd;
    private LinearLayout exerciseLl, logsLl, exerciseDateTimer, logsDateTimer, logsForWorkoutLl, logsForWoLogsTimer;
    private Button currentExerciseLogButton, currentLogButton, currentLogsForWorkoutLogButton;
    private ImageButton currentExercisePauseButton, currentLogPauseButton, currentLogsForWorkoutPauseButton;
    private HashMap<Long, String> oldLogsDates;

    private static boolean workoutTimerRunning = false;
    private static boolean sqBrackets = false;
    private CountDownTimer workoutTimer;
    private boolean timerPaused = false;

    //Startup timing
    long start, end;
    private TextView toolbarTitleTextView, toolbarSubtitleTextView;
    private ViewGroup toolbarTitleSubtitleGroupView;

    public static boolean isInLogExerciseDetailActivity = false;
    private long workoutStartTime = 0l, workoutStopTime = 0l, startTime = 0l;
    long timeInMilliseconds = 0l,
            timeSwapBuff = 0l, updatedTime = 0l, timerOutputTime = 0l;
    /**
     * One editor is shared by both tasks and the click handlers. Each commit writes synchronously.
     */
    SharedPreferences.Editor editor;
    private boolean woNeedRefresh = false;
    /**
     * HH gives a 24-hour clock. The pattern has no AM/PM field.
     * Parses valid_until dates, the local subscription date and today's date for comparison.
     */
    SimpleDateFormat syncDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    /**
     * Exercise ids already repaired during a push. Must be non-null before pushArray runs.
     */
    Vector<String> invalidIds = new Vector<>();
    private int mLastPage = 0;
    private TabLayout workoutSelect, muscleSelect;
    private static final int REQUEST_SHOW_PRO_AD = 2;

    /**
     * Both handlers use the main looper, so anything they run executes on the UI thread.
     * Static and bound to the main looper, so it outlives any one activity instance; onDestroy
     * clears its queue.
     */
    private static final Handler freePWHandler = new Handler(Looper.getMainLooper());
    private static final Handler videoHandler = new Handler(Looper.getMainLooper());

    private ProgressBar actionProgress;

    public void hideActionModeProgress(){
        try{
            // actionProgress exists only if an action mode was opened while a sync was running, so
            // it may still be null. Any exception here is ignored.
            if(this.actionProgress!=null)this.actionProgress.setVisibility(View.GONE);
        }catch(Exception e){

        }
    }

    private boolean workoutIsInEdit = false;
    private boolean neutral = false;

    public boolean isWorkoutIsInEdit() {
        return workoutIsInEdit;
    }

    public void setWorkoutIsInEdit(boolean workoutIsInEdit) {
        this.workoutIsInEdit = workoutIsInEdit;
    }

    public boolean isNeutral() {
        return neutral;
    }

    public void setNeutral(boolean neutral) {
        this.neutral = neutral;
    }

    /**
     * actionTitle is a string resource id used as the title of the Done item.
     */
    private android.view.ActionMode.Callback getEditingActionModeCallback(final int actionTitle){
        return new android.view.ActionMode.Callback(){
            // Kept per callback, so each action mode starts with it false.
            private boolean done = false;
            @Override
            public boolean onCreateActionMode(android.view.ActionMode mode, Menu menu) {
                mode.getMenuInflater().inflate(R.menu.mode_editing, menu);
                menu.findItem(R.id.action_done).setTitle(actionTitle);

                // show a progress indicator in the action mode while a sync is running
                if(Preferences.getBoolean("SYNC_RUNNING", false)){
                    MainActivity.this.actionProgress = new ProgressBar(MainActivity.this);
                    // Reuses the layout params object of the main progress bar, so the cast
                    // assumes that bar sits in a RelativeLayout.
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) MainActivity.this.progressBar.getLayoutParams();
                    MainActivity.this.actionProgress.setLayoutParams(lp);
                    mode.setCustomView(MainActivity.this.actionProgress);
                }

                return true;
            }

            @Override
            public boolean onPrepareActionMode(android.view.ActionMode mode, Menu menu) {
                // Returning false tells the framework the menu was not changed on prepare.
                return false;
            }

            @Override
            public boolean onActionItemClicked(android.view.ActionMode mode, MenuItem item) {

                switch (item.getItemId()) {
                    case R.id.action_done:
                        // Must be set before finishActionMode(), because finishing calls
                        // onDestroyActionMode, which reads this flag to tell a confirmed exit from
                        // a dismissal.
                        done = true;
                        // In neutral mode, Done only closes the action mode, without saving or
                        // leaving edit state.
                        if (!MainActivity.this.neutral) {
                            ((BaseFragment) MainActivity.this.mStacks.get(String.valueOf(MainActivity.pageNum)).lastElement()).performSaveClick();
                            ((BaseFragment) MainActivity.this.mStacks.get(String.valueOf(MainActivity.pageNum)).lastElement()).setIsEditing(false);
                        }
                        finishActionMode();
                        return true;
                    default:
                        return false;
                }
            }

            @Override
            public void onDestroyActionMode(android.view.ActionMode mode) {

                // Cleared here so that startActionMode can open a new mode later.
                MainActivity.this.actionMode = null;
                // A dismissal without Done (close button or back) also leaves the editing screen
                // by going back. Neutral mode skips this, as it skips the save.
                if(!done&&!MainActivity.this.neutral){
                    MainActivity.this.onBackPressed();
                }
            }
        };
    }

    public void startActionMode(final int actionTitle){
        // Only one action mode runs at a time. A second call while one is open is ignored, so its
        // actionTitle is not applied.
        if (this.actionMode == null) {
            this.actionMode = this.appBar.startActionMode(getEditingActionModeCallback(actionTitle));

        }
    }

    public void finishActionMode(){
        // Does nothing when no mode is open. finish() leads to onDestroyActionMode, which clears
        // actionMode.
        if (this.actionMode != null) this.actionMode.finish();
    }

    public BaseAdapter getAdapter(){
        return this.logViewAdpater;
    }

    public void setAdapter(BaseAdapter adapter){this.logViewAdpater = adapter;}

    public PurchasesUpdatedListener getPurchasesUpdatedListener() {
        return purchasesUpdatedListener;
    }

    /**
     * Returns the start field, which this class never assigns itself, so it is 0 until set
     * elsewhere.
     */
    public long getStarupTime(){
        return this.start;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {


        start = System.currentTimeMillis();

        Logging.debug("TEST_O", "Start of main on create");

        Preferences.initialize(this);

        ScreenUtils.checkIfTabletAndSetOrientation(this);

        mContext = this;

        mStyleHelper = new StyleHelper(this);

        if (Preferences.getBoolean("DARK_THEME_RESTART")) {
            // reset the prefs
            Preferences.putBoolean("DARK_THEME", false);
            Preferences.putBoolean("DARK_THEME_RESTART", false);
        }

        if(mStyleHelper.isDarkTheme()) {
            setTheme(R.style.AppThemeDark);
        }

        super.onCreate(savedInstanceState);
        LocaleHelper.onCreate(this, Locale.getDefault().getLanguage());
        setContentView(R.layout.mainactivity);


        if (Preferences.getBoolean("DARK_THEME", false)) {
            getWindow().getDecorView().setBackgroundColor(Color.parseColor("#333333"));
        } else {
            getWindow().getDecorView().setBackgroundColor(Color.parseColor("#e8e8e8"));
        }

        purchasesUpdatedListener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(@NonNull BillingResult billingResult,
                                           @Nullable List<Purchase> purchases) {

                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    // Handle any other error codes.
                    Logging.debug("FP_SUB_TEST", "Purchase update listener callback, in-app billing non-success result: "
                            + billingResult.getResponseCode());

                    Preferences.putBoolean("BW_SINGLE_PURCHASE", false);
                    Preferences.putBoolean("PW_SINGLE_PURCHASE", false);

                    Toast.makeText(MainActivity.this, "The purchase has not been accomplished", Toast.LENGTH_LONG).show();

                } else {

                    Map<String, String> trialSubIds = new HashMap<>();
                    trialSubIds.put("test_subscription2", "");

                    Map<String, String> subIds = new HashMap<>();
                    subIds.put("std_pro_subscription", "");
                    subIds.put("std_pro_subscription3", "");
                    subIds.put("std_expert_subscription_new_3", "");
                    subIds.put("std_expert_subscription_new_6", "");
                    subIds.put("std_expert_subscription_new_12", "");
                    subIds.put("std_trial_expert_subscription_new_3", "");
                    subIds.put("std_trial_expert_subscription_new_6", "");
                    subIds.put("std_trial_expert_subscription_new_12", "");

                    Map<String, String> iapIds = new HashMap<>();
                    iapIds.put("android.test.purchased", "");
                    iapIds.put("fat_burner_package".toLowerCase(Locale.ENGLISH), "");
                    iapIds.put("gym_workout_package".toLowerCase(Locale.ENGLISH), "");
                    iapIds.put("home_workout_package".toLowerCase(Locale.ENGLISH), "");
                    iapIds.put("routine_package".toLowerCase(Locale.ENGLISH), "");
                    iapIds.put("bb_belly_fat".toLowerCase(Locale.ENGLISH), "");
                    iapIds.put("fat_burner_fun".toLowerCase(Locale.ENGLISH), "");
                    iapIds.put("three_daysplithomeextra".toLowerCase(Locale.ENGLISH), "");
                    iapIds.put("three_daysplitextra".toLowerCase(Locale.ENGLISH), "");
                    iapIds.put("four_daysplithomeextra".toLowerCase(Locale.ENGLISH), "");
                    iapIds.put("workout1extra".toLowerCase(Locale.ENGLISH), "");
                    iapIds.put("weightlossextra".toLowerCase(Locale.ENGLISH), "");
                    iapIds.put("hstworkoutextra".toLowerCase(Locale.ENGLISH), "");
                    iapIds.put("beachbodyextra".toLowerCase(Locale.ENGLISH), "");
                    iapIds.put("routine1extra".toLowerCase(Locale.ENGLISH), "");
                    iapIds.put("routine2extra".toLowerCase(Locale.ENGLISH), "");
                    iapIds.put("routineshouldersextra".toLowerCase(Locale.ENGLISH), "");
                    iapIds.put("routinechestextra".toLowerCase(Locale.ENGLISH), "");
                    iapIds.put("routinebackextra".toLowerCase(Locale.ENGLISH), "");
                    iapIds.put("routinelegsextra".toLowerCase(Locale.ENGLISH), "");
                    iapIds.put("personal_workout".toLowerCase(Locale.ENGLISH), "");

                    List<Purchase> purchases1 = new ArrayList<>();

                    try {
                        purchases1.add(purchases.get(0));
                    } catch (Exception ignore) {
                        // catches a null or empty purchase list
                    }

                    for (Purchase purchase : purchases1) {
                        Logging.debug("IAP_TEST", "Purchase listener sku: " + purchase.getSkus().get(0));
                        if (subIds.get(purchase.getSkus().get(0)) != null) {
                            Logging.debug("IAP_TEST", "purchase sub found, handling purchase");
                            mSubHelper.handleSubPurchaseResult(billingResult, purchases1);
                        } else if (iapIds.get(purchase.getSkus().get(0)) != null) {
                            Logging.debug("IAP_TEST", "purchase iap found, handling purchase");
                            Logging.debug("TEST_PW", "bw sub purchased: " + Preferences.getBoolean("BW_SUB_PURCHASED", false));

                            if (mStacks.get("4").lastElement() instanceof ExtraDetailView) {
                                ((ExtraDetailView) mStacks.get(String.valueOf(4)).lastElement()).handleIapPurchase(billingResult, purchases1);
                            }

                        } else if (trialSubIds.get(purchase.getSkus().get(0)) != null) {
                            Logging.debug("SUB_TEST", "trial sub found, handling purchase");
                            mSubHelper.handleSubPurchaseResult(billingResult, purchases1);
                        }
                    }
                }
            }
        };

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        Intent intent = getIntent();
        isBackDoor = intent.getBooleanExtra("isBackDoor", false);
        isUnitsSelector = intent.getBooleanExtra("isUnitsSelector", false);
        isUnitsRestore = intent.getBooleanExtra("isUnitsRestore", false);

        try {
            skuWorkout = intent.getStringExtra("skuWorkout");
        } catch (Exception ignore) {
        }

        versionId = intent.getIntExtra("versionId", 0);
        shopId = intent.getIntExtra("shopId", 0);
        passedPackage = intent.getStringExtra("passedPackage");

        syncDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        // mark a first start while the database has not been initialized
        if (!Preferences.getBoolean("DB_INIT", false)) {
            Preferences.putBoolean("FIRST_START", true);
        }

        checkSubscriptionStatus();

        SubscriptionHelper.destroy();

        mSubHelper = SubscriptionHelper.getInstance(this);

        final Runnable r = new Runnable() {
            @Override
            public void run() {
                Logging.debug("TEST", "Refreshing workouts");

                refreshWorkouts(false);

                Logging.debug("SUB_TEST", "Checking if data refresh is necessary");

                mSubHelper = new SubscriptionHelper(MainActivity.this);
            }
        };

        final Runnable resetVideo = new Runnable() {
            @Override
            public void run() {
                Logging.debug("TEST", "Resetting video");
                if (adView != null) setAdViewVisibility(View.VISIBLE);

                Preferences.putString("VIDEO", "");
                Preferences.putBoolean("FULLSCREEN_BREAKTIMER", false);
                Preferences.putBoolean("AUTO_COUNTDOWN", false);
                Preferences.putBoolean("DARK_THEME_RESTART", true);

                MainActivity.setVersionId(0);
                adView.loadAd(adRequest);
                refreshUIAfterSync();
            }
        };

        // schedule the video reset while a video reward is active
       if (!Preferences.getString("VIDEO").equals(""))  {
            videoHandler.postDelayed(resetVideo, getVideoHandlerDelay());
        }

        GeneratorMath generatorMath = new GeneratorMath(this);

        if (!Preferences.getString("NEXT_PW_DATE").equals("")) {
            if (generatorMath.getHandlerDelay() > 0) {
                freePWHandler.postDelayed(r, generatorMath.getHandlerDelay());
                Logging.debug("TEST", "Handler executes in " + generatorMath.getHandlerDelay());

                Logging.debug("TEST", "Handler set to execute at " + syncDateFormat
                        .format(new Date(new Date().getTime() + generatorMath.getHandlerDelay())));
            }
        }

        if (!checkIfHuawei()) {
            AudienceNetworkAds.initialize(this);
            MobileAds.initialize(this);

            // load the rewarded video only on std ver
            Logging.debug("VIDEO", "Starting load of the video (only on std ver");
            setUpRewardedAd();

            adView = (AdView) findViewById(R.id.adView);

            adView.setVisibility(View.GONE);
        }

        appBar = findViewById(R.id.appBar);

        appBar.setTitleTextColor(mStyleHelper.getPrimaryTextColor());
        appBar.setBackgroundColor(mStyleHelper.getNavBarsColor());

        setSupportActionBar(appBar);

        toolbarTitleSubtitleGroupView = (ViewGroup) LayoutInflater.from(this)
                .inflate(R.layout.view_toolbar_title_subtitle, appBar, false);

        appBar.addView(toolbarTitleSubtitleGroupView);

        progressBar = findViewById(R.id.progressBar);

        muscleSelect = findViewById(R.id.tabsMuscleSelect);


        if (ScreenUtils.isTablet(this)) {
            // hide this toolbar completely
            getToolbarTitle().setVisibility(View.GONE);
            muscleSelect.setVisibility(View.GONE);
        }

        workoutSelect = findViewById(R.id.tabsWorkoutSelect);

        muscleSelect.setTabTextColors(mStyleHelper.getSecondaryTextColor(), mStyleHelper.getPrimaryTextColor());
        workoutSelect.setTabTextColors(mStyleHelper.getSecondaryTextColor(), mStyleHelper.getPrimaryTextColor());

        muscleSelect.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {

                int position = tab.getPosition();

                if (position == 0) {
                    // muscle group selector

                    if (ScreenUtils.isTablet(MainActivity.this)) {
                        Fragment currentFragment = getSupportFragmentManager().findFragmentByTag("tagMuscleSelect");
                        ((MuscleGroup) mStacks.get("0").get(0)).setMuscleContainerVisibility(View.GONE);
                        ((MuscleSelector) currentFragment).clearUI();
                    } else {
                        // pop the muscle selector if it is on top of stack 0
                        if (mStacks.get("0").lastElement() instanceof MuscleSelector) {
                            Preferences.putString("CURRENT_MUSCLE", "");
                            popFragments(1);
                        }
                    }


                } else {

                    if (ScreenUtils.isTablet(MainActivity.this)) {
                        // this is muscle selector on our tablet
                        if (mStacks.get("0").get(0) instanceof MuscleGroup) {
                            ((MuscleGroup) mStacks.get("0").get(0)).setMuscleContainerVisibility(View.VISIBLE);
                        }


                    } else {
                        // push the muscle selector if the muscle group is on top of stack 0
                        if (mStacks.get("0").lastElement() instanceof MuscleGroup) {
                            MuscleSelector selector = new MuscleSelector();
                            pushFragments("0", selector, true, true,
                                    "exercisesFragment", "");
                        }
                    }

                }

            }


            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {


            }
        });

        toolbarTitleTextView = toolbarTitleSubtitleGroupView
                .findViewById(R.id.title_text_view);

        toolbarSubtitleTextView = toolbarTitleSubtitleGroupView
                .findViewById(R.id.subtitle_text_view);

        if (mStyleHelper.isDarkTheme()) {
            toolbarTitleTextView.setTextColor(mStyleHelper.getPrimaryTextColor());
            toolbarSubtitleTextView.setTextColor(mStyleHelper.getPrimaryTextColor());
        }

        bottomNavBar = findViewById(R.id.rg_bottomNavBar);
        bottomNavBar.setBackgroundColor(mStyleHelper.getNavBarsColor());

        final List<View> bottomNavTabs = Arrays.asList(bottomNavBar.findViewById(R.id.tab_exercises),
                bottomNavBar.findViewById(R.id.tab_workout),
                bottomNavBar.findViewById(R.id.tab_logs),
                bottomNavBar.findViewById(R.id.tab_bodyStats),
                bottomNavBar.findViewById(R.id.tab_more));


        final View.OnClickListener bottomNavClickListener = new View.OnClickListener() {
            @Override

            public void onClick(View view) {

                final int position;

                switch (view.getId()) {
                    case R.id.tab_exercises: {
                        position = 0;
                        break;
                    }
                    case R.id.tab_workout: {
                        position = 1;
                        if (!ScreenUtils.isTablet(MainActivity.this)) {
                            // do the showcase
                            if (!Preferences.getBoolean("TUT_WORKOUTS_SHOWN")
                                    && !Preferences.getBoolean("TUT_WORKOUTS_SHOWN2")) {

                                // refresh and do the first tutorial flow
                                refreshWorkouts(false);

                                TapTargetView.Listener videoListener = new TapTargetView.Listener() {
                                    @Override
                                    public void onTargetClick(TapTargetView view) {

                                        view.dismiss(false);
                                    }

                                    @Override
                                    public void onTargetDismissed(TapTargetView view, boolean userInitiated) {
                                        super.onTargetDismissed(view, userInitiated);
                                        Preferences.putBoolean("TUT_WORKOUTS_SHOWN", true);

                                        Workouts workouts = (Workouts) mStacks.get(String.valueOf(1)).lastElement();

                                        workouts.createInfoShowcase();
                                    }
                                };


                                createShowcase(getOverflowReference(), getString(R.string.TippWorkoutAdd), videoListener);


                            } else {
                                // check to do the info workout
                                if (!Preferences.getBoolean("TUT_WORKOUTS_SHOWN2")) {

                                    Workouts workouts = (Workouts) mStacks.get(String.valueOf(1)).lastElement();
                                    workouts.createInfoShowcase();

                                }
                            }
                        }
                        break;
                    }
                    case R.id.tab_logs: {
                        position = 2;
                        break;
                    }
                    case R.id.tab_bodyStats: {
                        position = 3;
                        break;
                    }
                    case R.id.tab_more: {
                        position = 4;
                        break;
                    }
                    default: {
                        throw new IllegalStateException();
                    }
                }

                if (position == 0) {

                    if (ScreenUtils.isTablet(MainActivity.this)) {
                        // show tabs if it is muscle selector / group
                        if (mStacks.get("0").firstElement() instanceof MuscleSelector
                                || mStacks.get("0").firstElement() instanceof MuscleGroup) {
                            muscleSelect.setVisibility(View.VISIBLE);
                            finishActionMode();
                        }
                    } else {
                        // phone
                        if (mStacks.get("0").lastElement() instanceof MuscleSelector
                                || mStacks.get("0").lastElement() instanceof MuscleGroup) {
                            muscleSelect.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    muscleSelect.setVisibility(View.GONE);
                }


                if (position == 1) {

                    if (ScreenUtils.isTablet(MainActivity.this)) {
                        if (mStacks.get("1").firstElement() instanceof Workouts) {
                            workoutSelect.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (mStacks.get("1").lastElement() instanceof Workouts) {
                            workoutSelect.setVisibility(View.VISIBLE);
                        }
                    }

                } else {
                    workoutSelect.setVisibility(View.GONE);
                }


                // colorize the nav
                for (View v : bottomNavTabs) {
                    switch (v.getId()) {
                        case R.id.tab_exercises: {
                            if (position == 0) {
                                ((androidx.appcompat.widget.AppCompatRadioButton) v)
                                        .setTextColor(mStyleHelper.getOrangeColor());
                            } else {
                                ((androidx.appcompat.widget.AppCompatRadioButton) v)
                                        .setTextColor(mStyleHelper.getPrimaryTextColor());
                            }
                            break;
                        }
                        case R.id.tab_workout: {
                            if (position == 1) {
                                ((androidx.appcompat.widget.AppCompatRadioButton) v)
                                        .setTextColor(mStyleHelper.getOrangeColor());
                            } else {
                                ((androidx.appcompat.widget.AppCompatRadioButton) v)
                                        .setTextColor(mStyleHelper.getPrimaryTextColor());
                            }
                            break;
                        }
                        case R.id.tab_logs: {
                            if (position == 2) {
                                ((androidx.appcompat.widget.AppCompatRadioButton) v)
                                        .setTextColor(mStyleHelper.getOrangeColor());
                            } else {
                                ((androidx.appcompat.widget.AppCompatRadioButton) v)
                                        .setTextColor(mStyleHelper.getPrimaryTextColor());
                            }
                            break;
                        }
                        case R.id.tab_bodyStats: {
                            if (position == 3) {
                                ((androidx.appcompat.widget.AppCompatRadioButton) v)
                                        .setTextColor(mStyleHelper.getOrangeColor());
                            } else {
                                ((androidx.appcompat.widget.AppCompatRadioButton) v)
                                        .setTextColor(mStyleHelper.getPrimaryTextColor());
                            }
                            break;
                        }
                        case R.id.tab_more: {
                            if (position == 4) {
                                ((androidx.appcompat.widget.AppCompatRadioButton) v)
                                        .setTextColor(mStyleHelper.getOrangeColor());
                            } else {
                                ((androidx.appcompat.widget.AppCompatRadioButton) v)
                                        .setTextColor(mStyleHelper.getPrimaryTextColor());
                            }
                            break;
                        }
                        default: {
                            throw new IllegalStateException();
                        }
                    }
                }

                if (position == pageNum) {
                    if (pageNum == 0) {
                        muscleSelect.getTabAt(0).select();
                        Preferences.putString("CURRENT_MUSCLE", "");
                    }

                    popAllFragments();

                    if (position == 1) {
                        oldLogsDates.clear();
                    }
                } else {
                    setPage(position);
                }



            }
        };

        for (View v : bottomNavTabs) {

            if (mStyleHelper.isDarkTheme()) {
                ((androidx.appcompat.widget.AppCompatRadioButton) v)
                        .setTextColor(mStyleHelper.getPrimaryTextColor());
                switch (v.getId()) {
                    case R.id.tab_exercises: {
                        ((androidx.appcompat.widget.AppCompatRadioButton) v)
                                .setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.nav_item_exercises_dark, 0, 0);
                        break;
                    }
                    case R.id.tab_workout: {
                        ((androidx.appcompat.widget.AppCompatRadioButton) v)
                                .setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.nav_item_workout_dark, 0, 0);
                        break;
                    }
                    case R.id.tab_logs: {
                        ((androidx.appcompat.widget.AppCompatRadioButton) v)
                                .setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.nav_item_logs_dark, 0, 0);
                        break;
                    }
                    case R.id.tab_bodyStats: {
                        ((androidx.appcompat.widget.AppCompatRadioButton) v)
                                .setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.nav_item_body_stats_dark, 0, 0);

                        break;
                    }
                    case R.id.tab_more: {
                        ((androidx.appcompat.widget.AppCompatRadioButton) v)
                                .setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.nav_item_more_dark, 0, 0);

                        break;
                    }
                    default: {
                        throw new IllegalStateException();
                    }
                }
            }

            v.setOnClickListener(bottomNavClickListener);
        }

        // colorize exercises tab
        for (View v : bottomNavTabs) {
            switch (v.getId()) {
                case R.id.tab_exercises: {
                    try {
                        ((androidx.appcompat.widget.AppCompatRadioButton) v)
                                .setTextColor(mStyleHelper.getOrangeColor());
                    } catch (Exception ignore) {
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }

        try {
            SKUHelper.init(getVersionId(), passedPackage, shopId);
        } catch (SkuMappingException e) {
            Logging.debug("IABERROR",
                    "SkuManager tried to map over existing values");
        }

        extrasItems = new ArrayList<>();

        if (getVersionId() == 0) {
            updateTitle("Fitness Point");
        } else {
            updateTitle("Fitness Point Pro");
        }

        myDBAdapter = new DBAdapter(this);

        power = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = power.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE,
                "FP_WAKELOCK");

        mStacks = new HashMap<>();
        mStacks.put("0", new Stack<Fragment>());
        mStacks.put("1", new Stack<Fragment>());
        mStacks.put("2", new Stack<Fragment>());
        mStacks.put("3", new Stack<Fragment>());
        mStacks.put("4", new Stack<Fragment>());

        mTags = new HashMap<>();
        mTags.put("0", new Stack<String>());
        mTags.put("1", new Stack<String>());
        mTags.put("2", new Stack<String>());
        mTags.put("3", new Stack<String>());
        mTags.put("4", new Stack<String>());

        mTitles = new HashMap<>();
        mTitles.put("0", new Stack<String>());
        mTitles.put("1", new Stack<String>());
        mTitles.put("2", new Stack<String>());
        mTitles.put("3", new Stack<String>());
        mTitles.put("4", new Stack<String>());

        mTitles.get("0").push(getString(R.string.EXERCISES));
        mTitles.get("1").push(getString(R.string.WORKOUTS));
        mTitles.get("2").push(getString(R.string.LOGS));
        mTitles.get("3").push(getString(R.string.BodyStats));
        mTitles.get("4").push(getString(R.string.more));

        oldLogsDates = new HashMap<>();

        viewPager = findViewById(R.id.pager);
        viewPager.setPagingEnabled(false);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        editor = prefs.edit();

        if (!checkIfHuawei()) {
            adRequest = new AdRequest.Builder().build();
        }

        checkSpainStatus();

        if (!checkIfHuawei()) {
            adView = (AdView) findViewById(R.id.adView);

            adView.setVisibility(View.GONE);

            adView.setAdListener(new com.google.android.gms.ads.AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError adError) {
                    // Code to be executed when an ad request fails.
                    Logging.debug("AD_FAIL", "Banner Failed loading ads with code " + adError.getCode());

                    adView.setVisibility(View.GONE);

                    super.onAdFailedToLoad(adError);
                }

                @Override
                public void onAdLoaded() {
                    // Code to be executed when an ad finishes loading.

                    if (versionId == 0) {

                        Logging.debug("SUB_TEST", "Ad loaded, version status is " + versionId);

                        SimpleDateFormat syncDateFormatOther = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                                Locale.getDefault());
                        syncDateFormatOther.setTimeZone(TimeZone.getTimeZone("UTC"));

                        Date subPurchaseDate;
                        String currentSubDate;

                        // show the ad unless a subscription was purchased within the last minute
                        boolean toast = true;

                        try {
                            subPurchaseDate = syncDateFormat.parse(decodePassword(Preferences.getString("SUBSCRIPTION_PURCHASED_AT")));

                            currentSubDate = syncDateFormat.format(new Date());

                            if ((syncDateFormat.parse(currentSubDate).getTime() - subPurchaseDate.getTime()) <= 60000) {
                                toast = false;
                            }

                        } catch (ParseException e) {

                            Logging.debug("SUB_TEST", "Error parsing ad date: " + e.getLocalizedMessage());

                            e.printStackTrace();
                        }

                        if (toast) {
                            adView.setVisibility(View.VISIBLE);

                        } else {
                            adView.setVisibility(View.GONE);
                        }

                    }


                    super.onAdLoaded();
                }
            });
        }

        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.sdkInitialize(getApplicationContext());
        }

        if (getToolbarTitle() != null) {
            titleParams = (Toolbar.LayoutParams) getToolbarTitle().getLayoutParams();
        }

        new LoaderTask(this).execute();


    }

    public enum WindowSizeClass { COMPACT, MEDIUM, EXPANDED }


    /*
     * ask POST_NOTIFICATIONS permission once
     */
    public boolean checkNotificationsPermissions() {
        boolean hasPerms = true;
        if (!Preferences.getBoolean("NOTIFICATIONS_PERMS_ASKED") &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    4360);
            Preferences.putBoolean("NOTIFICATIONS_PERMS_ASKED", true);
            hasPerms = false;
        }

        return hasPerms;
    }


    public void showAppRater() {
        if (!Preferences.getBoolean("dontshowagain")) {
            AppRater.showRateDialog(MainActivity.this, getShopUri());
        }
    }

    public void setUpTabletTabsAndTitle(View v)
    {
        int sWidth = muscleSelect.getLayoutParams().width;
        int cWidth = ((MuscleGroup)mStacks.get("0").firstElement()).getContainerWidth();
        int mLeftMargin = (cWidth - sWidth) / 2;
        Logging.debug("TEST", "selector: " + sWidth + "; container: " + cWidth + "; margin: " + mLeftMargin);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)muscleSelect.getLayoutParams();
        params.leftMargin = mLeftMargin;
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.removeRule(RelativeLayout.CENTER_HORIZONTAL);
        v.setLayoutParams(params);

        if(ScreenUtils.isTablet(this)) {
            getToolbarTitle().setVisibility(View.VISIBLE);
            muscleSelect.setVisibility(View.VISIBLE);
        }

        updateTitle(mTitles.get((new StringBuilder()).append("").append(getPageNum()).toString()).lastElement());

        //get width of title and position around container
        getToolbarTitle().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    int toolBarWidth = appBar.getWidth();
                    int containerWidth = ((MuscleGroup) mStacks.get("0").firstElement()).getContainerWidth();
                    getToolbarTitle().measure(0, 0);
                    int titleTextWidth = getToolbarTitle().getMeasuredWidth();
                    int titleStartMargin = ((toolBarWidth - containerWidth - titleTextWidth) / 2) + containerWidth;
                    Logging.debug("TEST_MARGIN", "appbar: " + toolBarWidth + "; container width: " + containerWidth + "; title width: " + titleTextWidth + "; title margin: " + titleStartMargin);
                    appBar.setTitleMarginStart(titleStartMargin);
                }catch(Exception e){}
            }
        });
        updateTitle(mTitles.get((new StringBuilder()).append("").append(getPageNum()).toString()).lastElement());
    }

    public Toolbar getAppBar()
    {
        return appBar;
    }

    public int getContainerWidth()
    {
        return ((MuscleGroup)mStacks.get("0").firstElement()).getContainerWidth();
    }

    private AppCompatTextView getToolbarTitle() {
        for (int i = 0; i < appBar.getChildCount(); i++) {
            View child = appBar.getChildAt(i);
            if (child instanceof TextView) {
                return (AppCompatTextView) child;
            }
        }
        return null; // title TextView not found
    }

    public void checkIfTabletAndSetOrientation()
    {
        WindowMetrics metrics = WindowMetricsCalculator.getOrCreate().computeCurrentWindowMetrics(this);
        float widthDp = metrics.getBounds().width() / this.getResources().getDisplayMetrics().density;
        WindowSizeClass widthWindowSize;
        if (widthDp < 600.0F) {
            widthWindowSize = WindowSizeClass.COMPACT;
        } else if (widthDp < 840.0F) {
            widthWindowSize = WindowSizeClass.MEDIUM;
        } else {
            widthWindowSize = WindowSizeClass.EXPANDED;
        }
        float heightDp = metrics.getBounds().height() / this.getResources().getDisplayMetrics().density;
        WindowSizeClass heightWindowSize;
        if (heightDp < 480.0F) {
            heightWindowSize = WindowSizeClass.COMPACT;
        } else if (heightDp < 900.0F) {
            heightWindowSize = WindowSizeClass.MEDIUM;
        } else {
            heightWindowSize = WindowSizeClass.EXPANDED;
        }

        if(widthWindowSize == WindowSizeClass.MEDIUM)
            ScreenUtils.lockScreenChangeOrientationInLandscape(this);

    }


    private long getVideoHandlerDelay()
    {
        if(!Preferences.getString("VIDEO").equals("")) {
            long toReturn = 0;
            Date currentDate = new Date();
            String formatedDate = syncDateFormat.format(currentDate);
            try {
                currentDate = syncDateFormat.parse(formatedDate);
            } catch (ParseException e) {
            }

            try {
                long valid_until_time = syncDateFormat.parse(decodePassword(Preferences.getString("VIDEO"))).getTime();
                long current_date_time = currentDate.getTime();
                toReturn = valid_until_time - current_date_time;

            } catch (ParseException e) {
                e.printStackTrace();
                return 0;

            }
            return toReturn;
        }
        return 0;
    }

    public void setBillingClient(BillingClient c)
    {
        billingClient = c;
    }

    public BillingClient getBillingClient()
    {
        return billingClient;
    }

    public int getAppBarHeight() {
        int[] pos = new int[] { 0, 0 };
        appBar.getLocationOnScreen(pos);
        int yPosToolbar = pos[1] + appBar.getHeight();
        return yPosToolbar;

    }

    public void setWorkoutSelectListener(SimpleOnTabSelectedListener listener)
    {
        workoutSelect.setOnTabSelectedListener(listener);
    }
    public String getFB_ENDING()
    {
        return FB_ENDING;
    }

    public FirebaseAnalytics getFirebaseAnalytics(){return mFirebaseAnalytics;}

    public TabLayout getMuscleSelector()
    {
        return muscleSelect;
    }
    public TabLayout getWorkoutSelector()
    {
        return workoutSelect;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        ScreenshotHelper sH = new ScreenshotHelper(MainActivity.this);
        switch (requestCode) {
            case 1:
                Logging.debug("TEST", "On request twitter permission result");
                // If the response is empty, then it was cancelled
                if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    Toast.makeText(MainActivity.this, R.string.Error, Toast.LENGTH_SHORT).show();
                } else {
                    SummaryHelper.getInstance();
                    sH.shareTwitter(SummaryHelper.getSummaryDialog());
                }
                break;
            case 2:
                Logging.debug("TEST", "On request facebook permission result");
                // If the response is empty, then it was cancelled
                if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    Toast.makeText(MainActivity.this, R.string.Error, Toast.LENGTH_SHORT).show();
                } else {
                    // Ensure that the SDK has been initialized
                    if(!FacebookSdk.isInitialized())
                        FacebookSdk.sdkInitialize(getApplicationContext());
                    SummaryHelper.getInstance();
                    sH.shareFacebook(SummaryHelper.getSummaryDialog());
                }
                break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void setUpRewardedAd() {
        if(getVersionId() == 1)
            return;
        RewardedAd.load(this, "ca-app-pub-0000000000000000/0000000000", new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                Logging.debug("VIDEO", "Video Ad failed to load");
                rewardedAd = null;
            }

            @Override
            public void onAdLoaded(RewardedAd ad) {
                rewardedAd = ad;
                Logging.debug("VIDEO", "Ad loaded from " + rewardedAd.getResponseInfo().getMediationAdapterClassName());
            }
        });
    }

    private void showRewardedAd() {
        if (rewardedAd != null) {
            rewardedAd.show(this, new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(RewardItem rewardItem) {
                    Logging.debug("VIDEO", "User has completed the video with reward amount: "+rewardItem.getAmount());
                    String title = String.format(getString(R.string.ProVersionFreeCompleteMessage),rewardItem.getAmount()+"");

                    showMessageDialog(title);
                    createVideoReward(rewardItem.getAmount());
                    Runnable videoRunnable = new Runnable() {
                        @Override
                        public void run() {
                            // reward expired: back to the ad-supported version
                            Logging.debug("TEST", "Resetting video");
                            if(adView != null)
                                setAdViewVisibility(View.VISIBLE);
                            Preferences.putString("VIDEO", "");
                            Preferences.putBoolean("FULLSCREEN_BREAKTIMER", false);
                            Preferences.putBoolean("AUTO_COUNTDOWN", false);
                            Preferences.putBoolean("DARK_THEME_RESTART", true);
                            setVersionId(0);
                            adView.loadAd(adRequest);
                            refreshUIAfterSync();
                        }
                    };
                    videoHandler.postDelayed(videoRunnable, getVideoHandlerDelay());
                    try {
                        // restart through the splash screen
                        Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
                        MainActivity.this.finish();
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            Log.d("TAG", "The rewarded ad wasn't loaded yet.");
        }
    }


    public TapTargetView createShowcase(View view, String sText)
    {
        try {
            return TapTargetView.showFor(this, // `this` is an Activity
                    TapTarget.forView(view, sText)
                            // All options below are optional
                            .outerCircleColor(R.color.custom_orange_fp)      // Specify a color for the outer circle
                            .outerCircleAlpha(0.96f)            // Specify the alpha amount for the outer circle
                            .targetCircleColor(R.color.white)   // Specify a color for the target circle
                            .titleTextSize(20)                  // Specify the size (in sp) of the title text
                            .titleTextColor(R.color.white)      // Specify the color of the title text
                            .descriptionTextSize(10)            // Specify the size (in sp) of the description text
                            .descriptionTextColor(R.color.white)  // Specify the color of the description text
                            .textColor(R.color.white)            // Specify a color for both the title and description text
                            .textTypeface(Typeface.SANS_SERIF)  // Specify a typeface for the text
                            .dimColor(R.color.black)            // If set, will dim behind the view with 30% opacity of the given color
                            .drawShadow(true)                   // Whether to draw a drop shadow or not
                            .cancelable(true)                  // Whether tapping outside the outer circle dismisses the view
                            .tintTarget(false)                   // Whether to tint the target view's color
                            .transparentTarget(false)           // Specify whether the target is transparent (displays the content underneath)
                            .targetRadius(40),                  // Specify the target radius (in dp)
                    new TapTargetView.Listener() {          // The listener can listen for regular clicks, long clicks or cancels
                        @Override
                        public void onTargetClick(TapTargetView view) {
                            super.onTargetClick(view);
                        }
                    });
        }catch(Exception e)
        {

            return null;
        }
    }

    public TapTargetView createShowcase(View view, String sText, TapTargetView.Listener vListener)
    {
        try {
            return TapTargetView.showFor(this, // `this` is an Activity
                    TapTarget.forView(view, sText)
                            // All options below are optional
                            .outerCircleColor(R.color.custom_orange_fp)      // Specify a color for the outer circle
                            .outerCircleAlpha(0.96f)            // Specify the alpha amount for the outer circle
                            .targetCircleColor(R.color.white)   // Specify a color for the target circle
                            .titleTextSize(20)                  // Specify the size (in sp) of the title text
                            .titleTextColor(R.color.white)      // Specify the color of the title text
                            .descriptionTextSize(10)            // Specify the size (in sp) of the description text
                            .descriptionTextColor(R.color.white)  // Specify the color of the description text
                            .textColor(R.color.white)            // Specify a color for both the title and description text
                            .textTypeface(Typeface.SANS_SERIF)  // Specify a typeface for the text
                            .dimColor(R.color.black)            // If set, will dim behind the view with 30% opacity of the given color
                            .drawShadow(true)                   // Whether to draw a drop shadow or not
                            .cancelable(true)                  // Whether tapping outside the outer circle dismisses the view
                            .tintTarget(false)                   // Whether to tint the target view's color
                            .transparentTarget(false)           // Specify whether the target is transparent (displays the content underneath)
                            .targetRadius(40),                  // Specify the target radius (in dp)
                    vListener);
        }catch(Exception e)
        {

            return null;
        }
    }

    public TapTargetView createShowcase(View view, String sText, TapTargetView.Listener vListener, int radius)
    {
        try {
            return TapTargetView.showFor(this, // `this` is an Activity
                    TapTarget.forView(view, sText)
                            // All options below are optional
                            .outerCircleColor(R.color.custom_orange_fp)      // Specify a color for the outer circle
                            .outerCircleAlpha(0.96f)            // Specify the alpha amount for the outer circle
                            .targetCircleColor(R.color.white)   // Specify a color for the target circle
                            .titleTextSize(20)                  // Specify the size (in sp) of the title text
                            .titleTextColor(R.color.white)      // Specify the color of the title text
                            .descriptionTextSize(10)            // Specify the size (in sp) of the description text
                            .descriptionTextColor(R.color.white)  // Specify the color of the description text
                            .textColor(R.color.white)            // Specify a color for both the title and description text
                            .textTypeface(Typeface.SANS_SERIF)  // Specify a typeface for the text
                            .dimColor(R.color.black)            // If set, will dim behind the view with 30% opacity of the given color
                            .drawShadow(true)                   // Whether to draw a drop shadow or not
                            .cancelable(true)                  // Whether tapping outside the outer circle dismisses the view
                            .tintTarget(false)                   // Whether to tint the target view's color
                            .transparentTarget(false)           // Specify whether the target is transparent (displays the content underneath)
                            .targetRadius(radius),                  // Specify the target radius (in dp)
                    vListener);
        }catch(Exception e)
        {

            return null;
        }
    }

    public View getOverflowReference()
    {
        View toReturn = null;
        for (int i = 0; i < appBar.getChildCount(); i++) {
            View child = appBar.getChildAt(i);
            if (child.getClass().getSimpleName().equals("ActionMenuView") || child instanceof ActionMenuView.ActionMenuChildView) {
                toReturn = child;
            }
            if (toReturn != null) {
                break; // break out of the for loop if a view with the name "ActionMenuView" is found
            }
        }
        return toReturn;
    }

    public static void ensureListSize(ArrayList<?> list, int size) {
        // Ensure capacity
        list.ensureCapacity(size);
        // Ensure size
        while (list.size() < size) {
            list.add(null);
        }
    }


    public boolean getWorkoutRefresh()
    {
        return woNeedRefresh;
    }

    public void checkSubscriptionStatus()
    {
        Logging.debug("SUB_TEST", "Checking local sub status from onCreate");
        if(!Preferences.getString("ORIGINAL_JSON").equals(""))
        {
            try {
                Date valid_until = syncDateFormat.parse(
                        decodePassword(Preferences.getString("SUBSCRIPTION_VALID_UNTIL")));

                //current date and time
                Date current_date = new Date();
                String formated_date = syncDateFormat.format(current_date);
                current_date = syncDateFormat.parse(formated_date);
                Logging.debug("FP_SUB_TEST", "Premium type status: " + decodePassword(Preferences.getString("SUBSCRIPTION_TYPE")));
                Logging.debug("FP_SUB_TEST", "Valid until is: " + syncDateFormat.format(valid_until) + "and currnet date is " + syncDateFormat.format(current_date));
                if (SubscriptionHelper.getInstance(this).validateSubscription("Main activity check sub status", syncDateFormat.parse(syncDateFormat.format(new Date())), valid_until) && !decodePassword(Preferences.getString("SUBSCRIPTION_TYPE")).equals("Premium Trial"))
                {
                    Logging.debug("FP_SUB_TEST", "date and type check passed, setting version to 1");
                    setVersionId(1);
                    Logging.debug("FP_SUB_TEST", "version is " + versionId);
                }
                else if(valid_until.compareTo(current_date) >= 0 && decodePassword(Preferences.getString("SUBSCRIPTION_TYPE")).equals("Premium Trial")) {
                    Logging.debug("FP_SUB_TEST", "date and type check passed, nut its trial");
                    Logging.debug("FP_SUB_TEST", "version is " + versionId);
                }
                else
                {
                    Logging.debug("FP_SUB_TEST", "date and type check failed");
                    Preferences.putString("ORIGINAL_JSON","");
                }


            } catch (ParseException e) {
                Logging.debug("FP_SUB_TEST", "Failed parsing valid_until");
                Preferences.putBoolean("VALID_UNTIL_UNPARSABLE", true);
            }
        }
        else
        {
            checkVideoStatus();
            Logging.debug("FP_SUB_TEST", "JSON is not there");
        }
    }

    public void checkVideoStatus()
    {
        try {
            if (checkSubForVideo())
                return;
            try {
                String videoStatus = decodePassword(Preferences.getString("VIDEO"));
                if (videoStatus != null && !videoStatus.equals("")) {
                    Date valid_until = syncDateFormat.parse(videoStatus);

                    //current date and time
                    Date current_date = new Date();
                    String formated_date = syncDateFormat.format(current_date);
                    current_date = syncDateFormat.parse(formated_date);
                    Logging.debug("TEST", "Video status: " + videoStatus);
                    if (valid_until.compareTo(current_date) >= 0) {
                        Logging.debug("FP_SUB_TEST", "date video passed, setting version to 1");
                        setVersionId(1);
                        if (adView != null)
                            adView.setVisibility(View.GONE);
                    } else {
                        Logging.debug("FP_SUB_TEST", "date and type check failed");
                        Preferences.putString("VIDEO", "");
                        setVersionId(0);
                        adView.setVisibility(View.VISIBLE);
                    }
                }
            } catch (ParseException e) {
                Logging.debug("FP_SUB_TEST", "Failed parsing valid_until");
            }
        }catch(NullPointerException e)
        {

        }

    }
    public boolean checkSubForVideo() {
        if(!Preferences.getString("ORIGINAL_JSON").equals("")) {
            try {
                Date valid_until = syncDateFormat.parse(
                        decodePassword(Preferences.getString("SUBSCRIPTION_VALID_UNTIL")));
                if (SubscriptionHelper.getInstance(this).validateSubscription("Main activity check sub for video", syncDateFormat.parse(syncDateFormat.format(new Date())), valid_until) && !decodePassword(Preferences.getString("SUBSCRIPTION_TYPE")).equals("Premium Trial"))
                    return true;
            }catch(ParseException e)
            {
                return false;
            }
        }
         return false;
    }

    private void checkSpainStatus()
    {
        if(decodePassword(Preferences.getString("SPAIN")).equals("Spain is active"))
        {
            setVersionId(1);
        }
    }

    private void testInsertSub()
    {
        Preferences.putString("SUBSCRIPTION_VALID_UNTIL", encodePassword("2017-06-12 17:58:03"));
        Preferences.putString("ORIGINAL_JSON", encodePassword("abc"));
        String id = UUID.randomUUID().toString();
        id = id.replaceAll("-", "");
        mSubHelper.syncSubscriptionObject(id, "2017-06-12 17:58:03", "2017-06-11 17:58:03");
    }

    public void testMediumSync()
    {
        String musc = "Arms";
        myDBAdapter.open();
        String wo = UUID.randomUUID().toString();
        for(int i = 0; i < 20; i++) {
            if(i!=0) wo = UUID.randomUUID().toString();
            myDBAdapter.insertExerciseRow(10000+i, "A"+i, musc, "muscle_muscleman", "muscle_muscleman", "tab_exercises", "camera", "no", "aagagagagag", wo, syncDateFormat.format(new Date()),false);
        }
        myDBAdapter.getExerciseRowsWithName("A");

        //for test, insert logs and trackers
        for(int i = 0; i < 40; i++)
        {
            myDBAdapter.insertLogsRow(-1L, DateFormat.format("yyyy-MM-dd-HH:mm:ss.sss", new Date()).toString(), "A", "workoutThatWillNotAppearInLogs", -1, 15.0F, 25, "afagaga", musc, 10000L, 0L, 0.0F, 0L, 0, wo, UUID.randomUUID().toString(), syncDateFormat.format(new Date()),false);

        }

        for(int i = 0; i < 10; i++) {
            myDBAdapter.insertTrackerRow(null, DateFormat.format("yyyy-MM-dd-hh:mm:ss.sss", new Date()).toString(), "", 0.0F, 0.0F, 25.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F,false);
        }
        myDBAdapter.close();
        //sync here
        startSyncTask();

    }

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

	public static int getVersionId() {
		return versionId;
	}

	public static void setVersionId(int version) {
		versionId = version;
	}

	public void setLogPager(LogViewViewPager mLogPager) {
		this.mLogPager = mLogPager;
	}

	public LogViewViewPager getLogPager() {
		return mLogPager;
	}

	public static void setMovedToGraph(boolean value) {
		movedToGraph = value;
	}

	public static boolean getMovedToGraph() {
		return movedToGraph;
	}
	/**
	 * Returns false when there is no active network.
	 */
	public boolean isOnline() {
		ConnectivityManager cm =
				(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return netInfo != null && netInfo.isConnectedOrConnecting();
	}

	// Inserts the workouts of a purchased package or single item; for packages, workouts already present are skipped
	private void insertSkuWorkout(String packId) {
		IAPInsertHelper iapHelper = new IAPInsertHelper(this);
		DBAdapter db = new DBAdapter(this);

		// Every package branch reuses one cursor and rewinds it with moveToFirst before each scan.
		// An empty table leaves the cursor after the last row at once, so every workout of the
		// pack is inserted.
		if (packId.equals("fat_burner_package")) {
			boolean hasWeightLossWorkout = false;
			boolean hasFatBurnerFunWorkout = false;
			boolean hasByeByeFatWorkout = false;

			db.open();
			Cursor c = db.getAllWorkouts();
			c.moveToFirst();

			while (!c.isAfterLast()) {
				// Column 2 is compared with the localized name from resources, so a workout
				// renamed by the user no longer counts as present and is inserted again.
				if (c.getString(2).equals(getResources().getString(R.string.weightlossExtraName))) {
					hasWeightLossWorkout = true;
				}
				c.moveToNext();
			}

			if (!hasWeightLossWorkout) {
				iapHelper.insertFatLossWorkout();
			}

			c.moveToFirst();

			while (!c.isAfterLast()) {
				if (c.getString(2).equals(getResources().getString(R.string.femaleFatBurnerGymExtraName))) {
					hasFatBurnerFunWorkout = true;
				}
				c.moveToNext();
			}

			if (!hasFatBurnerFunWorkout) {
				iapHelper.insertFatBurnerFunWorkout();
			}

			c.moveToFirst();

			while (!c.isAfterLast()) {
				// This workout belongs to both this pack and the home pack, so buying both packs
				// adds it only once.
				if (c.getString(2).equals(getResources().getString(R.string.weightlosshomeExtraShortName))) {
					hasByeByeFatWorkout = true;
				}
				c.moveToNext();
			}

			if (!hasByeByeFatWorkout) {
				iapHelper.insertByeByeFatWorkout();
			}
			db.close();
		}
		else if (packId.equals("home_workout_package")) {
			boolean has3dayHomeWorkout = false;
			boolean has4dayHomeWorkout = false;
			boolean hasByeByeFatWorkout = false;

			db.open();
			Cursor c = db.getAllWorkouts();
			c.moveToFirst();

			while (!c.isAfterLast()) {
				if (c.getString(2).equals(getResources().getString(R.string.three_daysplithomeExtraName))) {
					has3dayHomeWorkout = true;
				}
				c.moveToNext();
			}

			if (!has3dayHomeWorkout) {
				iapHelper.insert3daysplithome();
			}

			c.moveToFirst();

			while (!c.isAfterLast()) {
				if (c.getString(2).equals(getResources().getString(R.string.four_daysplithomeExtraName))) {
					has4dayHomeWorkout = true;
				}
				c.moveToNext();
			}

			if (!has4dayHomeWorkout) {
				iapHelper.insert4DaySplitHome();
			}

			c.moveToFirst();

			while (!c.isAfterLast()) {
				if (c.getString(2).equals(getResources().getString(R.string.weightlosshomeExtraShortName))) {
					hasByeByeFatWorkout = true;
				}
				c.moveToNext();
			}

			if (!hasByeByeFatWorkout) {
				iapHelper.insertByeByeFatWorkout();
			}
			db.close();
		}
		else if (packId.equals("gym_workout_package")) {
			boolean has3dayGymWorkout = false;
			boolean has4dayGymWorkout = false;
			boolean hasBeachBodyWorkout = false;
			boolean hasHstWorkout = false;

			db.open();
			Cursor c = db.getAllWorkouts();
			c.moveToFirst();

			while (!c.isAfterLast()) {
				if (c.getString(2).equals(getResources().getString(R.string.three_daysplitExtraName))) {
					has3dayGymWorkout = true;
				}
				c.moveToNext();
			}

			if (!has3dayGymWorkout) {
				iapHelper.insert3daysplitgym();
			}

			c.moveToFirst();

			while (!c.isAfterLast()) {
				if (c.getString(2).equals(getResources().getString(R.string.workout1ExtraShortName))) {
					has4dayGymWorkout = true;
				}
				c.moveToNext();
			}

			if (!has4dayGymWorkout) {
				iapHelper.insert4DaySplitGym();
			}

			c.moveToFirst();

			while (!c.isAfterLast()) {
				if (c.getString(2).equals(getResources().getString(R.string.beachbodyExtraName))) {
					hasBeachBodyWorkout = true;
				}
				c.moveToNext();
			}

			if (!hasBeachBodyWorkout) {
				iapHelper.insertBeachBodyWorkout();
			}

			c.moveToFirst();

			while (!c.isAfterLast()) {
				if (c.getString(2).equals(getResources().getString(R.string.hstworkoutExtraName))) {
					hasHstWorkout = true;
				}
				c.moveToNext();
			}

			if (!hasHstWorkout) {
				iapHelper.insertHSTworkout();
			}
			db.close();
		}
		else if (packId.equals("routine_package")) {
			boolean hasSixPackRoutine = false;
			boolean hasPowerArmsRoutine = false;
			boolean hasRoutineShoulders = false;
			boolean hasRoutineChest = false;
			boolean hasRoutineBack = false;
			boolean hasRoutineLegs = false;

			db.open();
			Cursor c = db.getAllWorkouts();
			c.moveToFirst();

			while (!c.isAfterLast()) {
				if (c.getString(2).equals(getResources().getString(R.string.routine1ExtraName))) {
					hasSixPackRoutine = true;
				}
				c.moveToNext();
			}

			if (!hasSixPackRoutine) {
				iapHelper.insertSixPackRoutine();
			}

			c.moveToFirst();

			while (!c.isAfterLast()) {
				if (c.getString(2).equals(getResources().getString(R.string.routine2ExtraName))) {
					hasPowerArmsRoutine = true;
				}
				c.moveToNext();
			}

			if (!hasPowerArmsRoutine) {
				iapHelper.insertPowerArmsRoutine();
			}

			c.moveToFirst();

			while (!c.isAfterLast()) {
				if (c.getString(2).equals(getResources().getString(R.string.RoutineShouldersExtraName))) {
					hasRoutineShoulders = true;
				}
				c.moveToNext();
			}

			if (!hasRoutineShoulders) {
				iapHelper.insertRoutineShoulders();
			}

			c.moveToFirst();

			while (!c.isAfterLast()) {
				if (c.getString(2).equals(getResources().getString(R.string.RoutineChestExtraName))) {
					hasRoutineChest = true;
				}
				c.moveToNext();
			}

			if (!hasRoutineChest) {
				iapHelper.insertRoutineChest();
			}

			c.moveToFirst();

			while (!c.isAfterLast()) {
				if (c.getString(2).equals(getResources().getString(R.string.RoutineBackExtraName))) {
					hasRoutineBack = true;
				}
				c.moveToNext();
			}

			if (!hasRoutineBack) {
				iapHelper.insertRoutineBack();
			}

			c.moveToFirst();

			while (!c.isAfterLast()) {
				if (c.getString(2).equals(getResources().getString(R.string.RoutineLegsExtraName))) {
					hasRoutineLegs = true;
				}
				c.moveToNext();
			}

			if (!hasRoutineLegs) {
				iapHelper.insertRoutineLegs();
			}
			db.close();
		}
		else if (packId.equals("fat_burner_fun")) {
			iapHelper.insertFatBurnerFunWorkout();
		}
		else if (packId.equals("bb_belly_fat")) {
			iapHelper.insertByeByeFatWorkout();
		}
		else if (packId.equals("three_daysplithomeextra")) {
			iapHelper.insert3daysplithome();
		}
		else if (packId.equals("three_daysplitextra")) {
			iapHelper.insert3daysplitgym();
		}
		else if (packId.equals("four_daysplithomeextra")) {
			iapHelper.insert4DaySplitHome();
		}
		else if (packId.equals("workout1extra")) {
			iapHelper.insert4DaySplitGym();
		}
		else if (packId.equals("weightlossextra")) {
			iapHelper.insertFatLossWorkout();
		}
		else if (packId.equals("hstworkoutextra")) {
			iapHelper.insertHSTworkout();
		}
		else if (packId.equals("beachbodyextra")) {
			iapHelper.insertBeachBodyWorkout();
		}
		else if (packId.equals("routine1extra")) {
			iapHelper.insertSixPackRoutine();
		}
		else if (packId.equals("routine2extra")) {
			iapHelper.insertPowerArmsRoutine();
		}
		else if (packId.equals("routineshouldersextra") || packId.equals("routineshouldersextra1")) {
			iapHelper.insertRoutineShoulders();
		}
		else if (packId.equals("routinechestextra")) {
			iapHelper.insertRoutineChest();
		}
		else if (packId.equals("routinebackextra")) {
			iapHelper.insertRoutineBack();
		}
		else if (packId.equals("routinelegsextra")) {
			iapHelper.insertRoutineLegs();
		}
	}

	/**
	 * PAGE_COUNT must match the cases in getItem; a position outside 0 to 4 yields null.
	 */
	class ViewPagerAdapter extends FragmentPagerAdapter {
		final int PAGE_COUNT = 5;

		public ViewPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			// Records the fragment the pager treats as current, before the base class updates its
			// own state.
			currentFragment = (Fragment) object;

			super.setPrimaryItem(container, position, object);
		}

		@Override
		public Fragment getItem(int position) {
			switch (position) {
				case 0:
					return new ExercisesContainer();
				case 1:
					return new WorkoutContainer();
				case 2:
					return new LogsContainer();
				case 3:
					return new BodyTrackerContainer();
				case 4:
					return new MoreContainer();
			}
			return null;
		}

		@Override
		public int getCount() {
			return PAGE_COUNT;
		}
	}

	public void setCurrentTab(int tabNum) {
		viewPager.setCurrentItem(tabNum);
	}

	public int getCurrentTab() {
		return viewPager.getCurrentItem();
	}

	public SmoothViewPager getPager() {
		return viewPager;
	}

	public Fragment getCurrentFragment() {
		return currentFragment;
	}

	public void setCurrentTitle() {
		// Throws if the current tab's title stack is empty.
		updateTitle(mTitles.get(String.valueOf(pageNum)).lastElement());
	}

	/**
	 * Replaces the top title of the current tab instead of pushing one, so the stack depth stays
	 * in step with mStacks.
	 */
	public void changeCurrentTitle(String title) {
		Stack<String> ll = mTitles.get(String.valueOf(pageNum));
		ll.pop();
		ll.push(title);
		updateTitle(title);
	}

	public void updateTitle(String title) {
		// "Bench\nPress" shows title "Bench" and subtitle "Press". Text after a second break is
		// ignored, and the part after the first break must be non-empty, since split drops
		// trailing empty strings.
		if (title.contains("\n")) {
			// Clears the built-in title so it doesn't show over the custom title and subtitle
			// views.
			appBar.setTitle("");

			String[] separatedText = title.split("\n");

			toolbarTitleSubtitleGroupView.setVisibility(View.VISIBLE);

			toolbarTitleTextView.setText(separatedText[0].trim());
			toolbarSubtitleTextView.setText(separatedText[1].trim());
		}
		else {
			toolbarTitleSubtitleGroupView.setVisibility(View.GONE);
			appBar.setTitle(title);
		}
	}

	public BaseFragment getCurrentDetails(int index) {
		return (BaseFragment) mStacks.get(String.valueOf(pageNum)).lastElement();
	}

	private void setUpPager() {
		// Five pages are kept alive, which covers all pages beside the visible one, so no
		// container or its fragment stack is rebuilt on tab switches.
		viewPager.setOffscreenPageLimit(5);
		viewPager.setAdapter(new MainActivity.ViewPagerAdapter(getSupportFragmentManager()));
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
								  int positionOffsetPixels) {
				// This runs on every scroll frame. It reads the tab from pageNum, which
				// onPageSelected updates, not from position.
				if (Preferences.getBoolean("SYNC_RUNNING")) {
					if (mStacks.get(String.valueOf(pageNum)).lastElement() instanceof LogViewViewPager) {
						appBar.setPadding(calculatePixels(40),
							appBar.getPaddingTop(),
							appBar.getPaddingRight(),
							appBar.getPaddingBottom());
					}
					else {
						appBar.setPadding(calculatePixels(25),
							appBar.getPaddingTop(),
							appBar.getPaddingRight(),
							appBar.getPaddingBottom());
					}
				}
				updateTitle(mTitles.get(String.valueOf(pageNum)).lastElement());

				// Ads are hidden on page 2. Elsewhere they are only shown when versionId is 0, the
				// device is online and passedPackage differs. passedPackage must be non-null by
				// then.
				if (position == 2) {
					if (adView != null) {
						adView.setVisibility(View.GONE);
					}
				}
				else {
					if (getVersionId() == 0 && (isOnline()) && (!passedPackage.equals("com.underground.fitness.point"))) {
						if (adView != null) {
							adView.setVisibility(View.VISIBLE);
						}
					}
				}

				BaseFragment l = (BaseFragment) mStacks.get(String.valueOf(pageNum)).lastElement();

				if (l.getIsEditing()) {
					if (mStacks.get(String.valueOf(pageNum)).lastElement() instanceof Workouts) {
						startActionMode(R.string.Done);
					}
					else {
						startActionMode(R.string.Save);
					}
				}
				else {
					finishActionMode();
				}

				// Sync is held off while the top fragment of the current tab is an exercise add or
				// edit view, and released as soon as it is not.
				if (mStacks.get(String.valueOf(pageNum)).lastElement() instanceof ExerciseAddEditView ||
					mStacks.get(String.valueOf(pageNum)).lastElement() instanceof ExerciseAddView) {
					Preferences.putBoolean("PREVENT_SYNC", true);
				}
				else {
					Preferences.putBoolean("PREVENT_SYNC", false);
				}
			}

			@Override
			public void onPageSelected(int position) {
				// pageNum keys every stack and title lookup, so it must be set before anything
				// below reads those maps.
				pageNum = viewPager.getCurrentItem();

				supportInvalidateOptionsMenu();

				if (pageNum == 0) {
					if (currentExercisePauseButton != null) {
						if (getIsTimerPaused()) {
							currentExercisePauseButton.setImageResource(R.drawable.selector_button_play);
						}
						else {
							currentExercisePauseButton.setImageResource(R.drawable.selector_button_pause);
						}

						if (exerciseLl != null) {
							if (isWorkoutTimerRunning()) {
								if (exerciseLl.getVisibility() != View.VISIBLE) {
									exerciseLl.setVisibility(View.VISIBLE);
									exerciseDateTimer.setVisibility(View.GONE);
								}
							}
							else {
								// When no workout timer runs, the timer label is reset and the
								// date row is shown in its place.
								if (currentExerciseLogButton != null) {
									currentExerciseLogButton.setText("00:00:00");
								}
								if (exerciseLl != null) {
									if (exerciseLl.getVisibility() != View.GONE) {
										exerciseLl.setVisibility(View.GONE);
										exerciseDateTimer.setVisibility(View.VISIBLE);
									}
								}
							}
						}
					}
				}
				else if (pageNum == 1) {
					if (currentLogPauseButton != null) {
						if (getIsTimerPaused()) {
							currentLogPauseButton.setImageResource(R.drawable.selector_button_play);
						}
						else {
							currentLogPauseButton.setImageResource(R.drawable.selector_button_pause);
						}
					}


					if (logsLl != null) {
						if (isWorkoutTimerRunning()) {
							if (logsLl.getVisibility() != View.VISIBLE) {
								logsLl.setVisibility(View.VISIBLE);
								logsDateTimer.setVisibility(View.GONE);
							}
						}
						else {
							if (currentLogButton != null) {
								currentLogButton.setText("00:00:00");
							}
							if (logsLl != null) {
								if (logsLl.getVisibility() != View.GONE) {
									logsLl.setVisibility(View.GONE);
									logsDateTimer.setVisibility(View.VISIBLE);
								}
							}
						}
					}
				}
				else if (pageNum == 2) {
					if (currentLogsForWorkoutPauseButton != null) {
						if (getIsTimerPaused()) {
							currentLogsForWorkoutPauseButton.setImageResource(R.drawable.selector_button_play);
						}
						else {
							currentLogsForWorkoutPauseButton.setImageResource(R.drawable.selector_button_pause);
						}
					}

					if (logsForWorkoutLl != null) {
						if (isWorkoutTimerRunning()) {
							if (logsForWorkoutLl.getVisibility() != View.VISIBLE) {
								logsForWorkoutLl.setVisibility(View.VISIBLE);
								logsForWoLogsTimer.setVisibility(View.GONE);
							}
						}
						else {
							if (currentLogsForWorkoutLogButton != null) {
								currentLogsForWorkoutLogButton.setText("00:00:00");
							}
							if (logsForWorkoutLl != null) {
								if (logsForWorkoutLl.getVisibility() != View.GONE) {
									logsForWorkoutLl.setVisibility(View.GONE);
									logsForWoLogsTimer.setVisibility(View.VISIBLE);
								}
							}
						}
					}

					// This counts each time page 2 is selected. The rater appears on the 5th, 10th
					// and 15th opening; for example, a stored count of 4 becomes 5 and shows it.
					Preferences.putInt("RATE_OPEN_LOGS_COUNT", Preferences.getInt("RATE_OPEN_LOGS_COUNT", 0) + 1);

					int logsOpened = Preferences.getInt("RATE_OPEN_LOGS_COUNT", 0);
					if (logsOpened == 5 || logsOpened == 10 || logsOpened == 15) {
						showAppRater();
					}
				}

				if (position == 1) {
					if (mStacks.get("1").size() != 0) {
						if (mStacks.get("1").lastElement() instanceof LogViewViewPager) {
							stopScroll();
						}
					}
				}

				// Scrolling stays stopped only while tab 1 shows LogViewViewPager; any other tab
				// turns it back on.
				if (position != 1) {
					doScroll();
				}


				// mLastPage still holds the previous page here, so sync starts when the user
				// leaves tab 1 while LogViewViewPager is on top. It is then updated for the next
				// change.
				if (mLastPage == 1) {
					if (mStacks.get("1").lastElement() instanceof LogViewViewPager) {
						startSyncTask();
					}
				}
				mLastPage = position;

				Logging.debug("TEST", "Pagenum = " + pageNum);
			}
		});
	}

    /**====== PUSH A FRAGMENT NORMALLY ========**/
    public void pushFragments(String tag, Fragment fragment, boolean shouldAnimate, boolean shouldAdd, String myTag, String sTitle) {
        Logging.debug("Pushing", "Pushing fragment: " + myTag);
        // This reads tab "4", so mStacks must already hold that key before any push.
        Logging.debug("Pushing", "More stack size: " + mStacks.get("4").size());
        if (shouldAdd) {
            mStacks.get(tag).push(fragment);
            mTags.get(tag).push(myTag);

        }

        // The title is pushed even when shouldAdd is false. Stack and tag are pushed only when it
        // is true.
        mTitles.get(tag).push(sTitle);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        if (shouldAnimate) {
            ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
        }

        // tag must be a numeric string, or Integer.valueOf throws. Values outside 0–4 replace
        // nothing but still commit.
        switch (Integer.valueOf(tag)) {
            case 0:
                if (!ScreenUtils.isTablet(this))
                ft.replace(R.id.flExercisesContainer, fragment, myTag);
                else {
                    // on tablets the first fragment goes to the list pane, the rest to the detail pane
                    if (mStacks.get(tag).size() - 1 < 1) {
                        ft.replace(R.id.flExercisesContainer, fragment, myTag);
                    } else
                        ft.replace(R.id.flExerciseDetailContainer, fragment, myTag);
                }


                break;
            case 1:
                if (!ScreenUtils.isTablet(this)) {
                    ft.replace(R.id.flWorkoutContainer, fragment, myTag);
                }

                else {
                    if (mStacks.get(tag).size() - 1 < 1) {
                        Logging.debug("TEST_WO", "Pishing frament " + myTag + " to main container");
                        ft.replace(R.id.flWorkoutContainer, fragment, myTag);
                    } else {
                        Logging.debug("TEST_WO", "Pishing frament " + myTag + " to detail container");
                        ft.replace(R.id.flWorkoutDetailContainer, fragment, myTag);
                    }
                }
                break;
            case 2:
                if (!ScreenUtils.isTablet(this)) {
                    ft.replace(R.id.flLogsContainer, fragment, myTag);
                } else {
                    if (mStacks.get(tag).size() - 1 < 1) {
                        ft.replace(R.id.flLogsContainer, fragment, myTag);
                    } else {
                        ft.replace(R.id.flLogsDetailContainer, fragment, myTag);
                    }
                }

                break;
            case 3:
                if (!ScreenUtils.isTablet(this))
                    ft.replace(R.id.flBodyTrackerContainer, fragment, myTag);
                else {
                    if (mStacks.get(tag).size() - 1 < 1) {
                       ft.replace(R.id.flBodyTrackerContainer, fragment, myTag);
                    } else {
                        ft.replace(R.id.flTrackerDetailContainer, fragment, myTag);
                    }
                }
                break;
            case 4:
                if (!ScreenUtils.isTablet(this))
                    ft.replace(R.id.flMoreContainer, fragment, myTag);
                else {
                    Logging.debug("TEST", "Pushing in tab more");
                    // In the More tab on tablets, the fragment type chooses the pane, not the
                    // stack depth.
                    if (fragment instanceof Extras || fragment instanceof ExtraDetailView) {
                        Logging.debug("TEST", "Pushing extras or detail");
                        ft.replace(R.id.flExtrasDetailContainer, fragment, myTag);
                    } else {
                        Logging.debug("TEST", "Pushing other frags in more");
                        ft.replace(R.id.flMoreContainer, fragment, myTag);
                    }

                }
                break;
        }
        // The title comes from the visible tab (pageNum), not from `tag`. Pushing into a hidden
        // tab still shows the current tab's title. The current tab's title stack must not be
        // empty.
        updateTitle(mTitles.get(String.valueOf(pageNum)).lastElement());
        // Allowing state loss lets this run after the state is saved without throwing. The change
        // may then be lost on restore.
        ft.commitAllowingStateLoss();

    }


    /**
     * MANAGE TABLET FRAMENTS
     **/

    // pop workout always from position 1
    public void popWorkoutFragmentAfterAdd() {
        // Always pops tab "1", whatever tab is visible. The stacks must not be empty.
        mStacks.get("1").pop();
        mTags.get("1").pop();
        mTitles.get("1").pop();
    }

    // pop a certain number of fragments
    public void popWorkoutFragments(int number) {
        if (ScreenUtils.isTablet(this)) {
            int popItr = mStacks.get(String.valueOf(pageNum)).size();
            // Pops down to `number` entries. With 5 entries and number 2, 3 are popped. If the
            // stack is already that small, the count is zero or negative and nothing is popped.
            int count = popItr - number;
            for (int w = 0; w < count; w++) {
                mStacks.get(String.valueOf(pageNum)).pop();
                mTags.get(String.valueOf(pageNum)).pop();
                mTitles.get(String.valueOf(pageNum)).pop();
            }
        } else
            return;
    }

    // before inflating new detail view, pop so that just 2 panes are left
    public void popFragmentsForPaneList() {
        if (ScreenUtils.isTablet(this)) {
            int number = 2;
            int popItr = mStacks.get(String.valueOf(pageNum)).size();
            int count = popItr - number;
            for (int w = 0; w < count; w++) {
                mStacks.get(String.valueOf(pageNum)).pop();
                mTags.get(String.valueOf(pageNum)).pop();
                mTitles.get(String.valueOf(pageNum)).pop();
            }
        } else
            return;
    }


    /**
     * ========= POP FRAGMENTS USING SOME POP NUMBER ==========
     **/
    public void popFragments(int number) {
        Logging.debug("TEST", "Pop count: " + number);
        Fragment fragment;
        String myTag;

        int stackSize = mStacks.get(String.valueOf(pageNum)).size();
        Logging.debug("TEST", "stack size: " + stackSize);

        // The fragment to show is read before any popping: it sits `number` entries below the top.
        // With 4 entries and number 2 it is index 1. number must be between 0 and size - 1, and 0
        // re-shows the current top.
        fragment = mStacks.get(String.valueOf(pageNum)).elementAt(stackSize - 1 - number);
        myTag = mTags.get(String.valueOf(pageNum)).elementAt(stackSize - 1 - number);

        for (int w = 0; w < number; w++) {

            Logging.debug("TEST", "popping " + mTitles.get(String.valueOf(pageNum)).lastElement());
            mStacks.get(String.valueOf(pageNum)).pop();
            mTags.get(String.valueOf(pageNum)).pop();
            mTitles.get(String.valueOf(pageNum)).pop();


        }
        updateTitle(mTitles.get(String.valueOf(pageNum)).lastElement());

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        // Only enter and exit animations are set, so none are given for pop.
        ft.setCustomAnimations(R.anim.back_enter, R.anim.back_exit);

        switch (pageNum) {
            case 0:
                if (!ScreenUtils.isTablet(this))
                    ft.replace(R.id.flExercisesContainer, fragment, myTag);
                else {
                    // Uses the depth after popping, so the pane matches the one the fragment had
                    // when pushed.
                    if (mStacks.get(String.valueOf(pageNum)).size() - 1 < 1) {
                        ft.replace(R.id.flExercisesContainer, fragment, myTag);
                    } else
                        ft.replace(R.id.flExerciseDetailContainer, fragment, myTag);
                }
                break;
            case 1:
                if (!ScreenUtils.isTablet(this))
                    ft.replace(R.id.flWorkoutContainer, fragment, myTag);
                else {
                    if (mStacks.get(String.valueOf(pageNum)).size() - 1 < 1) {
                        ft.replace(R.id.flWorkoutContainer, fragment, myTag);
                    } else
                        ft.replace(R.id.flWorkoutDetailContainer, fragment, myTag);
                }
                break;
            case 2:
                if (!ScreenUtils.isTablet(this))
                    ft.replace(R.id.flLogsContainer, fragment, myTag);
                else {
                    if (mStacks.get(String.valueOf(pageNum)).size() - 1 < 1) {
                        ft.replace(R.id.flLogsContainer, fragment, myTag);
                    } else
                        ft.replace(R.id.flLogsDetailContainer, fragment, myTag);
                }
                break;
            case 3:
                if (!ScreenUtils.isTablet(this))
                    ft.replace(R.id.flBodyTrackerContainer, fragment, myTag);
                else {
                    if (mStacks.get(String.valueOf(pageNum)).size() - 1 < 1) {
                        ft.replace(R.id.flBodyTrackerContainer, fragment, myTag);
                    } else
                        ft.replace(R.id.flTrackerDetailContainer, fragment, myTag);
                }
                break;
            case 4:
                Logging.debug("TEST", "Fragment: " + fragment.toString());

                if (!ScreenUtils.isTablet(this))
                    ft.replace(R.id.flMoreContainer, fragment, myTag);
                else {
                    // When popping, only Extras goes to the extras detail pane. ExtraDetailView
                    // goes to the More container here.
                    if (fragment instanceof Extras) {
                        ft.replace(R.id.flExtrasDetailContainer, fragment, myTag);
                    } else {
                        ft.replace(R.id.flMoreContainer, fragment, myTag);
                    }
                }
                break;
        }

        ft.commitAllowingStateLoss();

        finishActionMode();
    }

    // Must pop all for view detail in tablet layout
    public void popAllFragments() {
        int number = mStacks.get(String.valueOf(pageNum)).size();
        if (ScreenUtils.isTablet(this)) {
            // On tablets the tab keeps two entries (list and detail pane), except More, which
            // keeps one. Phones keep only the root. With 5 entries on tablet tab 1, 3 are popped.
            int pops = pageNum == 4 ? (number - 1) : (number - 2);
            popFragments(pops);
        }
        else
        popFragments(number - 1);
    }


    private void clearStacks(String page) {
        mStacks.get(page).clear();
        mTags.get(page).clear();
        mTitles.get(page).clear();
    }


    /**
     * ======= REFRESH FRAGMENTS ============
     **/
    public void refreshExercises(boolean shouldAnimate) {
        // only refresh a tab whose stack has already been filled
        if (mStacks.get("0").size() != 0) {
            clearStacks("0");
            // push refreshed fragment
            pushFragments("0", MuscleGroup.newInstance(false, "null"), shouldAnimate, true, "exercisesMuscleGroups", "");
        }
    }


    public void refreshLogs(boolean shouldAnimate) {

        // On tablets the Logs tab is never rebuilt here.
        if (ScreenUtils.isTablet(this)) {
            return;
        }


        if (mStacks.get("2").size() != 0) {
            // The tab is only reset when its top is Logs or LogsForWorkout. Any other top is left
            // in place.
            if (mStacks.get("2").lastElement() instanceof Logs) {
                Logs logs = new Logs();
                clearStacks("2");
                pushFragments("2", logs, shouldAnimate, true, "LogsFragment", getString(R.string.LOGS));
            } else if (mStacks.get("2").lastElement() instanceof LogsForWorkout) {
                Logs logs = new Logs();
                clearStacks("2");
                pushFragments("2", logs, shouldAnimate, true, "LogsFragment", getString(R.string.LOGS));
            }
        }
    }

    public void refreshWorkouts(boolean shouldAnimate) {
        Logging.debug("TEST", "Calling refresh workouts");
        if (mStacks.get("1").size() != 0) {

            clearStacks("1");
            pushFragments("1", new Workouts(), shouldAnimate, true, "WorkoutsFragment", "");
        }
    }


    public void refreshTracker(boolean shouldAnimate) {
        if (mStacks.get("3").size() != 0) {

            clearStacks("3");
            pushFragments("3", new BodyTracker(), shouldAnimate, true, "BodyTrackerMain", getString(R.string.BodyStats));
        }
    }

    public void refreshMore(boolean shouldAnimate) {
        // only refresh a tab whose stack has already been filled
        if (mStacks.get("4").size() != 0) {
            clearStacks("4");
            pushFragments("4", new MoreFragment(), shouldAnimate, true, "More", getString(R.string.more));
        }
    }

    /* when changing unit, reset the fragment stacks with fresh new frags */
    public void refreshFragsAfterUnitsChange() {
        // The More tab is not reset on a unit change.
        refreshExercises(false);
        refreshWorkouts(false);
        refreshLogs(false);
        refreshTracker(false);
    }

    /**===================== PAYMENTS ==============================*/
    public void showProDialog(int dialogType) {
        // The 2 matches the requestCode handled in onActivityResult.
        NewPromoActivity.start(this, "NEW_PROMO", 2, dialogType);
    }

    /**=================== OTHER UTILS ============================*/

    public String formatDouble(float value) {
        // if it's equal to int, return just int
        if (value == ((int) value)) {
            return String.valueOf((int) value);
        }
        // Locale.ENGLISH keeps '.' as the separator, which the stripping below depends on. 2.5f
        // gives "2.500" and ends as "2.5". 1.0004f gives "1.000", is stripped to "1." and ends as
        // "1".
        String formatted = String.format(Locale.ENGLISH, "%.03f", value);
        while (formatted.endsWith("0")) {
            formatted = formatted.substring(0, formatted.lastIndexOf("0"));
        }
        if (formatted.endsWith(".")) {
            formatted = formatted.substring(0, formatted.indexOf("."));
        }
        return formatted;
    }

    public String formatToSingleDecimal(float value) {
        // if it's equal to int, return just int
        if (value == ((int) value)) {
            return String.valueOf((int) value);
        }
        // Rounds to one place, so 2.96f becomes "3.0" rather than "3". Only exact integers take
        // the short form.
        return String.format(Locale.ENGLISH, "%.01f", value);
    }

    public void switchTabAfterPurchase() {
        mStacks.get("1").clear();
        mTags.get("1").clear();
        mTitles.get("1").clear();
        pushFragments("1", new Workouts(), false, true, "WorkoutsFragment", "");

        // The Workouts stack is rebuilt before the pager moves, so tab 1 shows a fresh root.
        viewPager.setCurrentItem(1, true);
    }

    public void startLoginActivity() {
        Intent loginIntent = new Intent(MainActivity.this, LogInActivity.class);
        Bundle bundle = new Bundle();

        bundle.putInt("versionId", getVersionId());
        bundle.putInt("shopId", getShopId());
        bundle.putString("passedPackage", getPassedPackageName());
        loginIntent.putExtras(bundle);
        // Limits the intent to this app's own package. Request code 8888 falls through to the
        // default branch of onActivityResult.
        loginIntent.setPackage(MainActivity.this.getPackageName());
        startActivityForResult(loginIntent, 8888);


    }


    /**
     * VERSION_CODES.S is API 31. Above it the write permission is not requested and true is
     * returned.
     */
    public boolean is31OrLess() {
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.S;
    }

    public boolean requestWritePermissions() {
        if (!is31OrLess()) {
            return true;
        } else {
            String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
            if (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                // Returns false while the request is pending. The result arrives later through
                // onRequestPermissionsResult with request code 1, so the caller must retry then.
                requestPermissions(new String[]{permission}, 1);
                return false;
            }
        }
    }

    /**
     * Cancelling and the negative button both log out of Facebook and clear LOGGED_IN. Only the
     * positive button keeps the session and opens the promo with type 4.
     */
    public void showSyncExpirationDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this).setMessage(getString(R.string.Attention) + "\n" + getString(R.string.attentionCloudService1))
                .setCancelable(true).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        refreshUIAfterSync();
                        LoginManager.getInstance().logOut();
                        editor.putBoolean("LOGGED_IN", false);
                        // commit() writes synchronously, so the debug read below already sees
                        // false.
                        editor.commit();
                        Logging.debug("FP_SYNC", "Login status: " + prefs.getBoolean("LOGGED_IN", false));
                    }
                })
                .setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        showProDialog(4);
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        refreshUIAfterSync();
                        LoginManager.getInstance().logOut();
                        editor.putBoolean("LOGGED_IN", false);
                        editor.commit();
                        Logging.debug("FP_SYNC", "Login status: " + prefs.getBoolean("LOGGED_IN", false));
                    }
                })
                .create();
        dialog.show();
        // Styling comes after show(), since the dialog's buttons exist only once it is shown.
        mStyleHelper.updateDialogUiTheme(dialog);
    }

    public void showSyncErrorDialog(String error_string) {
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(getString(R.string.Error)).setMessage(getString(R.string.SyncErrorMessage)).setCancelable(true)
                .setPositiveButton("Report", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String version = "";
                        String message, subject;
                        try {
                            PackageInfo pInfo = MainActivity.this.getPackageManager().getPackageInfo(MainActivity.this.getPackageName(), 0);
                            version = pInfo.versionName;
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                        // The report carries the device model, OS release, stored login and the
                        // raw error text.
                        message = android.os.Build.MODEL + ", OS " + android.os.Build.VERSION.RELEASE + "\n" + Preferences.getString("USER_LOGIN") + "\n" + error_string + "\n\n";
                        subject = "Fitness Point Std Ver. " + version + " " + Locale.getDefault().getDisplayLanguage();

                        Intent send = new Intent(Intent.ACTION_SENDTO);
                        String uriText = "mailto:helpdesk@mail.example";
                        Uri uri = Uri.parse(uriText);
                        send.setData(uri);

                        send.putExtra(Intent.EXTRA_SUBJECT, subject);
                        send.putExtra(Intent.EXTRA_TEXT, message);
                        startActivity(send);
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                }).create();
        dialog.show();
        mStyleHelper.updateDialogUiTheme(dialog);
    }

    public void showMessageDialog(String message) {
        AlertDialog dialog = new AlertDialog.Builder(this).setMessage(message).setCancelable(true).
                setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .create();
        dialog.show();
        mStyleHelper.updateDialogUiTheme(dialog);
    }

    public void showSubscriptionAlertDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(getString(R.string.Attention) + "\n" + getString(R.string.subscriptionAlert))
                .setCancelable(true).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        startLoginActivity();
                    }
                })
                .setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        startLoginActivity();
                    }
                })
                .setNegativeButton(null, null)
                .create();
        dialog.show();
        mStyleHelper.updateDialogUiTheme(dialog);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logging.debug("TEST", "REquest: " + requestCode + " with result " + resultCode);
        switch (requestCode) {
            case 2:
                // result of the promo dialog started by showProDialog
                BlurUtils.disableBlur(MainActivity.this);
                data.getStringExtra("where");
                switch (resultCode) {
                    // These three result codes all start the purchase flow, and the code is passed
                    // on as is.
                    case 11111:
                    case 33333:
                    case 66666:
                        // On Huawei no Firebase event is logged, but the purchase flow still
                        // starts.
                        if (!checkIfHuawei()) {
                            Bundle params = new Bundle();
                            params.putString(FirebaseAnalytics.Param.ITEM_ID, "PRO_DIALOG_NEW");
                            params.putString(FirebaseAnalytics.Param.ITEM_NAME, "PRO_DIALOG_NEW");
                            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "click");
                            // The event name is suffixed with FB_ENDING. The graph dialog's events
                            // below are not.
                            mFirebaseAnalytics.logEvent("PRO_DIALOG_OK"+FB_ENDING, params);

                        }

                        mSubHelper.launchPurchaseFlowForResult(resultCode);
                        break;
                    case 3:
                        recreate();
                        break;
                    case 0:
                        showInterstitional();

                        if (!checkIfHuawei()) {
                        Bundle params = new Bundle();
                        params.putString(FirebaseAnalytics.Param.ITEM_ID, "PRO_DIALOG_CANCEL");
                        params.putString(FirebaseAnalytics.Param.ITEM_NAME, "PRO_DIALOG_NEW");
                        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "click");
                        mFirebaseAnalytics.logEvent("PRO_DIALOG_CANCEL"+FB_ENDING, params);
                        }

                        break;
                    case 4:
                        startLoginActivity();
                        break;
                    case 1212:
                        showRewardedAd();
                        break;
                }
                break;
            case 6662:
                // only handled for version id 0
                if (getVersionId() == 0) {
                    switch (resultCode) {
                        case 11111:
                        case 33333:
                        case 66666:

                            if (!checkIfHuawei()) {
                                Bundle params = new Bundle();
                                params.putString(FirebaseAnalytics.Param.ITEM_ID, "PRO_DIALOG_GRAPH_OK");
                                params.putString(FirebaseAnalytics.Param.ITEM_NAME, "PRO_DIALOG_NEW");
                                params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "click");
                                mFirebaseAnalytics.logEvent("PRO_DIALOG_GRAPH_OK", params);

                            }

                            mSubHelper.launchPurchaseFlowForResult(resultCode);
                            break;
                        case 3:
                            recreate();
                            break;
                        case 0:
                        // For the graph dialog, result 1 also shows the interstitial, and no event
                        // is logged.
                        case 1:
                            showInterstitional();

                            break;
                        case 4:
                            startLoginActivity();
                            break;
                        case 1212:
                            showRewardedAd();
                            break;
                    }
                }
                break;
            case 6661:
                // Starts the purchase flow whatever the result code is.
                mSubHelper.launchPurchaseFlowForResult(resultCode);
                break;
            case REQUEST_DRIVE_SIGNIN:
                break;
            case 1331:
                if(resultCode == RESULT_OK)
                {
                    Preferences.putBoolean("FIT_ENABLED", true);
                }
                else
                {
                    // On failure the Settings list is refreshed, if that fragment is present, so
                    // it shows the disabled state.
                    Preferences.putBoolean("FIT_ENABLED", false);
                    Settings settings = (Settings) getSupportFragmentManager().findFragmentByTag("SettingsFragment");
                    if(settings != null)
                        settings.refreshList();
                }
                break;
            default:
                // Other codes go to super first. 1111 is also forwarded by hand to
                // ExtraDetailView, looked up by tag.
                super.onActivityResult(requestCode, resultCode, data);
                if (requestCode == 1111) {
                    Fragment fragDetail = getSupportFragmentManager().findFragmentByTag("ExtraDetailView");
                    if (fragDetail != null)
                        ((ExtraDetailView) fragDetail).onActivityResult(requestCode, resultCode, data);
                }
                break;
        }


    }

    /**
     * Stores an encoded expiry of now plus `minutes` under "VIDEO". For example, 30 minutes at
     * 10:00 gives 10:30, and Calendar rolls over hours and days. It then sets version id 1 and
     * hides the banner.
     */
    private void createVideoReward(int minutes) {

        Calendar cal;
        cal = Calendar.getInstance();
        cal.setTime(new Date());
        Logging.debug("TEST", "Calendar init time: " + cal.getTime().toString());
        cal.add(Calendar.MINUTE, minutes);
        Logging.debug("TEST", "Calendar reward time: " + cal.getTime().toString());

        // syncDateFormat must be set before this runs. Its pattern decides the stored format.
        String expiration = syncDateFormat.format(cal.getTime());
        Logging.debug("TEST", "Video valid until: " + expiration);

        Preferences.putString("VIDEO", MainActivity.encodePassword(expiration));

        setVersionId(1);
        adView.setVisibility(View.GONE);
        refreshUIAfterSync();
    }

    @Override
    public void onBackPressed() {
        Logging.debug("TEST", "on back pressed");
        // The stack size at which the top fragment is the tab's root: 1 on a phone, 2 on a tablet
        // where the root and its detail pane sit together. At that size back is passed to the
        // fragment but nothing is popped.
        int elements = 1;

        if (ScreenUtils.isTablet(this)) {
            elements = 2;

            // On a tablet, page 4 uses 0, so a non-empty stack never counts as at-root and the
            // else branch always runs. A stack of 3 loses one fragment here, before the else
            // branch may pop another.
            if (pageNum == 4)
            {
                elements = 0;
                if (mStacks.get(String.valueOf(pageNum)).size() == 3)
                    popFragments(1);
            }
        }

        Logging.debug("TEST_BACK", "onBack, elements: " + elements);
        // Every page index in use must have a non-empty stack in mStacks, since lastElement throws
        // on an empty Stack.
        Logging.debug("TEST_BACK", "stack size: " + mStacks.get(String.valueOf(pageNum)).size());

        // Have the top-most fragment handle 'onBackPressed' first
        if (mStacks.get(String.valueOf(pageNum)).size() == elements) {
            ((BaseFragment) mStacks.get(String.valueOf(pageNum)).lastElement()).onBackPressed();
            ((BaseFragment) mStacks.get(String.valueOf(pageNum)).lastElement()).getIsEditing();
            ((BaseFragment) mStacks.get(String.valueOf(pageNum)).lastElement()).setIsEditing(false);
        } else {
            ((BaseFragment) mStacks.get(String.valueOf(pageNum)).lastElement()).onBackPressed();
            // A fragment still editing after its own onBackPressed keeps its place, so this back
            // press only ends the edit. The flag is then cleared on whatever fragment is now on
            // top.
            if (!((BaseFragment) mStacks.get(String.valueOf(pageNum)).lastElement()).getIsEditing()) popFragments(1);
            ((BaseFragment) mStacks.get(String.valueOf(pageNum)).lastElement()).setIsEditing(false);
        }

    }

    public static int getPageNum() {
        return pageNum;
    }

    public static void setCountDownTimer(CountDownTimer timer) {
        MainActivity.timer = timer;
    }

    public CountDownTimer getTimer() {
        return timer;
    }

    /**
     * Only ExerciseDetailView, LogView and LogViewViewPager get onPause and onResume here. The old
     * page's top fragment is paused before the new one is resumed, and both happen before the
     * pager moves. A stack that is present must not be empty, since lastElement throws on an empty
     * Stack.
     */
    public void setPage(int page)
    {
        Stack<Fragment> fragmentStackOld = mStacks.get(String.valueOf(pageNum));

        if (fragmentStackOld != null && fragmentStackOld.lastElement() != null) {
            Fragment old_fragment = fragmentStackOld.lastElement();
            if (old_fragment instanceof ExerciseDetailView ||
                    old_fragment instanceof LogView ||
                    old_fragment instanceof LogViewViewPager) {
                old_fragment.onPause();
            }
        }

        Stack<Fragment> fragmentStack = mStacks.get(String.valueOf(page));
        if (fragmentStack != null && fragmentStack.lastElement() != null) {
            Fragment new_fragment = fragmentStack.lastElement();
            if (new_fragment instanceof ExerciseDetailView ||
                    new_fragment instanceof LogView ||
                    new_fragment instanceof LogViewViewPager) {
                new_fragment.onResume();
            }
        }

        // false jumps straight to the page without the scroll animation.
        viewPager.setCurrentItem(page, false);
    }

    /**
     * Static fields and handlers outlive the activity, so they are reset here: the page index and
     * the persisted timer offset and muscle. Posted runnables are removed so none runs against a
     * destroyed activity.
     */
    @Override
    protected void onDestroy() {
        pageNum = 0;
        Logging.debug("TEST", "Destroy");
        Preferences.putLong("CURRENT_LOG_TIMER_OFFSET", 0L);
        Preferences.putString("CURRENT_MUSCLE", "");

        freePWHandler.removeCallbacksAndMessages(null);
        videoHandler.removeCallbacksAndMessages(null);
        if (workoutTimer != null) workoutTimer.cancel();

        if (Timer.isRunning() && tick != null) Timer.stop();
        if (WorkoutTimer.isRunning()) WorkoutTimer.stop();

        if (adView != null) adView.destroy();

        // wakeLock is static and must already be set, or this throws before super.onDestroy.
        if (wakeLock.isHeld()) wakeLock.release();

        super.onDestroy();
    }

    /**
     * Treats the argument as pixels and returns dp using the horizontal dpi. With xdpi 480, 100
     * becomes 100 / 3 = 33.3, rounded to 33.
     */
    public int calculateDp(int dp){

        float dpi = getResources().getDisplayMetrics().xdpi;

        dp = Math.round(dp / (dpi / 160.0F)); // dpi 480 is xxhdpi

        return dp;
    }

    /**
     * Converts dp to pixels by the display density, truncating. At density 3.0, 10 gives 30 and
     * 7.5 would give 22.
     */
    public int calculatePixels(int pixels){
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float density = getResources().getDisplayMetrics().density;
        int dp = (int) (pixels * density);
        return dp;
    }

    public static Handler getFreePWHandler() {
        return freePWHandler;
    }

    public static boolean isWorkoutTimerRunning() {
        return workoutTimerRunning;
    }

    public ArrayList<ListViewItem> getExtrasItems() {
        return extrasItems;
    }

    public static void setExtraItems(ArrayList<ListViewItem> arr) {
        extrasItems = arr;
    }

    public void setWorkoutTimerRunning(boolean newValue) {
        workoutTimerRunning = newValue;
    }

    public Button getCurrentLogButton() {
        return currentLogButton;
    }

    public void setCurrentLogButton(Button currentLogButton) {
        this.currentLogButton = currentLogButton;
    }

    public ImageButton getCurrentLogPauseButton() {
        return currentLogPauseButton;
    }

    public void setCurrentLogPauseButton(ImageButton currentLogPauseButton) {
        this.currentLogPauseButton = currentLogPauseButton;
    }

    public ImageButton getCurrentLogsForWorkoutPauseButton() {
        return currentLogsForWorkoutPauseButton;
    }

    public void setCurrentLogsForWorkoutPauseButton(ImageButton currentLogsForWorkoutPauseButton) {
        this.currentLogsForWorkoutPauseButton = currentLogsForWorkoutPauseButton;
    }

    public Button getCurrentExerciseLogButton() {
        return currentExerciseLogButton;
    }

    public void setCurrentExerciseLogButton(Button currentExerciseLogButton) {
        this.currentExerciseLogButton = currentExerciseLogButton;
    }

    public ImageButton getCurrentExercisePauseButton() {
        return currentExercisePauseButton;
    }

    public void setCurrentExercisePauseButton(ImageButton currentExercisePauseButton) {
        this.currentExercisePauseButton = currentExercisePauseButton;
    }

    public static boolean isInLogExerciseDetailActivity() {
        return isInLogExerciseDetailActivity;
    }

    public static void setInLogExerciseDetailActivity(boolean inLogExerciseDetailActivity) {
        isInLogExerciseDetailActivity = inLogExerciseDetailActivity;
    }

    public static int getShopId() {
        return shopId;
    }

    /**
     * Returns an empty string for any version and shop pair not listed. The standard version links
     * to the pro listing here, and shop 2 is only handled for pro.
     */
    public static String getShopUri() {
        String uri = "";
        if(getVersionId() == 0){ //standard
            if(getShopId() == 0) uri = "market://details?id=com.pro.fitness.point";
            else if(getShopId() == 1) uri = "amzn://apps/android?p=com.pro.fitness.point.amazon";
        }
        else if(getVersionId() == 1){ //pro
            if(getShopId() == 0) uri = "market://details?id=com.pro.fitness.point";
            else if(getShopId() == 1) uri = "amzn://apps/android?p=com.pro.fitness.point.amazon";
            else if(getShopId() == 2) uri = "samsungapps://ProductDetail/com.pro.fitness.point.samsung";
        }
        return uri;
    }

    /**
     * Unlike getShopUri, this links to the listing of the version actually running, so ratings
     * land on that listing.
     */
    public static String getShopUriRate() {
        String uri = "";
        if(getVersionId() == 0){ //standard
            if(getShopId() == 0) uri = "market://details?id=com.std.fitness.point";
            else if(getShopId() == 1) uri = "amzn://apps/android?p=com.std.fitness.point.amazon";
        }
        else if(getVersionId() == 1){ //pro
            if(getShopId() == 0) uri = "market://details?id=com.pro.fitness.point";
            else if(getShopId() == 1) uri = "amzn://apps/android?p=com.pro.fitness.point.amazon";
            else if(getShopId() == 2) uri = "samsungapps://ProductDetail/com.pro.fitness.point.samsung";
        }
        return uri;
    }

    public String getPassedPackageName() {
        return passedPackage;
    }

    public static boolean isSqBrackets() {
        return sqBrackets;
    }

    public static void setSqBrackets(boolean sqBrackets) {
        MainActivity.sqBrackets = sqBrackets;
    }

    public void refreshWorkoutsLeftPane() {
        // if the device is only a phone, don't do anything
        if (!ScreenUtils.isTablet(this)) return;

        ((Workouts)mStacks.get(String.valueOf(1)).firstElement()).refreshList();
    }

    public void refreshWorkoutsRightPane() {
        // if the device is only a phone, don't do anything
        if (!ScreenUtils.isTablet(this)) return;

        if (mStacks.get(String.valueOf(1)).lastElement() instanceof WorkoutsExercises)
            ((WorkoutsExercises)mStacks.get(String.valueOf(1)).lastElement()).refreshList();
    }

    public void refreshLogsPanes() {
        // if the device is only a phone, don't do anything
        if (!ScreenUtils.isTablet(this)) return;

        // When tab 2 shows LogsForWorkout, its bottom fragment must be a Logs for the cast to
        // hold.
        if (mStacks.get(String.valueOf(2)).lastElement() instanceof LogsForWorkout) {
            LogsForWorkout logsForWorkout = (LogsForWorkout) mStacks.get(String.valueOf(2)).lastElement();
            Logs logs = (Logs) mStacks.get(String.valueOf(2)).firstElement();

            logsForWorkout.refreshList();
            logs.refreshLogsLeftPane();
        }
    }

    public void startLogsDialogHandler() {
        // Posting to the main looper lets callers on any thread use this. Exceptions are only
        // printed, because one thrown from a posted runnable would crash the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Change UI elements here
                try {
                    refreshWorkoutsRightPane();
                    refreshLogsPanes();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void refreshTrackerLeftPane() {
        // if the device is only a phone, don't do anything
        if (!ScreenUtils.isTablet(this)) return;

        ((BodyTracker)mStacks.get(String.valueOf(3)).firstElement()).refreshList();
    }

    public void refreshLogVewForWearInput() {
        BaseFragment tab0Fragment = (BaseFragment)mStacks.get(String.valueOf(0)).lastElement();
        BaseFragment tab1Fragment = (BaseFragment)mStacks.get(String.valueOf(1)).lastElement();
        BaseFragment tab2Fragment = (BaseFragment)mStacks.get(String.valueOf(2)).lastElement();

        if (tab1Fragment instanceof LogViewViewPager) {
            try {
                Logging.debug("wo refreshed: ", "" + prefs.getBoolean("WORKOUT_UPDATED", false));
                // When the workout changed, the top of tab 1 is dropped from all three parallel
                // stacks so the fragment below it is shown. The title comes from the current page,
                // which need not be tab 1.
                if (prefs.getBoolean("WORKOUT_UPDATED", false)) {
                    // if workout updated, refresh the entire fragment. this is done momentarily by popping the current fragment and then re-adding it
                    mStacks.get(String.valueOf(1)).pop();
                    mTags.get(String.valueOf(1)).pop();
                    mTitles.get(String.valueOf(1)).pop();
                    setTitle(mTitles.get(String.valueOf(pageNum)).lastElement());

                    try {
                        // Set animations to all fragment transactions
                        getSupportFragmentManager().beginTransaction()
                                .setCustomAnimations(R.anim.back_enter, R.anim.back_exit);

                        getSupportFragmentManager().beginTransaction()
                                .replace(
                                        R.id.flWorkoutContainer,
                                        mStacks.get(String.valueOf(1)).lastElement(),
                                        mTags.get(String.valueOf(1)).lastElement()
                                );
                    } catch (IllegalStateException e) {

                    }

                    finishActionMode();
                    // Cleared with a synchronous commit so a later refresh in the same pass reads
                    // false and takes the light mLogPager.refresh path.
                    editor.putBoolean("WORKOUT_UPDATED", false);
                    editor.commit();
                } else {
                    Logging.debug("REFRESH", "Refreshing all visible logview fragments");
                    mLogPager.refresh();
                }
            } catch (IllegalArgumentException e) {
                // do nothing
            }
        }
    }

    /**
     * Each tab's top fragment is detached and then attached in separate transactions, which
     * rebuilds its view from the newly synced data. commitAllowingStateLoss lets this run after
     * state has been saved. Each tab has its own catch, so one failing tab does not stop the rest.
     */
    public void refreshUIAfterSync() {
        BaseFragment tab0Fragment = (BaseFragment)mStacks.get(String.valueOf(0)).lastElement();
        BaseFragment tab1Fragment = (BaseFragment)mStacks.get(String.valueOf(1)).lastElement();
        BaseFragment tab2Fragment = (BaseFragment)mStacks.get(String.valueOf(2)).lastElement();
        BaseFragment tab3Fragment = (BaseFragment)mStacks.get(String.valueOf(3)).lastElement();
        BaseFragment tab4Fragment = (BaseFragment)mStacks.get(String.valueOf(4)).lastElement();

        try {
            getSupportFragmentManager().beginTransaction().detach(tab0Fragment).commitAllowingStateLoss();
            getSupportFragmentManager().beginTransaction().attach(tab0Fragment).commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            // do nothing
        }

        if (tab1Fragment instanceof LogViewViewPager) {
            try {
                Logging.debug("wo refreshed: ", "" + prefs.getBoolean("WORKOUT_UPDATED", false));
                if (prefs.getBoolean("WORKOUT_UPDATED", false)) {
                    // if workout updated, refresh the entire fragment. this is done momentarily by popping the current fragment and then re-adding it
                    mStacks.get(String.valueOf(1)).pop();
                    mTags.get(String.valueOf(1)).pop();
                    mTitles.get(String.valueOf(1)).pop();
                    setTitle(mTitles.get(String.valueOf(pageNum)).lastElement());

                    try {
                        // Set animations to all fragment transactions
                        getSupportFragmentManager().beginTransaction()
                                .setCustomAnimations(R.anim.back_enter, R.anim.back_exit);

                        getSupportFragmentManager().beginTransaction()
                                .replace(
                                        R.id.flWorkoutContainer,
                                        mStacks.get(String.valueOf(1)).lastElement(),
                                        mTags.get(String.valueOf(1)).lastElement()
                                );
                    } catch (IllegalStateException e) {

                    }

                    finishActionMode();
                    editor.putBoolean("WORKOUT_UPDATED", false);
                    editor.commit();
                } else {
                    Logging.debug("REFRESH", "Refreshing all visible logview fragments");
                    mLogPager.refresh();
                }
            } catch (IllegalArgumentException e) {
                // do nothing
            }

        } else {
            // The flag is reset here as well, so a workout change recorded while tab 1 showed
            // another fragment does not trigger a pop later.
            getSupportFragmentManager().beginTransaction().detach(tab1Fragment).commitAllowingStateLoss();
            getSupportFragmentManager().beginTransaction().attach(tab1Fragment).commitAllowingStateLoss();

            editor.putBoolean("WORKOUT_UPDATED", false);
            editor.commit();
        }

        try {
            getSupportFragmentManager().beginTransaction().detach(tab2Fragment).commitAllowingStateLoss();
            getSupportFragmentManager().beginTransaction().attach(tab2Fragment).commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            // do nothing
        }

        try {
            getSupportFragmentManager().beginTransaction().detach(tab3Fragment).commitAllowingStateLoss();
            getSupportFragmentManager().beginTransaction().attach(tab3Fragment).commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            // do nothing
        }

        try {
            getSupportFragmentManager().beginTransaction().detach(tab4Fragment).commitAllowingStateLoss();
            getSupportFragmentManager().beginTransaction().attach(tab4Fragment).commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            // do nothing
        }
    }

    /**
     * With the system property point.server set (e.g. http://127.0.0.1:8080), a server URL goes
     * there instead of to the scheme, host and port it names; without it the URL stays as written.
     */
    public static String serverUrl(String url) {
        String server = System.getProperty("point.server");
        return server == null ? url : url.replaceFirst("^[a-z]+://[^/?]+", server);
    }

    /**
     * Only a 200 response has its body parsed. Any other status, or any exception, returns null.
     * Connect and read each time out after 30 s. Android forbids this on the main thread.
     */
    public static JSONObject typedGET(String _url){

        InputStream is = null;

        try {
            URL url = new URL(serverUrl(_url));

            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setConnectTimeout(30000);
            c.setReadTimeout(30000);
            c.connect();

            int status = c.getResponseCode();

            switch (status) {
                case 200:
                    is = c.getInputStream();
                    break;
                default:
                    Logging.debug("HTTP_TEST", "Get response code is not ok. Response code is:" + status);
                    break;
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch(Exception error) {
            error.printStackTrace();
        }

        try {
            if(is != null){
                return convertInputStreamToString(is);
            }
            else{
                Logging.debug("SYNC_API_GET", "InputStream in GET is null");
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        return null;
    }

    public static JSONObject GET(String url) {
        InputStream inputStream = null;
        JSONObject result = null;

        try {
            // HTTP/1.1 with Nagle's algorithm off and 30 s connect and socket timeouts. The body
            // is parsed whatever the status code, and any failure yields null.
            HttpParams httpParameters = new BasicHttpParams();
            httpParameters.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
            HttpConnectionParams.setTcpNoDelay(httpParameters, true);
            HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
            HttpConnectionParams.setSoTimeout(httpParameters, 30000);

            // create HttpClient
            HttpClient httpclient = new DefaultHttpClient(httpParameters);

            // make GET request to the given URL
            HttpResponse httpResponse = httpclient.execute(new HttpGet(serverUrl(url)));

            // receive response as inputStream
            inputStream = httpResponse.getEntity().getContent();

            // convert inputstream to JSON
            if(inputStream != null){
                result = convertInputStreamToString(inputStream);
            }
            else{
                Logging.debug("SYNC_API_GET", "InputStream in GET is null");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Despite the name, this returns a parsed JSONObject, or null when the text is not a JSON
     * object; a top-level array also gives null. Bytes are decoded with the platform default
     * charset, UTF-8 on Android.
     */
    private static JSONObject convertInputStreamToString(InputStream inputStream) throws IOException{
        BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(inputStream));
        String line = "";
        StringBuilder s = new StringBuilder();

        // readLine drops line breaks. That loses nothing in JSON, whose strings cannot hold raw
        // newlines.
        while(((line = bufferedReader.readLine()) != null)) {
            s.append(line);
        }
        inputStream.close();

        // Log JSON response is split into 4000 character chunks w/tag SYNC_PRINT
        if(s.length() > 4000){
            Logging.debug("FP_SYNC", "s.length = " + s.length());
            // For length 9000, chunkCount is 2 and chunks cover [0,4000), [4000,8000) and
            // [8000,9000). For exactly 8000, the last chunk is empty.
            int chunkCount = s.length() / 4000;     // integer division
            for (int i = 0; i <= chunkCount; i++) {
                int max = 4000 * (i + 1);
                if (max >= s.length()) {
                    Logging.debug("SYNC_PRINT", "chunk " + i + " of " + chunkCount + ":" + s.substring(4000 * i));
                } else {
                    Logging.debug("SYNC_PRINT", "chunk " + i + " of " + chunkCount + ":" + s.substring(4000 * i, max));
                }
            }
        } else {
            Logging.debug("SYNC_PRINT", s.toString());
        }

        JSONObject jsonObject = null;
        try{
            jsonObject = new JSONObject(s.toString());

            // A rough in-memory size (2 bytes per char plus 32) that is only logged.
            int totalSize = s.length() * 2; // Each char is 2 bytes
            totalSize += 32; // Add overhead
            Logging.debug("FP_SYNC", "GET string size" + totalSize);
        } catch(JSONException e) {
            Logging.debug("FP_SYNC", e.getLocalizedMessage());
            e.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * jsonData must not be null, since toString runs outside the try. The body is sent as UTF-8
     * JSON. Only protocol and I/O errors are caught. The response body is parsed whatever the
     * status, and null comes back on failure.
     */
    public static JSONObject POST(String url, JSONArray jsonData){
        InputStream inputStream = null;
        JSONObject result = null;

        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
        HttpConnectionParams.setSoTimeout(httpParameters, 30000);

        // create new httpclient
        HttpClient httpclient = new DefaultHttpClient(httpParameters);

        // get reference to url
        String urlStr = serverUrl(url);
        String dataStr = jsonData.toString();
        StringEntity se = null;

        try {
            HttpPost httpPost = new HttpPost(urlStr);
            httpPost.setHeader("Content-type", "application/json");
            Logging.debug("FP_SYNC_POST", dataStr);
            se = new StringEntity(dataStr, HTTP.UTF_8);
            Logging.debug("FP_SYNC_POST", "POST length: " + se.getContentLength());
            se.setContentEncoding(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));

            // attach the data to the POST request
            httpPost.setEntity(se);

            // make POST request to the given URL
            HttpResponse httpResponse = httpclient.execute(httpPost);

            // receive response as inputStream
            inputStream = httpResponse.getEntity().getContent();

        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            if (inputStream != null) {
                result = convertInputStreamToString(inputStream);
            } else {
                Logging.debug("SYNC_API", "InputStream in GET is null");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Same as POST but sends a single JSON object. jsonData must not be null.
     */
    public static JSONObject POST_SINGLE_OBJECT(String url, JSONObject jsonData){
        InputStream inputStream = null;
        JSONObject result = null;

        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
        HttpConnectionParams.setSoTimeout(httpParameters, 30000);

        // create new http client
        HttpClient httpClient = new DefaultHttpClient(httpParameters);

        // get reference to url
        String urlStr = serverUrl(url);
        String dataStr = jsonData.toString();
        StringEntity se = null;

        try {
            HttpPost httpPost = new HttpPost(urlStr);
            httpPost.setHeader("Content-type", "application/json");
            Logging.debug("FP_SYNC_POST", dataStr);
            se = new StringEntity(dataStr, HTTP.UTF_8);
            Logging.debug("FP_SYNC_POST", "POST length: " + se.getContentLength());
            se.setContentEncoding(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));

            // attach the data to the POST request
            httpPost.setEntity(se);

            // make POST request to the given URL
            HttpResponse httpResponse = httpClient.execute(httpPost);

            // receive response as inputStream
            inputStream = httpResponse.getEntity().getContent();

        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            if (inputStream != null) {
                result = convertInputStreamToString(inputStream);
            } else {
                Logging.debug("SYNC_API", "InputStream in GET is null");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Static method for all POST requests with post data.
     * Can be used generally, but not dynamically
     */
    public static JSONObject POST_WITH_PARAMS(String url, List<NameValuePair> nameValuePairs) {
        InputStream inputStream;

        BasicHttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
        HttpConnectionParams.setSoTimeout(httpParameters, 30000);
        HttpClient httpclient = new DefaultHttpClient(httpParameters);

        HttpPost httppost = new HttpPost(serverUrl(url));
        JSONObject respJSON = null;

        try {
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            HttpResponse response = httpclient.execute(httppost);
            HttpEntity entity = response.getEntity();
            inputStream = entity.getContent();
            try {
                if(inputStream != null){
                    respJSON = convertInputStreamToString(inputStream);
                }else{
                    Logging.debug("SYNC_API", "InputStream in GET is null");
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        } catch (ClientProtocolException e) {
            Logging.debug("SYNC_API_PWP", e.getLocalizedMessage());
        } catch (IOException e) {
            Logging.debug("SYNC_API_PWP", e.getLocalizedMessage());
        }
        return respJSON;
    }

    /**
     * Sending POST requests with no payload
     */
    public static JSONObject POST_NO_PAYLOAD(String url) {
        InputStream inputStream;

        BasicHttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
        HttpConnectionParams.setSoTimeout(httpParameters, 30000);
        HttpClient httpclient = new DefaultHttpClient(httpParameters);

        HttpPost httppost = new HttpPost(serverUrl(url));
        JSONObject respJSON = null;

        try {
            HttpResponse response = httpclient.execute(httppost);

            HttpEntity entity = response.getEntity();
            inputStream = entity.getContent();
            try {
                if(inputStream != null){
                    respJSON = convertInputStreamToString(inputStream);
                }else{
                    Logging.debug("SYNC_API", "InputStream in GET is null");
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        } catch (ClientProtocolException e) {
            Logging.debug("SYNC_API_PNP", e.getLocalizedMessage());
        } catch (IOException e) {
            Logging.debug("SYNC_API_PNP", e.getLocalizedMessage());
        }
        return respJSON;
    }

    /**
     * Post to the specified url
     */
    public static String testPost(String urlpath, String postdata) {

        try {
            URL url = new URL(urlpath);
            URLConnection urlConn = url.openConnection();

            urlConn.setDoInput(true);
            urlConn.setDoOutput(true);
            urlConn.connect();

            OutputStream os = urlConn.getOutputStream();
            PrintWriter out = new PrintWriter(new OutputStreamWriter(os));

            out.write(postdata);
            out.close();

            InputStream is = urlConn.getInputStream();

            BufferedReader in = new BufferedReader(new InputStreamReader(is));
            StringBuffer stringBuffer = new StringBuffer(); // stores what the server returns
            String line;

            while ((line = in.readLine()) != null) {
                stringBuffer.append(line);
            }

            is.close();

            return stringBuffer.toString();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }


    public static String encodePassword(String password) {
        try {
            DESKeySpec keySpec;
            SecretKey key;
            Cipher ecipher;
            keySpec = new DESKeySpec("REPLACE_WITH_DES_KEY".getBytes("UTF8"));
            key = SecretKeyFactory.getInstance(
                    "DES").generateSecret(keySpec);
            ecipher = Cipher.getInstance("DES");
            ecipher.init(Cipher.ENCRYPT_MODE, key);

            byte[] enc;
            enc = ecipher.doFinal(password.getBytes("UTF8"));
            String res = Base64.encodeToString(enc, Base64.DEFAULT);

            return res;

        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Handling the password decriptions
     */
    public static String decodePassword(String password) {
        try {
            DESKeySpec keySpec = new DESKeySpec("REPLACE_WITH_DES_KEY".getBytes("UTF8"));
            SecretKey key = SecretKeyFactory.getInstance("DES")
                    .generateSecret(keySpec);

            Cipher dcipher;

            dcipher = Cipher.getInstance("DES");
            dcipher.init(Cipher.DECRYPT_MODE, key);

            byte[] dec = dcipher.doFinal(Base64.decode(password.getBytes("UTF8"), Base64.DEFAULT));
            return new String(dec, "UTF-8");

        } catch (InvalidKeyException e) {

        } catch (UnsupportedEncodingException e) {

        } catch (NoSuchAlgorithmException e) {

        } catch (NoSuchPaddingException e) {

        } catch (InvalidKeySpecException e) {

        } catch (IllegalBlockSizeException e) {

        } catch (BadPaddingException e) {

        }
        return "";

    }

    /**
     * Gets the status of the mobile connection data and return respective value
     *
     */
    public String getConType() {

        try {
            TelephonyManager Tel = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
            ConnectivityManager cmGetInfo = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo nwInfo = cmGetInfo.getActiveNetworkInfo();

            if (nwInfo != null) {
                if (nwInfo.isConnected()) {

                    switch (nwInfo.getType()) {
                        case ConnectivityManager.TYPE_WIFI:
                            return "WiFi";
                        default:
                            return "3g";
                    }

                }
            }
        }catch (NullPointerException e){
            Logging.debug("FP_CONNECTION_CHECK", "No connection");
            return "No Connection";
        }
        return "No Connection";
    }

    public void syncAllSettings(){
        JSONObject modelObj = new JSONObject();
        JSONObject objObj = new JSONObject();
        JSONObject objUnits = new JSONObject();
        try {

            objObj.put("locale", LocaleHelper.getLanguage(this));


            if(!prefs.getString(prefs.getString("USER_LOGIN", "") + "_USER_FIRST_NAME", "").equals("")){
                objObj.put("firstname", prefs.getString(prefs.getString("USER_LOGIN", "") + "_USER_FIRST_NAME", ""));
            }

            if(!prefs.getString(prefs.getString("USER_LOGIN", "") + "_USER_LAST_NAME", "").equals("")){
                objObj.put("lastname", prefs.getString(prefs.getString("USER_LOGIN", "") + "_USER_LAST_NAME", ""));
            }

            if(!prefs.getString(prefs.getString("USER_LOGIN", "") + "_USER_GENDER", "").equals("")){
                objObj.put("gender", prefs.getString(prefs.getString("USER_LOGIN", "") + "_USER_GENDER", ""));
            }

            if(!prefs.getString(prefs.getString("USER_LOGIN", "") + "_USER_BIRTHDAY", "").equals("")){
                objObj.put("birthday", prefs.getString(prefs.getString("USER_LOGIN", "") + "_USER_BIRTHDAY", ""));
            }

            if(!prefs.getString(prefs.getString("USER_LOGIN", "") + "_USER_AVATAR", "").equals("")){
                objObj.put("avatar", prefs.getString(prefs.getString("USER_LOGIN", "") + "_USER_AVATAR", ""));
            }

            if(prefs.getBoolean("MONDAY_FIRST", true)){
                objObj.put("first_weekday", "true");
            }else{
                objObj.put("first_weekday", "false");
            }

            if(prefs.getBoolean("COUNT_CALORIES", false)){
                objObj.put("calories", "true");
            }else{
                objObj.put("calories", "false");
            }

            if(prefs.getBoolean("WORKOUT_OLD_LOGS", false)){
                objObj.put("previous_logs", "true");
            }else{
                objObj.put("previous_logs", "false");
            }

            if(prefs.getBoolean("UNITS_DISTANCE_KM", true)){
                objUnits.put("distance", "km");
            }else{
                objUnits.put("distance", "mi");
            }

            if(prefs.getBoolean("UNITS_CALORIES_KKAL", true)){
                objUnits.put("calories", "kcal");
            }else{
                objUnits.put("calories", "kJ");
            }

            if(prefs.getBoolean("UNITS_HEIGHT_CM", true)){
                objUnits.put("height", "cm");
            }else{
                objUnits.put("height", "in");
            }

            if(prefs.getBoolean("UNITS_WEIGHT_KG", true)){
                objUnits.put("weight", "kg");
            }else if(prefs.getBoolean("UNITS_WEIGHT_ST", false)){
                objUnits.put("weight", "st");
            }else if(prefs.getBoolean("UNITS_WEIGHT_LB", false)){
                objUnits.put("weight", "lbs");
            }

            objObj.put("measurement_units", objUnits);

            modelObj.put("type", "user");
            modelObj.put("object", objObj);
        } catch (JSONException jsonException) {
        }

        // Creating a journal entry for sync
        myDBAdapter.open();
        myDBAdapter.insertJournalRow(modelObj.toString(), prefs.getString("SETTINGS_UUID", ""));
        myDBAdapter.close();

        editor.commit();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        editor.putString("SETTINGS_UPDATED_AT", sdf.format(new Date()));

        editor.putBoolean("PREVENT_CALORIES_SWITCHING", false);
        editor.apply();

        // Start the process of syncing with the server right away
        startSyncTask();

    }

    public String nameAlgorithmExercises(String initialName, long conSuffix, JSONArray jsonPullData, JSONObject jsonPullObject, SimpleDateFormat sdf, Date sUpdatedAt, JSONObject json, JSONObject jsonObject, String deletedAt, int position) {
        Cursor cNewName = null;
        try {
            boolean breakOut;
            Logging.debug("FP_SYNC", "Starting the duplicate name resolve algorythm for exercises");
            String newName = "";

            // Look for a local exercise that already has the incoming name
            Cursor exercise = myDBAdapter.getExerciseRowsWithName(initialName.replaceAll("'", "''"));
            boolean recordExists = exercise.moveToFirst();

            if (recordExists) {
                if (json.getString("id").equals(exercise.getString(14))){
                    Logging.debug("FP_SYNC", "Dup. algorithm found a name with equal UUID, aborting for name " + initialName);
                    return initialName;
                }
                Logging.debug("FP_SYNC", "Found a duplicate exercise name. Resolving conflict");
                Logging.debug("FP_SYNC", "Duplicate alogrithm wil rename local data");
                Cursor journal = myDBAdapter.getJournalRowsAllExercises();
                breakOut = false;
                Logging.debug("FP_SYNC", "Starting the first loop");

                for (int i = 1; i < conSuffix; i++) {
                    cNewName = myDBAdapter.getExerciseRowsWithName((initialName + "_" + i).replaceAll("'", "''"));
                    boolean dupExists = cNewName.moveToFirst();


                    if (!dupExists) {

                        boolean journalHasName = false;
                        boolean nameAlsoInPullData = false;

                        //We need to check if the suggested name is not already in the local journal, waiting to be sent to the server
                        journal.moveToFirst();
                        while (!journal.isAfterLast()) {
                            JSONObject journalObject = new JSONObject(journal.getString(2));
                            if (journalObject.getJSONObject("object").getString("name").equals((initialName + "_" + i))) {
                                journalHasName = true;
                                Logging.debug("FP_SYNC", "Duplicate alg. suggested a name, that is already in journal: " + initialName + "_" + i);
                                break;
                            }
                            journal.moveToNext();
                            continue;
                        }

                        if (journalHasName == false) {

                            for (int k = 0; k < jsonPullData.length(); k++) {
                                jsonPullObject = (JSONObject) jsonPullData.get(k);
                                JSONObject pullObject = jsonPullObject.getJSONObject("object");
                                if (jsonPullObject.getString("type").equals("exercise") && pullObject.getString("name").equals(initialName + "_" + i)) {
                                    nameAlsoInPullData = true;
                                    break;
                                }
                                nameAlsoInPullData = false;
                            }

                            if (nameAlsoInPullData == true) {
                                Logging.debug("FP_SYNC", "Broken out of loop  beacause suggested name already in the pull data." +
                                        "Name: " + initialName + "_" + i);
                                continue;
                            } else {
                                breakOut = true;
                                newName = initialName + "_" + i;
                                break;
                            }

                        } else {
                            Logging.debug("FP_SYNC", "Broken out of loop because suggested name is already in journal");
                            breakOut = false;
                        }

                    } else {
                        Logging.debug("FP_SYNC", "Suffix " + i + " is already in the DB. Trying or the next one");
                        breakOut = false;
                        continue;
                    }
                }

                if (breakOut == true) {
                    try {
                        Logging.debug("FP_SYNC", "Diplicate name alg. renamed the conflict name to: " + newName);
                        Logging.debug("FP_SYNC", "Name for updating the local db: " + newName);
                        Logging.debug("FP_SYNC", "Name for inserting into the local db(From pull data): " + initialName);

                        //Correct the exersice log in the associated workouts
                        String sTempUUID = null;
                        if (exercise.moveToFirst()) {
                            long eID = exercise.getLong(1);
                            sTempUUID = exercise.getString(14);
                            myDBAdapter.updateExerciseRow(eID, sTempUUID, newName, exercise.getString(3), exercise.getString(4), exercise.getString(5), exercise.getString(6), exercise.getString(7), "no", exercise.getString(9), 0, sdf.format(sUpdatedAt), deletedAt, false);
                            myDBAdapter.updateLogsExerciseData(exercise.getString(2), newName, exercise.getString(3));
                        }

                        Cursor cjournal2 = myDBAdapter.getJournalRow(sTempUUID);
                        if (cjournal2.moveToFirst()) {
                            Logging.debug("FP_SYNC", "Renamng the exercise in journal");
                            JSONObject journalObject2 = new JSONObject(cjournal2.getString(2));
                            JSONObject eJObj = journalObject2.getJSONObject("object");
                            eJObj.put("name", newName);
                            journalObject2.put("type", "exercise");
                            journalObject2.put("object", eJObj);
                            myDBAdapter.updateJournal(cjournal2.getLong(1), journalObject2.toString());
                        }

                        if (cNewName != null) {
                            cNewName.close();
                        }
                        if (exercise != null) {
                            exercise.close();
                        }
                        if (cjournal2 != null) {
                            cjournal2.close();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return newName;
                    }
                }

                if (journal != null) {
                    journal.close();
                }

            } else {
                Logging.debug("FP_SYNC", "Dup. name alg. did not find any duplicate names in the DB");
            }

        } catch (JSONException e) {
            e.printStackTrace();

        }

        return initialName;
    }

    public String nameAlgorithmWorkouts(String initialStringName, long conSuffix, JSONArray jsonPullData, JSONObject jsonPullObject, SimpleDateFormat sdf, Date sUpdatedAt, JSONObject json, JSONObject jsonObject, String deletedAt, int position) {
        Cursor cNewName = null;

        try {

            boolean breakOut;
            Logging.debug("FP_SYNC", "Starting the duplicate name resolve algorithm");

            String newName = "";

            // Look for a local workout that already has the incoming name
            Cursor exercise = myDBAdapter.getWorkoutRowWithName("'"+initialStringName.replaceAll("'", "''")+"'");
            boolean recordExists = exercise.moveToFirst();

            if (recordExists) {
                if (json.getString("id").equals(exercise.getString(18))){
                    Logging.debug("FP_SYNC", "Dup. algorithm found a name with equal UUID, aborting for name " + initialStringName);
                    return initialStringName;
                }

                Logging.debug("FP_SYNC", "Found a duplicate workout name: " + initialStringName + ". Resolving conflict");
                Logging.debug("FP_SYNC", "Duplicate alogrithm will rename local data");
                Cursor journal = myDBAdapter.getJournalRowsWorkouts();
                breakOut = false;
                Logging.debug("FP_SYNC", "Starting the first loop");

                for (int i = 1; i < conSuffix; i++) {
                    cNewName = myDBAdapter.getWorkoutRowWithName("'"+(initialStringName + "_" + i).replaceAll("'", "''")+"'");
                    boolean dupExists = cNewName.moveToFirst();

                    if (!dupExists) {
                        boolean journalHasName = false;
                        boolean nameAlsoInPullData = false;

                        //We need to check if the suggested name is not already in the local journal, waiting to be sent to the server
                        journal.moveToFirst();
                        while (!journal.isAfterLast()) {
                            JSONObject journalObject = new JSONObject(journal.getString(2));
                            JSONObject journalObjectOb = journalObject.getJSONObject("object");
                            if (journalObjectOb.getString("name").equals((initialStringName + "_" + i))) {
                                journalHasName = true;
                                Logging.debug("FP_SYNC", "Duplicate alg. suggested a name, that is already in journal: " + initialStringName + "_" + i);
                                break;
                            }
                            journal.moveToNext();
                            continue;
                        }

                        if (journalHasName == false) {

                            for (int k = 0; k < jsonPullData.length(); k++) {
                                jsonPullObject = (JSONObject) jsonPullData.get(k);

                                JSONObject pullObject = jsonPullObject.getJSONObject("object");
                                if (jsonPullObject.getString("type").equals("workout") && pullObject.getString("name").equals(initialStringName + "_" + i)) {
                                    nameAlsoInPullData = true;
                                    break;
                                }
                                nameAlsoInPullData = false;
                            }

                            if (nameAlsoInPullData == true) {
                                Logging.debug("FP_SYNC", "Broken out of loop, beacause suggested name already in the pull data." +
                                        "Name: " + initialStringName + "_" + i);

                                continue;
                            } else {
                                breakOut = true;
                                newName = initialStringName + "_" + i;
                                break;
                            }

                        } else {
                            Logging.debug("FP_SYNC", "Broken out of loop, suggested suffix already in journal");
                            breakOut = false;
                        }

                    } else {
                        Logging.debug("FP_SYNC", "Suffix " + i + " is already in the DB. Trying or the next one");
                        breakOut = false;
                        continue;
                    }
                }

                if (breakOut == true) {
                    try {
                        Logging.debug("FP_SYNC", "Diplicate name alg. renamed the conflict name to: " + newName);
                        Logging.debug("FP_SYNC", "Name for updating the local db: " + newName);
                        Logging.debug("FP_SYNC", "Name for inserting into the local db(from pull data): " + initialStringName);

                        // Rename the local workout and its references
                        String sTempUUID = null;
                        if (exercise.moveToFirst()) {
                            sTempUUID = exercise.getString(18);
                            myDBAdapter.updateWorkout(initialStringName, newName, exercise.getString(10), exercise.getInt(4), sTempUUID, exercise.getString(16), false);
                            myDBAdapter.updateWorkoutExercises(initialStringName, newName, "");
                            myDBAdapter.updateLogsWorkoutName(initialStringName, newName, "");
                        }

                        Cursor cjournal2 = myDBAdapter.getJournalRow(sTempUUID);
                        if (cjournal2.moveToFirst()) {
                            Logging.debug("FP_SYNC", "Updating the journal row for the conflict workout with new name");
                            JSONObject journalObject2 = new JSONObject(cjournal2.getString(2));
                            JSONObject eJObj = journalObject2.getJSONObject("object");
                            eJObj.put("name", newName);
                            journalObject2.put("object", eJObj);
                            myDBAdapter.updateJournal(cjournal2.getLong(1), journalObject2.toString());
                        }
                        if (cNewName != null) {
                            cNewName.close();
                        }
                        if (exercise != null) {
                            exercise.close();
                        }
                        if (cjournal2 != null) {
                            cjournal2.close();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return newName;
                    }
                }

                if (journal != null) {
                    journal.close();
                }

            } else {
                Logging.debug("FP_SYNC", "Dup. name alg. did not find any duplicate names in the DB");
            }

        } catch (JSONException e) {
            e.printStackTrace();

        }
        return initialStringName;
    }

    /*
     * The sync helpers below merge the server workout exercise list ("body one") with the journal list
     * ("body two"), match entries by their "id" uuid, and write the outcome to the local database
     * through myDBAdapter.
     */

    /**
     * Works with parsed exercises array to interact with the local sqlite database
     */
    public void manageExerciseRow(StringBuilder sb, StringBuilder imageMarker, boolean update, String uuid, long rowId, String name,
                                  String description, String muscleName1, String muscleName2, String imagePath,
                                  String dbChange, String updatedAt, String deletedAt) {
        // Both muscle names must be non-null, since a switch on a null String throws
        // NullPointerException. Unknown names, including "", fall back to "muscle_muscleman".
        String muscle1 = "";
        String muscle2 = "";
        switch(muscleName1) {
            case "Trapezius":
                muscle1 = "muscle_trapezius";
                break;
            case "Deltoid":
                muscle1 = "muscle_deltoid";
                break;
            case "Triceps Brachii":
                muscle1 = "muscle_triceps_brachii";
                break;
            case "Biceps Brachii":
                muscle1 = "muscle_biceps_brachii";
                break;
            case "Brachioradialis":
                muscle1 = "muscle_brachioradialis";
                break;
            case "Latissimus Dorsi":
                muscle1 = "muscle_latissimus_dorsi";
                break;
            case "Internal Oblique":
                muscle1 = "muscle_internal_oblique";
                break;
            case "External Oblique":
                muscle1 = "muscle_external_oblique";
                break;
            case "Pectoralis Major":
                muscle1 = "muscle_pectoralis_major";
                break;
            case "Pectoralis Minor":
                muscle1 = "muscle_pectoralis_minor";
                break;
            case "Adductor":
                muscle1 = "muscle_adductor";
                break;
            case "Quadriceps Femoris":
                muscle1 = "muscle_quadriceps_femoris";
                break;
            case "Gluteus Maximus":
                muscle1 = "muscle_gluteus_maximus";
                break;
            case "Biceps Femoris":
                muscle1 = "muscle_biceps_femoris";
                break;
            case "Rectus Abdominis":
                muscle1 = "muscle_rectus_abdominis";
                break;
            case "Gastrocnemius":
                muscle1 = "muscle_gastrocnemius";
                break;
            case "Tibialis Anterior":
                muscle1 = "muscle_tibialis_anterior";
                break;
            case "Flexor Carpi Ulnaris":
                muscle1 = "muscle_flexor_carpi_ulnaris";
                break;
            case "Infraspinatus":
                muscle1 = "muscle_infraspinatus";
                break;
            default:
                muscle1 = "muscle_muscleman";
                break;
        }
        switch(muscleName2) {
            case "Trapezius":
                muscle2 = "muscle_trapezius";
                break;
            case "Deltoid":
                muscle2 = "muscle_deltoid";
                break;
            case "Triceps Brachii":
                muscle2 = "muscle_triceps_brachii";
                break;
            case "Biceps Brachii":
                muscle2 = "muscle_biceps_brachii";
                break;
            case "Brachioradialis":
                muscle2 = "muscle_brachioradialis";
                break;
            case "Latissimus Dorsi":
                muscle2 = "muscle_latissimus_dorsi";
                break;
            case "Internal Oblique":
                muscle2 = "muscle_internal_oblique";
                break;
            case "External Oblique":
                muscle2 = "muscle_external_oblique";
                break;
            case "Pectoralis Major":
                muscle2 = "muscle_pectoralis_major";
                break;
            case "Pectoralis Minor":
                muscle2 = "muscle_pectoralis_minor";
                break;
            case "Adductor":
                muscle2 = "muscle_adductor";
                break;
            case "Quadriceps Femoris":
                muscle2 = "muscle_quadriceps_femoris";
                break;
            case "Gluteus Maximus":
                muscle2 = "muscle_gluteus_maximus";
                break;
            case "Biceps Femoris":
                muscle2 = "muscle_biceps_femoris";
                break;
            case "Rectus Abdominis":
                muscle2 = "muscle_rectus_abdominis";
                break;
            case "Gastrocnemius":
                muscle2 = "muscle_gastrocnemius";
                break;
            case "Tibialis Anterior":
                muscle2 = "muscle_tibialis_anterior";
                break;
            case "Flexor Carpi Ulnaris":
                muscle2 = "muscle_flexor_carpi_ulnaris";
                break;
            case "Infraspinatus":
                muscle2 = "muscle_infraspinatus";
                break;
            default:
                muscle2 = "muscle_muscleman";
                break;
        }
        // When deletedAt is set, the row is only deleted and never updated, so an incoming
        // deletion wins over any other field in the same record.
        if (update) {
            Logging.debug("FP_SYNC", "Managing exercise row, update");
            if (deletedAt != null) {
                myDBAdapter.deleteExerciseRow(rowId, deletedAt, false);
            } else {
                String oldExerciseName = "";
                String smallImageBlob = "tab_exercises";
                // Column 2 holds the stored name and column 10 the update key. If no row is found,
                // oldExerciseName stays "", the icon stays "tab_exercises" and the caller's
                // imagePath is kept.
                Cursor cursor = myDBAdapter.getExerciseRow(rowId);
                if (cursor.moveToFirst()) {
                    Logging.debug("EX_SYNC_TEST", "Exercise " + name);
                    oldExerciseName = cursor.getString(2);
                    int updateKey = cursor.getInt(10);
                    Logging.debug("UPDATE_ID", String.valueOf(updateKey));
                    // A positive update key keeps the stored icon (column 6) and image path
                    // (column 7), and the incoming imagePath is discarded.
                    if (updateKey > 0) {
                        smallImageBlob = cursor.getString(6);
                        imagePath = cursor.getString(7);
                    } else {
                        // "camera" gets the "tab_exercises" placeholder instead of an icon built
                        // from a file. Any other path is turned into an icon, Base64-encoded so it
                        // can be stored as text.
                        if (imagePath.equals("camera")) {
                            smallImageBlob = "tab_exercises";
                        } else {
                            smallImageBlob = Base64.encodeToString(ImageHelper.convertImageToIcon(imagePath), Base64.DEFAULT);
                        }
                    }
                }
                if (cursor != null)
                    cursor.close();
                myDBAdapter.updateExerciseRow(rowId, uuid, name, description,
                        muscle1, muscle2, smallImageBlob, imagePath, "yes", dbChange, 0, updatedAt, null, false);
                // A rename is copied into the logs, which refer to exercises by name. If no stored
                // row was found, the old name is "", so this runs for every non-empty name.
                if (!name.equals(oldExerciseName)) {
                    myDBAdapter.updateLogsExerciseData(oldExerciseName, name, description);
                }
            }
        } else {
            // deleted exercises are not inserted
            if (deletedAt == null) {
                Logging.debug("FP_SYNC", "Managing exercise row, insert");
                Logging.debug("TEST", imagePath);
                String smallImageBlob = "";
                // imagePath must be non-null on insert, because equals is called on it before
                // escaping.
                if (imagePath.equals("camera")) {
                    smallImageBlob = "tab_exercises";
                } else {
                    smallImageBlob = Base64.encodeToString(ImageHelper.convertImageToIcon(imagePath), Base64.DEFAULT);
                }
                // Inserts are not executed here; the SQL is appended to sb, so the caller must run
                // it. Every text value is embedded in a quoted SQL literal, so single quotes are
                // doubled. name and dbChange use replaceAll directly and must be non-null, while
                // the other values go through escapeQuotes, which passes null through.
                myDBAdapter.buildExerciseInsertSql(sb, rowId,
                        name.replaceAll("'", "''"), escapeQuotes(description), muscle1, muscle2, smallImageBlob,
                        escapeQuotes(imagePath), dbChange.replaceAll("'", "''"), escapeQuotes(uuid),
                        escapeQuotes(updatedAt));
            }
        }
    }

    /**
     * Doubles each single quote for use inside an SQL string literal, e.g. O'Brien becomes
     * O''Brien. A null input returns null.
     */
    private static String escapeQuotes(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Appends entries whose id occurs in only one list, skipping entries that carry deleted_at.
     * Server-only entries come first, then journal-only ones. Matched ids are left to
     * mergeWorkoutExercises.
     */
    private void addNewWorkoutExercises(JSONArray bodyOneExercises, JSONArray bodyTwoExercises, JSONArray result) {
        Logging.debug("FP_SYNC", "Workout merge algorithm adds new exercises to the result.");
        JSONObject exerciseOne;
        try {
            Logging.debug("FP_SYNC", "Workout merge algorithm starts adding new server exercises");
            // "Not found" is only decided when j reaches the last index of the other list. If the
            // other list is empty, the inner loop never runs and nothing from this list is added.
            for (int i = 0; i < bodyOneExercises.length(); i++) {
                exerciseOne = (JSONObject) bodyOneExercises.get(i);
                String jsonDeletedAt = null;
                // A missing "deleted_at" key throws JSONException, which leaves jsonDeletedAt
                // null, meaning the entry is not deleted.
                try {
                    jsonDeletedAt = exerciseOne.getString("deleted_at");
                } catch (JSONException e) {
                    // Nothing to do
                }
                String exerciseOneId = exerciseOne.getString("id");
                for (int j = 0; j < bodyTwoExercises.length(); j++) {
                    JSONObject exerciseTwo = (JSONObject) bodyTwoExercises.get(j);
                    String exerciseTwoId = exerciseTwo.getString("id");
                    if (exerciseOneId.equals(exerciseTwoId)) {
                        break;
                    } else {
                        if (j == (bodyTwoExercises.length() - 1)) {
                            Logging.debug("FP_SYNC", "Workout merge algorithm added a server exercise: " + exerciseOne.toString());
                            if (jsonDeletedAt == null) {
                                result.put(exerciseOne);
                            }
                        }
                    }
                }
            }
            Logging.debug("FP_SYNC", "Workout merge algorithm starts adding new journal exercises");

            for (int i = 0; i < bodyTwoExercises.length(); i++) {
                JSONObject exerciseTwo = (JSONObject) bodyTwoExercises.get(i);
                String exerciseTwoId = exerciseTwo.getString("id");
                String jsonDeletedAt = null;
                try {
                    jsonDeletedAt = exerciseTwo.getString("deleted_at");
                } catch (JSONException e) {
                    // Nothing to do
                }
                for (int j = 0; j < bodyOneExercises.length(); j++) {
                    Logging.debug("FP_SYNC", "Workout merge algorithm at exercise: " + j);
                    exerciseOne = (JSONObject) bodyOneExercises.get(j);
                    String exerciseOneId = exerciseOne.getString("id");
                    if (exerciseOneId.equals(exerciseTwoId)) {
                        break;
                    } else {
                        if (j == (bodyOneExercises.length() - 1)) {
                            Logging.debug("FP_SYNC", "Workout merge algorithm added a journal exercise: " + exerciseTwo.toString());
                            if (jsonDeletedAt == null) {
                                result.put(exerciseTwo);
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // One unreadable entry ends both passes, so entries after it are not added.
            Logging.debug("SYNC_ERROR", "JSONException compiling result array when finding workout exercises without uuid match");
        }

    }

    /**
     * Deletes the local workout row, found by uuid with its id in column 1, for every journal
     * entry that carries deleted_at.
     */
    private void deleteWorkoutExercises(JSONArray bodyTwoExercises, String workoutUuid, String workoutName) {
        Logging.debug("FP_SYNC", "Starting to delete the exercises with deleted_at != null");
        JSONObject exercise = null;
        Cursor cursor = null;
        String deletedAt = null;
        for (int i = 0; i < bodyTwoExercises.length(); i++) {
            // This is reset on every pass so that a deletion from an earlier entry does not carry
            // over to the next one.
            deletedAt = null;

            try {
                exercise = (JSONObject) bodyTwoExercises.get(i);
                Logging.debug("EXERCISE", exercise.toString());
            } catch (JSONException e) {
                Logging.debug("SYNC_ERROR", "Could not get result exercise for deleting at position " + i);
            }
            try {
                deletedAt = exercise.getString("deleted_at");
                Logging.debug("DELETED", deletedAt);
            } catch (JSONException e) {
                // Nothing to do
            }
            if (deletedAt != null) {
                Logging.debug("FP_SYNC", "deleted_at != null, getting id from db");
                try {
                    cursor = myDBAdapter.getWorkoutRowWithUUID(exercise.getString("id"));
                } catch (JSONException e) {
                    Logging.debug("SYNC_ERROR", "Could not get uuid deleting workout");
                }
                if (cursor.moveToFirst()) {
                    Logging.debug("FP_SYNC", "deleting workout exercise with id " + cursor.getLong(1));
                    myDBAdapter.deleteWorkoutRow(cursor.getLong(1),
                            workoutUuid, deletedAt, workoutName, false);
                }
            }
        }
        if (cursor != null)
            cursor.close();
    }

    /**
     * Compares two workout exercises JSONArrays and returns the resulting array (or db values accordingly)
     * @param bodyOneExercises server parsed part exercises
     * @param bodyTwoExercises client parsed part exercises
     * @return the merged exercises
     */
    private JSONArray mergeWorkoutExercises(JSONArray bodyOneExercises, JSONArray bodyTwoExercises, String workoutUuid,
                                            String workoutDeletedAt, String workoutName, SimpleDateFormat sdf){
        // Result order is unique entries from addNewWorkoutExercises first, then one winner per
        // matched id in server order.
        JSONArray result = new JSONArray();
        JSONObject bodyExercise;
        JSONObject exercise = null;
        Cursor cursor = null;

        addNewWorkoutExercises(bodyOneExercises, bodyTwoExercises, result);

        try {
            for (int i = 0; i < bodyOneExercises.length(); i++) {
                bodyExercise = (JSONObject) bodyOneExercises.get(i);
                String toCheckUuid = bodyExercise.getString("id");
                String deletedAt = null;
                try {
                    deletedAt = bodyExercise.getString("deleted_at");
                } catch (JSONException e) {
                    // Nothing to do
                }
                Date bodyUpdatedAtDate = null;
                try {
                    // sdf must match the "updated_at" format of both lists, because the dates are
                    // compared as parsed Date values.
                    bodyUpdatedAtDate = sdf.parse(bodyExercise.getString("updated_at"));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // The break after the first match assumes ids are unique within the journal list.
                for (int j = 0; j < bodyTwoExercises.length(); j++) {
                    exercise = (JSONObject) bodyTwoExercises.get(j);
                    String exerciseUuid = exercise.getString("id");
                    String dbDeletedAt = null;
                    try {
                        dbDeletedAt = exercise.getString("deleted_at");
                    } catch (JSONException e) {
                        // Nothing to do
                    }
                    if (toCheckUuid.equals(exerciseUuid)) {
                        if (deletedAt == null && dbDeletedAt == null) {
                            Date dbUpdatedAtDate = null;
                            try {
                                dbUpdatedAtDate = sdf.parse(exercise.getString("updated_at"));
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            // The later updated_at wins. On equal timestamps the journal copy is
                            // used, and either copy would give the same values.
                            if (bodyUpdatedAtDate.compareTo(dbUpdatedAtDate) == 0) {
                                // Based on timestamp, they have the same db values, so we add any of them
                                Logging.debug("FP_SYNC", "Workout merge algorithm found, that journal exercise and server are equal");
                                result.put(exercise);
                                break;
                            } else if (bodyUpdatedAtDate.compareTo(dbUpdatedAtDate) > 0) {
                                // Based on timestamp, the body value is younger: bodyExercise
                                Logging.debug("FP_SYNC", "Workout merge algorithm found, that server exercise is younger, adding: " + bodyExercise.toString());
                                result.put(bodyExercise);
                                break;
                            } else {
                                // Based on timestamp, the db value is younger: dbExercise
                                Logging.debug("FP_SYNC", "Workout merge algorithm found, that journal exercise is younger, adding: " + exercise);
                                result.put(exercise);
                                break;
                            }
                        } else {
                            // If either side carries deleted_at, the local row is deleted and
                            // neither copy is added to the result, so the entry disappears from
                            // the merged list.
                            try {
                                cursor = myDBAdapter.getWorkoutRowWithUUID(exercise.getString("id"));
                            } catch (JSONException e) {
                                Logging.debug("SYNC_ERROR", "Could not get uuid deleting workout");
                            }
                            if (cursor.moveToFirst()) {
                                Logging.debug("FP_SYNC", "deleting workout exercise with id " + cursor.getLong(1));
                                myDBAdapter.deleteWorkoutRow(cursor.getLong(1),
                                        workoutUuid, deletedAt, workoutName, false);
                            }
                            break;
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // merging stops at the first unreadable entry
        }
        if (cursor != null)
            cursor.close();
        return result;
    }

    /**
     * Applies each merged entry to the local database. Entries with deleted_at are deleted by
     * uuid. Entries of type "exercise" become workout exercise rows. Any other type becomes a
     * separator row.
     */
    private void manageWorkoutExercisesUpdate(JSONArray remoteMergedExercises,
                                              SimpleDateFormat sdf, String workoutName, boolean hasJournalEntry,
                                              String serverUpdatedAt, String deletedAt, String workoutUuid) {
        JSONObject exerciseItem = null;
        long rowIdLocalWorkout = 0L;
        String timerStr = "";
        String updatedAt = "";
        Cursor cursor = null;

        for (int i = 0; i < remoteMergedExercises.length(); i++) {
            // The catch sits inside the loop, so a bad entry skips only itself, unlike the merge,
            // which stops at the first bad entry.
            try {
                exerciseItem = remoteMergedExercises.getJSONObject(i);
                // updated_at is required. Without it, the whole entry is skipped.
                updatedAt = exerciseItem.getString("updated_at");
                String itemDeletedAt = null;
                try {
                    itemDeletedAt = exerciseItem.getString("deleted_at");
                } catch (JSONException e) {
                    // Nothing to do
                }
                if (itemDeletedAt != null) {
                    myDBAdapter.deleteWorkoutRowWithUUID(exerciseItem.getString("id"));
                } else {
                    if (exerciseItem.getString("type").equals("exercise")) {
                        String remoteWorkoutUuid = exerciseItem.getString("id");
                        String remoteWorkoutExercisesUuid = exerciseItem.getString("exercise_id");
                        int remoteWorkoutCounter = exerciseItem.getInt("order_id");

                        String remoteWorkoutSets = "";
                        try {
                            remoteWorkoutSets = exerciseItem.getString("target_set_nr");
                        } catch (JSONException e) {
                            // Nothing to do
                        }
                        String remoteWorkoutReps = "";
                        try {
                            remoteWorkoutReps = exerciseItem.getString("target_reps_nr");
                        } catch (JSONException e) {
                            // Nothing to do
                        }

                        int remoteIsSuperset = 0;
                        try {
                            // getString turns a JSON boolean true into "true", so both true and
                            // "true" mark a superset.
                            if (exerciseItem.getString("superset").equals("true"))
                                remoteIsSuperset = 1;
                        } catch (JSONException e) {
                            // Nothing to do
                        }

                        timerStr = "";
                        long timer = 0L;
                        try {
                            // If last_breaktimer is missing, getInt throws here already, timer
                            // stays 0 and no break timer is saved.
                            Logging.debug("FP_TEST", "Got LB from server  " +exerciseItem.getInt("last_breaktimer"));
                            timer = exerciseItem.getLong("last_breaktimer");

                            String timerStrPrep = String.valueOf(timer);
                            // a value containing "4444" holds both the rest time and the exercise timer
                            if (timerStrPrep.contains("4444")) {
                                String dbExerciseTimerStr = TimeBasedHelper.getExerciseTimer(timerStrPrep);
                                String dbRestTimeStr = TimeBasedHelper.getLastBreakTimer(timerStrPrep);

                                long restTimeWithMinMs = 1000L + (Long.parseLong(dbRestTimeStr) * 1000L);

                                timerStr = String.valueOf(restTimeWithMinMs) + "4444" + dbExerciseTimerStr;

                                timer = Long.parseLong(timerStr);
                            } else {
                                // This converts seconds to milliseconds plus one second, e.g. 60
                                // becomes 1000 + 60 * 1000 = 61000.
                                timer = (1000L + (timer * 1000L));
                            }
                            Logging.debug("FP_TEST", "Putting value in DB: " + timer);

                        } catch (JSONException e) {
                            // Nothing to do
                        }

                        String muscleGroupLocal = "";
                        int exerciseIdLocalInt = 0;

                        // Column 3 holds the muscle group and column 1 the local id. If the
                        // exercise uuid is unknown locally, the row is written with muscle group
                        // "" and exercise id 0.
                        cursor = myDBAdapter.getExerciseRowWithUUID(remoteWorkoutExercisesUuid);
                        if (cursor.moveToFirst()) {
                            Logging.debug("FP_SYNC", "Exercise uuid found, getting id and mg");
                            muscleGroupLocal = cursor.getString(3);
                            exerciseIdLocalInt = (int) cursor.getLong(1);
                        }

                        cursor = myDBAdapter.getWorkoutRowWithUUID(remoteWorkoutUuid);
                        if (cursor.moveToFirst())
                            rowIdLocalWorkout = cursor.getLong(1);
                        else
                            rowIdLocalWorkout = 0L;
                        Logging.debug("TIMER", "" + timer);
                        Logging.debug("FP_SYNC", "Managing workout, updating workout exercise");
                        // This repeats the lookup result above: update when the uuid already has a
                        // local row, insert otherwise.
                        if (cursor.moveToFirst()) {
                            myDBAdapter.updateWorkoutRow(rowIdLocalWorkout, "", workoutName,
                                    remoteWorkoutCounter, 0, muscleGroupLocal, 0, 0, exerciseIdLocalInt, "", 0, 0,
                                    "", remoteIsSuperset, updatedAt, remoteWorkoutUuid );
                            myDBAdapter.updateWorkoutSetsXReps(exerciseItem.getString("id"), rowIdLocalWorkout, remoteWorkoutSets, remoteWorkoutReps, workoutName, false);
                        } else {
                            // An insert returns the new row id, so the break timer below is
                            // attached to the new row.
                            rowIdLocalWorkout = myDBAdapter.insertWorkoutRowFromExercises(remoteWorkoutUuid, workoutName, muscleGroupLocal,
                                    exerciseIdLocalInt, remoteWorkoutSets, remoteWorkoutReps, remoteWorkoutCounter, remoteIsSuperset,
                                    updatedAt, false);
                        }

                        // A timer of 0 means no break timer was received, and the stored one is
                        // left as it is.
                        if (timer > 0L) {
                            myDBAdapter.saveLastBreakTimer(rowIdLocalWorkout, timer, "", false);
                        }
                    } else {
                        String localExerciseName = "";
                        String localMuscleGroup = "";
                        String localLabel = "";
                        String rowIdLabelWorkout = "";

                        rowIdLabelWorkout = exerciseItem.getString("id");
                        // Separator rows store the fixed muscle group "Arms" and exercise number
                        // 10. Only the label, order and uuid come from the entry.
                        localMuscleGroup = "Arms";
                        localExerciseName = "10";
                        localLabel = "";

                        int localLabelInt = exerciseItem.getInt("order_id");

                        try {
                            // A missing "label" leaves the separator label empty.
                            localLabel = exerciseItem.getString("label");
                        } catch (JSONException e) {
                            // Nothing to do
                        }
                        cursor = myDBAdapter.getWorkoutRowWithUUID(rowIdLabelWorkout);
                        if (cursor.moveToFirst()) {
                            rowIdLocalWorkout = cursor.getLong(1);
                        } else {
                            rowIdLocalWorkout = 0L;
                        }
                        Logging.debug("SYNC", "Managing workout separator, updating with uuid " + rowIdLabelWorkout);
                        // A separator is updated if its uuid already exists locally and inserted
                        // otherwise, with the same fixed values in both cases.
                        if (cursor.moveToFirst()) {
                            myDBAdapter.updateWorkoutRow(rowIdLocalWorkout, "", workoutName,
                                    localLabelInt, 1,
                                    localMuscleGroup, 0, 0,
                                    Integer.parseInt(localExerciseName), localLabel, 0, 0,
                                    "", 0, updatedAt, rowIdLabelWorkout);
                        } else {
                            myDBAdapter.insertWorkoutRow(workoutName, 1,
                                    localMuscleGroup, 0, 0,
                                    Integer.parseInt(localExerciseName), localLabel, 0, 0,
                                    "", rowIdLabelWorkout, localLabelInt, updatedAt, false);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (cursor != null)
            cursor.close();
    }

    /*
     * Receives wearable data, message and capability events.
     */

    /**
     * With checkUUUIDMatch, an existing local workout is updated or deleted; without it, a new
     * workout is inserted from pull data. runNameAlgorithm controls whether nameAlgorithmWorkouts runs
     * first.
     */
    private void manageWorkoutRow(boolean checkUUUIDMatch, JSONObject workout, String server_updated_at, String deleted_at, String workoutUuid, JSONArray jsonPullData, JSONObject jsonPullObject, JSONObject logsJourJsonObj, int position, Date updatedAt, boolean runNameAlgorithm) throws JSONException{		//	First get the date formats set up

        // Server and local updated_at values are both parsed with this pattern.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());


        // The flag is committed synchronously before any row changes.
        editor.putBoolean("WORKOUT_UPDATED", true);
        editor.commit();

        if (checkUUUIDMatch) {
            Cursor curMatch = myDBAdapter.getWorkoutRowWithUUID(workoutUuid);

            String workout_title = "";
            String local_updated_at = "";
            if (curMatch.moveToFirst()) {
                workout_title = curMatch.getString(2);
                local_updated_at = curMatch.getString(16);
            }
            if(curMatch != null) curMatch.close();

            // Deleted on the server: remove it from the db and from the journal
            if(deleted_at != null) {
                Logging.debug("FP_SYNC", "Deleting workout from db and journal");
                // The local title is read from the matched row and stays empty when no row
                // matched.
                myDBAdapter.deleteWorkout(workout_title, workoutUuid, deleted_at, false);
                myDBAdapter.deleteJournalRowWithUUID(workoutUuid);
            } else {
                Logging.debug("FP_SYNC", "Managing workout, updating workout row");
                int order_id = 0;
                //update name here also
                if(runNameAlgorithm) {
                    try {
                        // Runs before name is read from workout below, so any change this call makes
                        // to workout's name is picked up.
                        nameAlgorithmWorkouts(workout.getString("name"), 1000, jsonPullData, jsonPullObject, sdf, updatedAt, workout, logsJourJsonObj, deleted_at, position);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                String name = "";
                String desc = "";
                JSONArray items = null;
                try {
                    name = workout.getString("name");
                    order_id = workout.getInt("order_id");
                    items = workout.getJSONArray("items");
                } catch(JSONException e) {
                    e.printStackTrace();
                }

                try {
                    desc = workout.getString("description");
                } catch(JSONException e) {
                    e.printStackTrace();
                }

                //although the field exists it can be empty
                Date localTime = null;
                Date serverTime = null;
                try {
                    localTime = sdf.parse(local_updated_at);
                    serverTime = sdf.parse(server_updated_at);
                } catch (ParseException e) {
                    e.printStackTrace();
                    Logging.debug("FP_SYNC", "getting updated_at at server-local date comparsion found no value");
                }
                // Server data wins only when strictly newer; equal timestamps keep the local row.
                if(localTime.compareTo(serverTime) < 0) {
                    Logging.debug("FP_SYNC", "Updating workout wo row, server data is younger");
                    myDBAdapter.updateWorkout(workout_title, name, desc, order_id, workoutUuid, server_updated_at, false);
                    Cursor secondCur = myDBAdapter.getJournalRow(workoutUuid);
                    if(secondCur.moveToFirst()) {
                        Logging.debug("FP_SYNC", "Updating local workout in journal, server is younger");
                        //Update workout in Journal
                        JSONObject journalRow = new JSONObject(secondCur.getString(2));
                        ((JSONObject) journalRow.get("object")).put("name", name);
                        ((JSONObject) journalRow.get("object")).put("description", desc);
                        ((JSONObject) journalRow.get("object")).put("order_id", order_id);
                        // The pending journal entry takes the server's name, description and order
                        // so a later push does not undo them.
                        myDBAdapter.updateJournalRowWithUUID(workoutUuid, journalRow.toString());

                        if(secondCur != null) secondCur.close();
                    }
                    // Logs store the workout by name, so a rename has to be carried into them.
                    if(!workout_title.equals(name))
                        myDBAdapter.updateLogsWorkoutName(workout_title, name, "");
                } else {
                    Logging.debug("FP_SYNC", "Local workout data is younger, ignoring server wo data and pushing local");
                    // Later exercise updates use the local workout name when local data is kept.
                    name = workout_title;
                }

                // When the server sends no items, the local exercises are left unchanged.
                if(items != null) {
                    Cursor cur_journal = myDBAdapter.getJournalRow(workoutUuid);
                    if(cur_journal.moveToFirst()) {
                        try {
                            Logging.debug("FP_SYNC", "Managing workout row found a uuid match, merging objects.");
                            JSONObject journal_ex = new JSONObject(cur_journal.getString(2));
                            JSONArray items_journ = journal_ex.getJSONObject("object").getJSONArray("items");

                            // Server and journal items are merged first, and the journal stores
                            // the merged list, so local item edits survive the pull.
                            items = mergeWorkoutExercises(items, items_journ, workoutUuid, deleted_at, name, sdf);
                            journal_ex.getJSONObject("object").put("items", items);
                            myDBAdapter.updateJournalRowWithUUID(workoutUuid, journal_ex.toString());
                        } catch(JSONException je) {
                            Logging.debug("SYNC_ERROR", "Could not get journal exercises");
                        }

                        // true tells the update that a journal entry exists for this workout.
                        manageWorkoutExercisesUpdate(items, sdf, name, true, server_updated_at, deleted_at, workoutUuid);
                    } else {
                        Logging.debug("FP_SYNC", "Managing workout row found no uuid match for uuid: " + workoutUuid + ", updating from server data.");
                        manageWorkoutExercisesUpdate(items, sdf, name, false, server_updated_at, deleted_at, workoutUuid);
                    }
                    if(cur_journal != null) cur_journal.close();
                }
            }
        } else {
            // A workout deleted on the server with no local row has nothing to insert.
            if (deleted_at != null) return;

            Logging.debug("FP_SYNC", "Inserting new workout from pull data");

            // A journal row for this UUID is a local change not yet pushed.
            Cursor curJournal = myDBAdapter.getJournalRow(workoutUuid);
            if (curJournal.moveToFirst()) {
                Date journ_deleted = null;
                Date serv_updated = null;
                try {
                    JSONObject jsObj = new JSONObject(curJournal.getString(2));

                    journ_deleted = sdf.parse(jsObj.getJSONObject("object").getString("deleted_at"));
                    serv_updated = sdf.parse(server_updated_at);
                } catch (ParseException e) {
                    e.printStackTrace();
                    Logging.debug("FP_SYNC", "getting updated_at at server-local date comparsion found no value");
                } catch(JSONException je) {
                    Logging.debug("FP_SYNC", "JSON Exception getting locla updated at when comparing workout objects");
                }
                // Local deletion is newer than the server data: keep it
                if (journ_deleted.compareTo(serv_updated) > 0) {
                    return;
                }
                // Server data is newer, so the pending local entry is dropped and the server copy
                // is inserted.
                myDBAdapter.deleteJournalRowWithUUID(workoutUuid);
            }
            if(curJournal != null) curJournal.close();

            /**NAME ALGORITHM*/
            if(runNameAlgorithm) {
                try {
                    // Runs before name is read from workout below, so any change this call makes to
                    // workout's name is picked up.
                    nameAlgorithmWorkouts(workout.getString("name"), 1000, jsonPullData, jsonPullObject, sdf, updatedAt, workout, logsJourJsonObj, deleted_at, position);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            String name = "";
            int order_id = 0;
            try {
                name = workout.getString("name");
                order_id = workout.getInt("order_id");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            JSONArray items = null;
            try {
                items = workout.getJSONArray("items");
            } catch (JSONException e) {

            }

            String desc = "";
            try {
                desc = workout.getString("description");
            } catch (JSONException e) {

            }

            // The workout row is inserted before its items, which refer to it by name.
            myDBAdapter.insertWorkoutWoRow(name, desc, order_id, workoutUuid, server_updated_at, false, false);

            Logging.debug("FP_SYNC", "Inserting new workout exercises from pull data");

            if (items != null) {
                Cursor check = null;
                for (int i = 0; i < items.length(); i++) { // iterates through workout items

                    try {
                        JSONObject jsonObject = items.getJSONObject(i);

                        // Items that are not exercises are stored as plain rows with their label
                        // and order, and the exercise lookup is skipped.
                        if(!jsonObject.getString("type").equals("exercise")) {

                            String workout_item_id = jsonObject.getString("id");
                            int order_id1 = jsonObject.getInt("order_id");
                            String label = "";
                            try {
                                label = jsonObject.getString("label");
                            } catch (JSONException e) {
                                // optional field
                            }
                            myDBAdapter.insertWorkoutRow(name, 1, "", 0, 0, 10,  label, 0, 0, "", workout_item_id, order_id1, server_updated_at, false);
                            continue;
                        }

                        String workout_item_id = jsonObject.getString("id");
                        // The item is still stored when order_id is absent.
                        int order_id1 = 1111; // default when the item has no order_id
                        try {
                            order_id1 = jsonObject.getInt("order_id");
                        } catch (JSONException e) {
                            // optional field
                        }
                        String exercise_id = jsonObject.getString("exercise_id");
                        String target_set = null;
                        try {
                            target_set = (jsonObject.getString("target_set_nr"));
                        } catch (JSONException e) {
                            // optional field
                        }
                        String target_rep = null;
                        try {
                            target_rep = (jsonObject.getString("target_reps_nr"));
                        } catch (JSONException e) {
                            // optional field
                        }
                        int superSet = 0;
                        try {
                            superSet = jsonObject.getString("superset").equals("true") ? 1 : 0;
                        } catch (JSONException e) {
                            // optional field
                        }
                        // Server sends seconds; timed exercises carry "<break>4444<exercise timer>"
                        long lasBreakTimer = 0;
                        try {
                                // If last_breaktimer is missing, this throws before anything is
                                // set, so lasBreakTimer stays 0 and no timer is saved below.
                                Logging.debug("FP_TEST", "Got LB from server  " + jsonObject.getInt("last_breaktimer"));
                                long lastBreaktimerSeconds = jsonObject.getLong("last_breaktimer");
                                String lastBreakTimerText = String.valueOf(lastBreaktimerSeconds);
                                if (lastBreakTimerText.contains("4444")) {
                                    String exTimer = TimeBasedHelper.getExerciseTimer(lastBreakTimerText);
                                    String savedBreaktimerTemp = TimeBasedHelper.getLastBreakTimer(lastBreakTimerText);
                                    // Seconds become milliseconds plus one second. For example, 30
                                    // becomes 31000; if the helpers return "30" and "60", the
                                    // stored value is 31000444460.
                                    long savedBreaktimerMillis = Long.parseLong(savedBreaktimerTemp) * 1000L + 1000L;
                                    lasBreakTimer = Long.parseLong(savedBreaktimerMillis + "4444" + exTimer);
                                } else {
                                    lasBreakTimer = lastBreaktimerSeconds * 1000L + 1000L;
                                }
                                Logging.debug("FP_TEST", "Putting value in DB: " + lasBreakTimer);
                        } catch (JSONException e) {
                            // no break timer stored for this item
                        }

                        // The exercise is looked up by its UUID. With no match, the item is stored
                        // with an empty muscle group and exercise id 0.
                        check = myDBAdapter.getExerciseRowWithUUID(exercise_id);
                        String muscleGroup = "";
                        long exerciseId = 0L;
                        if (check.moveToFirst()) {
                            muscleGroup = check.getString(3);
                            exerciseId = check.getLong(1);
                        }

                        long workoutRowId = myDBAdapter.insertWorkoutRowFromExercises(workout_item_id, name, muscleGroup, exerciseId, target_set, target_rep, order_id1, superSet, server_updated_at, false);
                        // A timer is saved only when the server sent one, keyed by the new workout
                        // row's id.
                        if(lasBreakTimer > 0)
                            myDBAdapter.saveLastBreakTimer(workoutRowId, lasBreakTimer, "", false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // One cursor per item is closed after that item, whether or not parsing
                    // failed.
                    if(check != null) check.close();
                }
            }
        }
    }



    /**
     * Adds one history entry for a synced log, skipping duplicates already in listItems.
     */
    public void addLogToSort(ArrayList<ListViewItem> listItems, String date, String exerciseName, String workoutName
            , String updatedAt, int setNr, String uuid, String workout_ids, String exercise_ids) {


        // skip when no counter is stored for the current user
        if(prefs.getInt(prefs.getString("USER_LOGIN", "") + "_USER_COUNTER", 0) == 0)
            return;

        // An entry is added only if a journal log matches this workout, exercise and set_nr.
        Cursor colJournalResults = myDBAdapter.getJournalRowsLogs();
        colJournalResults.moveToFirst();

        boolean storable = false;
        while (colJournalResults.isAfterLast() == false) {

            try {
                JSONObject jsonJourLog = new JSONObject(colJournalResults.getString(2));
                if(((JSONObject)jsonJourLog.get("object")).getString("workout_id").equals(workout_ids) &&
                        ((JSONObject)jsonJourLog.get("object")).getString("exercise_id").equals(exercise_ids) &&
                        setNr == ((JSONObject)jsonJourLog.get("object")).getInt("set_nr")) {
                    storable = true;
                }
            } catch (JSONException e) {
                Logging.debug("FP_SYNC", "Failed to parse the journal object in logs sorting");
            }

            colJournalResults.moveToNext();
        }

        if(!storable) {
            return;
        }

        Cursor curLogs;
        try {
            // A StringIndexOutOfBoundsException from the query means there is nothing to add.
            curLogs = myDBAdapter.getAllLogsRowsForSetCheck(date, exerciseName, workoutName, setNr, uuid);
        } catch(java.lang.StringIndexOutOfBoundsException e) {
            return;
        }

        // A query with no rows ends here.
        if(curLogs != null && !curLogs.moveToFirst())
            return;

        for(int i = 0; i < listItems.size(); i++) {
            // One entry per day, exercise and workout; both dates must have at least ten
            // characters for the yyyy-MM-dd part.
            if(date.substring(0, 10).equals(listItems.get(i).getDate().substring(0, 10))
                    && exerciseName.equals(listItems.get(i).getExerciseName())
                    && workoutName.equals(listItems.get(i).getWorkoutName()))

                return;
        }

        listItems.add(new ListViewItem(date, exerciseName, workoutName, updatedAt));
    }


    /**
     * Resolves a set_nr clash between an incoming server log and local journal logs for the same
     * workout and exercise, and returns the set_nr to use.
     */
    public int manageLogsOrder(int nr, JSONObject jsonObject, Date serverDateObj, SimpleDateFormat sdf) {

        //Get your journal content
        Cursor cursor = myDBAdapter.getJournal();

        //open JSONObject
        String exId = "";
        String wId = "";
        try {
            exId = jsonObject.getString("exercise_id");
            wId = jsonObject.getString("workout_id");
        } catch(JSONException js) {
            Logging.debug("FP_SYNC", "Could not get server exUUID or woUUID");
        }

        //-> move journal to first
        cursor.moveToFirst();
        // Starts at the server's set_nr and only grows; the final value is the set_nr the server
        // log should be stored with.
        int conflict_set_nr = nr;

        String jourExId = "";
        String jourWoId = "";
        String local_updated_at = "";
        JSONObject journalRow = null;
        //find a log whose nr is like this one: loop through journal
        while(cursor.isAfterLast() == false) {
            try {
                JSONObject journalEntry = new JSONObject(cursor.getString(2));
                // Only journal rows of type log take part in the set_nr check.
                if(!journalEntry.getString("type").equals("log")) {
                    cursor.moveToNext();
                    continue;
                }

                journalRow = journalEntry.getJSONObject("object");
                jourExId = journalRow.getString("exercise_id");

                jourWoId = journalRow.getString("workout_id");
                local_updated_at = journalRow.getString("updated_at");
            } catch(JSONException e) {
                Logging.debug("FP_SYNC", "Could not get journal json string value");
            }

            if(jourExId.equals(exId) && jourWoId.equals(wId)) {
                try {
                    if(conflict_set_nr == journalRow.getInt("set_nr")) {
                        Logging.debug("FP_SYNC", "Found log with the same set_nr. Resolving conflict for nr " + nr);

                        Date journalLocUpdDate = null;
                        try {
                            journalLocUpdDate = sdf.parse(local_updated_at);
                        } catch (ParseException e) {
                            e.printStackTrace();
                            Logging.debug("FP_SYNC", "getting updated_at at server-local date comparsion found no value");
                        }
                        Logging.debug("FP_SYNC", "Server date: " + sdf.format(serverDateObj));
                        Logging.debug("FP_SYNC", "Local date: " + sdf.format(journalLocUpdDate));
                        //local time < server time
                        if(journalLocUpdDate.compareTo(serverDateObj) < 0) {
                            Logging.debug("FP_SYNC", "Log order algorithm discovered that local data is older. Server data is being formatted accordingly");
                            int resolved_set_nr = conflict_set_nr + 1;
                            Logging.debug("FP_SYNC", "Conflict set_nr: " + conflict_set_nr + " , Resolved set_nr: " + resolved_set_nr);
                            try {
                                jsonObject.put("set_nr", resolved_set_nr);
                                JSONObject jsonSet = new JSONObject();
                                jsonSet.put("type", "log");
                                jsonSet.put("object", jsonObject);
                                // The journal row is keyed by the server log's id.
                                myDBAdapter.insertJournalRow(jsonSet.toString(), jsonObject.getString("id"));
                                Logging.debug("SYNc_LOG_ORDER", jsonSet.toString());
                            } catch (JSONException e) {

                            }
                            // Later journal logs are compared against the bumped number, so a
                            // local log already at 4 is checked next.
                            conflict_set_nr = resolved_set_nr;
                        } else {
                            // Server log is older, so it keeps nr, and every local log of the same
                            // workout and exercise at or above it moves up one. For example, with
                            // nr 3, local logs 3 and 4 become 4 and 5.
                            Logging.debug("FP_SYNC", "Log order algorithm discovered that server data is older. Local data is being formatted accordingly");
                            // The shared cursor is rewound and run to its end here, so the outer
                            // scan stops once this branch has shifted the local logs.
                            cursor.moveToFirst();
                            while (cursor.isAfterLast() == false) {
                                try {
                                    JSONObject jsonObject1 = new JSONObject(cursor.getString(2));
                                    JSONObject objUpdated = jsonObject1.getJSONObject("object");
                                    if (!jsonObject1.getString("type").equals("log")) {
                                        cursor.moveToNext();
                                        continue;
                                    }
                                    if(!objUpdated.getString("workout_id").equals(jourWoId)) {
                                        cursor.moveToNext();
                                        continue;
                                    }
                                    if(objUpdated.getString("exercise_id").equals(jourExId) &&
                                            objUpdated.getInt("set_nr") >= conflict_set_nr) {
                                        Logging.debug("FP_SYNC", "Log with the set_nr " + objUpdated.getInt("set_nr") + " has been incremented to " + (objUpdated.getInt("set_nr") + 1));
                                        objUpdated.put("set_nr", objUpdated.getInt("set_nr") + 1);
                                        jsonObject1.put("object", objUpdated);
                                        // Column 3 holds the row UUID, which keys both the journal
                                        // update and the stored log order.
                                        myDBAdapter.updateJournalRowWithUUID(cursor.getString(3), jsonObject1.toString());
                                        myDBAdapter.updateLogOrderWitUUID(cursor.getString(3), objUpdated.getInt("set_nr"));
                                    }
                                } catch (JSONException e) {
                                    // stop shifting at the first unreadable journal row
                                    break;
                                }
                                cursor.moveToNext();
                            }
                        }
                    }
                } catch (JSONException e) {
                    // journal log without a readable set_nr: skip it
                }
            }
            cursor.moveToNext();
        }
        Logging.debug("FP_SYNC", "Returning log set_nr: " + conflict_set_nr);
        return conflict_set_nr;
    }

    public void manageLogsRow(StringBuilder builder, boolean update, JSONObject rowObject, String updatedAt, String deletedAt, String uuid, Date date, ArrayList /*ListViewItem*/list) {

        final String LOG_TAG = "LOG_SYNC";
        SimpleDateFormat sql_dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

        int set_nr = 0;
        String reps = "0";
        String weight = "0";
        float calories = 0;
        long time = 0;
        long exerciseUpdateId = 0;
        String date_pulled = "";
        String exercise_id = "";
        String workout_id = "";
        String notes = "";
        int superset = 0;
        String exercise = "";
        String workoutName = "";
        String category = "";
        if (update) {
            Cursor cursor = myDBAdapter.getLogsRowWithUUID(uuid);
            long row_id = 0;
            int exerciseId = 0;
            long updateExerciseId = 0;
            if (cursor.moveToFirst()) {
                row_id = cursor.getLong(1);
                exercise = cursor.getString(3);
                workoutName = cursor.getString(4);
                exerciseId = cursor.getInt(9);
                updateExerciseId = cursor.getLong(11);
            }
            Logging.debug("LOG_DELETE", "Deleting with deleted_at: " + deletedAt);
            if (deletedAt != null) {
                myDBAdapter.deleteLogsRow(row_id, exercise, workoutName, null, uuid, false);
                return;
            }

            // A missing set number skips the remaining identifying fields
            try {
                set_nr = rowObject.getInt("set_nr");
                reps = rowObject.getString("reps");
                String date_pulled_server = rowObject.getString("date");
                SimpleDateFormat year_format = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss.sss", Locale.getDefault());

                Date date_date = null;
                try {
                    date_date = sql_dateFormat.parse(date_pulled_server);
                } catch (ParseException error) {}
                date_pulled = year_format.format(date_date);

                exercise_id = rowObject.getString("exercise_id");
                workout_id = rowObject.getString("workout_id");
            } catch (JSONException error) {}

            try {
                weight = rowObject.getString("weight");
            } catch (JSONException error) {}
            try {
                calories = Float.valueOf(rowObject.get("calories").toString());
            } catch (JSONException error) {}
            try {
                superset = (rowObject.getString("superset").equals("true")) ? 1 : 0;
            } catch (JSONException error) {}

            try {
                String time_string = rowObject.getString("time");
                SimpleDateFormat format_time = new SimpleDateFormat("HH:mm:ss");
                format_time.setTimeZone(TimeZone.getTimeZone("GMT"));
                time = 0;
                try {
                    time = format_time.parse(time_string).getTime();
                } catch (ParseException error) {}
            } catch (JSONException error) {}

            try {
                notes = rowObject.getString("notes");
            } catch (JSONException error) {}


            Cursor e_cursor = myDBAdapter.getExerciseRowsWithName(exercise.replaceAll("'", "''"));
            if (e_cursor.moveToFirst()) category = e_cursor.getString(3);
            if (e_cursor != null) e_cursor.close();


            addLogToSort(list, date_pulled, exercise, workoutName, updatedAt, set_nr, uuid, workout_id, exercise_id);
            myDBAdapter.updateLogsRowCardio(row_id, exercise, workoutName, set_nr, Float.valueOf(weight), Float.valueOf(reps), notes, category, exerciseId, updateExerciseId,
                    time, calories, date_pulled, superset, exercise_id, uuid, updatedAt, false);

            if (cursor != null) cursor.close();

        } else {

            // A missing set number skips the remaining identifying fields
            try {
                set_nr = rowObject.getInt("set_nr");
                reps = rowObject.getString("reps");
                String date_pulled_server = rowObject.getString("date");
                SimpleDateFormat year_format = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss.sss", Locale.getDefault());

                Date date_date = null;
                try {
                    date_date = sql_dateFormat.parse(date_pulled_server);
                } catch (ParseException error) {}
                date_pulled = year_format.format(date_date);

                exercise_id = rowObject.getString("exercise_id");
                workout_id = rowObject.getString("workout_id");
            } catch (JSONException error) {}

            try {
                weight = rowObject.getString("weight");
            } catch (JSONException error) {}
            try {
                calories = Float.valueOf(rowObject.get("calories").toString());
            } catch (JSONException error) {}
            try {
                superset = (rowObject.getString("superset").equals("true")) ? 1 : 0;
            } catch (JSONException error) {}

            try {
                String time_string = rowObject.getString("time");
                SimpleDateFormat format_time = new SimpleDateFormat("HH:mm:ss");
                format_time.setTimeZone(TimeZone.getTimeZone("GMT"));
                time = 0;
                try {
                    time = format_time.parse(time_string).getTime();
                } catch (ParseException error) {}
            } catch (JSONException error) {}

            try {
                notes = rowObject.getString("notes");
            } catch (JSONException error) {}

            long exerciseId = 0;
            String workout = "workoutThatWillNotAppearInLogs";


            Cursor w_cursor = myDBAdapter.getWorkoutRowWithUUID(workout_id);
            if (w_cursor.moveToFirst()) {
                workout = w_cursor.getString(2);
            }

            Cursor e_cursor = myDBAdapter.getExerciseRowWithUUID(exercise_id);
            if (e_cursor.moveToFirst()) {
                Logging.debug(LOG_TAG, "Getting wo ex  with uuid: " + exercise_id);
                exerciseId = e_cursor.getLong(1);
                exercise = e_cursor.getString(2);
                category = e_cursor.getString(3);
                exerciseUpdateId = e_cursor.getInt(10);
            }


            addLogToSort(list, date_pulled, exercise, workout, updatedAt, set_nr, uuid, workout_id, exercise_id);
            float weight_value = Float.valueOf(weight);
            float reps_value = Float.valueOf(reps);
            myDBAdapter.buildLogInsertSql(builder, date_pulled, exercise.replaceAll("'", "''"), workout.replaceAll("'", "''"), set_nr, weight.replaceAll("'", "''"), reps.replaceAll("'", "''"), notes.replaceAll("'", "''"), category.replaceAll("'", "''"), exerciseId, exerciseUpdateId, calories, time, superset, uuid.replaceAll("'", "''"), updatedAt.replaceAll("'", "''"));
            myDBAdapter.insertSyncLogWear(date_pulled, exercise, workout, set_nr, weight_value, reps_value, notes, category, 0, exerciseUpdateId, calories, time, (superset == 1), exercise_id, uuid, updatedAt, false);


            if (w_cursor != null) w_cursor.close();
            if (e_cursor != null) e_cursor.close();

        }
    }

    public void manageTrackerRow(StringBuilder builder, boolean update, String uuid, long rowId, String type, float value, Date date, String updatedAt, String deletedAt) {

        float height = 0;
        float weight = 0;
        float neck = 0;
        float chest = 0;
        float waist = 0;
        float biceps_left = 0;
        float biceps_right = 0;
        float thighs_left = 0;
        float thighs_right = 0;
        float calves_left = 0;
        float calves_right = 0;
        float hips = 0;
        float bmi = 0;
        float body_fat = 0;
        float lbm = 0;

        if (type.equals("height"))
            height = value;
        else if (type.equals("weight")) {
            weight = value;
            Logging.debug("SET:SYNC","weight with value "+value);
            editor.putFloat("LAST_WEIGHT",weight);
            editor.commit();
            Logging.debug("SET:SYNC","last weight in prefs: "+prefs.getFloat("LAST_WEIGHT",0));
        }
        else if (type.equals("neck"))
            neck = value;
        else if (type.equals("chest"))
            chest = value;
        else if (type.equals("waist"))
            waist = value;
        else if (type.equals("biceps_left"))
            biceps_left = value;
        else if (type.equals("biceps_right"))
            biceps_right = value;
        else if (type.equals("thighs_left"))
            thighs_left = value;
        else if (type.equals("thighs_right"))
            thighs_right = value;
        else if (type.equals("calves_left"))
            calves_left = value;
        else if (type.equals("calves_right"))
            calves_right = value;
        else if (type.equals("hips"))
            hips = value;
        else if (type.equals("bmi"))
            bmi = value;
        else if (type.equals("body_fat"))
            body_fat = value;
        else if (type.equals("lbm"))
            lbm = value;


        DateFormat df = new DateFormat();
        String date_string = "" + df.format("yyyy-MM-dd-hh:mm:ss.sss", date);


        if (update) {
            Logging.debug("FP_SYNC", "Managing tracker row, update");
            if (deletedAt != null) {
                myDBAdapter.deleteTrackerRow(rowId, type, value, date_string, uuid, deletedAt, false);
                return;
            }
            myDBAdapter.updateTrackerRow(rowId, date_string, "", height, weight, neck, chest,
                    waist, biceps_left, biceps_right, thighs_left, thighs_right, calves_left, calves_right,
                    hips, bmi, body_fat, lbm, updatedAt, deletedAt);
        } else {
            Logging.debug("FP_SYNC", "Managing tracker row, insert");
            if (type.equals("weight")) {
                editor.putFloat("LAST_WEIGHT", weight);
                editor.commit();
            }
            myDBAdapter.buildTrackerInsertSql(builder, uuid.replaceAll("'", "''"), updatedAt.replaceAll("'", "''"), date_string, height, weight, neck, chest,
                    waist, biceps_left, biceps_right, thighs_left, thighs_right, calves_left, calves_right,
                    hips, bmi, body_fat, lbm);
        }
    }

    public void manageUser(JSONObject user_object, String user_updated_at) {

        String user_locale = "";
        String user_gender = "";

        try {
            user_locale = user_object.getString("locale");

            if (!user_locale.equals(LocaleHelper.getLanguage(this))){
                Logging.debug("TEST","Locale has changed, will restart after sync");
                LocaleHelper.setLocale(this, user_locale);
                editor.putBoolean("RESTART_APP",true);
                editor.putBoolean("CHANGE_LANGUAGE",true);
                editor.commit();
            }


        } catch (JSONException error) {
            error.printStackTrace();
        }

        try {
            JSONObject units_object = user_object.getJSONObject("measurement_units");

            String monday_first = user_object.getString("first_weekday");
            if (monday_first.equals("true")) {
                editor.putBoolean("MONDAY_FIRST", true);
            } else {
                editor.putBoolean("MONDAY_FIRST", false);
            }

            String count_calories = user_object.getString("calories");
            if (count_calories.equals("true")) {
                editor.putBoolean("COUNT_CALORIES", true);
            } else {
                editor.putBoolean("COUNT_CALORIES", false);
            }

            String workout_old_logs = user_object.getString("previous_logs");
            if (workout_old_logs.equals("true")) {
                editor.putBoolean("WORKOUT_OLD_LOGS", true);
            } else {
                editor.putBoolean("WORKOUT_OLD_LOGS", false);
            }

            Logging.debug("SYNC","Count calories server: "+user_object.getString("calories"));
            Logging.debug("Sync","Count calories local after pull"+prefs.getBoolean("COUNT_CALORIES",false));

            if (units_object.getString("calories").equals("kcal")) {
                editor.putBoolean("UNITS_CALORIES_KKAL", true);
            } else {
                editor.putBoolean("UNITS_CALORIES_KKAL", false);
            }
            if (units_object.getString("distance").equals("km")) {
                editor.putBoolean("UNITS_DISTANCE_KM", true);
            } else {
                editor.putBoolean("UNITS_DISTANCE_KM", false);
            }
            if (units_object.getString("height").equals("cm")) {
                editor.putBoolean("UNITS_HEIGHT_CM", true);
            } else {
                editor.putBoolean("UNITS_HEIGHT_CM", false);
            }
            if (units_object.getString("weight").equals("kg")) {
                editor.putBoolean("UNITS_WEIGHT_KG", true);
                editor.putBoolean("UNITS_WEIGHT_ST", false);
                editor.putBoolean("UNITS_WEIGHT_LB", false);
            } else if (units_object.getString("weight").equals("st")) {
                editor.putBoolean("UNITS_WEIGHT_KG", false);
                editor.putBoolean("UNITS_WEIGHT_ST", true);
                editor.putBoolean("UNITS_WEIGHT_LB", false);
            } else if (units_object.getString("weight").equals("lbs")) {
                editor.putBoolean("UNITS_WEIGHT_KG", false);
                editor.putBoolean("UNITS_WEIGHT_ST", false);
                editor.putBoolean("UNITS_WEIGHT_LB", true);
            }

            editor.putString("SETTINGS_UPDATED_AT", user_updated_at);
            editor.commit();

        } catch (JSONException error) {
            Logging.debug("SYNC_ERROR", "Error getting measurement units");
            error.printStackTrace();
        }

        String user_firstname = "";
        try {
            user_firstname = user_object.getString("firstname");
        } catch (JSONException error) {}
        String user_lastname = "";
        try {
            user_lastname = user_object.getString("lastname");
        } catch (JSONException error) {}
        String user_birthday = "";
        try {
            user_birthday = user_object.getString("birthday");
        } catch (JSONException error) {
            Logging.debug("biRTHDAY", "Excptn");
        }
        String user_avatar = "";
        try {
            user_avatar = user_object.getString("avatar");
        } catch (JSONException error) {}

        try {
            user_gender = user_object.getString("gender");
        } catch (JSONException error) {}


        editor.putString(prefs.getString("USER_LOGIN","") + "_USER_FIRST_NAME", user_firstname);
        editor.putString(prefs.getString("USER_LOGIN","") + "_USER_LAST_NAME", user_lastname);
        editor.putString(prefs.getString("USER_LOGIN","") + "_USER_GENDER", user_gender);
        editor.putString(prefs.getString("USER_LOGIN","") + "_USER_BIRTHDAY", user_birthday);
        editor.putString(prefs.getString("USER_LOGIN","") + "_USER_AVATAR", user_avatar);
        editor.commit();

        WearCommunicationHelper.getInstance(this).sendSettings();

    }

    public void syncTrialRemoval(JSONObject trialObject)
    {
        JSONObject journalObject = new JSONObject();
        try {
            trialObject.put("deleted_at",syncDateFormat.format(new Date()));
            journalObject.put("type","subscription");
            journalObject.put("object",trialObject);
            myDBAdapter.insertJournalRow(journalObject.toString(),trialObject.getString("id"));
        } catch (JSONException e) {
            Logging.debug("FP_SYNC","Failed to compile the premium trial deletion object");
            e.printStackTrace();
        }
    }

    private boolean manageSubscription(JSONObject subObject, SimpleDateFormat simpleDateFormat) {
        try {
            String valid_until = subObject.getString("valid_until");
            String purchased_at = subObject.getString("purchased_at");
            Date validUntilDate = simpleDateFormat.parse(valid_until);
            Date purchasedDate = simpleDateFormat.parse(simpleDateFormat.format(new Date()));
            if (purchasedDate.compareTo(validUntilDate) >= 0) {
                // sub invalid
                Logging.debug("FP_SUB_SYNC", "Sub object valid_until is less than today");
                return false;
            }
            else {
                if (Preferences.getString("ORIGINAL_JSON").equals("")) {
                    Logging.debug("FP_SUB_SYNC", "Local Original JSON is: " + prefs.getString("ORIGINAL_JSON", ""));
                    Logging.debug("FP_SUB_SYNC", "For sub: " + subObject.toString());

                    String phoneType = "";
                    try {
                        JSONObject appObject = new JSONObject(Preferences.getString("CHECK_APPLICATION_INFO", ""));
                        phoneType = appObject.getJSONObject("object").getJSONObject("device_info").getString("name");
                    } catch (JSONException e) {
                        Logging.debug("FP_SYNC", "Unable to parse app object in subscription handling");
                    }

                    if (subObject.getString("type").equals("premium_trial")) {
                        if (phoneType.contains("iPhone") ||
                                phoneType.contains("iPad") ||
                                phoneType.equals("Simulator")) {
                            Logging.debug("TEST", "Premium trial originating from iOS or web or Simulator found. Preventing sync.");
                            Preferences.putBoolean("SHOW_SUB_PROMO", false);
                            return false;
                        }
                    }
                    Logging.debug("FP_SUB_SYNC", "No active Sub detected. Creating sub from server active sub object");
                    Preferences.putString("SUBSCRIPTION_VALID_UNTIL", encodePassword(valid_until));
                    Preferences.putString("SUBSCRIPTION_PURCHASED_AT", encodePassword(purchased_at));
                    Preferences.putString("SUB_ORIGIN", subObject.getString("platform_source"));
                    Preferences.putString("ORIGINAL_JSON", encodePassword("abc"));
                    if (subObject.getString("type").equals("premium_trial")) {
                        Preferences.putString("SUBSCRIPTION_TYPE", encodePassword("Premium Trial"));
                    }
                    else {
                        Preferences.putString("SUBSCRIPTION_TYPE", encodePassword("Premium"));
                    }

                    if (!subObject.getString("type").equals("premium_trial")) {
                        GeneratorMath math = new GeneratorMath(this);
                        math.calculateStateAndNextDate();
                    }
                    return true;
                }
                else {
                    if (subObject.getString("type").equals("premium_trial") &&
                            (decodePassword(Preferences.getString("SUBSCRIPTION_TYPE")).equals("Premium"))) {
                        Logging.debug("FP_SUB_SYNC", "Received a trial object, but already have a normal premium.");
                        // we already have a subscription locally. The new subscription is a trial.
                        removeServerSubscription(subObject);
                        return true;
                    }
                    else if (subObject.getString("type").equals("premium") &&
                            (decodePassword(Preferences.getString("SUBSCRIPTION_TYPE")).equals("Premium Trial"))) {
                        Logging.debug("FP_SUB_SYNC", "Received a premium object, but already have a trial premium.");
                        // we already have a trial sub locally. The new subscription is a full premium. replace the trial
                        replaceLocalSubscription(valid_until, "Premium", purchased_at, subObject.getString("platform_source"));
                        return true;
                    }
                    else if (subObject.getString("type").equals("premium") &&
                            (decodePassword(Preferences.getString("SUBSCRIPTION_TYPE")).equals("Premium"))) {
                        Logging.debug("FP_SUB_SYNC", "Received a premium object, but already have premium.");
                        // we already have a full sub locally. The new subscription is also a full. Check the validity date
                        String localSubValidUntilEncoded = Preferences.getString("SUBSCRIPTION_VALID_UNTIL");
                        String localSubValidUntil1 = decodePassword(localSubValidUntilEncoded);
                        Date localValidDate1 = simpleDateFormat.parse(localSubValidUntil1);
                        if (localValidDate1.compareTo(validUntilDate) > 0) {
                            // local sub has a better date. Keep local. Remove server sub
                            removeServerSubscription(subObject);
                        }
                        else if (localValidDate1.compareTo(validUntilDate) < 0) {
                            // local sub has a worst date. Keep server. Remove local
                            replaceLocalSubscription(valid_until, "Premium", purchased_at, subObject.getString("platform_source"));
                        }
                        return true;
                    }
                    else if (subObject.getString("type").equals("premium_trial") &&
                            (decodePassword(Preferences.getString("SUBSCRIPTION_TYPE")).equals("Premium Trial"))) {
                        Logging.debug("FP_SUB_SYNC", "Received a trial object, but already have a trial premium.");
                        // we already have a trial sub locally. The new subscription is also a trial. Check the validity date
                        String localSubValidUntilEncoded = Preferences.getString("SUBSCRIPTION_VALID_UNTIL");
                        String localSubValidUntil1 = decodePassword(localSubValidUntilEncoded);
                        Date localValidDate1 = simpleDateFormat.parse(localSubValidUntil1);
                        if (localValidDate1.compareTo(validUntilDate) > 0) {
                            // local sub has a better date. Keep local. Remove server sub
                            removeServerSubscription(subObject);
                            return true;
                        }
                        else if (localValidDate1.compareTo(validUntilDate) < 0) {
                            // local sub has a worst date. Keep server. Remove local
                            replaceLocalSubscription(valid_until, "Premium Trial", purchased_at, subObject.getString("platform_source"));
                            return true;
                        }

                    }

                    return true;
                }
            }
        } catch (JSONException e) {
            Logging.debug("FP_SUB_SYNC", "Json error managing the subscription object");
            e.printStackTrace();
        } catch (ParseException e) {
            Logging.debug("FP_SUB_SYNC", "Error parsing the sub date");
        }
        return false;
    }

    private void removeServerSubscription(JSONObject subObject) {

        syncTrialRemoval(subObject);

        String orderId = "";
        try {
            JSONObject origJSONDecoded = new JSONObject((decodePassword((Preferences.getString("ORIGINAL_JSON")))));
            orderId = origJSONDecoded.getString("orderId");
        } catch (JSONException ignored) {
        }
        String today = syncDateFormat.format(new Date());


        String purchaseDate = today;
        if (!decodePassword(Preferences.getString("SUBSCRIPTION_PURCHASED_AT"))
                .equals(""))
            purchaseDate = decodePassword(Preferences.getString("SUBSCRIPTION_PURCHASED_AT"));

        String subId = orderId;
        if (orderId.equals("")) {
            subId = UUID.randomUUID().toString().replaceAll("-", "");
        }

        mSubHelper.syncSubscriptionObject(subId, decodePassword(Preferences.getString("SUBSCRIPTION_VALID_UNTIL")), purchaseDate);
    }

    private void replaceLocalSubscription(String valid_until, String type, String purchased_at, String platform_source) {
        Preferences.putString("SUBSCRIPTION_VALID_UNTIL", encodePassword(valid_until));
        Preferences.putString("SUBSCRIPTION_PURCHASED_AT", encodePassword(purchased_at));
        Preferences.putString("ORIGINAL_JSON", encodePassword("abcd"));
        Preferences.putString("SUBSCRIPTION_TYPE", encodePassword(type));
        Preferences.putString("SUB_ORIGIN", platform_source);

        // recalculate the stats
        GeneratorMath algorithm = new GeneratorMath(this);
        algorithm.calculateStateAndNextDate();
    }
    private void manageSocial(JSONObject content, String type) {

        String pending_requests = Preferences.getString("USER_LOGIN") +
                "_" + "PENDING_FRIENDS_REQUESTS";
        String pending_messages = Preferences.getString("USER_LOGIN") +
                "_" + "PENDING_FRIENDS_MESSAGES";
        String friends_list = Preferences.getString("USER_LOGIN") +
                "_" + "FRIENDS_LIST";

        String deleted = "";
        try {
            deleted = content.getString("deleted_at");
        }
        catch (JSONException ignored) { }

        try {
            if (!deleted.equals("")) {
                // message has been deleted, so remove it from our local cache.
                JSONArray pending_messages_array = new JSONArray(Preferences.getString(pending_messages, new JSONArray().toString()));
                JSONArray new_pending_messages = new JSONArray();
                // re-create the array list without getting this item
                for (int k = 0; k < pending_messages_array.length(); k++) {
                    JSONObject current = ((JSONObject) pending_messages_array.get(k));
                    if (current.getString("id").equals(content.getString("id"))) {
                        continue;
                    }
                    else {
                        new_pending_messages.put(current);
                    }
                }
                Preferences.putString(pending_messages, new_pending_messages.toString());

                JSONArray friends_array = new JSONArray(Preferences.getString(friends_list, new JSONArray().toString()));
                JSONArray new_friends_array = new JSONArray();
                 // re-create the array list without getting this item

                for (int k = 0; k < friends_array.length(); k++) {
                    JSONObject current = ((JSONObject) friends_array.get(k));
                    if (current.getString("id").equals(content.getString("id"))) {
                        continue;
                    }
                    else {
                        new_friends_array.put(current);
                    }
                }

                Preferences.putString(friends_list, new_friends_array.toString());
            }
            else  {
                if (content.getString("type").equals("workout_share")) {
                    Preferences.putBoolean(Preferences.getString("USER_LOGIN") + "_HAS_SHARED_WORKOUT", true);
                }
                else {
                    if (type.equals("message")) {
                        Logging.debug("FP_SYNC", "Message in manage social");
                        String hasFriendRequestKey = Preferences.getString("USER_LOGIN") + "_HAS_FRIEND_REQUEST";
                        JSONArray friends_requests = new JSONArray(Preferences.getString(pending_requests, new JSONArray().toString()));
                        JSONArray new_friends_requests = new JSONArray();
                        String currentMessageToken = content.getString("token");

                        if (content.getString("type").equals("request_rejected")) {
                            for (int j = 0; j < friends_requests.length(); j++) {
                                // keep every request except the rejected one
                                String requestToken = ((JSONObject) friends_requests.get(j)).getString("token");
                                Log.e("TEST", requestToken);
                                Log.e("TEST", currentMessageToken);
                                if (!currentMessageToken.equals(requestToken)) {
                                    // if message doesn't match, it should be kept.
                                    Log.e("TEST", "Adding with token " + requestToken);
                                    new_friends_requests.put(friends_requests.get(j));
                                }
                            }
                            Preferences.putString(pending_requests, new_friends_requests.toString());
                        } else {
                            Preferences.putBoolean(hasFriendRequestKey, true);
                            String individualType = (content.getString("type").equals("trainer_request")) ? "trainer" : ((content.getString("type").equals("customer_request")) ? "customer" : "friend");

                            String name = "";
                            try {
                                name = content.getString("firstname");
                            } catch (JSONException ignored) {
                            }
                            try {
                                name += " " + content.getString("lastname");
                            } catch (JSONException ignored) {
                            }

                            String avatar = "";
                            try {
                                avatar = ((JSONObject) (content.get("from"))).getString("avatar");
                            } catch (JSONException ignored) {
                            }


                            JSONObject individualMessageJson = new JSONObject();
                            individualMessageJson.put("email", ((JSONObject) (content.get("from")))
                                    .getString("email"));
                            individualMessageJson.put("type", individualType);
                            individualMessageJson.put("status", "received");
                            individualMessageJson.put("id", content.getString("id"));
                            individualMessageJson.put("token", content.getString("token"));
                            if (!name.equals("")) {
                                individualMessageJson.put("name", name);
                            }
                            if (!avatar.equals("")) {
                                individualMessageJson.put("avatar", avatar);
                            }



                            friends_requests.put(individualMessageJson);
                            Preferences.putString(pending_messages, friends_requests.toString());
                        }
                    } else if (type.equals("relation")) {

                        // the request needs to be removed from pending requests
                        JSONArray requests = new JSONArray(Preferences.getString(pending_requests, new JSONArray().toString()));
                        JSONArray new_requests = new JSONArray();
                        for (int j = 0; j < requests.length(); j++) {
                            // keep every request that is not from this sender
                            JSONObject request = (JSONObject) requests.get(j);
                            if (!request.getString("email").equals(((JSONObject) (content.get("from")))
                                    .getString("email"))) {
                                // if message doesn't match, it should be kept.
                                new_requests.put(requests.get(j));
                            }
                        }
                        Preferences.putString(pending_requests, new_requests.toString());

                        JSONArray friends = new JSONArray(Preferences.getString(friends_list, new JSONArray().toString()));

                        String individualType = (content.getString("type").equals("trainer")) ?
                                "trainer" : (
                                (content.getString("type").equals("customer")) ?
                                        "customer" : "friend"
                        );

                        String name = "";
                        try {
                            name = ((JSONObject) (content.get("from"))).getString("first-name");
                        } catch (JSONException ignored) {
                        }
                        try {
                            name += " " + ((JSONObject) (content.get("from")))
                                    .getString("last-name");
                        } catch (JSONException ignored) {
                        }
                        String avatar = "";
                        try {
                            avatar = ((JSONObject) (content.get("from"))).getString("avatar");
                        } catch (JSONException ignored) {
                        }

                        JSONObject individualMessageJson = new JSONObject();
                        individualMessageJson.put("email", ((JSONObject) (content.get("from")))
                                .getString("email"));
                        individualMessageJson.put("type", individualType);
                        individualMessageJson.put("status", "complete");
                        individualMessageJson.put("id", content.getString("id"));
                        if (!name.equals("")) {
                            individualMessageJson.put("name", name);
                        }
                        if (!avatar.equals("")) {
                            individualMessageJson.put("avatar", avatar);
                        }

                        // replace the entry if we are already friends with this person,
                        // avoiding duplicated friends.
                        boolean notExist = true;
                        for (int i = 0; i < friends.length(); i++) {
                            if (((JSONObject) (friends.get(i)))
                                    .getString("email")
                                    .equals(((JSONObject) (content.get("from")))
                                            .getString("email"))) {
                                friends.put(i, individualMessageJson);
                                Preferences.putString(friends_list, friends.toString());
                                notExist = false;
                                break;
                            }
                        }
                        if (notExist) {
                            friends.put(individualMessageJson);
                            Preferences.putString(friends_list, friends.toString());
                        }
                    }
                }
            }
        }
        catch (JSONException err) {
            err.printStackTrace();
        }
    }

    private void executeSync(JSONObject jObject, SimpleDateFormat df, Cursor journalCursor, long nextExerciseId, final ArrayList syncedLogs) {
        StringBuilder sqlExerciseBuild = new StringBuilder();
        sqlExerciseBuild.append("INSERT INTO 'exercise' ('exercise_id', 'exercise_name', " +
                "'exercise_musclegroup', 'exercise_muscle', 'exercise_secondary_muscle', 'exercise_icon', " +
                "'exercise_image', 'exercise_has_third', 'exercise_description', 'exercise_uuid', " +
                "'exercise_updated_at') VALUES");
        StringBuilder sqlTrackerBuild = new StringBuilder();
        sqlTrackerBuild.append("INSERT INTO 'tracker' ('tracker_date', 'user_height', " +
                "'user_weight', 'user_neck', 'user_chest', 'user_waist', 'biceps_left', 'biceps_right', " +
                "'thights_left', 'thights_right', 'calves_left', 'calves_right', 'hips', 'bmi', " +
                "'body_fat', 'lbm', 'tracker_uuid', 'tracker_created_at', 'tracker_updated_at') VALUES");
        StringBuilder sqlLogsBuild = new StringBuilder();
        sqlLogsBuild.append("INSERT INTO 'logs' ('log_date', 'log_exercise_name', " +
                "'log_workout_name', 'set_nr', 'weight', 'reps', 'notes', " +
                "'log_exercise_musclegroup', 'log_exercise_id', 'log_update_exercise_id', 'log_calories'," +
                " 'log_workout_time', 'log_superset', 'log_uuid', 'log_created_at', " +
                "'log_updated_at') VALUES");
        StringBuilder algorithmCreatedExercises = new StringBuilder();
        long startPull = new Date().getTime();
        myDBAdapter.open();
        if (!prefs.getBoolean("REFRESH_STARTED", false)) {
            Logging.debug("FP_SYNC", "Didn't have to refresh");
            try {
                if (jObject != null) {
                    if (jObject.getString("status").equals("success")) {
                        String str = jObject.toString();
                        if (str.length() > 4000) {
                            Logging.debug("FP_SYNC", "s.length = " + str.length());
                            int maxLogSize = 4000;
                            for (int i = 0; i <= str.length() / maxLogSize; i++) {
                                int start = i * maxLogSize;
                                int end = (i + 1) * maxLogSize;
                                end = end > str.length() ? str.length() : end;
                                if (end >= str.length()) {
                                    Logging.debug("SYNC_PRINT", "chunk " + i + " of " + str.length() / maxLogSize +
                                            ":" + str.substring(start));
                                } else {
                                    Logging.debug("SYNC_PRINT", "chunk " + i + " of " + str.length() / maxLogSize +
                                            ":" + str.substring(start, end));
                                }
                            }
                        } else {
                            Logging.debug("SYNC_PRINT", jObject.toString());
                        }
                        JSONArray jArray = jObject.getJSONArray("objects");
                        int userServerCount = jObject.getInt("userServerCounter");
                        Logging.debug("FP_SYNC", "User counter from the server: " + userServerCount);
                        Cursor mCursor;
                        Logging.debug("FP_SYNC", "Starting going through server data");
                        boolean empty = journalCursor.moveToFirst() == false;
                        for (int i = 0; i < jArray.length(); i++) {
                            if (Preferences.getBoolean("LOGGED_IN")) {
                                Cursor journal = null;
                                try {
                                    JSONObject o = (JSONObject) jArray.get(i);
                                    JSONObject sObject = o.getJSONObject("object");
                                    Logging.debug("FP_TEST", "Printing sObject in no refresh part");
                                    Logging.debug("FP_SYNC", "Results count: " +
                                            jArray.length());
                                    Logging.debug("FP_SYNC", o.toString());
                                    String type = o.getString("type");
                                    if (type.equals("user")) {
                                        if (Preferences.getBoolean("REGISTERED")) {
                                            Logging.debug("FP_SYNC", "User is freshly registered and the user object from server should be ignored");
                                            Preferences.putBoolean("REGISTERED", false);
                                        } else {
                                            try {
                                                Date sDate = df.parse(sObject.getString("updated_at"));
                                                Date lastUserDate = df.parse(prefs.getString("SETTINGS_UPDATED_AT", "1970-01-01 00:00:00"));
                                                int status = sDate.compareTo(lastUserDate);
                                                if (status > 0) {
                                                    myDBAdapter.deleteJournalRowWithUUID(prefs.getString("SETTINGS_UUID", ""));
                                                    manageUser(sObject, sObject.getString("updated_at"));
                                                    if (Preferences.getBoolean("CHANGE_LANGUAGE", false)) {
                                                        return;
                                                    }
                                                    Preferences.putBoolean("REFRESH_UI", true);
                                                }
                                            } catch (ParseException e) {
                                                e.printStackTrace();
                                                Logging.debug("FP_SYNC", "getting server updated_at at a user server entry found no value");
                                            }
                                        }
                                    } else {
                                        if (type.equals("message") || type.equals("relation")) {
                                            manageSocial(sObject, type);
                                        }
                                        Preferences.putBoolean("REFRESH_UI", true);
                                        String sUuid = sObject.getString("id");
                                        Logging.debug("FP_SYNC", type+" in no refresh");
                                        if (empty) {
                                            Logging.debug("FP_SYNC", "Journal is empty in no_refresh, handling like 'no uuid match'");
                                            Date sDate = null;
                                            try {
                                                sDate = df.parse(sObject.getString("updated_at"));
                                            } catch (ParseException e) {
                                                e.printStackTrace();
                                                Logging.debug("FP_SYNC", "getting server updated_at at a tracker server entry found no value");
                                            }
                                            String sDeleted_at = null;
                                            try {
                                                sDeleted_at = sObject.getString("deleted_at");
                                            } catch (JSONException e) {
                                                Logging.debug("FP_SYNC", "No sDeleted_at found");
                                            }

                                            mCursor = null;
                                            if (type.equals("exercise")) {
                                                mCursor = myDBAdapter.getExerciseRowWithUUID(sUuid);
                                                String exercise_name = sObject.getString("name");
                                                String exercise_musclegroup = sObject.getString("muscle_group");
                                                String exercise_muscle = "";
                                                try {
                                                    exercise_muscle = sObject.getString("primary_muscle");
                                                } catch (JSONException e) {
                                                    Logging.debug("FP_SYNC", "No primary muscle found");
                                                    exercise_muscle = "muscle_muscleman";
                                                }
                                                String exercise_secondary_muscle = "muscle_muscleman";
                                                try {
                                                    exercise_secondary_muscle = sObject.getString("secondary_muscle");
                                                } catch (JSONException e) {
                                                    Logging.debug("FP_SYNC", "No secondary muscle found");
                                                }
                                                String exercise_image = getResources().getResourceEntryName(R.drawable.image_camera).substring("image_".length());
                                                try {
                                                    exercise_image = sObject.getString("image");
                                                } catch (JSONException e) {
                                                    Logging.debug("FP_SYNC", "no images");
                                                }
                                                String exercise_description = "";
                                                try {
                                                    exercise_description = sObject.getString("description");
                                                } catch (JSONException e) {
                                                    Logging.debug("FP_SYNC", "No description found");
                                                }
                                                if (mCursor.moveToFirst()) {
                                                    manageExerciseRow(sqlExerciseBuild, algorithmCreatedExercises, true, sUuid,
                                                            mCursor.getLong(1), exercise_name, exercise_musclegroup,
                                                            exercise_muscle, exercise_secondary_muscle, exercise_image,
                                                            exercise_description, df.format(sDate), sDeleted_at);
                                                } else {
                                                    if (sDeleted_at == null) {
                                                        manageExerciseRow(sqlExerciseBuild, algorithmCreatedExercises, false, sUuid, nextExerciseId,
                                                                exercise_name, exercise_musclegroup, exercise_muscle, exercise_secondary_muscle,
                                                                exercise_image, exercise_description, df.format(sDate), sDeleted_at);
                                                        nextExerciseId++;
                                                    }
                                                }
                                            } else if (type.equals("workout")) {
                                                mCursor = myDBAdapter.getWorkoutRowWithUUID(sUuid);
                                                if (mCursor.moveToFirst()) {
                                                    manageWorkoutRow(true, sObject, df.format(sDate), sDeleted_at, sUuid, jArray, null, o, i, sDate, false);
                                                } else {
                                                    if (sDeleted_at == null) {
                                                        manageWorkoutRow(false, sObject, df.format(sDate), sDeleted_at, sUuid, jArray, null, o, i, sDate, false);
                                                    }
                                                }
                                            } else if (type.equals("log")) {
                                                mCursor = myDBAdapter.getLogsRowWithUUID(sUuid);
                                                if (mCursor.moveToFirst()) {
                                                    manageLogsRow(sqlLogsBuild, true, sObject, df.format(sDate), sDeleted_at, sUuid, sDate, syncedLogs);
                                                } else {
                                                    if (sDeleted_at == null) {
                                                        manageLogsRow(sqlLogsBuild, false, sObject, df.format(sDate), sDeleted_at, sUuid, sDate, syncedLogs);
                                                    }
                                                }
                                            } else if (type.equals("tracking")) {
                                                Date dateTrackin = null;
                                                try {
                                                    dateTrackin = df.parse(sObject.getString("date"));
                                                } catch (ParseException e) {
                                                    e.printStackTrace();
                                                }
                                                String category = sObject.getString("category");
                                                float value = (float) sObject.getDouble("value");
                                                mCursor = myDBAdapter.getTrackerRowWithUUID(sUuid);
                                                if (mCursor.moveToFirst()) {
                                                    Long trackerLong = mCursor.getLong(1);
                                                    manageTrackerRow(sqlTrackerBuild, true, null, trackerLong,
                                                            category, value, dateTrackin, df.format(sDate), sDeleted_at);
                                                } else {
                                                    if (sDeleted_at == null) {
                                                        manageTrackerRow(sqlTrackerBuild, false, sUuid, 0, category,
                                                                value, dateTrackin, df.format(sDate), sDeleted_at);
                                                    }
                                                }
                                            }
                                            if (mCursor != null) {
                                                mCursor.close();
                                            }
                                        } else {
                                            Logging.debug("FP_SYNC", "passed empty journal clause");
                                            //checking for uuid match in journal
                                            journal = myDBAdapter.getJournalRow(sUuid);
                                            if (journal.moveToFirst()) {
                                                JSONObject jObjectJournal = new JSONObject(journal.getString(2));
                                                Logging.debug("FP_TEST", "UUID of journal and server entry match");
                                                String jDeleted_at = null;
                                                try {
                                                    jDeleted_at = jObjectJournal.getJSONObject("object").getString("deleted_at");
                                                } catch (JSONException e) {
                                                    Logging.debug("FP_SYNC", "No jDeleted_at found");
                                                }
                                                Logging.debug("FP_SYNC", "After getting jDeleted in no refresh");
                                                Date jDate = null;
                                                Date sDate = null;
                                                try {
                                                    jDate = df.parse(jObjectJournal.getJSONObject("object").getString("updated_at"));
                                                    //compare date of server and journal
                                                    sDate = df.parse(sObject.getString("updated_at"));
                                                } catch (ParseException e) {
                                                    e.printStackTrace();
                                                    Logging.debug("FP_SYNC", "getting updated_at at server-local date comparsion found no value");
                                                }
                                                String sDeleted_at = null;
                                                try {
                                                    sDeleted_at = sObject.getString("deleted_at");
                                                } catch (JSONException e) {
                                                    Logging.debug("FP_SYNC", "No sDeleted_at found");
                                                }
                                                if (jDeleted_at == null) {
                                                    // workouts and objects deleted on the server always take the server version
                                                    if (jDate.compareTo(sDate) > 0 && !type.equals("workout") && sDeleted_at == null) {
                                                        if (type.equals("exercise")) {
                                                            String exercise_name = sObject.getString("name");
                                                            nameAlgorithmExercises(exercise_name, nextExerciseId, jArray, jObjectJournal, df, sDate, sObject, o, sDeleted_at, i);
                                                        }
                                                        Logging.debug("FP_SYNC", "Local date is younger, keep and push the object");
                                                    } else {
                                                        Logging.debug("FP_SYNC", "Server date is younger, remove the object and update loacal db");
                                                        if (!type.equals("workout")) {
                                                            myDBAdapter.deleteJournalRow(journal.getLong(1));
                                                        }
                                                        mCursor = null;
                                                        if (type.equals("exercise")) {
                                                            mCursor = myDBAdapter.getExerciseRowWithUUID(sUuid);
                                                            String exercise_name = sObject.getString("name");
                                                            String exercise_musclegroup = sObject.getString("muscle_group");
                                                            String exercise_muscle = "";
                                                            try {
                                                                exercise_muscle = sObject.getString("primary_muscle");
                                                            } catch (JSONException e) {
                                                                Logging.debug("FP_SYNC", "No primary muscle found");
                                                                exercise_muscle = "muscle_muscleman";
                                                            }
                                                            String exercise_secondary_muscle = "muscle_muscleman";
                                                            try {
                                                                exercise_secondary_muscle = sObject.getString("secondary_muscle");
                                                            } catch (JSONException e) {
                                                                Logging.debug("FP_SYNC", "No secondary muscle found");
                                                            }
                                                            String exercise_image = getResources().getResourceEntryName(R.drawable.image_camera).substring("image_".length());
                                                            try {
                                                                exercise_image = sObject.getString("image");
                                                            } catch (JSONException e) {
                                                                Logging.debug("FP_SYNC", "no images");
                                                            }
                                                            String exercise_description = "";
                                                            try {
                                                                exercise_description = sObject.getString("description");
                                                            } catch (JSONException e) {
                                                                Logging.debug("FP_SYNC", "No description found");
                                                            }
                                                            exercise_name = nameAlgorithmExercises(exercise_name, nextExerciseId, jArray, jObjectJournal, df, sDate, sObject, o, sDeleted_at, i);
                                                            if (mCursor.moveToFirst()) {
                                                                manageExerciseRow(sqlExerciseBuild, algorithmCreatedExercises, true, sUuid,
                                                                        mCursor.getLong(1), exercise_name, exercise_musclegroup,
                                                                        exercise_muscle, exercise_secondary_muscle, exercise_image,
                                                                        exercise_description, df.format(sDate), sDeleted_at);
                                                            }
                                                        } else if (type.equals("workout")) {
                                                            mCursor = myDBAdapter.getWorkoutRowWithUUID(sUuid);
                                                            if (mCursor.moveToFirst()) {
                                                                manageWorkoutRow(true, sObject, df.format(sDate), sDeleted_at, sUuid, jArray, jObjectJournal, o, i, sDate, true);
                                                            } else {
                                                                manageWorkoutRow(false, sObject, df.format(sDate), sDeleted_at, sUuid, jArray, jObjectJournal, o, i, sDate, true);
                                                            }
                                                        } else if (type.equals("log")) {
                                                            mCursor = myDBAdapter.getLogsRowWithUUID(sUuid);
                                                            if (mCursor.moveToFirst()) {
                                                                manageLogsRow(sqlLogsBuild, true, sObject, df.format(sDate), sDeleted_at, sUuid, sDate, syncedLogs);
                                                            }
                                                        } else if (type.equals("tracking")) {
                                                            Date date_tracking = null;
                                                            try {
                                                                date_tracking = df.parse(sObject.getString("date"));
                                                            } catch (ParseException e) {
                                                                e.printStackTrace();
                                                            }
                                                            String category = sObject.getString("category");
                                                            float value = (float) sObject.getDouble("value");
                                                            mCursor = myDBAdapter.getTrackerRowWithUUID(sUuid);
                                                            if (mCursor.moveToFirst()) {
                                                                Long trackerLong = mCursor.getLong(1);
                                                                manageTrackerRow(sqlTrackerBuild, true, null, trackerLong, category,
                                                                        value, date_tracking, df.format(sDate), sDeleted_at);
                                                            }
                                                        }
                                                        if (mCursor != null) {
                                                            mCursor.close();
                                                        }
                                                    }
                                                }
                                            } else {
                                                Logging.debug("FP_TEST", "UUID of the server entry not in journal");
                                                Date sDate = null;
                                                try {
                                                    sDate = df.parse(sObject.getString("updated_at"));
                                                } catch (ParseException e) {
                                                    e.printStackTrace();
                                                    Logging.debug("FP_SYNC", "getting server updated_at at a tracker server entry found no value");
                                                }
                                                String sDeleted_at = null;
                                                try {
                                                    sDeleted_at = sObject.getString("deleted_at");
                                                } catch (JSONException e) {
                                                    Logging.debug("FP_SYNC", "No sDeleted_at found");
                                                }

                                                mCursor = null;
                                                if (type.equals("exercise")) {
                                                    mCursor = myDBAdapter.getExerciseRowWithUUID(sUuid);
                                                    String exercise_name = sObject.getString("name");
                                                    String exercise_musclegroup = sObject.getString("muscle_group");
                                                    String exercise_muscle = "";
                                                    try {
                                                        exercise_muscle = sObject.getString("primary_muscle");
                                                    } catch (JSONException e) {
                                                        Logging.debug("FP_SYNC", "No primary muscle found");
                                                        exercise_muscle = "muscle_muscleman";
                                                    }
                                                    String exercise_secondary_muscle = "muscle_muscleman";
                                                    try {
                                                        exercise_secondary_muscle = sObject.getString("secondary_muscle");
                                                    } catch (JSONException e) {
                                                        Logging.debug("FP_SYNC", "No secondary muscle found");
                                                    }
                                                    String exercise_image = getResources().getResourceEntryName(R.drawable.image_camera).substring("image_".length());
                                                    try {
                                                        exercise_image = sObject.getString("image");
                                                    } catch (JSONException e) {
                                                        Logging.debug("FP_SYNC", "no images");
                                                    }
                                                    String exercise_description = "";
                                                    try {
                                                        exercise_description = sObject.getString("description");
                                                    } catch (JSONException e) {
                                                        Logging.debug("FP_SYNC", "No description found");
                                                    }
                                                    exercise_name = nameAlgorithmExercises(exercise_name, nextExerciseId, jArray, null, df, sDate, sObject, o, sDeleted_at, i);
                                                    if (mCursor.moveToFirst()) {
                                                        manageExerciseRow(sqlExerciseBuild, algorithmCreatedExercises, true, sUuid,
                                                                mCursor.getLong(1), exercise_name, exercise_musclegroup,
                                                                exercise_muscle, exercise_secondary_muscle, exercise_image,
                                                                exercise_description, df.format(sDate), sDeleted_at);
                                                    } else {
                                                        if (sDeleted_at == null) {
                                                            manageExerciseRow(sqlExerciseBuild, algorithmCreatedExercises, false, sUuid, nextExerciseId,
                                                                    exercise_name, exercise_musclegroup, exercise_muscle, exercise_secondary_muscle,
                                                                    exercise_image, exercise_description, df.format(sDate), sDeleted_at);
                                                            nextExerciseId++;
                                                        }
                                                    }
                                                } else if (type.equals("workout")) {
                                                    mCursor = myDBAdapter.getWorkoutRowWithUUID(sUuid);
                                                    if (mCursor.moveToFirst()) {
                                                        manageWorkoutRow(true, sObject, df.format(sDate), sDeleted_at, sUuid, jArray, null, o, i, sDate, true);
                                                    } else {
                                                        if (sDeleted_at == null) {
                                                            manageWorkoutRow(false, sObject, df.format(sDate), sDeleted_at, sUuid, jArray, null, o, i, sDate, true);
                                                        }
                                                    }
                                                } else if (type.equals("log")) {
                                                    mCursor = myDBAdapter.getLogsRowWithUUID(sUuid);
                                                    if (mCursor.moveToFirst()) {
                                                        manageLogsRow(sqlLogsBuild, true, sObject, df.format(sDate), sDeleted_at, sUuid, sDate, syncedLogs);
                                                    } else {
                                                        if (sDeleted_at == null) {
                                                            manageLogsRow(sqlLogsBuild, false, sObject, df.format(sDate), sDeleted_at, sUuid, sDate, syncedLogs);
                                                        }
                                                    }
                                                } else if (type.equals("tracking")) {
                                                    Logging.debug("FP_SYNC_TEST", "No uuid match, passed tracker check");
                                                    Date date_tracking = null;
                                                    try {
                                                        date_tracking = df.parse(sObject.getString("date"));
                                                    } catch (ParseException e) {
                                                        e.printStackTrace();
                                                    }
                                                    String category = sObject.getString("category");
                                                    float value = (float) sObject.getDouble("value");
                                                    mCursor = myDBAdapter.getTrackerRowWithUUID(sUuid);
                                                    if (mCursor.moveToFirst()) {
                                                        manageTrackerRow(sqlTrackerBuild, true, null, mCursor.getLong(1), category, value, date_tracking, df.format(sDate), sDeleted_at);
                                                    } else {
                                                        if (sDeleted_at == null) {
                                                            manageTrackerRow(sqlTrackerBuild, false, sUuid, 0, category, value,
                                                                    date_tracking, df.format(sDate), sDeleted_at);
                                                        }
                                                    }
                                                }
                                                if (mCursor != null) {
                                                    mCursor.close();
                                                }

                                                editor.putInt(prefs.getString("USER_LOGIN", "") + "_USER_COUNTER", userServerCount);
                                                editor.commit();
                                                Logging.debug("FP_TEST", "UUID of the server entry not in journal clause end");
                                            }
                                            if (journal != null) {
                                                journal.close();
                                            }
                                        }
                                    }
                                } catch (JSONException e) {
                                    Logging.debug("FP_SYNC", "JSONException while comparing local and server data.");
                                    e.printStackTrace();
                                    if (journal != null) {
                                        journal.close();
                                    }
                                }
                            } else {
                                Logging.debug("FP_SYNC", "User logged out, finishing sync.");
                                return;
                            }
                        }
                        editor.putInt(prefs.getString("USER_LOGIN", "") + "_USER_COUNTER", userServerCount);
                        editor.commit();
                    }
                }
            } catch (JSONException e) {
                Logging.debug("SYNC_API", "No success on wholeResult");
                e.printStackTrace();
            }
        } else {
            Logging.debug("FP_SYNC", "Refresh started, finishing executeSync().");
            return;
        }
        try {
            try {
                sqlExerciseBuild.deleteCharAt(sqlExerciseBuild.length() - 1);
            } catch (StringIndexOutOfBoundsException e) {
                //catch and do nothing
            }
            sqlExerciseBuild.append(";COMMIT;");
            myDBAdapter.insertSqlBatches(sqlExerciseBuild, "INSERT INTO 'exercise' ('exercise_id', 'exercise_name', " +
                    "'exercise_musclegroup', 'exercise_muscle', 'exercise_secondary_muscle', 'exercise_icon', " +
                    "'exercise_image', 'exercise_has_third', 'exercise_description', 'exercise_uuid', " +
                    "'exercise_updated_at') VALUES");
        } catch (Exception e) {

        }
        try {
            try {
                sqlLogsBuild.deleteCharAt(sqlLogsBuild.length() - 1);
            } catch (StringIndexOutOfBoundsException e) {
                //catch and do nothing
            }
            sqlLogsBuild.append(";COMMIT;");
            myDBAdapter.insertSqlBatchesLogs(sqlLogsBuild, "INSERT INTO 'logs' ('log_date', 'log_exercise_name', " +
                    "'log_workout_name', 'set_nr', 'weight', 'reps', 'notes', " +
                    "'log_exercise_musclegroup', 'log_exercise_id', 'log_update_exercise_id', 'log_calories'," +
                    " 'log_workout_time', 'log_superset', 'log_uuid', 'log_created_at', " +
                    "'log_updated_at') VALUES");
        } catch (Exception e) {

        }
        try {
            try {
                sqlTrackerBuild.deleteCharAt(sqlTrackerBuild.length() - 1);
            } catch (StringIndexOutOfBoundsException e) {
                //catch and do nothing
            }
            sqlTrackerBuild.append(";COMMIT;");
            myDBAdapter.insertSqlBatches(sqlTrackerBuild, "INSERT INTO 'tracker' ('tracker_date', 'user_height', " +
                    "'user_weight', 'user_neck', 'user_chest', 'user_waist', 'biceps_left', 'biceps_right', " +
                    "'thights_left', 'thights_right', 'calves_left', 'calves_right', 'hips', 'bmi', " +
                    "'body_fat', 'lbm', 'tracker_uuid', 'tracker_created_at', 'tracker_updated_at') VALUES");
        } catch (Exception e) {

        }
        Date endPull = new Date();
        Logging.debug("PULL_TEST", "Time for pull: " + (endPull.getTime() - startPull) / 1000);
        Logging.debug("SYNC_TEST", "User counter after pull " +
                prefs.getInt(prefs.getString("USER_LOGIN", "") + "_USER_COUNTER", 0));
    }

    /*
     * Activity that also listens for Wear OS data, message and capability events; the methods here
     * page sync data from the server, order workouts and check subscriptions.
     */

    public void addDataToResult(JSONObject wholeResult, JSONArray whleResultObjects, JSONArray sectionData)
    {
        // A failed element is logged and skipped; the rest are still appended.
        for(int i = 0; i < sectionData.length(); i++)
        {
            try {
                whleResultObjects.put(sectionData.get(i));
            } catch (JSONException e) {
                Logging.debug("SYNC_ERROR","Unable to add object to whole result");
            }
        }
        try {
            // Callers pass wholeResult's own objects array, so this re-stores the array that was
            // just appended to.
            wholeResult.put("objects",whleResultObjects);
        } catch (JSONException e) {
            Logging.debug("SYNC_ERROR","Unable to add objects from extras array to whole result");
        }
    }

    public void buildWholeResult(JSONObject result)
    {
        int startingUserCounter = prefs.getInt(prefs.getString("USER_LOGIN","")+"_USER_COUNTER",0);
        Logging.debug("SYNC_TEST","start user counter value "+prefs.getInt(prefs.getString("USER_LOGIN","")+"_USER_COUNTER",0));
        int userServerCounter = 0;
        JSONArray whleResultObjects= null;
        try {
            userServerCounter = result.getInt("userServerCounter");
            whleResultObjects = result.getJSONArray("objects");
        } catch (JSONException e) {
            Logging.debug("SYNC_ERROR","Error getting counter data from server result");
        }
        // The caller's result already holds the first page, so paging starts one page past the
        // stored counter. Example: counter 0 and userServerCounter 2500 fetch offsets 1000 and
        // 2000, then stop once the counter reaches 3000.
        editor.putInt(prefs.getString("USER_LOGIN","")+"_USER_COUNTER",prefs.getInt(prefs.getString("USER_LOGIN","")+"_USER_COUNTER",0)+1000);
        editor.commit();
        Logging.debug("SYNC_TEST","user counter before while loop "+prefs.getInt(prefs.getString("USER_LOGIN","")+"_USER_COUNTER",0));
        // The counter is re-read from prefs on each pass, so editor must write to the same
        // preferences as prefs and commit before the next check.
        while(userServerCounter >= prefs.getInt(prefs.getString("USER_LOGIN","")+"_USER_COUNTER",0))
        {
            Logging.debug("PAG_TEST","user counter "+userServerCounter);
            try {
                whleResultObjects = result.getJSONArray("objects");
            } catch (JSONException e) {
                Logging.debug("SYNC_ERROR","Error getting objects data from server result");
            }
            int offset = prefs.getInt(prefs.getString("USER_LOGIN","")+"_USER_COUNTER",0);
            Logging.debug("SYNC_TEST","offset "+prefs.getInt(prefs.getString("USER_LOGIN","")+"_USER_COUNTER",0));
            Logging.debug("FP_SYNC","Adding data to whole result with offset "+offset);
            JSONObject sectionObject = GET(String.format("https://www.app-server.example/api/v1/sync/fromserver/%s/%s?access_token=%s",prefs.getInt(prefs.getString("USER_LOGIN","")+"_USER_COUNTER",0),1000,prefs.getString("ACCESS_TOKEN","")));
            try {
                addDataToResult(result,whleResultObjects,sectionObject.getJSONArray("objects"));
                Log.e("PAG_TEST","Objecst in result: "+whleResultObjects.length());
            } catch (JSONException e) {
                Logging.debug("SYNC_ERROR","Json error while managing the user counter and endpoint limit");
            }
            editor.putInt(prefs.getString("USER_LOGIN","")+"_USER_COUNTER",offset+1000);
            editor.commit();
            Logging.debug("SYNC_TEST","incrementing user counter after batch pull "+prefs.getInt(prefs.getString("USER_LOGIN","")+"_USER_COUNTER",0));
        }
        // The counter only serves as the paging offset here; it is put back so the stored value is
        // unchanged after the pull.
        editor.putInt(prefs.getString("USER_LOGIN","")+"_USER_COUNTER",startingUserCounter);
        editor.commit();
        Logging.debug("SYNC_TEST","Set offset to start value "+prefs.getInt(prefs.getString("USER_LOGIN","")+"_USER_COUNTER",0));
    }

    // Workout cursor columns: 2 title, 4 order id, 16 updated_at, 18 uuid
    public void manageWorkoutsOrder() {
    Logging.debug("WORKOUT_ORDER","Starting workout order algorithm");
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    int workoutOrderToCheck = -1;
    Cursor cursor = myDBAdapter.getAllWorkouts();
    cursor.moveToFirst();
    // This pass only logs each workout and its order; the cursor is rewound afterwards.
    while(!cursor.isAfterLast())
    {
        Logging.debug("WORKOUTS_IN_DB:","Workout "+cursor.getString(2)+ " with order "+cursor.getInt(4));
        cursor.moveToNext();
    }
    cursor.moveToFirst();
    while(!cursor.isAfterLast()) {
        workoutOrderToCheck = cursor.getInt(4);
        Logging.debug("WORKOUT_ORDER","Checking workout "+cursor.getString(2)+ " with order "+workoutOrderToCheck);
        Cursor checkCursor = myDBAdapter.getWorkoutWithOrderId(workoutOrderToCheck);
        if(checkCursor.moveToFirst())
        {
            // The first row with this order may be the workout itself; only a second row is a real
            // clash, so a lone self-match is skipped.
            if(checkCursor.getString(18).equals(cursor.getString(18)))
            {
                if(checkCursor.isLast() || checkCursor.isAfterLast())
                {
                    Logging.debug("WORKOUT_ORDER","Workout "+checkCursor.getString(2)+" has the same uuid, as checked one, skipping");
                    cursor.moveToNext();
                    continue;
                }
                else {
                    checkCursor.moveToNext();
                }
            }
            Date mainDate = null;
            Date checkDate = null;
            try {
                mainDate = format.parse(cursor.getString(16));
                checkDate = format.parse(checkCursor.getString(16));
            } catch (ParseException e) {
                e.printStackTrace();
                Logging.debug("FP_SYNC","getting updated_at at workout order date comparsion found no value");
            }
            Logging.debug("FP_SYNC","Workout date: "+format.format(mainDate));
            Logging.debug("FP_SYNC","Check workout date: "+format.format(checkDate));
            // The older workout keeps the order id and the newer one moves to order+1; on equal
            // dates the workout under the main cursor is bumped.
            if(mainDate.compareTo(checkDate)<0)
            {
                Logging.debug("WORKOUT_ORDER1","Conflict workout "+cursor.getString(2)+ " is older, conflict workout "+checkCursor.getString(2)+" order will be incremented to "+(workoutOrderToCheck+1));
                try {
                    // Apostrophes are doubled, as in a quoted SQL string literal.
                    myDBAdapter.updateWorkoutOrder(checkCursor.getString(2).replaceAll("'","''"),workoutOrderToCheck+1,false);
                    JSONObject data = myDBAdapter.getAllWorkoutDataForSync(checkCursor.getString(2).replaceAll("'","''"),checkCursor.getString(16),null);
                    // Each reorder is written to the journal together with the workout's sync
                    // data.
                    myDBAdapter.insertJournalRow(data.toString(),data.getJSONObject("object").getString("id"));
                    // After any reorder the cursor is reloaded and the scan restarts, because
                    // bumping to order+1 can clash with another workout; orders cascade upward
                    // until no two workouts share an id.
                    cursor = myDBAdapter.getAllWorkouts();
                    cursor.moveToFirst();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            else {
                Logging.debug("WORKOUT_ORDER2","Conflict workout "+checkCursor.getString(2)+ " is older, conflict workout "+cursor.getString(2)+" order will be incremented to "+(workoutOrderToCheck+1));
                try {
                    myDBAdapter.updateWorkoutOrder(cursor.getString(2).replaceAll("'","''"),workoutOrderToCheck+1,false);
                    JSONObject data = myDBAdapter.getAllWorkoutDataForSync(cursor.getString(2).replaceAll("'","''"),cursor.getString(16),null);
                    myDBAdapter.insertJournalRow(data.toString(),data.getJSONObject("object").getString("id"));
                    cursor = myDBAdapter.getAllWorkouts();
                    cursor.moveToFirst();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            Logging.debug("WORKOUT_ORDER","Conflict resolve attempt, restarting loop and control check");
        }
        cursor.moveToNext();
    }
    Logging.debug("WORKOUT_ORDER","Finished workout order algorithm");
    }



    private JSONObject getObjectsWithType(JSONObject wholeResult, String type)
    {
        JSONObject sObjectsOfTypeObject = new JSONObject();
        JSONArray sObjectsOfTypeArray = new JSONArray();
        try {
            String status = wholeResult.getString("status");
            JSONArray whleResult = wholeResult.getJSONArray("objects");
            // wholeResult is rewritten in place: it keeps only the objects of other types, while
            // matching ones move to the returned object as copies made through a toString round
            // trip.
            wholeResult.put("objects",new JSONArray());
            for(int i = 0; i < whleResult.length(); i++)
            {
                JSONObject sObject = (JSONObject)whleResult.get(i);
                if(type.equals(sObject.getString("type")))
                {
                    sObjectsOfTypeArray.put(new JSONObject(sObject.toString()));
                }
                else
                {
                    wholeResult.getJSONArray("objects").put(sObject);
                }
            }
            sObjectsOfTypeObject.put("status",status);
            sObjectsOfTypeObject.put("userServerCounter",wholeResult.get("userServerCounter"));
            sObjectsOfTypeObject.put("objects",sObjectsOfTypeArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sObjectsOfTypeObject;
    }

    public void buildWholeResultForType(JSONObject result, String type)
    {
        int startingUserCounter = prefs.getInt(prefs.getString("USER_LOGIN","")+"_USER_COUNTER",0);
        int userServerCounter = 0;
        JSONArray whleResultObjects= null;
        try {
            userServerCounter = result.getInt("userServerCounter");
            whleResultObjects = result.getJSONArray("objects");
        } catch (JSONException e) {
            Logging.debug("SYNC_ERROR","Error getting counter data from server result");
        }
        editor.putInt(prefs.getString("USER_LOGIN","")+"_USER_COUNTER",prefs.getInt(prefs.getString("USER_LOGIN","")+"_USER_COUNTER",0)+1000);
        editor.commit();
        // Same paging rule as buildWholeResult, except that the counter is advanced before the
        // request, so each request uses the advanced value.
        while(userServerCounter >= prefs.getInt(prefs.getString("USER_LOGIN","")+"_USER_COUNTER",0))
        {
            Logging.debug("PAG_TEST","user counter "+userServerCounter);
            try {
                whleResultObjects = result.getJSONArray("objects");
            } catch (JSONException e) {
                Logging.debug("SYNC_ERROR","Error getting objects data from server result");
            }
            int offset = prefs.getInt(prefs.getString("USER_LOGIN","")+"_USER_COUNTER",0);
            Logging.debug("FP_SYNC","Adding data to whole result with offset "+offset);
            editor.putInt(prefs.getString("USER_LOGIN","")+"_USER_COUNTER",offset+1000);
            editor.commit();
            JSONObject sectionData = typedGET(String.format("https://www.app-server.example/api/v1/sync/fromserver/%s/%s/%s?access_token=%s",type,prefs.getInt(prefs.getString("USER_LOGIN","")+"_USER_COUNTER",0),1000,prefs.getString("ACCESS_TOKEN","")));
            try {
                addDataToResult(result,whleResultObjects,sectionData.getJSONArray("objects"));
                Log.e("PAG_TEST","Objecst in result: "+whleResultObjects.length());
            } catch (JSONException e) {
                Logging.debug("SYNC_ERROR","Json error while managing the user counter and endpoint limit");
            }
        }
        Logging.debug("TEST",""+prefs.getInt(prefs.getString("USER_LOGIN","")+"_USER_COUNTER",0));
        editor.putInt(prefs.getString("USER_LOGIN","")+"_USER_COUNTER",startingUserCounter);
        editor.commit();
        Logging.debug("FP_SYNC","Set offset to start value");
        Logging.debug("TEST",""+prefs.getInt(prefs.getString("USER_LOGIN","")+"_USER_COUNTER",0));
        editor.putInt(prefs.getString("USER_LOGIN","")+"_USER_COUNTER",startingUserCounter);
        editor.commit();
    }

    public boolean pullAndManageObjectsWithType(String type, Cursor updatesQueueCursor, long updatesQueueLastRow, ArrayList<ListViewItem> userUpdatedAtDates, SyncHelper syncHelper)
    {
        Logging.debug("TEST",""+prefs.getInt(prefs.getString("USER_LOGIN","")+"_USER_COUNTER",0));
        Logging.debug("URL_TEST",String.format("https://www.app-server.example/api/v1/sync/fromserver/%s/%s/%s?access_token=%s",type,0,1000,prefs.getString("ACCESS_TOKEN","")));
        JSONObject sectionData = typedGET(String.format("https://www.app-server.example/api/v1/sync/fromserver/%s/%s/%s?access_token=%s",type,0,1000,prefs.getString("ACCESS_TOKEN","")));
        if(sectionData != null) {
            try {
                // Only this exact expired-token message triggers a refresh; any other
                // error_description falls through and the method returns false.
                if (sectionData.getString("error_description").equals("The access token provided has expired.")) {
                    syncHelper.refreshAccessToken();
                    Logging.debug("SYNC_API","Had to refresh the token on wholeResult");
                    // After the refresh the request is rebuilt with the new ACCESS_TOKEN and the
                    // stored counter as the offset.
                    JSONObject result = GET(String.format("https://www.app-server.example/api/v1/sync/fromserver/%s/%s/%s?access_token=%s", type, prefs.getInt(prefs.getString("USER_LOGIN", "") + "_USER_COUNTER", 0), 1000, prefs.getString("ACCESS_TOKEN", "")));
                    buildWholeResultForType(result,type);
                    if(type.equals("app")) {
                        processAppFromServer(result);
                    }
                    else if(type.equals("subscription"))
                    {
                        return processSubscriptionsFromServer(result);
                    }
                }
            } catch (JSONException e) {
                // Reaching this catch is the normal success path: a response without
                // error_description throws here, and its data is then paged and processed.
                Logging.debug("SYNC_API", "No error_message getting all info from server, no refreshing needed");
                buildWholeResultForType(sectionData,type);
                if(type.equals("app")) {
                    processAppFromServer(sectionData);
                }
                else if(type.equals("subscription"))
                {
                    return processSubscriptionsFromServer(sectionData);
                }
            }
        } else {
            Logging.debug("FP_SYNC", "Sync whholeResult result is null");
        }
        // Reached for a null response, a non-expiry error, and every type other than
        // "subscription"; only subscription pulls report a result.
        return false;
    }

    private void processAppFromServer(JSONObject result)
    {
        try {
            JSONArray appsArray = result.getJSONArray("objects");
            // Only before registration: the first app object is stored as CHECK_APPLICATION_INFO,
            // and an empty array leaves it unchanged.
            if(!Preferences.getBoolean("REGISTERED"))
            {
                if(appsArray.length() != 0) {
                    JSONObject sObject = (JSONObject) appsArray.get(0);
                    Logging.debug("FP_TEST", "Printing sObject in no refresh part");
                    Logging.debug("FP_SYNC", "Results count: " + appsArray.length());
                    Logging.debug("FP_SYNC", sObject.toString());
                    Preferences.putString("CHECK_APPLICATION_INFO",sObject.toString());
                }
            }
        } catch (JSONException e) {
            Logging.debug("FP_SYNC", "Empty app array, most likely web-registered");
        }
    }

    private boolean processSubscriptionsFromServer(JSONObject result)
    {
        Date latestValidUntil =null;
        JSONObject latestSub=null;
        try {
            JSONArray subscriptionsArray = result.getJSONArray("objects");
            for (int i = 0; i < subscriptionsArray.length(); i++) {
                JSONObject sObject = (JSONObject) subscriptionsArray.get(i);
                JSONObject object = sObject.getJSONObject("object");
                Logging.debug("FP_TEST", "Printing sObject in no refresh part");
                Logging.debug("FP_SYNC", "Results count: " + subscriptionsArray.length());
                Logging.debug("FP_SYNC", sObject.toString());
                if(sObject.getString("type").equals("subscription")) {
                    // A trial still active after a purchase is removed
                    if(object.getString("type").equals("premium_trial") && Preferences.getBoolean("REMOVE_TRIAL"))
                    {
                        Logging.debug("FP_SUB_SYNC","Purchased subscription, while trial is active. Deleting trial.");
                        syncTrialRemoval(object);
                        Preferences.putBoolean("REMOVE_TRIAL",false);
                    }
                    // Only premium and premium_trial entries count, and only when
                    // manageSubscription returns false and no sub promo is pending.
                    if((object.getString("type").equals("premium") || object.getString("type").equals("premium_trial")) && manageSubscription(object,syncDateFormat) == false && !Preferences.getBoolean("SHOW_SUB_PROMO",false))
                    {
                        Logging.debug("TEST","Date until for currently processed sub: "+syncDateFormat.parse(object.getString("valid_until")));
                        Date subscirptionValidUntil = syncDateFormat.parse(object.getString("valid_until"));
                        // The first qualifying entry seeds the latest; later ones replace it on a
                        // later or equal valid_until, so ties go to the later entry.
                        if(i == 0)
                        {
                            latestSub = object;
                            latestValidUntil = subscirptionValidUntil;
                        }
                        else if(latestValidUntil == null || subscirptionValidUntil.compareTo(latestValidUntil) >= 0)
                        {
                            latestSub = object;
                            latestValidUntil = subscirptionValidUntil;
                        }
                    }
                }
            }
            Logging.debug("FP_SUB_SYNC","Checking GP or HW for sub update");
            try {
                // latestSub is null when no entry qualified; any exception from the status update
                // is only printed.
                mSubHelper.getSubStatusUpdate(latestSub);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A sub object removed during the status update lets the sync go on
            if(Preferences.getBoolean("SUB_OBJECT_REMOVED",false))
            {
                return true;
            }
            Logging.debug("FP_SYNC_TEST","Starting the sub check before pushing");
            // An empty ORIGINAL_JSON ends the sync with false.
            if(Preferences.getString("ORIGINAL_JSON").equals("")) {
                Logging.debug("FP_SYNC","No sub, aborting the sync process");
                return false;
            }
            Date localSubDate = null;
            try {
                localSubDate = syncDateFormat.parse(decodePassword(Preferences.getString("SUBSCRIPTION_VALID_UNTIL")));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            try {
                Logging.debug("TEST","Befor push");
                Logging.debug("TEST","Local sub: "+syncDateFormat.parse(decodePassword(Preferences.getString("SUBSCRIPTION_VALID_UNTIL"))));
                // Formatting and re-parsing today drops anything syncDateFormat does not hold, so
                // both dates compare at the same precision.
                Logging.debug("TEST","Today: "+syncDateFormat.parse(syncDateFormat.format(new Date())));
                // The stored local date is checked first; the helper's isActive state is the
                // fallback.
                if(localSubDate != null && SubscriptionHelper.getInstance(this).validateSubscription("Sync processing sub from server", syncDateFormat.parse(syncDateFormat.format(new Date())), localSubDate)) {
                    Logging.debug("FP_SYNC", "Sub local active and validated");
                    return true;
                } else if(mSubHelper.isActive())
                {
                    Logging.debug("FP_SYNC", "SubHelper sub active");
                    return true;
                }
                else
                {
                    Logging.debug("FP_SYNC", "No sub active");
                    return false;
                }
            }
            catch (NullPointerException e)
            {
                // Missing local sub data counts as no active sub
            }
        } catch (JSONException e) {
            // Malformed server data counts as no active sub
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Pulls server changes into the local database, reorders the logs touched by that pull, then
     * pushes local objects. Any early return skips the push and leaves the last-sync time
     * unchanged.
     */
    public void pushAllSynclogs() {

        Logging.debug("FP_SYNC", "User counter at the beginning " + prefs.getInt(prefs.getString("USER_LOGIN", "") + "_USER_COUNTER", 0));

        // A zero counter for the current login means nothing has been pulled yet, so this run is
        // flagged as the first sync.
        if (prefs.getInt(prefs.getString("USER_LOGIN", "") + "_USER_COUNTER", 0) == 0) {
            Preferences.putBoolean("FIRST_SYNC", true);
        }

        SyncHelper syncHelper = new SyncHelper(MainActivity.this, getVersionId(), getShopId(), getPassedPackageName());

        myDBAdapter.open();

        Cursor journal = myDBAdapter.getJournal();

        ArrayList<ListViewItem> syncedExercises = new ArrayList<ListViewItem>();

        // While a refresh is running, the sync backs off and releases the adapter and the journal
        // cursor it just opened.
        if (prefs.getBoolean("REFRESH_STARTED", false)) {

            Logging.debug("FP_SYNC", "Refresh started");

            myDBAdapter.close();

            if (journal != null) {
                journal.close();
            }

            return;
        }

        Cursor maxResult = myDBAdapter.getAllExerciseRowsForMax();
        maxResult.moveToFirst();

        long maxCounter = 0;

        while (!maxResult.isAfterLast()) {
            if (maxResult.getLong(1) > maxCounter) {
                maxCounter = maxResult.getLong(1);
            }
            maxResult.moveToNext();
        }

        if (maxResult != null) {
            maxResult.close();
        }

        // Sets the counter passed to every executeSync: one past the highest local value, and
        // never below 10000. For example, 0 becomes 10000, 9999 becomes 19999, and 12000 becomes
        // 12001.
        maxCounter += maxCounter >= 10000 ? 1 : 10000;

        Logging.debug("SYNC_API", "Getting subscriptions and app from server with counter >= local");

        pullAndManageObjectsWithType("app", journal, maxCounter, syncedExercises, syncHelper);

        // The result of the app pull is ignored, but a failed subscription pull ends the whole
        // sync before any other type is pulled.
        if (!pullAndManageObjectsWithType("subscription", journal, maxCounter, syncedExercises, syncHelper)) {

            Logging.debug("TEST", "Sync aborted, finishing task");

            return;
        }

        JSONObject jo;

        Logging.debug("SYNC_API", "Getting everything from server with counter >= local");

        // The pull starts from the counter stored under the current login's key.
        String url = String.format("https://www.sync-api.example/api/v1/sync/fromserver/%s/%s?access_token=%s",
                prefs.getInt(prefs.getString("USER_LOGIN", "") + "_USER_COUNTER", 0),
                1000,
                prefs.getString("ACCESS_TOKEN", "")
        );

        jo = GET(url);

        if (jo != null) {

            try {

                // getString throws when error_description is absent, so the catch block below is
                // the normal path. This branch runs only when the server sent an error.
                String errorMsg = jo.getString("error_description");

                // Only the expired-token message gets a retry. Any other error description skips
                // the pull of all types and carries on to the push checks.
                if (errorMsg.equals("The access token provided has expired.")) {

                    syncHelper.refreshAccessToken();

                    Logging.debug("SYNC_API", "Had to refresh the token on wholeResult");

                    // The URL is rebuilt so the ACCESS_TOKEN preference is read again after the
                    // refresh.
                    url = String.format("https://www.sync-api.example/api/v1/sync/fromserver/%s/%s?access_token=%s",
                            prefs.getInt(prefs.getString("USER_LOGIN", "") + "_USER_COUNTER", 0),
                            1000,
                            prefs.getString("ACCESS_TOKEN", "")
                    );

                    JSONObject newJo = GET(url);

                    buildWholeResult(newJo);

                    JSONObject objectsWithTypeUser = getObjectsWithType(newJo, "user");
                    // Users are applied first. If that sets CHANGE_LANGUAGE, the sync stops here
                    // and the remaining types and the push are skipped.
                    executeSync(objectsWithTypeUser, syncDateFormat, journal, maxCounter, syncedExercises);

                    if (Preferences.getBoolean("CHANGE_LANGUAGE", false)) {
                        return;
                    }

                    JSONObject objectsWithTypeMessage = getObjectsWithType(newJo, "message");
                    executeSync(objectsWithTypeMessage, syncDateFormat, journal, maxCounter, syncedExercises);

                    JSONObject objectsWithTypeRelation = getObjectsWithType(newJo, "relation");
                    executeSync(objectsWithTypeRelation, syncDateFormat, journal, maxCounter, syncedExercises);

                    JSONObject objectsWithTypeExercise = getObjectsWithType(newJo, "exercise");
                    executeSync(objectsWithTypeExercise, syncDateFormat, journal, maxCounter, syncedExercises);

                    JSONObject objectsWithTypeWorkout = getObjectsWithType(newJo, "workout");
                    executeSync(objectsWithTypeWorkout, syncDateFormat, journal, maxCounter, syncedExercises);

                    JSONObject objectsWithTypeLog = getObjectsWithType(newJo, "log");
                    executeSync(objectsWithTypeLog, syncDateFormat, journal, maxCounter, syncedExercises);

                    JSONObject objectsWithTypeTracking = getObjectsWithType(newJo, "tracking");
                    executeSync(objectsWithTypeTracking, syncDateFormat, journal, maxCounter, syncedExercises);


                }
            } catch (JSONException e) {

                Logging.debug("SYNC_API", "No error_message getting all info from server, no refreshing needed");

                buildWholeResult(jo);

                // Same order as the retry path: users first, then the other types.
                JSONObject objectsWithTypeUser = getObjectsWithType(jo, "user");
                executeSync(objectsWithTypeUser, syncDateFormat, journal, maxCounter, syncedExercises);

                if (Preferences.getBoolean("CHANGE_LANGUAGE", false)) {
                    return;
                }

                JSONObject objectsWithTypeFirstMessage = getObjectsWithType(jo, "message");
                executeSync(objectsWithTypeFirstMessage, syncDateFormat, journal, maxCounter, syncedExercises);

                JSONObject objectsWithTypeRelation = getObjectsWithType(jo, "relation");
                executeSync(objectsWithTypeRelation, syncDateFormat, journal, maxCounter, syncedExercises);

                JSONObject objectsWithTypeExercise = getObjectsWithType(jo, "exercise");
                executeSync(objectsWithTypeExercise, syncDateFormat, journal, maxCounter, syncedExercises);

                JSONObject objectsWithTypeWorkout = getObjectsWithType(jo, "workout");
                executeSync(objectsWithTypeWorkout, syncDateFormat, journal, maxCounter, syncedExercises);

                JSONObject objectsWithTypeLog = getObjectsWithType(jo, "log");
                executeSync(objectsWithTypeLog, syncDateFormat, journal, maxCounter, syncedExercises);

                JSONObject objectsWithTypeTracking = getObjectsWithType(jo, "tracking");
                executeSync(objectsWithTypeTracking, syncDateFormat, journal, maxCounter, syncedExercises);

                JSONObject objectsWithTypeMessage = getObjectsWithType(jo, "message");
                executeSync(objectsWithTypeMessage, syncDateFormat, journal, maxCounter, syncedExercises);
            }

        } else {
            Logging.debug("FP_SYNC", "Sync whholeResult result is null");
        }


        // The user may have logged out during the pull, so nothing is pushed for a session that is
        // gone.
        if (!Preferences.getBoolean("LOGGED_IN")) {

            Logging.debug("FP_SYNC", "User logged out, finishing sync.");

            return;
        }


        // A set SUB_OBJECT_REMOVED flag skips the subscription check for this one run and is then
        // cleared.
        if (!Preferences.getBoolean("SUB_OBJECT_REMOVED", false)) {

            Logging.debug("FP_SYNC_TEST", "Starting the sub check before pushing");

            // Without a stored purchase record nothing is pushed, even though the pull has already
            // been applied.
            if (Preferences.getString("ORIGINAL_JSON").equals("")) {

                Logging.debug("FP_SYNC", "No sub");

                return;
            }

            String subValidUntilDecoded = decodePassword(Preferences.getString("SUBSCRIPTION_VALID_UNTIL"));
            Date subValidUntilDate = null;
            // If parsing fails, the date stays null and the decision falls to
            // mSubHelper.isActive().
            try {
                subValidUntilDate = syncDateFormat.parse(subValidUntilDecoded);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            try {

                // The current time is formatted and parsed again, so it has the same precision as
                // the stored expiry date it is compared with.
                if (subValidUntilDate != null && SubscriptionHelper.getInstance(MainActivity.this)
                        .validateSubscription("Sync before processing pull", syncDateFormat.parse(syncDateFormat.format(new Date())),
                                subValidUntilDate)) {

                    Logging.debug("FP_SYNC", "Sub active and validated");


                } else if (!mSubHelper.isActive()) {

                    Logging.debug("FP_SYNC", "No sub active");

                    return;
                }

            } catch (ParseException e) {
                e.printStackTrace();
                return;
            }

        } else {

            Preferences.putBoolean("SUB_OBJECT_REMOVED", false);

        }

        ArrayList<ListViewItem> rawLogUpdatedAt = new ArrayList<ListViewItem>();

        Cursor logRows = null;

        for (int i = 0; i < syncedExercises.size(); i++) {

            ListViewItem item = syncedExercises.get(i);

            logRows = myDBAdapter.getAllLogsRowsWithDateAndExnameAndWoName(item.getDate(),
                    item.getExerciseName(), item.getWorkoutName());

            logRows.moveToFirst();

            while (!logRows.isAfterLast()) {
                // Column 1 holds the log id and column 16 holds its updated_at text.
                rawLogUpdatedAt.add(new ListViewItem(logRows.getLong(1), logRows.getString(16)));
                logRows.moveToNext();
            }

            for (int l = 0; l < rawLogUpdatedAt.size(); l++) {
                Logging.debug("LOG_TEST", "Unsorted log #" + l + " with updated_at " + rawLogUpdatedAt.get(l).getText());
            }

            // Sorts oldest first by updated_at. A date that cannot be parsed compares as equal.
            Collections.sort(rawLogUpdatedAt, new Comparator<ListViewItem>() {
                @Override
                public int compare(ListViewItem left, ListViewItem right) {
                    try {
                        return Double.compare(syncDateFormat.parse(left.getText()).getTime(), syncDateFormat.parse(right.getText()).getTime());
                    } catch (ParseException e) {
                        Logging.debug("FP_SYNC_LOG_SORT", "Parsing error when sorting logs after pull");
                        return 0;
                    }
                }
            });

            for (int l = 0; l < rawLogUpdatedAt.size(); l++) {
                Logging.debug("LOG_TEST", "Sorted log #" + l + " with updated_at " + rawLogUpdatedAt.get(l).getText());
            }

            // Each log's order becomes its position in the sorted list, so the oldest log gets 0.
            for (int t = 0; t < rawLogUpdatedAt.size(); t++) {
                myDBAdapter.updateLogOrder("afagagag", rawLogUpdatedAt.get(t).getId(), t);
            }

            myDBAdapter.syncLogOrder(0, item.getWorkoutName(),
                    item.getDate(), item.getExerciseName(), false);
        }

        if (logRows != null) {
            logRows.close();
        }

        Logging.debug("FP_SYNC", "End going through server data");
        Logging.debug("FP_SYNC", "User counter at the end " + prefs.getInt(prefs.getString("USER_LOGIN", "") + "_USER_COUNTER", 0));

        /* FINISHED PULL AND MANAGE */
        /* BEGIN PUSH */

        Logging.debug("SYNC_API", "Trying to push all the sync logs");

        pushAllObjects();

        // The last-sync time is stored per login and is written only after a full pull and push.
        editor.putString(prefs.getString("USER_LOGIN", "") + "_LAST_SYNC",
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date()));

        editor.commit();

        // Clears the UI-block counter once the sync has finished.
        Preferences.putLong("USER_LOGIN_BLOCK_UI_COUNTER", 0);

        Logging.debug("FP_SYNC", "Sync done");
    }

    /**
     * Pushes each object type in a fixed order. Deletions go first, then users, subscriptions and
     * apps, then exercises before the workouts and logs that refer to them, and trackers last.
     */
    private void pushAllObjects() {

        myDBAdapter.open();

        // Only -1 from workout or log changes the flow. Every other result, and every other type's
        // result, is ignored.
        switch (pushObjectsWithType("deleted")) {

            default:
                break;

        }

        switch (pushObjectsWithType("user")) {

            default:
                break;

        }

        switch (pushObjectsWithType("subscription")) {

            default:
                break;
        }

        switch (pushObjectsWithType("app")) {

            default:
                break;

        }

        switch (pushObjectsWithType("exercise_with_image")) {

            default:
                break;
        }


        switch (pushObjectsWithType("exercise")) {

            default:
                break;

        }

        switch (pushObjectsWithType("workout")) {

            default:
                break;

            // -1 restarts the whole push from the first type. The nested call closes the adapter,
            // so this frame returns without closing it a second time.
            case -1:
                Logging.debug("FP_SYNC", "Found invalid exercises in a workout, restarting push");

                pushAllObjects();
                return;
        }

        switch (pushObjectsWithType("log")) {

            default:
                break;

            case -1:
                Logging.debug("FP_SYNC", "Found invalid exercises in a log, restarting push");

                pushAllObjects();
                return;
        }

        switch (pushObjectsWithType("tracker")) {

            default:
                break;
        }

        myDBAdapter.close();

    }

	/*
	 * Activity that also listens for Wearable data, message and capability events and pushes the local
	 * journal to the sync server.
	 */

	/**
	 * Returns -1 only after the invalid-exercise-id path has re-journaled exercises, workout items
	 * and logs. Every other outcome returns 1, including an empty or null array, a null response
	 * and a recorded SYNC_ERROR, so the caller deletes the batch's journal rows.
	 */
	private int pushArray(JSONArray jsonArray){
		JSONObject LResult;

		SyncHelper sync = new SyncHelper(this, MainActivity.getVersionId(), MainActivity.getShopId(), this.getPassedPackageName());

		if(jsonArray == null || jsonArray.length() == 0) {
			return 1;
		}
		else{
			LResult = POST("https://www.sync-host.example" + "/api/v1/sync/toserver?access_token=" + prefs.getString("ACCESS_TOKEN", ""),jsonArray);
		}

		if(LResult != null) {

			try{
				Logging.debug("FP_SYNC", "First step pushing result: " + LResult.toString());

				// A response without error_description throws here and is caught below. Only the
				// exact expired-token text triggers a refresh and a second POST.
				if (LResult.getString("error_description").equals("The access token provided has expired.")) {
					// The refresh must happen before ACCESS_TOKEN is read again for the retry URL.
					sync.refreshAccessToken();
					Logging.debug("SYNC_API", "Had to refresh the token");
					// The refreshed result is only logged, the checks below use the first result
					JSONObject jsonObj1 = POST("https://www.sync-host.example" + "/api/v1/sync/toserver?access_token=" + prefs.getString("ACCESS_TOKEN", ""), jsonArray);
					try {
						if (jsonObj1 == null || !jsonObj1.getString("status").equals("success")) {
							Preferences.putString("SYNC_ERROR", String.valueOf(jsonObj1));
						}
					} catch (JSONException e) {
						Logging.debug("SYNC_API", "No success");
					}
					Logging.debug("FP_SYNC", String.valueOf(jsonObj1));

				}
			}
			catch(JSONException e){
				Logging.debug("SYNC_API", "No error_message");
			}

			try{


				if(LResult.getString("status").equals("success")) {
					Logging.debug("FP_SYNC", LResult.toString());

					try {
						// The counter is kept per login. For example login "x" stores
						// "x_USER_COUNTER".
						editor.putInt(prefs.getString("USER_LOGIN", "") + "_USER_COUNTER", LResult.getInt("userServerCounter"));
						editor.commit();
					}
					catch (JSONException e){
						Logging.debug("FP_SYNC", "No user server counter");

					}

					// A missing userServerCounter throws from this line into the outer catch,
					// which still ends in return 1.
					Logging.debug("FP_SYNC", "Updating local counter based on push result to: " + LResult.getInt("userServerCounter"));
					return 1;

				}
				else{
					try {
						JSONArray reasons = LResult.getJSONArray("reasons");
						if(reasons.length() > 0) {
							if (reasons.get(0).equals("workout_exercise_id_invalid") || reasons.get(0).equals("logentry_exercise_id_invalid")) {
								String id = (String) LResult.getJSONArray("errors_ids").get(0);

								// A second rejection of the same id records the error and returns
								// 1, so the caller drops the batch instead of repairing the same
								// exercise forever.
								if(invalidIds.contains(id)){
									// Stuck in a loop with the same exercise, quit
									Preferences.putString("SYNC_ERROR", LResult.toString());
									return 1;
								}
								else{
									invalidIds.add(id);
								}
								Cursor allExercises = myDBAdapter.getAllExerciseCustomRows();

								String currentDate = syncDateFormat.format(new Date());

								SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd-hh:mm:ss.sss", Locale.getDefault());
								df.setTimeZone(TimeZone.getTimeZone("UTC"));

								final StringBuilder sb = new StringBuilder(
										"INSERT INTO 'journal' ('journal_value', 'journal_uuid', 'journal_type') VALUES"
								);

								HashMap exerciseMap = new HashMap();

								Vector<Long> affectedExerciseIds = new Vector<Long>();
								Vector<String> affectedExerciseNames = new Vector<String>();

								Vector<String> newExercisesIds = new Vector<String>();

								Logging.debug("TEST", "Fixing exercises, count is " + allExercises.getCount());
								allExercises.moveToFirst();
								while (allExercises.isAfterLast() == false) {
									String newExerciseStringId = allExercises.getString(14);
									affectedExerciseIds.add(allExercises.getLong(1));
									newExercisesIds.add(newExerciseStringId);
									affectedExerciseNames.add(allExercises.getString(2));

									myDBAdapter.updateExerciseForSync(true, exerciseMap, currentDate, sb, null, null, allExercises.getLong(1), newExerciseStringId, allExercises.getString(2), allExercises.getString(3), allExercises.getString(4), allExercises.getString(5), allExercises.getString(6), allExercises.getString(7), allExercises.getString(9), allExercises.getInt(10));
									allExercises.moveToNext();
								}

								// Drop the trailing separator before committing the batch
								try {
									sb.deleteCharAt(sb.length()-1);
								} catch (StringIndexOutOfBoundsException e){

								}
								sb.append(";COMMIT;");

								try {
									// If the batch insert fails, returning 1 still lets the caller
									// delete the rejected batch.
									myDBAdapter.insertSqlBatches(sb, "INSERT INTO 'journal' ('journal_value', 'journal_uuid', 'journal_type') VALUES");
								} catch (Exception e){
									return 1;
								}

								// Re-journal the workout items of the affected exercises
								for(int i = 0; i < affectedExerciseIds.size(); i++) {
									Cursor exerciseWorketItems = myDBAdapter.getWorkoutExerciseRowWithExerciseId(affectedExerciseIds.get(i));
									Logging.debug("TEST", "Fixing workouts, affected workout items: " + exerciseWorketItems.getCount());
									exerciseWorketItems.moveToFirst();
									while(exerciseWorketItems.isAfterLast() == false){
										JSONObject exerciseToWorkoutRowJSON = myDBAdapter.getAllWorkoutDataForSync(exerciseWorketItems.getString(3), null, null);
										String exerciseToWorkoutUuid = exerciseToWorkoutRowJSON.getJSONObject("object").getString("id");
										myDBAdapter.insertJournalRow(exerciseToWorkoutRowJSON.toString(), exerciseToWorkoutUuid);
										exerciseWorketItems.moveToNext();
									}

								}

								// Re-journal the logs too, selected via the exercise name
								for(int j = 0; j < affectedExerciseNames.size(); j++) {
									Cursor logs = myDBAdapter.getAllLogsRowsForGraph(affectedExerciseNames.get(j), getString(R.string.All));
									Logging.debug("TEST", "Fixing logs, affected count is: " + logs.getCount());
									logs.moveToFirst();
									while (logs.isAfterLast() == false) {

										JSONObject log = new JSONObject();

										JSONObject object = new JSONObject();

										try {
											// Lookup the workout id of the original one;
											Cursor workoutRows = myDBAdapter.getWorkoutRowWithName("'" + logs.getString(4).replaceAll("'", "''") + "'");
											if (workoutRows.moveToFirst()) {
												object.put("workout_id", workoutRows.getString(18));
											}
											if (workoutRows != null) {
												workoutRows.close();
											}

											object.put("id", logs.getString(18));
											// Index j lines up with affectedExerciseNames because
											// both vectors are filled in the same cursor loop.
											object.put("exercise_id", newExercisesIds.get(j));

											object.put("set_nr", logs.getInt(5));

											// Superset is sent as the string "true" or "false",
											// not as a JSON boolean.
											if (logs.getInt(12) == 0) {
												object.put("superset", "false");
											} else {
												object.put("superset", "true");
											}

											if (logs.getInt(13) != 0) {
												SimpleDateFormat simpleDateFormat;
												simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
												simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
												// DateFormat.format accepts a Number as
												// milliseconds, formatted in UTC as a time of day.
												// For example 90000 gives "00:01:30", and 25 hours
												// wraps to "01:00:00".
												object.put("time", simpleDateFormat.format(logs.getInt(13)));
											}
											// A zero weight or zero calories is left out of the
											// object rather than sent as 0.
											if (logs.getFloat(6) != 0.0f) {
												object.put("weight", logs.getFloat(6));
											}
											if (logs.getFloat(14) != 0.0f) {
												object.put("calories", logs.getFloat(14));
											}

											object.put("reps", logs.getFloat(10));
											object.put("notes", logs.getString(7));

											Date date = null;

											try {
												date = df.parse(logs.getString(2));
											} catch (ParseException ignored) {
											}

											object.put("date", syncDateFormat.format(date));
											object.put("updated_at", currentDate);
										} catch (JSONException e) {
											e.printStackTrace();
										}

										try {
											log.put("type", "log");
											log.put("object", object);
										} catch (JSONException e) {
											e.printStackTrace();
										}

										myDBAdapter.insertJournalRow(log.toString(), logs.getString(18));
										logs.moveToNext();
									}

								}

								// On -1 the caller closes the cursor and the DB adapter and stops
								// pushing this type. The re-journaled rows stay queued.
								return -1;

							}
							else {
								Preferences.putString("SYNC_ERROR", LResult.toString());
							}
						}
						else {
							Preferences.putString("SYNC_ERROR", LResult.toString());
						}


					}
					catch (JSONException e){
						Preferences.putString("SYNC_ERROR", LResult.toString());

					}
				}

			}
			catch(JSONException e){
				Logging.debug("SYNC_API", "No success in result1, most likely refreshed.");

			}

		} else {
			Logging.debug("FP_SYNC", "Sync result is null");
			return 1;
		}
		return 1;

	}

	/**
	 * Returns null for any type not listed. Callers that dereference the result need one of these
	 * names.
	 */
	private Cursor getJournalObjectsWithType(String type){
		switch (type) {
			case "tracker":
				return myDBAdapter.getJournalRowsTracker();
			case "workout":
				return myDBAdapter.getJournalRowsWorkouts();
			case "exercise":
				return myDBAdapter.getJournalRowsExercises();
			case "app":
				return myDBAdapter.getJournalRowsApp();
			case "user":
				return myDBAdapter.getJournalRowsUser();
			case "log":
				return myDBAdapter.getJournalRowsLogs();
			case "exercise_with_image":
				return myDBAdapter.getJournalRowsExercisesWithImage();
			case "subscription":
				return myDBAdapter.getJournalRowsSubscription();
			case "deleted":
				return myDBAdapter.getJournalRowsDeleted();

		}
		return null;
	}
	/**
	 * Pushes journal rows of one type in batches and deletes them after a push returns 1. Returns
	 * 1 when done or logged out, and -1 when a push asks to stop.
	 */
	private int pushObjectsWithType(String type){

		JSONArray jsonArray = new JSONArray();

		Cursor allRows = getJournalObjectsWithType(type);

		// Repeats until the journal for this type is empty. Each pass rereads the cursor after
		// deleting rows, so the loop ends only when deletions drain the table or a push returns
		// -1.
		while (allRows.moveToFirst()) {
			jsonArray = new JSONArray();

			String result;

			String logString = "Compiling batch of type " + type;
			Logging.debug("FP_SYNC", logString);

			allRows.moveToFirst();
			int pushedItems = 0;

			while (allRows.isAfterLast() == false) {

				if (!Preferences.getBoolean("LOGGED_IN")) {
					Logging.debug("FP_SYNC", "User logged out, finishing sync.");
					return 1;
				}

				// Stops collecting rows. Whatever is already in the array is still pushed.
				if (prefs.getBoolean("REFRESH_STARTED", false)) {
					break;
				}
				try {
					Logging.debug("FP_SYNC", "Moved to id: " + allRows.getLong(1));
					result = allRows.getString(2);

					if(type.equals("exercise") || type.equals("exercise_with_image")) {
						// Detect a random '' and replace with one '
						result = result.replaceAll("''", "\'");
					}

					JSONObject jOBJ = new JSONObject(result);
					jsonArray.put(jOBJ);

					// Integer division means the check trips at 4,000,000 bytes or more (3,999,999
					// gives 3). The object just added is left out of the copy, so it stays in the
					// journal.
					if((jsonArray.toString().getBytes().length/1000000) >= 4){
						Logging.debug("FP_SYNC", "Pushing batch became too large, pushing what we have and reinit the array");
						JSONArray jsonArrayNew = new JSONArray();
						for(int i = 0; i < (jsonArray.length()-1); i++){
							jsonArrayNew.put(jsonArray.get(i));
						}
						pushedItems = jsonArrayNew.length() - 1;
						jsonArray = jsonArrayNew;
						break;
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
				catch (Exception e) {
					// A row that cannot be read is skipped and the loop moves on.
					Logging.debug("FP_SYNC_PUSH", "Trying to access an empty row");
				}
				allRows.moveToNext();
			}

			String logString1 = "Pushing batch of type " + type + " with batch size " + jsonArray.length();
			Logging.debug("FP_SYNC", logString1);

			logString1 = "Batch size in Kb" + (jsonArray.toString().getBytes().length/1000);
			Logging.debug("FP_SYNC", logString1);

			int pushResult = pushArray(jsonArray);

			if(pushResult == 1){
				// Reloaded so that deletion starts from the rows currently in the journal.
				allRows = getJournalObjectsWithType(type);
				int deletedItems = 0;

				allRows.moveToFirst();
				while(allRows.isAfterLast() == false){
					// A positive pushedItems limits how many rows get deleted
					if(pushedItems > 0 && deletedItems >= pushedItems){
						break;
					}
					myDBAdapter.deleteJournalRow(allRows.getLong(1));
					deletedItems += 1;

					allRows.moveToNext();
				}
				// Fresh cursor for the outer moveToFirst check after the deletions.
				allRows = getJournalObjectsWithType(type);
			}
			else{
				if (allRows != null) {
					allRows.close();
				}
				myDBAdapter.close();
				return -1;
			}

		}
		if (allRows != null) {
			allRows.close();
		}
		return 1;
	}

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        Logging.debug("WEAR_TEST", "onDataChanged: " + dataEvents);

        Logging.debug("WEAR_TEST", "got events");
        Logging.debug("WEAR_TEST", "start going through events");
        for (DataEvent dataEvent : dataEvents) {

            String path = dataEvent.getDataItem().getUri().getPath(); // Get the path in order to compare
            Logging.debug("WEAR_TEST", "Event path: " + path);
            if ("/commands".equals(path)) {//Received a command from the Wear device to send all data from the phone DB
                if (dataEvent.getType() == DataEvent.TYPE_DELETED) {
                    continue;
                }
                DataMapItem dataMapItem = DataMapItem.fromDataItem(dataEvent.getDataItem());
                Logging.debug("WEAR_TEST", "Event DataMap: " + dataMapItem.getDataMap().toString());
                Logging.debug("WEAR_TEST", "Got database send command, initiating transfer");


                FileSender.syncData(this);
            } else if ("/workout_timer".equals(path)) { // This is what changes when the WorkoutTimer starts
                long timer = DataMapItem.fromDataItem(dataEvent.getDataItem()).getDataMap().getLong("workout_timer");
                long delay = Calendar.getInstance().getTimeInMillis() - timer;
                // -11111 marks a stop command from the wear device
                if (timer == -11111) {
                    if (WorkoutTimer.isRunning()) {
                        WorkoutTimer.stop();
                        Logging.debug("WEAR_TEST", "Stopping workout timer with value " + timer);
                    }
                } else {
                    if (!WorkoutTimer.isRunning()) {
                        long resultDelay;

                        Logging.debug("WEAR_TEST", "Time difference due to delay: " + delay);

                        if (delay % 1000 < 200) {
                            resultDelay = delay + 1000;
                        } else if (delay % 1000 > 200 && delay % 1000 < 400) {
                            resultDelay = delay + 800;
                        } else {
                            resultDelay = delay + 600;
                        }
                        WorkoutTimer.launch(0, this, resultDelay);
                        Logging.debug("WEAR_TEST", "Got workout start time: " + timer + ", " + new Date(timer));
                        Logging.debug("WEAR_TEST", "Current date: " + new Date(Calendar.getInstance().getTimeInMillis()));
                        Logging.debug("WEAR_TEST", "Total calculated difference: " + resultDelay);
                    }
                }

            } else if ("/pause_timer".equals(path)) {
                if (!FullScreenBreakTimer.isOpen) {
                    DataMapItem dataMapItem = DataMapItem.fromDataItem(dataEvent.getDataItem());
                    long timer = dataMapItem.getDataMap().getLong("pause_timer_start");
                    long selected = dataMapItem.getDataMap().getLong("pause_timer_selected");
                    if (timer == -11111) {

                        if (Timer.isRunning()) {
                            Logging.debug("WEAR_TEST", "Stopping pause timer with value" + timer);
                            Timer.stop();
                        }


                    } else {
                        if (!Timer.isRunning()) {
                            FullScreenBreakTimer.stopManually = false;
                            long delay = Calendar.getInstance().getTimeInMillis() - timer;
                            long start = selected - delay;


                            Timer.launch(selected, this);
                            //Show full screen wear timer
                            if (mStacks.get("0").lastElement() instanceof LogView) {
                                if (Preferences.getBoolean("FULLSCREEN_BREAKTIMER")) {
                                    FullScreenBreakTimer.start(this, 0, 1472, "workoutName", "");
                                }
                            } else if (mStacks.get("1").lastElement() instanceof LogViewViewPager) {
                                if (Preferences.getBoolean("FULLSCREEN_BREAKTIMER")) {
                                    FullScreenBreakTimer.start(this, 0, 1472, "workoutName", "");
                                }
                            } else if (mStacks.get("2").lastElement() instanceof LogView) {
                                if (Preferences.getBoolean("FULLSCREEN_BREAKTIMER")) {
                                    FullScreenBreakTimer.start(this, 0, 1472, "workoutName", "");
                                }
                            }
                            Logging.debug("WEAR_TEST", "Got pause start time: " + timer + "; " + new Date(timer));
                            Logging.debug("WEAR_TEST", "Current date: " + new Date(Calendar.getInstance().getTimeInMillis()));
                            Logging.debug("WEAR_TEST", "Time difference due to delay: " + delay);
                            Logging.debug("WEAR_TEST", "Time left: " + start);
                        }

                    }

                }
            } else if ("/exercise_timer".equals(path)) {
                if (!FullScreenBreakTimer.isOpen) {
                    DataMapItem dataMapItem = DataMapItem.fromDataItem(dataEvent.getDataItem());
                    long timer = dataMapItem.getDataMap().getLong("exercise_timer_start");
                    long selected = dataMapItem.getDataMap().getLong("exercise_timer_selected");
                    String uuid = dataMapItem.getDataMap().getString("exercise_timer_uuid");
                    ExerciseTimer.setWorkoutId(dataMapItem.getDataMap().getLong("exercise_timer_id"));
                    if (timer == -11111) {
                        Logging.debug("WEAR_TEST", "Got exercise stop value: " + timer);
                        if (ExerciseTimer.isRunning()) {
                            if (FullScreenBreakTimer.isOpen) {
                                FullScreenBreakTimer.stopManually = true;
                            }
                            Logging.debug("WEAR_TEST", "Stopping exercise timer with value" + timer);
                            if (mStacks.get("0").lastElement() instanceof LogView) {
                                if (((LogView) mStacks.get("0").lastElement()).getExerciseUUID().equals(uuid)) {
                                    ((LogView) mStacks.get("0").lastElement()).stopExerciseTimerFromWear();
                                }

                            } else if (mStacks.get("1").lastElement() instanceof LogViewViewPager) {
                                if (getLogPager().getCurrentLogView().getExerciseUUID().equals(uuid)) {
                                    getLogPager().getCurrentLogView().stopExerciseTimerFromWear();
                                }

                            } else if (mStacks.get("2").lastElement() instanceof LogView) {
                                if (((LogView) mStacks.get("2").lastElement()).getExerciseUUID().equals(uuid)) {
                                    ((LogView) mStacks.get("2").lastElement()).stopExerciseTimerFromWear();
                                }
                            } else {
                                ExerciseTimer.stop();
                            }
                        }
                    } else {
                        if (!Timer.isRunning()) {


                            FullScreenBreakTimer.stopManually = false;

                            long delay = Calendar.getInstance().getTimeInMillis();

                            selected = selected * 1000;

                            Logging.debug("WEAR_TEST", "Got exercise start time: " + timer + "; " + new Date(timer));
                            Logging.debug("WEAR_TEST", "Current date: " + new Date(Calendar.getInstance().getTimeInMillis()));
                            Logging.debug("WEAR_TEST", "Time difference due to delay: " + (delay - timer));
                            Logging.debug("WEAR_TEST_BT", "Time left: " + selected);
                            Logging.debug("WEAR_TEST_BT", "Time selected: " + selected / 1000);

                            ExerciseTimer.removeAllDelegates();
                            ExerciseTimer.setStartTime(selected - 1000);
                            ExerciseTimer.setStartedFromWear(true);
                            if (mStacks.get("0").lastElement() instanceof LogView) {
                                if (((LogView) mStacks.get("0").lastElement()).getExerciseUUID().equals(uuid)) {
                                    ExerciseTimer.setDelegate((LogView) mStacks.get("0").lastElement(), this);

                                    ((LogView) mStacks.get("0").lastElement()).startExerciseTimerFromWear(selected, selected / 1000);


                                }

                            }
                            if (mStacks.get("1").lastElement() instanceof LogViewViewPager) {
                                if (getLogPager().getCurrentLogView().getExerciseUUID().equals(uuid)) {
                                    ExerciseTimer.setDelegate(getLogPager().getCurrentLogView(), this);
                                    getLogPager().getCurrentLogView().startExerciseTimerFromWear(selected, selected / 1000);


                                }

                            }
                            if (mStacks.get("2").lastElement() instanceof LogView) {
                                if (((LogView) mStacks.get("2").lastElement()).getExerciseUUID().equals(uuid)) {
                                    ExerciseTimer.setDelegate((LogView) mStacks.get("2").lastElement(), this);
                                    ((LogView) mStacks.get("2").lastElement()).startExerciseTimerFromWear(selected, selected / 1000);

                                }
                            }
                            if (!(mStacks.get("0").lastElement() instanceof LogView) && !(mStacks.get("1").lastElement() instanceof LogViewViewPager) && !(mStacks.get("2").lastElement() instanceof LogView)) {
                                ExerciseTimer.launch(selected, this);
                            }


                        }
                    }
                }

            } else if ("/fit_session".equals(path)) {
                DataMapItem dataMapItem = DataMapItem.fromDataItem(dataEvent.getDataItem());
                ArrayList<String> sessions = dataMapItem.getDataMap().getStringArrayList("fit");
                if (sessions == null) {
                    Logging.debug("WEAR_TEST", "Fit sessions transferred null");
                    continue;
                }
                for (int index = 0; index < sessions.size(); index++) {
                    try {
                        JSONObject object = new JSONObject(sessions.get(index));
                        object = object.getJSONObject("object");
                        long start = object.getLong("start");
                        long end = object.getLong("end");
                        int calories = object.getInt("calories");
                        String nextExerciseName = object.getString("name");
                        Logging.debug("WEAR_TEST", "Got fitness session for workout: " + nextExerciseName);
                        Logging.debug("WEAR_TEST", "Got pause start time: " + start + "; " + new Date(start));
                        Logging.debug("WEAR_TEST", "Got pause end time time: " + end + "; " + new Date(end));
                        Logging.debug("WEAR_TEST", "Got calories: " + calories);

                        if (start != 0 || end != 0) {
                            GoogleFitHelper helper = new GoogleFitHelper(this);
                            helper.uploadTestData(nextExerciseName, new Date(start), new Date(end), calories);
                        }
                    } catch (JSONException e) {

                    }
                }
                Wearable.getDataClient(this).deleteDataItems(dataMapItem.getUri());
            } else if ("/mobile_request".equals(path)) {
                WearCommunicationHelper.getInstance(this).runAfterSync();
            }

            if (dataEvent.getDataItem().getUri().getPath().equals("/ourAppDatabase")) {
                Preferences.putBoolean("WEAR_APP_CONNECTED", true);
            } else if (dataEvent.getDataItem().getUri().getPath().equals("/wear_transfer")) {
                Preferences.putStringSet("WEAR_TRANSFER", new HashSet<>());
            } else if (dataEvent.getDataItem().getUri().getPath().equals("/wear_transfer_exercises")) {
                Preferences.putStringSet("WEAR_TRANSFER_EXERCISES", new HashSet<>());
            }


            if (path.equals("/mobile_transfer")) {
                DataMapItem dataMapItem = DataMapItem.fromDataItem(dataEvent.getDataItem());
                TransferTask transferTask = new TransferTask(this, dataMapItem);
                transferTask.execute();
            } else if (path.equals("/mobile_transfer_settings")) {
                DataMapItem dataMapItem = DataMapItem.fromDataItem(dataEvent.getDataItem());
                Preferences.putLong("LAST_COUNTDOWN_TIME", dataMapItem.getDataMap().getLong("LAST_COUNTDOWN_TIME"));
            }
        }
    }

    private class TransferTask extends AsyncTask {
        DataMapItem item;

        public TransferTask(Context context, DataMapItem item) {
            this.item = item;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object[] objects) {

            ArrayList<String> stringQueries = item.getDataMap().getStringArrayList("queries");
            ArrayList<String> json = item.getDataMap().getStringArrayList("json");
            if (stringQueries == null || stringQueries.isEmpty())
                return null;


            Logging.debug("WEAR_TEST", "Got " + stringQueries.size() + " queries, executing...");

            for (int index = 0; index < stringQueries.size(); index++) {
                try {
                    Cursor cursor;
                    Logging.debug("WEAR_TEST", stringQueries.get(index));
                    cursor = myDBAdapter.open().rawQuery(stringQueries.get(index), null);
                    Logging.debug("WEAR_TEST", "Handled cursor count: " + cursor.getCount());
                    if (cursor.moveToFirst()) {
                        Logging.debug("WEAR_TEST", "handled log row id: " + cursor.getLong(1));
                    }
                    Logging.debug("WEAR_TEST", DatabaseUtils.dumpCursorToString(cursor));


                } catch (Exception e) {
                    Logging.debug("WEAR_TEST", e.getLocalizedMessage());
                }
            }
            if (json != null && !json.isEmpty()) {
                for (int index = 0; index < json.size(); index++) {
                    try {
                        Logging.debug("WEAR_TEST", json.get(index));
                        JSONObject journalRow = new JSONObject(json.get(index));

                        myDBAdapter.insertJournalRow(json.get(index), ((JSONObject) journalRow.get("object")).getString("id"));
                    } catch (JSONException e) {
                        Logging.debug("WEAR_TEST", e.getLocalizedMessage());
                    }
                }
            } else {
                Logging.debug("WEAR_TEST", "Json set is null or empty");
            }

            Wearable.getDataClient(MainActivity.this).deleteDataItems(item.getUri());
            myDBAdapter.close();
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {

            try {
                refreshUIAfterSync();
            } catch (Exception e) {

            }
            startSyncTask();

        }

    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        Logging.debug("WEAR_TEST", "Wear message incoming from " + messageEvent.getSourceNodeId());
        Logging.debug("WEAR_TEST", "Got message from wear: " + new String(messageEvent.getData()));
        if (new String(messageEvent.getData()).equals("send_db")) {
            FileSender.syncData(this);
        }
    }


    @Override
    public void onCapabilityChanged(CapabilityInfo capabilityInfo) {
        Logging.debug("WEAR_TEST", "onCapabilityChanged: " + capabilityInfo);
    }


    public void stopScroll() {

    }

    public void doScroll() {

    }



    public static boolean checkIfHuawei() {
        return false;
    }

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
                    URL myImageUrl = new URL(serverUrl(urlFirstPart + urlSecondPart));
                    InputStream myInStream = myImageUrl.openStream();
                    download = BitmapFactory.decodeStream(myInStream);
                    myInStream.close();
                } catch (Exception e) {

                    //Fall back to the English image
                    if (download == null) {
                        InputStream myInStream = null;
                        try {
                            URL myImageUrl = new URL(serverUrl(urlFirstPart + "en_image.png"));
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

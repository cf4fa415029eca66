package com.lannera.point;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.facebook.FacebookSdk;
import com.facebook.ads.AudienceNetworkAds;
import com.lannera.point.util.GeneratorMath;
import com.lannera.point.util.LocaleHelper;
import com.lannera.point.util.Logging;
import com.lannera.point.util.Preferences;
import com.lannera.point.util.ScreenUtils;
import com.lannera.point.util.StyleHelper;
import com.lannera.point.util.SubscriptionHelper;
import com.lannera.point.view.MuscleSelector;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;
import java.util.TimeZone;
import org.onepf.oms.SkuMappingException;

public class MainActivity extends AppCompatActivity implements DataClient.OnDataChangedListener,
        MessageClient.OnMessageReceivedListener, CapabilityClient.OnCapabilityChangedListener {
    private static final Handler freePWHandler = new Handler(Looper.getMainLooper());
    private static final Handler videoHandler = new Handler(Looper.getMainLooper());
    public static PurchasesUpdatedListener purchasesUpdatedListener;
    public static int pageNum = 0;
    private static SmoothViewPager viewPager = null;
    private static ArrayList<ListViewItem> extrasItems = null;
    private static int versionId;
    private static int shopId;
    static PowerManager.WakeLock wakeLock;
    private static Context mContext;
    private DBAdapter myDBAdapter;
    private HashMap<String, Stack<Fragment>> mStacks;
    private HashMap<String, Stack<String>> mTags;
    private HashMap<String, Stack<String>> mTitles;
    private RadioGroup bottomNavBar;
    private Toolbar appBar;
    private TextView toolbarTitleTextView;
    private TextView toolbarSubtitleTextView;
    private TabLayout muscleSelect;
    private TabLayout workoutSelect;
    private FirebaseAnalytics mFirebaseAnalytics;
    Toolbar.LayoutParams titleParams;
    private boolean isUnitsSelector;
    private boolean isUnitsRestore;
    private String skuWorkout;
    private boolean isBackDoor;
    private String passedPackage;
    SharedPreferences.Editor editor;
    private SharedPreferences prefs;
    private PowerManager power;
    private ProgressBar progressBar;
    long start;

    private SubscriptionHelper mSubHelper;

    private StyleHelper mStyleHelper;

    private HashMap<Long, String> oldLogsDates;

    private ViewGroup toolbarTitleSubtitleGroupView;

    private AdView adView;

    private AdRequest adRequest;

    SimpleDateFormat syncDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
            Locale.getDefault());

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

}

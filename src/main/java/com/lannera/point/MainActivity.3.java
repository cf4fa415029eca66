package com.lannera.point;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.window.layout.WindowMetrics;
import androidx.window.layout.WindowMetricsCalculator;

import com.android.billingclient.api.BillingClient;
import com.facebook.FacebookSdk;
import com.lannera.point.util.Logging;
import com.lannera.point.util.Preferences;
import com.lannera.point.util.ScreenUtils;
import com.lannera.point.util.ScreenshotHelper;
import com.lannera.point.util.SimpleOnTabSelectedListener;
import com.lannera.point.util.SubscriptionHelper;
import com.lannera.point.util.SummaryHelper;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Stack;
import java.util.UUID;
import org.codechimp.apprater.AppRater;

public class MainActivity extends AppCompatActivity implements DataClient.OnDataChangedListener,
        MessageClient.OnMessageReceivedListener,
        CapabilityClient.OnCapabilityChangedListener
{


    public enum WindowSizeClass { COMPACT, MEDIUM, EXPANDED }
    private Toolbar appBar;
    private String FB_ENDING;
    private FirebaseAnalytics mFirebaseAnalytics;
    private TabLayout muscleSelect, workoutSelect;
    private RewardedAd rewardedAd;
    private static final Handler videoHandler = new Handler(Looper.getMainLooper());
    private HashMap<String, Stack<String>> mTitles;
    private HashMap<String, Stack<Fragment>> mStacks;
    private boolean woNeedRefresh;
    private static int versionId;
    SimpleDateFormat syncDateFormat;
    private SubscriptionHelper mSubHelper;
    private AdView adView;
    private BillingClient billingClient;
    private AdRequest adRequest;
    private DBAdapter myDBAdapter;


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
}

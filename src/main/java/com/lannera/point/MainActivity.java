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

    private static int shopId;
    private static int versionId;
    private static int priceTypeConsumable = 0;
    static PowerManager.WakeLock wakeLock;


    /**
     * Static, so the current page is shared by every instance and outlives a recreated activity
     * within the process.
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
    private FirebaseAnalytics mFirebaseAnalytics;
    private BillingClient billingClient;
    private AdRequest adRequest;
    private AdView adView;
    private DBAdapter myDBAdapter;
    private SharedPreferences prefs;
    private PowerManager power;
    private ProgressDialog initSpin;
    private ProgressBar progressBar;
    private String passedPackage;
    private String skuWorkout;
    private boolean isBackDoor;
    private boolean isUnitsRestore;
    private boolean isUnitsSelector;
    private HashMap<String, Stack<Fragment>> mStacks;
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

    long start, end;
    private TextView toolbarTitleTextView, toolbarSubtitleTextView;
    private ViewGroup toolbarTitleSubtitleGroupView;

    public static boolean isInLogExerciseDetailActivity = false;
    private long workoutStartTime = 0l, workoutStopTime = 0l, startTime = 0l;
    long timeInMilliseconds = 0l,
            timeSwapBuff = 0l, updatedTime = 0l, timerOutputTime = 0l;
    SharedPreferences.Editor editor;
    private boolean woNeedRefresh = false;
    /**
     * HH gives a 24-hour clock. The pattern has no AM/PM field.
     */
    SimpleDateFormat syncDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    Vector<String> invalidIds = new Vector<>();
    private int mLastPage = 0;
    private TabLayout workoutSelect, muscleSelect;
    private static final int REQUEST_SHOW_PRO_AD = 2;

    /**
     * Both handlers use the main looper, so anything they run executes on the UI thread.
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
}

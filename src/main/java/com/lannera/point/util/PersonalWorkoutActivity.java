/*
 * Hosts the PersonalWorkout fragment in a toolbar screen and decides what happens when the user
 * confirms from the toolbar's action mode. Callers launch it through one of the static start
 * methods. These set static flags before firing an intent limited to this app's package, and
 * onCreate and finishActionMode read those flags later. finishActionMode takes one of three paths:
 * record a single purchase and close, record a subscription and open the promo screen, or run
 * workout generation. Result codes that come back to this activity are written to Preferences.
 */
package com.lannera.point.util;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.lannera.point.MainActivity;
import com.lannera.point.NewPromoActivity;
import com.lannera.point.R;
import com.lannera.point.view.PersonalWorkout;

import java.util.Locale;

public class PersonalWorkoutActivity extends AppCompatActivity {

    private ActionMode actionMode;
    private Toolbar appBar;
    /**
     * The flags are static and each start overload sets only its own ones, so the others keep
     * whatever an earlier launch in the same process left in them.
     */
    private static boolean freePW;
    private static boolean afterSubPurchase;
    private static boolean singlePurchase;
    /**
     * Only read and written through the accessors below; nothing in this class uses it.
     */
    private boolean neutral = false;

    public static void start(final Activity activity, boolean free) {
        Intent intent = new Intent("com.lannera.point.util.PersonalWorkoutActivity");
        // Limiting the intent to this package makes the action string resolve only to this app's
        // activities.
        intent.setPackage(activity.getPackageName());
        freePW = free;
        activity.startActivity(intent);
    }

    /**
     * The flag set here is checked first in finishActionMode, so it takes priority over
     * afterSubPurchase and freePW.
     */
    public static void startSingle(Activity activity, boolean b) {

        Intent intent = new Intent("com.lannera.point.util.PersonalWorkoutActivity");
        singlePurchase = b;
        intent.setPackage(activity.getPackageName());
        activity.startActivity(intent);
    }

    public static void start(final Activity activity, boolean free, boolean afterPurchase) {
        Intent intent = new Intent("com.lannera.point.util.PersonalWorkoutActivity");
        intent.setPackage(activity.getPackageName());
        freePW = free;
        afterSubPurchase = afterPurchase;
        // Uses startActivityForResult with request code 5678, so the calling activity gets this
        // screen's result in its own onActivityResult.
        activity.startActivityForResult(intent, 5678);

    }

    public boolean isNeutral() {
        return neutral;
    }

    public void setNeutral(boolean neutral) {
        this.neutral = neutral;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logging.debug("TEST", "WPA onAct result with code " + resultCode);
        if (resultCode == 11111 || resultCode == 33333 || resultCode == 66666) {
            Preferences.putInt(Preferences.KEYS.BW_PURCHASE_OK, resultCode);
            finish();
        } else if (resultCode == 0) {
            Preferences.putBoolean(Preferences.KEYS.PW_SUB_PURCHASED, false);
            MainActivity.showInterstitional();
        }
    }

    // ==========================================================
    // action mode overrides
    // ==========================================================

    private ActionMode.Callback getEditingActionModeCallback(final int mCurrentCount){
        return new ActionMode.Callback() {
            private boolean done = false;
            @Override
            public boolean onCreateActionMode (ActionMode mode, Menu menu){
                MenuInflater inflater = mode.getMenuInflater();
                // Inflates the editing menu and renames its done item to Save.
                inflater.inflate(R.menu.mode_editing, menu);
                MenuItem done = menu.findItem(R.id.action_done);
                done.setTitle(R.string.Save);
                return true;
            }

            @Override
            public boolean onPrepareActionMode (ActionMode mode, Menu menu){
                // Returning false tells the framework the menu did not change, so it is not
                // redrawn.
                return false;
            }

            @Override
            public boolean onActionItemClicked (ActionMode mode, MenuItem item){
                Logging.debug("TEST", "Clicked " + item.getItemId());
                // Any item click only logs its id and sets this flag; the action mode stays open.
                done = true;

                return true;
            }

            @Override
            public void onDestroyActionMode (ActionMode mode){
                // Clearing the field lets startActionMode open a new action mode next time.
                actionMode = null;
            }
        };
    }

    public void startActionMode(int mCurrentCount){
        // The guard stops a second action mode being stacked while one is active.
        if (actionMode == null) {
            // appBar is only assigned in onCreate, so this must not be called before onCreate has
            // run.
            actionMode = appBar.startActionMode(getEditingActionModeCallback(mCurrentCount));
        }
    }

    /**
     * The branch order decides the outcome: with both singlePurchase and afterSubPurchase true,
     * only the single-purchase keys are written and the activity closes.
     */
    public void finishActionMode(){
        Logging.debug("TEST", "After sub purchase? " + afterSubPurchase);
        if(singlePurchase) {
            Preferences.putBoolean(Preferences.KEYS.PW_SINGLE_PURCHASE, true);
            Preferences.putBoolean(Preferences.KEYS.SINGLE_PURCHASE_OK, true);
            finish();
        } else if(afterSubPurchase){
            Preferences.putBoolean(Preferences.KEYS.PW_SUB_PURCHASED, true);
            NewPromoActivity.start(this, "WORKOUT", 2, 0);
        }else {
            if(freePW){
                Logging.debug("TEST", "Creating next generation date for free PW");
                // When the workout is free, the generator state is advanced and the next
                // generation date is created before the generation task starts.
                GeneratorMath math = new GeneratorMath(this);
                math.upState();
                math.createNextGenDate("");
            }
            new GenTask(this, true, false).execute();
        }
    }
    // ==========================================================
    // override methods
    // ==========================================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Orientation is set before super.onCreate so the activity starts in the chosen
        // orientation.
        ScreenUtils.checkIfTabletAndSetOrientation(this);
        super.onCreate(savedInstanceState);
        // Must run before any Preferences call made by this activity, because the static put and
        // get methods use the instance that initialize creates.
        Preferences.initialize(this);
        if (!ScreenUtils.isTablet(this)) {
            // requestWindowFeature only takes effect before setContentView, which is why this
            // comes first and only on phones.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            Window win = getWindow();
            win.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        }

        LocaleHelper.onCreate(this, Locale.getDefault().getLanguage());

        // set current content
        setContentView(R.layout.layout_personal_workout_activity);

        // set up toolbar
        appBar = findViewById(R.id.appBarPWA);
        setSupportActionBar(appBar);

        // The fragment receives the static afterSubPurchase flag. commitAllowingStateLoss lets the
        // commit go through even after state has been saved, though the transaction can then be
        // lost on restore.
        getSupportFragmentManager().beginTransaction().replace(R.id.llPersonalWorkoutContainer,
                PersonalWorkout.newInstance(true, afterSubPurchase)).commitAllowingStateLoss();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Reapplies the full-screen flags on every configuration change the activity handles
        // itself, with no tablet check.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window win = getWindow();
        win.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public void onBackPressed() {
        // Back closes the screen without setting a result, so a caller that used
        // startActivityForResult receives RESULT_CANCELED.
        finish();
    }
}

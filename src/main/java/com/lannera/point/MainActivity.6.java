package com.lannera.point;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import com.facebook.login.LoginManager;
import com.lannera.point.util.BlurUtils;
import com.lannera.point.util.Logging;
import com.lannera.point.util.Preferences;
import com.lannera.point.util.ScreenUtils;
import com.lannera.point.util.StyleHelper;
import com.lannera.point.util.SubscriptionHelper;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.MessageClient;
import com.google.firebase.analytics.FirebaseAnalytics;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Stack;

public class MainActivity extends AppCompatActivity implements DataClient.OnDataChangedListener,
        MessageClient.OnMessageReceivedListener, CapabilityClient.OnCapabilityChangedListener {

    private StyleHelper mStyleHelper;

    // Firebase
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Per-tab back stacks keyed by the tab index as a string ("0" to "4"). Every pop removes one
     * entry from each of the three maps together, so they are kept in step.
     */
    private HashMap<String, Stack<Fragment>> mStacks;
    //Tags
    private HashMap<String, Stack<String>> mTags;
    //Title
    private HashMap<String, Stack<String>> mTitles;

    private SubscriptionHelper mSubHelper;

    /**
     * The current tab index, static and shared by every instance. It is used as a map key through
     * String.valueOf.
     */
    public static int pageNum = 0;

    private static SmoothViewPager viewPager;

    SimpleDateFormat syncDateFormat;
    private SharedPreferences prefs;
    SharedPreferences.Editor editor;
    private String FB_ENDING;
    private AdView adView;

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
            case 1441:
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

}

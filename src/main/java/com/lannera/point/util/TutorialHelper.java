/*
 * Runs a phone-only chain of tap-target hints over the log screen, each hint started from the
 * previous hint's dismissal callback through MainActivity.createShowcase. The chain goes 1 then 2,
 * and then branches on the shared static isTimeBased flag. One branch goes 3 then 4; the
 * time-based branch goes 3Time, 7, 8 and then 4. Both branches end with 5 and 6, and 7End then
 * 8End is a separate two-step chain. Each dismissal stores a TUT_LOGVIEW_SHOWN* preference flag.
 * The view arguments are handed down the chain so later steps can target them.
 */
package com.lannera.point.util;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.lannera.point.MainActivity;
import com.lannera.point.R;
import com.getkeepsafe.taptargetview.TapTargetView;

/**
 * One helper is cached at a time; getInstance replaces it when called with a different
 * MainActivity, so hints are built against the activity passed most recently.
 */
public class TutorialHelper {

    private MainActivity mainActivity;
    /**
     * Static, so it is shared by every instance and outlives any one of them. It is read only when
     * hint 2 is dismissed, so a change made before that moment still picks the branch.
     */
    private static boolean isTimeBased;
    private static TutorialHelper instance = null;

    /**
     * Never touches isTimeBased, so the value last set stays in force, even for a new helper built
     * for a different activity.
     */
    public static TutorialHelper getInstance(MainActivity mainActivity) {

        if(instance == null || instance.mainActivity != mainActivity) {
            instance = new TutorialHelper(mainActivity);
        }
        return instance;
    }

    public static void setIsTimeBased(boolean b){
        isTimeBased = b;
    }

    /**
     * Updates isTimeBased whether the instance is reused or replaced: a new helper sets it in its
     * constructor, and a reused one sets it through setIsTimeBased.
     */
    public static TutorialHelper getInstance(MainActivity mainActivity, boolean isTimeBased) {

        if(instance == null || instance.mainActivity != mainActivity) {
            instance = new TutorialHelper(mainActivity, isTimeBased);
        }
        else {
            setIsTimeBased(isTimeBased);
        }
        return instance;
    }

    /**
     * Public, so an instance built directly is not the cached one that getInstance returns.
     */
    public TutorialHelper(MainActivity mainActivity) {

        this.mainActivity = mainActivity;
    }

    public TutorialHelper(MainActivity mainActivity, boolean isTimeBased) {

        this.mainActivity = mainActivity;
        setIsTimeBased(isTimeBased);
    }


    public void startWorkoutScenario1() {
    }

    public void startLogScenario1(final FrameLayout buttonWorkoutTimer,
                                  final View timerView, final ImageButton scrollButtonRight,
                                  final ViewPager pagerRepsTime, final EditText editTextTimer, final Button startButton) {

        // Every step repeats this tablet check. Because the next step starts only from a dismissal
        // callback, on tablets no hint shows and the whole chain stops at its first step.
        if(ScreenUtils.isTablet(mainActivity)) return;

        Logging.debug("TEST", "Starting scenario 1");

        // A click on the target is routed into dismissal, so tapping the target advances the chain
        // the same way as any other dismissal.
        mainActivity.createShowcase(mainActivity.getOverflowReference(), mainActivity.getString(R.string.logEditInfo), new TapTargetView.Listener(){
            @Override
            public void onTargetClick(TapTargetView view) {
                view.dismiss(false);
            }

            @Override
            public void onTargetDismissed(TapTargetView view, boolean userInitiated) {
                super.onTargetDismissed(view, userInitiated);

                // The flag is written before the next step starts, so it is stored even when that
                // step returns early.
                Preferences.putBoolean("TUT_LOGVIEW_SHOWN", true);
                startLogScenario2(buttonWorkoutTimer, timerView, scrollButtonRight, pagerRepsTime, editTextTimer, startButton);
            }
        });
    }

    public void startLogScenario2(final FrameLayout buttonWorkoutTimer, final View timerView,
                                  final ImageButton scrollButtonRight, final ViewPager pagerRepsTime,
                                  final EditText editTextTimer, final Button startButton) {

        if(ScreenUtils.isTablet(mainActivity)) return;

        Logging.debug("TEST", "Starting scenario 2");

        // The extra argument is the target width divided by 1.3, truncated to int, then passed
        // through calculateDp. For example, a 260 px button gives 200 and a 100 px one gives 76.
        mainActivity.createShowcase(buttonWorkoutTimer, mainActivity.getString(R.string.TippWorkoutTimer), new TapTargetView.Listener(){
            @Override
            public void onTargetClick(TapTargetView view) {
                view.dismiss(false);
            }

            @Override
            public void onTargetDismissed(TapTargetView view, boolean userInitiated) {

                Preferences.putBoolean("TUT_LOGVIEW_SHOWN2", true);
                Logging.debug("TEST", "Time based status in scenario 2: "+isTimeBased);

                // isTimeBased is read here, at dismissal time, not when hint 2 started. Time-based
                // mode detours through the timer text field and start button before reaching hint
                // 4.
                if(isTimeBased) startLogScenario3Time(timerView, scrollButtonRight, pagerRepsTime, editTextTimer, startButton);
                else startLogScenario3(timerView, scrollButtonRight, pagerRepsTime);
                super.onTargetDismissed(view, userInitiated);
            }
        }, mainActivity.calculateDp((int) (buttonWorkoutTimer.getWidth()/1.3)));
    }

    public void startLogScenario3(final View timerView, final ImageButton scrollButtonRight, final ViewPager pagerRepsTime) {

        if(ScreenUtils.isTablet(mainActivity)) return;

        Logging.debug("TEST", "Starting scenario 3");

        mainActivity.createShowcase(timerView, mainActivity.getString(R.string.GetProVersionAlert03), new TapTargetView.Listener(){
            @Override
            public void onTargetClick(TapTargetView view) {
                view.dismiss(false);
            }

            @Override
            public void onTargetDismissed(TapTargetView view, boolean userInitiated) {
                super.onTargetDismissed(view, userInitiated);
                Preferences.putBoolean("TUT_LOGVIEW_SHOWN3", true);
                // Goes straight to the pager hint, skipping 7 and 8.
                startLogScenario4(pagerRepsTime, scrollButtonRight);
            }
        }, mainActivity.calculateDp((int) (timerView.getWidth()/1.3)));
    }

    public void startLogScenario4(final ViewPager pagerRepsTime, final ImageButton scrollButtonRight) {

        if(ScreenUtils.isTablet(mainActivity)) return;

        Logging.debug("TEST", "Starting scenario 4");

        // Unlike the other steps, the size argument here is a quarter of the pager's raw width
        // with no calculateDp, using integer division (1080 gives 270). A view not yet laid out
        // reports width 0, which gives 0.
        mainActivity.createShowcase(pagerRepsTime, mainActivity.getString(R.string.SwipeTipp2), new TapTargetView.Listener(){
            @Override
            public void onTargetClick(TapTargetView view) {
                view.dismiss(false);
            }

            @Override
            public void onTargetDismissed(TapTargetView view, boolean userInitiated) {
                Preferences.putBoolean("TUT_LOGVIEW_SHOWN4", true);
                super.onTargetDismissed(view, userInitiated);
                // The button width is read at dismissal time, after layout has had a chance to
                // run.
                startLogScenario5(scrollButtonRight, scrollButtonRight.getWidth());
            }
        }, pagerRepsTime.getWidth()/4);
    }

    public void startLogScenario5(final ImageButton scrollButtonRight, int width) {

        if(ScreenUtils.isTablet(mainActivity)) return;

        Logging.debug("TEST", "Starting scenario 4");

        mainActivity.createShowcase(scrollButtonRight, mainActivity.getString(R.string.PlusButtonTipp), new TapTargetView.Listener(){
            @Override
            public void onTargetClick(TapTargetView view) {
                view.dismiss(false);
            }

            @Override
            public void onTargetDismissed(TapTargetView view, boolean userInitiated) {
                Preferences.putBoolean("TUT_LOGVIEW_SHOWN5", true);
                super.onTargetDismissed(view, userInitiated);
                // Last hint of the shared path; its dismissal opens the animated swipe demo.
                startLogScenario6();
            }
        }, mainActivity.calculateDp((int) (scrollButtonRight.getWidth()/1.3)));
    }

    public void startLogScenario6() {

        if(ScreenUtils.isTablet(mainActivity)) return;

        Logging.debug("TEST", "Starting scenario 5");

        // A transparent, undimmed dialog hosts the image the hint points at, so only the showcase
        // overlay stands out over the log screen.
        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
        builder.setView(R.layout.dialog_transparent);

        final AlertDialog focusDialog = builder.create();

        focusDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        focusDialog.getWindow().setDimAmount(0);
        focusDialog.show();

        // Looked up only after show(), once the dialog's layout has been inflated.
        final ImageView iv = focusDialog.findViewById(R.id.tvTransparentTv);
        final int[] imageResources = {R.drawable.image_swipe_right_black, R.drawable.image_swipe_left_black};

        // Handler() binds to the calling thread's Looper. The runnable first swaps after 1000 ms
        // and then re-posts itself every 1000 ms until the dialog's dismiss listener clears the
        // queue.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            int imageIndex = 0;

            @Override
            public void run() {

                iv.setImageResource(imageResources[imageIndex]);
                // Cycles 0, 1, 0 and so on: after index 1 is shown the counter becomes 2, which
                // exceeds length-1 = 1, so it resets to 0.
                imageIndex++;
                if(imageIndex > imageResources.length-1) {
                    imageIndex = 0;
                }
                handler.postDelayed(this, 1000);
            }
        }, 1000);

        // The returned view is kept so the dialog's dismiss listener can close it too.
        final TapTargetView tapTarget = mainActivity.createShowcase(iv, mainActivity.getString(R.string.SwipeTipp), new TapTargetView.Listener(){
            @Override
            public void onTargetClick(TapTargetView view) {
                view.dismiss(false);
            }

            @Override
            public void onTargetDismissed(TapTargetView view, boolean userInitiated) {
                Preferences.putBoolean("TUT_LOGVIEW_SHOWN6", true);
                super.onTargetDismissed(view, userInitiated);

                // Dismissing the dialog fires its listener, which dismisses this showcase again;
                // the isShowing check keeps the dialog from being dismissed twice.
                if(focusDialog != null && focusDialog.isShowing()) {
                    focusDialog.dismiss();
                }
            }
        }, mainActivity.calculateDp(200));

        // Handles any dismissal of the dialog, including one the showcase did not start. It stops
        // the image loop, closes the showcase and ends the tutorial.
        focusDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {

                handler.removeCallbacksAndMessages(null);
                tapTarget.dismiss(true);

                // The flag is set before the request is made, so the Google Fit permission request
                // happens at most once per stored preferences, even if it fails.
                if(!Preferences.getBoolean("FIT_DIALOG_SHOWN", false)) {

                    Preferences.putBoolean("FIT_DIALOG_SHOWN", true);
                    GoogleFitHelper fitHelper = new GoogleFitHelper(mainActivity);
                    fitHelper.requestOAuthPermission();
                }
            }
        });
    }



    public void startLogScenario3Time(final View timerView, final ImageButton scrollButtonRight, final ViewPager pagerRepsTime, EditText editTextTimer, final Button startButton) {

        if(ScreenUtils.isTablet(mainActivity)) return;

        Logging.debug("TEST", "Starting scenario 3 for time based");

        mainActivity.createShowcase(timerView, mainActivity.getString(R.string.GetProVersionAlert03), new TapTargetView.Listener(){
            @Override
            public void onTargetClick(TapTargetView view) {
                view.dismiss(false);
            }

            @Override
            public void onTargetDismissed(TapTargetView view, boolean userInitiated) {
                super.onTargetDismissed(view, userInitiated);
                Preferences.putBoolean("TUT_LOGVIEW_SHOWN3", true);
                // Continues into the timer text field and start button instead of going straight
                // to the pager hint as step 3 does.
                startLogScenario7(editTextTimer, startButton, pagerRepsTime, scrollButtonRight);
            }
        }, mainActivity.calculateDp((int) (timerView.getWidth()/1.3)));
    }

    public void startLogScenario7(final EditText editTextTimer, final Button startButton, final ViewPager pagerRepsTime, final ImageButton scrollButtonRight) {

        if(ScreenUtils.isTablet(mainActivity)) return;

        Logging.debug("TEST", "Starting scenario 4");

        mainActivity.createShowcase(editTextTimer, mainActivity.getString(R.string.TippExerciseTimerTextfield), new TapTargetView.Listener(){
            @Override
            public void onTargetClick(TapTargetView view) {
                view.dismiss(false);
            }

            @Override
            public void onTargetDismissed(TapTargetView view, boolean userInitiated) {
                Preferences.putBoolean("TUT_LOGVIEW_SHOWN7", true);
                super.onTargetDismissed(view, userInitiated);
                startLogScenario8(startButton, scrollButtonRight, pagerRepsTime);
            }
        }, mainActivity.calculateDp((int) (editTextTimer.getWidth()/1.3)));
    }

    public void startLogScenario8(final Button startButton, final ImageButton scrollButtonRight, final ViewPager pagerRepsTime) {

        if(ScreenUtils.isTablet(mainActivity)) return;

        Logging.debug("TEST", "Starting scenario 4");

        mainActivity.createShowcase(startButton, mainActivity.getString(R.string.TippExerciseTimerButton), new TapTargetView.Listener(){
            @Override
            public void onTargetClick(TapTargetView view) {
                view.dismiss(false);
            }

            @Override
            public void onTargetDismissed(TapTargetView view, boolean userInitiated) {
                Preferences.putBoolean("TUT_LOGVIEW_SHOWN8", true);
                super.onTargetDismissed(view, userInitiated);
                // Rejoins the shared path at the pager hint, so time-based mode also ends with
                // hints 4, 5 and 6.
                startLogScenario4(pagerRepsTime, scrollButtonRight);
            }
        }, mainActivity.calculateDp((int) (startButton.getWidth()/1.3)));
    }

    /**
     * Shows the start-button hint alone and ends there, without the pager or swipe steps. It
     * writes the same TUT_LOGVIEW_SHOWN8 flag as step 8.
     */
    public void startLogScenario8End(final Button startButton) {

        if(ScreenUtils.isTablet(mainActivity)) return;

        Logging.debug("TEST", "Starting scenario 4");

        mainActivity.createShowcase(startButton, mainActivity.getString(R.string.TippExerciseTimerButton), new TapTargetView.Listener(){
            @Override
            public void onTargetClick(TapTargetView view) {
                view.dismiss(false);
            }

            @Override
            public void onTargetDismissed(TapTargetView view, boolean userInitiated) {
                Preferences.putBoolean("TUT_LOGVIEW_SHOWN8", true);
                super.onTargetDismissed(view, userInitiated);
            }
        }, mainActivity.calculateDp((int) (startButton.getWidth()/1.3)));
    }

    /**
     * Start of the short chain: timer field, then start button only, writing the same flags as
     * steps 7 and 8.
     */
    public void startLogScenario7End(final EditText editTextTimer, final Button startButton) {

        if(ScreenUtils.isTablet(mainActivity)) return;

        Logging.debug("TEST", "Starting scenario 4");

        mainActivity.createShowcase(editTextTimer, mainActivity.getString(R.string.TippExerciseTimerTextfield), new TapTargetView.Listener(){
            @Override
            public void onTargetClick(TapTargetView view) {
                view.dismiss(false);
            }

            @Override
            public void onTargetDismissed(TapTargetView view, boolean userInitiated) {
                Preferences.putBoolean("TUT_LOGVIEW_SHOWN7", true);
                super.onTargetDismissed(view, userInitiated);
                startLogScenario8End(startButton);
            }
        }, mainActivity.calculateDp((int) (editTextTimer.getWidth()/1.3)));
    }
}

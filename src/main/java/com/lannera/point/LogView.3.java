package com.lannera.point;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import androidx.viewpager.widget.ViewPager;
import com.lannera.point.util.ExerciseTimer;
import com.lannera.point.util.Logging;
import com.lannera.point.util.Preferences;
import com.lannera.point.util.ScreenUtils;
import com.lannera.point.util.TimeBasedHelper;
import com.lannera.point.util.WearCommunicationHelper;
import com.mobeta.android.dslv.DragSortListView;

import java.util.Calendar;
import java.util.Date;

/*
 * Log view fragment;
 * Fragment that shows one set for exercise, all logs for the selected exercise are displayed in dialog as separate fragments 
 * These fragments can be swiped to navigate between sets in dialog
 */
public class LogView extends BaseFragment implements Timer.TimerDelegate, WorkoutTimer.WorkoutTimerDelegate,
        ExerciseTimer.TimerDelegate {

    private ArrayAdapter<ListViewItem> adapter;
    private String dateForDB;
    private boolean isCardio;
    private DragSortListView logs;
    private DBAdapter myDBAdapter;
    private SharedPreferences prefs;
    private long workoutId;
    private boolean isTimeExercise;
    private ViewPager repsTimePager;
    private EditText time;
    private boolean isTimeExerciseTimerRunning;
    private long currentTimeTimerValue;
    private ImageView timeTimer;
    private Button timeTimerCountTextView;
    private long currentStartTime;
    private int currentSets = 0;
    private String workoutName = "";
    private Button timerStart;
    private int isSeparator;
    private boolean editMode;
    boolean isFromLogs = false;

    public boolean isSeparator() {
        // A missing argument reads as 0, so it is treated as not a separator.
        return getArguments().getInt("isSeparator") == 1 ? true : false;
    }

    boolean isFromExerciseDetail = false;

    /*
     * Check if its time based exercise
     */
    private boolean checkExerciseStatus() {
        myDBAdapter.open();
        // Apostrophes are doubled so the name can sit inside a quoted SQL literal, e.g. O'Neil
        // becomes O''Neil.
        Cursor ec = myDBAdapter.getExerciseRowsWithName(getArguments().getString("exerciseName").replaceAll(
                "'",
                "''"));
        boolean isTimeBased = false;
        // An empty cursor leaves isTimeExercise unchanged and returns false. Column 9 marks
        // time-based rows only when the workout is the "workoutThatWillNotAppearInLogs" one.
        if (ec.moveToFirst()) {
        	if (ec.getString(9).contains("(TimeBased)") 
        			&& workoutName.equals("workoutThatWillNotAppearInLogs")) {
                Logging.debug("TEST", "Exercise is time based, detected in checkTimeBased");
                isTimeBased = true;
                isTimeExercise = true;
                repsTimePager.setCurrentItem(1);

            } else {
                isTimeExercise = false;
            }
        }
        myDBAdapter.close();
        return isTimeBased;
    }

    private void checkTimeBased() {

        long btId = myDBAdapter.getLastBreakTimer(workoutId);
        String btTimer = String.valueOf(btId);
        if (btTimer.contains("4444") 
        		&& !workoutName.equals("workoutThatWillNotAppearInLogs")) {
            Logging.debug("TEST", "Exercise is time based, detected in onCreate, workoutId is " + workoutId);
            isTimeExercise = true;
            repsTimePager.setCurrentItem(1);
            // Only reached when the break timer id, read as decimal text, contains "4444" and this
            // is not the "workoutThatWillNotAppearInLogs" workout. The duration comes back in
            // seconds and is scaled to milliseconds for display.
            currentTimeTimerValue = Long.valueOf(TimeBasedHelper.getExerciseTimer(btTimer));
            time.setText(TimeBasedHelper.formatTime(currentTimeTimerValue * 1000));
            Logging.debug("TEST", "Set time from bt to " + TimeBasedHelper.formatTime(currentTimeTimerValue * 1000));
        } else {
            // Fallback to the exercise row. When it returns true it has already set the flag and
            // the pager page, so nothing more is done here.
            if (checkExerciseStatus()) {
                return;
            }
            isTimeExercise = false;
        }
    }

    private Button buttonWorkoutTimer;

    /**
     * The band is in screen coordinates with the app bar height taken off, and both edges are
     * exclusive. It is only pushed to the log pager when this fragment sits in the main log pager.
     */
    public boolean getIsPagerInNeutralZone(float ey) {
        int[] location = new int[2];
        repsTimePager.getLocationOnScreen(location);
        int y1 = location[1] - mainActivity.getAppBarHeight();
        int y2 = location[1] + repsTimePager.getHeight() - mainActivity.getAppBarHeight();
        if (!isFromExerciseDetail && !isFromLogs) {
            mainActivity.getLogPager().setNeutralY(y1, y2);
        }
        return ey > y1 && ey < y2;
    }

    public void startExerciseTimerFromWear(long duration, long currentTime) {
        this.currentStartTime = currentTime;
        isTimeExerciseTimerRunning = true;
        timerStart.setText(getString(R.string.Stop) + " \u279f");
        Logging.debug("TEST", "timer start time: " + duration);
        // Marked before either launch path, so the timer knows the start came from the watch.
        ExerciseTimer.setStartedFromWear(true);

        // In full-screen mode the wear start time and duration are not used. The local duration
        // becomes the restore value, and the full-screen timer is opened only if it is not already
        // showing.
        if (Preferences.getBoolean("FULLSCREEN_BREAKTIMER")) {
            this.currentStartTime = currentTimeTimerValue;
            isTimeExerciseTimerRunning = true;
            timerStart.setText(getString(R.string.Stop) + " \u279f");
            if (!FullScreenBreakTimer.isOpen) {
                FullScreenBreakTimer.start(getActivity(), workoutId, 1472, workoutName, getArguments().getString(
                        "exerciseName"), true, true);
            }
        } else {

            ExerciseTimer.launch(duration, getActivity());

        }
    }

    public void stopExerciseTimerFromWear() {

        Logging.debug("TEST_TIMER", "Stopping timer");
        ExerciseTimer.stop();
        isTimeExerciseTimerRunning = false;
        currentTimeTimerValue = currentStartTime;
        timerStart.setText(getString(R.string.Start) + " \u279f");
        time.setText(TimeBasedHelper.formatTime(currentTimeTimerValue * 1000));

    }

    private void stopTimeExerciseTimer() {
        Logging.debug("TEST_TIMER", "Stopping timer");
        ExerciseTimer.stop();
        isTimeExerciseTimerRunning = false;
        // Stopping restores the duration the timer started with, not the time left, so the next
        // start runs the full length again.
        currentTimeTimerValue = currentStartTime;
        timerStart.setText(getString(R.string.Start) + " \u279f");
        time.setText(TimeBasedHelper.formatTime(currentTimeTimerValue * 1000));
        // Sends -11111 in both time fields, where startTimeExerciseTimer sends a start timestamp
        // and a duration.
        WearCommunicationHelper.getInstance(getActivity()).sendExerciseTimer(-11111L,
                -11111L,
                getExerciseUUID(),
                getArguments().getLong("id"));
    }

    private void startTimeExerciseTimer(long tempTime) {
        currentStartTime = tempTime;
        isTimeExerciseTimerRunning = true;
        timerStart.setText(getString(R.string.Stop) + " \u279f");
        // currentStartTime is in seconds and the timer takes milliseconds, e.g. 45 becomes 45000.
        long starttime = 1000 * (currentStartTime);
        Logging.debug("TEST", "timer start time: " + starttime);
        ExerciseTimer.launch(starttime, getActivity());
        WearCommunicationHelper.getInstance(getActivity()).sendExerciseTimer(Calendar.getInstance().getTimeInMillis(),
                currentTimeTimerValue,
                getExerciseUUID(),
                getArguments().getLong("id"));
    }

    @Override
    public void onTimerUpdate(String time) {
        if (!TextUtils.isEmpty(time)) {
            // Ticks before both count views exist are dropped. The first non-empty tick swaps each
            // icon for its count button.
            if (timerCountTextView != null && timeTimerCountTextView != null) {
                if (timerCountTextView.getVisibility() == View.GONE) {
                    timerCountTextView.setVisibility(View.VISIBLE);
                    timer.setVisibility(View.GONE);
                }
                timerCountTextView.setText(time);
                if (timeTimerCountTextView.getVisibility() == View.GONE) {
                    timeTimerCountTextView.setVisibility(View.VISIBLE);
                    timeTimer.setVisibility(View.GONE);
                }
                timeTimerCountTextView.setText(time);

            }
        }
    }

    @Override
    public void onTimerStop() {
        // Reverses onTimerUpdate: the icons come back and both counts reset to "0".
        if (timerCountTextView != null && timeTimerCountTextView != null) {
            if (timerCountTextView.getVisibility() == View.VISIBLE) {
                timerCountTextView.setVisibility(View.GONE);
                timer.setVisibility(View.VISIBLE);
            }
            timerCountTextView.setText(0 + "");
            if (timeTimerCountTextView.getVisibility() == View.VISIBLE) {
                timeTimerCountTextView.setVisibility(View.GONE);
                timeTimer.setVisibility(View.VISIBLE);
            }
            timeTimerCountTextView.setText(0 + "");
        }
    }

    @Override
    public void onExerciseTimerUpdate(String time) {
        currentTimeTimerValue = (ExerciseTimer.getTimeLeft()) / 1000;
        isTimeExerciseTimerRunning = true;
        if (this.time != null) {
            // Remaining time that formats as 0:00 is shown as 0:01 and stored as 1 second. The
            // field therefore never reads zero until onExerciseTimerStop puts back the start time.
            if (TimeBasedHelper.formatTime(ExerciseTimer.getTimeLeft()).equals("0:00")) {
                this.time.setText("0:01");
                currentTimeTimerValue = 1;
            } else {
                this.time.setText(TimeBasedHelper.formatTime(ExerciseTimer.getTimeLeft()));
            }
        }
    }

    @Override
    public void onExerciseTimerStop() {
        // Any exception is logged and swallowed. A failure part way through skips the remaining
        // steps, including the set-count advance below.
        try {
            isTimeExerciseTimerRunning = false;
            timerStart.setText(getString(R.string.Start) + " \u279f");
            time.setText(TimeBasedHelper.formatTime(ExerciseTimer.getStartTime()));
            currentTimeTimerValue = ExerciseTimer.getStartTime() / 1000;
            if (editMode) {
                mainActivity.startActionMode(R.string.Done);
            }
            Logging.debug("TEST_TIMER", "Repopulating list after timer finished");
            // The list is rebuilt before the adapter is notified and the logs refreshed, then
            // scrolled back to the newest entry.
            populateMyListViewItems(true);
            Logging.debug("TEST_TIMER", "Notify after timer finished");
            adapter.notifyDataSetChanged();
            mainActivity.refreshLogs(false);
            logs.setSelection(0);

            // SETS_DETECT true means user has enabled set detection. Each fragment needs a number of sets, if number of
            // sets specified is 0 then theres noway of knowing when to move to the next fragment.
            //
            // So what we do is that we observe that number of sets that was made and move to next set when number of sets made == sets for position/fragment
            if (Preferences.getBoolean("SETS_DETECT", false)) {
                Logging.debug("TEST_TIMER", "Number of sets is: " + currentSets);
                if (!isFromExerciseDetail && !isFromLogs) {
                    // On tablets the target comes from the logs dialog position. On phones it
                    // comes from the log pager, which moves one page forward.
                    if (ScreenUtils.isTablet(getActivity())) {
                        if (mainActivity.getSetsForWorkoutExercise(mainActivity
                                .getCurrentLogsDialog()
                                .getCurrentPosition()) != 0) {
                            if (mainActivity
                                    .getSetsForWorkoutExercise(mainActivity.getCurrentLogsDialog().getCurrentPosition()) == currentSets) {
                                Logging.debug("TEST_SS", "Trying to move to next frag");
                                try {
                                    mainActivity.getCurrentLogsDialog().moveToNextLogView();
                                } catch (Exception e) {

                                    e.printStackTrace();
                                }
                            }

                        }
                    } else {
                        Logging.debug("TEST", "Targt sets: " + mainActivity.getLogPager().getCurrentSets());
                        if (mainActivity.getLogPager().getCurrentSets() != 0) {
                            if (currentSets == mainActivity.getLogPager().getCurrentSets()) {
                                try {
                                    mainActivity.getLogPager().moveToPage(mainActivity.getLogPager().getCurrentPage() + 1);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logging.debug("TEST_TIMER", "Stopping timer failed: " + e.toString());
        }


    }

    public void becameVisible() {
        if (getView() != null) {
            // The workout timer button is only handed to the activity once the view exists and the
            // workout timer is running.
            if (dateAndTimer != null) {
                if (MainActivity.isWorkoutTimerRunning()) {
                    mainActivity.setCurrentLogButton(buttonWorkoutTimer);
                    mainActivity.setLogsLayout(workoutTimer, dateAndTimer);
                }
            }
        }
    }

    private LinearLayout dateAndTimer;
    private LinearLayout workoutTimer;
    private Button timerCountTextView;
    private ImageView timer;

    public void refreshLogs() {
        myDBAdapter = new DBAdapter(getActivity());
        DateFormat df = new DateFormat();
        // A new adapter is built after the items are repopulated. It is kept even when the list
        // view does not exist yet.
        dateForDB = "" + df.format("yyyy-MM-dd-HH:mm:ss.sss", new Date());
        populateMyListViewItems(true);
        MyListAdapter mAdapter = new MyListAdapter();
        adapter = mAdapter;

        if (logs != null)
            logs.setAdapter(adapter);
        adapter.notifyDataSetChanged();

    }

    private String getWeightUnits() {
        String units = "";

        if (isCardio) {
            if (prefs.getBoolean("UNITS_DISTANCE_KM", true)) {
                units = " " + getString(R.string.Km);
            } else {
                units = " " + getString(R.string.Mile);
            }
        } else {
            // Checked in order kg, stone, lb, and the first true key wins. A missing stone key
            // counts as true, so stone is chosen whenever kg is off and no stone preference is
            // stored.
            if (prefs.getBoolean("UNITS_WEIGHT_KG", true)) {
                units = " " + getString(R.string.Kg);
            } else if (prefs.getBoolean("UNITS_WEIGHT_ST", true)) {
                units = " " + getString(R.string.stone);
            } else if (prefs.getBoolean("UNITS_WEIGHT_LB", true)) {
                units = " " + getString(R.string.Lb);
            }
        }
        return units;
    }

    private String getRepsUnits() {
        String units = "";
        if (!isCardio) {
            units = " " + getString(R.string.Reps);
        } else {
            units = " " + getString(R.string.Min);
        }
        // The time page of the reps/time pager always shows minutes, even for non-cardio
        // exercises.
        if (repsTimePager.getCurrentItem() == 1) {
            units = " " + getString(R.string.Min);
        }
        return units;
    }

    private String getCaloriesUnits() {
        String units = "";
        // Kilocalories unless the preference is stored as false.
        if (prefs.getBoolean("UNITS_CALORIES_KKAL", true)) {
            units = getString(R.string.kcal);
        } else {
            units = getString(R.string.kJ);
        }
        return units;
    }

    /**
     * Duration is in milliseconds and the result is rounded to whole units. For example, 120000 ms
     * is 2 min, and at 75 kg with divisor 15 that gives 75 / 15 * 2 = 10. The stone and lb keys
     * default to false here, so a divisor is only chosen when one of the unit keys is set.
     */
    private String calculateCalories(long duration) {

        long millisec = duration;
        float sec = millisec / 1000.0f;
        float min = sec / 60;
        float konstanta = 0;
        if (prefs.getBoolean("UNITS_WEIGHT_KG", true)) {
            konstanta = 15;

        } else if (prefs.getBoolean("UNITS_WEIGHT_ST", false)) {
            konstanta = 2;
        } else if (prefs.getBoolean("UNITS_WEIGHT_LB", false)) {
            konstanta = 30;
        }
        float weight = prefs.getFloat("LAST_WEIGHT", 0);

        float calories = (weight / konstanta) * min;

        String caloriesFormated = mainActivity.formatDouble((double) Math.round(calories));
        return caloriesFormated;

    }

}

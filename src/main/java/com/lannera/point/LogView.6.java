package com.lannera.point;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import androidx.viewpager.widget.ViewPager;

import biz.kasual.materialnumberpicker.MaterialNumberPicker;
import com.lannera.point.util.ExerciseTimer;
import com.lannera.point.util.KeyboardUtils;
import com.lannera.point.util.Logging;
import com.lannera.point.util.Preferences;
import com.lannera.point.util.ScreenUtils;
import com.lannera.point.util.SummaryHelper;
import com.lannera.point.util.TimeBasedHelper;
import com.lannera.point.util.WearCommunicationHelper;
import com.mobeta.android.dslv.DragSortListView;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Fragment that lists and adds log entries for one exercise. It receives callbacks from the break
 * timer, the workout timer and the per-exercise timer.
 */
public class LogView extends BaseFragment implements Timer.TimerDelegate, WorkoutTimer.WorkoutTimerDelegate, ExerciseTimer.TimerDelegate {

    /**
     * Exercise duration in seconds. When set from the time picker it is a multiple of 5 between 5
     * and 600, e.g. picker value 12 gives 60.
     */
    private long currentTimeTimerValue;

    private DBAdapter myDBAdapter;
    // workoutName may hold the placeholder "workoutThatWillNotAppearInLogs" instead of a real workout name
    private String workoutName = "";
    private long workoutId;
    private ArrayAdapter<ListViewItem> adapter;
    private EditText weight;
    private EditText reps;
    private EditText notes;
    private EditText time;
    private Button date;
    private Button timeDate;
    /**
     * Written by the date picker as "yyyy-MM-dd-HH:mm:ss.sss". It is also passed to ExerciseTimer
     * and SummaryHelper as the log date.
     */
    private String dateForDB;
    private boolean dateForDbIsPast = false;
    private Button save;

    private boolean editMode;
    private boolean isTimeExerciseTimerRunning;

    private DragSortListView logs;

    private TextView exerciseName;

    private Button timerStart;
    private ImageButton add;
    private ImageButton timeAdd;
    private ImageView timer;
    private ImageView timeTimer;
    private Button timerCountTextView;
    private Button timeTimerCountTextView;

    private LinearLayout workoutTimer;
    private LinearLayout dateAndTimer;

    private Button buttonWorkoutTimer;
    private Button timeButtonWorkoutTimer;
    private ImageView workoutTimerImage;
    private ImageView workoutTimeTimerImage;

    private long currentStartTime;

    private boolean isSuperset;

    private boolean noMoreLastLogs;
    private String currentOldLogsDate;

    private Calendar calendar;

    private ViewPager repsTimePager;

    /**
     * This literal is handed to ExerciseTimer unchanged as the muscle group.
     */
    String muscleGroup = "exerciseMuscleGroup";

    private void registerOnClickListener() {

        timerStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!mainActivity.checkNotificationsPermissions())
                    return;

                // When another workout's exercise timer is running, the tap is ignored, so one
                // view cannot take over another's timer. Views for the placeholder workout are
                // exempt.
                if (ExerciseTimer.isRunning() && !ExerciseTimer.isDelegate(workoutId) && !workoutName.equals("workoutThatWillNotAppearInLogs"))
                    return;

                if (!ExerciseTimer.isRunning()) {

                    FullScreenBreakTimer.stopManually = false;
                    KeyboardUtils.hideKeyboard(mainActivity);

                    // Page 1 of the pager is the timed variant. That page needs a duration before
                    // a timer can start, so an empty field only shows a notice.
                    if (repsTimePager.getCurrentItem() == 1 && time.getText().toString().equals("")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(getString(R.string.EnterExerciseTime))
                                .setCancelable(true)
                                .setPositiveButton(getString(R.string.Ok),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(final DialogInterface dialog, final int id) {
                                            }
                                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                        mStyleHelper.updateDialogUiTheme(alert);
                    } else {
                        Logging.debug("TEST", "timer running is " + (isTimeExerciseTimerRunning));

                        // Clearing the delegates first leaves this view as the only receiver of
                        // timer callbacks.
                        ExerciseTimer.removeAllDelegates();
                        ExerciseTimer.setDelegate(LogView.this, mainActivity);

                        ExerciseTimer.setTimerParameters(
                                workoutId
                                , workoutName,
                                dateForDB,
                                getArguments().getString("exerciseName"),
                                notes.getText().toString(),
                                muscleGroup, isSuperset, getExerciseUUID(), getArguments().getLong("id"), getArguments().getLong("updateId"));

                        // Converts seconds to milliseconds minus one second. For example, 60 s is
                        // stored as 59000 ms.
                        ExerciseTimer.setStartTime(currentTimeTimerValue * 1000L - 1000L);

                        // With the full-screen timer enabled, the countdown runs in
                        // FullScreenBreakTimer. This view only marks itself running and switches
                        // the button to Stop.
                        if (Preferences.getBoolean("FULLSCREEN_BREAKTIMER")) {

                            currentStartTime = currentTimeTimerValue;
                            isTimeExerciseTimerRunning = true;
                            timerStart.setText(getString(R.string.Stop) + " ➟");

                            // Tells the watch the start moment in epoch milliseconds and the
                            // duration in seconds.
                            WearCommunicationHelper.getInstance(getActivity()).sendExerciseTimer(Calendar.getInstance().getTimeInMillis(), currentTimeTimerValue, getExerciseUUID(), getArguments().getLong("id"));

                            FullScreenBreakTimer.start(getActivity(), workoutId, (int) 1472, workoutName, getArguments().getString("exerciseName"), true, true);

                        } else
                            startTimeExerciseTimer(currentTimeTimerValue);
                    }
                } else {
                    // Any tap while the exercise timer runs stops it. This includes a timer that a
                    // different view started for the placeholder workout.
                    stopTimeExerciseTimer();
                }
            }
        });


        View.OnClickListener onAdd = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addLog(0);
            }
        };

        add.setOnClickListener(onAdd);

        timeAdd.setOnClickListener(onAdd);

        View.OnClickListener d = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mStyleHelper.isDarkTheme()) {
                    DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), R.style.CalendarDatePickerDialog, new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            DateFormat datetimeFormatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault());
                            // Date takes years since 1900 and a zero-based month, which matches
                            // the picker's zero-based monthOfYear. There is no time of day, so the
                            // time is always local midnight.
                            Date date = new Date((year - 1900), monthOfYear, dayOfMonth);

                            LogView.this.date.setText("" + datetimeFormatter.format(date));
                            timeDate.setText("" + datetimeFormatter.format(date));

                            Date d = date;
                            // Because the picked date carries no time, the time part always comes
                            // out as zeros.
                            LogView.this.dateForDB = "" + android.text.format.DateFormat.format("yyyy-MM-dd-HH:mm:ss.sss", d);
                            currentOldLogsDate = LogView.this.dateForDB;

                            // The comparison is strict against now, and the picked date is at
                            // midnight. Picking today therefore also counts as past. Nothing here
                            // sets the flag back to false.
                            if (d.compareTo(new Date()) < 0)
                                dateForDbIsPast = true;

                            // Resets paging of older logs so the list reloads from the newly
                            // picked date.
                            noMoreLastLogs = false;

                            populateMyListViewItems(false);
                            adapter.notifyDataSetChanged();
                        }
                    }, calendar
                            .get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.DAY_OF_MONTH));
                    datePickerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(mStyleHelper.getMainBackgroundColor()));
                    datePickerDialog.show();
                } else {
                    // Same handling as the dark-theme branch, only without the custom style and
                    // background.
                    DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            DateFormat datetimeFormatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault());
                            Date date = new Date((year - 1900), monthOfYear, dayOfMonth);

                            LogView.this.date.setText("" + datetimeFormatter.format(date));
                            timeDate.setText("" + datetimeFormatter.format(date));
                            Date d = date;
                            LogView.this.dateForDB = "" + android.text.format.DateFormat.format("yyyy-MM-dd-HH:mm:ss.sss", d);
                            currentOldLogsDate = LogView.this.dateForDB;

                            if (d.compareTo(new Date()) < 0)
                                dateForDbIsPast = true;

                            noMoreLastLogs = false;

                            populateMyListViewItems(false);

                            adapter.notifyDataSetChanged();
                        }
                    }, calendar
                            .get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.DAY_OF_MONTH));


                    datePickerDialog.show();
                }
            }
        };

        date.setOnClickListener(d);

        timeDate.setOnClickListener(d);

        save.setOnClickListener(new

                                        View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                KeyboardUtils.hideKeyboard(getActivity());
                                                // Leaving edit mode turns off drag reordering and
                                                // hides Save. It then refreshes the logs and starts
                                                // a sync.
                                                editMode = false;
                                                logs.setDragEnabled(false);
                                                adapter.notifyDataSetChanged();
                                                save.setVisibility(View.GONE);
                                                mainActivity.refreshLogs(false);
                                                mainActivity.startSyncTask();
                                            }
                                        }

        );

        View.OnClickListener breakTimerListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                KeyboardUtils.hideKeyboard(getActivity());

                if (!mainActivity.checkNotificationsPermissions())
                    return;

                // Any version id other than 1 gets the pro dialog instead of a break timer.
                if (MainActivity.getVersionId() != 1) {
                    mainActivity.showProDialog(7);
                } else {

                    Logging.debug("TEST", "Timer is running: " + Timer.isRunning() + " and FS is activated:" + Preferences.getBoolean("FULLSCREEN_BREAKTIMER"));

                    if (!Timer.isRunning()) {

                        // With the full-screen preference on, a tap opens the full-screen timer
                        // whether or not a timer is running. Without it, a tap either shows the
                        // setup dialog or stops the running timer.
                        if (Preferences.getBoolean("FULLSCREEN_BREAKTIMER"))
                            FullScreenBreakTimer.start(getActivity(), workoutId, (int) 1472, workoutName, getArguments().getString("exerciseName"));
                        else
                            showBreakTimerDialog();

                    } else {
                        if (Preferences.getBoolean("FULLSCREEN_BREAKTIMER")) {
                            FullScreenBreakTimer.start(getActivity(), workoutId, (int) 1472, workoutName, getArguments().getString("exerciseName"));
                        } else
                            Timer.stop();
                    }
                }
            }
        };

        timer.setOnClickListener(breakTimerListener);
        timeTimer.setOnClickListener(breakTimerListener);

        View.OnClickListener stopBreakTimer = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // With the full-screen preference on, the count display reopens the full-screen
                // timer instead of stopping it.
                if (Preferences.getBoolean("FULLSCREEN_BREAKTIMER"))
                    FullScreenBreakTimer.start(getActivity(), workoutId, (int) 1472, workoutName, getArguments().getString("exerciseName"));
                else {
                    // Sends a pause to the watch before stopping locally.
                    WearCommunicationHelper.getInstance(getActivity())
                            .sendPauseTimer(-11111L, 0);
                    Timer.stop();
                }
            }
        };

        timerCountTextView.setOnClickListener(stopBreakTimer);
        timeTimerCountTextView.setOnClickListener(stopBreakTimer);



        View.OnClickListener showWorkoutTimer = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The page number chooses which MainActivity slots get this view's timer button
                // and layouts. A page other than 0–2 registers nothing, but the timer still
                // launches.
                if (MainActivity.getPageNum() == 0) {
                    mainActivity.setCurrentExerciseLogButton(buttonWorkoutTimer);
                    mainActivity.setExerciseLogLayouts(workoutTimer, dateAndTimer);
                } else if (MainActivity.getPageNum() == 1) {
                    mainActivity.setCurrentLogButton(buttonWorkoutTimer);
                    mainActivity.setLogsLayout(workoutTimer, dateAndTimer);
                } else if (MainActivity.getPageNum() == 2) {
                    mainActivity.setCurrentLogsForWorkoutButton(buttonWorkoutTimer);
                    mainActivity.setLogsForWorkoutLayout(workoutTimer, dateAndTimer);
                }

                // The timer is only launched when it is not already running, so repeated taps
                // never restart it.
                if (!WorkoutTimer.isRunning()) {

                    WearCommunicationHelper.getInstance(getActivity())
                            .sendWorkoutTimer(Calendar.getInstance().getTimeInMillis());

                    WorkoutTimer.launch(0, getActivity(), 0);
                }
            }
        };

        workoutTimerImage.setOnClickListener(showWorkoutTimer);
        workoutTimeTimerImage.setOnClickListener(showWorkoutTimer);

        View.OnClickListener stopWorkoutTimer = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getString(R.string.stop_timer))
                        .setCancelable(true)
                        .setNegativeButton(getString(R.string.Cancel),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, final int id) {
                                        dialog.dismiss();
                                    }
                                })
                        .setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                WorkoutTimer.stop();

                                // A value of 0 is sent to the watch after the local stop.
                                WearCommunicationHelper.getInstance(getActivity())
                                        .sendWorkoutTimer(0);

                                Logging.debug("TEST", "Creating summary helper with workout name " + workoutName);

                                // The summary is built for the current log date and workout name.
                                SummaryHelper h = new SummaryHelper(getActivity(), dateForDB, workoutName);
                                h.showWorkoutSummary();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
                mStyleHelper.updateDialogUiTheme(alert);
            }
        };

        buttonWorkoutTimer.setOnClickListener(stopWorkoutTimer);
        timeButtonWorkoutTimer.setOnClickListener(stopWorkoutTimer);

        reps.setOnTouchListener(new

                                        View.OnTouchListener() {
                                            @Override
                                            public boolean onTouch(View v, MotionEvent event) {
                                                // Every touch clears the field. Returning false lets
                                                // the EditText still process the event for focus and
                                                // cursor.
                                                reps.setText("");
                                                return false;
                                            }
                                        }

        );

        weight.setOnTouchListener(new

                                          View.OnTouchListener() {
                                              @Override
                                              public boolean onTouch(View v, MotionEvent event) {
                                                  weight.setText("");
                                                  return false;
                                              }
                                          }

        );

        time.setOnClickListener(new

                                        View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {

                                                // While an exercise timer runs, the picker is not
                                                // offered. The tap only reopens the full-screen
                                                // timer when that preference is on.
                                                if (ExerciseTimer.isRunning()) {

                                                    if (Preferences.getBoolean("FULLSCREEN_BREAKTIMER"))
                                                        FullScreenBreakTimer.start(getActivity(), workoutId, (int) 1472, workoutName, getArguments().getString("exerciseName"), true, false);

                                                    return;
                                                }

                                                // Picker values 1–120 are steps of 5 seconds, so the
                                                // range is 5 s to 600 s. The default is the last
                                                // stored time divided by 5.
                                                final MaterialNumberPicker numberPicker = new MaterialNumberPicker.Builder(mainActivity)
                                                        .minValue(1)
                                                        .maxValue(120)
                                                        .defaultValue(getLastPickedTime() / 5)
                                                        .backgroundColor(mStyleHelper.getMaterialNumberPickerColor())
                                                        .separatorColor(Color.TRANSPARENT)
                                                        .textColor(mStyleHelper.getPrimaryTextColor())
                                                        .textSize(20)
                                                        .enableFocusability(false)
                                                        .wrapSelectorWheel(true)
                                                        .formatter(new NumberPicker.Formatter() {
                                                            @Override
                                                            public String format(int i) {
                                                                int x = (int) (i * 5);

                                                                // Whole half-minutes also show minutes. For example,
                                                                // value 9 gives "45 s", while value 12 gives "60 s -
                                                                // 1.0 min".
                                                                if (x % 30 == 0) {
                                                                    float xminutes = (float) (i * 5) / (float) 60;
                                                                    return x + " " + getString(R.string.SecondsShort) + " - " + mainActivity.formatToSingleDecimal(xminutes) + getString(R.string.Min);
                                                                } else {
                                                                    return x + " " + getString(R.string.SecondsShort) + "";
                                                                }
                                                            }
                                                        })
                                                        .build();

                                                final AlertDialog alertDialog = new AlertDialog.Builder(mainActivity)
                                                        .setView(numberPicker)
                                                        .setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                // The chosen value is stored in seconds. The field
                                                                // text is formatted from milliseconds, e.g. value 12
                                                                // gives 60 s and 60000 ms.
                                                                currentTimeTimerValue = numberPicker.getValue() * (long) 5;
                                                                time.setText(TimeBasedHelper.formatTime(numberPicker.getValue() * 5000));

                                                                long lastBreakTimer = myDBAdapter.getLastBreakTimer(workoutId);

                                                                Logging.debug("TEST", "LB is " + lastBreakTimer);

                                                                // When no positive break timer is stored, 16000 is
                                                                // used as the base to combine with.
                                                                if (lastBreakTimer <= 0)
                                                                    lastBreakTimer = 16000L;

                                                                myDBAdapter.open();

                                                                // The stored break timer and the new exercise time
                                                                // are merged into one numeric string. It is then
                                                                // saved as a long.
                                                                String workoutExerciseTimers = TimeBasedHelper.getCombinedBreakTimer(String.valueOf(lastBreakTimer), lastBreakTimer, "" + currentTimeTimerValue, false);

                                                                Logging.debug("TEST", "Set exercise timer from time view click, resulting string is " + workoutExerciseTimers);

                                                                // Long.parseLong throws NumberFormatException if the
                                                                // combined string is not a decimal long.
                                                                myDBAdapter.saveLastBreakTimer(workoutId, Long.parseLong(workoutExerciseTimers), workoutName, true);

                                                                myDBAdapter.close();
                                                            }
                                                        }).show();

                                                mStyleHelper.updateDialogUiTheme(alertDialog);
                                            }
                                        }

        );

        exerciseName.setOnClickListener(new

                                                View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        // The detail view only opens from tab 1 on phones.
                                                        // On tablets, or from other tabs, the name does
                                                        // nothing.
                                                        if (mainActivity.getCurrentTab() == 1 && !ScreenUtils.isTablet(getActivity())) {
                                                            // open the detail view of this exercise
                                                            myDBAdapter.open();
                                                            Cursor c = myDBAdapter.getWorkoutRow(getArguments().getLong("id"));

                                                            long exerciseId = 0;

                                                            if (c.moveToFirst()) {
                                                                // Column 9 of the workout row is read as the
                                                                // exercise id. If no row is found, the id stays 0
                                                                // and the activity still opens.
                                                                exerciseId = c.getLong(9);
                                                            }

                                                            myDBAdapter.close();

                                                            Intent intent = new Intent("com.lannera.point.LOGEXERCISEDETAILACTIVITY");
                                                            // The activity class is resolved inside the package
                                                            // reported by MainActivity.
                                                            intent.setClassName(mainActivity.getPassedPackageName(), "com.lannera.point.LogsExerciseDetailActivity");

                                                            intent.putExtra("exerciseId", exerciseId);
                                                            // CLEAR_TOP brings an existing detail activity to
                                                            // the front and closes any activities above it,
                                                            // instead of stacking a new one.
                                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                            LogView.this.startActivity(intent);
                                                        }
                                                    }
                                                }

        );
    }

    /**
     * Same start sequence as the start button. However, it skips the permission, ownership and
     * empty-time checks, and it sends nothing back to the watch.
     */
    public void startExerciseTimerFromWear() {

        ExerciseTimer.removeAllDelegates();
        ExerciseTimer.setDelegate(LogView.this, mainActivity);

        ExerciseTimer.setTimerParameters(
                workoutId
                , workoutName,
                dateForDB,
                getArguments().getString("exerciseName"),
                notes.getText().toString(),
                muscleGroup, isSuperset, getExerciseUUID(), getArguments().getLong("id"), getArguments().getLong("updateId"));

        ExerciseTimer.setStartTime(currentTimeTimerValue * 1000L - 1000L);

        if (Preferences.getBoolean("FULLSCREEN_BREAKTIMER")) {

            currentStartTime = currentTimeTimerValue;
            isTimeExerciseTimerRunning = true;
            timerStart.setText(getString(R.string.Stop) + " ➟");

            FullScreenBreakTimer.start(getActivity(), workoutId, (int) 1472, workoutName, getArguments().getString("exerciseName"), true, true);

        } else
            startTimeExerciseTimer(currentTimeTimerValue);
    }

    /**
     * Returns 0 unless the stored value's decimal digits contain "4444". Only then is the exercise
     * part extracted. The caller divides the result by 5 to get a picker index.
     */
    private int getLastPickedTime() {
        long lastBreakTimer = myDBAdapter.getLastBreakTimer(workoutId);

        myDBAdapter.open();

        String workoutExerciseTimers = String.valueOf(lastBreakTimer);

        int lp = 0;


        if (workoutExerciseTimers.contains("4444")) {
            // The cast to int drops the high bits if the parsed value exceeds the int range.
            lp = (int) Long.parseLong(TimeBasedHelper.getExerciseTimer(workoutExerciseTimers));
        }

        return lp;
    }


    /**
     * Returns seconds and never less than 15. The default and any smaller result are raised to 15.
     */
    private int getLastPickedBreakTimer() {
        long lastBreakTimer = myDBAdapter.getLastBreakTimer(workoutId);

        myDBAdapter.open();

        String workoutExerciseTimers = String.valueOf(lastBreakTimer);

        long lp = 15;


        if (workoutExerciseTimers.contains("4444")) {
            String lastBreakTimerValue = TimeBasedHelper.getLastBreakTimer(workoutExerciseTimers);
            Logging.debug("TEST", "Last BT value is " + lastBreakTimerValue);

            // Milliseconds minus one second, converted to whole seconds. For example, 61000 gives
            // 60 and 16000 gives 15.
            lp = (Long.parseLong(lastBreakTimerValue) - 1000L) / 1000L;
        }

        if (lp <= 15)
            lp = 15;

        return (int) lp;
    }
}

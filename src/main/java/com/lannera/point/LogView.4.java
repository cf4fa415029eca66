package com.lannera.point;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import androidx.viewpager.widget.ViewPager;

import biz.kasual.materialnumberpicker.MaterialNumberPicker;
import com.lannera.point.util.DecimalDigitsInputFilter;
import com.lannera.point.util.ExerciseTimer;
import com.lannera.point.util.Logging;
import com.lannera.point.util.StyleHelper;
import com.lannera.point.util.TimeBasedHelper;
import com.ikovac.timepickerwithseconds.view.MyTimePickerDialog;
import com.ikovac.timepickerwithseconds.view.TimePicker;
import com.mobeta.android.dslv.DragSortListView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Fragment that lists logged sets of one exercise and receives callbacks from the break, workout
 * and exercise timers.
 */
public class LogView extends BaseFragment implements Timer.TimerDelegate, WorkoutTimer.WorkoutTimerDelegate, ExerciseTimer.TimerDelegate {

    private String workoutName = "";
    private ArrayList<ListViewItem> myListViewItems = new ArrayList<>();

    private boolean isTimeExercise;
    private String dateForDB;
    private EditText weight, reps, time, notes;
    private Button date;
    private ArrayAdapter<ListViewItem> adapter;
    private boolean noMoreLastLogs;
    private long workoutId;

    private int hours = 0;
    private int minutes = 0;
    private int seconds = 0;
    private long currentTimeTimerValue;

    private DragSortListView logs;
    private SharedPreferences prefs;
    private boolean isCardio;
    private boolean editMode;
    private DBAdapter myDBAdapter;
    private boolean isSuperset;
    private ViewPager repsTimePager;


    /**
     * Attaches the single item-click handler for the log list. It either loads older logs, opens
     * the edit dialog for a row, or copies a row into the entry fields, depending on position,
     * editMode and the row kind.
     */
    private void registerClickCallback() {
        logs.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View viewClicked, final int position, long id) {
                final ListViewItem clickedItem = myListViewItems.get(position);


                // The last row acts as a "load more" entry while noMoreLastLogs is false. It loads
                // older logs instead of opening an editor.
                if (position == myListViewItems.size() - 1 && !noMoreLastLogs) {

                    addOldLogs(true, false);

                } else {

                    if (editMode) {

                        // In edit mode, last-training rows open nothing.
                        if (!clickedItem.isLastTraining()) {

                            // This is a one-element array so the anonymous listeners below can
                            // overwrite the value. It holds seconds. It is set from the row in
                            // time mode and replaced when the picker is confirmed. Saving reads it
                            // only when the pager is not on page 0.
                            final long[] tempTimerValue = {0};

                            LinearLayout container = new LinearLayout(getActivity());
                            container.setPadding(mainActivity.calculatePixels(10), mainActivity.calculatePixels(10), mainActivity.calculatePixels(10), mainActivity.calculatePixels(10));
                            container.setOrientation(LinearLayout.VERTICAL);
                            View spaceBetween = new View(mainActivity);
                            spaceBetween.setLayoutParams(new ViewGroup.LayoutParams(mainActivity.calculatePixels(10), mainActivity.calculatePixels(10)));
                            View spaceBetweenLine2 = new View(mainActivity);
                            spaceBetweenLine2.setLayoutParams(new ViewGroup.LayoutParams(mainActivity.calculatePixels(10), mainActivity.calculatePixels(10)));

                            LinearLayout line1 = new LinearLayout(getActivity());
                            LinearLayout line2 = new LinearLayout(getActivity());
                            LinearLayout line3 = new LinearLayout(getActivity());

                            line1.setOrientation(LinearLayout.HORIZONTAL);
                            line2.setOrientation(LinearLayout.HORIZONTAL);
                            line3.setOrientation(LinearLayout.HORIZONTAL);

                            // These locals shadow the fields weight, reps, time and notes, so
                            // inside this dialog the names mean the dialog's own views and not the
                            // main entry fields of the fragment.
                            final EditText time = new EditText(getActivity());
                            final EditText notes = new EditText(getActivity());

                            final EditText weight = new EditText(getActivity());

                            final EditText calories = new EditText(getActivity());
                            calories.setTextColor(mStyleHelper.getPrimaryTextColor());
                            // The leading space is part of the suffix that is both appended to and
                            // stripped from the calories text, so both sides must use this same
                            // string.
                            final String calKKAl = " " + getCaloriesUnits();

                            weight.setTextColor(mStyleHelper.getPrimaryTextColor());
                            notes.setTextColor(mStyleHelper.getPrimaryTextColor());
                            notes.setHint(R.string.Notes);
                            notes.setHintTextColor(Color.parseColor("#d3d3d3"));

                            DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
                            int width = displaymetrics.widthPixels / 2;

                            weight.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
                            weight.setGravity(Gravity.CENTER_HORIZONTAL);

                            final EditText reps = new EditText(getActivity());
                            reps.setTextColor(mStyleHelper.getPrimaryTextColor());
                            reps.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
                            reps.setGravity(Gravity.CENTER_HORIZONTAL);

                            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            LinearLayout.LayoutParams llp2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            line1.setLayoutParams(llp);
                            line2.setLayoutParams(llp);

                            line3.setLayoutParams(llp2);

                            weight.setSingleLine();
                            reps.setSingleLine();

                            final String repsUnits = getRepsUnits();
                            final String weightUnits = getWeightUnits();

                            weight.setHint(weightUnits);
                            reps.setHint(repsUnits);

                            notes.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));

                            // A zero weight leaves the field empty so the unit hint shows instead
                            // of "0".
                            if (clickedItem.getWeight() != 0) {
                                weight.setText(mainActivity.formatDouble(clickedItem.getWeight()) + weightUnits);
                            }
                            reps.setText(mainActivity.formatDouble(clickedItem.getRepsCardio()) + repsUnits);

                            // When a non-empty field loses focus without its unit suffix, the
                            // suffix is appended. Saving strips it again before parsing.
                            weight.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                @Override
                                public void onFocusChange(View v, boolean hasFocus) {
                                    // A value already containing the unit text is left as is, so
                                    // refocusing never doubles the suffix.
                                    if (!hasFocus && !weight.getText().toString().contains(weightUnits) && !weight.getText().toString().equals("")) {
                                        weight.setText(weight.getText() + weightUnits);
                                    }

                                }
                            });

                            reps.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                @Override
                                public void onFocusChange(View v, boolean hasFocus) {
                                    if (!hasFocus && !reps.getText().toString().contains(repsUnits) && !reps.getText().toString().equals("")) {
                                        reps.setText(reps.getText() + repsUnits);
                                    }

                                }
                            });

                            // Every touch event clears the field, including taps meant only to
                            // move the cursor. Returning false lets the normal touch handling,
                            // such as focus and the keyboard, continue.
                            weight.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {

                                    weight.setText("");

                                    return false;
                                }
                            });

                            reps.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {

                                    reps.setText("");

                                    return false;
                                }
                            });

                            weight.setHintTextColor(Color.parseColor("#d3d3d3"));
                            weight.setInputType(InputType.TYPE_CLASS_NUMBER);
                            weight.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
                            weight.setKeyListener(DigitsKeyListener.getInstance(false, true));
                            weight.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(20, 3)});

                            reps.setHintTextColor(Color.parseColor("#d3d3d3"));
                            reps.setInputType(InputType.TYPE_CLASS_NUMBER);
                            reps.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
                            reps.setKeyListener(DigitsKeyListener.getInstance(false, true));
                            reps.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(20, 3)});

                            // Page 0 of the pager edits weight and reps. Any other page replaces
                            // weight with a label and turns reps into a read-only button that
                            // opens the seconds picker.
                            if (repsTimePager.getCurrentItem() == 0) {
                                line1.addView(weight);
                                line1.addView(reps);
                            } else {
                                TextView tv = new TextView(getActivity());
                                tv.setText(getString(R.string.ExerciseTimer) + " ->");
                                tv.setTextColor(mStyleHelper.getPrimaryTextColor());
                                tv.setEllipsize(TextUtils.TruncateAt.END);
                                tv.setGravity(Gravity.CENTER);
                                tv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1));
                                mStyleHelper.setTextViewStyle(tv, 16.0F, Typeface.NORMAL);

                                reps.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
                                // The reps field is made non-focusable so a tap goes to the click
                                // listener and the picker instead of the keyboard.
                                reps.setCursorVisible(false);
                                reps.setFocusable(false);
                                reps.setClickable(true);
                                reps.setLongClickable(false);
                                reps.setHorizontallyScrolling(false);

                                // The row stores seconds. Multiplying by 1000 gives the
                                // milliseconds the formatter expects. Long.valueOf needs
                                // formatDouble to yield a whole-number string.
                                reps.setText(TimeBasedHelper.formatTimeWithMinutes(getActivity(), Long.valueOf(mainActivity.formatDouble(clickedItem.getRepsCardio())) * 1000));
                                tempTimerValue[0] = Long.valueOf(mainActivity.formatDouble(clickedItem.getRepsCardio()));

                                line1.addView(tv);
                                line1.addView(reps);

                                reps.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Picker steps are 5 seconds each, so values 1 to 120 span
                                        // 5 s to 600 s. Dividing getLastPickedTime() by 5 maps a
                                        // seconds value onto a step index.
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
                                                    public String format(int value) {
                                                        // Every multiple of 30 s also gets a minutes label.
                                                        // Value 18 gives 90 s, shown as "90 <SecondsShort> -
                                                        // 1.5<Min>". Value 7 gives 35 s, shown with seconds
                                                        // only.
                                                        float minutes = (float) value * 5 / 60;

                                                        Logging.debug("TEST", "Minutes division: " + minutes);


                                                        String tmpStr;

                                                        int seconds = value * 5;

                                                        if (seconds % 30 != 0) {
                                                            tmpStr = (seconds) + " " + getString(R.string.SecondsShort);
                                                        } else {
                                                            tmpStr = (seconds) + " " + getString(R.string.SecondsShort) + " - " + mainActivity.formatToSingleDecimal(minutes) + getString(R.string.Min);
                                                        }


                                                        return tmpStr;
                                                    }
                                                })
                                                .build();

                                        AlertDialog alertDialog = new AlertDialog.Builder(mainActivity)
                                                .setView(numberPicker)
                                                .setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {

                                                        // The value is kept in seconds, while the text
                                                        // formatter receives milliseconds. A step of 12
                                                        // gives 60 s and 60,000 ms.
                                                        tempTimerValue[0] = (numberPicker.getValue() * 5);
                                                        reps.setText(TimeBasedHelper.formatTimeWithMinutes(getActivity(), (numberPicker.getValue() * 5) * 1000));

                                                        // A stored break timer of zero or below is replaced
                                                        // by the fallback 16000 before it is combined with
                                                        // the chosen exercise seconds.
                                                        long timer = myDBAdapter.getLastBreakTimer(workoutId);

                                                        Logging.debug("TEST", "LB is " + timer);

                                                        if (timer <= 0) {
                                                            timer = 16000;
                                                        }

                                                        // The adapter is opened before the combined break
                                                        // timer is written.
                                                        myDBAdapter.open();

                                                        // The combined result must be a plain integer
                                                        // string, because Long.parseLong throws
                                                        // NumberFormatException on anything else.
                                                        String finalValueToSave = TimeBasedHelper.getCombinedBreakTimer(String.valueOf(timer), timer, (numberPicker.getValue() * 5) + "", false);

                                                        Logging.debug("TEST", "Set exercise timer in edit log, resulting string is " + finalValueToSave);
                                                        myDBAdapter.saveLastBreakTimer(workoutId, Long.parseLong(finalValueToSave), workoutName, true);

                                                    }
                                                })
                                                .show();
                                        mStyleHelper.updateDialogUiTheme(alertDialog);

                                    }
                                });
                            }

                            container.addView(line1);

                            // Splits milliseconds into HH:MM:SS. Hours are not wrapped, and
                            // 3,725,000 ms gives "01:02:05".
                            String formattedTime = String.format("%02d:%02d:%02d",
                                    TimeUnit.MILLISECONDS.toHours(clickedItem.getWorkoutTime()),
                                    TimeUnit.MILLISECONDS.toMinutes(clickedItem.getWorkoutTime()) % TimeUnit.HOURS.toMinutes(1),
                                    TimeUnit.MILLISECONDS.toSeconds(clickedItem.getWorkoutTime()) % TimeUnit.MINUTES.toSeconds(1));

                            // Seeds the fragment-wide hours, minutes and seconds from the clicked
                            // row. Saving computes the duration from these fields, so if the time
                            // picker is never opened, the row keeps its original duration.
                            hours = (int) TimeUnit.MILLISECONDS.toHours(clickedItem.getWorkoutTime());
                            minutes = (int) (TimeUnit.MILLISECONDS.toMinutes(clickedItem.getWorkoutTime()) % TimeUnit.HOURS.toMinutes(1));
                            seconds = (int) (TimeUnit.MILLISECONDS.toSeconds(clickedItem.getWorkoutTime()) % TimeUnit.MINUTES.toSeconds(1));

                            // These final copies are the picker's starting values, taken when the
                            // dialog is built rather than from later changes to the fields.
                            final int finalHours = hours;
                            final int finalMinutes = minutes;
                            final int finalSeconds = seconds;

                            time.setTextColor(mStyleHelper.getPrimaryTextColor());
                            time.setText(formattedTime);
                            time.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));

                            final EditText finalWeight = weight;
                            View.OnClickListener timeClickListener = new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Hides the keyboard of whichever field has focus before the
                                    // time picker opens. A NullPointerException from a missing
                                    // manager or window is ignored.
                                    if (finalWeight.hasFocus()) {
                                        try {
                                            InputMethodManager inputManager = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                            inputManager.hideSoftInputFromWindow(finalWeight.getWindowToken(), 0);
                                        } catch (NullPointerException e) {
                                            // ignored
                                        }

                                    } else if (reps.hasFocus()) {
                                        try {
                                            InputMethodManager inputManager = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                            inputManager.hideSoftInputFromWindow(reps.getWindowToken(), 0);
                                        } catch (NullPointerException e) {
                                            // ignored
                                        }
                                    } else if (notes.hasFocus()) {
                                        try {
                                            InputMethodManager inputManager = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                            inputManager.hideSoftInputFromWindow(notes.getWindowToken(), 0);
                                        } catch (NullPointerException e) {
                                            // ignored
                                        }
                                    }
                                    if (mStyleHelper.isDarkTheme()) {

                                        MyTimePickerDialog mTimePicker = new MyTimePickerDialog(getActivity(), R.style.TimePickerDark, new MyTimePickerDialog.OnTimeSetListener() {
                                            public void onTimeSet(TimePicker view,
                                                                  int hourOfDay, int minute, int seconds) {

                                                // The parameter named seconds shadows the field, so
                                                // the field must be written through LogView.this.
                                                // The save button later reads these three fields,
                                                // not the time text.
                                                hours = hourOfDay;
                                                LogView.this.minutes = minute;
                                                LogView.this.seconds = seconds;

                                                String elapsedTime = String.format("%02d:%02d:%02d",
                                                        hours, LogView.this.minutes, LogView.this.seconds);
                                                time.setText(elapsedTime);

                                                // The value passed to calculateCalories is in
                                                // milliseconds and is computed in int arithmetic
                                                // before widening to long. For example, 1 h 2 min 5
                                                // s gives 3,600,000 + 120,000 + 5,000 = 3,725,000.
                                                long totalSeconds = (hours * 60 * 60 * 1000) + (LogView.this.minutes * 60 * 1000) + (seconds * 1000);
                                                String calculatedCalories = calculateCalories(totalSeconds);

                                                calories.setText(calculatedCalories + calKKAl);

                                            }
                                        }, finalHours, finalMinutes, finalSeconds, true);

                                        // The dark theme needs the window background and the text
                                        // of all three pickers (hours, minutes, seconds) recolored
                                        // by hand. Index 0 to 2 covers exactly those three.
                                        mTimePicker.getWindow().setBackgroundDrawable(new ColorDrawable(mStyleHelper.getMainBackgroundColor()));
                                        for (int i = 0; i < 3; i++) {
                                            StyleHelper.setNumberPickerTextColor(mTimePicker.getNumberPickers()[i], mStyleHelper.getPrimaryTextColor());
                                        }

                                        mTimePicker.setTitle("");
                                        mTimePicker.show();
                                    } else {
                                        MyTimePickerDialog mTimePicker = new MyTimePickerDialog(getActivity(), new MyTimePickerDialog.OnTimeSetListener() {
                                            public void onTimeSet(TimePicker view, int hourOfDay, int minute, int seconds) {

                                                hours = hourOfDay;
                                                LogView.this.minutes = minute;
                                                LogView.this.seconds = seconds;

                                                String elapsedTime = String.format("%02d:%02d:%02d",
                                                        hours, LogView.this.minutes, LogView.this.seconds);
                                                time.setText(elapsedTime);

                                                long totalSeconds = (hours * 60 * 60 * 1000) + (LogView.this.minutes * 60 * 1000) + (seconds * 1000);
                                                String calculatedCalories = calculateCalories(totalSeconds);

                                                calories.setText(calculatedCalories + calKKAl);

                                            }
                                        }, finalHours, finalMinutes, finalSeconds, true);

                                        mTimePicker.setTitle("");
                                        mTimePicker.show();
                                    }
                                }
                            };

                            time.setOnClickListener(timeClickListener);

                            // Stored calories are multiplied by 4.18 for display only when
                            // UNITS_CALORIES_KKAL is false, and saving divides by 4.18 again. A
                            // stored 100 shows as 418, and an entered 418 saves as 100. Rounding
                            // here means a stored 123.4 shows as 516 and would save back as about
                            // 123.44.
                            if (clickedItem.getCalories() != 0) {
                                if (!prefs.getBoolean("UNITS_CALORIES_KKAL", true)) {
                                    calories.setText((int) Math.round(clickedItem.getCalories() * 4.18) + " " + getCaloriesUnits());
                                } else {
                                    calories.setText(Math.round(clickedItem.getCalories()) + " " + getCaloriesUnits());
                                }

                            }

                            calories.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));

                            calories.setGravity(Gravity.CENTER);

                            time.setGravity(Gravity.CENTER);

                            calories.setHintTextColor(Color.parseColor("#d3d3d3"));
                            calories.setInputType(InputType.TYPE_CLASS_NUMBER);
                            calories.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
                            calories.setKeyListener(DigitsKeyListener.getInstance(false, true));
                            calories.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(20, 3)});
                            calories.setHint(calKKAl);
                            final EditText finalCalories = calories;
                            calories.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                @Override
                                public void onFocusChange(View v, boolean hasFocus) {
                                    // Same suffix rule as weight and reps, using calKKAl with its
                                    // leading space.
                                    if (!hasFocus && !finalCalories.getText().toString().contains(calKKAl) && !finalCalories.getText().toString().equals("")) {
                                        finalCalories.setText(finalCalories.getText() + calKKAl);
                                    }

                                }
                            });

                            calories.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {

                                    finalCalories.setText("");

                                    return false;
                                }
                            });
                            // The time field is read-only and opens the picker on click, so the
                            // duration only changes through onTimeSet.
                            time.setCursorVisible(false);
                            time.setFocusable(false);
                            time.setClickable(true);
                            time.setLongClickable(false);
                            time.setHorizontallyScrolling(false);


                            line2.addView(time);

                            line2.addView(calories);
                            container.addView(line2);
                            notes.setMinLines(1);
                            notes.setMaxLines(2);

                            // An empty note leaves the hint visible.
                            if (!clickedItem.getInfo().equals(""))
                                notes.setText(clickedItem.getInfo());

                            line3.addView(notes);
                            container.addView(line3);

                            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                            dialog.setView(container)
                                    .setCancelable(true)
                                    .setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {

                                            if (finalWeight.hasFocus()) {
                                                try {
                                                    InputMethodManager inputManager = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                                    inputManager.hideSoftInputFromWindow(finalWeight.getWindowToken(), 0);
                                                } catch (NullPointerException e) {
                                                    // ignored
                                                }

                                            } else if (reps.hasFocus()) {
                                                try {
                                                    InputMethodManager inputManager = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                                    inputManager.hideSoftInputFromWindow(reps.getWindowToken(), 0);
                                                } catch (NullPointerException e) {
                                                    // ignored
                                                }
                                            } else if (notes.hasFocus()) {
                                                try {
                                                    InputMethodManager inputManager = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                                    inputManager.hideSoftInputFromWindow(notes.getWindowToken(), 0);
                                                } catch (NullPointerException e) {
                                                    // ignored
                                                }
                                            }
                                        }
                                    })
                                    .setPositiveButton(getString(R.string.Save), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Input is rejected when it has a leading or trailing
                                            // dot, fails countDots, or contains a comma. In every
                                            // rejected case the dialog closes without saving, and
                                            // only the keyboard is hidden.
                                            if (!weight.getText().toString().startsWith(".") && !weight.getText().toString().endsWith(".") && !reps.getText().toString().startsWith(".") && !weight.getText().toString().endsWith(".")) {

                                                if (countDots(weight.getText().toString()) && countDots(reps.getText().toString())) {

                                                    if (!weight.getText().toString().contains(",") && !reps.getText().toString().contains(",")) {


                                                        // An empty reps field only shows a prompt. The edit
                                                        // dialog has already been dismissed by its button,
                                                        // so the edits are dropped.
                                                        if (reps.getText().toString().equals("")) {

                                                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                                            builder.setMessage(getString(R.string.EnterWeightReps))
                                                                    .setCancelable(true)
                                                                    .setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                                                                        public void onClick(DialogInterface dialog, int id) {
                                                                        }
                                                                    });
                                                            AlertDialog alert = builder.create();
                                                            mStyleHelper.updateDialogUiTheme(alert);
                                                            alert.show();
                                                        } else {

                                                            // Rebuilds the duration in milliseconds from the
                                                            // fields set above or by the time picker. For
                                                            // example, 0 h 45 min 30 s gives 2,730,000.
                                                            long totalTime = hours * 60 * 60 * 1000 + minutes * 60 * 1000 + seconds * 1000;

                                                            float weightFloat;
                                                            if (weight.getText().toString().equals("")) {
                                                                weightFloat = 0.0f;
                                                            } else {
                                                                // replaceAll treats the unit text as a regular
                                                                // expression when removing the suffix that the focus
                                                                // listeners appended.
                                                                String helperWeightString = weight.getText().toString().replaceAll(weightUnits, "");
                                                                // Float.valueOf throws NumberFormatException if
                                                                // anything other than a number is left after the
                                                                // unit is removed.
                                                                weightFloat = Float.valueOf(helperWeightString);
                                                            }

                                                            float repsFloat;
                                                            if (repsTimePager.getCurrentItem() == 0) {

                                                                String helperRepsString = reps.getText().toString().replaceAll(repsUnits, "");
                                                                repsFloat = Float.valueOf(helperRepsString);

                                                            } else {

                                                                // In time mode the reps field shows formatted text,
                                                                // so the saved value is the seconds held in
                                                                // tempTimerValue, not the field content.
                                                                repsFloat = tempTimerValue[0];

                                                            }

                                                            float caloriesFloat = 0;
                                                            if (!calories.getText().toString().equals("")) {

                                                                // Undoes the display factor of 4.18 so the database
                                                                // keeps one scale whatever the preference. The
                                                                // calKKAl suffix, with its leading space, is
                                                                // stripped before parsing.
                                                                if (!prefs.getBoolean("UNITS_CALORIES_KKAL", true)) {

                                                                    String helperCaloriesString = calories.getText().toString().replaceAll(calKKAl, "");

                                                                    caloriesFloat = (float) (Float.valueOf(helperCaloriesString) / 4.18);

                                                                } else {

                                                                    String helperCaloriesString = calories.getText().toString().replaceAll(calKKAl, "");

                                                                    caloriesFloat = Float.valueOf(helperCaloriesString);


                                                                }
                                                            }

                                                            // Without an exercise UUID the save is abandoned
                                                            // silently, after the dialog has already closed.
                                                            String workoutUUID = getExerciseUUID();

                                                            if (workoutUUID == null)
                                                                //avoid NPE
                                                                return;

                                                            // Cardio distances are stored in km and other
                                                            // weights in kg. The entered value is converted with
                                                            // to() before storage and back with from() for the
                                                            // list row, so the row keeps showing the user's
                                                            // units.
                                                            String workoutUnit;
                                                            if (isCardio) {
                                                                workoutUnit = "km";
                                                            } else {
                                                                workoutUnit = "kg";
                                                            }

                                                            weightFloat = mUnitConverter.to(weightFloat, workoutUnit);

                                                            myDBAdapter.open();
                                                            myDBAdapter.updateLogsRowCardio(clickedItem.getId(), getArguments().getString("exerciseName"), workoutName, position, weightFloat, repsFloat, notes.getText().toString(), "", 0, 0, totalTime, caloriesFloat, dateForDB, (isSuperset) ? 1 : 0, workoutUUID, clickedItem.getUuid(), null, true);

                                                            //update data within the ListView
                                                            clickedItem.setCalories(caloriesFloat);
                                                            clickedItem.setInfor(notes.getText().toString());
                                                            clickedItem.setWorkoutTime(totalTime);
                                                            clickedItem.setRepsCardio(repsFloat);
                                                            clickedItem.setWeight(mUnitConverter.from(weightFloat, workoutUnit));
                                                            adapter.notifyDataSetChanged();
                                                        }

                                                        // After a save or an empty-reps prompt, the keyboard
                                                        // of the focused field is hidden, since the dialog
                                                        // has closed.
                                                        if (finalWeight.hasFocus()) {
                                                            try {
                                                                InputMethodManager inputManager = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                                                inputManager.hideSoftInputFromWindow(finalWeight.getWindowToken(), 0);
                                                            } catch (NullPointerException e) {
                                                                // ignored
                                                            }

                                                        } else if (reps.hasFocus()) {
                                                            try {
                                                                InputMethodManager inputManager = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                                                inputManager.hideSoftInputFromWindow(reps.getWindowToken(), 0);
                                                            } catch (NullPointerException e) {
                                                                // ignored
                                                            }
                                                        } else if (notes.hasFocus()) {
                                                            try {
                                                                InputMethodManager inputManager = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                                                inputManager.hideSoftInputFromWindow(notes.getWindowToken(), 0);
                                                            } catch (NullPointerException e) {
                                                                // ignored
                                                            }
                                                        }
                                                    } else {

                                                        if (finalWeight.hasFocus()) {
                                                            try {
                                                                InputMethodManager inputManager = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                                                inputManager.hideSoftInputFromWindow(finalWeight.getWindowToken(), 0);
                                                            } catch (NullPointerException e) {
                                                                // ignored
                                                            }

                                                        } else if (reps.hasFocus()) {
                                                            try {
                                                                InputMethodManager inputManager = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                                                inputManager.hideSoftInputFromWindow(reps.getWindowToken(), 0);
                                                            } catch (NullPointerException e) {
                                                                // ignored
                                                            }
                                                        } else if (notes.hasFocus()) {
                                                            try {
                                                                InputMethodManager inputManager = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                                                inputManager.hideSoftInputFromWindow(notes.getWindowToken(), 0);
                                                            } catch (NullPointerException e) {
                                                                // ignored
                                                            }
                                                        }

                                                    }
                                                } else {

                                                    if (finalWeight.hasFocus()) {
                                                        try {
                                                            InputMethodManager inputManager = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                                            inputManager.hideSoftInputFromWindow(finalWeight.getWindowToken(), 0);
                                                        } catch (NullPointerException e) {
                                                            // ignored
                                                        }

                                                    } else if (reps.hasFocus()) {
                                                        try {
                                                            InputMethodManager inputManager = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                                            inputManager.hideSoftInputFromWindow(reps.getWindowToken(), 0);
                                                        } catch (NullPointerException e) {
                                                            // ignored
                                                        }
                                                    } else if (notes.hasFocus()) {
                                                        try {
                                                            InputMethodManager inputManager = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                                            inputManager.hideSoftInputFromWindow(notes.getWindowToken(), 0);
                                                        } catch (NullPointerException e) {
                                                            // ignored
                                                        }
                                                    }
                                                }
                                            } else {

                                                if (finalWeight.hasFocus()) {
                                                    try {
                                                        InputMethodManager inputManager = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                                        inputManager.hideSoftInputFromWindow(finalWeight.getWindowToken(), 0);
                                                    } catch (NullPointerException e) {
                                                        // ignored
                                                    }

                                                } else if (reps.hasFocus()) {
                                                    try {
                                                        InputMethodManager inputManager = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                                        inputManager.hideSoftInputFromWindow(reps.getWindowToken(), 0);
                                                    } catch (NullPointerException e) {
                                                        // ignored
                                                    }
                                                } else if (notes.hasFocus()) {
                                                    try {
                                                        InputMethodManager inputManager = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                                        inputManager.hideSoftInputFromWindow(notes.getWindowToken(), 0);
                                                    } catch (NullPointerException e) {
                                                        // ignored
                                                    }
                                                }

                                            }

                                        }
                                    });

                            AlertDialog alert = dialog.create();
                            alert.show();
                            mStyleHelper.updateDialogUiTheme(alert);
                            // Only the weight/reps layout grabs focus and forces the keyboard
                            // open. This happens after show(), so the field is attached to a
                            // window.
                            if (repsTimePager.getCurrentItem() == 0) {
                                finalWeight.requestFocus();
                                InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                            }

                        }

                    } else {

                        // Outside edit mode, a click copies the row into the main entry fields. A
                        // zero weight leaves the field empty. Commas become dots because the save
                        // checks reject commas.
                        weight.setText(String.valueOf(clickedItem.getWeight() == 0 ? "" : mainActivity.formatDouble(clickedItem.getWeight())).replace(",", "."));
                        reps.setText(String.valueOf(mainActivity.formatDouble(clickedItem.getRepsCardio())));
                        notes.setText(clickedItem.getInfo());

                        // For a time exercise the row's reps value is seconds. It becomes
                        // currentTimeTimerValue, is shown in milliseconds, and is merged into the
                        // stored break timer, with the same 16000 fallback as the edit dialog.
                        if (isTimeExercise) {


                            currentTimeTimerValue = (long) clickedItem.getRepsCardio();
                            time.setText(TimeBasedHelper.formatTime((long) clickedItem.getRepsCardio() * 1000L));

                            long timer = myDBAdapter.getLastBreakTimer(workoutId);

                            Logging.debug("TEST", "LB is " + timer);

                            if (timer <= 0) {
                                timer = 16000;
                            }

                            // The adapter is opened only around this write and closed right after.
                            myDBAdapter.open();

                            String finalValueToSave = TimeBasedHelper.getCombinedBreakTimer(String.valueOf(timer), timer, currentTimeTimerValue + "", false);

                            Logging.debug("TEST", "Set exercise timer from time view click, resulting string is " + finalValueToSave);
                            myDBAdapter.saveLastBreakTimer(workoutId, Long.parseLong(finalValueToSave), workoutName, true);
                            myDBAdapter.close();
                        }

                        // Last-training rows never change the date button.
                        if (!clickedItem.isLastTraining()) {


                            // Row dates must match this pattern. On a ParseException only the
                            // stack trace is printed, and the date button keeps its previous text.
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-hh:mm:ss.sss");
                            try {
                                Date d = sdf.parse(clickedItem.getDate());
                                DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault());
                                date.setText("" + df.format(d));

                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }

                    }

                }

            }
        });


    }




}

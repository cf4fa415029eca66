/*
 * Builds the rows of the workout settings list, one per position, each a header, icon, description
 * and a switch bound to a boolean preference. The row order comes from the static constants, which
 * the static block numbers 0 to 7. getView inflates a fresh row, sets the switch from the stored
 * preference and then attaches a change listener that writes the preference back. Most handlers
 * also push settings to the watch through WearCommunicationHelper and ask MainActivity to refresh
 * or sync. Turning calorie counting on with no stored weight opens a dialog that records a weight
 * row in the database first.
 */
package com.lannera.point.settings_screen.workout;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;

import com.lannera.point.DBAdapter;
import com.lannera.point.ListViewItem;
import com.lannera.point.MainActivity;
import com.lannera.point.R;
import com.lannera.point.util.KeyboardUtils;
import com.lannera.point.util.Logging;
import com.lannera.point.util.Preferences;
import com.lannera.point.util.StyleHelper;
import com.lannera.point.util.UnitConverter;
import com.lannera.point.util.WearCommunicationHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Binds each list position to one workout preference, so the order of items in the list passed in
 * must match the position constants.
 */
class WorkoutSettingsListViewAdapter extends ArrayAdapter<ListViewItem> {

    /**
     * These are row positions, numbered in the order of the static block rather than the order
     * declared: TIMER_AUTO_START 0, BREAK_TIME 1, FULLSCREEN_BREAKTIMER 2, CALORIES 3, OLD_LOGS 4,
     * REVERSE_LOGS 5, SETS_DETECT 6, GRAPH_ON_LANDSCAPE 7.
     */
    public static final int TIMER_AUTO_START;
    public static final int CALORIES;
    public static final int OLD_LOGS;
    public static final int REVERSE_LOGS;
    public static final int SETS_DETECT;
    public static final int BREAK_TIME;
    public static final int FULLSCREEN_BREAKTIMER;
    public static final int GRAPH_ON_LANDSCAPE;
    /**
     * Counter used by the static block to hand out positions; it holds 8 once the class is
     * initialised.
     */
    static int index = 0;
    /**
     * Built from the context here and used for row colours, while the styleHelper field passed in
     * is used for the calorie dialog.
     */
    private StyleHelper mStyleHelper;
    private Context context;
    private List<ListViewItem> settings;
    private MainActivity mainActivity;
    private OnItemCheckChangedListener listener;
    private DBAdapter myDBAdapter;
    private StyleHelper styleHelper;
    /**
     * The weekday abbreviation and the medium date are joined to label the date button in the
     * calorie dialog, for example "Mon, " followed by the medium date.
     */
    private SimpleDateFormat dayDf = new SimpleDateFormat("EEE", Locale.getDefault());
    private DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
    /**
     * Timestamp text for the weight row the calorie dialog inserts: set to the current time when
     * the dialog opens, then replaced if the user picks a date.
     */
    private String dateForDb;

    static {
        TIMER_AUTO_START = index++;
        BREAK_TIME = index++;
        FULLSCREEN_BREAKTIMER = index++;
        CALORIES = index++;
        OLD_LOGS = index++;
        REVERSE_LOGS = index++;
        SETS_DETECT = index++;
        GRAPH_ON_LANDSCAPE = index++;
    }

    /**
     * The layout passed to super is not used for drawing, because getView inflates its own row
     * layout.
     */
    WorkoutSettingsListViewAdapter(Context context, List<ListViewItem> settings, MainActivity mainActivity, StyleHelper styleHelper, DBAdapter myDBAdapter) {
        super(context, R.layout.unitslistviewitem, settings);
        mStyleHelper = new StyleHelper(context);
        this.settings = settings;
        this.mainActivity = mainActivity;
        this.myDBAdapter = myDBAdapter;
        this.styleHelper = styleHelper;
        this.context = context;
    }

    public void setListener(OnItemCheckChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Stores the break-time flag, sends the settings to the watch and reloads the workouts with
     * refreshWorkouts(false).
     */
    private void processBreakTime(SwitchCompat switchView) {
        Preferences.putBoolean("BREAK_TIME", switchView.isChecked());
        new WearCommunicationHelper(context).sendSettings();
        mainActivity.refreshWorkouts(false);
    }

    /**
     * Only version id 1 stores the flag and notifies the watch; otherwise the pro dialog is shown
     * and the switch is turned back off, and the preference is left unchanged.
     */
    private void processFSBreaktimer(SwitchCompat switchView) {
        boolean isP = switchView.isChecked();
        if (MainActivity.getVersionId() == 1) {
            Preferences.putBoolean("FULLSCREEN_BREAKTIMER", isP);
            new WearCommunicationHelper(context).sendSettings();
        } else {
            mainActivity.showProDialog(7);
            switchView.setChecked(false);
        }
    }

    /**
     * Position 4 is OLD_LOGS, so its description is swapped to the on or off footer text and
     * notifyDataSetChanged redraws the row with the new text before the settings are synced.
     */
    private void processOldLogs(SwitchCompat switchView) {
        Preferences.putBoolean("WORKOUT_OLD_LOGS", switchView.isChecked());
        if (switchView.isChecked()) {
            settings.get(4).setWorkoutDescription(context.getString(R.string.OnFooterForPastLogs));
        } else {
            settings.get(4).setWorkoutDescription(context.getString(R.string.OffFooterForPastLogs));
        }
        new WearCommunicationHelper(context).sendSettings();
        mainActivity.refreshFragsAfterUnitsChange();
        notifyDataSetChanged();
        mainActivity.syncAllSettings();
    }

    /**
     * Same flow as the old-logs handler for row 5 (REVERSE_LOGS), but without the final
     * syncAllSettings call.
     */
    private void processReverseLogs(SwitchCompat switchView) {
        Preferences.putBoolean("WORKOUT_REVERSE_LOGS", switchView.isChecked());
        if (switchView.isChecked()) {
            settings.get(5).setWorkoutDescription(context.getString(R.string.OnFooterForLogsSort));
        } else {
            settings.get(5).setWorkoutDescription(context.getString(R.string.OffFooterForLogsSort));
        }
        new WearCommunicationHelper(context).sendSettings();
        mainActivity.refreshFragsAfterUnitsChange();
        notifyDataSetChanged();
    }

    /**
     * Only the preference is written; unlike the other handlers, nothing is sent to the watch.
     */
    private void processGraphOnLandscape(SwitchCompat switchView) {
        Preferences.putBoolean("ALLOW_SHOW_GRAPH_IN_LANDSCAPE_ORIENTATION", switchView.isChecked());
    }

    /**
     * The preference is written only for version id 1, but the settings are sent to the watch in
     * both branches, and the stored value is logged afterwards.
     */
    private void processAutomaticTimer(SwitchCompat switchView) {
        boolean isP = switchView.isChecked();
        if (MainActivity.getVersionId() == 1) {
            Preferences.putBoolean("AUTO_COUNTDOWN", isP);
        } else {
            mainActivity.showProDialog(7);
            switchView.setChecked(false);
        }
        new WearCommunicationHelper(context).sendSettings();
        Logging.debug("TIMER", "" + Preferences.getBoolean("AUTO_COUNTDOWN", false));
    }

    /**
     * Opens a date picker on today's date; a chosen date updates both the button label and
     * dateForDb.
     */
    private void showSelectDateDialog(final Button date) {
        final Calendar calendar = Calendar.getInstance();
        DatePickerDialog dialog = new DatePickerDialog(mainActivity,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(mainActivity);
                        // The deprecated Date constructor counts years from 1900 and months from
                        // 0, so the picker's year minus 1900 and its zero-based month map straight
                        // across; the time of day is midnight local time.
                        Date date1 = new Date(year - 1900, monthOfYear, dayOfMonth);
                        date.setText(dateFormat.format(date1));
                        dateForDb = android.text.format.DateFormat.format("yyyy-MM-dd-hh:mm:ss.sss", date1).toString();
                    }
                },
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));

        dialog.show();
    }

    /**
     * True when the string has at most one dot: "1.5" gives 1 == 1 and no dot gives -1 == -1,
     * while "1.2.3" gives 1 against 3 and fails.
     */
    private boolean countDots(String myString) {
        return myString.indexOf(".") == myString.lastIndexOf(".");
    }

    @NonNull
    @Override
    public View getView(final int position, View convertView, @NonNull final ViewGroup parent) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_workout_settings, parent, false);

        final ListViewItem item = settings.get(position);

        TextView headerTextView = v.findViewById(R.id.title_text_view);
        TextView titleTextView = v.findViewById(R.id.description_text_view);
        ImageView iconImageView = v.findViewById(R.id.icon_image_view);
        final SwitchCompat switchView = v.findViewById(R.id.switch_view);
        View clickableView = v.findViewById(R.id.clickable_view);
        LinearLayout llHeader = v.findViewById(R.id.llWorkoutSettingsHeader);

        headerTextView.setText(item.getText());
        llHeader.setBackgroundColor(mStyleHelper.getGreyColor());
        headerTextView.setTextColor(mStyleHelper.getPrimaryTextColor());

        // In the dark theme the icon is tinted with the primary text colour so it stays visible on
        // a dark background.
        iconImageView.setImageResource(item.getIconId1());
        if (mStyleHelper.isDarkTheme()) {
            iconImageView.getDrawable().setColorFilter(mStyleHelper.getPrimaryTextColor(), PorterDuff.Mode.SRC_ATOP);
        }

        titleTextView.setText(item.getDescription());
        titleTextView.setBackgroundColor(mStyleHelper.getMainBackgroundColor());
        titleTextView.setTextColor(mStyleHelper.getSecondaryTextColor());

        // setChecked runs before the listener is attached, so restoring the stored value never
        // triggers a handler.
        if (position == TIMER_AUTO_START) {
            switchView.setChecked(Preferences.getBoolean("AUTO_COUNTDOWN", false));
            switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    processAutomaticTimer(switchView);
                }
            });
        } else if (position == FULLSCREEN_BREAKTIMER) {
            switchView.setChecked(Preferences.getBoolean("FULLSCREEN_BREAKTIMER", false));
            switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    processFSBreaktimer(switchView);
                }
            });
        } else if (position == OLD_LOGS) {
            switchView.setChecked(Preferences.getBoolean("WORKOUT_OLD_LOGS", false));
            switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // The handler runs 200 ms later on a Handler posted to the current thread, and
                    // it reads the switch state at that moment rather than the value b.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            processOldLogs(switchView);
                        }
                    }, 200);
                }
            });
        } else if (position == REVERSE_LOGS) {
            switchView.setChecked(Preferences.getBoolean("WORKOUT_REVERSE_LOGS", false));
            switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            processReverseLogs(switchView);
                        }
                    }, 200);
                }
            });
        } else if (position == SETS_DETECT) {
            // Sets detection only stores its flag after the same 200 ms delay; it notifies no
            // watch and does no refresh.
            switchView.setChecked(Preferences.getBoolean("SETS_DETECT", false));
            switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Preferences.putBoolean("SETS_DETECT", switchView.isChecked());
                        }
                    }, 200);
                }
            });
        } else if (position == CALORIES) {
            switchView.setChecked(Preferences.getBoolean("COUNT_CALORIES", false));
            switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // Turning calorie counting on needs a body weight: a stored LAST_WEIGHT of
                    // zero opens the weight dialog, and any other value enables the flag at once.
                    if (b) {
                        float w = Preferences.getFloat("LAST_WEIGHT");
                        if (w == 0) {

                            // Defaults the row timestamp to now, so pressing OK without touching
                            // the date button records the current time.
                            dateForDb = android.text.format.DateFormat.format("yyyy-MM-dd-hh:mm:ss.sss", System.currentTimeMillis()).toString();
                            LinearLayout linearLayout = new LinearLayout(mainActivity);
                            linearLayout.setPadding(
                                    mainActivity.calculatePixels(50),
                                    mainActivity.calculatePixels(10),
                                    mainActivity.calculatePixels(50),
                                    mainActivity.calculatePixels(10)

                            );
                            linearLayout.setOrientation(LinearLayout.VERTICAL);

                            final Button date = new Button(mainActivity);
                            final EditText value = new EditText(mainActivity);

                            // Initial label shows today as weekday plus medium date;
                            // showSelectDateDialog later replaces it with the medium date alone.
                            date.setText(dayDf.format(new Date()) + ", " + dateFormat.format(new Date()));
                            date.setTextColor(mainActivity.getColorStateList(R.color.selector_button_text));
                            date.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (value.hasFocus()) {
                                        KeyboardUtils.hideKeyboard(mainActivity);
                                    }
                                    showSelectDateDialog(date);
                                }
                            });

                            linearLayout.addView(date);

                            // A fixed square view used as vertical spacing between the date button
                            // and the weight field.
                            View view = new View(mainActivity);
                            ViewGroup.LayoutParams lParams = new ViewGroup.LayoutParams(
                                    mainActivity.calculatePixels(10),
                                    mainActivity.calculatePixels(10));
                            view.setLayoutParams(lParams);
                            linearLayout.addView(view);

                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT);
                            value.setLayoutParams(params);
                            date.setLayoutParams(params);

                            value.setTextColor(styleHelper.getPrimaryTextColor());

                            // Each unit flag defaults to true, so with no units stored the hint is
                            // kg; stone and lb are checked only when kg is explicitly false.
                            String hint = "";
                            if (Preferences.getBoolean("UNITS_WEIGHT_KG", true))
                                hint = mainActivity.getString(R.string.Kg);
                            else if (Preferences.getBoolean("UNITS_WEIGHT_ST", true))
                                hint = mainActivity.getString(R.string.stone);
                            else if (Preferences.getBoolean("UNITS_WEIGHT_LB", true))
                                hint = mainActivity.getString(R.string.Lb);

                            value.setHint(hint);
                            value.setHintTextColor(Color.parseColor("#d3d3d3"));
                            value.setText("");
                            // The second setInputType replaces the first, and the key listener
                            // then accepts only digits and one decimal separator, with no sign.
                            value.setInputType(InputType.TYPE_CLASS_NUMBER);
                            value.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
                            value.setKeyListener(DigitsKeyListener.getInstance(false, true));
                            linearLayout.addView(value);

                            AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
                            builder.setMessage(mainActivity.getString(R.string.count_calories))
                                    .setView(linearLayout)
                                    .setCancelable(true)
                                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            if (!Preferences.getBoolean("COUNT_CALORIES", false)) {
                                                switchView.setChecked(false);
                                            }
                                        }
                                    })
                                    .setNegativeButton(mainActivity.getString(R.string.Cancel),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int id) {
                                                    if (value.hasFocus()) {
                                                        KeyboardUtils.hideKeyboard(mainActivity);
                                                    }
                                                    switchView.setChecked(false);
                                                }
                                            })
                                    .setPositiveButton(mainActivity.getString(R.string.Ok),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int id) {
                                                    // Rejects input such as ".5", "5.", "1.2.3", text
                                                    // with a comma, or empty text by returning early.
                                                    // The dialog still closes, COUNT_CALORIES stays
                                                    // false, and the dismiss listener turns the switch
                                                    // back off. Input such as "72.5" passes.
                                                    if (value.getText().toString().startsWith(".") || value.getText().toString().endsWith(".")) {
                                                        if (value.hasFocus()) {
                                                            KeyboardUtils.hideKeyboard(mainActivity);
                                                        }
                                                        return;
                                                    } else if (!countDots(value.getText().toString())) {
                                                        if (value.hasFocus()) {
                                                            KeyboardUtils.hideKeyboard(mainActivity);
                                                        }
                                                        return;
                                                    } else if (value.getText().toString().contains(",")) {
                                                        if (value.hasFocus()) {
                                                            KeyboardUtils.hideKeyboard(mainActivity);
                                                        }
                                                        return;
                                                    } else if (value.getText().toString().equals("")) {
                                                        if (value.hasFocus()) {
                                                            KeyboardUtils.hideKeyboard(mainActivity);
                                                        }
                                                        return;
                                                    }
                                                    float v = 0;
                                                    if (!value.getText().toString().equals("")) {
                                                        // Typed in the unit of the hint, stored in kg
                                                        // as the body-stats entry stores it.
                                                        v = new UnitConverter(mainActivity).to(Float.valueOf(value.getText().toString()), "kg");
                                                    }
                                                    // The database is opened only for this insert and
                                                    // closed straight after; the row carries dateForDb
                                                    // and the weight v, and every other numeric field is
                                                    // zero.
                                                    myDBAdapter.open();
                                                    myDBAdapter.insertTrackerRow(null, dateForDb, "", 0, v, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, true);
                                                    // Storing the weight lets later switch-ons skip the
                                                    // dialog, unless "0" was entered, because a stored 0
                                                    // opens the dialog again.
                                                    Preferences.putFloat("LAST_WEIGHT", v);
                                                    myDBAdapter.close();

                                                    // The keyboard is hidden through InputMethodManager
                                                    // only when the weight field still has focus.
                                                    if (value.hasFocus()) {
                                                        try {
                                                            InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                                            imm.hideSoftInputFromWindow(value.getWindowToken(), 0);

                                                        } catch (NullPointerException npe) {
                                                            // no input method service available, nothing to hide
                                                        }
                                                    }
                                                    // Set before the dialog's dismiss listener runs, so
                                                    // that listener sees true and leaves the switch on.
                                                    Preferences.putBoolean("COUNT_CALORIES", true);
                                                    mainActivity.syncAllSettings();
                                                }
                                            });

                            // The theme is applied after show(), once the dialog's views and
                            // buttons exist, and then focus and a forced keyboard are given to the
                            // weight field.
                            AlertDialog alertDialog = builder.create();
                            alertDialog.show();
                            styleHelper.updateDialogUiTheme(alertDialog);
                            value.requestFocus();
                            KeyboardUtils.showForceKeyboard(mainActivity);
                        } else {
                            // A weight is already stored, so the flag is enabled directly, sent to
                            // the watch and synced.
                            Preferences.putBoolean("COUNT_CALORIES", true);
                            new WearCommunicationHelper(context).sendSettings();
                            mainActivity.syncAllSettings();
                        }
                    } else {
                        // Turning the switch off, by the user or by the dialog paths above, always
                        // clears the flag, notifies the watch and syncs.
                        Preferences.putBoolean("COUNT_CALORIES", false);
                        new WearCommunicationHelper(context).sendSettings();
                        mainActivity.syncAllSettings();
                    }
                }
            });
        } else if (position == BREAK_TIME) {
            switchView.setChecked(Preferences.getBoolean("BREAK_TIME", false));
            switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    processBreakTime(switchView);
                }
            });
        } else if (position == GRAPH_ON_LANDSCAPE) {
            // Graph-in-landscape reads the same preference key its handler writes, with false as
            // the default.
            switchView.setChecked(Preferences.getBoolean("ALLOW_SHOW_GRAPH_IN_LANDSCAPE_ORIENTATION", false));
            switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    processGraphOnLandscape(switchView);
                }
            });
        }

        // performClick toggles the switch and fires its change listener, so tapping anywhere on
        // the row acts like tapping the switch itself.
        clickableView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchView.performClick();
            }
        });

        return v;
    }

}

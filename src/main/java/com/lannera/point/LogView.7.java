package com.lannera.point;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.NumberPicker;

import biz.kasual.materialnumberpicker.MaterialNumberPicker;
import com.lannera.point.util.ExerciseTimer;
import com.lannera.point.util.Logging;
import com.lannera.point.util.Preferences;
import com.lannera.point.util.ScreenUtils;
import com.lannera.point.util.TimeBasedHelper;
import com.mobeta.android.dslv.DragSortListView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class LogView extends BaseFragment implements Timer.TimerDelegate, WorkoutTimer.WorkoutTimerDelegate,
        ExerciseTimer.TimerDelegate {
    private int currentSets = 0;
    private ArrayList<ListViewItem> myListViewItems = new ArrayList<ListViewItem>();
    private ArrayAdapter<ListViewItem> adapter;
    private DragSortListView logs;
    private String workoutName = "";
    private Button buttonWorkoutTimer;
    private Button save;
    private long workoutId;
    private boolean editMode;
    private DBAdapter myDBAdapter;
    private int isSeparator;
    private boolean noMoreLastLogs;
    private boolean isCardio;
    private String currentOldLogsDate;
    private String dateForDB;
    boolean isFromExerciseDetail;
    boolean isFromLogs;
    /**
     * Timestamps for journal rows use this pattern in the default locale.
     */
    SimpleDateFormat syncDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    boolean isFromSingleWorkout;

    private void showBreakTimerDialog() {
        final MaterialNumberPicker numberPicker = new MaterialNumberPicker.Builder(mainActivity)
                .minValue(1)
                .maxValue(40)
                .defaultValue(getLastPickedBreakTimer() / 15)
                .backgroundColor(mStyleHelper.getMaterialNumberPickerColor())
                .separatorColor(Color.TRANSPARENT)
                .textColor(mStyleHelper.getPrimaryTextColor())
                .textSize(20f)
                .enableFocusability(false)
                .wrapSelectorWheel(true)
                .formatter(new NumberPicker.Formatter() {
                    @Override
                    public String format(int value) {
                        float min = (float) 15 * value;
                        min = min / 60;
                        Logging.debug("TEST", "Minutes division: " + min);

                        // Each picker step is 15 seconds
                        if ((value * 15) % 60 == 0) {
                            return (value * 15) + " " + getString(R.string.SecondsShort) + " - " + mainActivity.formatToSingleDecimal(min) + getString(R.string.Min);

                        } else
                            return (value * 15) + " " + getString(R.string.SecondsShort);
                    }
                })
                .build();

        AlertDialog timerDialog = new AlertDialog.Builder(mainActivity)
                .setView(numberPicker)
                .setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        Logging.debug("TIMER_TEST", "Picked Time is " + numberPicker.getValue());
                        // A picker value of 4 gives 4 * 15 * 1000 + 1000 = 61000 ms. The stored
                        // and started countdown is always one second longer than the picked time.
                        long countdown = numberPicker.getValue() * 1000 * 15;
                        countdown += 1000;
                        Preferences.putLong("LAST_COUNTDOWN_TIME", countdown);
                        // The timer starts before any database work, so a failure in the block
                        // below does not stop the running countdown.
                        mainActivity.processTimer(countdown);

                        try {
                            long currentBreakTimerTime = myDBAdapter.getLastBreakTimer(workoutId);

                            myDBAdapter.open();

                            String currentTimerValue = "" + currentBreakTimerTime;
                            String countdownTrimmed = countdown + "";
                            String newBreakTimerValue = TimeBasedHelper.getCombinedBreakTimer(currentTimerValue, countdown, countdownTrimmed, true);

                            long newBreakTimerValueLong = Long.parseLong(newBreakTimerValue);

                            myDBAdapter.saveLastBreakTimer(workoutId, newBreakTimerValueLong, workoutName, true);

                            // Save a journal row for the changed workout data
                            JSONObject journalRow = myDBAdapter.getAllWorkoutDataForSync(workoutName, syncDateFormat.format(new Date()), null);

                            // A JSON error only skips the journal row, and close() below still
                            // runs.
                            try {
                                myDBAdapter.insertJournalRow(journalRow.toString(), journalRow.getJSONObject("object").getString("id"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            myDBAdapter.close();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                })
                .show();
        mStyleHelper.updateDialogUiTheme(timerDialog);

    }

    @Override
    public void setMenuVisibility(boolean isVisible) {
        super.setMenuVisibility(isVisible);

    }


    public Button getWorkoutTimerButton() {
        return buttonWorkoutTimer;
    }

    public void openGraph() {
        Intent graph;

        // Screens at medium density or lower open the low-dp graph activity.
        if (getResources().getDisplayMetrics().densityDpi <= DisplayMetrics.DENSITY_MEDIUM) {
            graph = new Intent("com.lannera.point.GRAPHVIEWLOWDP");
            graph.setClassName(mainActivity.getPassedPackageName(), "com.lannera.point.GraphViewLowDp");

        } else {
            graph = new Intent("com.lannera.point.GRAPHVIEW");
            graph.setClassName(mainActivity.getPassedPackageName(), "com.lannera.point.GraphView");


        }

        graph.putExtra("versionId", MainActivity.getVersionId());
        graph.putExtra("exerciseName", getArguments().getString("exerciseName"));
        graph.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(graph);
    }

    public void enterEdit() {
        // Separator items cannot be edited, and the same check blocks the graph and the menu edit
        // action.
        if (isSeparator == 1) return;
        editMode = true;

        if (MainActivity.getPageNum() == 1) if (mainActivity.getLogPager() != null)
            mainActivity.getLogPager().setIsEditing(true);

        adapter.notifyDataSetChanged();

        // Phones use the action mode with a Done action. Tablets show the save button instead,
        // through startEditModeTablet.
        if (!ScreenUtils.isTablet(getActivity())) {
            mainActivity.startActionMode(R.string.Done);
        }

        setIsEditing(true);

    }

    public boolean getEditMode() {
        return editMode;
    }

    public void exitEdit() {
        if (!editMode) return;

        isEditing = true;
        save.setVisibility(View.GONE);

        mainActivity.finishActionMode();

        logs.setDragEnabled(false);


        adapter.notifyDataSetChanged();

        editMode = false;

        mainActivity.refreshLogs(false);
    }

    /**
     * For tablets
     */
    public void startEditModeTablet() {
        // editMode is set before enterEdit, which returns early for separators. In that case the
        // flag stays true.
        editMode = true;
        enterEdit();
        adapter.notifyDataSetChanged();
        save.setVisibility(View.VISIBLE);
    }

    /**
     * For tablets
     */
    public void endEditModeTablet() {
        isEditing = true;
        save.setVisibility(View.GONE);
        logs.setDragEnabled(false);
        adapter.notifyDataSetChanged();
        editMode = false;

        mainActivity.refreshLogs(false);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.miLogViewEdit) {
            if (isSeparator == 1) return super.onOptionsItemSelected(item);

            // The pager is told it is editing only when page 1 is shown and a pager exists.
            editMode = true;
            enterEdit();

            if (MainActivity.getPageNum() == 1 && mainActivity.getLogPager() != null)
                mainActivity.getLogPager().setIsEditing(true);
            adapter.notifyDataSetChanged();
            save.setVisibility(View.VISIBLE);

        } else if (item.getItemId() == R.id.miLogViewGraph) {

            // The flag records that the graph was opened from the menu.
            Preferences.putBoolean("GRAPH_ENTERED_THROUGH_MENU", true);
            showGraphActivity();
        }


        return super.onOptionsItemSelected(item);
    }

    private void showGraphActivity() {
        if (isSeparator == 1) return;
        if (ScreenUtils.isTablet(getActivity())
                ) GraphViewTablet.start(getActivity(),
                getArguments().getString("exerciseName"), mainActivity.getPassedPackageName(), true);
        else
            GraphView.start(getActivity(),
                    getArguments().getString("exerciseName"), mainActivity.getPassedPackageName(), true);
    }


    /**
     * Clears the list, resolves workoutName, loads the logs of the shown day, then appends older
     * training blocks.
     */
    private void populateMyListViewItems(boolean isRePopulate) {
        Logging.debug("TIMER_TEST", "Populationg list");

        myDBAdapter.open();

        if (!myListViewItems.isEmpty()) myListViewItems.clear();
        getArguments().getString("exerciseName").replace("'", "''");

        if (isFromExerciseDetail || isFromLogs) {
            if (isFromExerciseDetail) {
                workoutName = getArguments().getString("workoutName");
                Logging.debug("TEST", "Populating logs, from detail, workout name is: " + workoutName);
            }
        } else {

            // Column 3 of the workout row supplies the name. The argument is the fallback when no
            // row exists.
            Cursor c = myDBAdapter.getWorkoutRow(getArguments().getLong("id"));

            if (c.moveToFirst()) workoutName = c.getString(3);
            else workoutName = getArguments().getString("workoutName");

            if (c != null) c.close();

        }

        Cursor logsRowsName;

        // && binds tighter than ||, so this reads as WORKOUT_OLD_LOGS && (isFromExerciseDetail ||
        // isFromSingleWorkout). Only then are logs limited to the current workoutName.
        if (Preferences.getBoolean("WORKOUT_OLD_LOGS") && isFromExerciseDetail ||
                Preferences.getBoolean("WORKOUT_OLD_LOGS") && isFromSingleWorkout) {
            Logging.debug("TEST", "Populating with dateForDb:" + dateForDB + " and workout name: " + workoutName);
            // Only the first 10 characters of dateForDB, the yyyy-MM-dd day, are used. dateForDB
            // must therefore hold at least 10 characters.
            logsRowsName = myDBAdapter.getAllLogsRowsForExercise(getArguments().getString("exerciseName"),
                    dateForDB.toString().substring(0, 10), workoutName);
        } else {
            Logging.debug("TEST", "Populating with dateForDb:" + dateForDB + " and exercise name: " + getArguments().getString("exerciseName"));
            logsRowsName = myDBAdapter.getAllLogsRowsForExerciseWitName(getArguments().getString("exerciseName"), dateForDB.toString().substring(0, 10));
        }


        // The query above ran with the earlier workoutName. This value is used only for the items
        // and old-log blocks built below.
        if (isFromLogs) {
            workoutName = getArguments().getString("workoutName");
            Logging.debug("TEST", "Populating logs, from logs, workout name is: " + workoutName);
        }

        Logging.debug("TIMER_TEST", "Populating list with number of items: " + logsRowsName.getCount());

        logsRowsName.moveToFirst();
        while (!logsRowsName.isAfterLast()) {

            // Cardio values are converted as distance ("km"), all others as weight ("kg").
            String type = isCardio ? "km" : "kg";
            myListViewItems.add(new ListViewItem(logsRowsName.getLong(1),

                    logsRowsName.getInt(5), logsRowsName.getString(7),
                    logsRowsName.getFloat(10), mUnitConverter.from(logsRowsName.getFloat(6), type),
                    logsRowsName.getString(2), workoutName, logsRowsName.getInt(14),
                    logsRowsName.getLong(13), false, false, logsRowsName.getString(18)));


            logsRowsName.moveToNext();
        }

        if (logsRowsName != null) logsRowsName.close();

        // Counts only the shown day's logs, taken before any older blocks are appended.
        currentSets = myListViewItems.size();

        myDBAdapter.close();

        // On first population, a saved date restores all blocks down to that date. Without one, or
        // when coming from logs, a single older block is added.
        if (!isRePopulate) {
            if (getArguments().getBoolean("fromLogs")) addOldLogs(false, true);
            else {

                String savedDate = mainActivity.getOldLogsDateForWorkoutExercise(getArguments().getLong("id"));

                if (savedDate == null) {
                    Logging.debug("TEST", getArguments().getString(
                            "exerciseName") + " Date is null, init with false, true." + "Items size is " + myListViewItems.size());
                    addOldLogs(false, true);

                } else {
                    Logging.debug("TEST", getArguments().getString("exerciseName") + " Date not null, init full to date " + savedDate);
                    currentOldLogsDate = savedDate;

                    addOldLogsAfterRepopulate();
                }


            }

        } else {

            addOldLogsAfterRepopulate();
        }


    }

    /**
     * Adds the logs of the last training before {@code currentOldLogsDate}.
     *
     * @param atEnd         when true, the adapter is refreshed and the list scrolls to the added block
     * @param keepLastItems when false, the last list item is removed before the block is added
     */
    private void addOldLogs(boolean atEnd, boolean keepLastItems) {
        myDBAdapter.open();

        Cursor logsRows;

        if (Preferences.getBoolean("WORKOUT_OLD_LOGS") && isFromExerciseDetail ||
                Preferences.getBoolean("WORKOUT_OLD_LOGS") && isFromSingleWorkout) {
            logsRows = myDBAdapter.getAllLogsRowsForExerciseId(getArguments().getString(
                    "exerciseName"), workoutName);

        } else logsRows = myDBAdapter.getAllLogsRowsForExerciseName(getArguments().getString(
                "exerciseName"));


        String haveTraining = "";
        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd-hh:mm:ss.sss");
        Date cursorDate = null;
        logsRows.moveToFirst();

        // Find the first log dated before the current old logs date
        while (!logsRows.isAfterLast()) {
            try {
                cursorDate = sf.parse(logsRows.getString(2).substring(0, 10) + "-00:00:00.000");
                Date currOldLogsDater = sf.parse(currentOldLogsDate.substring(0, 10) + "-00:00:00.000");


                if (cursorDate.compareTo(currOldLogsDater) < 0) {
                    haveTraining = logsRows.getString(2);
                    break;

                }

            } catch (ParseException e) {
                e.printStackTrace();
            } catch (StringIndexOutOfBoundsException e) {
                e.printStackTrace();


                return;
            }

            logsRows.moveToNext();
        }

        int toScroll = 0;

        if (cursorDate != null && haveTraining.length() != 0) {

            // The trailing blank spacer from the previous call is dropped first, so the list keeps
            // a single spacer at its end. The list must not be empty when keepLastItems is false.
            if (!keepLastItems) {
                Logging.debug("TEST", "Repopulating " + getArguments().getString("exerciseName") + ", removing last itme with items siez " + myListViewItems.size());
                myListViewItems.remove(myListViewItems.size() - 1);
            }

            java.text.DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(getActivity());

            if (atEnd) {
                // The index of the header about to be added, so the list scrolls to the start of
                // the new block.
                toScroll = myListViewItems.size();
            }

            // Header item with the training's date in the locale's medium format.
            myListViewItems.add(new ListViewItem(0, "", 0, 0,
                    getString(R.string.WORKOUT) + " - " + dateFormat.format(cursorDate), workoutName, 0, 0, true, false, ""));

            Cursor OlderWorkout;

            if (Preferences.getBoolean("WORKOUT_OLD_LOGS") && isFromExerciseDetail ||
                    Preferences.getBoolean("WORKOUT_OLD_LOGS") && isFromSingleWorkout) {
                OlderWorkout = myDBAdapter.getAllLogsRowsForExercise(
                        getArguments().getString("exerciseName"), haveTraining.substring(0, 10), workoutName);

            } else
                OlderWorkout = myDBAdapter.getAllLogsRowsForExerciseWitName(getArguments().getString(
                        "exerciseName"), haveTraining.substring(0, 10));


            OlderWorkout.moveToFirst();

            while (!OlderWorkout.isAfterLast()) {
                String type = isCardio ? "km" : "kg";
                myListViewItems.add(new ListViewItem(OlderWorkout.getLong(1), OlderWorkout.getInt(5),
                        OlderWorkout.getString(7), OlderWorkout.getFloat(10), (mUnitConverter.from(
                        OlderWorkout.getFloat(6), type)), OlderWorkout.getString(2), workoutName,
                        OlderWorkout.getInt(14), OlderWorkout.getLong(13), false, true, OlderWorkout.getString(18)));


                OlderWorkout.moveToNext();
            }

            if (OlderWorkout != null) OlderWorkout.close();

            // A blank spacer item closes the block.
            myListViewItems.add(new ListViewItem(0, "", 0, 0, "", "", 0, 0, true, false, ""));

            // Persisting the date lets a later repopulation restore the same number of older
            // blocks through addOldLogsAfterRepopulate.
            currentOldLogsDate = haveTraining;

            mainActivity.putOldLogsDateForWorkoutExercise(getArguments().getLong("id"), currentOldLogsDate);

        } else {

            String oldLogsDate = mainActivity.getOldLogsDateForWorkoutExercise(getArguments().getLong("id"));

            // With no older training and no saved date, a non-empty list still gets its closing
            // spacer.
            if (myListViewItems.size() != 0 && oldLogsDate == null)
                myListViewItems.add(new ListViewItem(0, "", 0, 0, "", "", 0, 0, true, false, ""));

        }

        if (logsRows != null) logsRows.close();

        if (atEnd) {

            // With nothing older found, the last item is removed and further loading is flagged as
            // done.
            if (haveTraining.length() == 0) {
                noMoreLastLogs = true;
                myListViewItems.remove(myListViewItems.size() - 1);
            }

            adapter.notifyDataSetChanged();

            // An index of 0 never scrolls.
            if (toScroll != 0) logs.setSelection(toScroll);
        }

        Logging.debug("TEST", getArguments().getString("exerciseName") + " ending adding old logs with items size " + myListViewItems.size());

        myDBAdapter.close();
    }

    /**
     * Rebuilds every older block from the shown date back to currentOldLogsDate. It walks the
     * rows, skips those on or after tempDate, and stops at the first row dated before
     * currentOldLogsDate. It ends with one blank spacer.
     */
    private void addOldLogsAfterRepopulate() {

        myDBAdapter.open();

        Cursor logsRows;


        if (Preferences.getBoolean("WORKOUT_OLD_LOGS") && isFromExerciseDetail ||
                Preferences.getBoolean("WORKOUT_OLD_LOGS") && isFromSingleWorkout) {
            logsRows = myDBAdapter.getAllLogsRowsForExerciseId(getArguments().getString(
                    "exerciseName"), workoutName);

        } else
            logsRows = myDBAdapter.getAllLogsRowsForExerciseName(getArguments().getString(
                    "exerciseName"));


        String haveTraining = "";
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-hh:mm:ss.sss");
        Date cursorDate = null;


        String tempDate = dateForDB;

        Logging.debug("TEST", "Temp Date: " + tempDate);
        Logging.debug("TEST", "Current old logs date: " + currentOldLogsDate);
        Logging.debug("TEST", "Cursor size" + logsRows.getCount());
        logsRows.moveToFirst();

        int index = 0;

        // Re-add every training between the current old logs date and the shown date
        while (!logsRows.isAfterLast()) {
            Logging.debug("TEST", "Cursor index " + index);
            Logging.debug("TEST", "Cursor date: " + logsRows.getString(2));
            index++;
            try {
                cursorDate = sdf.parse(logsRows.getString(2).substring(0, 10) + "-00:00:00.000");

                Date currentOldLogsDa = sdf.parse(currentOldLogsDate.substring(0, 10) + "-00:00:00.000");

                // Rows are compared by day only, because the time part is replaced with midnight.
                // A row on the day of currentOldLogsDate is still added, so the deepest restored
                // block is that day.
                if (cursorDate.compareTo(currentOldLogsDa) < 0) {
                    Logging.debug("TEST", "Cursor date " + logsRows.getString(
                            2) + " is lesser than currentOldlogsdate " + currentOldLogsDate);
                    break;
                } else {
                    Date currentDate = sdf.parse(tempDate.substring(0, 10) + "-00:00:00.000");

                    if (cursorDate.compareTo(currentDate) >= 0) {
                        if (cursorDate.compareTo(currentDate) != 0) {
                            Logging.debug("TEST", "Cursor date " + logsRows.getString(
                                    2) + " is greater than tempdate " + tempDate);
                            logsRows.moveToNext();
                            continue;
                        } else {
                            logsRows.moveToNext();
                            continue;
                        }
                    } else {

                        haveTraining = logsRows.getString(2);

                        Logging.debug("TEST", "Last training date: " + haveTraining);
                    }
                }
            } catch (ParseException e) {
                e.printStackTrace();
            } catch (StringIndexOutOfBoundsException e) {

                return;
            }


            if (cursorDate != null && haveTraining.length() != 0) {
                java.text.DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(getActivity());

                myListViewItems.add(new ListViewItem(0, "", 0, 0,
                        getString(R.string.WORKOUT) + " - " + dateFormat.format(cursorDate), workoutName, 0, 0, true, false, ""));

                Cursor OlderWorkout;

                if (Preferences.getBoolean("WORKOUT_OLD_LOGS") && isFromExerciseDetail ||
                        Preferences.getBoolean("WORKOUT_OLD_LOGS") && isFromSingleWorkout) {
                    OlderWorkout = myDBAdapter.getAllLogsRowsForExercise(
                            getArguments().getString("exerciseName"), haveTraining.substring(0, 10), workoutName);

                } else
                    OlderWorkout = myDBAdapter.getAllLogsRowsForExerciseWitName(getArguments().getString(
                            "exerciseName"), haveTraining.substring(0, 10));


                OlderWorkout.moveToFirst();

                while (!OlderWorkout.isAfterLast()) {
                    String type = isCardio ? "km" : "kg";
                    myListViewItems.add(new ListViewItem(OlderWorkout.getLong(1), OlderWorkout.getInt(5),
                            OlderWorkout.getString(7), OlderWorkout.getFloat(10), (mUnitConverter.from(
                            OlderWorkout.getFloat(6), (type))), OlderWorkout.getString(2), workoutName,
                            OlderWorkout.getInt(14), OlderWorkout.getLong(13), false, true, OlderWorkout.getString(18)));


                    OlderWorkout.moveToNext();
                }

                if (OlderWorkout != null) OlderWorkout.close();

                // Moving tempDate to the added training's date makes the remaining rows of that
                // same day compare equal and get skipped. This gives one block per training day.
                tempDate = haveTraining;

            }

            logsRows.moveToNext();
        }

        // The trailing spacer is added even when no older block was found.
        myListViewItems.add(new ListViewItem(0, "", 0, 0, "", "", 0, 0, true, false, ""));

        // The adapter may not exist yet on the first population, so the null check is needed.
        if (adapter != null) adapter.notifyDataSetChanged();

        if (logsRows != null) logsRows.close();

        myDBAdapter.close();
    }

    private void populateListViewLogs() {

        // Each call installs a new adapter on the list.
        adapter = new MyListAdapter();
        logs.setAdapter(adapter);
    }

}

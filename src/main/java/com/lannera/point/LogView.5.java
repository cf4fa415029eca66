package com.lannera.point;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import androidx.viewpager.widget.ViewPager;
import com.lannera.point.util.ExerciseTimer;
import com.lannera.point.util.KeyboardUtils;
import com.lannera.point.util.Logging;
import com.lannera.point.util.QuerySendHelper;
import com.lannera.point.util.ScreenUtils;
import com.mobeta.android.dslv.DragSortListView;
import java.util.ArrayList;

/**
 * Fragment that logs sets for one exercise, lets the user reorder sets by dragging and delete them
 * by swiping, and saves new sets through AddLogTask.
 */
public class LogView extends BaseFragment implements Timer.TimerDelegate, WorkoutTimer.WorkoutTimerDelegate,
        ExerciseTimer.TimerDelegate {

    boolean isFromExerciseDetail;
    boolean isFromLogs;

    private Button save;
    private ImageButton add;
    private EditText reps;
    private EditText weight;
    private EditText time;
    private EditText notes;

    private ViewPager repsTimePager;

    private String workoutName = "";
    private ArrayList<ListViewItem> myListViewItems = new ArrayList<ListViewItem>();
    private ArrayAdapter<ListViewItem> adapter;
    private DBAdapter myDBAdapter;

    // Superset
    private boolean isSuperset;

    // Timer
    private long currentTimeTimerValue;

    private boolean isCardio = false;

    // Edit mode
    private boolean editMode;

    // Drag & Drop list
    private DragSortListView logs;
    private SharedPreferences prefs;
    private View currentlyDraggedView;
    private Drawable currentlySavedBackground;
    private String dateForDB;

    int logsCount = 0;

    @Override
    public void performSaveClick() {
        // The save button's click is fired before the base class handles the save.
        save.performClick();
        super.performSaveClick();
    }

    @Override
    public void onBackPressed() {
        // In edit mode, back only leaves edit mode: the save button is hidden, dragging is turned
        // off and the logs are refreshed and synced. The fragment is not popped.
        if (editMode) {
            isEditing = true;
            save.setVisibility(View.GONE);
            logs.setDragEnabled(false);
            adapter.notifyDataSetChanged();
            editMode = false;
            mainActivity.refreshLogs(false);
            mainActivity.startSyncTask();
        } else {
            super.onBackPressed();
        }
    }

    private void setUpLast() {
        myDBAdapter.open();
        // Columns 11, 12 and 13 of the workout row hold weight, reps and notes. A zero or null
        // value leaves the matching field blank rather than showing "0".
        final Cursor rsLast = myDBAdapter.getWorkoutRow(getArguments().getLong("id"));
        if (rsLast != null && rsLast.moveToFirst()) {
            if (rsLast.getFloat(11) == 0) {
                weight.setText("");
            } else {
                // Cardio weights are stored in km and other weights in kg, and the stored value is
                // converted to the user's unit for display.
                String unit = isCardio ? "km" : "kg";
                // Commas are turned into dots so the prefilled value passes the dot-based checks
                // in addLog.
                weight.setText(String.valueOf(mainActivity.formatDouble(mUnitConverter.from(rsLast.getFloat(11), unit))).replaceAll(",", "."));
            }
            if (rsLast.getInt(12) == 0) {
                reps.setText("");
            } else {
                reps.setText(String.valueOf(mainActivity.formatDouble(rsLast.getFloat(12))));
            }
            if (rsLast.getString(13) == null) {
                notes.setText("");
            } else {
                notes.setText(rsLast.getString(13));
            }
        }
        if (rsLast != null) {
            rsLast.close();
        }
        myDBAdapter.close();
    }

    public boolean isSuperset() {
        return isSuperset;
    }

    public void setListView(DragSortListView personnelList) {
        this.logs = personnelList;
    }

    private void registerDropListener() {
        logs.setDropListener(new DragSortListView.DropListener()
        {
            @Override
            public void drop(int from, int to) {
                // Dropping a row where it started changes nothing, so only the dragged row's
                // background is restored.
                if (from != to) {
                    ListViewItem item = myListViewItems.get(from);

                    myListViewItems.remove(from);
                    myListViewItems.add(to, item);

                    myDBAdapter.open();
                    // Every row is renumbered from 1 in its new list position, so the stored order
                    // always matches the list order after a move.
                    for (int i = 0; i < myListViewItems.size(); i++) {
                        myDBAdapter.updateLogOrder(myListViewItems.get(i).getUuid(), myListViewItems.get(i).getId(), i + 1);
                    }

                    // Sync query tables
                    QuerySendHelper queryHelper = QuerySendHelper.getInstance(getActivity());
                    queryHelper.startQueryTask();
                    myDBAdapter.syncLogOrder(0, workoutName, dateForDB, getArguments().getString("exerciseName"), true);

                    myDBAdapter.close();

                    adapter.notifyDataSetChanged();

                } else {
                    if (currentlySavedBackground != null) {
                        currentlyDraggedView.setBackgroundDrawable(currentlySavedBackground);
                        currentlyDraggedView.invalidate();
                    } else {
                        if (currentlyDraggedView != null) {
                            currentlyDraggedView.setBackgroundDrawable(null);
                            currentlyDraggedView.invalidate();
                        }
                    }
                }
            }
        });
    }

    private void registerRemoveListener() {
        logs.setRemoveListener(new DragSortListView.RemoveListener()
        {
            @Override
            public void remove(final int item) {
                AlertDialog.Builder builder2 = new AlertDialog.Builder(getActivity());
                // The dialog shows a one-based set number, so index 0 appears as "Set 1".
                builder2.setMessage(getString(R.string.Delete) + " " + getString(R.string.Set) + " " + (item + 1) + "?")
                        .setCancelable(true)
                        .setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int idx) {
                                // The backing list is untouched on cancel, so refreshing the
                                // adapter brings the swiped row back.
                                adapter.notifyDataSetChanged();
                            }
                        })
                        .setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int idx) {
                                // The id and uuid are read from the list at this index before the
                                // item is removed from the list.
                                long id = myListViewItems.get(item).getId();
                                myDBAdapter.open();
                                myDBAdapter.deleteLogsRow(id, getArguments().getString("exerciseName"), workoutName, dateForDB, myListViewItems.get(item).getUuid(), true);
                                myDBAdapter.close();
                                myListViewItems.remove(item);
                                adapter.notifyDataSetChanged();
                            }
                        });
                AlertDialog alert2 = builder2.create();
                alert2.show();
                mStyleHelper.updateDialogUiTheme(alert2);
            }
        });
    }

    /**
     * Returns false only when the string contains two or more dots. For example, "1.5" and "12"
     * give true, and "1.2.3" gives false.
     */
    private boolean countDots(String val1) {
        if (val1.indexOf(".") != val1.lastIndexOf(".")) {
            return false;
        } else return true;
    }

    public String getExerciseUUID() {
        myDBAdapter.open();
        // Column 14 of the first exercise row with this name holds the UUID. Null is returned when
        // no such row exists. The adapter and cursor are closed on every path.
        Cursor exerciseData = myDBAdapter.getExerciseRowsWithName(getArguments().getString("exerciseName"));
        if (exerciseData.getCount() != 0) {
            if (exerciseData.moveToFirst()) {
                String exerciseUUID = exerciseData.getString(14);
                myDBAdapter.close();
                if (exerciseData != null) {
                    exerciseData.close();
                }
                return exerciseUUID;
            } else {
                myDBAdapter.close();
                if (exerciseData != null) {
                    exerciseData.close();
                }
                return null;
            }
        } else {
            myDBAdapter.close();
            if (exerciseData != null) {
                exerciseData.close();
            }
            return null;
        }
    }

    public EditText getWeight() {
        return weight;
    }

    private void addLog(long exerciseTime) {
        KeyboardUtils.hideKeyboard(mainActivity);

        // Free users (version id 0) are limited to 300 logs. On a tablet the count comes from the
        // database, and on a phone it comes from the log pager. Opened from exercise detail or
        // from logs, the count uses logsCount instead.
        if ((!isFromExerciseDetail && !isFromLogs)) {
            if (MainActivity.getVersionId() == 0) {
                try {
                    if (ScreenUtils.isTablet(getActivity())) {
                        myDBAdapter.open();
                        if (myDBAdapter.countAllLogs() >= 300) {
                            mainActivity.showProDialog(6);
                            myDBAdapter.close();
                            return;
                        }
                        myDBAdapter.close();
                    } else {
                        if (mainActivity.getLogPager().getLogsCount() >= 300) {
                            mainActivity.showProDialog(6);
                            return;
                        }
                    }
                } catch (NullPointerException e) {
                    Logging.debug("TEST", "Failed to calculate logs number");
                }
            }
        } else {
            if (MainActivity.getVersionId() == 0 && logsCount >= 300) {
                mainActivity.showProDialog(6);
                return;
            }
        }

        // Get log data
        String logWeight = weight.getText().toString();
        String logReps = reps.getText().toString();
        String logTime = "" + currentTimeTimerValue;
        // Commas are normalized to dots before validation, so "2,5" is checked as "2.5".
        logWeight = logWeight.replaceAll(",", ".");
        logReps = logReps.replaceAll(",", ".");
        logTime = logTime.replaceAll(",", ".");

        // Check log data for valid input
        if (repsTimePager.getCurrentItem() == 0) {
            if (logWeight.startsWith(".")) {
                return;
            } else if (logWeight.toString().endsWith(".")) {
                return;
            } else if (logReps.startsWith(".")) {
                return;
            } else if (logReps.toString().endsWith(".")) {
                return;
            }
            if (!countDots(logWeight.toString())) {
                return;
            }
            if (!countDots(logReps.toString())) {
                return;
            }
            if (logWeight.toString().contains(",")) {
                return;
            }
            if (logReps.toString().contains(",")) {
                return;
            }
        } else if (repsTimePager.getCurrentItem() == 1) {
            if (logTime.startsWith(".")) {
                return;
            } else if (logTime.toString().endsWith(".")) {
                return;
            }
            if (!countDots(logTime.toString())) {
                return;
            }
            if (logTime.toString().contains(",")) {
                return;
            }
        }
        if ((repsTimePager.getCurrentItem() == 0 && reps.getText().toString().equals(""))
                || (repsTimePager.getCurrentItem() == 1 && ("" + currentTimeTimerValue).equals(""))) {
            AlertDialog.Builder builder2 = new AlertDialog.Builder(getActivity());
            builder2.setMessage(getString(R.string.EnterWeightReps))
                    .setCancelable(true)
                    .setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int idx) {
                        }
                    });
            AlertDialog alert2 = builder2.create();
            alert2.show();
            mStyleHelper.updateDialogUiTheme(alert2);
        } else if (repsTimePager.getCurrentItem() == 1 && time.getText().toString().equals("")) {
            AlertDialog.Builder builder2 = new AlertDialog.Builder(getActivity());
            builder2.setMessage(getString(R.string.EnterExerciseTime))
                    .setCancelable(true)
                    .setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int idx) {
                        }
                    });
            AlertDialog alert2 = builder2.create();
            alert2.show();
            mStyleHelper.updateDialogUiTheme(alert2);
        } else {
            // Count calories notification
            if (prefs.getBoolean("COUNT_CALORIES", false) && !WorkoutTimer.isRunning()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getString(R.string.CaloriesTimerWarning))
                        .setCancelable(true)
                        .setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int idx) {
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
                mStyleHelper.updateDialogUiTheme(alert);
            }

            String exerciseUUID = getExerciseUUID();

            // Without an exercise UUID the log cannot be linked to an exercise, so nothing is
            // saved.
            if (exerciseUUID == null) {
                return;
            }
            // On the time page, a timer value of zero or less is not saved.
            if (repsTimePager.getCurrentItem() == 1 && Float.valueOf(logTime) <= 0) {
                return;
            }

            MyTaskParams params = new MyTaskParams(logWeight, logReps, logTime, exerciseTime);
            new AddLogTask().execute(params);
        }
    }

    @Override
    public void onDestroy() {
        // Unregistering stops ExerciseTimer from calling back into a destroyed fragment.
        ExerciseTimer.removeDelegate(this);
        super.onDestroy();
    }

    /**
     * Holds the already normalized input strings and the exercise time passed to AddLogTask.
     */
    private static class MyTaskParams {
        String weightString;
        String repsString;
        String timeString;
        long timeExerciseTime;

        MyTaskParams(String weightString, String repsString, String timeString, long timeExerciseTime) {
            this.weightString = weightString;
            this.repsString = repsString;
            this.timeString = timeString;
            this.timeExerciseTime = timeExerciseTime;
        }

    }
}

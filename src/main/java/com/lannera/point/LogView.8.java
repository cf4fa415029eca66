package com.lannera.point;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.viewpager.widget.PagerAdapter;
import com.lannera.point.util.ExerciseTimer;
import com.lannera.point.util.Preferences;
import com.lannera.point.util.TimeBasedHelper;
import com.mobeta.android.dslv.DragSortListView;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class LogView extends BaseFragment implements Timer.TimerDelegate, WorkoutTimer.WorkoutTimerDelegate, ExerciseTimer.TimerDelegate {
    
    private Drawable currentlySavedBackground;
    private String workoutName = "";
    private boolean isTimeExercise, editMode, isCardio, noMoreLastLogs;
    private SharedPreferences prefs;
    private DragSortListView logs;
    private String dateForDB;
    private EditText weight;
    private View currentlyDraggedView;
    private Button buttonWorkoutTimer, timeButtonWorkoutTimer;
    private ImageView workoutTimerImage, workoutTimeTimerImage;
    private ArrayList<ListViewItem> myListViewItems = new ArrayList<>();
    private DBAdapter myDBAdapter;
    private int hours = 0;
    private int minutes = 0;
    private int seconds = 0;
    private ArrayAdapter<ListViewItem> adapter;
    
    @Override
    public void onWorkoutTimerUpdate(String timerText) {
        // An empty timer text is ignored, so the buttons never go blank.
        if (TextUtils.isEmpty(timerText)) {
            return;
        }
        
        // The views may not be bound yet, so updates that arrive before then are skipped. Both
        // buttons show the same running time, and each replaces its icon once the timer is
        // running.
        if (buttonWorkoutTimer != null && timeButtonWorkoutTimer != null) {
            if (buttonWorkoutTimer.getVisibility() == View.GONE) {
                buttonWorkoutTimer.setVisibility(View.VISIBLE);
                workoutTimerImage.setVisibility(View.GONE);
            }
            buttonWorkoutTimer.setText(timerText);
            
            if (timeButtonWorkoutTimer.getVisibility() == View.GONE) {
                timeButtonWorkoutTimer.setVisibility(View.VISIBLE);
                workoutTimeTimerImage.setVisibility(View.GONE);
            }
            timeButtonWorkoutTimer.setText(timerText);
        }
    }
    
    @Override
    public void onWorkoutTimerStop() {
        // This puts the icons back in place of the time text and resets both labels to Start.
        if (buttonWorkoutTimer != null && timeButtonWorkoutTimer != null) {
            if (buttonWorkoutTimer.getVisibility() == View.VISIBLE) {
                buttonWorkoutTimer.setVisibility(View.GONE);
                workoutTimerImage.setVisibility(View.VISIBLE);
            }
            buttonWorkoutTimer.setText(getString(R.string.Start));
            
            if (timeButtonWorkoutTimer.getVisibility() == View.VISIBLE) {
                timeButtonWorkoutTimer.setVisibility(View.GONE);
                workoutTimeTimerImage.setVisibility(View.VISIBLE);
            }
            timeButtonWorkoutTimer.setText(getString(R.string.Start));
        }
    }
    
    public int getHours() {
        return hours;
    }
    
    public void setHours(int hours) {
        this.hours = hours;
    }
    
    public int getMinutes() {
        return minutes;
    }
    
    public void setMinutes(int minutes) {
        this.minutes = minutes;
    }
    
    public int getSeconds() {
        return seconds;
    }
    
    public void setSeconds(int seconds) {
        this.seconds = seconds;
    }
    
    class TimeRepsPagerAdapter extends PagerAdapter {
        
        /**
         * Pages are not inflated here. Position 0 returns the weight/reps layout and position 1
         * the time layout, both found among the container's existing children.
         */
        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            
            int resId = 0;
            switch (position) {
                case 0:
                    resId = R.id.llLogViewWeightRepsLayout;
                    break;
                case 1:
                    resId = R.id.llLogViewTimeLayout;
                    break;
            }
            return collection.findViewById(resId);
        }
        
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
        
        @Override
        public int getCount() {
            return 2;
        }
        
        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself, so a plain identity check is enough.
            return view == object;
        }
    }
    
    class MyListAdapter extends ArrayAdapter<ListViewItem> {
        
        @Override
        public boolean isEnabled(int position) {
            try {
                // The final row is always clickable, because it may be the load-older-logs row.
                // Date separator rows are not clickable, and an out-of-range position counts as
                // disabled rather than throwing.
                if (position == myListViewItems.size() - 1) {
                    return true;
                }
                return !myListViewItems.get(position).getisBoolSep();
            } catch (IndexOutOfBoundsException e) {
                return false;
            }
        }
        
        public MyListAdapter() {
            super(mainActivity, R.layout.workoutlogviewlistviewitem, myListViewItems);
        }
        
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            
            // The last row loads older logs until there are none left
            if (position == myListViewItems.size() - 1 && !noMoreLastLogs) {
                return mainActivity.getLayoutInflater().inflate(R.layout.list_item_logview_old_logs, parent, false);
            }
            
            final View itemView = mainActivity.getLayoutInflater().inflate(R.layout.workoutlogviewlistviewitem, parent, false);
            
            final ListViewItem currentItem = myListViewItems.get(position);
            
            if (!currentItem.getisBoolSep()) {
                itemView.setBackgroundResource(mStyleHelper.getListItemBackgroundResource());
            }
            
            final ImageView dragIcon = itemView.findViewById(R.id.ivLogViewDragIcon);
            final ImageButton deleteButton = itemView.findViewById(R.id.ivWorkoutLogViewDeleteButton);
            // A focusable button inside a ListView row would keep clicks on the row from reaching
            // the list.
            deleteButton.setFocusable(false);
            final TextView notesView = itemView.findViewById(R.id.tvWorkoutLogViewNotes);
            notesView.setTextColor(mStyleHelper.getPrimaryTextColor());
            notesView.setText(currentItem.getInfo());
            mStyleHelper.setTextViewStyle(notesView, 12, 1);
            final TextView textView = itemView.findViewById(R.id.tvWorkoutLogViewText);
            textView.setTextColor(mStyleHelper.getPrimaryTextColor());
            
            final LinearLayout timeCaloriesLayout = itemView.findViewById(R.id.llLogViewTimeCalories);
            final TextView timeView = itemView.findViewById(R.id.tvLogViewTime);
            timeView.setTextColor(mStyleHelper.getPrimaryTextColor());
            mStyleHelper.setTextViewStyle(timeView, 10, 1);
            final TextView caloriesView = itemView.findViewById(R.id.tvLogViewCalories);
            caloriesView.setTextColor(mStyleHelper.getPrimaryTextColor());
            mStyleHelper.setTextViewStyle(caloriesView, 10, 1);
            
            // A workout time of zero hides the time and calories row completely.
            if (currentItem.getWorkoutTime() == 0) {
                timeCaloriesLayout.setVisibility(View.GONE);
            } else {
                timeCaloriesLayout.setVisibility(View.VISIBLE);
                
                String hours = "";
                // The time is split into whole hours, the minutes left over and the seconds left
                // over. For example, 3,725,000 ms gives 1 hour, 62 % 60 = 2 minutes and 3725 % 60
                // = 5 seconds. Any zero part is left out.
                if (TimeUnit.MILLISECONDS.toHours(currentItem.getWorkoutTime()) != 0) {
                    hours = String.format("%01d Hours", TimeUnit.MILLISECONDS.toHours(currentItem.getWorkoutTime()));
                }
                String minutes = "";
                if (TimeUnit.MILLISECONDS.toMinutes(currentItem.getWorkoutTime()) % TimeUnit.HOURS.toMinutes(1) != 0) {
                    minutes = String.format(" %01d " + LogView.this.getString(R.string.Min), TimeUnit.MILLISECONDS.toMinutes(currentItem.getWorkoutTime()) % TimeUnit.HOURS.toMinutes(1));
                }
                String seconds = "";
                if (TimeUnit.MILLISECONDS.toSeconds(currentItem.getWorkoutTime()) % TimeUnit.MINUTES.toSeconds(1) != 0) {
                    seconds = String.format(" %01d " + LogView.this.getString(R.string.SecondsShort), TimeUnit.MILLISECONDS.toSeconds(currentItem.getWorkoutTime()) % TimeUnit.MINUTES.toSeconds(1));
                }
                timeView.setText(hours + minutes + seconds);
            }
            
            String extra;
            int calories;
            if (!prefs.getBoolean("UNITS_CALORIES_KKAL", true)) {
                // kcal to kJ
                calories = (int) Math.round(currentItem.getCalories() * 4.18);
                extra = LogView.this.getString(R.string.kJ);
            } else {
                calories = Math.round(currentItem.getCalories());
                extra = LogView.this.getString(R.string.kcal);
            }
            
            // Calories are hidden when they are zero or when COUNT_CALORIES is off. COUNT_CALORIES
            // defaults to off.
            if (currentItem.getCalories() == 0 || !prefs.getBoolean("COUNT_CALORIES", false)) {
                caloriesView.setVisibility(View.GONE);
            } else {
                caloriesView.setText(calories + " " + extra);
            }
            
            // Separator rows show only their date, with no controls. On light themes they also
            // drop the selectable background.
            if (currentItem.getisBoolSep()) {
                deleteButton.setVisibility(View.GONE);
                dragIcon.setVisibility(View.GONE);
                timeCaloriesLayout.setVisibility(View.GONE);
                textView.setTextColor(mStyleHelper.getOrangeColor());
                if (!mStyleHelper.isDarkTheme()) {
                    itemView.setBackgroundResource(R.drawable.selector_always_transparent);
                }
                textView.setText(currentItem.getDate());
                
                // The row was inflated with its parent, so layout params are already present and
                // the height can be changed directly.
                itemView.getLayoutParams().height = mainActivity.calculatePixels(35);
            } else {
                if (editMode) {
                    // Rows from the last training are read-only, so they never get delete or drag
                    // controls in edit mode.
                    if (!currentItem.isLastTraining()) {
                        notesView.setVisibility(View.VISIBLE);
                        notesView.setText(getString(R.string.logEditInfo));
                        logs.setDragEnabled(true);
                        timeCaloriesLayout.setVisibility(View.GONE);
                        dragIcon.setVisibility(View.VISIBLE);
                        deleteButton.setVisibility(View.VISIBLE);
                        deleteButton.setOnClickListener(new View.OnClickListener() {
                            
                            @Override
                            public void onClick(View v) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(LogView.this.getActivity());
                                // The number in the prompt is the item's index in myListViewItems
                                // plus one.
                                builder.setMessage(LogView.this.getString(R.string.Delete) + " " + getString(R.string.Set) + " " + (myListViewItems.indexOf(currentItem) + 1) + "?")
                                        .setCancelable(true).setNegativeButton(LogView.this.getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                                            
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                
                                            }
                                        }).setPositiveButton(LogView.this.getString(R.string.Ok), new DialogInterface.OnClickListener() {
                                            
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // The database row is deleted first and then the
                                                // in-memory item, so the list and the stored logs
                                                // stay in step.
                                                long id = currentItem.getId();
                                                myDBAdapter.open();
                                                myDBAdapter.deleteLogsRow(id, getArguments().getString("exerciseName"), workoutName, dateForDB, currentItem.getUuid(), true);
                                                myDBAdapter.close();
                                                myListViewItems.remove(currentItem);
                                                adapter.notifyDataSetChanged();
                                            }
                                        });
                                AlertDialog alert = builder.create();
                                alert.show();
                                mStyleHelper.updateDialogUiTheme(alert);
                            }
                        });
                    }
                } else {
                    deleteButton.setVisibility(View.GONE);
                    dragIcon.setVisibility(View.INVISIBLE);
                    timeCaloriesLayout.setVisibility(View.VISIBLE);
                    if (!currentItem.getInfo().equals("")) {
                        notesView.setVisibility(View.VISIBLE);
                    } else {
                        notesView.setVisibility(View.GONE);
                    }
                }
                float newWeight = currentItem.getWeight();
                String weightString = "";
                // A weight of zero leaves out the weight part, leaving only reps or minutes. If
                // every weight-unit preference is off, the weight part stays empty too.
                if (newWeight != 0) {
                    if (isCardio) {
                        if (prefs.getBoolean("UNITS_DISTANCE_KM", true)) {
                            weightString = mainActivity.formatDouble(newWeight) + " " + getString(R.string.Km) + " x ";
                        } else {
                            weightString = mainActivity.formatDouble(newWeight) + " " + getString(R.string.Mile) + " x ";
                        }
                    } else {
                        if (prefs.getBoolean("UNITS_WEIGHT_KG", true)) {
                            weightString = mainActivity.formatDouble(newWeight) + " " + getString(R.string.Kg) + " x ";
                        } else if (prefs.getBoolean("UNITS_WEIGHT_ST", true)) {
                            weightString = mainActivity.formatDouble(newWeight) + " " + getString(R.string.stone) + " x ";
                        } else if (prefs.getBoolean("UNITS_WEIGHT_LB", true)) {
                            weightString = mainActivity.formatDouble(newWeight) + " " + getString(R.string.Lb) + " x ";
                        }
                    }
                }
                String unit;
                if (!isCardio) {
                    unit = LogView.this.getString(R.string.Reps);
                } else {
                    unit = LogView.this.getString(R.string.Min);
                }
                // Set numbers restart at 1 after each date separator
                if (!Preferences.getBoolean("WORKOUT_REVERSE_LOGS", false)) {
                    if (position == 0) {
                        if (!currentItem.getisBoolSep()) {
                            currentItem.setSetNr(1);
                        }
                    } else {
                        if (myListViewItems.get(position - 1).getisBoolSep()) {
                            currentItem.setSetNr(1);
                        } else {
                            currentItem.setSetNr(myListViewItems.get(position - 1).getSetNr() + 1);
                        }
                    }
                }
                
                if (isTimeExercise) {
                    String min = LogView.this.getString(R.string.Min);
                    // repsCardio is scaled by 1000 before being formatted as a duration.
                    textView.setText("#" + myListViewItems.get(position).getSetNr() + ": " + TimeBasedHelper.formatTimeWithMinutes(getActivity(), Long.valueOf(mainActivity.formatDouble(currentItem.getRepsCardio())) * 1000));
                } else {
                    textView.setText("#" + myListViewItems.get(position).getSetNr() + ": " + weightString + mainActivity.formatDouble(currentItem.getRepsCardio()) + " " + unit);
                }
                
                dragIcon.setOnTouchListener(new View.OnTouchListener() {
                    
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        
                        // The background is read before the drag effect is applied.
                        // currentlySavedBackground can then hold the original look for restoring
                        // later. Returning false lets DragSortListView still receive the touch and
                        // start the drag.
                        Drawable previousBackground = itemView.getBackground();
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            mStyleHelper.applyListItemDragEffect(itemView);
                            currentlyDraggedView = itemView;
                            currentlySavedBackground = previousBackground;
                        }
                        return false;
                    }
                });
                // Rows from the last training are greyed out, cannot be deleted or dragged, and
                // get a fixed height.
                if (currentItem.isLastTraining()) {
                    textView.setTextColor(mStyleHelper.getSecondaryTextColor());
                    notesView.setTextColor(mStyleHelper.getSecondaryTextColor());
                    caloriesView.setTextColor(mStyleHelper.getSecondaryTextColor());
                    timeView.setTextColor(mStyleHelper.getSecondaryTextColor());
                    deleteButton.setVisibility(View.GONE);
                    dragIcon.setEnabled(false);
                    itemView.getLayoutParams().height = mainActivity.calculatePixels(45);
                }
            }
            return itemView;
        }
    }
    
    private static class MyTaskParams {
        String weightString, repsString, timeString;
        long timeExerciseTime;

        MyTaskParams(String weightString, String repsString, String timeString, long timeExerciseTime) {
            this.weightString = weightString;
            this.repsString = repsString;
            this.timeString = timeString;
            this.timeExerciseTime = timeExerciseTime;
        }
    }
}

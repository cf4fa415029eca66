/*
 * Shows the logged sets for one date, either for one named workout or for every workout that day,
 * as a list: a summary row first, then a header row for each logged exercise followed by its set
 * rows. populateMyListViewItems reads the database and fills myListViewItems and summaryValues,
 * and it collects muscle ids into front and back. populateListViewLogs then drops the summary
 * placeholder when no sets were found and binds a new MyListAdapter, whose getView reads those
 * same fields. Tapping a set row opens a log view and tapping an exercise header opens a graph.
 * The share item redraws the rows in share mode while the list is captured.
 */
package com.lannera.point;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lannera.point.util.CustomTypefaceSpan;
import com.lannera.point.util.ImageHelper;
import com.lannera.point.util.ImageOverlayHelper;
import com.lannera.point.util.LogsDialog;
import com.lannera.point.util.Preferences;
import com.lannera.point.util.ScreenUtils;
import com.lannera.point.util.TimeBasedHelper;
import com.mobeta.android.dslv.DragSortListView;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Fragment whose list contents are rebuilt from the database on creation and on refreshList. All
 * row state lives in fields shared between the query code and the adapter, so those fields must be
 * filled before the adapter is bound.
 */
public class LogsForWorkout extends BaseFragment {

    private DBAdapter myDBAdapter;
    /**
     * Backing list of the adapter. Index 0 is the summary placeholder while at least one set row
     * exists. After it come exercise headers, whose exercise flag is true, each followed by its
     * set rows, whose flag is false.
     */
    private List<ListViewItem> myListViewItems;
    private DragSortListView logs;
    private ArrayAdapter<ListViewItem> adapter;
    private SimpleDateFormat dayDf;
    /**
     * Written by getView while it builds an exercise header and read by the set rows built after
     * it. Set rows therefore label their weight as distance or weight according to the last header
     * that was drawn.
     */
    private boolean isCardio;
    private boolean singleWorkout;
    private String workoutName;
    private String date;
    private SharedPreferences prefs;
    private TextView header;
    /**
     * Holds six entries in this order: exercises, sets, reps, volume, time and calories. This
     * matches the text view order in the summary row, and an empty entry hides its view.
     */
    private ArrayList<SpannableStringBuilder> summaryValues = new ArrayList<>();
    /**
     * Reset to true on each rebuild and cleared by every set row that is added. It stays true only
     * when no set rows were found, and then the summary row is removed and position 0 is
     * clickable.
     */
    private boolean onlyCardioExercises = true;
    /**
     * While true, exercise header rows get the plain background instead of the pressed-state
     * selector, so a screenshot shows no selection highlight.
     */
    private boolean shareMode;

    ImageOverlayHelper helper;
    /**
     * Muscle resource ids gathered for every exercise during the query. The summary row removes
     * duplicates from them and merges them into the front and back images.
     */
    List<Integer> front = new ArrayList<Integer>();
    List<Integer> back = new ArrayList<Integer>();

    /**
     * Stores the three values under the keys that onCreateView reads back. The date is also read
     * again from the arguments inside the set query.
     */
    public static LogsForWorkout newInstance(
            String workoutName,
            String date,
            boolean singleWorkout) {

        LogsForWorkout f = new LogsForWorkout();

        Bundle args = new Bundle();
        args.putString("workoutName", workoutName);
        args.putString("date", date);
        args.putBoolean("singleWorkout", singleWorkout);
        f.setArguments(args);

        return f;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The menu is enabled so that onOptionsItemSelected receives the quit and share items.
        setHasOptionsMenu(true);
        final View view = inflater.inflate(R.layout.logsforworkout, container, false);

        prefs = PreferenceManager.getDefaultSharedPreferences(mainActivity);


        helper = new ImageOverlayHelper(
                getActivity(),
                getActivity().getPackageName());

        // The arguments must be read before the list is populated, because the queries filter on
        // date and, for a single workout, on workoutName.
        singleWorkout = getArguments().getBoolean("singleWorkout");
        workoutName = getArguments().getString("workoutName");
        date = getArguments().getString("date");

        dayDf = new SimpleDateFormat("EEE");
        myDBAdapter = new DBAdapter(getActivity());
        myListViewItems = new ArrayList<>();


        logs = view.findViewById(R.id.lvLogsForWorkoutsListView);
        // The dark theme uses a divider in the secondary text colour, one unit high after pixel
        // conversion. Other themes use the drawable divider at its own height.
        if (mStyleHelper.isDarkTheme()) {
            logs.setDivider(new ColorDrawable(mStyleHelper.getSecondaryTextColor()));
            logs.setDividerHeight(mainActivity.calculatePixels(1));
        }else
            logs.setDivider(getContext().getResources().getDrawable(R.drawable.full_bleed_divider));

        // The order matters: the items must exist before the adapter wraps them, and the adapter
        // must exist before clicks can look up items by position.
        populateMyListViewItems();
        populateListViewLogs();
        registerClickCallBack();

        return view;
    }

    /**
     * Re-queries everything and binds a new adapter, so positions and the summary row are rebuilt
     * from scratch.
     */
    public void refreshList() {
        populateMyListViewItems();
        populateListViewLogs();
    }

    /**
     * Does nothing unless write permission is granted. Otherwise it rebinds the rows with
     * shareMode set for the length of the screenshot call, then rebinds them again in normal mode.
     */
    private void showShareDialog(){
        if (!mainActivity.requestWritePermissions()) return;

        shareMode = true;
        adapter.notifyDataSetChanged();

        mainActivity.screenshotListAndSend(logs, adapter, getString(R.string.email_message_workout_share_subject));

        shareMode = false;
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        MainActivity.decodePassword(Preferences.getString("SUBSCRIPTION_TYPE")).equals("Premium");

        switch (item.getItemId()) {

            case R.id.miLogsForWorkoutQuit:
                getActivity().finish();
                return true;

            case R.id.miLogsForWorkoutShare:
                // A version id of 0 shows the upgrade dialog with code 11 instead of the share
                // flow.
                if (MainActivity.getVersionId() == 0) mainActivity.showProDialog(11);
                else showShareDialog();
                return true;

            default:
                return super.onOptionsItemSelected(item);

        }
    }

    /**
     * Row 0 is ignored while it is the summary row. A set row, whose exercise flag is false, opens
     * its log in a LogView after the exercise is confirmed to exist in the database. An exercise
     * header opens a graph of that exercise's history.
     */
    private void registerClickCallBack() {

        logs.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View viewClicked, int position, long id) {

                // While set rows exist, position 0 is the summary row and has no matching action.
                // When it was removed, position 0 is a real item.
                if (position == 0 && !onlyCardioExercises) return;


                final ListViewItem clickedItem = myListViewItems.get(position);

                if (!clickedItem.getIsExercise()) {

                    Cursor c;
                    myDBAdapter.open();
                    // This checks that the exercise still has a definition row. The lookup uses
                    // the raw name without doubling quotes, unlike the other name queries in this
                    // file.
                    c = myDBAdapter.getExerciseRowsWithName(clickedItem.getExerciseName());

                    // No matching exercise means no log view is opened. The database and the
                    // cursor are closed on each early return.
                    if (c.getCount() == 0) {
                        myDBAdapter.close();
                        if (c != null)
                            c.close();
                        return;
                    }


                    if (!c.moveToFirst()) {
                        myDBAdapter.close();
                        if (c != null)
                            c.close();

                        return;
                    }

                    myDBAdapter.close();
                    if (c != null)
                        c.close();


                    LogView logView;

                    // Both calls are the same except for the ninth argument, which passes whether
                    // the screen shows a single workout.
                    if (singleWorkout) {

                        logView = LogView.newInstance(clickedItem.getWorkoutName(),
                                clickedItem.getExerciseId(),
                                clickedItem.getExerciseName(),
                                0,
                                true,
                                date,
                                clickedItem.getUpdateId(),
                                clickedItem.getWorkoutId(),
                                true,
                                false,
                                true);
                    } else {
                        logView = LogView.newInstance(clickedItem.getWorkoutName(),
                                clickedItem.getExerciseId(),
                                clickedItem.getExerciseName(),
                                0,
                                true,
                                date,
                                clickedItem.getUpdateId(),
                                clickedItem.getWorkoutId(),
                                false,
                                false,
                                true);
                    }

                    // Tablets show the log in a LogsDialog created with sizes of 5000 and keep a
                    // reference to it in the activity. Other devices push it as a fragment onto
                    // tab "2".
                    if (ScreenUtils.isTablet(getActivity())) {
                        LogsDialog newDialog = new LogsDialog(logView, (float) 5000, (float) 5000, clickedItem.getExerciseName(), mainActivity);
                        newDialog.show(getChildFragmentManager(), "");

                        mainActivity.setCurrentLogsDialog(newDialog);
                    } else {
                        mainActivity.pushFragments("2", logView, true, true, "LogsLogViewFragment", getString(R.string.LOGS));
                    }

                } else {
                    // Screens at or below the default density, 160 dpi, start the low-density
                    // graph activity through an explicit intent. Larger screens use the tablet or
                    // phone graph.
                    if (getResources().getDisplayMetrics().densityDpi <= DisplayMetrics.DENSITY_DEFAULT) {

                        Intent intent = new Intent("com.lannera.point.GRAPHVIEWLOWDP");
                        intent.setClassName(mainActivity.getPassedPackageName(),
                                "com.lannera.point.GraphViewLowDp");

                        intent.putExtra("versionId", MainActivity.getVersionId());
                        intent.putExtra("exerciseName", clickedItem.getText());
                        startActivity(intent);
                    } else {
                        if (ScreenUtils.isTablet(getActivity())) {
                            GraphViewTablet.start(getActivity(), clickedItem.getText(), mainActivity.getPassedPackageName(), true);
                        } else {
                            GraphView.start(getActivity(), clickedItem.getText(), mainActivity.getPassedPackageName(), true);
                        }
                    }
                }
            }
        });
    }


    /**
     * Joins the title and a newline plus the value. The typeface span starts at the end of the
     * title, so only the newline and the value get font family 3. For example, "Sets" and "12"
     * give "Sets\n12", with the span covering offsets 4 to 7.
     */
    private SpannableStringBuilder formatBoldString(String title, String value) {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        SpannableString ss1 = new SpannableString(title);
        SpannableString ss2 = new SpannableString("\n" + value);

        ssb.append(ss1);
        ssb.append(ss2);

        AssetManager am = mainActivity.getAssets();
        String fontPath = mStyleHelper.getFontFamily(3);
        Typeface tf = Typeface.createFromAsset(am, fontPath);

        ssb.setSpan(new CustomTypefaceSpan(tf), ss1.length()
                , ssb.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        return ssb;
    }

    /**
     * Reads a static int field by name through reflection, such as a generated drawable id. The
     * field argument to getInt is ignored for static fields, and any failure returns -1.
     */
    private int getResId(String resName, Class<?> c) {

        try {
            Field idField = c.getDeclaredField(resName);
            return idField.getInt(idField);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Works like getResId but reads a static String field, and returns an empty string on any
     * failure.
     */
    private String getStringFromId(String resName, Class<?> c) {

        try {
            Field idField = c.getDeclaredField(resName);
            return (String) idField.get(idField);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }


    /**
     * The flag is cleared before refreshing so that the list rebuilds once per time the flag is
     * set, even though this method may be called again.
     */
    @Override
    public int getOptionsMenuRes() {

        if (Preferences.getBoolean("REFRESH_LOGS_AFTER_DIALOG_CLOSED")) {
            Preferences.putBoolean("REFRESH_LOGS_AFTER_DIALOG_CLOSED", false);
            refreshList();
        }

        return super.getOptionsMenuRes();
    }

    /**
     * For each row from the day query, this adds a header row with an icon, then adds a set row
     * for every log matching that exercise name and the date, and the workout too in
     * single-workout mode. At the same time it adds up sets, reps, volume, time and calories for
     * the summary strings.
     */
    private void populateMyListViewItems() {

        // Clearing first matters because refreshList calls this again on the same list that the
        // old adapter wrapped.
        if (!myListViewItems.isEmpty())
            myListViewItems.clear();

        Cursor c1 = null,
                c2 = null,
                c3 = null;

        myDBAdapter.open();

        // Placeholder for the summary row. getView draws position 0 from summaryValues rather than
        // from this item, and populateListViewLogs removes the placeholder when no sets were
        // added.
        myListViewItems.add(new ListViewItem(0, 0, 0, "", false, "", 0, 0, "", "", 0, 0, 0, 0));
        onlyCardioExercises = true;

        if (singleWorkout) {

            // Single quotes are doubled, following SQL string-literal quoting, because the name is
            // placed inside a quoted literal by the query.
            c3 = myDBAdapter.getAllLogsWithDateAndWoName(date, workoutName.replaceAll("'", "''"));
        } else {
            c3 = myDBAdapter.getAllLogsForDay(date);
        }


        // An empty cursor leaves isAfterLast true, so the loop is skipped and every total stays 0.
        c3.moveToFirst();


        int amountOfSets = 0;
        int amountOfReps = 0;
        int volume = 0;
        long amountOfWorkoutTime = 0;
        int amountOfCalories = 0;
        int amountOfExercises = 0;


        //ITERATE OVER ALL LOGGED EXERCISES FOR THE DATE
        while (!c3.isAfterLast()) {

            // Column 3 here holds the exercise name, and this.workoutName is used where the
            // filter needs the workout itself.
            String exerciseName = c3.getString(3);
            String exerciseDate = c3.getString(2);

            //FOR EACH EXERCISE
            if (c1 != null)
                c1.close();
            // Each iteration closes the previous exercise cursor before reopening it, so only one
            // is open at a time. The last one is closed after the loop.
            c1 = myDBAdapter.getExerciseRowsWithName(exerciseName.replaceAll("'", "''"));

            int imageResourceOrg = -1;
            String iconInfo = "";

            if (c1.moveToFirst()) {

                // Custom exercises, where column 6 is not "tab_exercises" and column 10 is 0 or
                // less, keep column 6 as icon info with resource -1, and getView then draws them
                // with manageRestIcon. Other exercises resolve "icon_" plus the lowercased column
                // 6 as a drawable.
                if (!c1.getString(6).equals("tab_exercises") && c1.getLong(10) <= 0) {
                    iconInfo = c1.getString(6);

                } else {
                    try {
                        String resName = "icon_" + c1.getString(6).toLowerCase(Locale.ENGLISH);
                        // getIdentifier returns 0 when no drawable has that name, so the
                        // reflection fallback runs only if the lookup throws.
                        imageResourceOrg = getResources().getIdentifier(resName, "drawable", mainActivity.getPackageName());
                    } catch (Exception e) {
                        e.printStackTrace();
                        imageResourceOrg = getResId("icon_" + c1.getString(6).toLowerCase(Locale.ENGLISH), R.drawable.class);
                    }
                }

                // Passes column 4 and the same value with "_pm" appended, together with the front
                // and back lists that the summary row later merges into muscle images.
                helper.selectSide(c1.getString(4), c1.getString(4) + "_pm", front, back);

                long logId = c3.getLong(1);
                long exerciseId = c3.getLong(9);
                // Header row with the exercise flag set to true. The log's exercise id is passed
                // in both id positions.
                myListViewItems.add(new ListViewItem(logId, exerciseId, exerciseName, imageResourceOrg, true, exerciseDate, exerciseId, iconInfo));
            } else {

                long logId = c3.getLong(1);
                long exerciseId = c3.getLong(9);

                int imageResourceId = -1;
                try {
                    imageResourceId = getResources().getIdentifier("tab_exercises", "drawable", mainActivity.getPackageName());
                } catch (Exception e) {
                    e.printStackTrace();
                    imageResourceId = getResId("tab_exercises", R.drawable.class);
                }

                myListViewItems.add(new ListViewItem(logId, exerciseId, exerciseName, imageResourceId, true, exerciseDate, exerciseId, ""));
            }

            // Counts every row from the day query, whether or not a definition was found.
            amountOfExercises++;

            if (c2 != null)
                c2.close();
            if (singleWorkout) {
                c2 = myDBAdapter.getAllLogsRowsWithDateAndExnameAndWoName(getArguments().getString("date"), exerciseName.replaceAll("'", "''"), this.workoutName.replaceAll("'", "''"));

            } else {
                c2 = myDBAdapter.getAllLogsRowsWithDateAndExname(getArguments().getString("date"), exerciseName.replaceAll("'", "''"));
            }

            c2.moveToFirst();

            // Set numbers start at 1 for each exercise. Once hidden turns true, it stays true for
            // the remaining sets of that exercise, because it is reset only here.
            int i = 1;
            boolean hidden = false;

            while (!c2.isAfterLast()) {
                amountOfSets++;

                boolean superset = (c2.getInt(12) == 1);

                long logId = c2.getLong(1);
                int wholeReps = c2.getInt(10);
                String logDate = c2.getString(2);
                String logExerciseName = c2.getString(3);
                // Column 10 is read twice: as an int for the rep totals and as a float for the
                // displayed reps or duration.
                float reps = c2.getFloat(10);
                long updateExerciseId = c2.getLong(11);
                long workoutTime = c2.getLong(13);
                int calories = c2.getInt(14);
                long exerciseId = c2.getLong(9);


                String unit;
                // Column 8 chooses the unit string passed to the converter: "km" for Cardio and
                // "kg" for everything else.
                if(c2.getString(8).equals("Cardio")){
                    unit = "km";
                }else{
                    unit = "kg";
                }


                try {
                    // A set is hidden when the exercise's column 9 contains "(TimeBased)" and the
                    // set's column 4 is the marker workout name. Otherwise it is hidden when the
                    // exercise's last break timer contains "4444". The database is reopened after
                    // that lookup.
                    if (c1.getString(9).contains("(TimeBased)")
                            && c2.getString(4).equals("workoutThatWillNotAppearInLogs")) {
                        hidden = true;
                    } else {
                        String bl = String.valueOf(myDBAdapter.getLastBreakTimer(c2.getLong(9)));
                        if (bl.contains("4444")) hidden = true;
                        myDBAdapter.open();
                    }
                } catch (Exception e) {
                    // a failed lookup leaves the set's visibility unchanged
                }

                myListViewItems.add(new ListViewItem(logId, exerciseId, i, logExerciseName, false, logDate,
                        mUnitConverter.from(c2.getFloat(6), unit), reps, exerciseName, c2.getString(7),
                        updateExerciseId, workoutTime, calories, exerciseId, superset, hidden, c2.getString(4)));

                amountOfReps += wholeReps;
                // The converted weight times whole reps is a float, and the compound assignment
                // truncates it into the int volume. For example, 62.5 × 10 adds 625, and 2.5 × 3
                // adds 7.
                volume += mUnitConverter.from(c2.getFloat(6), unit) * wholeReps;

                onlyCardioExercises = false;
                amountOfWorkoutTime += workoutTime;
                amountOfCalories += calories;
                i++;

                c2.moveToNext();
            }
            c3.moveToNext();
        }


        if (c1 != null)
            c1.close();

        if (c3 != null)
            c3.close();

        if (c2 != null)
            c2.close();

        myDBAdapter.close();


        // Each part is zero-padded to two digits. For example, 3,725,000 ms is 3,725 s, so hours
        // is 1, minutes are 62 mod 60 = 2 and seconds are 3,725 mod 60 = 5, giving "01:02:05".
        long hours = TimeUnit.MILLISECONDS.toHours(amountOfWorkoutTime);
        String hourText = "00:";
        if (hours != 0)
            hourText = String.format("%02d:", TimeUnit.MILLISECONDS.toHours(amountOfWorkoutTime));

        String minText = "00:";
        if (TimeUnit.MILLISECONDS.toMinutes(amountOfWorkoutTime) % TimeUnit.HOURS.toMinutes(1) != 0)
            minText = String.format("%02d:", TimeUnit.MILLISECONDS.toMinutes(amountOfWorkoutTime) % TimeUnit.HOURS.toMinutes(1));


        String secText = "00";
        if (TimeUnit.MILLISECONDS.toSeconds(amountOfWorkoutTime) % TimeUnit.MINUTES.toSeconds(1) != 0)
            secText = String.format("%02d", TimeUnit.MILLISECONDS.toSeconds(amountOfWorkoutTime) % TimeUnit.MINUTES.toSeconds(1));

        if (!summaryValues.isEmpty()) {
            summaryValues.clear();
        }

        summaryValues.add(formatBoldString(getString(R.string.EXERCISES), amountOfExercises + ""));
        summaryValues.add(formatBoldString(getString(R.string.Sets), amountOfSets + ""));
        summaryValues.add(formatBoldString(getString(R.string.Reps), amountOfReps + ""));


        // An empty entry tells getView to hide the volume view, so zero volume shows nothing
        // instead of "0".
        if (volume == 0)
            summaryValues.add(new SpannableStringBuilder(""));
        else {

            String unit = "";
            // All three unit keys default to true, so the first key that is not false wins. With
            // no preference stored, kilograms are used. If all three are false, the value has no
            // unit.
            if (prefs.getBoolean("UNITS_WEIGHT_KG", true)) {
                unit = getString(R.string.Kg);
            }

            else if (prefs.getBoolean("UNITS_WEIGHT_ST", true))
                unit = getString(R.string.stone);

            else if (prefs.getBoolean("UNITS_WEIGHT_LB", true))
                unit = getString(R.string.Lb);

            summaryValues.add(formatBoldString(getString(R.string.Volume), volume + " " + unit));
        }

        if (amountOfWorkoutTime == 0)
            summaryValues.add(new SpannableStringBuilder(""));
        else
            summaryValues.add(formatBoldString(getString(R.string.time_new), hourText + minText + secText));


        // Calories appear only when the total is nonzero and counting is switched on. When the
        // kcal preference is off, the total is shown in kJ, for example 100 kcal × 4.18 = 418 kJ.
        if (amountOfCalories == 0 || !prefs.getBoolean("COUNT_CALORIES", false)) {
            summaryValues.add(new SpannableStringBuilder(""));
        }else {
            String suffix = "";
            if (!prefs.getBoolean("UNITS_CALORIES_KKAL", true)) {
                suffix = getString(R.string.kJ);
            } else suffix = getString(R.string.kcal);

            if (!prefs.getBoolean("UNITS_CALORIES_KKAL", true)) {
                summaryValues.add(formatBoldString(getString(R.string.calories),
                        (int) (amountOfCalories * 4.18) + " " + suffix));
            } else summaryValues.add(formatBoldString(getString(R.string.calories),
                            amountOfCalories + " " + suffix));
        }
    }

    /**
     * Removing index 0 when no set rows were added also shifts positions, which the click handler
     * and getView allow for through the same flag.
     */
    private void populateListViewLogs() {

        if (onlyCardioExercises)
            myListViewItems.remove(0);

        adapter = new MyListAdapter();
        logs.setAdapter(adapter);
    }

    /**
     * Adapter over myListViewItems. Each call to getView inflates a new view and ignores
     * convertView, and exercise header rows also query the database while they are built.
     */
    class MyListAdapter extends ArrayAdapter<ListViewItem> {

        private ImageHelper mHelper;

        public MyListAdapter() {
            super(getActivity(), R.layout.logsforworkoutlistitem, myListViewItems);
            mHelper = new ImageHelper();
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View itemView = null;

            ListViewItem currentItem = myListViewItems.get(position);

            // While set rows exist, position 0 is the summary. Otherwise position 0 is an ordinary
            // item.
            if (position == 0 && !onlyCardioExercises) {

                itemView = getActivity().getLayoutInflater().inflate(R.layout.list_item_logs_summary, parent, false);

                ViewGroup.LayoutParams iconParams = itemView.getLayoutParams();
                // The summary row is fixed at half the screen height in pixels.
                iconParams.height = itemView.getContext().getResources().getDisplayMetrics().heightPixels / 2;
                itemView.setLayoutParams(iconParams);

                itemView.setBackgroundColor(mStyleHelper.getMainBackgroundColor());

                final ListViewItem currentItem1 = myListViewItems.get(position);

                LinearLayout llUpperSummary = itemView.findViewById(R.id.llLogsUpperSummary);
                LinearLayout llLowerSummary = itemView.findViewById(R.id.llLogsLowerSummary);

                TextView tvExercises = itemView.findViewById(R.id.tvLogsExercises);
                mStyleHelper.setTextViewStyle(tvExercises, 15, 0);
                tvExercises.setTextColor(mStyleHelper.getPrimaryTextColor());

                TextView tvSets = itemView.findViewById(R.id.tvLogsSets);
                mStyleHelper.setTextViewStyle(tvSets, 15, 0);
                tvSets.setTextColor(mStyleHelper.getPrimaryTextColor());

                TextView tvReps = itemView.findViewById(R.id.tvLogsReps);
                mStyleHelper.setTextViewStyle(tvReps, 15, 0);
                tvReps.setTextColor(mStyleHelper.getPrimaryTextColor());

                TextView tvWorkload = itemView.findViewById(R.id.tvLogsWorkload);
                mStyleHelper.setTextViewStyle(tvWorkload, 15, 0);
                tvWorkload.setTextColor(mStyleHelper.getPrimaryTextColor());

                TextView tvTime = itemView.findViewById(R.id.tvLogsTime);
                mStyleHelper.setTextViewStyle(tvTime, 15, 0);
                tvTime.setTextColor(mStyleHelper.getPrimaryTextColor());

                TextView tvCalories = itemView.findViewById(R.id.tvLogsCalories);
                mStyleHelper.setTextViewStyle(tvCalories, 15, 0);
                tvCalories.setTextColor(mStyleHelper.getPrimaryTextColor());

                ImageView muscleImage = itemView.findViewById(R.id.ivLogsMuscleImage);
                ImageView muscleImageBack = itemView.findViewById(R.id.ivLogsMuscleImage2);

                List<TextView> tvs = new ArrayList<>();
                tvs.add(tvExercises);
                tvs.add(tvSets);
                tvs.add(tvReps);
                tvs.add(tvWorkload);
                tvs.add(tvTime);
                tvs.add(tvCalories);

                int count = 0;

                // The six views match the six summaryValues entries by index. Empty entries are
                // hidden and the others are counted.
                for (int i = 0; i < tvs.size(); i++) {

                    if (summaryValues.get(i).toString().equals("")) {
                        tvs.get(i).setVisibility(View.GONE);
                    } else {
                        count++;
                        tvs.get(i).setText(summaryValues.get(i));
                    }
                }


                LinearLayout llImage = itemView.findViewById(R.id.llLogsMuscleContainer);
                // The first three entries always have text, so count is at least 3. The lower row
                // is hidden when volume, time and calories are all empty.
                if (count < 4)
                    llLowerSummary.setVisibility(View.GONE);


                // Using each id as both key and value removes duplicates from the front list
                // before it is merged, and the same map is then reused for the back list.
                // Duplicates come from several exercises working the same muscle.
                HashMap<Integer, Integer> hash = new HashMap<>();

                for (int i = 0; i < front.size(); i++) {
                    hash.put(front.get(i), front.get(i));
                }

                front.clear();
                front = new ArrayList<Integer>(hash.values());
                hash.clear();


                for (int i = 0; i < back.size(); i++) {
                    hash.put(back.get(i), back.get(i));
                }

                back.clear();
                back = new ArrayList<Integer>(hash.values());


                // Merges the deduplicated id lists into the front and back muscle images.
                helper.mergeImagesFront(muscleImage, front);
                helper.mergeImagesBack(muscleImageBack, back);


            } else {

                if (currentItem.getIsExercise()) {

                    itemView = getActivity().getLayoutInflater()
                            .inflate(R.layout.logsforworkoutexerciseitem, parent, false);


                    ImageView muscleIcon = itemView.findViewById(R.id.ivLFWItemMuscleIcon);
                    TextView muscleText = itemView.findViewById(R.id.tvLFWItemMuscleText);

                    muscleText.setTextColor(mStyleHelper.getOrangeColor());
                    mStyleHelper.setTextViewStyle(muscleText, 17, 0);


                    final ListViewItem currentItem1 = myListViewItems.get(position);

                    // A resource of -1 marks a custom exercise whose icon comes from its icon
                    // info. The generic exercise drawable is tinted with the text colour in the
                    // dark theme.
                    if (currentItem1.getIconId1() == -1) {

                        mHelper.manageRestIcon(currentItem1, muscleIcon, false);
                    } else {
                        muscleIcon.setImageResource(currentItem1.getIconId1());

                        if (currentItem1.getIconId1() == R.drawable.icon_tab_exercises
                                && mStyleHelper.isDarkTheme()) {

                            muscleIcon.getDrawable().setColorFilter(mStyleHelper.getPrimaryTextColor(), PorterDuff.Mode.SRC_ATOP);
                        }
                    }


                    muscleText.setText(currentItem1.getText());


                    Cursor c;
                    myDBAdapter.open();

                    // isCardio ends up as the Cardio check on the last matching exercise row. If
                    // no row matches, it keeps the value from the previous header.
                    c = myDBAdapter.getExerciseRowsWithName(currentItem1.getText().replaceAll("'", "''"));

                    c.moveToFirst();


                    while (!c.isAfterLast()) {

                        if (c.getString(3).equals("Cardio")) {
                            isCardio = true;
                        } else {
                            isCardio = false;
                        }

                        c.moveToNext();
                    }

                    if (c != null)
                        c.close();

                    myDBAdapter.close();

                    if(shareMode)
                        itemView.setBackgroundColor(mStyleHelper.getMainBackgroundColor());
                    else
                        itemView.setBackgroundResource(R.drawable.selector_logs_for_workouts);

                } else {

                    itemView = getActivity().getLayoutInflater()
                            .inflate(R.layout.logsforworkoutlistitem, parent, false);

                    ListViewItem currentItem1 = myListViewItems.get(position);

                    ImageView muscleIcon = itemView.findViewById(R.id.ivLFWItemMuscleIcon);
                    muscleIcon.setVisibility(View.GONE);

                    ImageView image = itemView.findViewById(R.id.ivLFWItemNextIcon);
                    image.setVisibility(View.GONE);


                    TextView muscleText = itemView.findViewById(R.id.tvLFWItemMuscleText);
                    muscleText.setTextColor(mStyleHelper.getPrimaryTextColor());
                    mStyleHelper.setTextViewStyle(muscleText, 15, 0);


                    TextView notes = itemView.findViewById(R.id.tvLogsForWorkoutNotes);
                    notes.setText(currentItem1.getInfo());
                    notes.setTextColor(mStyleHelper.getPrimaryTextColor());
                    mStyleHelper.setTextViewStyle(notes, 12, 1);



                    if(!currentItem1.getIsExercise()) {
                        View superset = itemView.findViewById(R.id.superset);
                        // The superset marker appears only on sets whose database flag was 1.
                        if(currentItem1.isSuperset()) superset.setVisibility(View.VISIBLE);
                        else superset.setVisibility(View.GONE);
                    }


                    final LinearLayout llTimeCalories = itemView.findViewById(R.id.llLogsForWorkoutTimeCalories);
                    final TextView tvTime = itemView.findViewById(R.id.tvLogsForWorkoutTime);
                    tvTime.setTextColor(mStyleHelper.getPrimaryTextColor());
                    mStyleHelper.setTextViewStyle(tvTime, 10, 1);

                    final TextView tvCalories = itemView.findViewById(R.id.tvLogsForWorkoutCalories);
                    mStyleHelper.setTextViewStyle(tvCalories, 10, 1);
                    tvCalories.setTextColor(mStyleHelper.getPrimaryTextColor());


                    // Each part is left out when it is zero. For example, 3,725,000 ms gives "1
                    // Hours", then " 2 " with the minute label, then " 5 " with the short seconds
                    // label.
                    if (currentItem.getWorkoutTime() == 0)
                        llTimeCalories.setVisibility(View.GONE);
                    else {
                        llTimeCalories.setVisibility(View.VISIBLE);

                        String hourText = "";
                        if (TimeUnit.MILLISECONDS.toHours(currentItem.getWorkoutTime()) != 0)
                            hourText = String.format("%01d Hours", TimeUnit.MILLISECONDS.toHours(currentItem.getWorkoutTime()));

                        String minText = "";
                        if (TimeUnit.MILLISECONDS.toMinutes(currentItem.getWorkoutTime()) % TimeUnit.HOURS.toMinutes(1) != 0)
                            minText = String.format(" %01d " + getString(R.string.Min), TimeUnit.MILLISECONDS.toMinutes(currentItem.getWorkoutTime()) % TimeUnit.HOURS.toMinutes(1));

                        String secText = "";
                        if (TimeUnit.MILLISECONDS.toSeconds(currentItem.getWorkoutTime()) % TimeUnit.MINUTES.toSeconds(1) != 0)
                            secText = String.format(" %01d " + getString(R.string.SecondsShort), TimeUnit.MILLISECONDS.toSeconds(currentItem.getWorkoutTime()) % TimeUnit.MINUTES.toSeconds(1));

                        tvTime.setText(hourText + minText + secText);
                    }


                    // Uses the same visibility and kcal-to-kJ rule as the summary, applied to this
                    // set's calories only.
                    if (currentItem.getCalories() == 0 || !prefs.getBoolean("COUNT_CALORIES", false))
                        tvCalories.setVisibility(View.GONE);
                    else {
                        int cal;
                        String suffix = "";
                        if (!prefs.getBoolean("UNITS_CALORIES_KKAL", true)) {
                            cal = (int) (currentItem.getCalories() * 4.18);
                            suffix = getString(R.string.kJ);
                        } else {
                            cal = (int) currentItem.getCalories();
                            suffix = getString(R.string.kcal);
                        }
                        tvCalories.setText(cal + " " + suffix);
                    }


                    if (!currentItem.getInfo().equals(""))
                        notes.setVisibility(View.VISIBLE);
                    else notes.setVisibility(View.GONE);


                    float kg = currentItem.getWeight();
                    String text1 = "";

                    // A weight of 0 leaves the "weight x" prefix empty, so only the reps or
                    // duration are shown. The unit follows isCardio, which was left by the header
                    // drawn before this row.
                    if (kg != 0) {
                        if (isCardio) {
                            if (prefs.getBoolean("UNITS_DISTANCE_KM", true)) {
                                text1 = mainActivity.formatDouble(kg) + " " + getString(R.string.Km) + " x ";
                            } else
                                text1 = mainActivity.formatDouble(kg) + " " + getString(R.string.Mile) + " x ";
                        } else {
                            if (prefs.getBoolean("UNITS_WEIGHT_KG", true)) {
                                text1 = mainActivity.formatDouble(kg) + " " + getString(R.string.Kg) + " x ";
                            } else if (prefs.getBoolean("UNITS_WEIGHT_ST", true)) {
                                text1 = mainActivity.formatDouble(kg) + " " + getString(R.string.stone) + " x ";
                            } else if (prefs.getBoolean("UNITS_WEIGHT_LB", true)) {
                                text1 = mainActivity.formatDouble(kg) + " " + getString(R.string.Lb) + " x ";
                            }
                        }
                    }


                    String text2 = "";
                    // The second label is reps for weight sets and minutes for cardio or
                    // time-based sets.
                    if (!isCardio) {
                        text2 = getString(R.string.Reps);
                        if(currentItem.isTimeBased()) text2 = getString(R.string.Min);
                    }else text2 = getString(R.string.Min);

                    // Time-based sets treat the reps value as seconds and multiply it by 1000 to
                    // get milliseconds for the formatter. For example, 90 becomes 90,000 ms.
                    if(currentItem.isTimeBased()){
                        muscleText.setText(getString(R.string.Set) + " " + currentItem.getSetNr() + ": "
                                + TimeBasedHelper.formatTimeWithMinutes(
                                        getActivity(),
                                        Long.valueOf(mainActivity.formatDouble(currentItem.getRepsCardio())) * 1000));

                    }else{
                        muscleText.setText(getString(R.string.Set) + " " + currentItem.getSetNr() + ": " + text1
                                + mainActivity.formatDouble(currentItem.getRepsCardio()) + " " + text2);
                    }

                    itemView.setBackgroundResource(mStyleHelper.getListItemBackgroundResource());
                }
            }
            return itemView;
        }
    }
}

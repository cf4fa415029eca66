/*
 * Builds and shows a post-workout summary dialog from the logged sets of one workout on one date.
 * The constructor stores the context, date and workout name and creates its helpers.
 * showWorkoutSummary inflates and styles the dialog, then calls populateWorkoutSummary, which
 * reads the database, tallies only sets whose log time lies between the WorkoutTimer start and
 * stop, fills a six-item text list and collects muscle image ids. If no set was counted, no dialog
 * appears. Otherwise the dialog is kept in a static field so the share buttons can reach it
 * through the static getInstance, and each dismissal bumps a counter that may open the rating
 * prompt.
 */
package com.lannera.point.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lannera.point.BaseFragment;
import com.lannera.point.DBAdapter;
import com.lannera.point.MainActivity;
import com.lannera.point.R;
import com.lannera.point.WorkoutTimer;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.codechimp.apprater.AppRater;

/**
 * Built directly with its constructor rather than as a shown fragment; ctx must be an Activity for
 * tablet sizing and a MainActivity for the share buttons, since both cast it.
 */
public class SummaryHelper extends BaseFragment {

    private Context ctx;
    /**
     * dateForDB is used in two ways: its first ten characters select the day's log rows, while the
     * whole string selects each exercise's log rows.
     */
    private String workoutName, dateForDB;
    SharedPreferences prefs;
    private DBAdapter myDBAdapter;
    private SharedPreferences.Editor editor;
    private StyleHelper mStyleHelper;
    UnitConverter mUnitConverter;
    private static final int REQUEST_PERMISSIONS_TWITTER = 1;
    private static final int REQUEST_PERMISSIONS_FACEBOOK = 2;
    private static final String[] PERMISSIONS_PHOTO = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private static final String[] PERMISSIONS_GALLERY = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Returns whatever helper holds, which is null until something assigns it, such as the
     * three-argument getInstance.
     */
    public static SummaryHelper getInstance() {
        return helper;
    }


    /**
     * Shared by both getInstance methods; the constructor does not set it, so an instance made
     * with new is not what the static getInstance returns.
     */
    public static SummaryHelper helper = null;

    /**
     * Creates the shared instance only while helper is null; after that the passed context, date
     * and name are ignored and the existing instance comes back unchanged.
     */
    public SummaryHelper getInstance(Context ctx, String dateForDB, String workoutName) {
        //helper-singleton
        if (helper == null) {
            helper = new SummaryHelper(ctx,dateForDB,workoutName);
        }
        return helper;
    }
    /**
     * Normalises a log time string by parsing it and formatting it again with one pattern, so that
     * populateWorkoutSummary can parse the result with that same pattern.
     */
    public String getFormattedDateTime(String dateString) {
        SimpleDateFormat inputFormat;
        SimpleDateFormat outputFormat;
        String formattedDate;
        Date date;

        inputFormat = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss.sss", Locale.getDefault());
        // The result matches the pattern used for the start and stop bounds. If parsing fails,
        // the input comes back unchanged.
        outputFormat = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss.sss", Locale.getDefault());
        // date stays null when parsing throws, which makes the next two lines fall back to the raw
        // input instead of failing.
        date = null;
        try {
            date = inputFormat.parse(dateString);
        } catch (ParseException e) {
        }
        formattedDate = date != null ? outputFormat.format(date) : null;
        return formattedDate != null ? formattedDate : dateString;
    }



    public SummaryHelper(Context ctx, String dateForDB, String name){
        this.ctx=ctx;
        this.dateForDB=dateForDB;
        this.workoutName=name;

        // The adapter is opened inside populateWorkoutSummary and closed at its end; the
        // constructor does not open it.
        myDBAdapter = new DBAdapter(ctx);
        mUnitConverter = new UnitConverter(ctx);

        prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        mStyleHelper = new StyleHelper(ctx);

        editor = prefs.edit();
    }
    /**
     * Holds the last dialog shown by showWorkoutSummary, which the share click handlers read
     * through getSummaryDialog; it is null before any summary is shown.
     */
    private static AlertDialog currentDialog=null;

    // Returns true when no logged set of the workout fell inside the workout's start and stop time
    private boolean populateWorkoutSummary(List<Integer> muscleListFront, List<Integer> muscleListBack, ArrayList<SpannableStringBuilder> summaryItems){
        // Stays true until the first set passes the time window, and is returned so that
        // showWorkoutSummary can skip the dialog.
        boolean noSetCounted=true;
        // Its selectSide calls add muscle ids to the two lists passed in, which showWorkoutSummary
        // later merges into images.
        ImageOverlayHelper imh = new ImageOverlayHelper(ctx, ctx.getPackageName());

        myDBAdapter.open(); // open up our db connection
        int exerciseCount = 0, setCount = 0, repCount = 0, totalVolume = 0, totalCalories = 0;
        // Start and stop come from WorkoutTimer as millisecond times, and every log row is checked
        // against this window; totalTime is read separately, so the shown duration does not depend
        // on which sets were counted.
        Date start = new Date(WorkoutTimer.getWorkoutStartTime());
        Date stop = new Date(WorkoutTimer.getWorkoutStopTime());
        long totalTime = WorkoutTimer.getWorkoutSummaryTime();
        Logging.debug("TEST", "Gathering summary for workout "+workoutName+" on date: "+dateForDB.substring(0,10));
        Cursor exe_cursor=null;
        // Doubling each single quote escapes it inside an SQL string literal, so Farmer's Walk
        // becomes Farmer''s Walk; only the day part, the first ten characters of dateForDB, is
        // used here.
        Cursor names_cursorr = myDBAdapter.getAllLogsWithDateAndWoName(dateForDB.substring(0,10), workoutName.replaceAll("'","''"));
        names_cursorr.moveToFirst();
        Cursor log_cursor = null;
        while (!names_cursorr.isAfterLast()) {
            // Column 3 of each row is taken as the exercise name; the exercise row found for it
            // supplies the body side from column 4.
            String name = names_cursorr.getString(3);
            String nameSql=name.replaceAll("'","''");
            // Closing the previous cursor before reusing the variable keeps one exercise cursor
            // open at a time; the last one is closed after the loop.
            if (exe_cursor != null) exe_cursor.close();
            exe_cursor = myDBAdapter.getExerciseRowsWithName(nameSql);
            // exerciseCount grows once for each name row that has a matching exercise row, and
            // only those rows add muscle ids.
            if (exe_cursor.moveToFirst()) {

                Logging.debug("TEST", "Found "+name);
                String side = exe_cursor.getString(4);

                imh.selectSide(exe_cursor.getString(4),side+"_pm",muscleListFront,muscleListBack);
                exerciseCount++;

            }
            if (log_cursor != null) log_cursor.close();
            // These rows match the full dateForDB string plus the exercise and workout names,
            // unlike the day-only query above.
            log_cursor =
                    myDBAdapter.getAllLogsRowsWithDateAndExnameAndWoName(dateForDB, name.replaceAll("'","''"), workoutName.replaceAll("'","''"));
            log_cursor.moveToFirst();

            while (!log_cursor.isAfterLast()) {
                // When no exercise row matched, each log row for that name is stepped over without
                // being counted.
                if (!exe_cursor.moveToFirst()) {
                    Logging.debug("TEST","Exercise "+name+"not movng to first");
                } else {

                    // Start and stop go through the same pattern as the log times, so the bounds
                    // and each log time are compared with the same fields and precision.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss.sss", Locale.getDefault());
                    try {
                        String stringStart = sdf.format(start);
                        String stringStop = sdf.format(stop);

                        start = sdf.parse(stringStart);
                        stop = sdf.parse(stringStop);
                        String d_s = log_cursor.getString(2);

                        // Column 2 holds the log time, and it is normalised first; if parsing
                        // still throws, the catch below falls through, so that set is counted
                        // without a window check.
                        Date d= sdf.parse(getFormattedDateTime(d_s));


                        Logging.debug("TEST","d is lesser than start "+(d.compareTo(start)<0));
                        Logging.debug("TEST","d is greater than stop "+(d.compareTo(stop)>0));
                        Logging.debug("TEST","Start "+start.toString());
                        Logging.debug("TEST","Stop "+stop.toString());
                        Logging.debug("TEST","D "+d.toString());
                        // A row before start or after stop is advanced here and skipped with
                        // continue, so it adds nothing; the moveToNext at the loop bottom is not
                        // reached for it.
                        if (d.compareTo(start)<0) {


                            log_cursor.moveToNext();

                            continue;
                        }

                        if (d.compareTo(stop)>0) {


                            log_cursor.moveToNext();

                            continue;
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    setCount++;
                    // Column 10 is read as the rep count, column 6 as the weight and column 14 as
                    // the calories of the set.
                    repCount += log_cursor.getInt(10);
                    // Volume is the converted weight times reps, and the compound assignment
                    // narrows the float sum to int: 62.5 with 8 reps adds 500, while 62.3 with 3
                    // reps adds 186 rather than 186.9.
                    totalVolume += (mUnitConverter.from(log_cursor.getFloat(6),"kg") * log_cursor.getInt(10));
                    Logging.debug("TEST","Status on " + name + " is false");
                    totalCalories+=log_cursor.getInt(14);
                    noSetCounted=false;
                }
                log_cursor.moveToNext();
            }
            names_cursorr.moveToNext();
        }


        if (exe_cursor != null) {
            exe_cursor.close();

        }

        if (names_cursorr != null) {
            names_cursorr.close();

        }

        if (log_cursor != null) {
            log_cursor.close();

        }
        // The adapter is closed after all cursors, matching the open at the start of the method.
        myDBAdapter.close();



        // Each part defaults to zero-padded text and is replaced only when nonzero; for 3,725,000
        // ms the hours are 1, the minutes 62 % 60 = 2 and the seconds 3725 % 60 = 5, giving
        // 01:02:05.
        String h ="00:";
        if(TimeUnit.MILLISECONDS.toHours(totalTime) != 00)
            h = String.format("%02d:",
                    TimeUnit.MILLISECONDS.toHours(totalTime));
        String m = "00:";
        if(TimeUnit.MILLISECONDS.toMinutes(totalTime) % TimeUnit.HOURS.toMinutes(1) != 00)
            m = String.format("%02d:",
                    TimeUnit.MILLISECONDS.toMinutes(totalTime) %
                            TimeUnit.HOURS.toMinutes(1));
        String s = "00";
        if(TimeUnit.MILLISECONDS.toSeconds(totalTime) % TimeUnit.MINUTES.toSeconds(1) != 00)
            s = String.format("%02d",
                    TimeUnit.MILLISECONDS.toSeconds(totalTime) %
                            TimeUnit.MINUTES.toSeconds(1));

        // summaryItems gets six entries in a fixed order (exercises, sets, reps, volume, time,
        // calories), and showWorkoutSummary maps them by index onto six TextViews, where an empty
        // entry hides its view; so each branch below must add exactly one item.
        summaryItems.add(formatBoldString(ctx.getString(R.string.EXERCISES), "" + exerciseCount));
        summaryItems.add(formatBoldString(ctx.getString(R.string.Sets), "" + setCount));
        summaryItems.add(formatBoldString(ctx.getString(R.string.Reps), "" + repCount));

        String units = "";
        if (totalVolume == 0) {
            summaryItems.add(new SpannableStringBuilder(""));
        } else {
            // The first unit flag that reads true wins, and each defaults to true, so kilograms
            // are shown unless UNITS_WEIGHT_KG is stored as false; stones are likewise checked
            // before pounds.
            if(prefs.getBoolean("UNITS_WEIGHT_KG", true)) {
                units = ctx.getString(R.string.Kg);
            } else if(prefs.getBoolean("UNITS_WEIGHT_ST", true)) {
                units = ctx.getString(R.string.stone);
            } else if(prefs.getBoolean("UNITS_WEIGHT_LB", true)) {
                units = ctx.getString(R.string.Lb);
            }
            summaryItems.add(formatBoldString(ctx.getString(R.string.Volume), ""+ totalVolume + " " + units));
        }

        if (totalTime == 0) {
            summaryItems.add(new SpannableStringBuilder(""));
        } else {
            summaryItems.add(formatBoldString(ctx.getString(R.string.time_new), h + m + s));
        }

        // Calories are shown only when the total is nonzero and COUNT_CALORIES is on.
        if (totalCalories == 0 || !prefs.getBoolean("COUNT_CALORIES", false)) {
            summaryItems.add(new SpannableStringBuilder(""));
        } else {
            String countedCalories;
            if(!prefs.getBoolean("UNITS_CALORIES_KKAL", true)) {
                countedCalories = ctx.getString(R.string.kJ);

            } else {
                countedCalories = ctx.getString(R.string.kcal);
            }
            // With UNITS_CALORIES_KKAL false, the total is multiplied by 4.18 and labelled kJ, so
            // 250 becomes 1045; otherwise the raw total is labelled kcal.
            if(!prefs.getBoolean("UNITS_CALORIES_KKAL", true)) {
                int cal = (int)(totalCalories*4.18);
                summaryItems.add(formatBoldString(ctx.getString(R.string.calories), cal+ " " + countedCalories));
            } else {
                summaryItems.add(formatBoldString(ctx.getString(R.string.calories), totalCalories + " " + countedCalories));
            }
        }

        // The Fit upload gets the raw calorie total, not the kJ figure, and runs whenever the flag
        // is set, before the caller checks whether any set was counted.
        if(Preferences.getBoolean("FIT_ENABLED", false)) {
            GoogleFitHelper fitHelper = new GoogleFitHelper(ctx);
            fitHelper.uploadTestData(workoutName, new Date(WorkoutTimer.getWorkoutStartTime()), new Date(WorkoutTimer.getWorkoutStopTime()), totalCalories);
        }
        return noSetCounted;
    }

    /**
     * Joins the header and description with a line break between them and applies the typeface
     * from font family 3 to everything after the header, the line break included, so the header
     * keeps the view's own font.
     */
    private SpannableStringBuilder formatBoldString(String header, String description)
    {
        String nextLine = "\n";
        SpannableStringBuilder str;
        SpannableString h = new SpannableString(header);
        SpannableString d = new SpannableString(nextLine + description);
        str= new SpannableStringBuilder();
        str.append(h);
        str.append(d);
        Typeface tf = Typeface.createFromAsset(ctx.getAssets(), mStyleHelper.getFontFamily(3) );
        str.setSpan(new CustomTypefaceSpan(tf),h.length(),str.length(),Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        return str;
    }

    /**
     * Inflates the summary layout and styles its views, then fills them from
     * populateWorkoutSummary; when that reports no counted set, the method returns with nothing
     * shown. Only after that is the dialog created, stored in currentDialog and shown, with its
     * size set after show on tablets.
     */
    public void showWorkoutSummary() {

        // Setup Multi Color Images
        final ImageView logsMuscleImage;
        final ImageView logsMuscleImageBack;
        // List to hold integers for muscle group colors

        List<Integer> muscleListFront = new ArrayList<Integer>();
        List<Integer> muscleListBack = new ArrayList<Integer>();
        ArrayList<SpannableStringBuilder> summaryItems = new ArrayList<SpannableStringBuilder>();
        AlertDialog.Builder mDialog = new AlertDialog.Builder(ctx);
        LayoutInflater li = LayoutInflater.from(ctx);
        View promptsView = li.inflate(R.layout.dialog_logs_summary, null);
        // get background views to change color
        LinearLayout summaryContainer = (LinearLayout) promptsView.findViewById(R.id.llSummaryControl);
        LinearLayout sumHeader = (LinearLayout) promptsView.findViewById(R.id.llLogsSummaryHeader);
        LinearLayout sumMainC = (LinearLayout) promptsView.findViewById(R.id.llSummaryContainer);
        LinearLayout imageWrapper = (LinearLayout) promptsView.findViewById(R.id.llLogsMuscleContainer);
        LinearLayout sumContainer = (LinearLayout) promptsView.findViewById(R.id.llLogsUpperSummary);
        LinearLayout upperSummary = (LinearLayout) promptsView.findViewById(R.id.llLogsLowerSummary);

        // get textviews to set data and change color
        TextView exercisesSummary = (TextView) promptsView.findViewById(R.id.tvLogsExercises);
        TextView done = (TextView) promptsView.findViewById(R.id.tvLogsSummaryDone);
        done.setTextColor(mStyleHelper.getOrangeColor());
        mStyleHelper.setTextViewStyle(done, 18f, Typeface.NORMAL);

        TextView summaryHeaderSelectedWorkout = (TextView) promptsView.findViewById(R.id.tvLogsSummaryWorkoutName);
        summaryHeaderSelectedWorkout.setText(workoutName);
        // Hide the name of a workout that does not appear in the logs
        if(workoutName.equals("workoutThatWillNotAppearInLogs")) {
            summaryHeaderSelectedWorkout.setVisibility(View.GONE);
        }
        mStyleHelper.setTextViewStyle(summaryHeaderSelectedWorkout, 15f, Typeface.NORMAL);
        summaryHeaderSelectedWorkout.setTextColor(mStyleHelper.getOrangeColor());

        TextView summaryHeaderDate = (TextView) promptsView.findViewById(R.id.tvLogsSummaryDate);
        mStyleHelper.setTextViewStyle(summaryHeaderDate, 15f, Typeface.NORMAL);
        // The first 19 characters are yyyy-MM-dd-HH:mm:ss, which drops the trailing part. The
        // locale comes from the app's language setting, not the device default.
        summaryHeaderDate.setText(new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss.sss", new Locale(LocaleHelper.getLanguage(ctx))).format(new Date(WorkoutTimer.getWorkoutStopTime())).substring(0,19));


        mStyleHelper.setTextViewStyle(exercisesSummary, 15f, Typeface.NORMAL);
        exercisesSummary.setTextColor(mStyleHelper.getPrimaryTextColor());

        TextView setsSummary = (TextView) promptsView.findViewById(R.id.tvLogsSets);
        mStyleHelper.setTextViewStyle(setsSummary, 15f, Typeface.NORMAL);
        setsSummary.setTextColor(mStyleHelper.getPrimaryTextColor());

        TextView repsSummary = (TextView) promptsView.findViewById(R.id.tvLogsReps);
        mStyleHelper.setTextViewStyle(repsSummary, 15f, Typeface.NORMAL);
        repsSummary.setTextColor(mStyleHelper.getPrimaryTextColor());

        TextView volumeSummary = (TextView) promptsView.findViewById(R.id.tvLogsWorkload);
        mStyleHelper.setTextViewStyle(volumeSummary, 15f, Typeface.NORMAL);
        volumeSummary.setTextColor(mStyleHelper.getPrimaryTextColor());

        TextView timeSummary = (TextView) promptsView.findViewById(R.id.tvLogsTime);
        mStyleHelper.setTextViewStyle(timeSummary, 15f, Typeface.NORMAL);
        timeSummary.setTextColor(mStyleHelper.getPrimaryTextColor());

        TextView calSummary = (TextView) promptsView.findViewById(R.id.tvLogsCalories);
        mStyleHelper.setTextViewStyle(calSummary, 15f, Typeface.NORMAL);
        calSummary.setTextColor(mStyleHelper.getPrimaryTextColor());

        logsMuscleImage = (ImageView) promptsView.findViewById(R.id.ivLogsMuscleImage);
        logsMuscleImageBack = (ImageView) promptsView.findViewById(R.id.ivLogsMuscleImage2);

        ImageView twitterButton = (ImageView) promptsView.findViewById(R.id.ivLogsSummaryTwitter);
        ImageView facebookButton = (ImageView) promptsView.findViewById(R.id.ivLogsSummaryFacebook);
        // This is the only database step; its lists are filled in place, and a true result ends
        // the method before any dark theme colours are applied or a dialog is created.
        boolean noSetCounted=populateWorkoutSummary(muscleListFront, muscleListBack, summaryItems);
        if (noSetCounted){
            Logging.debug("TEST","Only cardio");
            return;
        }

        // Under the dark theme, the orange header colours set above are replaced with the primary
        // text colour, and the backgrounds are recoloured.
        if(mStyleHelper.isDarkTheme()) {
            sumMainC.setBackgroundColor(mStyleHelper.getMainBackgroundColor());
            summaryHeaderSelectedWorkout.setTextColor(mStyleHelper.getPrimaryTextColor());
            summaryHeaderDate.setTextColor(mStyleHelper.getPrimaryTextColor());
            sumContainer.setBackgroundColor(mStyleHelper.getMainBackgroundColor());
            upperSummary.setBackgroundColor(mStyleHelper.getMainBackgroundColor());
            imageWrapper.setBackgroundColor(mStyleHelper.getMainBackgroundColor());
            sumHeader.setBackgroundColor(mStyleHelper.getMainBackgroundColor());
            summaryContainer.setBackgroundColor(mStyleHelper.getNavigationColor());
        }

        // Put the TextView objects in the list that will be iterated through to set data.
        List<TextView> tvarray = new ArrayList<TextView>();
        tvarray.add(exercisesSummary);
        tvarray.add(setsSummary);
        tvarray.add(repsSummary);
        tvarray.add(volumeSummary);
        tvarray.add(timeSummary);
        tvarray.add(calSummary);
        // Loop through the list and set the data for the summary.

        int visibleCount = 0;
        // Index i links each TextView to the summaryItems entry built in the same order, so both
        // lists must stay six long and aligned.
        for (int i = 0; i < tvarray.size(); i++) {
            if(mStyleHelper.isDarkTheme()) tvarray.get(i).setTextColor(mStyleHelper.getPrimaryTextColor());
            if (summaryItems.get(i).toString().equals("")) {
                tvarray.get(i).setVisibility(View.GONE);
            } else {
                visibleCount++;
                tvarray.get(i).setText(summaryItems.get(i));
            }
        }
        // Exercises, sets and reps always produce non-empty text, so visibleCount is at least 3;
        // it stays below 4 only when volume, time and calories are all hidden, and then
        // upperSummary is hidden too.
        if (visibleCount < 4) upperSummary.setVisibility(View.GONE);
        // Remove duplicate muscle id's to make the image only color in the
        // muscle group once.
        HashMap<Integer, Integer> frontDupes = new HashMap<Integer, Integer>();
        // Using each id as its own key keeps one entry per muscle id; the values come back in hash
        // order, not the order they were added.
        for (int i = 0; i < muscleListFront.size(); i++) {
            frontDupes.put(muscleListFront.get(i),muscleListFront.get(i));
        }
        muscleListFront.clear();
        // Get the values from the hash map and put them into an array list.
        ArrayList<Integer> muscleResource = new ArrayList<Integer>(frontDupes.values());
        frontDupes.clear();
        HashMap<Integer, Integer> backDupes = new HashMap<Integer, Integer>();
        for (int i = 0; i < muscleListBack.size(); i++) {
            backDupes.put(muscleListBack.get(i),muscleListBack.get(i));
        }
        muscleListBack.clear();
        // Get the values from the hash map and put them into an array list.
        ArrayList<Integer> muscleResourceBack = new ArrayList<Integer>(backDupes.values());
        // Instance of muscle color image helper
        ImageOverlayHelper imh = new ImageOverlayHelper(ctx, ctx.getPackageName());
        // Call the helper method.
        imh.mergeImagesFront(logsMuscleImage, muscleResource);
        imh.mergeImagesBack(logsMuscleImageBack, muscleResourceBack);
        mDialog.setView(promptsView);
        // dialog is final so the click handlers below can dismiss it.
        final AlertDialog dialog = mDialog.create();
        // Set button click listeners here.
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        twitterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sharing needs ctx to be a MainActivity; if requestWritePermissions returns
                // false, nothing is shared on that click.
                if (!(((MainActivity) ctx).requestWritePermissions())) {
                    return;
                }
                ScreenshotHelper screenshotHelper = new ScreenshotHelper(ctx);
                Logging.debug("TEST", "Trying to get twitter permission or upload picture");
                // The screenshot source is read through the static getInstance and currentDialog
                // rather than the local dialog, so it is whatever dialog was stored last.
                screenshotHelper.shareTwitter(SummaryHelper.getInstance().getSummaryDialog());
            }
        });
        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!(((MainActivity) ctx).requestWritePermissions())) {
                    return;
                }
                ScreenshotHelper screenshotHelper = new ScreenshotHelper(ctx);
                Logging.debug("TEST", "Trying to get facebook permission or upload picture");
                screenshotHelper.shareFacebook(SummaryHelper.getInstance().getSummaryDialog());
            }
        });
        // The Facebook listener is set but the button is hidden, so only Twitter sharing can be
        // reached from this dialog.
        facebookButton.setVisibility(View.GONE);


        // currentDialog is set before show so the share handlers can reach it as soon as the
        // dialog is visible.
        currentDialog = dialog;
        dialog.show();
        // On tablets the window is resized after show; on a screen 1600 pixels wide with a width
        // modifier of 1 the dialog is 496 pixels wide, and its height is 80 percent of the screen
        // height times the height modifier.
        if (ScreenUtils.isTablet((Activity) ctx)) {
            WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
            float tabletLayoutSizeModifier = (float) (ctx.getResources().getDisplayMetrics().widthPixels * 0.31 * ScreenUtils.getScreenModificator((Activity) ctx));
            float tabletLayoutSizeHeightModifier = (float) (ctx.getResources().getDisplayMetrics().heightPixels * 0.8 * ScreenUtils.getHeightModificator(mainActivity));
            layoutParams.height = (int) tabletLayoutSizeHeightModifier;
            layoutParams.width = (int) tabletLayoutSizeModifier;
            dialog.getWindow().setAttributes(layoutParams);
        }

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Every dismissal, by Done or otherwise, adds one to RATE_CLOSED_SUMMARY; the
                // rating prompt opens only on the dismissal that makes it exactly 10, and not at
                // all if dontshowagain is set.
                Preferences.putInt("RATE_CLOSED_SUMMARY", Preferences.getInt("RATE_CLOSED_SUMMARY", 0) + 1);

                    if (Preferences.getInt("RATE_CLOSED_SUMMARY", 0) == 10) {
                        if (!Preferences.getBoolean("dontshowagain")) {
                            AppRater.showRateDialog(ctx, MainActivity.getShopUri());
                        }
                    }
            }
        });
    }
    /**
     * Returns null until showWorkoutSummary has shown a dialog, and keeps returning the last one
     * after it is dismissed.
     */
    public static AlertDialog getSummaryDialog() {
        return currentDialog;
    }
}

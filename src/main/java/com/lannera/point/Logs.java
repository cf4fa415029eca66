/*
 * Shows a month calendar of workout logs beside a list of the workouts logged on the selected day.
 * On the first resume a background task reads the distinct log dates into markedDates, then on the
 * main thread the calendar, its decorators, the list adapter and the click listener are set up;
 * later resumes redo this synchronously. Selecting a day rebuilds the list from the database, and
 * tapping an entry (or, on tablets, selecting a day) pushes a LogsForWorkout fragment for one
 * workout or for the whole day. markedDates and myDBAdapter are static, and clickedDate carries
 * the last selected day into those detail fragments.
 */
package com.lannera.point;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.slidingpanelayout.widget.SlidingPaneLayout;

import com.lannera.point.util.CustomDotSpan;
import com.lannera.point.util.Logging;
import com.lannera.point.util.ScreenUtils;
import com.mobeta.android.dslv.DragSortListView;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.prolificinteractive.materialcalendarview.OnMonthChangedListener;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.threeten.bp.DateTimeUtils;
import org.threeten.bp.DayOfWeek;

public class Logs extends BaseFragment {

    /**
     * Local-midnight dates that have at least one log. Decorators test membership with contains,
     * and Date equality compares millisecond values, so entries must have every time field zeroed
     * to match the java.sql.Date built for a calendar day.
     */
    private static List<Date> markedDates;
    /**
     * Static and replaced in every onCreateView; each query method opens it before reading and
     * closes it afterwards.
     */
    private static DBAdapter myDBAdapter;
    /**
     * Backing list handed to MyListAdapter's super constructor, so it is cleared and refilled in
     * place and the adapter is notified rather than replaced.
     */
    private List<ListViewItem> myListViewItems;
    private ArrayAdapter<ListViewItem> adapter;
    private MaterialCalendarView calendarView;
    private DragSortListView logs;

    private FrameLayout details;
    private BaseFragment currentDetails;
    private SlidingPaneLayout pane;
    /**
     * Timestamp string in "yyyy-MM-dd-hh:mm:ss.sss" form. Only its leading yyyy-MM-dd part is read
     * back, by the detail launchers and by the per-workout query.
     */
    private String clickedDate;

    /**
     * Fallback context for when mainActivity is null; cleared in onDestroy.
     */
    private Context attachContext;

    /**
     * Produces the standalone full month name followed by the four-digit year, used for the
     * activity title.
     */
    private DateFormat titleFormatter =
            new SimpleDateFormat("LLLL yyyy", Locale.getDefault());

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        this.attachContext = context;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();

        if(this.attachContext != null){
            this.attachContext = null;
        }
    }

    /**
     * Chooses between the asynchronous first load and the synchronous reload in onResume.
     */
    private boolean alreadyLoaded = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View v = inflater.inflate(R.layout.logs, container, false);
        myDBAdapter = new DBAdapter(getActivity());
        markedDates = new ArrayList<>();
        myListViewItems = new ArrayList<>();

        // Defaults the selected day to the current moment until a day is picked.
        clickedDate = android.text.format.DateFormat.format("yyyy-MM-dd-hh:mm:ss.sss", new Date()).toString();
        logs = (DragSortListView) v.findViewById(R.id.lvLogsViewLogs);

        details = (FrameLayout)v.findViewById(R.id.flLogsDetailContainer);
        pane = (SlidingPaneLayout)v.findViewById(R.id.splLogs);
        // Locked so the user cannot drag the pane open or closed.
        pane.setLockMode(SlidingPaneLayout.LOCK_MODE_LOCKED);

        // add logs for workout fragment to right side if we are on a tablet
        if(ScreenUtils.isTablet(getActivity())){
            // The list was created empty just above, so at this point the whole-day detail for the
            // current date is pushed.
            if (myListViewItems.isEmpty()) {
                showLogs();
            } else {
                showSpecificWorkout(myListViewItems.get(0).getWorkoutName());
            }
        }

        return v;
    }

    @Override
    public void onResume(){
        super.onResume();

        Logging.debug("TEST_LOG", "Already loaded: " + alreadyLoaded);

        // First resume: LoaderTask fills markedDates off the main thread, then builds the calendar
        // and list in onPostExecute.
        if(!alreadyLoaded){
            LoaderTask loaderTask = new LoaderTask(mainActivity);
            loaderTask.execute();
            alreadyLoaded = true;
        } else {
            // Later resumes: dates must be refreshed before setupCalendar so the decorators see
            // the current set.
            paintDatesWithWorkout();
            setupCalendar(getView(), getActivity());
            registerClickCallback();
        }
    }

    /**
     * Rebuilds the marked dates and the calendar after logs change; requires the fragment's view
     * to exist, since getView() is dereferenced.
     */
    public void refreshLogsLeftPane(){
        paintDatesWithWorkout();
        setupCalendar(getView().getRootView(), mainActivity);
    }

    public LogsForWorkout getCurrentDetails(){
        // Throws ClassCastException if the field holds another BaseFragment subtype.
        return (LogsForWorkout) this.currentDetails;
    }

    @Override
    public int getOptionsMenuRes(){
        // On tablets, the workout-detail menu is used only while slot 2 shows a LogsForWorkout.
        if(ScreenUtils.isTablet(getActivity())){
            BaseFragment currentWorkoutDetails = mainActivity.getCurrentDetails(2);
            if(currentWorkoutDetails instanceof LogsForWorkout){
                return R.menu.menu_logs_for_workout;
            }
            return super.getOptionsMenuRes();
        }else{
            return super.getOptionsMenuRes();
        }
    }

    public String getInitialTitle(){
        // Title for the current month in the same format that onMonthChanged uses.
        return this.titleFormatter.format(new Date());
    }

    //Private Methods-------------------------------------------------------------------------------

    private void showSpecificWorkout(String specificWorkout) {
        // The third argument is true here and false in showLogs, which opens the whole-day view.
        // The date string and the label are handled the same way as in showLogs.
        LogsForWorkout logsForWorkout = LogsForWorkout.newInstance(specificWorkout, clickedDate, true);
        SimpleDateFormat yearMonthDay = new SimpleDateFormat("yyyy-MM-dd");
        DateFormat normalDate = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());

        String workoutLabelText = getString(R.string.LOGS);

        try {
            Date date = yearMonthDay.parse(clickedDate);
            SimpleDateFormat dayOfWeek = new SimpleDateFormat("EEE");
            workoutLabelText = dayOfWeek.format(date);
            normalDate.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // The pushed fragment is titled with the workout name itself.
        mainActivity.pushFragments("2", logsForWorkout, true, true, "LogsForWorkoutFragment", specificWorkout);
    }

    private void registerClickCallback() {
        final ListView list = logs;
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows with the marker name open the whole-day view instead of a single workout.
                // Position indexes myListViewItems directly, which matches the adapter's order.
                if(myListViewItems.get(position).getWorkoutName().equals("workoutThatWillNotAppearInLogs")){
                    showLogs();
                }else{
                    showSpecificWorkout(myListViewItems.get(position).getWorkoutName());
                }

                if(ScreenUtils.isTablet(getActivity())){
                    mainActivity.popFragmentsForPaneList();
                }
            }
        });
    }

    /**
     * Runs on the AsyncTask's background thread on first load. It replaces markedDates with one
     * midnight Date per distinct stored date string; a value that fails to parse is skipped with a
     * printed stack trace. For example, a stored value for some day at 07:30 becomes that day at
     * 00:00 local time.
     */
    private void paintDatesWithWorkout() {

        // Logs the previous count, before the clear.
        Logging.debug("TEST_CAL", "Painting dates with marked dates size: " + markedDates.size());

        markedDates.clear();

        SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd-hh:mm:ss.sss");

        myDBAdapter.open();

        Cursor cursor = myDBAdapter.getAllLogsDistinctDates();
        String tempDate;
        // On an empty cursor moveToFirst fails and isAfterLast is true, so the loop body never
        // runs.
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            tempDate = cursor.getString(0);
            // convert tempDate to calendar, set hour, min, seconds and milli to 0 just in case
            try {
                Date currentTempDate = date.parse(tempDate);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(currentTempDate);
                // HOUR_OF_DAY clears both the 12- and 24-hour fields, so the instant lands exactly
                // on local midnight.
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                java.util.Date utilDate = calendar.getTime();

                markedDates.add(utilDate);

            } catch (Exception e) {
                e.printStackTrace();
            }

            cursor.moveToNext();
        }

        if (cursor != null) {
            cursor.close();   // close the cursor
        }

        myDBAdapter.close();

        Logging.debug("TEST_CAL", "Finished marking dates, size:" + markedDates.size());
    }

    //populate listItems with log based on date passed through
    private void populateMyListViewItems(Date clickedDate) {
        myListViewItems.clear();
        myDBAdapter.open();
        String tempStartTime = "";
        String tempEndTime = "";

        //format date received from calendar input to right format
        String dateStringPre = android.text.format.DateFormat.format("yyyy-MM-dd-hh:mm:ss.sss", clickedDate).toString();
        // Parses the timestamps in column 2 of the per-workout cursor.
        SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss.sss", Locale.getDefault());

        this.clickedDate = dateStringPre;

        //get all log rows for date clicked by user
        Cursor cursor = myDBAdapter.getAllLogsRowsForDate(dateStringPre);

        cursor.moveToFirst();
        // go through each log item and add its name and start/end times to appropriate textviews
        while (!cursor.isAfterLast()) {
            if (cursor.getString(4) != null) {
                if (!cursor.getString(4).equals("workoutThatWillNotAppearInLogs")) {
                    //get start time and end time of workout using all-time history list
                    String dateString = dateStringPre.substring(0, 10);
                    // Reset for each workout so that a failed parse leaves an empty time rather
                    // than the previous workout's time.
                    tempStartTime = "";
                    tempEndTime = "";
                    Cursor cursor2 = myDBAdapter.getAllLogsForCalendarInfo(dateString,
                            cursor.getString(4).replaceAll("'", "''"));
                    Date convertedStart;
                    Date convertedEnd;
                    if (cursor2.moveToFirst()) {
                        try {
                            convertedStart = date.parse(cursor2.getString(2));
                            tempStartTime = formatWorkoutTime(convertedStart);
                        } catch (ParseException e) {
                            Logging.debug("TEST", "Start date parse exception");
                            e.printStackTrace();
                        }
                    }
                    // With a single row, start and end are the same time. With no rows both stay
                    // empty and the info reads " - ". Example with 24-hour format: first row 07:05
                    // and last row 08:10 give "07:05 - 08:10".
                    if (cursor2.moveToLast()) {
                        try {
                            convertedEnd = date.parse(cursor2.getString(2));
                            tempEndTime = formatWorkoutTime(convertedEnd);
                        } catch (ParseException e) {
                            Logging.debug("TEST", "End date parse exception");
                            e.printStackTrace();
                        }
                    }

                    cursor2.close();

                    String workoutTitle = cursor.getString(4);
                    String workoutInfo = tempStartTime + " - " + tempEndTime;

                    myListViewItems.add(new ListViewItem(workoutTitle, workoutInfo, 0));

                } else {
                    // Inserted at the front so the adapter's position-0 check renders it as the
                    // bold day header.
                    myListViewItems.add(0, new ListViewItem("workoutThatWillNotAppearInLogs"));
                }
            }

            cursor.moveToNext();
        }

        if (cursor != null) {
            cursor.close();
        }

        myDBAdapter.close();
    }

    /**
     * Uses "HH:mm" when the device is set to 24-hour time and "hh:mm a" otherwise, so 18:40
     * becomes "18:40" or "06:40 PM".
     */
    private String formatWorkoutTime(Date currentStart) {
        new android.text.format.DateFormat();

        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(currentStart.getTime());

        if(android.text.format.DateFormat.is24HourFormat(getActivity())){
            return android.text.format.DateFormat.format("HH:mm", calendar).toString();
        }else {
            return android.text.format.DateFormat.format("hh:mm a", calendar).toString();
        }
    }

    /**
     * Selects today and applies the first weekday from the preference. It installs the base
     * decorators and the date and month listeners, fills the list for now, and attaches a new
     * adapter. The date listener uses adapter, which is assigned at the end of this method.
     */
    private void setupCalendar(View view, Context ctx) {
        //initialize the MaterialCalendarView and set up current date and decorators
        calendarView = (MaterialCalendarView) view.findViewById(R.id.calendarView);
        calendarView.setTopbarVisible(false);

        CalendarDay today = CalendarDay.today();
        calendarView.setSelectedDate(today);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mainActivity);
        // The preference defaults to true, so Monday starts the week unless the user has stored
        // false; the else-if is the exact negation.
        if (sharedPref.getBoolean("MONDAY_FIRST", true)) {
            calendarView.state().edit()
                    .setFirstDayOfWeek(DayOfWeek.MONDAY)
                    .commit();
        } else if (!sharedPref.getBoolean("MONDAY_FIRST", true)) {
            calendarView.state().edit()
                    .setFirstDayOfWeek(DayOfWeek.SUNDAY)
                    .commit();
        }

        setUpDecorators(ctx);

        // On each selection the base decorators are reinstalled and two day-specific decorators
        // are added. Then the list is rebuilt, the adapter notified and the decorators invalidated
        // so the new set is applied.
        calendarView.setOnDateChangedListener(new OnDateSelectedListener() {
            @Override
            public void onDateSelected(MaterialCalendarView widget, final CalendarDay date, boolean selected) {

                Logging.debug("TEST_CAL", "onDateSelected: " + date.toString());

                calendarView.removeDecorators();
                setUpDecorators(mainActivity);

                // Local midnight of the selected day, in the same form as the entries of
                // markedDates.
                final java.util.Date startOfDay = DateTimeUtils.toSqlDate(date.getDate());

                firstSelected = date;
                final float radius = ctx.getResources().getDimension(R.dimen.calendarDotRadius);
                // In the light theme this dot uses white, while the base dot in setUpDecorators
                // uses mcv_date_text_normal.
                final int color = mStyleHelper.isDarkTheme() ? ctx.getResources().getColor(R.color.mcv_text_date_dark) : ctx.getResources().getColor(R.color.white);

                widget.addDecorator(new DayViewDecorator() {
                    @Override
                    public boolean shouldDecorate(CalendarDay day) {
                        // Matches only the selected day, and only when that day has a log;
                        // startOfDay is captured, so contains checks the selected day.
                        return ((day != null) && day.equals(firstSelected) && markedDates.contains(startOfDay));
                    }

                    @Override
                    public void decorate(DayViewFacade view) {
                        view.addSpan(new CustomDotSpan(radius, color));
                    }
                });

                calendarView.addDecorator(new DayViewDecorator() {

                    @Override
                    public boolean shouldDecorate(CalendarDay day) {
                        java.sql.Date newDate = DateTimeUtils.toSqlDate(day.getDate());
                        return (CalendarDay.today().equals(day) && markedDates.contains(newDate));
                    }

                    @Override
                    public void decorate(DayViewFacade view) {
                        float newradius = ctx.getResources().getDimension(R.dimen.calendarDotRadius);
                        int newcolor = ctx.getResources().getColor(R.color.white);
                        // Today's dot is white while today is selected and orange otherwise.
                        if (CalendarDay.today().equals(calendarView.getSelectedDate())) {
                            view.addSpan(new CustomDotSpan(newradius, newcolor));
                        } else {
                            view.addSpan(new CustomDotSpan(newradius, ctx.getResources().getColor(R.color.custom_orange_fp)));
                        }
                    }
                });

                // Also moves clickedDate to this day, so later detail fragments open for it.
                populateMyListViewItems(startOfDay);
                adapter.notifyDataSetChanged();
                calendarView.invalidateDecorators();

                // On tablets the first entry opens automatically; an empty day pushes nothing.
                if(ScreenUtils.isTablet(getActivity())){
                    if (!myListViewItems.isEmpty()) {
                        if(myListViewItems.get(0).getWorkoutName().equals("workoutThatWillNotAppearInLogs")) {
                            showLogs();
                        }else{
                            showSpecificWorkout(myListViewItems.get(0).getWorkoutName());
                        }
                    }
                }

            }
        });

        calendarView.setOnMonthChangedListener(new OnMonthChangedListener() {
            @Override
            public void onMonthChanged(MaterialCalendarView widget, CalendarDay date) {
                // Retitles only while tab 2 is current, so paging months does not change the title
                // while another tab is showing.
                if(mainActivity.getCurrentTab() == 2){
                    String title = titleFormatter.format(DateTimeUtils.toSqlDate(date.getDate()));
                    mainActivity.changeCurrentTitle(title);
                }
            }
        });

        Date todayDate = new Date();
        // Fills the list for the current moment and sets clickedDate to it.
        populateMyListViewItems(todayDate);

        //setup with MyListAdapter class instead
        if(mainActivity == null){
            adapter = new MyListAdapter(attachContext);
        }else{
            adapter = new MyListAdapter(mainActivity);
        }

        logs.setAdapter(adapter);
    }

    /**
     * Last day picked in the calendar, null until the first selection; read by the selected-day
     * dot decorator.
     */
    CalendarDay firstSelected = null;


    /**
     * Adds four decorators: grey selection for every day, today's styling, a dot on every day with
     * logs, and a white dot for today when it has logs. Each call appends them, so the date
     * listener calls removeDecorators first.
     */
    private void setUpDecorators(final Context ctx) {

        final Drawable grey_background = ctx.getResources().getDrawable(R.drawable.inset_grey);

        //Grey selection background
        calendarView.addDecorator(new DayViewDecorator() {

            @Override
            public boolean shouldDecorate(CalendarDay day) {
                return true; //get all
            }

            @Override
            public void decorate(DayViewFacade view) {
                view.setSelectionDrawable(grey_background);
            }
        });

        final Drawable selection_background = ctx.getResources().getDrawable(R.drawable.inset_orange);

        // The dark theme also restyles weekday labels; the light theme changes only the date text.
        if (mStyleHelper.isDarkTheme()) {
            calendarView.setDateTextAppearance(R.style.DarkCalendarTextAppearance);
            calendarView.setWeekDayTextAppearance(R.style.DarkCalendarTextAppearance);
        } else {
            calendarView.setDateTextAppearance(R.style.CalendarTextAppearance);
        }

        //special decorator for today
        calendarView.addDecorator(new DayViewDecorator() {
            @Override
            public boolean shouldDecorate(CalendarDay day) {
                return (CalendarDay.today().equals(day));
            }

            @Override
            public void decorate(DayViewFacade view) {
                // When today is selected its selection background becomes orange; otherwise its
                // number is drawn in orange.
                if ((CalendarDay.today().equals(calendarView.getSelectedDate()))) {
                    view.setSelectionDrawable(selection_background);
                } else {
                    int color = ctx.getResources().getColor(R.color.custom_orange_fp);
                    view.addSpan(new ForegroundColorSpan(color));
                }
            }
        });

        //decorator for each day with workout
        final float radius = ctx.getResources().getDimension(R.dimen.calendarDotRadius);
        final int color = mStyleHelper.isDarkTheme() ? ctx.getResources().getColor(R.color.mcv_text_date_dark)
                : ctx.getResources().getColor(R.color.mcv_date_text_normal);
        calendarView.addDecorator(new DayViewDecorator() {
            @Override
            public boolean shouldDecorate(CalendarDay day) {
                // Converts each day to a local-midnight java.sql.Date so contains matches the
                // entries built in paintDatesWithWorkout.
                java.sql.Date date2 = DateTimeUtils.toSqlDate(day.getDate());
                return markedDates.contains(date2);
            }

            @Override
            public void decorate(DayViewFacade view) {
                view.addSpan(new CustomDotSpan(radius, color));
            }
        });

        //decorator for today having a workout - make dot white
        calendarView.addDecorator(new DayViewDecorator() {

            @Override
            public boolean shouldDecorate(CalendarDay day) {
                java.sql.Date date2 = DateTimeUtils.toSqlDate(day.getDate());
                return (CalendarDay.today().equals(day) && markedDates.contains(date2));
            }

            @Override
            public void decorate(DayViewFacade view) {
                float newradius = ctx.getResources().getDimension(R.dimen.calendarDotRadius);
                int newcolor = ctx.getResources().getColor(R.color.white);
                view.addSpan(new CustomDotSpan(newradius, newcolor));
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case R.id.miLogsQuit:
                getActivity().finish();
                return true;
            case R.id.miLogsToday:
                //Set selected date and current date to today
                calendarView.setSelectedDate(CalendarDay.today());
                calendarView.setCurrentDate(CalendarDay.today());

                //generate listview items with logs for today
                Date dateToPopulateFrom = DateTimeUtils.toSqlDate(CalendarDay.today().getDate());
                populateMyListViewItems(dateToPopulateFrom);
                adapter.notifyDataSetChanged();

                //refresh calendarview
                calendarView.invalidateDecorators();

                return true;
            case R.id.miLogsDay:
                // Opens the whole-day detail for clickedDate.
                showLogs();

                if(ScreenUtils.isTablet(getActivity())){
                    mainActivity.popFragmentsForPaneList();
                }

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    /**
     * Opens the whole-day detail for clickedDate. The title is the weekday abbreviation, a comma
     * and the locale's medium date. If parsing fails it stays the LOGS string. Parsing reads only
     * the leading yyyy-MM-dd and ignores the trailing text.
     */
    private void showLogs() {
        LogsForWorkout logsForWorkout = LogsForWorkout.newInstance("workoutThatWillNotAppearInLogs", clickedDate, false);
        SimpleDateFormat yearMonthDay = new SimpleDateFormat("yyyy-MM-dd");
        DateFormat normalDate = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());

        String workoutLabelText = getString(R.string.LOGS);

        try {
            Date date = yearMonthDay.parse(clickedDate);
            SimpleDateFormat dayOfWeek = new SimpleDateFormat("EEE");
            workoutLabelText = dayOfWeek.format(date) + ", " + normalDate.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        mainActivity.pushFragments("2", logsForWorkout, true, true, "LogsForWorkoutFragment", workoutLabelText);
    }

    //LISTVIEW ADAPTER CLASSES FOR CALENDAR
    class MyListAdapter extends ArrayAdapter<ListViewItem> {
        Context ctx;

        public MyListAdapter(Context ctx) {
            super(ctx, R.layout.calendar_logs_list_item, myListViewItems);

            this.ctx = ctx;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = ((Activity) ctx).getLayoutInflater();
            View itemView = inflater.inflate(R.layout.calendar_logs_list_item, parent, false);

            //set divider color depended on theme
            View divider = itemView.findViewById(R.id.divider_calendar_logs);

            // Dark theme tints the divider with the primary text color; the light theme leaves the
            // drawable as it is.
            if(mStyleHelper.isDarkTheme()){
                divider.getBackground().clearColorFilter();
                int darkThemeSecondaryTextColor = mStyleHelper.getPrimaryTextColor();
                divider.getBackground().setColorFilter(darkThemeSecondaryTextColor, PorterDuff.Mode.SRC_ATOP);
            }

            itemView.setBackgroundResource(mStyleHelper.getListItemBackgroundResource());

            ListViewItem currentListViewItem = myListViewItems.get(position);

            ImageView editItemIcon = (ImageView) itemView.findViewById(R.id.ivWorkoutEditIcon);
            editItemIcon.setVisibility(View.GONE);

            //get workout name and info text views
            TextView workoutNameTextView = (TextView) itemView.findViewById(R.id.tvViewItemWorkoutText);
            TextView workoutInfoTextView = (TextView) itemView.findViewById(R.id.tvViewItemWorkoutTime);

            workoutNameTextView.setTextColor(mStyleHelper.getPrimaryTextColor());
            mStyleHelper.setTextViewStyle(workoutNameTextView, 16, Typeface.NORMAL);

            workoutInfoTextView.setTextColor(mStyleHelper.getSecondaryTextColor());
            mStyleHelper.setTextViewStyle(workoutInfoTextView, 12, Typeface.NORMAL);

            ImageView workoutListIcon = (ImageView) itemView.findViewById(R.id.ivWorkoutListItemIcon);

            // The marker row is styled as a centred bold LOGS header only at position 0, where
            // populateMyListViewItems inserts it.
            if (currentListViewItem.getWorkoutName().equals("workoutThatWillNotAppearInLogs") && position == 0) {
                workoutListIcon.setVisibility(View.GONE);
                workoutNameTextView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                mStyleHelper.setTextViewStyle(workoutNameTextView, 16, Typeface.BOLD);
                workoutNameTextView.setText(getString(R.string.LOGS));
                workoutNameTextView.setTextColor(mStyleHelper.getOrangeColor());
            } else {
                workoutNameTextView.setText(currentListViewItem.getWorkoutName());
                workoutInfoTextView.setText(currentListViewItem.getInfo());

                // The time line is made visible unless it is empty or "00:00 - 00:00".
                if (!(currentListViewItem.getInfo().equals("") || currentListViewItem.getInfo().equals("00:00 - 00:00"))) {
                    workoutInfoTextView.setVisibility(View.VISIBLE);
                }

                if(mStyleHelper.isDarkTheme()){
                    workoutListIcon.getDrawable().setColorFilter(mStyleHelper.getPrimaryTextColor(), PorterDuff.Mode.SRC_ATOP);
                }else{
                    workoutListIcon.getDrawable().clearColorFilter();
                }
            }
            return itemView;
        }
    }

    /**
     * Raw AsyncTask: doInBackground fills markedDates off the main thread, and onPostExecute
     * builds the calendar on the main thread. A NullPointerException in either step is silently
     * ignored, for example when the fragment's view is already gone.
     */
    private class LoaderTask extends AsyncTask {

        Context ctx;

        public LoaderTask(Context ctx){
            this.ctx = ctx;
            // Falls back to the attach context when no activity context is passed.
            if(ctx == null){
                this.ctx = attachContext;
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            try {
                paintDatesWithWorkout();
            }catch(NullPointerException e){
            }

            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            try {
                if(ctx == null){
                    setupCalendar(getView(), attachContext);
                }else{
                    setupCalendar(getView(), ctx);
                }
            }catch(NullPointerException e){
            }

            // Runs even if setupCalendar threw and was swallowed above.
            registerClickCallback();
        }
    }
}

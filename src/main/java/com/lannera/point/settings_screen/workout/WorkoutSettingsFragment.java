/*
 * Shows the workout settings as a ListView whose rows reflect the preference flags stored for
 * them. onCreateView builds a bare ListView in code. onActivityCreated runs after the view exists:
 * it takes the hosting MainActivity, creates the style and database helpers, fills listItems and
 * passes them to WorkoutSettingsListViewAdapter. Each row is tagged with one of the integer
 * constants as its index. The landscape-graph row is added only when the device is not a tablet.
 */
package com.lannera.point.settings_screen.workout;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.lannera.point.BaseFragment;
import com.lannera.point.DBAdapter;
import com.lannera.point.ListViewItem;
import com.lannera.point.MainActivity;
import com.lannera.point.R;
import com.lannera.point.util.Preferences;
import com.lannera.point.util.ScreenUtils;
import com.lannera.point.util.StyleHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class WorkoutSettingsFragment extends BaseFragment {

    // CONSTANTS
    public static final int TIMER_AUTO_START = 0, BREAK_TIME = 1, FULLSCREEN_BREAKTIMER = 2, CALORIES = 3, OLD_LOGS = 4,
            REVERSE_LOGS = 5, SETS_DETECT = 6, GRAPH_ON_LANDSCAPE = 7;
    /*
     * Layout elem
     */
    private MainActivity mainActivity;
    private ListView listView;
    private WorkoutSettingsListViewAdapter adapter;
    // Index
    static int index = 8;
    /**
     * This list is the one handed to the adapter, and populateListView clears it first so repeated
     * calls do not duplicate rows.
     */
    List<ListViewItem> listItems = new ArrayList<>();
    private DBAdapter myDBAdapter;

    private String dateForDb;

    private StyleHelper styleHelper;

    /*
     * Date Format
     */
    private SimpleDateFormat dayDf = new SimpleDateFormat("EEE", Locale.getDefault());
    private DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());

    /**
     * Android recreates fragments through this public no-argument constructor.
     */
    public WorkoutSettingsFragment() {
    }

    /**
     * @return A new instance of fragment WorkoutSettingsFragment.
     */
    public static WorkoutSettingsFragment newInstance() {
        // Takes no arguments, so it is the same as calling the constructor.
        return new WorkoutSettingsFragment();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        listView = new ListView(getActivity());
        // Blocking descendant focus keeps controls inside a row from taking focus away from the
        // row itself.
        listView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        // A null divider removes the separator lines between rows.
        listView.setDivider(null);
        return listView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host must be a MainActivity, or this cast throws ClassCastException.
        mainActivity = (MainActivity) getActivity();
        styleHelper = new StyleHelper(mainActivity);
        myDBAdapter = new DBAdapter(mainActivity);
        // The list is filled before the adapter is built, so the adapter starts with every row in
        // place.
        populateListView();
        adapter = new WorkoutSettingsListViewAdapter(getContext(), listItems, mainActivity, mStyleHelper, myDBAdapter);
        listView.setAdapter(adapter);
    }

    private void populateListView() {
        listItems.clear();
        // Each toggle reads its preference with a default of false, so a setting that was never
        // stored shows as off.
        listItems.add(new ListViewItem.Builder().text(getString(R.string.TimerAutostart)).workoutDescription(getString(R.string.FooterForTimerAutostart))
                .index(TIMER_AUTO_START).isActive(Preferences.getBoolean("AUTO_COUNTDOWN", false)).iconId1(R.drawable.icon_refresh).build());
        listItems.add(new ListViewItem.Builder().text(getString(R.string.BreakTimer)).workoutDescription(getString(R.string.FooterForBreakTimerSave))
                .index(BREAK_TIME).isActive(Preferences.getBoolean("BREAK_TIME", false)).iconId1(R.drawable.icon_timer_settings).build());
        listItems.add(new ListViewItem.Builder().text(getString(R.string.FullScreenBreakTimer)).workoutDescription(getString(R.string.FooterForFullScreenBreakTimer))
                .index(FULLSCREEN_BREAKTIMER).isActive(Preferences.getBoolean("FULLSCREEN_BREAKTIMER", false)).iconId1(R.drawable.icon_timer_settings).build());
        listItems.add(new ListViewItem.Builder().text(getString(R.string.calories)).workoutDescription(getString(R.string.FooterForCalories))
                .index(CALORIES).isActive(Preferences.getBoolean("COUNT_CALORIES", false)).iconId1(R.drawable.icon_calories).build());
        String workoutOldLogsDescription;
        String workoutOldLogsReverseDescription;
        // The footer text follows the flag's state. WORKOUT_OLD_LOGS set to true gives the On
        // text, and false or unset gives the Off text.
        if (Preferences.getBoolean("WORKOUT_OLD_LOGS", false)) {
            // On
            workoutOldLogsDescription = getString(R.string.OnFooterForPastLogs);
        } else {
            // Off
            workoutOldLogsDescription = getString(R.string.OffFooterForPastLogs);
        }
        if (Preferences.getBoolean("WORKOUT_REVERSE_LOGS", false)) {
            // On
            workoutOldLogsReverseDescription = getString(R.string.OnFooterForLogsSort);
        } else {
            // Off
            workoutOldLogsReverseDescription = getString(R.string.OffFooterForLogsSort);
        }

        // The same keys are read again for isActive, so each row's footer text and toggle state
        // match.
        listItems.add(new ListViewItem.Builder().text(getString(R.string.PastLogs)).workoutDescription(workoutOldLogsDescription)
                .index(OLD_LOGS).isActive(Preferences.getBoolean("WORKOUT_OLD_LOGS", false)).iconId1(R.drawable.old_logs_pencil).build());
        listItems.add(new ListViewItem.Builder().text(getString(R.string.SortLogs)).workoutDescription(workoutOldLogsReverseDescription)
                .index(REVERSE_LOGS).isActive(Preferences.getBoolean("WORKOUT_REVERSE_LOGS", false)).iconId1(R.drawable.icon_revert_desc).build());
        listItems.add(new ListViewItem.Builder().text(getString(R.string.TargetSetsDetection)).workoutDescription(getString(R.string.FooterForautomatiSwipeLog))
                .index(SETS_DETECT).isActive(Preferences.getBoolean("SETS_DETECT", false)).iconId1(R.drawable.icon_count_sets).build());
        // Tablets never get the landscape-graph row.
        if (!ScreenUtils.isTablet(getActivity()))
            listItems.add(new ListViewItem.Builder().text(getString(R.string.GraphOnLandscape)).workoutDescription(getString(R.string.FooterForGraphOnLandscape))
                    .index(GRAPH_ON_LANDSCAPE).isActive(Preferences.getBoolean("ALLOW_SHOW_GRAPH_IN_LANDSCAPE_ORIENTATION", false)).iconId1(R.drawable.icon_graph_dark).build());
    }
}

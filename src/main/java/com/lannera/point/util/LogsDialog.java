package com.lannera.point.util;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.lannera.point.LogView;
import com.lannera.point.MainActivity;
import com.lannera.point.R;

/**
 * The tablet log editor: hosts a LogView as a child fragment in a title-less dialog, the way
 * WorkoutAddDialog hosts a WorkoutAddView. Opened from a workout it knows the position of the
 * shown exercise, so the LogView can move on to the next exercise or back to a superset's start.
 */
public class LogsDialog extends DialogFragment {
    private LogView logView;
    private float x, y;
    private String title;
    private MainActivity mainActivity;
    private int currentPosition;
    private int superSetStartPosition = -1;
    private TextView titleView;

    public LogsDialog() {
    }

    public LogsDialog(LogView logView, float x, float y, String title, MainActivity mainActivity) {
        this(logView, x, y, title, mainActivity, 0, null);
    }

    /**
     * With a subtitle (the workout item's sets and reps text) the header shows the subtitle, the
     * same text setTitle later shows for the next exercise.
     */
    public LogsDialog(LogView logView, float x, float y, String title, MainActivity mainActivity, int position, String subtitle) {
        this.logView = logView;
        this.x = x;
        this.y = y;
        this.title = subtitle == null ? title : subtitle;
        this.mainActivity = mainActivity;
        this.currentPosition = position;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            x = savedInstanceState.getFloat("x");
            y = savedInstanceState.getFloat("y");
            title = savedInstanceState.getString("title");
            currentPosition = savedInstanceState.getInt("currentPosition");
            superSetStartPosition = savedInstanceState.getInt("superSetStartPosition", -1);
            mainActivity = (MainActivity) getActivity();
            logView = (LogView) getChildFragmentManager().findFragmentById(R.id.flLogViewContainer);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putFloat("x", x);
        outState.putFloat("y", y);
        outState.putString("title", title);
        outState.putInt("currentPosition", currentPosition);
        outState.putInt("superSetStartPosition", superSetStartPosition);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        StyleHelper styleHelper = new StyleHelper(getActivity());

        View view = inflater.inflate(R.layout.container_logview_window, container, false);
        titleView = (TextView) view.findViewById(R.id.tvTabletLogsTitle);
        titleView.setText(title);
        titleView.setTextColor(styleHelper.getPrimaryTextColor());

        // The LogView's own menu (edit, graph), which a dialog has no toolbar for.
        final ImageView menu = (ImageView) view.findViewById(R.id.ivTabletLogsMenu);
        menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(getActivity(), menu);
                popup.inflate(R.menu.menu_logview);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        return logView.onOptionsItemSelected(item);
                    }
                });
                popup.show();
            }
        });

        if (styleHelper.isDarkTheme()) {
            LinearLayout llLogViewWindow = (LinearLayout) view.findViewById(R.id.llLogsDIalogMain);
            RelativeLayout rlLogViewWindow = (RelativeLayout) view.findViewById(R.id.rlTabletLogsBar);
            rlLogViewWindow.setBackgroundColor(styleHelper.getNavBarsColor());
            llLogViewWindow.setBackgroundColor(styleHelper.getMainBackgroundColor());
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.gravity = Gravity.TOP;
        // Same size and anchoring as WorkoutAddDialog: 31% of the width, 80% of the height, and
        // x and y shifted by 5000, so 5000/5000 opens it at the top centre.
        params.width = (int) (getActivity().getResources().getDisplayMetrics().widthPixels * 0.31 * ScreenUtils.getScreenModificator(mainActivity));
        params.height = (int) (getActivity().getResources().getDisplayMetrics().heightPixels * 0.8 * ScreenUtils.getHeightModificator(mainActivity));
        params.x = ((int) x) - 5000;
        params.y = ((int) y) - 5000;
        getDialog().getWindow().setAttributes(params);
        if (savedInstanceState == null) {
            loadLogView();
        }
    }

    private void loadLogView() {
        getChildFragmentManager().beginTransaction()
                .replace(R.id.flLogViewContainer, logView)
                .commitAllowingStateLoss();
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    public int getSuperSetStartPosition() {
        return superSetStartPosition;
    }

    public void setSuperSetStartPosition(int superSetStartPosition) {
        this.superSetStartPosition = superSetStartPosition;
    }

    public void setTitle(String title) {
        this.title = title;
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Shows the log of the workout's next exercise; the workout list sets the new title.
     */
    public void moveToNextLogView() {
        logView = mainActivity.getLogViewAtNextPosition(currentPosition);
        currentPosition++;
        loadLogView();
    }

    /**
     * Goes back to the first exercise of the superset just finished and forgets that start.
     * Without a recorded start the shown exercise stays.
     */
    public void moveToStarterLogView() {
        if (superSetStartPosition == -1) {
            return;
        }
        logView = mainActivity.getLogViewAtNextPosition(superSetStartPosition - 1);
        currentPosition = superSetStartPosition;
        superSetStartPosition = -1;
        loadLogView();
    }
}

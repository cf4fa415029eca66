/*
 * Shows a WorkoutAddView fragment inside a title-less, top-anchored dialog that is sized as a
 * fraction of the screen and placed from the x and y passed in. The caller supplies the add view,
 * coordinates, workout name and activity through the constructor. After a recreation only the
 * coordinates and name come back from the saved bundle, and the add view is looked up in the child
 * fragment manager instead of being added again. The header button either saves at once or, in
 * edit mode without duplication, first switches the view to editing and saves only on a second
 * tap.
 */
package com.lannera.point.util;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import com.lannera.point.MainActivity;
import com.lannera.point.R;
import com.lannera.point.WorkoutAddView;

public class WorkoutAddDialog extends DialogFragment {
    private WorkoutAddView workoutAddView;
    private float x,y;
    private TextView done;
    private MainActivity mainActivity;
    private String workoutName;

    public WorkoutAddDialog(WorkoutAddView workoutAddView, float x, float y, String workoutName, MainActivity mainActivity) {
        this.workoutAddView = workoutAddView;
        this.mainActivity = mainActivity;
        this.x = x;
        this.y = y;
        this.workoutName = workoutName;
    }

    /**
     * Needed so the fragment framework can recreate the dialog. onCreate then refills the fields
     * from the saved bundle and the host activity.
     */
    public WorkoutAddDialog() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            x = savedInstanceState.getFloat("x");
            y = savedInstanceState.getFloat("y");
            workoutName = savedInstanceState.getString("workoutName");
            mainActivity = (MainActivity) getActivity();
            workoutAddView = (WorkoutAddView) getChildFragmentManager().findFragmentById(R.id.flLogViewContainer);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putFloat("x", x);
        outState.putFloat("y", y);
        outState.putString("workoutName", workoutName);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setRetainInstance(false);

        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        StyleHelper styleHelper = new StyleHelper(getActivity());

        Window window = getDialog().getWindow();
        if (window != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(0f);
        }

        View view = inflater.inflate(R.layout.container_logview_window, container, false);
        ImageView editMode = (ImageView) view.findViewById(R.id.ivTabletLogsMenu);
        editMode.setVisibility(View.GONE);

        done = (TextView) view.findViewById(R.id.tvTabletLogsMenuDone);
        done.setVisibility(View.VISIBLE);
        // The add view's arguments must be set before this runs, because both flags are read from
        // them. A missing key reads as false, which leads to the direct Save path.
        if(!workoutAddView.getArguments().getBoolean("duplicateMode") && workoutAddView.getArguments().getBoolean("editMode")) {
            done.setText(R.string.Edit);
            done.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    done.setText(R.string.Save);
                    workoutAddView.enableEditing();
                    // The listener is swapped after the first tap, so the second tap saves and
                    // dismisses instead of enabling editing again.
                    done.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            workoutAddView.performSaveClick();
                            dismiss();
                        }
                    });
                }
            });
        } else {
            done.setText(R.string.Save);
            done.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    workoutAddView.performSaveClick();
                    dismiss();
                }
            });
        }
        done.setTextColor(styleHelper.getOrangeColor());
        if(styleHelper.isDarkTheme()) {
            LinearLayout llLogViewWindow = (LinearLayout) view.findViewById(R.id.llLogsDIalogMain);
            RelativeLayout rlLogViewWindow = (RelativeLayout) view.findViewById(R.id.rlTabletLogsBar);
            rlLogViewWindow.setBackgroundColor(styleHelper.getNavBarsColor());
            llLogViewWindow.setBackgroundColor(styleHelper.getMainBackgroundColor());
        }
        return view;
    }

    @Override
    public void onDestroy() {
        Logging.debug("TEST", "Destroying WorkoutAddDialog and calling refresh");
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.gravity = Gravity.TOP;

        // Width is 31% of the screen width and height is 80% of the screen height, each scaled by
        // a ScreenUtils factor. On a 1000 x 2000 px screen with both factors at 1, that gives 310
        // x 1600 px, truncated to int.
        float width = (float) (getActivity().getResources().getDisplayMetrics().widthPixels * 0.31 * ScreenUtils.getScreenModificator(mainActivity));
        float height = (float) (getActivity().getResources().getDisplayMetrics().heightPixels * 0.8 * ScreenUtils.getHeightModificator(mainActivity));

        params.height =(int) height;
        params.width = (int) width;

        params.x = ((int)x) - 5000;
        params.y = ((int)y) - 5000;

        getDialog().getWindow().setAttributes(params);
        // Runs here because the child container exists only once the view is inflated. A dialog
        // rebuilt from its saved state gets its add view back from the child fragment manager.
        if (savedInstanceState == null) {
            loadLogView();
        }
    }



    /**
     * Replaces the container content with the add view and records the change on the back stack.
     * commitAllowingStateLoss avoids the exception that commit throws after state is saved, but
     * the change is lost if the activity is then recreated.
     */
    public void loadLogView() {
        FragmentTransaction t = getChildFragmentManager().beginTransaction();
        t.addToBackStack(null);
        t.replace(R.id.flLogViewContainer, workoutAddView);
        t.commitAllowingStateLoss();
    }

}

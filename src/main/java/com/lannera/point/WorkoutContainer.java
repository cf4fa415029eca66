package com.lannera.point;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

/**
 * Page 1 of the main pager (Workouts tab): the frame that MainActivity.pushFragments fills.
 * Once the frame exists the tab's root screen is pushed, so the tab's stack is never empty.
 */
public class WorkoutContainer extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout frameLayout = new FrameLayout(inflater.getContext());
        frameLayout.setId(R.id.flWorkoutContainer);
        return frameLayout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((MainActivity) getActivity()).pushFragments("1", new Workouts(),
                false, true, "WorkoutsFragment", "");
    }
}

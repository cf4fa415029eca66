package com.lannera.point;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

/**
 * Page 3 of the main pager (Body stats tab): the frame that MainActivity.pushFragments fills.
 * Once the frame exists the tab's root screen is pushed, so the tab's stack is never empty.
 */
public class BodyTrackerContainer extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout frameLayout = new FrameLayout(inflater.getContext());
        frameLayout.setId(R.id.flBodyTrackerContainer);
        return frameLayout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((MainActivity) getActivity()).pushFragments("3", new BodyTracker(),
                false, true, "BodyTrackerMain", getString(R.string.BodyStats));
    }
}

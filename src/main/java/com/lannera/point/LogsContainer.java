package com.lannera.point;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

/**
 * Page 2 of the main pager (Logs tab): the frame that MainActivity.pushFragments fills.
 * Once the frame exists the tab's root screen is pushed, so the tab's stack is never empty.
 */
public class LogsContainer extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout frameLayout = new FrameLayout(inflater.getContext());
        frameLayout.setId(R.id.flLogsContainer);
        return frameLayout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((MainActivity) getActivity()).pushFragments("2", new Logs(),
                false, true, "LogsFragment", getString(R.string.LOGS));
    }
}

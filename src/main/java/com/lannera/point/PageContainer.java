package com.lannera.point;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

/**
 * A page of the main pager: the frame of one tab that MainActivity.pushFragments fills. Once the
 * frame exists the tab's root screen is pushed, so the tab's stack is never empty.
 */
public abstract class PageContainer extends Fragment {

    private final int frameId;

    PageContainer(int frameId) {
        this.frameId = frameId;
    }

    /** Pushes the tab's root screen. */
    abstract void pushRoot(MainActivity mainActivity);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout frameLayout = new FrameLayout(inflater.getContext());
        frameLayout.setId(frameId);
        return frameLayout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        pushRoot((MainActivity) getActivity());
    }
}

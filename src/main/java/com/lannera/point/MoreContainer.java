package com.lannera.point;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.lannera.point.util.ScreenUtils;

/**
 * Page 4 of the main pager (More tab): the frame that MainActivity.pushFragments fills. On
 * tablets a second frame beside it takes Extras and their details. Once the frame exists the
 * tab's root screen is pushed, so the tab's stack is never empty.
 */
public class MoreContainer extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout linearLayout = new LinearLayout(inflater.getContext());

        FrameLayout moreFrameLayout = new FrameLayout(inflater.getContext());
        moreFrameLayout.setId(R.id.flMoreContainer);
        linearLayout.addView(moreFrameLayout, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.MATCH_PARENT, 1));

        if (ScreenUtils.isTablet(getActivity())) {
            FrameLayout extrasFrameLayout = new FrameLayout(inflater.getContext());
            extrasFrameLayout.setId(R.id.flExtrasDetailContainer);
            linearLayout.addView(extrasFrameLayout, new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }
        return linearLayout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((MainActivity) getActivity()).pushFragments("4", new MoreFragment(),
                false, true, "More", getString(R.string.more));
    }
}

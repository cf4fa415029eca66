/*
 * Lays out the More tab page: the tab's own frame from PageContainer fills a horizontal row, and
 * on tablets a second frame of equal weight sits beside it, so the two split the width in half.
 */
package com.lannera.point;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.lannera.point.util.ScreenUtils;

/**
 * Page 4 of the main pager (More tab). On tablets a second frame beside it takes Extras and their
 * details.
 */
public class MoreContainer extends PageContainer {

    public MoreContainer() {
        super(R.id.flMoreContainer);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout linearLayout = new LinearLayout(inflater.getContext());
        // Width 0 with weight 1 lets the weights alone share the row; a LinearLayout is horizontal
        // by default.
        linearLayout.addView(super.onCreateView(inflater, linearLayout, savedInstanceState),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));

        if (ScreenUtils.isTablet(getActivity())) {
            FrameLayout extrasFrameLayout = new FrameLayout(inflater.getContext());
            // The id is set before the view is returned, so the Extras screens can be placed into
            // this frame by id.
            extrasFrameLayout.setId(R.id.flExtrasDetailContainer);
            linearLayout.addView(extrasFrameLayout, new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }
        return linearLayout;
    }

    @Override
    void pushRoot(MainActivity mainActivity) {
        mainActivity.pushFragments("4", new MoreFragment(), false, true, "More", getString(R.string.more));
    }
}

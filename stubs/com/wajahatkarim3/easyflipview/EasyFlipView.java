// Stand-in for EasyFlipView: a FrameLayout whose two children are the front (first, shown at start) and the back side.
package com.wajahatkarim3.easyflipview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class EasyFlipView extends FrameLayout {

    private boolean backSideShown;

    public EasyFlipView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        showSide();
    }

    public void flipTheView() {
        backSideShown = !backSideShown;
        showSide();
    }

    private void showSide() {
        getChildAt(0).setVisibility(backSideShown ? INVISIBLE : VISIBLE);
        getChildAt(1).setVisibility(backSideShown ? VISIBLE : INVISIBLE);
    }
}

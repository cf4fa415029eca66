package com.lannera.point.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import com.lannera.point.MainActivity;

/**
 * The pager of the phone log screen. A swipe that starts inside the neutral band (the log's own
 * reps/time pager) is left to that inner pager instead of turning the page.
 */
public class SmoothLogPager extends ViewPager {

    private MainActivity mainActivity;
    private float neutralTop;
    private float neutralBottom;

    public SmoothLogPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setContext(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    public void setNeutralY(float top, float bottom) {
        neutralTop = top;
        neutralBottom = bottom;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The current log page measures its inner pager and passes the band back through setNeutralY.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && mainActivity != null && mainActivity.getLogPager() != null) {
            mainActivity.getLogPager().getIsNeutralZone(ev.getY());
        }
        if (ev.getY() > neutralTop && ev.getY() < neutralBottom) {
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }
}

// Stand-in for ExpandableFab's ExpandableFabLayout: holds the ExpandableFab in its bottom end corner and, while open,
// its FabOptions stacked above it. The ExpandableFab is its first child.
package com.nambimobile.widgets.efab;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class ExpandableFabLayout extends FrameLayout {

    private boolean open;

    public ExpandableFabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isOpen() {
        return open;
    }

    public void close() {
        setOpen(false);
    }

    /**
     * Here the options appear or vanish at once, while the library's layout animates them open and
     * closed.
     */
    void setOpen(boolean open) {
        this.open = open;
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof FabOption) {
                getChildAt(i).setVisibility(open ? VISIBLE : GONE);
            }
        }
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (child instanceof FabOption) {
            child.setVisibility(open ? VISIBLE : GONE);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int end = right - left - getPaddingRight();
        int y = bottom - top - getPaddingBottom();
        int fabWidth = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            // options are centred on the main button
            int childEnd = child instanceof FabOption ? end - (fabWidth - ((FabOption) child).getFabWidth()) / 2 : end;
            child.layout(childEnd - child.getMeasuredWidth(), y - child.getMeasuredHeight(), childEnd, y);
            y -= child.getMeasuredHeight();
            if (child instanceof ExpandableFab) {
                fabWidth = child.getMeasuredWidth();
            }
        }
    }
}

// Stand-in for ExpandableFab's FabOption: a small button with its Label (text from android:contentDescription);
// a click closes the ExpandableFabLayout.
package com.nambimobile.widgets.efab;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class FabOption extends LinearLayout {

    private final Label label;
    private final FloatingActionButton fab;

    public FabOption(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        label = new Label(context);
        label.setText(getContentDescription());
        fab = new FloatingActionButton(context);
        fab.setSize(FloatingActionButton.SIZE_MINI);
        // the whole option takes the click
        fab.setClickable(false);
        fab.setFocusable(false);
        addView(label);
        addView(fab);
    }

    public void setFabOptionIcon(Drawable icon) {
        fab.setImageDrawable(icon);
    }

    public void setFabOptionColor(int color) {
        fab.setBackgroundTintList(ColorStateList.valueOf(color));
    }

    public Label getLabel() {
        return label;
    }

    int getFabWidth() {
        return fab.getMeasuredWidth();
    }

    @Override
    public void setOnClickListener(final OnClickListener listener) {
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ExpandableFabLayout) getParent()).close();
                listener.onClick(view);
            }
        });
    }
}

// Stand-in for ExpandableFab's ExpandableFab: the main button; a click opens or closes its ExpandableFabLayout.
package com.nambimobile.widgets.efab;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class ExpandableFab extends FloatingActionButton {

    public ExpandableFab(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(null);
    }

    public void setEfabIcon(Drawable icon) {
        setImageDrawable(icon);
    }

    @Override
    public void setOnClickListener(final OnClickListener listener) {
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ExpandableFabLayout layout = (ExpandableFabLayout) getParent();
                layout.setOpen(!layout.isOpen());
                if (listener != null) {
                    listener.onClick(view);
                }
            }
        });
    }
}

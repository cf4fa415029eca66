// Stand-in for ExpandableFab's Label: the text shown beside a FabOption.
package com.nambimobile.widgets.efab;

import android.content.Context;
import android.widget.TextView;

public class Label extends TextView {

    Label(Context context) {
        super(context);
        int padding = Math.round(8 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding / 2, padding, padding / 2);
    }

    public void setLabelBackgroundColor(int color) {
        setBackgroundColor(color);
    }

    public void setLabelTextColor(int color) {
        setTextColor(color);
    }
}

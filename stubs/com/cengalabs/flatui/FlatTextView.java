// Stand-in for FlatUI's com.cengalabs.flatui.FlatTextView (the served FlatUI keeps its views in another package).
package com.cengalabs.flatui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class FlatTextView extends TextView {

    public FlatTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

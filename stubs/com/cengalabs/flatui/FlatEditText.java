// Stand-in for FlatUI's com.cengalabs.flatui.FlatEditText (the served FlatUI keeps its views in another package).
package com.cengalabs.flatui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class FlatEditText extends EditText {

    public FlatEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

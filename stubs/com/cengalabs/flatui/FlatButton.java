// Stand-in for FlatUI's com.cengalabs.flatui.FlatButton (the served FlatUI keeps its views in another package).
package com.cengalabs.flatui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class FlatButton extends Button {

    public FlatButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

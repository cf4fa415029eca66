// Stand-in for FancyCoverFlow's FancyCoverFlow: a Gallery that shows the covers of its adapter.
package at.technikum.mti.fancycoverflow;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

public class FancyCoverFlow extends Gallery {

    public FancyCoverFlow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

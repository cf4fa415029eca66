// Stand-in for material-calendarview 2.x's DayViewFacade (not served here): collects the spans for a day's label and its selection drawable.
package com.prolificinteractive.materialcalendarview;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public class DayViewFacade {

    final ArrayList<Object> spans = new ArrayList<>();
    Drawable selectionDrawable;

    public void addSpan(Object span) {
        spans.add(span);
    }

    public void setSelectionDrawable(Drawable drawable) {
        selectionDrawable = drawable;
    }
}

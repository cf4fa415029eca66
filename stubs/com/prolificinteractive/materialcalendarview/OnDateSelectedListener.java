// Stand-in for material-calendarview 2.x's OnDateSelectedListener (not served here): told when the user selects a day.
package com.prolificinteractive.materialcalendarview;

public interface OnDateSelectedListener {

    void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected);
}

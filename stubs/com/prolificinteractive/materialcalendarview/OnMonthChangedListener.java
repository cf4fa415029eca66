// Stand-in for material-calendarview 2.x's OnMonthChangedListener (not served here): told when the calendar shows another month.
package com.prolificinteractive.materialcalendarview;

public interface OnMonthChangedListener {

    void onMonthChanged(MaterialCalendarView widget, CalendarDay date);
}

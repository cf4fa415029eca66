// Stand-in for material-calendarview 2.x's CalendarDay (not served here): one calendar date, compared by value.
package com.prolificinteractive.materialcalendarview;

import org.threeten.bp.LocalDate;

public final class CalendarDay {

    private final LocalDate date;

    /**
     * Outside this package, only today() can create a day in this stub, whereas
     * material-calendarview 2.x also offers public CalendarDay.from(...) factories.
     */
    CalendarDay(LocalDate date) {
        this.date = date;
    }

    public static CalendarDay today() {
        return new CalendarDay(LocalDate.now());
    }

    public LocalDate getDate() {
        return date;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CalendarDay && date.equals(((CalendarDay) o).date);
    }

    @Override
    public int hashCode() {
        return date.hashCode();
    }

    @Override
    public String toString() {
        return "CalendarDay{" + date + "}";
    }
}

package com.lannera.point.loginscreen.model;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * A birthday picked in the date dialog. The month runs from 1 to 12.
 */
public class BirthdayModel {

    private final int year;
    private final int month;
    private final int day;

    public BirthdayModel(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    public String getYear() {
        return String.valueOf(year);
    }

    public String getMonth() {
        return String.valueOf(month);
    }

    public String getDay() {
        return String.valueOf(day);
    }

    /**
     * The stored form, e.g. "1990-04-07".
     */
    public String getBirthday() {
        return String.format(Locale.ENGLISH, "%04d-%02d-%02d", year, month, day);
    }

    /**
     * The date in the user's locale, for the birthday button.
     */
    public String getFormattedBirthday() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month - 1, day);
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(calendar.getTime());
    }
}

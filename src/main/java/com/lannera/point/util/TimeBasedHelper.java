package com.lannera.point.util;

import android.content.Context;

import com.lannera.point.R;

/**
 * A time-based workout exercise stores its break timer and its exercise timer in one number:
 * "<break ms>4444<exercise s>", e.g. 31000444460 is a 31000 ms break and a 60 s exercise.
 */
public class TimeBasedHelper {

    private static final String SEPARATOR = "4444";

    public static String getLastBreakTimer(String combined) {
        return combined.substring(0, combined.indexOf(SEPARATOR));
    }

    public static String getExerciseTimer(String combined) {
        return combined.substring(combined.indexOf(SEPARATOR) + SEPARATOR.length());
    }

    /**
     * Replaces one part of the stored value. With isBreakTimer the break part becomes value and a
     * stored exercise part is kept; otherwise the exercise part becomes value and the break part
     * is the stored one, or time when nothing combined is stored yet.
     */
    public static String getCombinedBreakTimer(String stored, long time, String value, boolean isBreakTimer) {
        boolean combined = stored.contains(SEPARATOR);
        if (isBreakTimer) {
            return combined ? value + SEPARATOR + getExerciseTimer(stored) : value;
        }
        return (combined ? getLastBreakTimer(stored) : String.valueOf(time)) + SEPARATOR + value;
    }

    /**
     * "m:ss", e.g. 75000 gives "1:15".
     */
    public static String formatTime(long millis) {
        long seconds = millis / 1000;
        return seconds / 60 + (seconds % 60 < 10 ? ":0" : ":") + seconds % 60;
    }

    /**
     * e.g. "1 min 15 s"; whole minutes drop the seconds and short times the minutes.
     */
    public static String formatTimeWithMinutes(Context context, long millis) {
        long seconds = millis / 1000;
        String minutes = seconds / 60 + " " + context.getString(R.string.Min);
        String rest = seconds % 60 + " " + context.getString(R.string.SecondsShort);
        if (seconds < 60) {
            return rest;
        }
        return seconds % 60 == 0 ? minutes : minutes + " " + rest;
    }
}

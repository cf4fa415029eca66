/*
 * Runs a single app-wide countdown held in static fields and reports it to registered
 * TimerDelegate objects. launch stores the context and starts an Android CountDownTimer that ticks
 * every 500 ms. Each tick records the remaining milliseconds, and every second tick sends the text
 * from getFormattedTime to each delegate. Both stop() and the end of the countdown clear the
 * running flag and call onTimerStop on each delegate. getFormattedTime picks its units by the size
 * of the remaining time and drops zero parts.
 */
package com.lannera.point.body;

import android.content.Context;
import android.os.CountDownTimer;

import com.lannera.point.MainActivity;
import com.lannera.point.R;
import com.lannera.point.Timer;
import com.lannera.point.util.Logging;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class BodyTimer {
    /**
     * The only instance; the static methods reach the delegates list through it.
     */
    private final static BodyTimer timer = new BodyTimer();
    private static long thisFinalTime;
    private static String title;
    private static Context ctx;
    private static String initialTitle;
    private static long currentTime;
    private static CountDownTimer countDown;
    private static CountDownTimer cd;
    private static String countDownTime;
    /**
     * Toggles between 1 and 0 on each tick, so delegates are notified on every other 500 ms tick,
     * about once a second; onFinish resets it to 1.
     */
    private static int update = 1;
    private static boolean isRunning;
    private List<TimerDelegate> delegates;

    public static BodyTimer getTimer() {
        return BodyTimer.timer;
    }

    public static void setTitle(final String title) {
        BodyTimer.title = title;
    }

    /**
     * Creates the list on first use; nothing checks for duplicates, so a delegate added twice
     * receives every update twice.
     */
    public static void setDelegate(final TimerDelegate timerDelegate) {
        final BodyTimer timer = getTimer();
        if (timer != null) {
            if (timer.delegates == null) {
                timer.delegates = new ArrayList<>();
            }
            timer.delegates.add(timerDelegate);
        }
    }

    public static void removeDelegate(final Timer.TimerDelegate timerDelegate) {
        final BodyTimer timer = getTimer();
        if (timer != null && timer.delegates != null && !timer.delegates.isEmpty()) {
            timer.delegates.remove(timerDelegate);
        }
    }

    public static String getTime() {
        return countDownTime;
    }

    /**
     * Returns null until the first tick, since countDownTime is set only in onTick; ctx must
     * already be set by launch.
     */
    public static String getFormattedTime() {
        if (getTime() == null) {
            return null;
        }
        String time = "";
        // For example, 9 days 5 hours left gives 9/7 = 1 week, 9%7 = 2 days and 221%24 = 5 hours,
        // each with its short unit string; zero days or hours are left out, but weeks always
        // appear.
        if (TimeUnit.MILLISECONDS.toDays(getTimeLeft()) >= 7) {
            String weeks, days, hours;
            weeks = TimeUnit.MILLISECONDS.toDays(getTimeLeft()) / TimeUnit.DAYS.toDays(7) + ctx.getString(R.string.WeekShort) + " ";
            days = TimeUnit.MILLISECONDS.toDays(getTimeLeft()) % TimeUnit.DAYS.toDays(7) + "";
            if (days.equals("0")) {
                days = "";
            } else {
                days += ctx.getString(R.string.DayShort) + " ";
            }
            hours = TimeUnit.MILLISECONDS.toHours(getTimeLeft()) % TimeUnit.DAYS.toHours(1) + "";
            if (hours.equals("0")) {
                hours = "";
            } else {
                hours += ctx.getString(R.string.hours_short);
            }
            time = weeks + days + hours;

        } else if (TimeUnit.MILLISECONDS.toDays(getTimeLeft()) < 7 && TimeUnit.MILLISECONDS.toDays(getTimeLeft()) >= 1) {
            String days, hours, minutes;
            days = TimeUnit.MILLISECONDS.toDays(getTimeLeft()) % TimeUnit.DAYS.toDays(7) + ctx.getString(R.string.DayShort) + " ";
            hours = TimeUnit.MILLISECONDS.toHours(getTimeLeft()) % TimeUnit.DAYS.toHours(1) + "";
            if (hours.equals("0")) {
                hours = "";
            } else {
                hours += ctx.getString(R.string.hours_short) + " ";
            }
            minutes = TimeUnit.MILLISECONDS.toMinutes(getTimeLeft()) % TimeUnit.HOURS.toMinutes(1) + "";
            if (minutes.equals("0")) {
                minutes = "";
            } else {
                minutes += ctx.getString(R.string.Min);
            }
            time = days + hours + minutes;
        } else if (TimeUnit.MILLISECONDS.toDays(getTimeLeft()) < 1) {
            String hours, minutes, seconds;
            hours = TimeUnit.MILLISECONDS.toHours(getTimeLeft()) % TimeUnit.DAYS.toMinutes(1) + "";
            if (hours.equals("0")) {
                hours = "";
            } else {
                hours += ctx.getString(R.string.hours_short) + " ";
            }
            minutes = TimeUnit.MILLISECONDS.toMinutes(getTimeLeft()) % TimeUnit.HOURS.toMinutes(1) + "";
            if (minutes.equals("0")) {
                minutes = "";
            } else {
                minutes += ctx.getString(R.string.Min) + " ";
            }
            seconds = TimeUnit.MILLISECONDS.toSeconds(getTimeLeft()) % TimeUnit.MINUTES.toSeconds(1) + "";
            if (seconds.equals("0")) {
                seconds = "";
            } else {
                seconds += ctx.getString(R.string.SecondsShort);
            }
            time = hours + minutes + seconds;
        }
        Logging.debug("BODYGEN_TIMER", time);
        return time;
    }

    /**
     * Each delegate receives getFormattedTime(), built from currentTime, rather than the seconds
     * string passed in.
     */
    private static void updateNotification(final String time) {
        if (BodyTimer.getTimer() != null && BodyTimer.getTimer().delegates != null && !BodyTimer.getTimer().delegates.isEmpty()) {
            for (final TimerDelegate delegate : BodyTimer.getTimer().delegates) {
                delegate.onTimerUpdate(BodyTimer.getFormattedTime());
            }
        }
    }

    public static long getTimeLeft() {
        return currentTime;
    }

    public static void launch(final long finalTime, final Context ctx) {
        Logging.debug("TEST", "Launching BodyTimer");
        BodyTimer.thisFinalTime = finalTime;
        BodyTimer.isRunning = true;
        BodyTimer.ctx = ctx;
        // The 500 ms interval gives two ticks per second, which the update toggle halves for
        // delegates.
        countDown = new CountDownTimer(thisFinalTime, 500) {
            @Override
            public void onTick(final long millisUntilFinished) {
                // Below one second, the tick ends the run itself: it calls onFinish to notify
                // delegates and then cancels, so the last partial second is never reported.
                if (millisUntilFinished < 1000) {
                    onFinish();
                    this.cancel();
                    return;
                }
                // For example, 59400 ms left stores 59400 here and "59" as the seconds string.
                currentTime = millisUntilFinished;
                countDownTime = millisUntilFinished / 1000 + "";
                // Ticks come every 500 ms; delegates are notified on every second tick
                if (update == 1) {
                    update = 0;
                } else {
                    if (millisUntilFinished >= 1000) {
                        updateNotification(countDownTime);
                    }
                    update = 1;
                }
            }

            @Override
            public void onFinish() {
                BodyTimer.update = 1;
                BodyTimer.isRunning = false;
                BodyTimer.onTimerStop(BodyTimer.getTimer());
            }
        }.start();
        cd = countDown;
    }

    /**
     * Cancels the countdown if one exists and resets the title when the context is a MainActivity.
     * Delegates are notified even if no countdown was running.
     */
    public static void stop() {
        if (countDown != null) {
            countDown.cancel();
        }
        if (BodyTimer.ctx instanceof MainActivity) {
            ((MainActivity) BodyTimer.ctx).setCurrentTitle();
        }
        BodyTimer.isRunning = false;
        BodyTimer.onTimerStop(BodyTimer.getTimer());
    }

    private static void onTimerStop(final BodyTimer timer) {
        if (timer != null && timer.delegates != null && !timer.delegates.isEmpty()) {
            for (final TimerDelegate delegate : timer.delegates) {
                delegate.onTimerStop();
            }
        }
    }

    public static boolean isRunning() {
        return BodyTimer.isRunning;
    }

    private void setIsRunning(final boolean isRunning) {
        BodyTimer.isRunning = isRunning;
    }

    /**
     * onTimerUpdate receives the formatted remaining time; onTimerStop runs from stop() and when
     * the countdown ends.
     */
    public interface TimerDelegate {
        void onTimerUpdate(final String p0);

        void onTimerStop();
    }
}

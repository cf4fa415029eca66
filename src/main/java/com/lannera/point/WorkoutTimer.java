/*
 * Runs one stopwatch for a workout, kept in static fields; the single instance holds only the
 * delegate list. launch records the start time, takes the wake lock and starts a CountDownTimer
 * that ticks every second for up to four hours. Each tick formats elapsed time plus an offset as
 * HH:MM:SS and pushes it to every delegate. stop cancels the countdown, releases the wake lock,
 * records the stop time and notifies delegates. When the countdown runs out, only isRunning and
 * the delegates are updated.
 */
package com.lannera.point;

import android.content.Context;
import android.os.CountDownTimer;

import com.lannera.point.util.Preferences;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class WorkoutTimer {

    /**
     * Created on the first setDelegate call. A delegate added twice receives each callback twice.
     */
    private List<WorkoutTimerDelegate> delegates;
    private static Context ctx;
    private static MainActivity mainActivity;
    private static String countDownTime;
    private static String title;
    private static String initialTitle;
    private static boolean isRunning;
    private static String currentTimeString;
    private static long currentTime;
    private static CountDownTimer countDown;
    private static int startTime;

    private static long workoutStartTime;
    /**
     * Stays 0 until stop is first called.
     */
    private static long workoutStopTime = 0;

    private static long thisFinalTime;

    static long timeInMilliseconds = 0L;
    static long timeSwapBuff = 0L;
    private static long updatedTime;
    static long timerOutputTime = 0L;
    private static CountDownTimer cd;

    private static final WorkoutTimer timer = new WorkoutTimer();

    public static WorkoutTimer getTimer(){
        return timer;
    }

    public static void setTitle(String s){
        title = s;
    }
    public static void setDelegate(WorkoutTimerDelegate d){
        WorkoutTimer instance = WorkoutTimer.getTimer();
        if(instance != null){
            if(instance.delegates == null){
                instance.delegates = new ArrayList<>();
            }
            instance.delegates.add(d);
        }
    }
    /**
     * ArrayList.remove drops only the first matching occurrence.
     */
    public static void removeDelegate(WorkoutTimerDelegate d){
        WorkoutTimer instance = WorkoutTimer.getTimer();
        if(instance != null){
            if(instance.delegates != null && !instance.delegates.isEmpty()) {
                instance.delegates.remove(d);
            }
        }
    }

    public static String getTime(){
        return countDownTime;
    }

    public static long getWorkoutStartTime(){ return workoutStartTime;}

    public static long getWorkoutStopTime(){return workoutStopTime;}

    /**
     * Only meaningful after stop. Before any stop it equals 0 minus the start time.
     */
    public static long getWorkoutSummaryTime(){return getWorkoutStopTime() - getWorkoutStartTime();}

    private static void updateNotification(String s) {
        WorkoutTimer instance = WorkoutTimer.getTimer();


        if(instance != null) {
            if(instance.delegates != null && !instance.delegates.isEmpty()) {
                // A delegate must not add or remove delegates inside this callback, because the
                // for-each over an ArrayList would throw ConcurrentModificationException.
                for (WorkoutTimerDelegate d : instance.delegates) {
                    d.onWorkoutTimerUpdate(s);
                }
            }
        }
    }

    public static String getCurrentTimeString() {
        return currentTimeString;
    }

    public static long getTimeLeft(){
        return currentTime;
    }

    public static int getCurrentSeconds(){
        // Elapsed seconds as of the last tick, offset included. It is 0 before the first tick.
        return (int)(timerOutputTime / 1000);
    }

    /**
     * offset is added to every tick's elapsed time. For example, an offset of 90000 shows 00:01:30
     * on the first tick.
     */
    public static void launch(final long finalTime, Context c, final long offset){
        thisFinalTime = finalTime;
        isRunning = true;
        ctx = c;
        MainActivity.aquireWakeLock();

        workoutStartTime = new Date().getTime();
        Preferences.putLong("CURRENT_LOG_TIMER_OFFSET", workoutStartTime);



        // Four hours in milliseconds (14,400,000), the longest the stopwatch counts before
        // onFinish fires.
        startTime= 4*60*60*1000;
        updatedTime = -1;
        countDown = new CountDownTimer(startTime,1000){
            public void onTick(long millisUntilFinished) {
                // Elapsed time is derived from the time remaining. For example, 14,395,000 ms left
                // gives 5,000 ms elapsed.
                timeInMilliseconds = startTime - millisUntilFinished;
                timerOutputTime = timeInMilliseconds - timeSwapBuff + offset;
                // Hours are not wrapped, while minutes and seconds are taken modulo 60. For
                // example, 3,725,000 ms formats as 01:02:05.
                String ms = String.format("%02d:%02d:%02d"
                        , TimeUnit.MILLISECONDS.toHours(timerOutputTime)
                        , TimeUnit.MILLISECONDS.toMinutes(timerOutputTime) % TimeUnit.HOURS.toMinutes(1)
                        , TimeUnit.MILLISECONDS.toSeconds(timerOutputTime) % TimeUnit.MINUTES.toSeconds(1));
                updatedTime = updatedTime + 1000;
                currentTimeString = ms;
                updateNotification(ms);
            }

            public void onFinish() {
                isRunning = false;
                onWorkoutTimerStop(WorkoutTimer.getTimer());
            }
        };countDown.start();
    }

    public static void resetTimer(){
        updatedTime = 0;
}

    public static void stop(){
        // Null only if launch has never run.
        if(countDown != null){
            countDown.cancel();
        }
        MainActivity.releaseWakeLock();

        isRunning = false;
        WorkoutTimer thisTimer = WorkoutTimer.getTimer();

        workoutStopTime = new Date().getTime();

        onWorkoutTimerStop(thisTimer);
    }

    /**
     * Shared by stop and by onFinish, so delegates get the same callback whether the timer is
     * stopped or runs out.
     */
    private static void onWorkoutTimerStop(WorkoutTimer thisTimer){
        if(thisTimer != null){
            if(thisTimer.delegates != null && !thisTimer.delegates.isEmpty()) {
                for (WorkoutTimerDelegate d : thisTimer.delegates) {
                    d.onWorkoutTimerStop();
                }
            }
        }
    }

    public static boolean isRunning(){
        return isRunning;
    }

    private void setIsRunning(boolean isRunning){
        WorkoutTimer.isRunning = isRunning;
    }

    public interface WorkoutTimerDelegate {
        void onWorkoutTimerStop();
        void onWorkoutTimerUpdate(String s);
    }
}

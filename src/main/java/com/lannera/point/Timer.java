/*
 * Runs one app-wide countdown through static state: launch() starts an Android CountDownTimer
 * ticking every 500 ms, stores the remaining milliseconds and seconds, and on every second tick
 * pushes an mm:ss string to registered TimerDelegate listeners. When less than a second remains or
 * the countdown ends, onFinish plays the default notification sound, vibrates, posts a
 * high-priority notification and tells delegates the timer stopped; stop() cancels with no alert.
 * Delegates live on the single Timer instance returned by getTimer(), while all other state is
 * static and shared by every caller. The Context given to launch must be an Activity, because
 * onFinish casts it.
 */
package com.lannera.point;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Vibrator;

import com.lannera.point.util.Logging;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class Timer extends BaseFragment {
    private static Context ctx;
    private static long thisFinalTime;
    private static CountDownTimer cd;
    private static String countDownTime;
    /**
     * Fixed id, so each finished timer replaces the previous finish notification instead of adding
     * a new one.
     */
    static int notification_id = 1232;
    private static boolean isRunning = false;
    private static MainActivity mainActivity;
    private static long currentTime;
    private static String title;
    private static String initialTitle;
    private static final Timer timer = new Timer();
    private static CountDownTimer countDown;

    /**
     * Created lazily by setDelegate. A delegate added twice is called twice, and removeDelegate
     * drops only one occurrence.
     */
    private List<TimerDelegate> delegates;

    public Timer() {
        mainActivity = (MainActivity) getActivity();
    }

    public static Timer getTimer() {
        return timer;
    }

    public static void setTitle(String title) {
        Timer.title = title;
    }

    public static void setDelegate(TimerDelegate delegate) {

        Timer timer = getTimer();
        if (timer != null) {
            if (timer.delegates == null) {
                timer.delegates = new ArrayList<TimerDelegate>();
            }

            timer.delegates.add(delegate);
        }
    }


    public static void removeDelegate(TimerDelegate delegate) {
        Timer timer = getTimer();
        if (timer != null && timer.delegates != null && !timer.delegates.isEmpty()) {
            timer.delegates.remove(delegate);
        }
    }

    public static String getTime() {
        return countDownTime;
    }

    /**
     * Formats currentTime, not countDownTime, which only serves as a null check before the first
     * tick. Minutes and seconds are each taken modulo 60: 125000 ms gives 2 min and 125 s % 60 =
     * 5, so 02:05; 3725000 ms also gives 02:05 because the hour is dropped.
     */
    public static String getFormattedTime() {

        if (countDownTime == null) return null;

        return String.format("%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(Timer.getTimeLeft()) % TimeUnit.HOURS.toMinutes(1),
                TimeUnit.MILLISECONDS.toSeconds(Timer.getTimeLeft()) % TimeUnit.MINUTES.toSeconds(1));
    }

    /**
     * Sends getFormattedTime() to every delegate, so all listeners see the same mm:ss text.
     */
    private static void updateNotification(String countDownTime) {

        if (getTimer() != null && getTimer().delegates != null && !getTimer().delegates.isEmpty()) {
            for (TimerDelegate delegate : getTimer().delegates)
                delegate.onTimerUpdate(getFormattedTime());
        }
    }

    public static long getTimeLeft() { return currentTime; }

    /**
     * Parity flag for ticks: starting at 1, the first tick only sets it to 0, and the second
     * notifies delegates and sets it back, so ticks 2, 4, 6 and so on reach them, about once a
     * second at 500 ms. onFinish resets it to 1 for the next launch.
     */
    private static int update = 1;

    /**
     * The currentTime parameter is the duration in milliseconds. It is kept in thisFinalTime, not
     * in the static currentTime field, which only ticks set.
     */
    public static void launch(long currentTime, final Context c) {
        thisFinalTime = currentTime;
        isRunning = true;
        ctx = c;
        countDown = new CountDownTimer(thisFinalTime, 500) {
            @Override
            public void onTick(long raw) {
                // With less than a second left, the countdown is ended early: delegates are told
                // it stopped, onFinish runs the alert, and the timer is cancelled so no further
                // ticks follow.
                if (raw < 1000) {
                    onTimerStop(Timer.getTimer());
                    onFinish();
                    this.cancel();

                    return;
                } else {
                    Timer.currentTime = raw;
                    long sec = raw / 1000;
                    countDownTime = sec + "";

                    // delegates are updated on every second tick
                    if (update == 1) {
                        update = 0;
                    } else {
                        if (raw >= 1000) {
                            updateNotification(countDownTime);
                        }
                        update = 1;
                    }

                    Logging.debug("TIMER", "timer onTick raw: " + raw);
                    Logging.debug("TIMER", "timer onTick: " + sec);

                }

            }

            public void onFinish() {
                update = 1;
                Logging.debug("WEAR_TIMER_TEST", "pause timer calls onFinish");

                // A zero-length launch skips sound, vibration and notification but still clears
                // isRunning and notifies delegates. c must be an Activity here, because it is cast
                // to one for setTitle.
                if (thisFinalTime != 0) {
                    Uri Murl = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    Ringtone r = RingtoneManager.getRingtone(c, Murl);
                    if (r != null)
                        r.play();

                    Vibrator v = (Vibrator) c.getSystemService(Context.VIBRATOR_SERVICE);
                    v.vibrate(600);

                    ((Activity) c).setTitle("0 " + ((Activity) c).getString(R.string.SecondsShort));

                    Intent notificationIntent = new Intent(ctx, MainActivity.class);
                    // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward instead of
                    // stacking a new one; FLAG_IMMUTABLE is required for PendingIntents on Android
                    // 12 and later.
                    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    PendingIntent pendingIntent = PendingIntent.getActivity(c, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);


                    Notification.Builder b = new Notification.Builder(ctx);
                    b.setSmallIcon(R.drawable.icon_notification)
                            .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000, 1000})
                            .setContentTitle(ctx.getResources().getString(R.string.timerFinished)).setDefaults(
                                    Notification.DEFAULT_ALL).setPriority(Notification.PRIORITY_HIGH).setLocalOnly(true)
                            .setContentIntent(pendingIntent);
                    NotificationChannel notificationChannel = null;
                    // From Android O onward notifications need a channel, so the builder is
                    // pointed at mychannel here and the channel is registered below. Once a
                    // channel exists, later calls with the same id do not change its importance or
                    // vibration settings.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        notificationChannel = NotificationChannelHelper.create("mychannel", "Fitness Point",
                                NotificationManager.IMPORTANCE_HIGH);
                        // Configure the notification channel.
                        notificationChannel.enableVibration(true);

                        notificationChannel.setDescription(ctx.getResources().getString(R.string.timerFinished));
                        notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                        b.setChannelId("mychannel");
                    }

                    NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        notificationManager.createNotificationChannel(notificationChannel);
                        notificationManager.createNotificationChannel(notificationChannel);
                    }
                    notificationManager.notify(notification_id, b.build());
                }

                // Cleared on both the alert path and the zero-length path; MainActivity then
                // restores its title when the context is one.
                isRunning = false;

                if (ctx instanceof MainActivity) {
                    ((MainActivity) ctx).setCurrentTitle();
                }

                onTimerStop(Timer.getTimer());
            }
        };
        cd = countDown;
        MainActivity.setCountDownTimer(countDown);
        countDown.start();
    }

    /**
     * Cancelling a CountDownTimer does not call onFinish, so stopping gives no sound or
     * notification; delegates are still told the timer stopped, even when nothing was launched.
     */
    public static void stop(){
        if (countDown != null){
            countDown.cancel();
        }

        if (ctx instanceof MainActivity) {
            ((MainActivity) ctx).setCurrentTitle();
        }
        isRunning = false;
        onTimerStop(Timer.getTimer());

    }

    private static void onTimerStop(Timer timer)  {
        if (timer != null && timer.delegates != null && !timer.delegates.isEmpty()) {
            for (TimerDelegate delegate : timer.delegates) {
                delegate.onTimerStop();
            }
        }
    }

    public static boolean isRunning() {
        return isRunning;
    }
    private void setIsRunning(boolean isRunning) {
        Timer.isRunning = isRunning;
    }

    public interface TimerDelegate {
        public void onTimerUpdate(String countDownTime);

        public void onTimerStop();
    }
}

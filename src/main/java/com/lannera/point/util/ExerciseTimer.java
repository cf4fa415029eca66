/*
 * Runs one app-wide exercise countdown through static state held around a single ExerciseTimer
 * instance, whose delegates list receives tick and stop callbacks. launch wraps a CountDownTimer
 * that ticks every 500 ms, stores the remaining milliseconds and pushes the mm:ss text to
 * delegates on every other tick. When the countdown ends, delegates are told to stop and a
 * TimerFinishTask runs. Unless the run came from the wearable, that task writes a cardio log row
 * through addLog, then sounds a tone, vibrates and posts a notification. setTimerParameters must
 * be called before a run ends, because addLog reads the exercise and workout fields it sets.
 */
package com.lannera.point.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import com.lannera.point.BaseFragment;
import com.lannera.point.DBAdapter;
import com.lannera.point.LogView;
import com.lannera.point.MainActivity;
import com.lannera.point.R;
import com.lannera.point.WorkoutTimer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class ExerciseTimer extends BaseFragment {
	public static ExerciseTimer getTimer() {
		return timer;
	}

	public static void setTitle(String title) {
		ExerciseTimer.title = title;
	}

	public static String getTime() {
		return countDownTime;
	}

	public static long getStartTime(){
		return thisFinalTime;
	}

	public static boolean isRunning(){
		return isRunning;
	}

	private void setIsRunning(boolean param){
		isRunning = param;
	}

	/**
	 * A non-null activity replaces the stored mainActivity that addLog later uses. The same
	 * delegate is never added twice. While a run is active, a LogView is attached only if its
	 * exercise id equals the id of the exercise being timed; any other delegate type is always
	 * attached.
	 */
	public static void setDelegate(TimerDelegate delegate, MainActivity act){
		if(act != null){
			mainActivity = act;
		}

		ExerciseTimer timer = getTimer();
		if(timer != null){
			if(timer.delegates == null){
				timer.delegates = new ArrayList<>();
			}
			if(isRunning()){
				// while running, only the log view of the timed exercise is attached
				if(delegate instanceof LogView){
					if(LogView.getWorkoutExerciseId() == workoutExerciseId) {
						if(!timer.delegates.contains(delegate)) {
							timer.delegates.add(delegate);
						}
					}
				} else {
					if(!timer.delegates.contains(delegate)) {
						timer.delegates.add(delegate);
					}
				}
			} else {
				if(!timer.delegates.contains(delegate)) {
					timer.delegates.add(delegate);
				}
			}
		}
	}

	/**
	 * True when the given id equals the exercise id last stored by setWorkoutId or
	 * setTimerParameters.
	 */
	public static boolean isDelegate(long param){
		if(workoutExerciseId == param){
			return true;
		} else {
			return false;
		}
	}

	public static void setWorkoutId(long workoutExerciseId){
		ExerciseTimer.workoutExerciseId = workoutExerciseId;
	}

	public static void removeDelegate(TimerDelegate delegate){
		ExerciseTimer timer = getTimer();
		if(timer != null && timer.delegates != null && !timer.delegates.isEmpty()) {
			timer.delegates.remove(delegate);
		}
	}

	/**
	 * Keeps every non-LogView delegate. Any exception, including a null delegates list before the
	 * first setDelegate, is swallowed, so the call quietly does nothing.
	 */
	public static void removeAllDelegates(){
		/* remove logview only */
		try {
			Iterator<TimerDelegate> iterator = timer.delegates.iterator();
			while (iterator.hasNext()) {
				if (iterator.next() instanceof LogView) {
					iterator.remove();
				}
			}
		} catch (Exception fail){}
	}

	/**
	 * Every delegate receives the mm:ss text from getFormattedTime; the time argument is not read.
	 */
	private static void updateNotification(String time){
		if(getTimer() != null && getTimer().delegates != null && !getTimer().delegates.isEmpty()){
			for(TimerDelegate delegate : getTimer().delegates){
				delegate.onExerciseTimerUpdate(getFormattedTime());
			}
		}
	}


	public static long getTimeLeft(){
		return currentTime;
	}

	public interface TimerDelegate {
		void onExerciseTimerUpdate(String formattedTime);
		void onExerciseTimerStop();
	}

	/**
	 * Returns null until the first tick has set countDownTime. Minutes and seconds are each taken
	 * modulo 60 of the remaining time, so 125000 ms gives "02:05".
	 */
	public static String getFormattedTime(){
		if(countDownTime == null){
			return null;
		}
		String formatted = String.format("%02d:%02d",
				TimeUnit.MILLISECONDS.toMinutes(getTimeLeft()) % TimeUnit.HOURS.toMinutes(1),
				TimeUnit.MILLISECONDS.toSeconds(getTimeLeft()) % TimeUnit.MINUTES.toSeconds(1));

		return formatted;
	}

	/**
	 * Adds one second to the requested length, so 30000 ms stores 31000.
	 */
	public static void setStartTime(long time){
		thisFinalTime = time + 1000;
	}

	/**
	 * A finaltime of 0 keeps the length already stored by setStartTime or an earlier run. The new
	 * timer is also handed to MainActivity.
	 */
	public static void launch(final long finaltime, final Context ctx){
		if(finaltime != 0) {
			thisFinalTime = finaltime;
		}
		isRunning = true;
		ExerciseTimer.ctx = ctx;
		if(ctx instanceof MainActivity){
			mainActivity = (MainActivity) ctx;
		}

		// The extra 50 ms is subtracted again when the displayed seconds are computed. The 500 ms
		// interval means two ticks per displayed second.
		countDown = new CountDownTimer(thisFinalTime + 50, 500) {
			public void onTick(long millisUntilFinished) {
				// Below one second the tick ends the run itself: delegates are told to stop, the
				// finish logic runs directly, and cancel stops further callbacks.
				if(millisUntilFinished < 1000) {
					onTimerStop(getTimer());
					onFinish();
					cancel();
				} else {
					currentTime = millisUntilFinished;						// this is the time in milliseconds
					millisUntilFinished = millisUntilFinished + 1000;

					// Example: 5450 ms left becomes 6450, and (6450 - 50) / 1000 gives "6".
					countDownTime = "" + ((millisUntilFinished - 50) / 1000);

					// delegates are updated on every second tick
					if(update == 1){
						update = 0;
					} else {
						if(millisUntilFinished >= 1000) {
							updateNotification(countDownTime);
						}
						update = 1;
					}

					Logging.debug("TEST", "timer updates: " + update);
					Logging.debug("TEST", "timer onTick raw: " + currentTime);
					Logging.debug("TEST", "timer onTick: " + ((millisUntilFinished - 50)) / 1000);
				}
			}

			// Clears isRunning before the background task starts, so delegates that check
			// isRunning() during the stop callbacks see the timer as stopped.
			public void onFinish() {
				update = 1;
				isRunning = false;
				if (ExerciseTimer.ctx instanceof MainActivity) {
					((MainActivity) ExerciseTimer.ctx).setCurrentTitle();
				}

				new TimerFinishTask(mainActivity).execute();
			}
		};
		cd = countDown;
		MainActivity.setCountDownTimer(cd);
		countDown.start();
	}

	/**
	 * Cancels without running TimerFinishTask, so a manual stop writes no log and posts no
	 * notification.
	 */
	public static void stop(){
		if(countDown != null) {
			countDown.cancel();
		}

		if (ctx instanceof MainActivity) {
			((MainActivity) ctx).setCurrentTitle();
		}

		onTimerStop(ExerciseTimer.getTimer());
		isRunning = false;
	}

	/**
	 * If a delegate changes the list during its callback, the resulting exception ends the loop
	 * and the remaining delegates are not called.
	 */
	private static void onTimerStop(ExerciseTimer timer){
		if(timer != null && timer.delegates != null && !timer.delegates.isEmpty()){
			try {
				for (TimerDelegate delegate : timer.delegates) {
					delegate.onExerciseTimerStop();
				}
			} catch (ConcurrentModificationException skip){ }
		}
	}

	private static long thisFinalTime;
	private static CountDownTimer countDown;
	private static CountDownTimer cd;
	private static MainActivity mainActivity;
	private static String countDownTime;
	private static String title;
	private static Context ctx = null;

	private static long currentTime;
	/**
	 * Lives on the static timer instance, so every static method shares one list.
	 */
	private List<TimerDelegate> delegates;
	static private SharedPreferences prefs;
	private static String dateForDB;
	private static String workoutName;
	private static String exerciseName;
	private static String notes;
	private static String muscleGroup;
	private static long updateId;
	private static long workoutId;
	private static DBAdapter myDBAdapter;
	private static boolean isSuperset;
	private static String exerciseUUID;
	private static long workoutExerciseId;
	private static boolean isRunning;
	private static final ExerciseTimer timer = new ExerciseTimer();
	static int notification_id = 1232;
	private static int update = 1;

	/**
	 * Stores the exercise context that addLog writes into the log row when the countdown finishes.
	 */
	public static void setTimerParameters(long workoutId, String workoutName, String dateForDB, String exerciseName,
										  String notes, String muscleGroup, boolean isSuperset, String exerciseUUID,
										  long workoutExerciseId, long updateId){
		ExerciseTimer.workoutId = workoutId;
		ExerciseTimer.workoutName = workoutName;
		ExerciseTimer.dateForDB = dateForDB;
		ExerciseTimer.exerciseName = exerciseName;
		ExerciseTimer.notes = notes;
		ExerciseTimer.muscleGroup = muscleGroup;
		ExerciseTimer.isSuperset = isSuperset;
		ExerciseTimer.exerciseUUID = exerciseUUID;
		ExerciseTimer.workoutExerciseId = workoutExerciseId;
		ExerciseTimer.updateId = updateId;
	}

	/**
	 * When set, the finish task skips addLog. It is cleared after each finish.
	 */
	private static boolean startedFromWear;

	public static void setStartedFromWear(boolean startedFromWear) {
		ExerciseTimer.startedFromWear = startedFromWear;
	}

	private static class TimerFinishTask extends AsyncTask {

		MainActivity main;

		public TimerFinishTask(MainActivity main){
			this.main = main;
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the background log write, so delegates stop before the
			// database is touched.
			onTimerStop(ExerciseTimer.getTimer());
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Object result) {
			// A zero length skips the tone, vibration and notification, but the stop callbacks
			// below still run.
			if (thisFinalTime != 0) {

				// notification
				Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				Ringtone toneRing = RingtoneManager.getRingtone(main, notification);
				if (toneRing != null) {
					toneRing.play();
				}
				Vibrator vib = (Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE);
				vib.vibrate(600);

				Intent notificationIntent = new Intent(ctx,
						MainActivity.class);
				notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);
				Notification.Builder notificationBuilder = new Notification.Builder(
						ctx);
				notificationBuilder
						.setSmallIcon(R.drawable.icon_notification)
						.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000, 1000})
						.setContentTitle(
								(ctx.getResources().getString(R.string.ExerciseTimer)))
						.setDefaults(
								Notification.DEFAULT_ALL)
						.setPriority(
								Notification.PRIORITY_HIGH)
						.setLocalOnly(true)
						.setContentIntent(
								PendingIntent.getActivity(
										ctx,
										0,
										notificationIntent,
										PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
				NotificationChannel mChannel = null;
				// On API 26 and later, a notification must carry a channel id. The channel itself
				// is created just before notify.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {      // android 8+
					String CHANNEL_ID = "mychannel";                  // The id of the channel.
					int importance = NotificationManager.IMPORTANCE_HIGH;
					mChannel = new NotificationChannel(CHANNEL_ID, "Fitness Point", importance);
					mChannel.enableVibration(true);
					mChannel.setDescription(ctx.getResources().getString(R.string.timerFinished));
					mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
					notificationBuilder.setChannelId(CHANNEL_ID);
				}

				NotificationManager mNotifyMgr = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
					mNotifyMgr.createNotificationChannel(mChannel);
				}
				mNotifyMgr.notify(notification_id, notificationBuilder.build());
			}

			// Delegates get a second stop callback after the notification has been posted.
			onTimerStop(ExerciseTimer.getTimer());
		}

		@Override
		protected Object doInBackground(Object[] params) {
			Logging.debug("TEST_WT", "ending timer on mobile, started from wear: " + startedFromWear);
			if(!startedFromWear) {
				addLog(main);
			}
			// Cleared on every finish, so a later phone-started run is logged again.
			startedFromWear = false;

			return null;
		}
	}

	/**
	 * Builds one cardio log row for the finished run. The recorded duration is the start length in
	 * whole seconds, for example 31000 ms becomes 31. The row date, calories and workout interval
	 * are derived before the insert.
	 */
	private static void addLog(MainActivity activity){
		myDBAdapter = new DBAdapter(activity);
		prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		long seconds_start = ExerciseTimer.getStartTime();

		String logUUID = UUID.randomUUID().toString().replaceAll("-", "");

		long seconds_start_lo = (seconds_start / 1000);
		String seconds_start_st = seconds_start_lo + "";

		long lastBreak = myDBAdapter.getLastBreakTimer(workoutId);

        Logging.debug("TEST", "LB is " + lastBreak);

		// A missing or non-positive stored break time is replaced with 16000 before it is
		// combined.
		if (lastBreak <= 0) {
			lastBreak = 16000;
		}

		myDBAdapter.open();
		String parsedNum = TimeBasedHelper.getCombinedBreakTimer(String.valueOf(lastBreak), lastBreak, seconds_start_st, false);

		Logging.debug("TEST", "Set exercise timer inside singleton, resulting string is " + parsedNum);

		// The combined text must parse as a long, or parseLong throws.
		myDBAdapter.saveLastBreakTimer(workoutId, Long.parseLong(parsedNum),workoutName, true);
		myDBAdapter.open();

		float unitsFactor = 0;
		// The first unit preference found decides the divisor: kg gives 15, then st gives 2, then
		// lb gives 30. If none of them is set, the divisor stays 0.
		if (prefs.getBoolean("UNITS_WEIGHT_KG", true)) {
			unitsFactor = 15;
		} else {
			if (prefs.getBoolean("UNITS_WEIGHT_ST", false)) {
				unitsFactor = 2;
			} else {
				if (prefs.getBoolean("UNITS_WEIGHT_LB", false)) {
					unitsFactor = 30;
				}
			}
		}

		long interval = 0;
		// Measures the time since the previous log while the workout timer runs, then moves the
		// stored offset to now, so the next log starts counting from this one.
		if(Preferences.getLong("CURRENT_LOG_TIMER_OFFSET", 0) > 0 && WorkoutTimer.isRunning()) {
			Date time = new Date();
			interval = time.getTime() - Preferences.getLong("CURRENT_LOG_TIMER_OFFSET", 0);
			Preferences.putLong("CURRENT_LOG_TIMER_OFFSET", time.getTime());

		}

		// Example: a LAST_WEIGHT of 75 with kg gives 75 / 15 = 5. An interval of 61000 ms gives
		// (61 - 1) / 60 = 1, so the result rounds to 5. The value is kept only when COUNT_CALORIES
		// is on.
		float burnedCalories = Float.valueOf(mainActivity.formatDouble(Math.round(prefs.getFloat("LAST_WEIGHT", 0) / unitsFactor * (((interval/1000f - 1f)/60)))));
		float calories = 0;
		if(prefs.getBoolean("COUNT_CALORIES", false)) {
			calories = burnedCalories;
		}

		Logging.debug("test", "workout name is " + workoutName);
		String workoutDate = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss.sss",
				Locale.getDefault()).format(new Date());

		String dateToWrite;
		// The first ten characters are the yyyy-MM-dd part. A run that finishes on the workout's
		// own day is stamped with the current time; otherwise the workout's stored date is used.
		// dateForDB must be at least ten characters long.
		if (workoutDate.substring(0, 10).equals(dateForDB.substring(0, 10))) {
			// same day
			dateToWrite = workoutDate;
		} else {
			// different day
			dateToWrite = dateForDB;
		}


		Cursor mCursor = myDBAdapter.getExerciseRowsWithName(exerciseName);
		// A zero or negative start length writes nothing and closes both the cursor and the
		// adapter.
		if (seconds_start <= 0) {
			if (mCursor != null) {
				mCursor.close();
			}
			myDBAdapter.close();
			return;
		}

		float finalSeconds = seconds_start_lo;

		if(mCursor.moveToFirst()){
			// An exercise whose column 9 text lacks the marker gets "(TimeBased)" appended to that
			// column. Every other column is written back unchanged.
			if(!mCursor.getString(9).contains("(TimeBased")){
				// not time based
				long rowId = mCursor.getLong(1);
				myDBAdapter.updateExerciseRow(rowId, mCursor.getString(14), mCursor.getString(2), mCursor.getString(3), mCursor.getString(4), mCursor.getString(5),
						mCursor.getString(6), mCursor.getString(7), mCursor.getString(8), mCursor.getString(9) + "(TimeBased)", mCursor.getInt(10), mCursor.getString(12), mCursor.getString(13), true);
			}
		}

		long result = myDBAdapter.insertLogsRowCardio(-1L, dateToWrite, exerciseName, workoutName, -1, 0, finalSeconds, notes,
				muscleGroup, workoutExerciseId, updateId, calories, interval, isSuperset, exerciseUUID, logUUID, null, true);
		Logging.debug("TIMER_TEST", "Insert result row id is: " + result);

		myDBAdapter.updateWorkoutExerciseLastCardio(workoutExerciseId, 0, finalSeconds, notes);
		mCursor.close();

		// The workout timer is reset after each logged run unless it is paused.
		if(!mainActivity.getIsTimerPaused()) {
			mainActivity.resetWorkoutTimer();
		}

		myDBAdapter.close();
	}
}

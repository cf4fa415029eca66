package com.lannera.point;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import androidx.viewpager.widget.ViewPager;
import com.lannera.point.util.ExerciseTimer;
import com.lannera.point.util.Logging;
import com.lannera.point.util.Preferences;
import com.lannera.point.util.ScreenUtils;
import com.lannera.point.util.TimeBasedHelper;
import com.mobeta.android.dslv.DragSortListView;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class LogView extends BaseFragment implements Timer.TimerDelegate, WorkoutTimer.WorkoutTimerDelegate, ExerciseTimer.TimerDelegate{

	private long workoutId;
	private String workoutName = "";
	private boolean editMode;
	private boolean isCardio;
	boolean isFromExerciseDetail;
	boolean isFromLogs;
	private boolean isSuperset;
	private String dateForDB;
	private DragSortListView logs;
	private ArrayAdapter<ListViewItem> adapter;
	private SharedPreferences prefs;
	String muscleGroup = "exerciseMuscleGroup";
	private DBAdapter myDBAdapter;
	private EditText time;
	private EditText notes;
	private ViewPager repsTimePager;
	private boolean isTimeExercise;


	private int currentSets = 0;

	/**
	 * Holds the raw field text for AddLogTask; timeExerciseTime of 0 means no timed-exercise
	 * value.
	 */
	private static class MyTaskParams {
		String weightString;
		String repsString;
		String timeString;
		long timeExerciseTime;

		MyTaskParams(String weightString, String repsString, String timeString, long timeExerciseTime) {
			this.weightString = weightString;
			this.repsString = repsString;
			this.timeString = timeString;
			this.timeExerciseTime = timeExerciseTime;
		}
	}

	/**
	 * Saves one log row and updates the break timer off the UI thread, then refreshes the list and
	 * drives timer and page navigation on the UI thread.
	 */
	private class AddLogTask extends AsyncTask<MyTaskParams, Void, Void> {

		@Override
		protected Void doInBackground(MyTaskParams... params){

			String exerciseUUID = getExerciseUUID();

			String weightString = params[0].weightString;
			String repsString = params[0].repsString;
			String timeString = params[0].timeString;
			long timeExerciseTime = params[0].timeExerciseTime;

			float weightFloat;
			float repsFloat;
			float timeFloat;
			// An empty field counts as 0; any other text must parse as a float or Float.valueOf
			// throws.
			if(weightString.equals("")){
				weightFloat = 0;
			}else{
				weightFloat = Float.valueOf(weightString);
			}
			if(repsString.equals("")){
				repsFloat = 0;
			}else{
				repsFloat = Float.valueOf(repsString);
			}
			if(timeString.equals("")){
				timeFloat = 0;
			}else{
				timeFloat = Float.valueOf(timeString);
			}

			// 32 hex characters with the dashes removed.
			String rowUUID = UUID.randomUUID().toString().replaceAll("-", "");

			// A nonzero timed-exercise duration replaces the typed time in the break-timer
			// calculation.
			if(timeExerciseTime != 0) {
				timeString = timeExerciseTime + "";
			}

			if(repsTimePager.getCurrentItem() == 1) {
				long lastBreakTimer = myDBAdapter.getLastBreakTimer(workoutId);
				Logging.debug("TEST", "LB is " + lastBreakTimer);
				// A non-positive stored break timer falls back to 16000 before combining.
				if (lastBreakTimer <= 0) {
					lastBreakTimer = 16000;
				}
				myDBAdapter.open();
				String resultingString = TimeBasedHelper.getCombinedBreakTimer(String.valueOf(lastBreakTimer), lastBreakTimer, timeString, false);
				Logging.debug("TEST", "Set exercise timer in add log, resulting string is " + resultingString);
				myDBAdapter.saveLastBreakTimer(workoutId, Long.parseLong(resultingString), workoutName, true);
			}else {
				long lastBreakTimer = myDBAdapter.getLastBreakTimer(workoutId);
				myDBAdapter.open();
				String breakTimerString = String.valueOf(lastBreakTimer);
				//a "4444" marker means the stored break timer holds a time-based value
				if(breakTimerString.contains("4444")){
					breakTimerString = TimeBasedHelper.getLastBreakTimer(breakTimerString);
				}

				myDBAdapter.saveLastBreakTimer(workoutId, Long.parseLong(breakTimerString), workoutName, true);

			}

			float calorieFactor;

			// KG defaults to true, so ST and LB are consulted only when KG is stored as false. If
			// none is set, the factor is 0, and the float division gives Infinity or NaN, which
			// Math.round turns into Integer.MAX_VALUE or 0.
			if(prefs.getBoolean("UNITS_WEIGHT_KG", true)){
				calorieFactor = 15;
			} else if(prefs.getBoolean("UNITS_WEIGHT_ST", false)){
				calorieFactor = 2;
			} else if(prefs.getBoolean("UNITS_WEIGHT_LB", false)){
				calorieFactor = 30;
			} else{
				calorieFactor = 0;
			}


			long startTime = com.lannera.point.util.Preferences.getLong("CURRENT_LOG_TIMER_OFFSET", 0);

			Date currentDate = new Date();
			long currentTime = currentDate.getTime();

			long logTime = 0;

			// Log time is measured only while the workout timer runs. The offset then moves to
			// now, so the next log measures from this one: an offset 90000 ms old gives logTime
			// 90000.
			if(startTime > 0 && WorkoutTimer.isRunning()){
				logTime = currentTime - startTime;
				com.lannera.point.util.Preferences.putLong("CURRENT_LOG_TIMER_OFFSET", currentTime);

			}

			Logging.debug("WORKOUT_TIMER_TEST", "start time: " + new Date(startTime));
			Logging.debug("WORKOUT_TIMER_TEST", "current time: " + new Date());
			Logging.debug("WORKOUT_TIMER_TEST", "log time in ms: " + logTime);



			//elapsed log time in seconds, minus one second
			float logCalories = (logTime / 1000f) - 1;

			// Example: LAST_WEIGHT 75 with factor 15 and logTime 90000 gives logCalories 89, so 75
			// / 15 * (89 / 60) ≈ 7.42, rounded to 7. With logTime 0, logCalories is -1, and the
			// same weight rounds to 0.
			float caloriesFloat = Math.round(prefs.getFloat("LAST_WEIGHT", 0.0f) / calorieFactor * (logCalories / 60));

			caloriesFloat = Float.valueOf((mainActivity.formatDouble(caloriesFloat)));

			if(!prefs.getBoolean("COUNT_CALORIES", false)){
				caloriesFloat = 0;
			}

			Logging.debug("test", "workout name is " + workoutName);

			//account for the logs object being added to a different day than the current date
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss.sss", Locale.getDefault());
			String currentDateAndTime = sdf.format(new Date());
			String datePortion = currentDateAndTime.substring(0,10);
			String copyOfDateForDB = dateForDB;
			// dateForDB must be at least 10 characters, with its first 10 in the same yyyy-MM-dd
			// form as datePortion. The current timestamp is kept only when both fall on the same
			// day.
			String previousDatePortion = copyOfDateForDB.substring(0,10);
			String dateToSave;
			if(datePortion.equals(previousDatePortion)) {
				dateToSave = currentDateAndTime;
			} else {
				dateToSave = copyOfDateForDB;
			}


			String exerciseUnits;
			if(isCardio){
				exerciseUnits = "km";
			}else{
				exerciseUnits = "kg";
			}

			float weightConverted = mUnitConverter.to(weightFloat, exerciseUnits);


			// Apostrophes are doubled for the SQL lookup only; the insert below uses the raw name.
			Cursor exerciseRowCursor = myDBAdapter.getExerciseRowsWithName(getArguments().getString("exerciseName").replaceAll("'", "''"));
			if(repsTimePager.getCurrentItem() == 1) {
				if(timeExerciseTime != 0){
					Logging.debug("TEST", "Adding exercise, time exercise time: " + timeExerciseTime);
					timeFloat = timeExerciseTime;
				}
				if (exerciseRowCursor.moveToFirst()) {
					Logging.debug("TEST", "Exercise descr contains TimeBased: " + exerciseRowCursor.getString(9).contains("(TimeBased"));
					// The "(TimeBased)" marker is added or removed only when the workout name is
					// exactly this value.
					if(!exerciseRowCursor.getString(9).contains("(TimeBased") && workoutName.equals("workoutThatWillNotAppearInLogs")) {
						long rowId = exerciseRowCursor.getLong(1);

						myDBAdapter.updateExerciseRow(rowId, exerciseRowCursor.getString(14), exerciseRowCursor.getString(2),
								exerciseRowCursor.getString(3), exerciseRowCursor.getString(4), exerciseRowCursor.getString(5),
								exerciseRowCursor.getString(6), exerciseRowCursor.getString(7), exerciseRowCursor.getString(8),
								exerciseRowCursor.getString(9) + "(TimeBased)", exerciseRowCursor.getInt(10),
								exerciseRowCursor.getString(12), exerciseRowCursor.getString(13), true);
					}
				}
				// Timed logs never carry a weight.
				weightFloat = 0;
				weightConverted = 0;
			}else{
				//remove the time-based marker from the exercise description when logging reps
				if(exerciseRowCursor.moveToFirst() && exerciseRowCursor.getString(9).contains("(TimeBased") && workoutName.equals("workoutThatWillNotAppearInLogs")){
					Logging.debug("TEST", "Exercise descr contains TimeBased, removing: " + exerciseRowCursor.getString(9).contains("(TimeBased"));
					long rowId = exerciseRowCursor.getLong(1);

					myDBAdapter.updateExerciseRow(rowId, exerciseRowCursor.getString(14), exerciseRowCursor.getString(2),
							exerciseRowCursor.getString(3), exerciseRowCursor.getString(4), exerciseRowCursor.getString(5),
							exerciseRowCursor.getString(6), exerciseRowCursor.getString(7), exerciseRowCursor.getString(8),
							exerciseRowCursor.getString(9).replace("(TimeBased)", ""), exerciseRowCursor.getInt(10),
							exerciseRowCursor.getString(12), exerciseRowCursor.getString(13), true);
				}

				// In reps mode the reps count is stored in the time column.
				timeFloat = repsFloat;
			}

			Logging.debug("TEST", "Inserting log with workout name: " + workoutName);
			myDBAdapter.insertLogsRowCardio(-1, dateToSave, getArguments().getString("exerciseName"),
					workoutName, -1, weightConverted, timeFloat, notes.getText().toString(),
					muscleGroup, getArguments().getLong("id"), getArguments().getLong("updateId"), caloriesFloat, logTime, isSuperset,
					exerciseUUID,
					rowUUID, null, true);

			myDBAdapter.updateWorkoutExerciseLastCardio(getArguments().getLong("id"), weightConverted, timeFloat, notes.getText().toString());

			// The workout timer is reset only when it is not paused.
			if(!mainActivity.getIsTimerPaused()){
				mainActivity.resetWorkoutTimer();

			}

			myDBAdapter.close();

			return null;
		}

		@Override
		protected void onPostExecute(final Void result) {
			// updating the listview
			populateMyListViewItems(true);
			adapter.notifyDataSetChanged();
			mainActivity.refreshLogs(false);
			logs.setSelection(0);

			if(editMode){
				mainActivity.startActionMode(R.string.Done);
			}

			boolean timerAutoStart = Preferences.getBoolean("AUTO_COUNTDOWN");
			boolean timerEnabled = MainActivity.getVersionId() == 1 && timerAutoStart;
			// On phones, a superset entry whose next page is also a superset skips the countdown;
			// on tablets, the countdown is skipped when the next workout exercise is a superset.
			if(timerEnabled && (ScreenUtils.isTablet(getActivity()) || !isSuperset || !mainActivity.getLogPager().getIsNextPageSuperset()) && !(ScreenUtils.isTablet(getActivity()) && mainActivity.isNextWorkoutExerciseSuperset())){

				boolean isBreakTimeEnabled = Preferences.getBoolean("BREAK_TIME");

				long timeToRun = Preferences.getLong("LAST_COUNTDOWN_TIME", 61000L);

				if(isBreakTimeEnabled){
					long lastBreakTimer = myDBAdapter.getLastBreakTimer(workoutId);
					myDBAdapter.open();
					String breakTimerString = String.valueOf(lastBreakTimer);
					if(breakTimerString.contains("4444")){
						lastBreakTimer = Long.parseLong(TimeBasedHelper.getLastBreakTimer(breakTimerString));
						isTimeExercise = true;
					}

					// -1 keeps the LAST_COUNTDOWN_TIME value, which defaults to 61000 when unset.
					if(lastBreakTimer != -1){
						timeToRun = lastBreakTimer;
					}
				}

				if(!Timer.isRunning()) {
					mainActivity.processTimer(timeToRun);

					if (Preferences.getBoolean("FULLSCREEN_BREAKTIMER")) {
						FullScreenBreakTimer.start(getActivity(), workoutId, 1472, workoutName, getArguments().getString("exerciseName"));

					}
				}
			}

			if(Preferences.getBoolean("SETS_DETECT", false) && !isFromExerciseDetail && !isFromLogs){
				//if the number of sets for exercise is equal to the number of entered results, move to the next exercise-log
				if(ScreenUtils.isTablet(getActivity())){
					int sets = mainActivity.getSetsForWorkoutExercise(mainActivity.getCurrentLogsDialog().getCurrentPosition());
					// A target of 0 sets means no target, so the view never auto-advances.
					if(sets != 0 && sets == currentSets) {
						Logging.debug("TEST_SS", "Trying to move to next frag");
						try {
							mainActivity.getCurrentLogsDialog().moveToNextLogView();
							// Returning here also skips the superset navigation and the
							// RATE_LOGS_COUNT increment below, so an auto-advance on reaching the
							// target set count is not counted toward the rater.
							return;
						}catch (Exception e){
							e.printStackTrace();
						}
					}
				}else{
					Logging.debug("TEST", "Number of sets is: " + currentSets);
					Logging.debug("TEST", "Targt sets: " + mainActivity.getLogPager().getCurrentSets());
					if(mainActivity.getLogPager().getCurrentSets() != 0 && currentSets == mainActivity.getLogPager().getCurrentSets()) {
						try {
							mainActivity.getLogPager().moveToPage(mainActivity.getLogPager().getCurrentPage() + 1);
							// Same early return as on tablets: superset handling and the rater
							// counter are skipped once the pager advances.
							return;
						}catch (Exception e){
							e.printStackTrace();
						}
					}
				}
			}

			if(isSuperset){
				if(ScreenUtils.isTablet(getActivity())){
					if(mainActivity.isNextWorkoutExerciseSuperset()) {
						// -1 marks that no superset start is recorded yet, so only the first
						// member of the superset stores its position.
						if(mainActivity.getCurrentLogsDialog().getSuperSetStartPosition() == -1){
							mainActivity.getCurrentLogsDialog().setSuperSetStartPosition(mainActivity.getCurrentLogsDialog().getCurrentPosition());
						}
						mainActivity.getCurrentLogsDialog().moveToNextLogView();

					}else{
						//we need to move to the start position now
						mainActivity.getCurrentLogsDialog().moveToStarterLogView();
					}
				}else{
					if (mainActivity.getLogPager().getIsNextPageSuperset()) {
						if (mainActivity.getLogPager().getSupersetStartPosition() == -1) {
							mainActivity.getLogPager().setSupersetStartPosition(mainActivity.getLogPager().getCurrentPage());
						}
						mainActivity.getLogPager().moveToPage(mainActivity.getLogPager().getCurrentPage() + 1);

					} else {
						// The last superset member returns to the recorded start, then clears it
						// so the next superset starts fresh.
						mainActivity.getLogPager().moveToPage(mainActivity.getLogPager().getSupersetStartPosition());
						mainActivity.getLogPager().setSupersetStartPosition(-1);
					}
				}
			}else{
				if (!getArguments().getBoolean("fromLogs") && mainActivity.getLogPager() != null) {
					mainActivity.getLogPager().setSupersetStartPosition(-1);
				}
			}
			int val = Preferences.getInt("RATE_LOGS_COUNT", 0);
			val++;
			Preferences.putInt("RATE_LOGS_COUNT", val);
			// The rater appears only at these three counts; the counter keeps growing afterwards.
			if(val == 30 || val == 60 || val == 90){
				mainActivity.showAppRater();
			}

		}

	}
	
}

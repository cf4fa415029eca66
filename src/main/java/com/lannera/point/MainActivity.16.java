package com.lannera.point;
import android.content.SharedPreferences;
import android.database.Cursor;

import androidx.appcompat.app.AppCompatActivity;
import com.lannera.point.util.Logging;
import com.lannera.point.util.Preferences;
import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.MessageClient;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that also listens for Wearable data, message and capability events and pushes the local
 * journal to the sync server.
 */
public class MainActivity extends AppCompatActivity
		implements DataClient.OnDataChangedListener,
		MessageClient.OnMessageReceivedListener,
		CapabilityClient.OnCapabilityChangedListener{

	private SharedPreferences prefs;
	SharedPreferences.Editor editor;

	SimpleDateFormat syncDateFormat;

	/**
	 * Exercise ids already repaired during a push. Must be non-null before pushArray runs.
	 */
	Vector<String> invalidIds;

	private DBAdapter myDBAdapter;


	/**
	 * Returns -1 only after the invalid-exercise-id path has re-journaled exercises, workout items
	 * and logs. Every other outcome returns 1, including an empty or null array, a null response
	 * and a recorded SYNC_ERROR, so the caller deletes the batch's journal rows.
	 */
	private int pushArray(JSONArray jsonArray){
		JSONObject LResult;

		SyncHelper sync = new SyncHelper(this, MainActivity.getVersionId(), MainActivity.getShopId(), this.getPassedPackageName());

		if(jsonArray == null || jsonArray.length() == 0) {
			return 1;
		}
		else{
			LResult = POST("https://www.sync-host.example" + "/api/v1/sync/toserver?access_token=" + prefs.getString("ACCESS_TOKEN", ""),jsonArray);
		}

		if(LResult != null) {

			try{
				Logging.debug("FP_SYNC", "First step pushing result: " + LResult.toString());

				// A response without error_description throws here and is caught below. Only the
				// exact expired-token text triggers a refresh and a second POST.
				if (LResult.getString("error_description").equals("The access token provided has expired.")) {
					// The refresh must happen before ACCESS_TOKEN is read again for the retry URL.
					sync.refreshAccessToken();
					Logging.debug("SYNC_API", "Had to refresh the token");
					// The refreshed result is only logged, the checks below use the first result
					JSONObject jsonObj1 = POST("https://www.sync-host.example" + "/api/v1/sync/toserver?access_token=" + prefs.getString("ACCESS_TOKEN", ""), jsonArray);
					try {
						if (jsonObj1 == null || !jsonObj1.getString("status").equals("success")) {
							Preferences.putString("SYNC_ERROR", String.valueOf(jsonObj1));
						}
					} catch (JSONException e) {
						Logging.debug("SYNC_API", "No success");
					}
					Logging.debug("FP_SYNC", String.valueOf(jsonObj1));

				}
			}
			catch(JSONException e){
				Logging.debug("SYNC_API", "No error_message");
			}

			try{


				if(LResult.getString("status").equals("success")) {
					Logging.debug("FP_SYNC", LResult.toString());

					try {
						// The counter is kept per login. For example login "x" stores
						// "x_USER_COUNTER".
						editor.putInt(prefs.getString("USER_LOGIN", "") + "_USER_COUNTER", LResult.getInt("userServerCounter"));
						editor.commit();
					}
					catch (JSONException e){
						Logging.debug("FP_SYNC", "No user server counter");

					}

					// A missing userServerCounter throws from this line into the outer catch,
					// which still ends in return 1.
					Logging.debug("FP_SYNC", "Updating local counter based on push result to: " + LResult.getInt("userServerCounter"));
					return 1;

				}
				else{
					try {
						JSONArray reasons = LResult.getJSONArray("reasons");
						if(reasons.length() > 0) {
							if (reasons.get(0).equals("workout_exercise_id_invalid") || reasons.get(0).equals("logentry_exercise_id_invalid")) {
								String id = (String) LResult.getJSONArray("errors_ids").get(0);

								// A second rejection of the same id records the error and returns
								// 1, so the caller drops the batch instead of repairing the same
								// exercise forever.
								if(invalidIds.contains(id)){
									// Stuck in a loop with the same exercise, quit
									Preferences.putString("SYNC_ERROR", LResult.toString());
									return 1;
								}
								else{
									invalidIds.add(id);
								}
								Cursor allExercises = myDBAdapter.getAllExerciseCustomRows();

								String currentDate = syncDateFormat.format(new Date());

								SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd-hh:mm:ss.sss", Locale.getDefault());
								df.setTimeZone(TimeZone.getTimeZone("UTC"));

								final StringBuilder sb = new StringBuilder(
										"INSERT INTO 'journal' ('journal_value', 'journal_uuid', 'journal_type') VALUES"
								);

								HashMap exerciseMap = new HashMap();

								Vector<Long> affectedExerciseIds = new Vector<Long>();
								Vector<String> affectedExerciseNames = new Vector<String>();

								Vector<String> newExercisesIds = new Vector<String>();

								Logging.debug("TEST", "Fixing exercises, count is " + allExercises.getCount());
								allExercises.moveToFirst();
								while (allExercises.isAfterLast() == false) {
									String newExerciseStringId = allExercises.getString(14);
									affectedExerciseIds.add(allExercises.getLong(1));
									newExercisesIds.add(newExerciseStringId);
									affectedExerciseNames.add(allExercises.getString(2));

									myDBAdapter.updateExerciseForSync(true, exerciseMap, currentDate, sb, null, null, allExercises.getLong(1), newExerciseStringId, allExercises.getString(2), allExercises.getString(3), allExercises.getString(4), allExercises.getString(5), allExercises.getString(6), allExercises.getString(7), allExercises.getString(9), allExercises.getInt(10));
									allExercises.moveToNext();
								}

								// Drop the trailing separator before committing the batch
								try {
									sb.deleteCharAt(sb.length()-1);
								} catch (StringIndexOutOfBoundsException e){

								}
								sb.append(";COMMIT;");

								try {
									// If the batch insert fails, returning 1 still lets the caller
									// delete the rejected batch.
									myDBAdapter.insertSqlBatches(sb, "INSERT INTO 'journal' ('journal_value', 'journal_uuid', 'journal_type') VALUES");
								} catch (Exception e){
									return 1;
								}

								// Re-journal the workout items of the affected exercises
								for(int i = 0; i < affectedExerciseIds.size(); i++) {
									Cursor exerciseWorketItems = myDBAdapter.getWorkoutExerciseRowWithExerciseId(affectedExerciseIds.get(i));
									Logging.debug("TEST", "Fixing workouts, affected workout items: " + exerciseWorketItems.getCount());
									exerciseWorketItems.moveToFirst();
									while(exerciseWorketItems.isAfterLast() == false){
										JSONObject exerciseToWorkoutRowJSON = myDBAdapter.getAllWorkoutDataForSync(exerciseWorketItems.getString(3), null, null);
										String exerciseToWorkoutUuid = exerciseToWorkoutRowJSON.getJSONObject("object").getString("id");
										myDBAdapter.insertJournalRow(exerciseToWorkoutRowJSON.toString(), exerciseToWorkoutUuid);
										exerciseWorketItems.moveToNext();
									}

								}

								// Re-journal the logs too, selected via the exercise name
								for(int j = 0; j < affectedExerciseNames.size(); j++) {
									Cursor logs = myDBAdapter.getAllLogsRowsForGraph(affectedExerciseNames.get(j), getString(R.string.All));
									Logging.debug("TEST", "Fixing logs, affected count is: " + logs.getCount());
									logs.moveToFirst();
									while (logs.isAfterLast() == false) {

										JSONObject log = new JSONObject();

										JSONObject object = new JSONObject();

										try {
											// Lookup the workout id of the original one;
											Cursor workoutRows = myDBAdapter.getWorkoutRowWithName("'" + logs.getString(4).replaceAll("'", "''") + "'");
											if (workoutRows.moveToFirst()) {
												object.put("workout_id", workoutRows.getString(18));
											}
											if (workoutRows != null) {
												workoutRows.close();
											}

											object.put("id", logs.getString(18));
											// Index j lines up with affectedExerciseNames because
											// both vectors are filled in the same cursor loop.
											object.put("exercise_id", newExercisesIds.get(j));

											object.put("set_nr", logs.getInt(5));

											// Superset is sent as the string "true" or "false",
											// not as a JSON boolean.
											if (logs.getInt(12) == 0) {
												object.put("superset", "false");
											} else {
												object.put("superset", "true");
											}

											if (logs.getInt(13) != 0) {
												SimpleDateFormat simpleDateFormat;
												simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
												simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
												// DateFormat.format accepts a Number as
												// milliseconds, formatted in UTC as a time of day.
												// For example 90000 gives "00:01:30", and 25 hours
												// wraps to "01:00:00".
												object.put("time", simpleDateFormat.format(logs.getInt(13)));
											}
											// A zero weight or zero calories is left out of the
											// object rather than sent as 0.
											if (logs.getFloat(6) != 0.0f) {
												object.put("weight", logs.getFloat(6));
											}
											if (logs.getFloat(14) != 0.0f) {
												object.put("calories", logs.getFloat(14));
											}

											object.put("reps", logs.getFloat(10));
											object.put("notes", logs.getString(7));

											Date date = null;

											try {
												date = df.parse(logs.getString(2));
											} catch (ParseException ignored) {
											}

											object.put("date", syncDateFormat.format(date));
											object.put("updated_at", currentDate);
										} catch (JSONException e) {
											e.printStackTrace();
										}

										try {
											log.put("type", "log");
											log.put("object", object);
										} catch (JSONException e) {
											e.printStackTrace();
										}

										myDBAdapter.insertJournalRow(log.toString(), logs.getString(18));
										logs.moveToNext();
									}

								}

								// On -1 the caller closes the cursor and the DB adapter and stops
								// pushing this type. The re-journaled rows stay queued.
								return -1;

							}
							else {
								Preferences.putString("SYNC_ERROR", LResult.toString());
							}
						}
						else {
							Preferences.putString("SYNC_ERROR", LResult.toString());
						}


					}
					catch (JSONException e){
						Preferences.putString("SYNC_ERROR", LResult.toString());

					}
				}

			}
			catch(JSONException e){
				Logging.debug("SYNC_API", "No success in result1, most likely refreshed.");

			}

		} else {
			Logging.debug("FP_SYNC", "Sync result is null");
			return 1;
		}
		return 1;

	}

	/**
	 * Returns null for any type not listed. Callers that dereference the result need one of these
	 * names.
	 */
	private Cursor getJournalObjectsWithType(String type){
		switch (type) {
			case "tracker":
				return myDBAdapter.getJournalRowsTracker();
			case "workout":
				return myDBAdapter.getJournalRowsWorkouts();
			case "exercise":
				return myDBAdapter.getJournalRowsExercises();
			case "app":
				return myDBAdapter.getJournalRowsApp();
			case "user":
				return myDBAdapter.getJournalRowsUser();
			case "log":
				return myDBAdapter.getJournalRowsLogs();
			case "exercise_with_image":
				return myDBAdapter.getJournalRowsExercisesWithImage();
			case "subscription":
				return myDBAdapter.getJournalRowsSubscription();
			case "deleted":
				return myDBAdapter.getJournalRowsDeleted();

		}
		return null;
	}
	/**
	 * Pushes journal rows of one type in batches and deletes them after a push returns 1. Returns
	 * 1 when done or logged out, and -1 when a push asks to stop.
	 */
	private int pushObjectsWithType(String type){

		JSONArray jsonArray = new JSONArray();

		Cursor allRows = getJournalObjectsWithType(type);

		// Repeats until the journal for this type is empty. Each pass rereads the cursor after
		// deleting rows, so the loop ends only when deletions drain the table or a push returns
		// -1.
		while (allRows.moveToFirst()) {
			jsonArray = new JSONArray();

			String result;

			String logString = "Compiling batch of type " + type;
			Logging.debug("FP_SYNC", logString);

			allRows.moveToFirst();
			int pushedItems = 0;

			while (allRows.isAfterLast() == false) {

				if (!Preferences.getBoolean("LOGGED_IN")) {
					Logging.debug("FP_SYNC", "User logged out, finishing sync.");
					return 1;
				}

				// Stops collecting rows. Whatever is already in the array is still pushed.
				if (prefs.getBoolean("REFRESH_STARTED", false)) {
					break;
				}
				try {
					Logging.debug("FP_SYNC", "Moved to id: " + allRows.getLong(1));
					result = allRows.getString(2);

					if(type.equals("exercise") || type.equals("exercise_with_image")) {
						// Detect a random '' and replace with one '
						result = result.replaceAll("''", "\'");
					}

					JSONObject jOBJ = new JSONObject(result);
					jsonArray.put(jOBJ);

					// Integer division means the check trips at 4,000,000 bytes or more (3,999,999
					// gives 3). The object just added is left out of the copy, so it stays in the
					// journal.
					if((jsonArray.toString().getBytes().length/1000000) >= 4){
						Logging.debug("FP_SYNC", "Pushing batch became too large, pushing what we have and reinit the array");
						JSONArray jsonArrayNew = new JSONArray();
						for(int i = 0; i < (jsonArray.length()-1); i++){
							jsonArrayNew.put(jsonArray.get(i));
						}
						pushedItems = jsonArrayNew.length() - 1;
						jsonArray = jsonArrayNew;
						break;
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
				catch (Exception e) {
					// A row that cannot be read is skipped and the loop moves on.
					Logging.debug("FP_SYNC_PUSH", "Trying to access an empty row");
				}
				allRows.moveToNext();
			}

			String logString1 = "Pushing batch of type " + type + " with batch size " + jsonArray.length();
			Logging.debug("FP_SYNC", logString1);

			logString1 = "Batch size in Kb" + (jsonArray.toString().getBytes().length/1000);
			Logging.debug("FP_SYNC", logString1);

			int pushResult = pushArray(jsonArray);

			if(pushResult == 1){
				// Reloaded so that deletion starts from the rows currently in the journal.
				allRows = getJournalObjectsWithType(type);
				int deletedItems = 0;

				allRows.moveToFirst();
				while(allRows.isAfterLast() == false){
					// A positive pushedItems limits how many rows get deleted
					if(pushedItems > 0 && deletedItems >= pushedItems){
						break;
					}
					myDBAdapter.deleteJournalRow(allRows.getLong(1));
					deletedItems += 1;

					allRows.moveToNext();
				}
				// Fresh cursor for the outer moveToFirst check after the deletions.
				allRows = getJournalObjectsWithType(type);
			}
			else{
				if (allRows != null) {
					allRows.close();
				}
				myDBAdapter.close();
				return -1;
			}

		}
		if (allRows != null) {
			allRows.close();
		}
		return 1;
	}


}

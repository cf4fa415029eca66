/*
 * Builds SQLite statement strings for changes to exercises, logs and workouts, and queues them in
 * string sets held in Preferences. It then starts a background task that calls
 * WearCommunicationHelper with a fresh transfer path. There are two queues: WEAR_TRANSFER for
 * general statements and WEAR_TRANSFER_EXERCISES for exercise statements and batches. Queuing
 * needs WEAR_APP_CONNECTED and is held back while SYNC_RUNNING and FIRST_SYNC are both set. The
 * exercise timer setting is the exception: it is written straight to the Wearable data layer
 * rather than queued.
 */
package com.lannera.point.util;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import androidx.annotation.NonNull;

import com.lannera.point.DBAdapter;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

//Helper class to pass sql queries to Wear Communication helper
public class QuerySendHelper {
    /**
     * Created on first use by getInstance, which keeps the first Context it was given for every
     * later call.
     */
    private static QuerySendHelper instance;
    private Context context;

    public static QuerySendHelper getInstance(Context context)
    {
        if (instance == null) {
            instance = new QuerySendHelper(context);
        }

        return instance;
    }

    /**
     * The constructor is public, so separate instances can be built apart from the shared one.
     */
    public QuerySendHelper(Context context) {
        this.context = context;
    }

    /**
     * Each call starts a new AsyncTask, so two calls in a row start two tasks.
     */
    public void startQueryTask() {
        QueryTask queryTask = new QueryTask(context, false);
        queryTask.execute();
    }

    public void startExerciseQueryTask() {
        QueryTask queryTask = new QueryTask(context, true);
        queryTask.execute();
    }

    /**
     * Runs the WearCommunicationHelper send call off the main thread. Each run builds a path of
     * "/transfer_" plus a random UUID, so no two runs share a path, and always passes "q" as the
     * second argument.
     */
    private class QueryTask extends AsyncTask {
        private Context context;
        boolean isExercise;

        public QueryTask(Context context, boolean isExercise) {
            this.context = context;
            this.isExercise = isExercise;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            if(isExercise) {
                WearCommunicationHelper.getInstance(context).sendExerciseQueries(
                        "/transfer_" + java.util.UUID.randomUUID().toString(),
                        "q");
            }  else {
                WearCommunicationHelper.getInstance(context).sendQueries(
                        "/transfer_" + java.util.UUID.randomUUID().toString(),
                        "q");
            }

            return null;
        }
    }
    /**
     * Queues a statement in WEAR_TRANSFER and starts a general task unless a sync is running. If a
     * sync is running that is not the first sync, the statement is queued but no task starts, so
     * it waits for a task started elsewhere.
     */
    private void addQuery(String query) {
        Logging.debug("WEAR_TEST", "Adding query with sync running "+Preferences.getBoolean("SYNC_RUNNING",false));
        Logging.debug("WEAR_TEST", "Adding query on first sync "+Preferences.getBoolean("FIRST_SYNC",false));

        if(!Preferences.getBoolean("WEAR_APP_CONNECTED")) {
            Logging.debug("WEAR_TEST", "Wear app not connected, abort");
            return;
        }
        // This check fails only when both SYNC_RUNNING and FIRST_SYNC are true, and then the
        // statement is not kept at all.
        if(!Preferences.getBoolean("SYNC_RUNNING",false) || !Preferences.getBoolean("FIRST_SYNC",false)) {
            // Because this is a set, a statement identical to one already queued adds nothing.
            Set<String> wearStringQuery = Preferences.getStringSet("WEAR_TRANSFER");
            wearStringQuery.add(query);
            Preferences.putStringSet("WEAR_TRANSFER", wearStringQuery);

            if (!Preferences.getBoolean("SYNC_RUNNING",false)) {
                startQueryTask();
            }

            Logging.debug("WEAR_TEST", "QuerySendHelper sends query:\n" + query);
        }
    }

    /**
     * Uses the same connection and sync checks as addQuery, but with the WEAR_TRANSFER_EXERCISES
     * set and the exercise task.
     */
    private void addQueryExercise(String query) {
        if(!Preferences.getBoolean("WEAR_APP_CONNECTED")) {
            Logging.debug("WEAR_TEST", "Wear app not connected, abort");
            return;
        }

        if(!Preferences.getBoolean("SYNC_RUNNING",false) || !Preferences.getBoolean("FIRST_SYNC",false)) {
            Set<String> wearStringQuery = Preferences.getStringSet("WEAR_TRANSFER_EXERCISES");
            wearStringQuery.add(query);
            Preferences.putStringSet("WEAR_TRANSFER_EXERCISES", wearStringQuery);

            if (!Preferences.getBoolean("SYNC_RUNNING",false)) {
                startExerciseQueryTask();
            } else {
                Logging.debug("WEAR_SYNC_TEST", "Adding batch, sync is running, prevent task");
            }

            // Math.min keeps substring in range for statements shorter than 100 characters.
            Logging.debug("WEAR_TEST", "QuerySendHelper sends query(first 100 chars):\n" + query.substring(0,Math.min(100, query.length())));
        }
    }

    /**
     * Queues into WEAR_TRANSFER under the same checks as addQuery but never starts a task.
     * Statements queued here wait until a task is started by another call.
     */
    private void addMultipleQueries(String query) {
        if(!Preferences.getBoolean("WEAR_APP_CONNECTED")) {
            Logging.debug("WEAR_TEST", "Wear app not connected, abort");
            return;
        }

        if(!Preferences.getBoolean("SYNC_RUNNING",false) || !Preferences.getBoolean("FIRST_SYNC",false)) {
            Set<String> wearStringQuery = Preferences.getStringSet("WEAR_TRANSFER");
            wearStringQuery.add(query);
            Preferences.putStringSet("WEAR_TRANSFER", wearStringQuery);

            Logging.debug("WEAR_TEST", "QuerySendHelper sends query:\n" + query);
        }
    }

    /**
     * Doubles single quotes for an SQL string literal, so it's becomes it''s. String.valueOf turns
     * null into the text "null".
     */
    private static String escape(String value) {
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Values follow the column order of INSERT_EXERCISES: custom goes into exercise_has_third, and
     * timestamp fills both updated_at and created_at. The statement goes to the exercise queue.
     */
    public void insertExercise(long id, String name, String muscleGroup, String muscle, String secondaryMuscle, String icon, String image, String custom, String description, String uuid, String timestamp) {
        addQueryExercise(INSERT_EXERCISES + "(" + id + ", '" + escape(name) +
                "', '" + escape(muscleGroup) + "', '" + escape(muscle) +
                "', '" + escape(secondaryMuscle) + "', '" + escape(icon) +
                "', '" + escape(image) + "', '" + escape(custom) + "', '" + escape(description) + "', '" + escape(uuid) + "', '" + escape(timestamp) + "', '" + escape(timestamp) + "')");
    }

    /**
     * logId is written to log_id, and superset goes in as 1 or 0. timestamp fills both
     * created_at and updated_at.
     */
    public void insertLog(long logId, String date, String exerciseName, String workoutName, int set, float weight,
                          float reps, String notes, String muscle_group, long logExerciseId,
                          long logUpdatedExerciseid, float calories, long workout_time, boolean superset, String id, String uuid, String timestamp) {
        // The value order must match INSERT_LOGS. Floats are appended in Java's own decimal form,
        // so 62.5f is written as 62.5.
        addQuery(INSERT_LOGS + "('" + escape(date) +
                "', '" + escape(exerciseName) + "', '" + escape(workoutName) +
                "', " + set + ", " + weight + ", " + reps +
                ", '" + escape(notes) + "', '" + escape(muscle_group) + "', " + logExerciseId +
                ", " + logUpdatedExerciseid + ", " + calories +
                ", " + workout_time +
                ", " + (superset ? 1 : 0) + ", " + logId + ", '" + escape(uuid) + "', '" + escape(timestamp) + "', '" + escape(timestamp) + "')");
    }

    /**
     * An orderNr of -1 is stored as 1111. superSet is written as the text 'true' or 'false', and
     * workoutRowId fills workout_id.
     */
    public void insertWorkoutExercise(long workoutRowId, String uuid, String exerciseName, String muscleGroup, long logExerciseId, String target_sets, String target_reps, int orderNr, int superSet, String timestamp) {
        // Sent through addMultipleQueries, so each row is only queued and no task starts here. Any
        // nonzero superSet, such as 2, is written as 'true'.
        addMultipleQueries(INSERT_WORKOUT_EXERCISE + "('" + escape(exerciseName) +
                "', '" + escape(muscleGroup) +
                "', " + logExerciseId +
                ", '" + escape(target_sets != null ? target_sets : "") + "', '" + escape(target_reps != null ? target_reps : "") +
                "', " + (orderNr == -1 ? 1111 : orderNr) + ", '" + (superSet != 0) +
                "', '" + escape(timestamp) + "', '" + escape(timestamp) + "', " + workoutRowId + ", '" + escape(uuid) + "')");
    }

    public void insertWorkoutSeparator(String id, String exerciseName, String muscleGroup, long logExerciseId, String description, int orderNr, int isSeparator, String timestamp) {
        // is_separator is always written as 1, and id goes to workout_uuid. An orderNr of -1
        // becomes 1111, as in the other workout inserts.
        addQuery(INSERT_WORKOUT_SEPARATOR + "('" + escape(exerciseName) +
                "', 1, '" + escape(muscleGroup) +
                "', " + logExerciseId +
                ", " + (orderNr == -1 ? 1111 : orderNr) + ", '" + escape(description) +
                "', '" + escape(timestamp) + "', '" + escape(timestamp) + "', '" + escape(id) + "')");
    }

    public void insertWorkout(String id, String name, int orderNr, String description, String timestamp) {
        // Values fill INSERT_WORKOUT in order: name, order (-1 stored as 1111), description, id as
        // workout_uuid, then timestamp twice.
        addQuery(INSERT_WORKOUT + "('" + escape(name) + "', " + (orderNr == -1  ? 1111 : orderNr) + ", '" + escape(description) + "', '" + escape(id) + "', '" + escape(timestamp) + "', '" + escape(timestamp) + "')");
    }

    /**
     * The argument is appended after WHERE as it is, so it must be a complete SQL condition, not a
     * bare uuid value; the same holds for the other delete and update methods.
     */
    public void deleteExercise(String uuid) {
        addQuery(DELETE + "exercise WHERE " + uuid);
    }

    public void deleteWorkout(String uuid) {
        addQuery(DELETE + "workout WHERE " + uuid);
    }

    public void deleteLog(String uuid) {
        addQuery(DELETE + "logs WHERE " + uuid);
    }

    public void updateExercise(String uuid, String name, String muscleGroup, String muscle, String secondaryMuscle, String icon, String image, String description, String timestamp) {
        // Goes to the exercise queue, unlike the other update methods, which use WEAR_TRANSFER.
        addQueryExercise(UPDATE_EXERCISE + "exercise_name='" + escape(name) +
                "', exercise_musclegroup='" + escape(muscleGroup) +
                "', exercise_muscle='" + escape(muscle) +
                "', exercise_secondary_muscle='" + escape(secondaryMuscle) +
                "', exercise_icon='" + escape(icon) +
                "', exercise_image='" + escape(image) +
                "', exercise_description='" + escape(description) + "', exercise_updated_at='" + escape(timestamp) + "' where " + uuid);
    }

    public void updateWorkout(String uuid, String exerciseName, String description, int orderNr) {
        // An orderNr of -1 means keep the current order: workout_order_nr is left out of the SET
        // list.
        if(orderNr == -1)
            addQuery(UPDATE_WORKOUT + "workout_name='" + escape(exerciseName) +
                    "', workout_description='" + escape(description) + "' where " + uuid);
        else
            addQuery(UPDATE_WORKOUT + "workout_name='" + escape(exerciseName) +
                    "', workout_description='" + escape(description) + "', workout_order_nr=" + orderNr + " where " + uuid);
    }

    public void updateWorkoutExerciseFromSync(String uuid, String exerciseName, int orderNr, int is_separator, String muscleGroup, long logExerciseId, String descriptin, String timestamp, boolean superset ) {
        // superset is written as the text 'true' or 'false'; orderNr, is_separator and
        // logExerciseId go in unquoted.
        addQuery(UPDATE_WORKOUT + "workout_exercise_name='" + escape(exerciseName) +
                "', workout_order_nr=" + orderNr + ", is_separator=" + is_separator +
                ", exercise_musclegroup='" + escape(muscleGroup) + "', exercise_id=" + logExerciseId +
                ", workout_description='" + escape(descriptin) +
                "', workout_updated_at='" + escape(timestamp) +
                "', workout_superset='"+ superset + "'" +
                " where " + uuid);
    }

    public void updateWorkoutExercisesName(String uuid, String exerciseName) {
        addQuery(UPDATE_WORKOUT + "workout_exercise_name='" + escape(exerciseName) +
                "' where " + uuid);
    }

    public void updateLogsWorkoutName(String uuid, String exerciseName) {
        addQuery(UPDATE_LOG + "log_workout_name='" + escape(exerciseName) +
                "' where " + uuid);
    }

    public void updateWorkoutOrder(String uuid, int orderNr) {
        // Order updates go through addMultipleQueries, so reordering many rows only queues them
        // and starts no task.
        addMultipleQueries(UPDATE_WORKOUT + "workout_order_nr=" + orderNr +
                " where " + uuid);
    }

    public void updateWorkoutSetsXReps(String uuid, String target_sets, String target_reps, String timestamp) {
        addQuery(UPDATE_WORKOUT + "target_set_nr='" + escape(target_sets) +
                "', target_reps_nr='" + escape(target_reps) + "', workout_updated_at='" + escape(timestamp) + "' where " + uuid);
    }

    public void updateWorkoutSuperset(String uuid, boolean value, String timestamp) {
        addQuery(UPDATE_WORKOUT + "workout_superset='" + value +
                "', workout_updated_at='" + escape(timestamp) + "' where " + uuid);
    }

    public void updateWorkoutHeader(String uuid, String description, String timestamp) {
        addQuery(UPDATE_WORKOUT + "workout_description='" + escape(description) +
                "', workout_updated_at='" + escape(timestamp) + "' where " + uuid);
    }

    public void updateWorkoutExerciseOrder(String uuid, int orderNr, String timestamp) {
        addMultipleQueries(UPDATE_WORKOUT + "workout_order_nr=" + orderNr +
                ", workout_updated_at='" + escape(timestamp) + "' where " + uuid);
    }

    public void updateLogsExercisesData(String uuid, String exercise_name, String muscle_group) {
        addQuery(UPDATE_LOG + "log_exercise_name='" + escape(exercise_name) +
                "', log_exercise_musclegroup='" + escape(muscle_group) + "' where " + uuid);
    }

    public void updateLogsOrder(String uuid, int setNumber, String timestamp) {
        addMultipleQueries(UPDATE_LOG + "set_nr=" + setNumber +
                ", log_updated_at='" + escape(timestamp) + "'" + " where " + uuid);
    }

    public void updateLog(String uuid, long exerciseId, String date, String exerciseName, String workoutName, int set, float weight,
                          float reps, String notes, String muscle_group, long logExerciseId,
                          long logUpdatedExerciseid, float calories, long workout_time, boolean superset, String description, String timestamp) {
        // timestamp is written to both log_updated_at and log_created_at. superset is written as
        // 'true' or 'false' text, whereas insertLog writes 1 or 0.
        addQuery(UPDATE_LOG + "log_date='" + escape(date) +
                "', log_exercise_name='" + escape(exerciseName) +
                "', log_workout_name='" + escape(workoutName) +
                "', set_nr=" + set +
                ", weight=" + weight +
                ", reps=" + reps +
                ", notes='" + escape(notes) +
                "', log_exercise_musclegroup='" + escape(muscle_group) +
                "', log_exercise_id=" + logExerciseId +
                ", log_update_exercise_id=" + logUpdatedExerciseid +
                ", log_calories=" + calories +
                ", log_workout_time=" + workout_time +
                ", log_superset='" + superset +
                "', log_updated_at='" + escape(timestamp) +
                "', log_created_at='" + escape(timestamp) + "' where " + uuid);
    }

    public void updateBreakTimer(long timerValue, String whereQuery) {
        // String.valueOf gives the plain long, so 90000 becomes last_breaktimer=90000.
        String query = UPDATE_WORKOUT + "last_breaktimer=" + String.valueOf(timerValue) + " where " + whereQuery;
        Logging.debug("TEST_WT","Timer query string: "+query);

        addQuery(query);
    }

    public void addBatch(String query) {
         // Takes a statement that is already built and queues it on the exercise queue, with the
         // same connection and sync checks.
         addQueryExercise(query);
    }

    /**
     * Sends every exercise whose uuid is in TEMP_EXERCISE_IDS. Cursor columns map by index: 1 is
     * the id, 2 to 7 run from name to image, 9 is the description, 14 the uuid and 12 the
     * timestamp. exercise_has_third is fixed to "no".
     */
    public void addExercisesBatch() {
        // One adapter serves the whole loop and is closed only after the temp set has been
        // cleared.
        DBAdapter dbAdapter = new DBAdapter(context);
        dbAdapter.open();
        // The set is copied into a list so it can be read by index.
        ArrayList<String> ids = new ArrayList<>(Preferences.getStringSet("TEMP_EXERCISE_IDS"));
        Logging.debug("WEAR_TEST", "Handling exercises ids in insert batch with set size " +ids.size());
        for(int i = 0; i< ids.size(); i++) {

            Cursor exerciseRow = dbAdapter.getExerciseRowWithUUID(ids.get(i));
            if(exerciseRow.moveToFirst()) {
                insertExercise(exerciseRow.getLong(1), exerciseRow.getString(2), exerciseRow.getString(3),
                        exerciseRow.getString(4),
                        exerciseRow.getString(5),
                        exerciseRow.getString(6),
                        exerciseRow.getString(7),
                        "no",
                        exerciseRow.getString(9),
                        exerciseRow.getString(14),
                        exerciseRow.getString(12));
            } else
                Logging.debug("WEAR_TEST", "Id not found: "+ids.get(i));
            // Each id gets its own cursor, which is closed whether or not a row was found.
            exerciseRow.close();
        }
        // Cleared after the loop, so ids with no matching row are dropped and not looked up again.
        Preferences.putStringSet("TEMP_EXERCISE_IDS", new HashSet<>());

        dbAdapter.close();
    }

    public void sendExerciseTimer() {
        // Skips the query queues and writes a data item at /mobile_transfer_settings straight
        // through the Wearable DataClient.
        PutDataMapRequest dataMapRequest = PutDataMapRequest.create("/mobile_transfer_settings");
        Logging.debug("WEAR_TEST", "QuerySendHelper sends exercise timer");
        DataMap dataMap = dataMapRequest.getDataMap();
        // 5000 is used when LAST_EXERCISE_TIME has never been saved.
        dataMap.putLong("LAST_EXERCISE_TIME", Preferences.getLong("LAST_EXERCISE_TIME", 5000L));
        PutDataRequest putDataRequest = dataMapRequest.asPutDataRequest();
        // Marked urgent so the data layer sends it at once instead of after its usual delay.
        putDataRequest.setUrgent();
        Task<DataItem> task =
                Wearable.getDataClient(context).putDataItem(putDataRequest);

        // These listeners only log; a failed put is neither retried nor queued.
        task.addOnCompleteListener(new OnCompleteListener<DataItem>() {
            @Override
            public void onComplete(@NonNull Task<DataItem> task) {
                if (task.isSuccessful())
                    Logging.debug("WEAR_TEST","onResult result:"+task.getResult().toString());
            }
        });

        task.addOnSuccessListener(new OnSuccessListener<DataItem>() {
            @Override
            public void onSuccess(DataItem dataItem) {
                Logging.debug("WEAR_TEST","Success sending data");
            }
        });

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Logging.debug("WEAR_TEST",e.getLocalizedMessage());

            }
        });
    }

    /**
     * Callers append one value tuple in parentheses after VALUES, and its order must match this
     * column list exactly.
     */
    private static final String INSERT_EXERCISES = "INSERT INTO 'exercise' ('exercise_id', 'exercise_name', 'exercise_musclegroup', 'exercise_muscle', 'exercise_secondary_muscle'," +
            " 'exercise_icon', 'exercise_image', 'exercise_has_third', 'exercise_description', 'exercise_uuid', 'exercise_updated_at', 'exercise_created_at') VALUES";
    private static final String INSERT_LOGS = "INSERT INTO 'logs' ('log_date', 'log_exercise_name', 'log_workout_name', 'set_nr', 'weight', 'reps', 'notes', 'log_exercise_musclegroup', 'log_exercise_id', " +
            "'log_update_exercise_id', 'log_calories', 'log_workout_time', 'log_superset', 'log_id', 'log_uuid', 'log_created_at', 'log_updated_at') VALUES";
    private static final String INSERT_WORKOUT_EXERCISE = "INSERT INTO 'workout' ('workout_exercise_name', 'exercise_musclegroup', 'exercise_id', 'target_set_nr', 'target_reps_nr', " +
            "'workout_order_nr', 'workout_superset', 'workout_updated_at', 'workout_created_at', 'workout_id', 'workout_uuid') VALUES";
    private static final String INSERT_WORKOUT_SEPARATOR = "INSERT INTO 'workout' ('workout_exercise_name', 'is_separator', 'exercise_musclegroup', 'exercise_id', " +
            "'workout_order_nr', 'workout_description', 'workout_updated_at', 'workout_created_at', 'workout_uuid') VALUES";
    private static final String INSERT_WORKOUT = "INSERT INTO 'workout' ('workout_name', 'workout_order_nr', 'workout_description', 'workout_uuid', 'workout_created_at', 'workout_updated_at') VALUES";
    /**
     * These prefixes end in a space so that a table name or a SET list can follow directly.
     */
    public static final String DELETE = "DELETE FROM ";
    public static final String UPDATE_EXERCISE = "UPDATE exercise SET ";
    public static final String UPDATE_LOG = "UPDATE logs SET ";
    public static final String UPDATE_WORKOUT = "UPDATE workout SET ";
}

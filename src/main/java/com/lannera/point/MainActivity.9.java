package com.lannera.point;
import android.database.Cursor;
import android.util.Base64;

import androidx.appcompat.app.AppCompatActivity;
import com.lannera.point.util.ImageHelper;
import com.lannera.point.util.Logging;
import com.lannera.point.util.TimeBasedHelper;
import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.MessageClient;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The sync helpers below merge the server workout exercise list ("body one") with the journal list
 * ("body two"), match entries by their "id" uuid, and write the outcome to the local database
 * through myDBAdapter.
 */
public class MainActivity extends AppCompatActivity
        implements DataClient.OnDataChangedListener,
        MessageClient.OnMessageReceivedListener,
        CapabilityClient.OnCapabilityChangedListener{

    /**
     * This must be set before any helper below runs, because each one uses it without a null
     * check.
     */
    private DBAdapter myDBAdapter;

    /**
     * Works with parsed exercises array to interact with the local sqlite database
     */
    public void manageExerciseRow(StringBuilder sb, StringBuilder imageMarker, boolean update, String uuid, long rowId, String name,
                                  String description, String muscleName1, String muscleName2, String imagePath,
                                  String dbChange, String updatedAt, String deletedAt) {
        // Both muscle names must be non-null, since a switch on a null String throws
        // NullPointerException. Unknown names, including "", fall back to "muscle_muscleman".
        String muscle1 = "";
        String muscle2 = "";
        switch(muscleName1) {
            case "Trapezius":
                muscle1 = "muscle_trapezius";
                break;
            case "Deltoid":
                muscle1 = "muscle_deltoid";
                break;
            case "Triceps Brachii":
                muscle1 = "muscle_triceps_brachii";
                break;
            case "Biceps Brachii":
                muscle1 = "muscle_biceps_brachii";
                break;
            case "Brachioradialis":
                muscle1 = "muscle_brachioradialis";
                break;
            case "Latissimus Dorsi":
                muscle1 = "muscle_latissimus_dorsi";
                break;
            case "Internal Oblique":
                muscle1 = "muscle_internal_oblique";
                break;
            case "External Oblique":
                muscle1 = "muscle_external_oblique";
                break;
            case "Pectoralis Major":
                muscle1 = "muscle_pectoralis_major";
                break;
            case "Pectoralis Minor":
                muscle1 = "muscle_pectoralis_minor";
                break;
            case "Adductor":
                muscle1 = "muscle_adductor";
                break;
            case "Quadriceps Femoris":
                muscle1 = "muscle_quadriceps_femoris";
                break;
            case "Gluteus Maximus":
                muscle1 = "muscle_gluteus_maximus";
                break;
            case "Biceps Femoris":
                muscle1 = "muscle_biceps_femoris";
                break;
            case "Rectus Abdominis":
                muscle1 = "muscle_rectus_abdominis";
                break;
            case "Gastrocnemius":
                muscle1 = "muscle_gastrocnemius";
                break;
            case "Tibialis Anterior":
                muscle1 = "muscle_tibialis_anterior";
                break;
            case "Flexor Carpi Ulnaris":
                muscle1 = "muscle_flexor_carpi_ulnaris";
                break;
            case "Infraspinatus":
                muscle1 = "muscle_infraspinatus";
                break;
            default:
                muscle1 = "muscle_muscleman";
                break;
        }
        switch(muscleName2) {
            case "Trapezius":
                muscle2 = "muscle_trapezius";
                break;
            case "Deltoid":
                muscle2 = "muscle_deltoid";
                break;
            case "Triceps Brachii":
                muscle2 = "muscle_triceps_brachii";
                break;
            case "Biceps Brachii":
                muscle2 = "muscle_biceps_brachii";
                break;
            case "Brachioradialis":
                muscle2 = "muscle_brachioradialis";
                break;
            case "Latissimus Dorsi":
                muscle2 = "muscle_latissimus_dorsi";
                break;
            case "Internal Oblique":
                muscle2 = "muscle_internal_oblique";
                break;
            case "External Oblique":
                muscle2 = "muscle_external_oblique";
                break;
            case "Pectoralis Major":
                muscle2 = "muscle_pectoralis_major";
                break;
            case "Pectoralis Minor":
                muscle2 = "muscle_pectoralis_minor";
                break;
            case "Adductor":
                muscle2 = "muscle_adductor";
                break;
            case "Quadriceps Femoris":
                muscle2 = "muscle_quadriceps_femoris";
                break;
            case "Gluteus Maximus":
                muscle2 = "muscle_gluteus_maximus";
                break;
            case "Biceps Femoris":
                muscle2 = "muscle_biceps_femoris";
                break;
            case "Rectus Abdominis":
                muscle2 = "muscle_rectus_abdominis";
                break;
            case "Gastrocnemius":
                muscle2 = "muscle_gastrocnemius";
                break;
            case "Tibialis Anterior":
                muscle2 = "muscle_tibialis_anterior";
                break;
            case "Flexor Carpi Ulnaris":
                muscle2 = "muscle_flexor_carpi_ulnaris";
                break;
            case "Infraspinatus":
                muscle2 = "muscle_infraspinatus";
                break;
            default:
                muscle2 = "muscle_muscleman";
                break;
        }
        // When deletedAt is set, the row is only deleted and never updated, so an incoming
        // deletion wins over any other field in the same record.
        if (update) {
            Logging.debug("FP_SYNC", "Managing exercise row, update");
            if (deletedAt != null) {
                myDBAdapter.deleteExerciseRow(rowId, deletedAt, false);
            } else {
                String oldExerciseName = "";
                String smallImageBlob = "tab_exercises";
                // Column 2 holds the stored name and column 10 the update key. If no row is found,
                // oldExerciseName stays "", the icon stays "tab_exercises" and the caller's
                // imagePath is kept.
                Cursor cursor = myDBAdapter.getExerciseRow(rowId);
                if (cursor.moveToFirst()) {
                    Logging.debug("EX_SYNC_TEST", "Exercise " + name);
                    oldExerciseName = cursor.getString(2);
                    int updateKey = cursor.getInt(10);
                    Logging.debug("UPDATE_ID", String.valueOf(updateKey));
                    // A positive update key keeps the stored icon (column 6) and image path
                    // (column 7), and the incoming imagePath is discarded.
                    if (updateKey > 0) {
                        smallImageBlob = cursor.getString(6);
                        imagePath = cursor.getString(7);
                    } else {
                        // "camera" gets the "tab_exercises" placeholder instead of an icon built
                        // from a file. Any other path is turned into an icon, Base64-encoded so it
                        // can be stored as text.
                        if (imagePath.equals("camera")) {
                            smallImageBlob = "tab_exercises";
                        } else {
                            smallImageBlob = Base64.encodeToString(ImageHelper.convertImageToIcon(imagePath), Base64.DEFAULT);
                        }
                    }
                }
                if (cursor != null)
                    cursor.close();
                myDBAdapter.updateExerciseRow(rowId, uuid, name, description,
                        muscle1, muscle2, smallImageBlob, imagePath, "yes", dbChange, 0, updatedAt, null, false);
                // A rename is copied into the logs, which refer to exercises by name. If no stored
                // row was found, the old name is "", so this runs for every non-empty name.
                if (!name.equals(oldExerciseName)) {
                    myDBAdapter.updateLogsExerciseData(oldExerciseName, name, description);
                }
            }
        } else {
            // deleted exercises are not inserted
            if (deletedAt == null) {
                Logging.debug("FP_SYNC", "Managing exercise row, insert");
                Logging.debug("TEST", imagePath);
                String smallImageBlob = "";
                // imagePath must be non-null on insert, because equals is called on it before
                // escaping.
                if (imagePath.equals("camera")) {
                    smallImageBlob = "tab_exercises";
                } else {
                    smallImageBlob = Base64.encodeToString(ImageHelper.convertImageToIcon(imagePath), Base64.DEFAULT);
                }
                // Inserts are not executed here; the SQL is appended to sb, so the caller must run
                // it. Every text value is embedded in a quoted SQL literal, so single quotes are
                // doubled. name and dbChange use replaceAll directly and must be non-null, while
                // the other values go through escapeQuotes, which passes null through.
                myDBAdapter.buildExerciseInsertSql(sb, rowId,
                        name.replaceAll("'", "''"), escapeQuotes(description), muscle1, muscle2, smallImageBlob,
                        escapeQuotes(imagePath), dbChange.replaceAll("'", "''"), escapeQuotes(uuid),
                        escapeQuotes(updatedAt));
            }
        }
    }

    /**
     * Doubles each single quote for use inside an SQL string literal, e.g. O'Brien becomes
     * O''Brien. A null input returns null.
     */
    private static String escapeQuotes(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Appends entries whose id occurs in only one list, skipping entries that carry deleted_at.
     * Server-only entries come first, then journal-only ones. Matched ids are left to
     * mergeWorkoutExercises.
     */
    private void addNewWorkoutExercises(JSONArray bodyOneExercises, JSONArray bodyTwoExercises, JSONArray result) {
        Logging.debug("FP_SYNC", "Workout merge algorithm adds new exercises to the result.");
        JSONObject exerciseOne;
        try {
            Logging.debug("FP_SYNC", "Workout merge algorithm starts adding new server exercises");
            // "Not found" is only decided when j reaches the last index of the other list. If the
            // other list is empty, the inner loop never runs and nothing from this list is added.
            for (int i = 0; i < bodyOneExercises.length(); i++) {
                exerciseOne = (JSONObject) bodyOneExercises.get(i);
                String jsonDeletedAt = null;
                // A missing "deleted_at" key throws JSONException, which leaves jsonDeletedAt
                // null, meaning the entry is not deleted.
                try {
                    jsonDeletedAt = exerciseOne.getString("deleted_at");
                } catch (JSONException e) {
                    // Nothing to do
                }
                String exerciseOneId = exerciseOne.getString("id");
                for (int j = 0; j < bodyTwoExercises.length(); j++) {
                    JSONObject exerciseTwo = (JSONObject) bodyTwoExercises.get(j);
                    String exerciseTwoId = exerciseTwo.getString("id");
                    if (exerciseOneId.equals(exerciseTwoId)) {
                        break;
                    } else {
                        if (j == (bodyTwoExercises.length() - 1)) {
                            Logging.debug("FP_SYNC", "Workout merge algorithm added a server exercise: " + exerciseOne.toString());
                            if (jsonDeletedAt == null) {
                                result.put(exerciseOne);
                            }
                        }
                    }
                }
            }
            Logging.debug("FP_SYNC", "Workout merge algorithm starts adding new journal exercises");

            for (int i = 0; i < bodyTwoExercises.length(); i++) {
                JSONObject exerciseTwo = (JSONObject) bodyTwoExercises.get(i);
                String exerciseTwoId = exerciseTwo.getString("id");
                String jsonDeletedAt = null;
                try {
                    jsonDeletedAt = exerciseTwo.getString("deleted_at");
                } catch (JSONException e) {
                    // Nothing to do
                }
                for (int j = 0; j < bodyOneExercises.length(); j++) {
                    Logging.debug("FP_SYNC", "Workout merge algorithm at exercise: " + j);
                    exerciseOne = (JSONObject) bodyOneExercises.get(j);
                    String exerciseOneId = exerciseOne.getString("id");
                    if (exerciseOneId.equals(exerciseTwoId)) {
                        break;
                    } else {
                        if (j == (bodyOneExercises.length() - 1)) {
                            Logging.debug("FP_SYNC", "Workout merge algorithm added a journal exercise: " + exerciseTwo.toString());
                            if (jsonDeletedAt == null) {
                                result.put(exerciseTwo);
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // One unreadable entry ends both passes, so entries after it are not added.
            Logging.debug("SYNC_ERROR", "JSONException compiling result array when finding workout exercises without uuid match");
        }

    }

    /**
     * Deletes the local workout row, found by uuid with its id in column 1, for every journal
     * entry that carries deleted_at.
     */
    private void deleteWorkoutExercises(JSONArray bodyTwoExercises, String userId, String updatedAt) {
        Logging.debug("FP_SYNC", "Starting to delete the exercises with deleted_at != null");
        JSONObject exercise = null;
        Cursor cursor = null;
        String deletedAt = null;
        for (int i = 0; i < bodyTwoExercises.length(); i++) {
            // This is reset on every pass so that a deletion from an earlier entry does not carry
            // over to the next one.
            deletedAt = null;

            try {
                exercise = (JSONObject) bodyTwoExercises.get(i);
                Logging.debug("EXERCISE", exercise.toString());
            } catch (JSONException e) {
                Logging.debug("SYNC_ERROR", "Could not get result exercise for deleting at position " + i);
            }
            try {
                deletedAt = exercise.getString("deleted_at");
                Logging.debug("DELETED", deletedAt);
            } catch (JSONException e) {
                // Nothing to do
            }
            if (deletedAt != null) {
                Logging.debug("FP_SYNC", "deleted_at != null, getting id from db");
                try {
                    cursor = myDBAdapter.getWorkoutRowWithUUID(exercise.getString("id"));
                } catch (JSONException e) {
                    Logging.debug("SYNC_ERROR", "Could not get uuid deleting workout");
                }
                if (cursor.moveToFirst()) {
                    Logging.debug("FP_SYNC", "deleting workout exercise with id " + cursor.getLong(1));
                    myDBAdapter.deleteWorkoutRow(cursor.getLong(1),
                            userId, deletedAt, updatedAt, false);
                }
            }
        }
        if (cursor != null)
            cursor.close();
    }

    /**
     * Compares two workout exercises JSONArrays and returns the resulting array (or db values accordingly)
     * @param bodyOneExercises server parsed part exercises
     * @param bodyTwoExercises client parsed part exercises
     * @return the merged exercises
     */
    private JSONArray mergeWorkoutExercises(JSONArray bodyOneExercises, JSONArray bodyTwoExercises, String userId,
                                            String workoutUuid, String updatedAt, SimpleDateFormat sdf){
        // Result order is unique entries from addNewWorkoutExercises first, then one winner per
        // matched id in server order.
        JSONArray result = new JSONArray();
        JSONObject bodyExercise;
        JSONObject exercise = null;
        Cursor cursor = null;

        addNewWorkoutExercises(bodyOneExercises, bodyTwoExercises, result);

        try {
            for (int i = 0; i < bodyOneExercises.length(); i++) {
                bodyExercise = (JSONObject) bodyOneExercises.get(i);
                String toCheckUuid = bodyExercise.getString("id");
                String deletedAt = null;
                try {
                    deletedAt = bodyExercise.getString("deleted_at");
                } catch (JSONException e) {
                    // Nothing to do
                }
                Date bodyUpdatedAtDate = null;
                try {
                    // sdf must match the "updated_at" format of both lists, because the dates are
                    // compared as parsed Date values.
                    bodyUpdatedAtDate = sdf.parse(bodyExercise.getString("updated_at"));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // The break after the first match assumes ids are unique within the journal list.
                for (int j = 0; j < bodyTwoExercises.length(); j++) {
                    exercise = (JSONObject) bodyTwoExercises.get(j);
                    String exerciseUuid = exercise.getString("id");
                    String dbDeletedAt = null;
                    try {
                        dbDeletedAt = exercise.getString("deleted_at");
                    } catch (JSONException e) {
                        // Nothing to do
                    }
                    if (toCheckUuid.equals(exerciseUuid)) {
                        if (deletedAt == null && dbDeletedAt == null) {
                            Date dbUpdatedAtDate = null;
                            try {
                                dbUpdatedAtDate = sdf.parse(exercise.getString("updated_at"));
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            // The later updated_at wins. On equal timestamps the journal copy is
                            // used, and either copy would give the same values.
                            if (bodyUpdatedAtDate.compareTo(dbUpdatedAtDate) == 0) {
                                // Based on timestamp, they have the same db values, so we add any of them
                                Logging.debug("FP_SYNC", "Workout merge algorithm found, that journal exercise and server are equal");
                                result.put(exercise);
                                break;
                            } else if (bodyUpdatedAtDate.compareTo(dbUpdatedAtDate) > 0) {
                                // Based on timestamp, the body value is younger: bodyExercise
                                Logging.debug("FP_SYNC", "Workout merge algorithm found, that server exercise is younger, adding: " + bodyExercise.toString());
                                result.put(bodyExercise);
                                break;
                            } else {
                                // Based on timestamp, the db value is younger: dbExercise
                                Logging.debug("FP_SYNC", "Workout merge algorithm found, that journal exercise is younger, adding: " + exercise);
                                result.put(exercise);
                                break;
                            }
                        } else {
                            // If either side carries deleted_at, the local row is deleted and
                            // neither copy is added to the result, so the entry disappears from
                            // the merged list.
                            try {
                                cursor = myDBAdapter.getWorkoutRowWithUUID(exercise.getString("id"));
                            } catch (JSONException e) {
                                Logging.debug("SYNC_ERROR", "Could not get uuid deleting workout");
                            }
                            if (cursor.moveToFirst()) {
                                Logging.debug("FP_SYNC", "deleting workout exercise with id " + cursor.getLong(1));
                                myDBAdapter.deleteWorkoutRow(cursor.getLong(1),
                                        userId, deletedAt, updatedAt, false);
                            }
                            break;
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // merging stops at the first unreadable entry
        }
        if (cursor != null)
            cursor.close();
        return result;
    }

    /**
     * Applies each merged entry to the local database. Entries with deleted_at are deleted by
     * uuid. Entries of type "exercise" become workout exercise rows. Any other type becomes a
     * separator row.
     */
    private void manageWorkoutExercisesUpdate(JSONArray remoteMergedExercises,
                                              SimpleDateFormat sdf, String userId, boolean isNewDevice,
                                              String exerciseRowIdStr, String deletedAt, String dbChange) {
        JSONObject exerciseItem = null;
        long rowIdLocalWorkout = 0L;
        String timerStr = "";
        String updatedAt = "";
        Cursor cursor = null;

        for (int i = 0; i < remoteMergedExercises.length(); i++) {
            // The catch sits inside the loop, so a bad entry skips only itself, unlike the merge,
            // which stops at the first bad entry.
            try {
                exerciseItem = remoteMergedExercises.getJSONObject(i);
                // updated_at is required. Without it, the whole entry is skipped.
                updatedAt = exerciseItem.getString("updated_at");
                String itemDeletedAt = null;
                try {
                    itemDeletedAt = exerciseItem.getString("deleted_at");
                } catch (JSONException e) {
                    // Nothing to do
                }
                if (itemDeletedAt != null) {
                    myDBAdapter.deleteWorkoutRowWithUUID(exerciseItem.getString("id"));
                } else {
                    if (exerciseItem.getString("type").equals("exercise")) {
                        String remoteWorkoutUuid = exerciseItem.getString("id");
                        String remoteWorkoutExercisesUuid = exerciseItem.getString("exercise_id");
                        int remoteWorkoutCounter = exerciseItem.getInt("order_id");

                        String remoteWorkoutSets = "";
                        try {
                            remoteWorkoutSets = exerciseItem.getString("target_set_nr");
                        } catch (JSONException e) {
                            // Nothing to do
                        }
                        String remoteWorkoutReps = "";
                        try {
                            remoteWorkoutReps = exerciseItem.getString("target_reps_nr");
                        } catch (JSONException e) {
                            // Nothing to do
                        }

                        int remoteIsSuperset = 0;
                        try {
                            // getString turns a JSON boolean true into "true", so both true and
                            // "true" mark a superset.
                            if (exerciseItem.getString("superset").equals("true"))
                                remoteIsSuperset = 1;
                        } catch (JSONException e) {
                            // Nothing to do
                        }

                        timerStr = "";
                        long timer = 0L;
                        try {
                            // If last_breaktimer is missing, getInt throws here already, timer
                            // stays 0 and no break timer is saved.
                            Logging.debug("FP_TEST", "Got LB from server  " +exerciseItem.getInt("last_breaktimer"));
                            timer = exerciseItem.getLong("last_breaktimer");

                            String timerStrPrep = String.valueOf(timer);
                            // a value containing "4444" holds both the rest time and the exercise timer
                            if (timerStrPrep.contains("4444")) {
                                String dbExerciseTimerStr = TimeBasedHelper.getExerciseTimer(timerStrPrep);
                                String dbRestTimeStr = TimeBasedHelper.getLastBreakTimer(timerStrPrep);

                                long restTimeWithMinMs = 1000L + (Long.parseLong(dbRestTimeStr) * 1000L);

                                timerStr = String.valueOf(restTimeWithMinMs) + "4444" + dbExerciseTimerStr;

                                timer = Long.parseLong(timerStr);
                            } else {
                                // This converts seconds to milliseconds plus one second, e.g. 60
                                // becomes 1000 + 60 * 1000 = 61000.
                                timer = (1000L + (timer * 1000L));
                            }
                            Logging.debug("FP_TEST", "Putting value in DB: " + timer);

                        } catch (JSONException e) {
                            // Nothing to do
                        }

                        String muscleGroupLocal = "";
                        int exerciseIdLocalInt = 0;

                        // Column 3 holds the muscle group and column 1 the local id. If the
                        // exercise uuid is unknown locally, the row is written with muscle group
                        // "" and exercise id 0.
                        cursor = myDBAdapter.getExerciseRowWithUUID(remoteWorkoutExercisesUuid);
                        if (cursor.moveToFirst()) {
                            Logging.debug("FP_SYNC", "Exercise uuid found, getting id and mg");
                            muscleGroupLocal = cursor.getString(3);
                            exerciseIdLocalInt = (int) cursor.getLong(1);
                        }

                        cursor = myDBAdapter.getWorkoutRowWithUUID(remoteWorkoutUuid);
                        if (cursor.moveToFirst())
                            rowIdLocalWorkout = cursor.getLong(1);
                        else
                            rowIdLocalWorkout = 0L;
                        Logging.debug("TIMER", "" + timer);
                        Logging.debug("FP_SYNC", "Managing workout, updating workout exercise");
                        // This repeats the lookup result above: update when the uuid already has a
                        // local row, insert otherwise.
                        if (cursor.moveToFirst()) {
                            myDBAdapter.updateWorkoutRow(rowIdLocalWorkout, "", userId,
                                    remoteWorkoutCounter, 0, muscleGroupLocal, 0, 0, exerciseIdLocalInt, "", 0, 0,
                                    "", remoteIsSuperset, updatedAt, remoteWorkoutUuid );
                            myDBAdapter.updateWorkoutSetsXReps(exerciseItem.getString("id"), rowIdLocalWorkout, remoteWorkoutSets, remoteWorkoutReps, userId, false);
                        } else {
                            // An insert returns the new row id, so the break timer below is
                            // attached to the new row.
                            rowIdLocalWorkout = myDBAdapter.insertWorkoutRowFromExercises(remoteWorkoutUuid, userId, muscleGroupLocal,
                                    exerciseIdLocalInt, remoteWorkoutSets, remoteWorkoutReps, remoteWorkoutCounter, remoteIsSuperset,
                                    updatedAt, false);
                        }

                        // A timer of 0 means no break timer was received, and the stored one is
                        // left as it is.
                        if (timer > 0L) {
                            myDBAdapter.saveLastBreakTimer(rowIdLocalWorkout, timer, "", false);
                        }
                    } else {
                        String localExerciseName = "";
                        String localMuscleGroup = "";
                        String localLabel = "";
                        String rowIdLabelWorkout = "";

                        rowIdLabelWorkout = exerciseItem.getString("id");
                        // Separator rows store the fixed muscle group "Arms" and exercise number
                        // 10. Only the label, order and uuid come from the entry.
                        localMuscleGroup = "Arms";
                        localExerciseName = "10";
                        localLabel = "";

                        int localLabelInt = exerciseItem.getInt("order_id");

                        try {
                            // A missing "label" leaves the separator label empty.
                            localLabel = exerciseItem.getString("label");
                        } catch (JSONException e) {
                            // Nothing to do
                        }
                        cursor = myDBAdapter.getWorkoutRowWithUUID(rowIdLabelWorkout);
                        if (cursor.moveToFirst()) {
                            rowIdLocalWorkout = cursor.getLong(1);
                        } else {
                            rowIdLocalWorkout = 0L;
                        }
                        Logging.debug("SYNC", "Managing workout separator, updating with uuid " + rowIdLabelWorkout);
                        // A separator is updated if its uuid already exists locally and inserted
                        // otherwise, with the same fixed values in both cases.
                        if (cursor.moveToFirst()) {
                            myDBAdapter.updateWorkoutRow(rowIdLocalWorkout, "", userId,
                                    localLabelInt, 1,
                                    localMuscleGroup, 0, 0,
                                    Integer.parseInt(localExerciseName), localLabel, 0, 0,
                                    "", 0, updatedAt, rowIdLabelWorkout);
                        } else {
                            myDBAdapter.insertWorkoutRow(userId, 1,
                                    localMuscleGroup, 0, 0,
                                    Integer.parseInt(localExerciseName), localLabel, 0, 0,
                                    "", rowIdLabelWorkout, localLabelInt, updatedAt, false);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (cursor != null)
            cursor.close();
    }
}

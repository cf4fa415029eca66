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
import java.util.ArrayList;
import java.util.Date;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements
        DataClient.OnDataChangedListener, MessageClient.OnMessageReceivedListener,
        CapabilityClient.OnCapabilityChangedListener {

    private DBAdapter myDBAdapter;
    private SharedPreferences prefs;
    SharedPreferences.Editor editor;

    private void executeSync(JSONObject jObject, SimpleDateFormat df, Cursor cursorAlgorithmExercises, long plus_musclemanExerciseId, final ArrayList message_senders) {
        StringBuilder sqlExerciseBuild = new StringBuilder();
        sqlExerciseBuild.append("INSERT INTO 'exercise' ('exercise_id', 'exercise_name', " +
                "'exercise_musclegroup', 'exercise_muscle', 'exercise_secondary_muscle', 'exercise_icon', " +
                "'exercise_image', 'exercise_has_third', 'exercise_description', 'exercise_uuid', " +
                "'exercise_updated_at') VALUES");
        StringBuilder sqlTrackerBuild = new StringBuilder();
        sqlTrackerBuild.append("INSERT INTO 'tracker' ('tracker_date', 'user_height', " +
                "'user_weight', 'user_neck', 'user_chest', 'user_waist', 'biceps_left', 'biceps_right', " +
                "'thights_left', 'thights_right', 'calves_left', 'calves_right', 'hips', 'bmi', " +
                "'body_fat', 'lbm', 'tracker_uuid', 'tracker_created_at', 'tracker_updated_at') VALUES");
        StringBuilder sqlLogsBuild = new StringBuilder();
        sqlLogsBuild.append("INSERT INTO 'logs' ('log_date', 'log_exercise_name', " +
                "'log_workout_name', 'set_nr', 'weight', 'reps', 'notes', " +
                "'log_exercise_musclegroup', 'log_exercise_id', 'log_update_exercise_id', 'log_calories'," +
                " 'log_workout_time', 'log_superset', 'log_uuid', 'log_created_at', " +
                "'log_updated_at') VALUES");
        StringBuilder algorithmCreatedExercises = new StringBuilder();
        long startPull = new Date().getTime();
        myDBAdapter.open();
        if (!prefs.getBoolean("REFRESH_STARTED", false)) {
            Logging.debug("FP_SYNC", "Didn't have to refresh");
            try {
                if (jObject != null) {
                    if (jObject.getString("status").equals("success")) {
                        String str = jObject.toString();
                        if (str.length() > 4000) {
                            Logging.debug("FP_SYNC", "s.length = " + str.length());
                            int maxLogSize = 4000;
                            for (int i = 0; i <= str.length() / maxLogSize; i++) {
                                int start = i * maxLogSize;
                                int end = (i + 1) * maxLogSize;
                                end = end > str.length() ? str.length() : end;
                                if (end >= str.length()) {
                                    Logging.debug("SYNC_PRINT", "chunk " + i + " of " + str.length() / maxLogSize +
                                            ":" + str.substring(start));
                                } else {
                                    Logging.debug("SYNC_PRINT", "chunk " + i + " of " + str.length() / maxLogSize +
                                            ":" + str.substring(start, end));
                                }
                            }
                        } else {
                            Logging.debug("SYNC_PRINT", jObject.toString());
                        }
                        JSONArray jArray = jObject.getJSONArray("objects");
                        int userServerCount = jObject.getInt("userServerCounter");
                        Logging.debug("FP_SYNC", "User counter from the server: " + userServerCount);
                        Cursor mCursor;
                        Logging.debug("FP_SYNC", "Starting going through server data");
                        boolean empty = cursorAlgorithmExercises.moveToFirst() == false;
                        for (int i = 0; i < jArray.length(); i++) {
                            if (Preferences.getBoolean("LOGGED_IN")) {
                                Cursor journal = null;
                                try {
                                    JSONObject o = (JSONObject) jArray.get(i);
                                    JSONObject sObject = o.getJSONObject("object");
                                    Logging.debug("FP_TEST", "Printing sObject in no refresh part");
                                    Logging.debug("FP_SYNC", "Results count: " +
                                            jArray.length());
                                    Logging.debug("FP_SYNC", o.toString());
                                    String type = o.getString("type");
                                    if (type.equals("user")) {
                                        if (Preferences.getBoolean("REGISTERED")) {
                                            Logging.debug("FP_SYNC", "User is freshly registered and the user object from server should be ignored");
                                            Preferences.putBoolean("REGISTERED", false);
                                        } else {
                                            try {
                                                Date sDate = df.parse(sObject.getString("updated_at"));
                                                Date lastUserDate = df.parse(prefs.getString("SETTINGS_UPDATED_AT", "1970-01-01 00:00:00"));
                                                int status = sDate.compareTo(lastUserDate);
                                                if (status > 0) {
                                                    myDBAdapter.deleteJournalRowWithUUID(prefs.getString("SETTINGS_UUID", ""));
                                                    manageUser(sObject, sObject.getString("updated_at"));
                                                    if (Preferences.getBoolean("CHANGE_LANGUAGE", false)) {
                                                        return;
                                                    }
                                                    Preferences.putBoolean("REFRESH_UI", true);
                                                }
                                            } catch (ParseException e) {
                                                e.printStackTrace();
                                                Logging.debug("FP_SYNC", "getting server updated_at at a user server entry found no value");
                                            }
                                        }
                                    } else {
                                        if (type.equals("message") || type.equals("relation")) {
                                            manageSocial(sObject, type);
                                        }
                                        Preferences.putBoolean("REFRESH_UI", true);
                                        String sUuid = sObject.getString("id");
                                        Logging.debug("FP_SYNC", type+" in no refresh");
                                        if (empty) {
                                            Logging.debug("FP_SYNC", "Journal is empty in no_refresh, handling like 'no uuid match'");
                                            Date sDate = null;
                                            try {
                                                sDate = df.parse(sObject.getString("updated_at"));
                                            } catch (ParseException e) {
                                                e.printStackTrace();
                                                Logging.debug("FP_SYNC", "getting server updated_at at a tracker server entry found no value");
                                            }
                                            String sDeleted_at = null;
                                            try {
                                                sDeleted_at = sObject.getString("deleted_at");
                                            } catch (JSONException e) {
                                                Logging.debug("FP_SYNC", "No sDeleted_at found");
                                            }

                                            mCursor = null;
                                            if (type.equals("exercise")) {
                                                mCursor = myDBAdapter.getExerciseRowWithUUID(sUuid);
                                                String exercise_name = sObject.getString("name");
                                                String exercise_musclegroup = sObject.getString("muscle_group");
                                                String exercise_muscle = "";
                                                try {
                                                    exercise_muscle = sObject.getString("primary_muscle");
                                                } catch (JSONException e) {
                                                    Logging.debug("FP_SYNC", "No primary muscle found");
                                                    exercise_muscle = "muscle_muscleman";
                                                }
                                                String exercise_secondary_muscle = "muscle_muscleman";
                                                try {
                                                    exercise_secondary_muscle = sObject.getString("secondary_muscle");
                                                } catch (JSONException e) {
                                                    Logging.debug("FP_SYNC", "No secondary muscle found");
                                                }
                                                String exercise_image = getResources().getResourceEntryName(R.drawable.image_camera).substring("image_".length());
                                                try {
                                                    exercise_image = sObject.getString("image");
                                                } catch (JSONException e) {
                                                    Logging.debug("FP_SYNC", "no images");
                                                }
                                                String exercise_description = "";
                                                try {
                                                    exercise_description = sObject.getString("description");
                                                } catch (JSONException e) {
                                                    Logging.debug("FP_SYNC", "No description found");
                                                }
                                                if (mCursor.moveToFirst()) {
                                                    manageExerciseRow(sqlExerciseBuild, algorithmCreatedExercises, true, sUuid,
                                                            mCursor.getLong(1), exercise_name, exercise_musclegroup,
                                                            exercise_muscle, exercise_secondary_muscle, exercise_image,
                                                            exercise_description, df.format(sDate), sDeleted_at);
                                                } else {
                                                    if (sDeleted_at == null) {
                                                        manageExerciseRow(sqlExerciseBuild, algorithmCreatedExercises, false, sUuid, plus_musclemanExerciseId,
                                                                exercise_name, exercise_musclegroup, exercise_muscle, exercise_secondary_muscle,
                                                                exercise_image, exercise_description, df.format(sDate), sDeleted_at);
                                                        plus_musclemanExerciseId++;
                                                    }
                                                }
                                            } else if (type.equals("workout")) {
                                                mCursor = myDBAdapter.getWorkoutRowWithUUID(sUuid);
                                                if (mCursor.moveToFirst()) {
                                                    manageWorkoutRow(true, sObject, df.format(sDate), sDeleted_at, sUuid, jArray, null, o, i, sDate, false);
                                                } else {
                                                    if (sDeleted_at == null) {
                                                        manageWorkoutRow(false, sObject, df.format(sDate), sDeleted_at, sUuid, jArray, null, o, i, sDate, false);
                                                    }
                                                }
                                            } else if (type.equals("log")) {
                                                mCursor = myDBAdapter.getLogsRowWithUUID(sUuid);
                                                if (mCursor.moveToFirst()) {
                                                    manageLogsRow(sqlLogsBuild, true, sObject, df.format(sDate), sDeleted_at, sUuid, sDate, message_senders);
                                                } else {
                                                    if (sDeleted_at == null) {
                                                        manageLogsRow(sqlLogsBuild, false, sObject, df.format(sDate), sDeleted_at, sUuid, sDate, message_senders);
                                                    }
                                                }
                                            } else if (type.equals("tracking")) {
                                                Date dateTrackin = null;
                                                try {
                                                    dateTrackin = df.parse(sObject.getString("date"));
                                                } catch (ParseException e) {
                                                    e.printStackTrace();
                                                }
                                                String category = sObject.getString("category");
                                                float value = (float) sObject.getDouble("value");
                                                mCursor = myDBAdapter.getTrackerRowWithUUID(sUuid);
                                                if (mCursor.moveToFirst()) {
                                                    Long trackerLong = mCursor.getLong(1);
                                                    manageTrackerRow(sqlTrackerBuild, true, null, trackerLong,
                                                            category, value, dateTrackin, df.format(sDate), sDeleted_at);
                                                } else {
                                                    if (sDeleted_at == null) {
                                                        manageTrackerRow(sqlTrackerBuild, false, sUuid, 0, category,
                                                                value, dateTrackin, df.format(sDate), sDeleted_at);
                                                    }
                                                }
                                            }
                                            if (mCursor != null) {
                                                mCursor.close();
                                            }
                                        } else {
                                            Logging.debug("FP_SYNC", "passed empty journal clause");
                                            //checking for uuid match in journal
                                            journal = myDBAdapter.getJournalRow(sUuid);
                                            if (journal.moveToFirst()) {
                                                JSONObject jObjectJournal = new JSONObject(journal.getString(2));
                                                Logging.debug("FP_TEST", "UUID of journal and server entry match");
                                                String jDeleted_at = null;
                                                try {
                                                    jDeleted_at = jObjectJournal.getJSONObject("object").getString("deleted_at");
                                                } catch (JSONException e) {
                                                    Logging.debug("FP_SYNC", "No jDeleted_at found");
                                                }
                                                Logging.debug("FP_SYNC", "After getting jDeleted in no refresh");
                                                Date jDate = null;
                                                Date sDate = null;
                                                try {
                                                    jDate = df.parse(jObjectJournal.getJSONObject("object").getString("updated_at"));
                                                    //compare date of server and journal
                                                    sDate = df.parse(sObject.getString("updated_at"));
                                                } catch (ParseException e) {
                                                    e.printStackTrace();
                                                    Logging.debug("FP_SYNC", "getting updated_at at server-local date comparsion found no value");
                                                }
                                                String sDeleted_at = null;
                                                try {
                                                    sDeleted_at = sObject.getString("deleted_at");
                                                } catch (JSONException e) {
                                                    Logging.debug("FP_SYNC", "No sDeleted_at found");
                                                }
                                                if (jDeleted_at == null) {
                                                    // workouts and objects deleted on the server always take the server version
                                                    if (jDate.compareTo(sDate) > 0 && !type.equals("workout") && sDeleted_at == null) {
                                                        if (type.equals("exercise")) {
                                                            String exercise_name = sObject.getString("name");
                                                            nameAlgorithmExercises(exercise_name, plus_musclemanExerciseId, jArray, jObjectJournal, df, sDate, sObject, o, sDeleted_at, i);
                                                        }
                                                        Logging.debug("FP_SYNC", "Local date is younger, keep and push the object");
                                                    } else {
                                                        Logging.debug("FP_SYNC", "Server date is younger, remove the object and update loacal db");
                                                        if (!type.equals("workout")) {
                                                            myDBAdapter.deleteJournalRow(journal.getLong(1));
                                                        }
                                                        mCursor = null;
                                                        if (type.equals("exercise")) {
                                                            mCursor = myDBAdapter.getExerciseRowWithUUID(sUuid);
                                                            String exercise_name = sObject.getString("name");
                                                            String exercise_musclegroup = sObject.getString("muscle_group");
                                                            String exercise_muscle = "";
                                                            try {
                                                                exercise_muscle = sObject.getString("primary_muscle");
                                                            } catch (JSONException e) {
                                                                Logging.debug("FP_SYNC", "No primary muscle found");
                                                                exercise_muscle = "muscle_muscleman";
                                                            }
                                                            String exercise_secondary_muscle = "muscle_muscleman";
                                                            try {
                                                                exercise_secondary_muscle = sObject.getString("secondary_muscle");
                                                            } catch (JSONException e) {
                                                                Logging.debug("FP_SYNC", "No secondary muscle found");
                                                            }
                                                            String exercise_image = getResources().getResourceEntryName(R.drawable.image_camera).substring("image_".length());
                                                            try {
                                                                exercise_image = sObject.getString("image");
                                                            } catch (JSONException e) {
                                                                Logging.debug("FP_SYNC", "no images");
                                                            }
                                                            String exercise_description = "";
                                                            try {
                                                                exercise_description = sObject.getString("description");
                                                            } catch (JSONException e) {
                                                                Logging.debug("FP_SYNC", "No description found");
                                                            }
                                                            exercise_name = nameAlgorithmExercises(exercise_name, plus_musclemanExerciseId, jArray, jObjectJournal, df, sDate, sObject, o, sDeleted_at, i);
                                                            if (mCursor.moveToFirst()) {
                                                                manageExerciseRow(sqlExerciseBuild, algorithmCreatedExercises, true, sUuid,
                                                                        mCursor.getLong(1), exercise_name, exercise_musclegroup,
                                                                        exercise_muscle, exercise_secondary_muscle, exercise_image,
                                                                        exercise_description, df.format(sDate), sDeleted_at);
                                                            }
                                                        } else if (type.equals("workout")) {
                                                            mCursor = myDBAdapter.getWorkoutRowWithUUID(sUuid);
                                                            if (mCursor.moveToFirst()) {
                                                                manageWorkoutRow(true, sObject, df.format(sDate), sDeleted_at, sUuid, jArray, jObjectJournal, o, i, sDate, true);
                                                            } else {
                                                                manageWorkoutRow(false, sObject, df.format(sDate), sDeleted_at, sUuid, jArray, jObjectJournal, o, i, sDate, true);
                                                            }
                                                        } else if (type.equals("log")) {
                                                            mCursor = myDBAdapter.getLogsRowWithUUID(sUuid);
                                                            if (mCursor.moveToFirst()) {
                                                                manageLogsRow(sqlLogsBuild, true, sObject, df.format(sDate), sDeleted_at, sUuid, sDate, message_senders);
                                                            }
                                                        } else if (type.equals("tracking")) {
                                                            Date date_tracking = null;
                                                            try {
                                                                date_tracking = df.parse(sObject.getString("date"));
                                                            } catch (ParseException e) {
                                                                e.printStackTrace();
                                                            }
                                                            String category = sObject.getString("category");
                                                            float value = (float) sObject.getDouble("value");
                                                            mCursor = myDBAdapter.getTrackerRowWithUUID(sUuid);
                                                            if (mCursor.moveToFirst()) {
                                                                Long trackerLong = mCursor.getLong(1);
                                                                manageTrackerRow(sqlTrackerBuild, true, null, trackerLong, category,
                                                                        value, date_tracking, df.format(sDate), sDeleted_at);
                                                            }
                                                        }
                                                        if (mCursor != null) {
                                                            mCursor.close();
                                                        }
                                                    }
                                                }
                                            } else {
                                                Logging.debug("FP_TEST", "UUID of the server entry not in journal");
                                                Date sDate = null;
                                                try {
                                                    sDate = df.parse(sObject.getString("updated_at"));
                                                } catch (ParseException e) {
                                                    e.printStackTrace();
                                                    Logging.debug("FP_SYNC", "getting server updated_at at a tracker server entry found no value");
                                                }
                                                String sDeleted_at = null;
                                                try {
                                                    sDeleted_at = sObject.getString("deleted_at");
                                                } catch (JSONException e) {
                                                    Logging.debug("FP_SYNC", "No sDeleted_at found");
                                                }

                                                mCursor = null;
                                                if (type.equals("exercise")) {
                                                    mCursor = myDBAdapter.getExerciseRowWithUUID(sUuid);
                                                    String exercise_name = sObject.getString("name");
                                                    String exercise_musclegroup = sObject.getString("muscle_group");
                                                    String exercise_muscle = "";
                                                    try {
                                                        exercise_muscle = sObject.getString("primary_muscle");
                                                    } catch (JSONException e) {
                                                        Logging.debug("FP_SYNC", "No primary muscle found");
                                                        exercise_muscle = "muscle_muscleman";
                                                    }
                                                    String exercise_secondary_muscle = "muscle_muscleman";
                                                    try {
                                                        exercise_secondary_muscle = sObject.getString("secondary_muscle");
                                                    } catch (JSONException e) {
                                                        Logging.debug("FP_SYNC", "No secondary muscle found");
                                                    }
                                                    String exercise_image = getResources().getResourceEntryName(R.drawable.image_camera).substring("image_".length());
                                                    try {
                                                        exercise_image = sObject.getString("image");
                                                    } catch (JSONException e) {
                                                        Logging.debug("FP_SYNC", "no images");
                                                    }
                                                    String exercise_description = "";
                                                    try {
                                                        exercise_description = sObject.getString("description");
                                                    } catch (JSONException e) {
                                                        Logging.debug("FP_SYNC", "No description found");
                                                    }
                                                    exercise_name = nameAlgorithmExercises(exercise_name, plus_musclemanExerciseId, jArray, null, df, sDate, sObject, o, sDeleted_at, i);
                                                    if (mCursor.moveToFirst()) {
                                                        manageExerciseRow(sqlExerciseBuild, algorithmCreatedExercises, true, sUuid,
                                                                mCursor.getLong(1), exercise_name, exercise_musclegroup,
                                                                exercise_muscle, exercise_secondary_muscle, exercise_image,
                                                                exercise_description, df.format(sDate), sDeleted_at);
                                                    } else {
                                                        if (sDeleted_at == null) {
                                                            manageExerciseRow(sqlExerciseBuild, algorithmCreatedExercises, false, sUuid, plus_musclemanExerciseId,
                                                                    exercise_name, exercise_musclegroup, exercise_muscle, exercise_secondary_muscle,
                                                                    exercise_image, exercise_description, df.format(sDate), sDeleted_at);
                                                            plus_musclemanExerciseId++;
                                                        }
                                                    }
                                                } else if (type.equals("workout")) {
                                                    mCursor = myDBAdapter.getWorkoutRowWithUUID(sUuid);
                                                    if (mCursor.moveToFirst()) {
                                                        manageWorkoutRow(true, sObject, df.format(sDate), sDeleted_at, sUuid, jArray, null, o, i, sDate, true);
                                                    } else {
                                                        if (sDeleted_at == null) {
                                                            manageWorkoutRow(false, sObject, df.format(sDate), sDeleted_at, sUuid, jArray, null, o, i, sDate, true);
                                                        }
                                                    }
                                                } else if (type.equals("log")) {
                                                    mCursor = myDBAdapter.getLogsRowWithUUID(sUuid);
                                                    if (mCursor.moveToFirst()) {
                                                        manageLogsRow(sqlLogsBuild, true, sObject, df.format(sDate), sDeleted_at, sUuid, sDate, message_senders);
                                                    } else {
                                                        if (sDeleted_at == null) {
                                                            manageLogsRow(sqlLogsBuild, false, sObject, df.format(sDate), sDeleted_at, sUuid, sDate, message_senders);
                                                        }
                                                    }
                                                } else if (type.equals("tracking")) {
                                                    Logging.debug("FP_SYNC_TEST", "No uuid match, passed tracker check");
                                                    Date date_tracking = null;
                                                    try {
                                                        date_tracking = df.parse(sObject.getString("date"));
                                                    } catch (ParseException e) {
                                                        e.printStackTrace();
                                                    }
                                                    String category = sObject.getString("category");
                                                    float value = (float) sObject.getDouble("value");
                                                    mCursor = myDBAdapter.getTrackerRowWithUUID(sUuid);
                                                    if (mCursor.moveToFirst()) {
                                                        manageTrackerRow(sqlTrackerBuild, true, null, mCursor.getLong(1), category, value, date_tracking, df.format(sDate), sDeleted_at);
                                                    } else {
                                                        if (sDeleted_at == null) {
                                                            manageTrackerRow(sqlTrackerBuild, false, sUuid, 0, category, value,
                                                                    date_tracking, df.format(sDate), sDeleted_at);
                                                        }
                                                    }
                                                }
                                                if (mCursor != null) {
                                                    mCursor.close();
                                                }

                                                editor.putInt(prefs.getString("USER_LOGIN", "") + "_USER_COUNTER", userServerCount);
                                                editor.commit();
                                                Logging.debug("FP_TEST", "UUID of the server entry not in journal clause end");
                                            }
                                            if (journal != null) {
                                                journal.close();
                                            }
                                        }
                                    }
                                } catch (JSONException e) {
                                    Logging.debug("FP_SYNC", "JSONException while comparing local and server data.");
                                    e.printStackTrace();
                                    if (journal != null) {
                                        journal.close();
                                    }
                                }
                            } else {
                                Logging.debug("FP_SYNC", "User logged out, finishing sync.");
                                return;
                            }
                        }
                        editor.putInt(prefs.getString("USER_LOGIN", "") + "_USER_COUNTER", userServerCount);
                        editor.commit();
                    }
                }
            } catch (JSONException e) {
                Logging.debug("SYNC_API", "No success on wholeResult");
                e.printStackTrace();
            }
        } else {
            Logging.debug("FP_SYNC", "Refresh started, finishing executeSync().");
            return;
        }
        try {
            try {
                sqlExerciseBuild.deleteCharAt(sqlExerciseBuild.length() - 1);
            } catch (StringIndexOutOfBoundsException e) {
                //catch and do nothing
            }
            sqlExerciseBuild.append(";COMMIT;");
            myDBAdapter.insertSqlBatches(sqlExerciseBuild, "INSERT INTO 'exercise' ('exercise_id', 'exercise_name', " +
                    "'exercise_musclegroup', 'exercise_muscle', 'exercise_secondary_muscle', 'exercise_icon', " +
                    "'exercise_image', 'exercise_has_third', 'exercise_description', 'exercise_uuid', " +
                    "'exercise_updated_at') VALUES");
        } catch (Exception e) {

        }
        try {
            try {
                sqlLogsBuild.deleteCharAt(sqlLogsBuild.length() - 1);
            } catch (StringIndexOutOfBoundsException e) {
                //catch and do nothing
            }
            sqlLogsBuild.append(";COMMIT;");
            myDBAdapter.insertSqlBatchesLogs(sqlLogsBuild, "INSERT INTO 'logs' ('log_date', 'log_exercise_name', " +
                    "'log_workout_name', 'set_nr', 'weight', 'reps', 'notes', " +
                    "'log_exercise_musclegroup', 'log_exercise_id', 'log_update_exercise_id', 'log_calories'," +
                    " 'log_workout_time', 'log_superset', 'log_uuid', 'log_created_at', " +
                    "'log_updated_at') VALUES");
        } catch (Exception e) {

        }
        try {
            try {
                sqlTrackerBuild.deleteCharAt(sqlTrackerBuild.length() - 1);
            } catch (StringIndexOutOfBoundsException e) {
                //catch and do nothing
            }
            sqlTrackerBuild.append(";COMMIT;");
            myDBAdapter.insertSqlBatches(sqlTrackerBuild, "INSERT INTO 'tracker' ('tracker_date', 'user_height', " +
                    "'user_weight', 'user_neck', 'user_chest', 'user_waist', 'biceps_left', 'biceps_right', " +
                    "'thights_left', 'thights_right', 'calves_left', 'calves_right', 'hips', 'bmi', " +
                    "'body_fat', 'lbm', 'tracker_uuid', 'tracker_created_at', 'tracker_updated_at') VALUES");
        } catch (Exception e) {

        }
        Date endPull = new Date();
        Logging.debug("PULL_TEST", "Time for pull: " + (endPull.getTime() - startPull) / 1000);
        Logging.debug("SYNC_TEST", "User counter after pull " +
                prefs.getInt(prefs.getString("USER_LOGIN", "") + "_USER_COUNTER", 0));
    }

}

package com.lannera.point;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.format.DateFormat;

import androidx.appcompat.app.AppCompatActivity;
import com.lannera.point.util.LocaleHelper;
import com.lannera.point.util.Logging;
import com.lannera.point.util.WearCommunicationHelper;
import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.MessageClient;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements DataClient.OnDataChangedListener,
        MessageClient.OnMessageReceivedListener, CapabilityClient.OnCapabilityChangedListener {

    private DBAdapter myDBAdapter;
    SimpleDateFormat syncDateFormat;
    private SharedPreferences prefs;
    SharedPreferences.Editor editor;

    public void manageLogsRow(StringBuilder builder, boolean update, JSONObject rowObject, String userId, String deletedAt, String uuid, Date date, ArrayList /*ListViewItem*/list) {

        final String LOG_TAG = "LOG_SYNC";
        SimpleDateFormat sql_dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

        int set_nr = 0;
        String reps = "0";
        String weight = "0";
        float calories = 0;
        long time = 0;
        long sort_type = 0;
        String date_pulled = "";
        String exercise_id = "";
        String workout_id = "";
        String notes = "";
        int superset = 0;
        String exercise = "";
        String exercise_uuid = "";
        String category = "";
        if (update) {
            Cursor cursor = myDBAdapter.getLogsRowWithUUID(uuid);
            long row_id = 0;
            int order = 0;
            long insert_time = 0;
            if (cursor.moveToFirst()) {
                row_id = cursor.getLong(1);
                exercise = cursor.getString(3);
                exercise_uuid = cursor.getString(4);
                order = cursor.getInt(9);
                insert_time = cursor.getLong(11);
            }
            Logging.debug("LOG_DELETE", "Deleting with deleted_at: " + deletedAt);
            if (deletedAt != null) {
                myDBAdapter.deleteLogsRow(row_id, exercise, exercise_uuid, null, uuid, false);
                return;
            }

            // A missing set number skips the remaining identifying fields
            try {
                set_nr = rowObject.getInt("set_nr");
                reps = rowObject.getString("reps");
                String date_pulled_server = rowObject.getString("date");
                SimpleDateFormat year_format = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss.sss", Locale.getDefault());

                Date date_date = null;
                try {
                    date_date = sql_dateFormat.parse(date_pulled_server);
                } catch (ParseException error) {}
                date_pulled = year_format.format(date_date);

                exercise_id = rowObject.getString("exercise_id");
                workout_id = rowObject.getString("workout_id");
            } catch (JSONException error) {}

            try {
                weight = rowObject.getString("weight");
            } catch (JSONException error) {}
            try {
                calories = Float.valueOf(rowObject.get("calories").toString());
            } catch (JSONException error) {}
            try {
                superset = (rowObject.getString("superset").equals("true")) ? 1 : 0;
            } catch (JSONException error) {}

            try {
                String time_string = rowObject.getString("time");
                SimpleDateFormat format_time = new SimpleDateFormat("HH:mm:ss");
                format_time.setTimeZone(TimeZone.getTimeZone("GMT"));
                time = 0;
                try {
                    time = format_time.parse(time_string).getTime();
                } catch (ParseException error) {}
            } catch (JSONException error) {}

            try {
                notes = rowObject.getString("notes");
            } catch (JSONException error) {}


            Cursor e_cursor = myDBAdapter.getExerciseRowsWithName(exercise.replaceAll("'", "''"));
            if (e_cursor.moveToFirst()) category = e_cursor.getString(3);
            if (e_cursor != null) e_cursor.close();


            addLogToSort(list, date_pulled, exercise, exercise_uuid, userId, set_nr, uuid, workout_id, exercise_id);
            myDBAdapter.updateLogsRowCardio(row_id, exercise, exercise_uuid, set_nr, Float.valueOf(weight), Float.valueOf(reps), notes, category, order, insert_time,
                    time, calories, date_pulled, superset, exercise_id, uuid, userId, false);

            if (cursor != null) cursor.close();

        } else {

            // A missing set number skips the remaining identifying fields
            try {
                set_nr = rowObject.getInt("set_nr");
                reps = rowObject.getString("reps");
                String date_pulled_server = rowObject.getString("date");
                SimpleDateFormat year_format = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss.sss", Locale.getDefault());

                Date date_date = null;
                try {
                    date_date = sql_dateFormat.parse(date_pulled_server);
                } catch (ParseException error) {}
                date_pulled = year_format.format(date_date);

                exercise_id = rowObject.getString("exercise_id");
                workout_id = rowObject.getString("workout_id");
            } catch (JSONException error) {}

            try {
                weight = rowObject.getString("weight");
            } catch (JSONException error) {}
            try {
                calories = Float.valueOf(rowObject.get("calories").toString());
            } catch (JSONException error) {}
            try {
                superset = (rowObject.getString("superset").equals("true")) ? 1 : 0;
            } catch (JSONException error) {}

            try {
                String time_string = rowObject.getString("time");
                SimpleDateFormat format_time = new SimpleDateFormat("HH:mm:ss");
                format_time.setTimeZone(TimeZone.getTimeZone("GMT"));
                time = 0;
                try {
                    time = format_time.parse(time_string).getTime();
                } catch (ParseException error) {}
            } catch (JSONException error) {}

            try {
                notes = rowObject.getString("notes");
            } catch (JSONException error) {}

            long order = 0;
            String workout = "workoutThatWillNotAppearInLogs";


            Cursor w_cursor = myDBAdapter.getWorkoutRowWithUUID(workout_id);
            if (w_cursor.moveToFirst()) {
                workout = w_cursor.getString(2);
            }

            Cursor e_cursor = myDBAdapter.getExerciseRowWithUUID(exercise_id);
            if (e_cursor.moveToFirst()) {
                Logging.debug(LOG_TAG, "Getting wo ex  with uuid: " + exercise_id);
                order = e_cursor.getLong(1);
                exercise = e_cursor.getString(2);
                category = e_cursor.getString(3);
                sort_type = e_cursor.getInt(10);
            }


            addLogToSort(list, date_pulled, exercise, workout, userId, set_nr, uuid, workout_id, exercise_id);
            float weight_value = Float.valueOf(weight);
            float reps_value = Float.valueOf(reps);
            myDBAdapter.buildLogInsertSql(builder, date_pulled, exercise.replaceAll("'", "''"), workout.replaceAll("'", "''"), set_nr, weight.replaceAll("'", "''"), reps.replaceAll("'", "''"), notes.replaceAll("'", "''"), category.replaceAll("'", "''"), order, sort_type, calories, time, superset, uuid.replaceAll("'", "''"), userId.replaceAll("'", "''"));
            myDBAdapter.insertSyncLogWear(date_pulled, exercise, workout, set_nr, weight_value, reps_value, notes, category, 0, sort_type, calories, time, (superset == 1), exercise_id, uuid, userId, false);


            if (w_cursor != null) w_cursor.close();
            if (e_cursor != null) e_cursor.close();

        }
    }

    public void manageTrackerRow(StringBuilder builder, boolean update, String userId, long rowId, String type, float value, Date date, String uuid, String deletedAt) {

        float height = 0;
        float weight = 0;
        float neck = 0;
        float chest = 0;
        float waist = 0;
        float biceps_left = 0;
        float biceps_right = 0;
        float thighs_left = 0;
        float thighs_right = 0;
        float calves_left = 0;
        float calves_right = 0;
        float hips = 0;
        float bmi = 0;
        float body_fat = 0;
        float lbm = 0;

        if (type.equals("height"))
            height = value;
        else if (type.equals("weight")) {
            weight = value;
            Logging.debug("SET:SYNC","weight with value "+value);
            editor.putFloat("LAST_WEIGHT",weight);
            editor.commit();
            Logging.debug("SET:SYNC","last weight in prefs: "+prefs.getFloat("LAST_WEIGHT",0));
        }
        else if (type.equals("neck"))
            neck = value;
        else if (type.equals("chest"))
            chest = value;
        else if (type.equals("waist"))
            waist = value;
        else if (type.equals("biceps_left"))
            biceps_left = value;
        else if (type.equals("biceps_right"))
            biceps_right = value;
        else if (type.equals("thighs_left"))
            thighs_left = value;
        else if (type.equals("thighs_right"))
            thighs_right = value;
        else if (type.equals("calves_left"))
            calves_left = value;
        else if (type.equals("calves_right"))
            calves_right = value;
        else if (type.equals("hips"))
            hips = value;
        else if (type.equals("bmi"))
            bmi = value;
        else if (type.equals("body_fat"))
            body_fat = value;
        else if (type.equals("lbm"))
            lbm = value;


        DateFormat df = new DateFormat();
        String date_string = "" + df.format("yyyy-MM-dd-hh:mm:ss.sss", date);


        if (update) {
            Logging.debug("FP_SYNC", "Managing tracker row, update");
            if (deletedAt != null) {
                myDBAdapter.deleteTrackerRow(rowId, type, value, date_string, userId, deletedAt, false);
                return;
            }
            myDBAdapter.updateTrackerRow(rowId, date_string, "", height, weight, neck, chest,
                    waist, biceps_left, biceps_right, thighs_left, thighs_right, calves_left, calves_right,
                    hips, bmi, body_fat, lbm, uuid, deletedAt);
        } else {
            Logging.debug("FP_SYNC", "Managing tracker row, insert");
            if (type.equals("weight")) {
                editor.putFloat("LAST_WEIGHT", weight);
                editor.commit();
            }
            myDBAdapter.buildTrackerInsertSql(builder, userId.replaceAll("'", "''"), uuid.replaceAll("'", "''"), date_string, height, weight, neck, chest,
                    waist, biceps_left, biceps_right, thighs_left, thighs_right, calves_left, calves_right,
                    hips, bmi, body_fat, lbm);
        }
    }

    public void manageUser(JSONObject user_object, String user_updated_at) {

        String user_locale = "";
        String user_gender = "";

        try {
            user_locale = user_object.getString("locale");

            if (!user_locale.equals(LocaleHelper.getLanguage(this))){
                Logging.debug("TEST","Locale has changed, will restart after sync");
                LocaleHelper.setLocale(this, user_locale);
                editor.putBoolean("RESTART_APP",true);
                editor.putBoolean("CHANGE_LANGUAGE",true);
                editor.commit();
            }


        } catch (JSONException error) {
            error.printStackTrace();
        }

        try {
            JSONObject units_object = user_object.getJSONObject("measurement_units");

            String monday_first = user_object.getString("first_weekday");
            if (monday_first.equals("true")) {
                editor.putBoolean("MONDAY_FIRST", true);
            } else {
                editor.putBoolean("MONDAY_FIRST", false);
            }

            String count_calories = user_object.getString("calories");
            if (count_calories.equals("true")) {
                editor.putBoolean("COUNT_CALORIES", true);
            } else {
                editor.putBoolean("COUNT_CALORIES", false);
            }

            String workout_old_logs = user_object.getString("previous_logs");
            if (workout_old_logs.equals("true")) {
                editor.putBoolean("WORKOUT_OLD_LOGS", true);
            } else {
                editor.putBoolean("WORKOUT_OLD_LOGS", false);
            }

            Logging.debug("SYNC","Count calories server: "+user_object.getString("calories"));
            Logging.debug("Sync","Count calories local after pull"+prefs.getBoolean("COUNT_CALORIES",false));

            if (units_object.getString("calories").equals("kcal")) {
                editor.putBoolean("UNITS_CALORIES_KKAL", true);
            } else {
                editor.putBoolean("UNITS_CALORIES_KKAL", false);
            }
            if (units_object.getString("distance").equals("km")) {
                editor.putBoolean("UNITS_DISTANCE_KM", true);
            } else {
                editor.putBoolean("UNITS_DISTANCE_KM", false);
            }
            if (units_object.getString("height").equals("cm")) {
                editor.putBoolean("UNITS_HEIGHT_CM", true);
            } else {
                editor.putBoolean("UNITS_HEIGHT_CM", false);
            }
            if (units_object.getString("weight").equals("kg")) {
                editor.putBoolean("UNITS_WEIGHT_KG", true);
                editor.putBoolean("UNITS_WEIGHT_ST", false);
                editor.putBoolean("UNITS_WEIGHT_LB", false);
            } else if (units_object.getString("weight").equals("st")) {
                editor.putBoolean("UNITS_WEIGHT_KG", false);
                editor.putBoolean("UNITS_WEIGHT_ST", true);
                editor.putBoolean("UNITS_WEIGHT_LB", false);
            } else if (units_object.getString("weight").equals("lbs")) {
                editor.putBoolean("UNITS_WEIGHT_KG", false);
                editor.putBoolean("UNITS_WEIGHT_ST", false);
                editor.putBoolean("UNITS_WEIGHT_LB", true);
            }

            editor.putString("SETTINGS_UPDATED_AT", user_updated_at);
            editor.commit();

        } catch (JSONException error) {
            Logging.debug("SYNC_ERROR", "Error getting measurement units");
            error.printStackTrace();
        }

        String user_firstname = "";
        try {
            user_firstname = user_object.getString("firstname");
        } catch (JSONException error) {}
        String user_lastname = "";
        try {
            user_lastname = user_object.getString("lastname");
        } catch (JSONException error) {}
        String user_birthday = "";
        try {
            user_birthday = user_object.getString("birthday");
        } catch (JSONException error) {
            Logging.debug("biRTHDAY", "Excptn");
        }
        String user_avatar = "";
        try {
            user_avatar = user_object.getString("avatar");
        } catch (JSONException error) {}

        try {
            user_gender = user_object.getString("gender");
        } catch (JSONException error) {}


        editor.putString(prefs.getString("USER_LOGIN","") + "_USER_FIRST_NAME", user_firstname);
        editor.putString(prefs.getString("USER_LOGIN","") + "_USER_LAST_NAME", user_lastname);
        editor.putString(prefs.getString("USER_LOGIN","") + "_USER_GENDER", user_gender);
        editor.putString(prefs.getString("USER_LOGIN","") + "_USER_BIRTHDAY", user_birthday);
        editor.putString(prefs.getString("USER_LOGIN","") + "_USER_AVATAR", user_avatar);
        editor.commit();

        WearCommunicationHelper.getInstance(this).sendSettings();

    }

    public void syncTrialRemoval(JSONObject trialObject)
    {
        JSONObject journalObject = new JSONObject();
        try {
            trialObject.put("deleted_at",syncDateFormat.format(new Date()));
            journalObject.put("type","subscription");
            journalObject.put("object",trialObject);
            myDBAdapter.insertJournalRow(journalObject.toString(),trialObject.getString("id"));
        } catch (JSONException e) {
            Logging.debug("FP_SYNC","Failed to compile the premium trial deletion object");
            e.printStackTrace();
        }
    }

}

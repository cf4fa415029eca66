/*
 * Wraps a prebuilt SQLite database of exercises, fitness-test score bands and workout-generation
 * rows. open() builds the helper and stores the writable handle in db, which every query method
 * reads, so open() has to come before any query and close() after the last one. The helper's
 * onCreate and onUpgrade do nothing, so the tables must already be in the file at the database
 * path; copyDataBase writes that file from the bundled asset. Each query returns a cursor already
 * sent to moveToFirst, which is empty when nothing matched, and the caller is left to close it.
 */
package com.lannera.point.body;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

import com.lannera.point.util.Logging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;

public class BodyDBAdpater {
    //STRINGS

    public static final String[] ALL_EXERCISE_KEYS = {"rowid _id", "name", "musclegroup", "primary_muscle", "secondary_muscle", "icon", "image", "video", "description", "skill_level", "id", "uuid", "fullbody", "warmup"};
    public static final String KEY_EXERCISE_ID = "id";
    public static final String KEY_EXERCISE_NAME = "name";
    public static final String KEY_EXERCISE_MUSCLEGROUP = "musclegroup";
    public static final String KEY_EXERCISE_MUSCLE = "primary_muscle";
    public static final String KEY_EXERCISE_SECONDARY_MUSCLE = "secondary_muscle";
    public static final String KEY_EXERCISE_ICON = "icon";
    public static final String KEY_EXERCISE_IMAGE = "image";
    public static final String KEY_EXERCISE_HAS_THIRD = "video";
    public static final String KEY_EXERCISE_DESCRIPTION = "description";
    public static final String KEY_EXERCISE_SKILL = "skill_level";
    public static final String KEY_EXERCISE_UUID = "uuid";
    public static final String KEY_EXERCISE_FULLBODY = "fullbody";
    public static final String KEY_EXERCISE_WARMUP = "warmup";
    public static final String TABLE_EXERCISE = "exercise";


    //TEST PUSH UP STRINGS
    public static final String TABLE_PUSHUPS = "testpushups";
    public static final String KEY_TESTPUSHUP_ID = "id";
    public static final String KEY_TESTPUSHUP_MIN_AGE = "minimumAge";
    public static final String KEY_TESTPUSHUP_MAX_AGE = "maximumAge";
    public static final String KEY_TESTPUSHUP_MIN_REPS = "minimumReps";
    public static final String KEY_TESTPUSHUP_MAX_REPS = "maximumReps";
    public static final String KEY_TESTPUSHUP_GENDER = "gender";
    public static final String KEY_TESTPUSHUP_LEVEL = "level";


    //TEST WALLSIT STRINGS
    public static final String TABLE_WALLSIT = "testwallsit";
    public static final String KEY_TESTWALLSIT_ID = "id";
    public static final String KEY_TESTWALLSIT_MIN_AGE = "minimumAge";
    public static final String KEY_TESTWALLSIT_MAX_AGE = "maximumAge";
    public static final String KEY_TESTWALLSIT_MIN_REPS = "minimumReps";
    public static final String KEY_TESTWALLSIT_MAX_REPS = "maximumReps";
    public static final String KEY_TESTWALLSIT_GENDER = "gender";
    public static final String KEY_TESTWALLSIT_LEVEL = "level";

    //TEST PLANK STRINGS
    public static final String TABLE_PLANK = "testplank";
    public static final String KEY_TESTPLANK_ID = "id";
    public static final String KEY_TESTPLANK_MIN_AGE = "minimumAge";
    public static final String KEY_TESTPLANK_MAX_AGE = "maximumAge";
    public static final String KEY_TESTPLANK_MIN_REPS = "minimumReps";
    public static final String KEY_TESTPLANK_MAX_REPS = "maximumReps";
    public static final String KEY_TESTPLANK_GENDER = "gender";
    public static final String KEY_TESTPLANK_LEVEL = "level";


    //algorithm strings
    public static final String[] ALL_ALGORITM_KEYS = {"rowid _id", "uuid", "goal", "PushUp", "WallSit", "Plank", "warmup_exercise", "skill_level_warmup_exercise", "rep_time_warmup", "rest_time_warmup", "full_body_exercises", "skill_level_full_body_exercises", "rep_time_full_body", "rest_time_full_body", "abs_exercises", "skill_level_abs", "rep_time_abs", "rest_time_abs", "arms_exercises", "skill_level_arms", "rep_time_arms", "rest_time_arms", "back_exercises", "skill_level_back", "rep_time_back", "rest_time_back", "chest_exercises", "skill_level_chest", "rep_time_chest", "rest_time_chest", "shoulders_exercises", "skill_level_shoulders", "rep_time_shoulders", "rest_time_shoulders", "legs_exercises", "skill_level_legs", "rep_time_legs", "rest_time_legs"};
    public static final String KEY_ALGORITHM_UUID = "uuid";
    public static final String KEY_ALGORITHM_GOAL = "goal";
    public static final String KEY_ALGORITHM_PUSHUP = "PushUp";
    public static final String KEY_ALGORITHM_WALLSIT = "WallSit";
    public static final String KEY_ALGORITHM_PLANK = "Plank";
    public static final String KEY_ALGORITHM_WARMUPEXERCISE = "warmup_exercise";
    public static final String KEY_ALGORITHM_SKILL_WARMUP = "skill_level_warmup_exercise";
    public static final String KEY_ALGORITHM_REPTIME_WARMUP = "rep_time_warmup";
    public static final String KEY_ALGORITHM_REST_WARMUP = "rest_time_warmup";
    public static final String KEY_ALGORITHM_FULLBODY = "full_body_exercises";
    public static final String KEY_ALGORITHM_SKILLLEVEL_FULLBODY = "skill_level_full_body_exercises";
    public static final String KEY_ALGORITHM_REPTIME_FULLBODY = "rep_time_full_body";
    public static final String KEY_ALGORITHM_RESTTIME_FULLBODY = "rest_time_full_body";
    public static final String KEY_ALGORITHM_ABS_EXERCISES = "abs_exercises";
    public static final String KEY_ALGORITHM_SKILL_ABS = "skill_level_abs";
    public static final String KEY_ALGORITHM_REPTIME_ABS = "rep_time_abs";
    public static final String KEY_ALGORITHM_REST_TIME_ABS = "rest_time_abs";
    public static final String KEY_ALGORITHM_ARMS_EXERCISES = "arms_exercises";
    public static final String KEY_ALGORITHM_SKILL_LEVEL_ARMS = "skill_level_arms";
    public static final String KEY_ALGORITHM_REPTIME_ARMS = "rep_time_arms";
    public static final String KEY_ALGORITHM_RESTTIME_ARMS = "rest_time_arms";
    public static final String KEY_ALGORITHM_BACK_EXERCISES = "back_exercises";
    public static final String KEY_ALGORITHM_SKILL_BACK = "skill_level_back";
    public static final String KEY_ALGORITHM_REPTIME_BACK = "rep_time_back";
    public static final String KEY_ALGORITHM_RESTTIME_BACK = "rest_time_back";
    public static final String KEY_ALGORITHM_CHEST_EXERCISES = "chest_exercises";
    public static final String KEY_ALGORITHM_SKILL_CHEST = "skill_level_chest";
    public static final String KEY_ALGORITHM_REPTIME_CHEST = "rep_time_chest";
    public static final String KEY_ALGORITHM_RESTTIME_CHEST = "rest_time_chest";
    public static final String KEY_ALGORITHM_SHOULDERS_EXERCISES = "shoulders_exercises";
    public static final String KEY_ALGORITHM_SKILL_SHOULDERS = "skill_level_shoulders";
    public static final String KEY_ALGORITHM_REPTIME_SHOULDERS = "rep_time_shoulders";
    public static final String KEY_ALGORITHM_RESTTIME_SHOULDERS = "rest_time_shoulders";
    public static final String KEY_ALGORITHM_LEGS_EXERCISES = "legs_exercises";
    public static final String KEY_ALGORITHM_SKILL_LEGS = "skill_level_legs";
    public static final String KEY_ALGORITHM_REPTIME_LEGS = "rep_time_legs";
    public static final String KEY_ALGORITHM_RESTTIME_LEGS = "rest_time_legs";
    public static final String TABLE_ALGORITM = "algorithm";
    /**
     * Passed to SQLiteOpenHelper; because onUpgrade is empty, raising it would only stamp the new
     * version into the file without changing any table.
     */
    public static int DATABASE_VERSION = 1;

    //database strings
    public static String DATABASE_NAME = "generator";
    SimpleDateFormat syncDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    SimpleDateFormat logsDateFormat = new SimpleDateFormat("yyyy-MM-dd-hh:mm:ss.sss", Locale.getDefault());
    private final Context context;
    private DatabaseHelper myDBHelper;
    private SQLiteDatabase db;

    //CONSTRUCTOR
    public BodyDBAdpater(Context ctx) {
        this.context = ctx;
        syncDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

    }

    /**
     * Creates a new helper on each call and keeps the writable handle in db for the query methods;
     * if no file exists yet, SQLiteOpenHelper creates an empty one, which the empty onCreate
     * leaves without tables.
     */
    public SQLiteDatabase open() {
        myDBHelper = new DatabaseHelper(context);
        db = myDBHelper.getWritableDatabase();
        if (db != null) {
            return db;

        } else
            return null;

    }

    /**
     * Closes through the helper, which also closes db; the null check skips this when open() never
     * ran, since myDBHelper is null then too.
     */
    public void close() {
        if (db != null) {
            myDBHelper.close();
        }
    }

    /**
     * Distinct lookup of one exercise by its uuid column using a bound argument; with no match the
     * returned cursor is empty.
     */
    public Cursor getExerciseWithUUID(String uuid) {

        String where = KEY_EXERCISE_UUID + "=?";
        Cursor c = db.query(true, TABLE_EXERCISE, ALL_EXERCISE_KEYS, where, new String[]{String.valueOf(uuid)}, null, null, null, null);
        if (c != null) {
            c.moveToFirst();
        }

        return c;


    }

    /**
     * Accepts a single level or two levels joined by a hyphen. For "2-3" the tokenizer yields
     * one="2" and two="3", and the filter becomes warmup='YES' AND (skill_level=? OR
     * skill_level=?) with args {"2","3"}; for "2" the second nextToken throws
     * NoSuchElementException, which is swallowed, two stays empty and only skill_level "2" is
     * matched. Tokens after the second are ignored, and an empty or all-hyphen string throws from
     * the first nextToken.
     */
    public Cursor getExercisesWarmupWithSkillLevel(String skillLevel) {
        String where = "";
        String one = "";
        String two = "";
        StringTokenizer st = new StringTokenizer(skillLevel, "-");
        one = st.nextToken();
        try {
            two = st.nextToken();

        } catch (Exception e) {

        }

        where = KEY_EXERCISE_WARMUP + "='" + "YES" + "' AND " + KEY_EXERCISE_SKILL + "=?";
        String[] args = {one};
        if (!two.equals("")) {
            where = KEY_EXERCISE_WARMUP + "='" + "YES" + "' AND (" + KEY_EXERCISE_SKILL + "=? OR " + KEY_EXERCISE_SKILL + "=?)";
            args = new String[]{one, two};
        }

        Logging.debug("TEST", "warmup query: " + where);
        Cursor c = db.query(true, TABLE_EXERCISE, ALL_EXERCISE_KEYS, where, args, null, null, null, null);
        if (c != null) {
            c.moveToFirst();
        }

        return c;


    }

    /**
     * Same level parsing and one-or-two-level filter as the warmup query, but requiring the
     * fullbody column to be YES.
     */
    public Cursor getExercisesFullbodyWithSkillLevel(String skillLevel) {
        String where = "";
        String one = "";
        String two = "";
        StringTokenizer st = new StringTokenizer(skillLevel, "-");
        one = st.nextToken();
        try {
            two = st.nextToken();

        } catch (Exception e) {

        }

        where = KEY_EXERCISE_FULLBODY + "='" + "YES" + "' AND " + KEY_EXERCISE_SKILL + "=?";
        String[] args = {one};
        if (!two.equals("")) {
            where = KEY_EXERCISE_FULLBODY + "='" + "YES" + "' AND (" + KEY_EXERCISE_SKILL + "=? OR " + KEY_EXERCISE_SKILL + "=?)";
            args = new String[]{one, two};
        }

        Logging.debug("TEST", "fullbody query: " + where);
        Cursor c = db.query(true, TABLE_EXERCISE, ALL_EXERCISE_KEYS, where, args, null, null, null, null);
        if (c != null) {
            c.moveToFirst();
        }

        return c;


    }

    /**
     * Same level parsing as the warmup query; the muscle group is always the first bound argument,
     * so args are {group, one} or {group, one, two} in placeholder order. Example: ("chest",
     * "1-2") matches musclegroup 'chest' with skill_level 1 or 2.
     */
    public Cursor getExercisesMusclegroupWithSkillLevel(String muscleGroup, String skillLevel) {
        String where = "";
        String one = "";
        String two = "";
        StringTokenizer st = new StringTokenizer(skillLevel, "-");
        one = st.nextToken();
        try {
            two = st.nextToken();

        } catch (Exception e) {

        }

        where = KEY_EXERCISE_MUSCLEGROUP + "=? AND " + KEY_EXERCISE_SKILL + "=?";
        String[] args = {String.valueOf(muscleGroup), one};
        if (!two.equals("")) {
            where = KEY_EXERCISE_MUSCLEGROUP + "=? AND (" + KEY_EXERCISE_SKILL + "=? OR " + KEY_EXERCISE_SKILL + "=?)";
            args = new String[]{String.valueOf(muscleGroup), one, two};
        }

        Logging.debug("TEST", muscleGroup + " query: " + where);
        Cursor c = db.query(true, TABLE_EXERCISE, ALL_EXERCISE_KEYS, where, args, null, null, null, null);
        if (c != null) {
            c.moveToFirst();
        }

        return c;


    }

    public Cursor getSkillLevelFromTable(String table, String gender, int age, int repetitions) {
        String ageString = Integer.toString(age);
        // Only gender is bound; age and repetitions are ints written into the SQL text and the
        // table name is inserted as given. A row matches when both values fall inside its
        // inclusive bands: with age 30 and 25 reps it needs minimumAge <= 30 <= maximumAge and
        // minimumReps <= 25 <= maximumReps. The cursor holds only the level column, and more than
        // one row if bands overlap.
        String selectQuery = "Select level from " + table + " where gender = ? and  " + "minimumAge <= " + ageString + " and " + "maximumAge >= " + ageString + " and " + repetitions + " >= " + "minimumReps" + " and " + repetitions + " <= maximumReps";

        Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(gender)});
        if (c != null) {
            c.moveToFirst();
        }
        return c;
    }

    public Cursor getAlgorithmRowWIthUUID(String uuid) {
        // Selects every column with *, so column order follows the table rather than
        // ALL_ALGORITM_KEYS; read values by column name.
        String selectQuery = "select * from algorithm where uuid =?";
        Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(uuid)});
        if (c != null) {
            c.moveToFirst();
        }
        return c;
    }


    /**
     * Finds algorithm rows for a goal and three test results; all four must match exactly, bound
     * in the order goal, PushUp, WallSit, Plank. The distinct query returns the ALL_ALGORITM_KEYS
     * columns, with rowid as _id first.
     */
    public Cursor findAlgorithmGenerator(String goal, String pushUp, String wallSit, String plank) {

        String where = KEY_ALGORITHM_GOAL + "=?" + " AND " + KEY_ALGORITHM_PUSHUP + "=?" + " AND " + KEY_ALGORITHM_WALLSIT + "=?" + " AND " + KEY_ALGORITHM_PLANK + "=?";
        String[] args = {String.valueOf(goal), String.valueOf(pushUp), String.valueOf(wallSit), String.valueOf(plank)};

        Logging.debug("FIT_TEST", "Query: Select uuid from algorithm where " + where);
        Cursor c = db.query(true, TABLE_ALGORITM, ALL_ALGORITM_KEYS, where, args, null, null, null, null);
        if (c != null) {
            c.moveToFirst();
        }

        if (c != null) {
            c.moveToFirst();
        }
        return c;


    }

    // Reads the SQLite user version stored at offset 60 of the database header
    private static int getDbVersionFromFile(File fileName) throws Exception {
        // Bytes 60 to 63 are read and ByteBuffer's default big-endian order turns them into the
        // int; for example, bytes 00 00 00 01 give 1.
        RandomAccessFile raf = new RandomAccessFile(fileName, "r");
        raf.seek(60);
        byte[] buffer = new byte[4];
        raf.read(buffer, 0, 4);
        return ByteBuffer.wrap(buffer).getInt();
    }

    /**
     * Overwrites the file of the database named generator with the bundled asset generator.sqlite,
     * copying 1024 bytes at a time until read reports end of stream. If opening the asset throws,
     * nothing is written; the nested finally blocks close the output first and still close the
     * input if closing the output throws.
     */
    public void copyDataBase() throws IOException {
        String inFileName = "generator.sqlite";
        InputStream dbInputStream = null;
        dbInputStream = context.getAssets().open(inFileName);

        OutputStream dbOutputStream = null;
        try {
        String outFileName = context.getDatabasePath("generator").getAbsolutePath();
        dbOutputStream = new FileOutputStream(outFileName);

        byte[] buffer = new byte[1024];

        int length;

        while ((length = dbInputStream.read(buffer)) > 0) {

            dbOutputStream.write(buffer, 0, length);

        }

        dbOutputStream.flush();

        } finally {
            try {
                if (dbOutputStream != null) {
                    dbOutputStream.close();
                }
            } finally {

                dbInputStream.close();
            }
        }

    }

    /**
     * Opens the database named DATABASE_NAME at DATABASE_VERSION and defines no schema of its own.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        SharedPreferences prefs;
        SharedPreferences.Editor edit;
        private Context ctx;

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            this.ctx = context;
            prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
            edit = prefs.edit();
        }

        /**
         * Left empty, so a database the helper creates fresh has no tables; the schema comes only
         * from the copied asset file.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }


    }


}

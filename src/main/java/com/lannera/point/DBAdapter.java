/*
 * Keeps a fitness app's exercises, workout plans, logged sets and body measurements in one SQLite
 * file per logged-in user, and turns changes into JSON sync objects queued in a journal table for
 * a server push. Most reads go through query(), which opens the database and positions the cursor
 * with first(). Most exercise, workout and log writes store ContentValues, mirror the change to
 * the wear app through wear(), and, when asked, call a journal* helper that rereads the stored
 * row, builds the sync object and passes it to insertJournalRow. Stamps come from now() in UTC.
 * The inner PingTask runs the push in the background and reacts afterwards to flags left in
 * Preferences.
 */
package com.lannera.point;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.lannera.point.util.Preferences;
import com.lannera.point.util.QuerySendHelper;
import com.lannera.point.util.SubscriptionHelper;
import com.lannera.point.util.TimeBasedHelper;
import com.lannera.point.util.WearCommunicationHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Adapter over the user's own database: exercises, workouts, logs, body measurements and the sync
 * journal. Every method opens the database when it is not open yet, and every query method returns
 * the cursor already moved to its first row. Projections begin with "rowid _id", so the table
 * columns start at index 1.
 * Names that callers pass escaped for a SQL literal ('' for ') are turned back into the plain name
 * before they are bound, so escaped and plain names both match.
 * A write with the trailing flag set also queues the sync journal row; writes also queue the same
 * change for the wear app through QuerySendHelper.
 */
public class DBAdapter {
    //STRINGS

    public static final String TABLE_EXERCISE = "exercise";
    public static final String TABLE_WORKOUT = "workout";
    public static final String TABLE_LOGS = "logs";
    public static final String TABLE_TRACKER = "tracker";
    /**
     * Pending sync changes, one row per object uuid; journal_type holds the push bucket chosen by
     * journalType, and journal_id gives the order in which the changes were queued.
     */
    public static final String TABLE_JOURNAL = "journal";

    /**
     * Methods in this class and its callers read columns by index, so the order here is part of
     * the contract: for exercises 1 is the id, 2 the name, 7 the image, 9 the description, 12
     * updated_at and 14 the uuid. Inserting a key shifts every later index.
     */
    public static final String[] ALL_EXERCISE_KEYS = {"rowid _id", "exercise_id", "exercise_name", "exercise_musclegroup", "exercise_muscle", "exercise_secondary_muscle", "exercise_icon", "exercise_image", "exercise_has_third", "exercise_description", "exercise_update_id", "exercise_created_at", "exercise_updated_at", "exercise_deleted_at", "exercise_uuid"};
    /**
     * Indices used below: 2 workout_name, 3 workout_exercise_name (the parent workout of an item
     * row), 4 order, 5 is_separator, 7 and 8 target sets and reps, 9 exercise_id, 10 description
     * or label text, 14 superset, 16 updated_at, 18 uuid and 20 last_breaktimer.
     */
    public static final String[] ALL_WORKOUT_KEYS = {"rowid _id", "workout_id", "workout_name", "workout_exercise_name", "workout_order_nr", "is_separator", "exercise_musclegroup", "target_set_nr", "target_reps_nr", "exercise_id", "workout_description", "last_weight", "last_reps", "last_notes", "workout_superset", "workout_created_at", "workout_updated_at", "workout_deleted_at", "workout_uuid", "workout_generated", "last_breaktimer"};
    /**
     * Indices used below: 2 log_date, 3 exercise name, 4 workout name, 5 set_nr, 6 weight, 7
     * notes, 8 muscle group, 9 exercise id, 10 reps, 11 update exercise id, 12 superset, 13
     * workout time, 14 calories, 16 updated_at and 18 uuid.
     */
    public static final String[] ALL_LOGS_KEYS = {"rowid _id", "log_id", "log_date", "log_exercise_name", "log_workout_name", "set_nr", "weight", "notes", "log_exercise_musclegroup", "log_exercise_id", "reps", "log_update_exercise_id", "log_superset", "log_workout_time", "log_calories", "log_created_at", "log_updated_at", "log_deleted_at", "log_uuid"};
    /**
     * Index 2 is the date, 4 to 18 the measures in TRACKER_MEASURES order, 20 updated_at and 22
     * the uuid.
     */
    public static final String[] ALL_TRACKER_KEYS = {"rowid _id", "tracker_id", "tracker_date", "tracker_user", "user_height", "user_weight", "user_neck", "user_chest", "user_waist", "biceps_left", "biceps_right", "thights_left", "thights_right", "calves_left", "calves_right", "hips", "bmi", "body_fat", "lbm", "tracker_created_at", "tracker_updated_at", "tracker_deleted_at", "tracker_uuid"};
    public static final String[] ALL_JOURNAL_KEYS = {"rowid _id", "journal_id", "journal_value", "journal_uuid", "journal_type"};

    /**
     * The tracker measure columns (cursor indices 4 to 18) and the sync category of each.
     */
    private static final String[] TRACKER_MEASURES = {"user_height", "user_weight", "user_neck", "user_chest", "user_waist", "biceps_left", "biceps_right", "thights_left", "thights_right", "calves_left", "calves_right", "hips", "bmi", "body_fat", "lbm"};
    /**
     * Parallel to TRACKER_MEASURES: entry i names the category of measure i, which sits in cursor
     * column 4 + i. For example user_weight is entry 1, cursor column 5, category "weight". The
     * category spelling differs from the column spelling for the thigh measures, so the two arrays
     * cannot be derived from each other.
     */
    private static final String[] TRACKER_CATEGORIES = {"height", "weight", "neck", "chest", "waist", "biceps_left", "biceps_right", "thighs_left", "thighs_right", "calves_left", "calves_right", "hips", "bmi", "body_fat", "lbm"};

    /**
     * A workout is one header row (workout_exercise_name NULL) and its item rows: exercises and
     * labels, whose workout_exercise_name holds the workout's name.
     */
    private static final String HEADER = "workout_exercise_name IS NULL";

    /**
     * exercise_id is an INTEGER PRIMARY KEY without AUTOINCREMENT, so it aliases rowid and
     * insertExerciseRow supplies the id itself. Column order matches ALL_EXERCISE_KEYS after its
     * leading rowid entry.
     */
    private static final String CREATE_EXERCISE = "CREATE TABLE exercise (exercise_id INTEGER PRIMARY KEY, exercise_name TEXT, exercise_musclegroup TEXT, exercise_muscle TEXT, exercise_secondary_muscle TEXT, exercise_icon TEXT, exercise_image TEXT, exercise_has_third TEXT, exercise_description TEXT, exercise_update_id INTEGER DEFAULT 0, exercise_created_at TEXT, exercise_updated_at TEXT, exercise_deleted_at TEXT, exercise_uuid TEXT)";
    /**
     * workout_name defaults to an empty string, so item rows, which only set
     * workout_exercise_name, carry no workout name of their own. workout_order_nr defaults to
     * 1111, the same value the item inserts store for order -1.
     */
    private static final String CREATE_WORKOUT = "CREATE TABLE workout (workout_id INTEGER PRIMARY KEY AUTOINCREMENT, workout_name TEXT DEFAULT '', workout_exercise_name TEXT, workout_order_nr INTEGER DEFAULT 1111, is_separator INTEGER DEFAULT 0, exercise_musclegroup TEXT, target_set_nr TEXT, target_reps_nr TEXT, exercise_id INTEGER DEFAULT 0, workout_description TEXT, last_weight REAL DEFAULT 0, last_reps REAL DEFAULT 0, last_notes TEXT, workout_superset INTEGER DEFAULT 0, workout_created_at TEXT, workout_updated_at TEXT, workout_deleted_at TEXT, workout_uuid TEXT, workout_generated INTEGER DEFAULT 0, last_breaktimer INTEGER DEFAULT 0)";
    /**
     * Weight and reps are REAL, so fractional values are kept; log_workout_time and the superset
     * flag are integers.
     */
    private static final String CREATE_LOGS = "CREATE TABLE logs (log_id INTEGER PRIMARY KEY AUTOINCREMENT, log_date TEXT, log_exercise_name TEXT, log_workout_name TEXT, set_nr INTEGER, weight REAL DEFAULT 0, notes TEXT, log_exercise_musclegroup TEXT, log_exercise_id INTEGER DEFAULT 0, reps REAL DEFAULT 0, log_update_exercise_id INTEGER DEFAULT 0, log_superset INTEGER DEFAULT 0, log_workout_time INTEGER DEFAULT 0, log_calories REAL DEFAULT 0, log_created_at TEXT, log_updated_at TEXT, log_deleted_at TEXT, log_uuid TEXT)";
    /**
     * Every measure column defaults to 0; the getters treat 0 as absent, which is how one table
     * holds one measure per row.
     */
    private static final String CREATE_TRACKER = "CREATE TABLE tracker (tracker_id INTEGER PRIMARY KEY AUTOINCREMENT, tracker_date TEXT, tracker_user TEXT, user_height REAL DEFAULT 0, user_weight REAL DEFAULT 0, user_neck REAL DEFAULT 0, user_chest REAL DEFAULT 0, user_waist REAL DEFAULT 0, biceps_left REAL DEFAULT 0, biceps_right REAL DEFAULT 0, thights_left REAL DEFAULT 0, thights_right REAL DEFAULT 0, calves_left REAL DEFAULT 0, calves_right REAL DEFAULT 0, hips REAL DEFAULT 0, bmi REAL DEFAULT 0, body_fat REAL DEFAULT 0, lbm REAL DEFAULT 0, tracker_created_at TEXT, tracker_updated_at TEXT, tracker_deleted_at TEXT, tracker_uuid TEXT)";
    /**
     * journal_value holds the complete JSON text of one sync object.
     */
    private static final String CREATE_JOURNAL = "CREATE TABLE journal (journal_id INTEGER PRIMARY KEY AUTOINCREMENT, journal_value TEXT, journal_uuid TEXT, journal_type TEXT)";

    /**
     * Passed to SQLiteOpenHelper by the one-argument constructor; the two-argument constructor
     * lets a caller open with another version number.
     */
    public static int DATABASE_VERSION = 15;

    //database strings
    public static String DATABASE_NAME = "MyDb";

    /**
     * Held by the backup agent while it copies the database file, and by open().
     */
    public static final Object dbLock = new Object();

    /**
     * Default-locale format in UTC; only PingTask uses it, to parse the stored subscription end.
     */
    SimpleDateFormat syncDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    /**
     * US locale keeps the digits ASCII in stamps sent to the server, whatever the device language;
     * now() formats with it.
     */
    SimpleDateFormat syncStampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    /**
     * Formats a duration in milliseconds as a clock time. Because the zone is UTC, the epoch reads
     * 00:00:00, so 3725000 ms formats as "01:02:05"; durations of a day or more wrap around.
     */
    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
    private final Context context;
    private final int version;
    /**
     * Replaced on each reopen, so close() always reaches the helper that owns the current db.
     */
    private DatabaseHelper myDBHelper;
    /**
     * Cached connection; open() reuses it until it is closed.
     */
    private SQLiteDatabase db;

    //CONSTRUCTOR
    public DBAdapter(Context ctx) {
        this(ctx, DATABASE_VERSION);
    }

    public DBAdapter(Context ctx, int version) {
        this.context = ctx;
        this.version = version;
        // The three formats are set to UTC here because SimpleDateFormat starts in the device
        // zone; stamps and durations would otherwise shift with it.
        syncDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        syncStampFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Opens the database of the logged-in user (the file is named after USER_LOGIN), or the
     * default database when nobody is logged in. An open database is returned as it is.
     */
    public SQLiteDatabase open() {
        // The null or closed check and the reopen happen under the lock, so a second caller cannot
        // create a second helper in between and the file is not opened while another holder of
        // dbLock is working on it.
        synchronized (dbLock) {
            if (db == null || !db.isOpen()) {
                // Read on every reopen: after a login change the old file stays in use until
                // close() is called, because an open db is returned as it is.
                String login = PreferenceManager.getDefaultSharedPreferences(context).getString("USER_LOGIN", "");
                // The login itself is the file name, so each user gets a separate database; with
                // no login the shared file named by DATABASE_NAME is used.
                myDBHelper = new DatabaseHelper(context, login.equals("") ? DATABASE_NAME : login, version);
                db = myDBHelper.getWritableDatabase();
            }
        }
        return db;
    }

    /**
     * Closing the helper closes db as well, so the next open() sees it closed and reads USER_LOGIN
     * again.
     */
    public void close() {
        if (myDBHelper != null) {
            myDBHelper.close();
        }
    }

    // ==========================================================
    // exercise
    // ==========================================================

    public Cursor getExerciseRow(long id) {
        return query(TABLE_EXERCISE, ALL_EXERCISE_KEYS, "exercise_id=?", args(id), null, null, null);
    }

    public Cursor getExerciseRowWithUUID(String uuid) {
        return query(TABLE_EXERCISE, ALL_EXERCISE_KEYS, "exercise_uuid=?", args(uuid), null, null, null);
    }

    public Cursor getExerciseRowWithUpdateId(long updateId) {
        return query(TABLE_EXERCISE, ALL_EXERCISE_KEYS, "exercise_update_id=?", args(updateId), null, null, null);
    }

    public Cursor getExerciseRowsWithName(String name) {
        return query(TABLE_EXERCISE, ALL_EXERCISE_KEYS, "exercise_name=?", args(value(name)), null, null, null);
    }

    /**
     * muscleGroup is the entry name of the group's string resource, e.g. "Chest".
     */
    public Cursor getExerciseRowsWithMuscleGroup(String muscleGroup) {
        // Sorted by exercise name; the group value is bound as given, without the quote handling
        // that names get.
        return query(TABLE_EXERCISE, ALL_EXERCISE_KEYS, "exercise_musclegroup=?", args(muscleGroup), null, "exercise_name", null);
    }

    public Cursor getAllExerciseRows() {
        return query(TABLE_EXERCISE, ALL_EXERCISE_KEYS, null, null, null, "exercise_name", null);
    }

    public Cursor getAllExerciseRowsWithMuscle(String muscle) {
        return query(TABLE_EXERCISE, ALL_EXERCISE_KEYS, "exercise_muscle=?", args(muscle), null, "exercise_name", null);
    }

    /**
     * Same rows and order as getAllExerciseRows.
     */
    public Cursor getAllExerciseRowsForMax() {
        return getAllExerciseRows();
    }

    /**
     * Exercises the user created: built-in exercises carry an update id above 0.
     */
    public Cursor getAllExerciseCustomRows() {
        // The condition also takes negative update ids; insertExerciseRow stores 0, so every
        // exercise inserted through it counts as custom.
        return query(TABLE_EXERCISE, ALL_EXERCISE_KEYS, "exercise_update_id<=0", null, null, "exercise_name", null);
    }

    public Cursor getAllBicepsRows() {
        // The condition is a fixed SQL fragment joined into getArmsRows' selection, so it needs no
        // bind arguments.
        return getArmsRows("exercise_muscle='muscle_biceps_brachii'");
    }

    public Cursor getAllTricepsRows() {
        return getArmsRows("exercise_muscle='muscle_triceps_brachii'");
    }

    public Cursor getAllForearmsRows() {
        return getArmsRows("exercise_muscle IN ('muscle_brachioradialis', 'muscle_flexor_carpi_ulnaris')");
    }

    public Cursor getAllOtherExericseRows() {
        // Arms exercises outside the four muscles above. A row whose exercise_muscle is NULL is
        // not returned, since NOT IN on NULL yields NULL in SQL.
        return getArmsRows("exercise_muscle NOT IN ('muscle_biceps_brachii', 'muscle_triceps_brachii', 'muscle_brachioradialis', 'muscle_flexor_carpi_ulnaris')");
    }

    private Cursor getArmsRows(String muscleCondition) {
        // Every variant is limited to the 'Arms' group and sorted by name.
        return query(TABLE_EXERCISE, ALL_EXERCISE_KEYS, "exercise_musclegroup='Arms' AND " + muscleCondition, null, null, "exercise_name", null);
    }

    /**
     * Inserts a custom exercise (update id 0). A null uuid gets a new one, a null updatedAt is now.
     */
    public void insertExerciseRow(long id, String name, String muscleGroup, String muscle, String secondaryMuscle, String icon, String image, String hasThird, String description, String uuid, String updatedAt, boolean journal) {
        if (uuid == null) uuid = newUUID();
        if (updatedAt == null) updatedAt = now();
        // created_at gets the same value as updated_at, so a new exercise reads as unchanged since
        // creation.
        ContentValues values = exerciseValues(name, muscleGroup, muscle, secondaryMuscle, icon, image, hasThird, description, updatedAt);
        values.put("exercise_id", id);
        values.put("exercise_update_id", 0);
        values.put("exercise_created_at", updatedAt);
        values.put("exercise_uuid", uuid);
        // The id is the caller's, not generated; an id that already exists makes this insert fail
        // on the primary key.
        open().insert(TABLE_EXERCISE, null, values);
        wear().insertExercise(id, name, muscleGroup, muscle, secondaryMuscle, icon, image, hasThird, description, uuid, updatedAt);
        // Journaling must follow the insert: journalExercise reads the row back by id and queues
        // nothing when it is missing.
        if (journal) journalExercise(id, null);
    }

    public void updateExerciseRow(long id, String uuid, String name, String muscleGroup, String muscle, String secondaryMuscle, String icon, String image, String hasThird, String description, int updateId, String updatedAt, String deletedAt, boolean journal) {
        if (updatedAt == null) updatedAt = now();
        // Every text column is overwritten, so a null argument clears the stored value.
        ContentValues values = exerciseValues(name, muscleGroup, muscle, secondaryMuscle, icon, image, hasThird, description, updatedAt);
        values.put("exercise_uuid", uuid);
        values.put("exercise_update_id", updateId);
        // A null deletedAt clears any stored deletion mark.
        values.put("exercise_deleted_at", deletedAt);
        open().update(TABLE_EXERCISE, values, "exercise_id=?", args(id));
        // The wear app gets a condition on the local id but neither the uuid nor the update id.
        wear().updateExercise("exercise_id=" + id, name, muscleGroup, muscle, secondaryMuscle, icon, image, description, updatedAt);
        // After the update, so the queued JSON carries the new values.
        if (journal) journalExercise(id, null);
    }

    /**
     * Changes only the description: updated_at is not stamped and nothing is journaled.
     */
    public void updateExerciseRowForBodyWorkout(String uuid, String description) {
        ContentValues values = new ContentValues();
        values.put("exercise_description", description);
        open().update(TABLE_EXERCISE, values, "exercise_uuid=?", args(uuid));
        // Read back so the wear app receives the complete row; column 12 is the stored updated_at.
        Cursor c = getExerciseRowWithUUID(uuid);
        if (c.moveToFirst()) {
            wear().updateExercise("exercise_id=" + c.getLong(1), c.getString(2), c.getString(3), c.getString(4), c.getString(5), c.getString(6), c.getString(7), description, c.getString(12));
        }
        c.close();
    }

    public void deleteExerciseRow(long id, String deletedAt, boolean journal) {
        // The journal row is built before the delete because journalExercise rereads the row. The
        // deletion time becomes both updated_at and deleted_at, so the object lands in the
        // "deleted" bucket.
        if (journal) journalExercise(id, deletedAt != null ? deletedAt : now());
        open().delete(TABLE_EXERCISE, "exercise_id=?", args(id));
        wear().deleteExercise("exercise_id=" + id);
    }

    /**
     * Appends one row for the batch "INSERT INTO 'exercise' (exercise_id, ... exercise_updated_at)
     * VALUES". The caller escapes the text values; image, uuid and updatedAt may be null.
     */
    public void buildExerciseInsertSql(StringBuilder sb, long id, String name, String muscleGroup, String muscle, String secondaryMuscle, String icon, String image, String description, String uuid, String updatedAt) {
        // Each row ends with a comma, so consecutive calls join into one VALUES list.
        // exercise_has_third is written as the fixed 'yes'. A null value becomes an unquoted NULL,
        // for example an id of 5 with no image gives "(5,...,NULL,'yes',...)".
        sb.append("(").append(id).append(",").append(literal(name)).append(",").append(literal(muscleGroup)).append(",")
                .append(literal(muscle)).append(",").append(literal(secondaryMuscle)).append(",").append(literal(icon)).append(",")
                .append(literal(image)).append(",'yes',").append(literal(description)).append(",").append(literal(uuid)).append(",")
                .append(literal(updatedAt)).append("),");
    }

    /**
     * Appends the journal row of a custom exercise for the batch "INSERT INTO 'journal'
     * ('journal_value', 'journal_uuid', 'journal_type') VALUES", stamped with now.
     */
    public void updateExerciseForSync(boolean withImage, HashMap exerciseMap, String now, StringBuilder sb, String deletedAt, String unused, long id, String uuid, String name, String muscleGroup, String muscle, String secondaryMuscle, String icon, String image, String description, int updateId) {
        try {
            // Both updated_at and the journal stamp are the batch's now, not the exercise's stored
            // time.
            JSONObject json = exerciseJson(uuid, name, muscleGroup, muscle, secondaryMuscle, image, description, now, deletedAt);
            // The JSON is quoted again by doubling single quotes so it survives as a SQL literal.
            // Rows appended here bypass insertJournalRow, so an older queued row with the same
            // uuid is not removed by them.
            sb.append("(").append(literal(json.toString().replace("'", "''"))).append(",").append(literal(uuid))
                    .append(",").append(literal(journalType(json))).append("),");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Gives every exercise that has none a uuid.
     */
    public void fixSyncExercises() {
        fillUUIDs(TABLE_EXERCISE, "exercise_uuid");
    }

    /**
     * Shared by insert and update; id, uuid, update id and the created and deleted stamps are set
     * by each caller.
     */
    private ContentValues exerciseValues(String name, String muscleGroup, String muscle, String secondaryMuscle, String icon, String image, String hasThird, String description, String updatedAt) {
        ContentValues values = new ContentValues();
        values.put("exercise_name", name);
        values.put("exercise_musclegroup", muscleGroup);
        values.put("exercise_muscle", muscle);
        values.put("exercise_secondary_muscle", secondaryMuscle);
        values.put("exercise_icon", icon);
        values.put("exercise_image", image);
        values.put("exercise_has_third", hasThird);
        values.put("exercise_description", description);
        values.put("exercise_updated_at", updatedAt);
        return values;
    }

    // ==========================================================
    // workout
    // ==========================================================

    /**
     * Workout header rows, the top of the list first.
     */
    public Cursor getAllWorkouts() {
        // Descending, so the highest order number is on top; insertWorkoutWoRow gives a new
        // workout the highest number, which puts it first.
        return query(TABLE_WORKOUT, ALL_WORKOUT_KEYS, HEADER, null, null, "workout_order_nr DESC", null);
    }

    public Cursor getWorkoutRow(long id) {
        return query(TABLE_WORKOUT, ALL_WORKOUT_KEYS, "workout_id=?", args(id), null, null, null);
    }

    public Cursor getWorkoutRowWithUUID(String uuid) {
        return query(TABLE_WORKOUT, ALL_WORKOUT_KEYS, "workout_uuid=?", args(uuid), null, null, null);
    }

    /**
     * nameLiteral is the name as a SQL string literal: quoted, with inner quotes doubled.
     */
    public Cursor getWorkoutRowWithName(String nameLiteral) {
        // unquote drops the first and last characters and undoes the doubled quotes, e.g. the
        // literal 'Leg''s day' becomes Leg's day.
        return getWorkoutHeader(unquote(nameLiteral));
    }

    public Cursor getWorkoutWithOrderId(int order) {
        // HEADER keeps item rows out, which carry their own order numbers.
        return query(TABLE_WORKOUT, ALL_WORKOUT_KEYS, HEADER + " AND workout_order_nr=?", args(order), null, null, null);
    }

    /**
     * The exercise and label rows of one workout in their order. nameLiteral is the workout's
     * name as a SQL string literal.
     */
    public Cursor getAllWorkoutsExercises(String nameLiteral) {
        return getWorkoutItems(unquote(nameLiteral));
    }

    public Cursor getWorkoutExerciseRowWithExerciseId(long exerciseId) {
        // is_separator=0 leaves labels out; header rows also have is_separator 0 but their
        // exercise_id stays at its default 0.
        return query(TABLE_WORKOUT, ALL_WORKOUT_KEYS, "exercise_id=? AND is_separator=0", args(exerciseId), null, null, null);
    }

    /**
     * The stored break timer of a workout exercise row, -1 when there is no such row. Closes the
     * database before it returns.
     */
    public long getLastBreakTimer(long workoutRowId) {
        Cursor c = getWorkoutRow(workoutRowId);
        // -1 lets callers tell a missing row from a stored 0, which is the column default.
        long breakTimer = c.moveToFirst() ? c.getLong(20) : -1;
        c.close();
        // The connection is closed before returning, so the next call on this adapter opens it
        // again.
        close();
        return breakTimer;
    }

    /**
     * Journals nothing: callers write the workout's journal row themselves. The flag marks a user
     * change, which is stamped and sent to the wear app.
     */
    public void saveLastBreakTimer(long workoutRowId, long value, String workoutName, boolean userChange) {
        ContentValues values = new ContentValues();
        values.put("last_breaktimer", value);
        // Only user changes are stamped and mirrored; values restored from sync leave updated_at
        // alone.
        if (userChange) values.put("workout_updated_at", now());
        open().update(TABLE_WORKOUT, values, "workout_id=?", args(workoutRowId));
        if (userChange) wear().updateBreakTimer(value, "workout_id=" + workoutRowId);
    }

    /**
     * The sync object of a workout and its items: {"type":"workout","object":{id, name,
     * description, order_id, updated_at, deleted_at, items}}. Break timers are sent in seconds.
     * A null updatedAt is now.
     */
    public JSONObject getAllWorkoutDataForSync(String workoutName, String updatedAt, String deletedAt) {
        // The name is unescaped first, so a header and its items are found whether the caller
        // passed Leg''s or Leg's.
        String name = value(workoutName);
        JSONObject data = new JSONObject();
        try {
            JSONObject object = new JSONObject();
            Cursor header = getWorkoutHeader(name);
            // Without a header the id is empty and description and order_id are left out, but the
            // items are still collected.
            object.put("id", header.moveToFirst() ? header.getString(18) : "");
            object.put("name", name);
            if (header.moveToFirst()) {
                object.put("description", header.getString(10));
                object.put("order_id", header.getInt(4));
            }
            header.close();
            object.put("updated_at", updatedAt != null ? updatedAt : now());
            if (deletedAt != null) object.put("deleted_at", deletedAt);

            JSONArray items = new JSONArray();
            Cursor c = getWorkoutItems(name);
            // The cursor is already on its first row; for an empty cursor isAfterLast is true, so
            // the loop does not run and items is an empty array.
            while (!c.isAfterLast()) {
                JSONObject item = new JSONObject();
                item.put("id", c.getString(18));
                item.put("order_id", c.getInt(4));
                item.put("updated_at", c.getString(16));
                // Label rows send their text, taken from workout_description; exercise rows send
                // their targets instead.
                if (c.getInt(5) == 1) {
                    item.put("type", "label");
                    item.put("label", c.getString(10));
                } else {
                    item.put("type", "exercise");
                    // Column 9 is the local exercise id; the server gets that exercise's uuid, and
                    // when the exercise row is gone exercise_id is left out of the item.
                    Cursor exercise = getExerciseRow(c.getLong(9));
                    if (exercise.moveToFirst()) item.put("exercise_id", exercise.getString(14));
                    exercise.close();
                    item.put("target_set_nr", c.getString(7));
                    item.put("target_reps_nr", c.getString(8));
                    // Sent as the text "true" or "false", not a JSON boolean.
                    item.put("superset", c.getInt(14) == 1 ? "true" : "false");
                    // A zero timer, the column default, is left out; a plain 61000 is sent as 60.
                    if (c.getLong(20) > 0) item.put("last_breaktimer", breakTimerSeconds(c.getLong(20)));
                }
                items.put(item);
                c.moveToNext();
            }
            c.close();
            object.put("items", items);
            data.put("type", "workout");
            data.put("object", object);
        } catch (JSONException e) {
            // On a JSON failure the object is returned as filled so far, possibly without
            // "object"; journalWorkout's own catch then drops the change.
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Inserts a workout header. order -1 (unspecified) takes the next order after the highest.
     * generated marks a workout made by the body-weight generator.
     */
    public void insertWorkoutWoRow(String name, String description, int order, String uuid, String updatedAt, boolean journal, boolean generated) {
        if (uuid == null) uuid = newUUID();
        if (updatedAt == null) updatedAt = now();
        // Only header rows count, since items carry their own order. With headers at 1, 2 and 3
        // the new one gets 4; with none, IFNULL turns the NULL maximum into 0 and the first
        // workout gets 1.
        if (order == -1) order = (int) DatabaseUtils.longForQuery(open(), "SELECT IFNULL(MAX(workout_order_nr), 0) + 1 FROM workout WHERE " + HEADER, null);
        ContentValues values = new ContentValues();
        values.put("workout_name", name);
        values.put("workout_description", description);
        values.put("workout_order_nr", order);
        values.put("workout_created_at", updatedAt);
        values.put("workout_updated_at", updatedAt);
        values.put("workout_uuid", uuid);
        values.put("workout_generated", generated ? 1 : 0);
        // No workout_exercise_name is set, so the row matches HEADER and is the workout's header.
        open().insert(TABLE_WORKOUT, null, values);
        wear().insertWorkout(uuid, name, order, description, updatedAt);
        // After the insert, because journalWorkout finds the header by name to stamp it and to
        // read its uuid.
        if (journal) journalWorkout(name, null);
    }

    /**
     * Inserts a label row. The int placeholders (target sets and reps, last weight, reps and notes)
     * belong to exercise rows and are not stored.
     */
    public long insertWorkoutRow(String workoutName, int isSeparator, String muscleGroup, int targetSets, int targetReps, int exerciseId, String label, int lastWeight, int lastReps, String lastNotes, String uuid, int order, String updatedAt, boolean journal) {
        if (uuid == null) uuid = newUUID();
        if (updatedAt == null) updatedAt = now();
        ContentValues values = new ContentValues();
        // The name is stored as passed, without value(), unlike insertWorkoutRowFromExercises.
        values.put("workout_exercise_name", workoutName);
        values.put("is_separator", isSeparator);
        values.put("exercise_musclegroup", muscleGroup);
        values.put("exercise_id", exerciseId);
        // A label's text lives in workout_description, the column the sync object reads for
        // "label".
        values.put("workout_description", label);
        // An unspecified order becomes 1111, so new rows sort after numbered ones; getWorkoutItems
        // then breaks the tie by workout_id, keeping them in insertion order.
        values.put("workout_order_nr", order == -1 ? 1111 : order);
        values.put("workout_created_at", updatedAt);
        values.put("workout_updated_at", updatedAt);
        values.put("workout_uuid", uuid);
        long id = open().insert(TABLE_WORKOUT, null, values);
        wear().insertWorkoutSeparator(uuid, workoutName, muscleGroup, exerciseId, label, order, isSeparator, updatedAt);
        if (journal) journalWorkout(workoutName, null);
        return id;
    }

    public long insertWorkoutRowFromExercises(String uuid, String workoutName, String muscleGroup, long exerciseId, String targetSets, String targetReps, int order, int superset, String updatedAt, boolean journal) {
        // The name is unescaped before it is stored, so lookups through value() and unquote() find
        // the row.
        String name = value(workoutName);
        if (uuid == null) uuid = newUUID();
        if (updatedAt == null) updatedAt = now();
        ContentValues values = new ContentValues();
        values.put("workout_exercise_name", name);
        values.put("exercise_musclegroup", muscleGroup);
        values.put("exercise_id", exerciseId);
        // Null targets are stored as empty text, while the wear app gets the raw values.
        values.put("target_set_nr", targetSets == null ? "" : targetSets);
        values.put("target_reps_nr", targetReps == null ? "" : targetReps);
        values.put("workout_order_nr", order == -1 ? 1111 : order);
        values.put("workout_superset", superset);
        values.put("workout_created_at", updatedAt);
        values.put("workout_updated_at", updatedAt);
        values.put("workout_uuid", uuid);
        long id = open().insert(TABLE_WORKOUT, null, values);
        // The new local row id is passed to the wear app along with the uuid.
        wear().insertWorkoutExercise(id, uuid, name, muscleGroup, exerciseId, targetSets, targetReps, order, superset, updatedAt);
        // The workout is journaled under the unescaped name, which is the name stored in its
        // header.
        if (journal) journalWorkout(name, null);
        return id;
    }

    /**
     * Updates the header with this uuid; order -1 keeps the stored order. A new name is carried
     * into the workout's rows and logs.
     */
    public void updateWorkout(String oldName, String newName, String description, int order, String uuid, String updatedAt, boolean journal) {
        ContentValues values = new ContentValues();
        values.put("workout_name", newName);
        values.put("workout_description", description);
        // Leaving order out of the values keeps the stored one; the wear app still receives the
        // -1.
        if (order != -1) values.put("workout_order_nr", order);
        values.put("workout_updated_at", updatedAt != null ? updatedAt : now());
        // Matched by uuid, not by name, so the header is found while the name is changing.
        open().update(TABLE_WORKOUT, values, "workout_uuid=?", args(uuid));
        wear().updateWorkout(is("workout_uuid", uuid), newName, description, order);
        // Item rows and logs are renamed before journaling, so the object built under newName
        // already contains the items.
        updateWorkoutExercises(value(oldName), newName, "");
        updateLogsWorkoutName(value(oldName), newName, "");
        if (journal) journalWorkout(newName, null);
    }

    /**
     * Overwrites a workout exercise or label row with pulled data. The int placeholders are not
     * stored; target sets and reps follow through updateWorkoutSetsXReps.
     */
    public void updateWorkoutRow(long id, String workoutName, String workoutExerciseName, int order, int isSeparator, String muscleGroup, int targetSets, int targetReps, int exerciseId, String description, int lastWeight, int lastReps, String lastNotes, int superset, String updatedAt, String uuid) {
        // Writes pulled data as given: updated_at is not replaced by now, and nothing is
        // journaled, so the pulled change is not pushed back.
        ContentValues values = new ContentValues();
        values.put("workout_name", workoutName);
        values.put("workout_exercise_name", workoutExerciseName);
        values.put("workout_order_nr", order);
        values.put("is_separator", isSeparator);
        values.put("exercise_musclegroup", muscleGroup);
        values.put("exercise_id", exerciseId);
        values.put("workout_description", description);
        values.put("workout_superset", superset);
        values.put("workout_updated_at", updatedAt);
        values.put("workout_uuid", uuid);
        open().update(TABLE_WORKOUT, values, "workout_id=?", args(id));
        wear().updateWorkoutExerciseFromSync(is("workout_uuid", uuid), workoutExerciseName, order, isSeparator, muscleGroup, exerciseId, description, updatedAt, superset == 1);
    }

    public void updateWorkoutExercises(String oldName, String newName, String unused) {
        ContentValues values = new ContentValues();
        values.put("workout_exercise_name", newName);
        // Moves every item row of the workout to the new parent name; the header is renamed by
        // updateWorkout itself.
        open().update(TABLE_WORKOUT, values, "workout_exercise_name=?", args(oldName));
        wear().updateWorkoutExercisesName(is("workout_exercise_name", oldName), newName);
    }

    public void updateWorkoutOrder(String workoutName, int order, boolean journal) {
        String name = value(workoutName);
        ContentValues values = new ContentValues();
        values.put("workout_order_nr", order);
        // HEADER keeps item rows out; they carry an empty workout_name and get their order from
        // updateWorkoutExerciseOrder.
        open().update(TABLE_WORKOUT, values, HEADER + " AND workout_name=?", args(name));
        wear().updateWorkoutOrder(is("workout_name", name), order);
        if (journal) journalWorkout(name, null);
    }

    /**
     * isLast marks the last row of a reorder; the workout is journaled once, then.
     */
    public void updateWorkoutExerciseOrder(String uuid, long id, int order, String workoutName, boolean isLast) {
        // One stamp for the table and the wear copy, so both record the same time.
        String now = now();
        ContentValues values = new ContentValues();
        values.put("workout_order_nr", order);
        values.put("workout_updated_at", now);
        open().update(TABLE_WORKOUT, values, "workout_id=?", args(id));
        wear().updateWorkoutExerciseOrder(is("workout_uuid", uuid), order, now);
        // journalWorkout rebuilds the object from all rows, so journaling once at the end carries
        // every new order number set by the earlier calls.
        if (isLast) journalWorkout(workoutName, null);
    }

    /**
     * isLast marks the last row of a change; the workout is journaled once, then.
     */
    public void updateWorkoutSuperset(String uuid, long id, boolean superset, String workoutName, boolean isLast) {
        String now = now();
        ContentValues values = new ContentValues();
        values.put("workout_superset", superset ? 1 : 0);
        values.put("workout_updated_at", now);
        open().update(TABLE_WORKOUT, values, "workout_id=?", args(id));
        wear().updateWorkoutSuperset(is("workout_uuid", uuid), superset, now);
        if (isLast) journalWorkout(workoutName, null);
    }

    public void updateWorkoutSetsXReps(String uuid, long id, String sets, String reps, String workoutName, boolean journal) {
        String now = now();
        ContentValues values = new ContentValues();
        values.put("target_set_nr", sets);
        values.put("target_reps_nr", reps);
        // Only journaled edits are stamped, while the wear app receives now in either case.
        if (journal) values.put("workout_updated_at", now);
        open().update(TABLE_WORKOUT, values, "workout_id=?", args(id));
        wear().updateWorkoutSetsXReps(is("workout_uuid", uuid), sets, reps, now);
        if (journal) journalWorkout(workoutName, null);
    }

    /**
     * Renames a label row; a user change, so the workout is journaled.
     */
    public void updateWorkoutHeader(String uuid, long id, String label, String workoutName) {
        String now = now();
        ContentValues values = new ContentValues();
        values.put("workout_description", label);
        values.put("workout_updated_at", now);
        open().update(TABLE_WORKOUT, values, "workout_id=?", args(id));
        wear().updateWorkoutHeader(is("workout_uuid", uuid), label, now);
        // Called on every label edit, unlike the flagged methods around it.
        journalWorkout(workoutName, null);
    }

    /**
     * Keeps the last entered values of a workout exercise to prefill the next log.
     */
    public void updateWorkoutExerciseLastCardio(long workoutRowId, float weight, float reps, String notes) {
        ContentValues values = new ContentValues();
        values.put("last_weight", weight);
        values.put("last_reps", reps);
        values.put("last_notes", notes);
        // Not stamped, journaled or mirrored to the wear app: these values serve the local prefill
        // only.
        open().update(TABLE_WORKOUT, values, "workout_id=?", args(workoutRowId));
    }

    /**
     * Deletes the header with this uuid and the workout's rows; the logs stay.
     */
    public void deleteWorkout(String workoutName, String uuid, String deletedAt, boolean journal) {
        String name = value(workoutName);
        if (journal) {
            String now = now();
            // The sync object is built before the rows are deleted, since it is read from them;
            // updated_at is now and deleted_at defaults to now. The journal row is keyed by the
            // uuid passed in.
            insertJournalRow(getAllWorkoutDataForSync(name, now, deletedAt != null ? deletedAt : now).toString(), uuid);
        }
        // Removes the header by its uuid; the header has no workout_exercise_name, so the next
        // delete only reaches the item rows.
        open().delete(TABLE_WORKOUT, "workout_uuid=?", args(uuid));
        open().delete(TABLE_WORKOUT, "workout_exercise_name=?", args(name));
        wear().deleteWorkout(is("workout_uuid", uuid));
        wear().deleteWorkout(is("workout_exercise_name", name));
    }

    /**
     * Deletes one workout exercise or label row; with the flag the workout is journaled with the
     * row marked deleted.
     */
    public void deleteWorkoutRow(long id, String uuid, String deletedAt, String workoutName, boolean journal) {
        // The row is read before the delete so its uuid, type and order can go into the deleted
        // item.
        Cursor c = getWorkoutRow(id);
        if (c.moveToFirst()) {
            JSONObject deleted = deletedItem(c);
            open().delete(TABLE_WORKOUT, "workout_id=?", args(id));
            wear().deleteWorkout(is("workout_uuid", c.getString(18)));
            // journalWorkout builds the remaining items and appends the deleted one after them.
            if (journal) journalWorkout(workoutName, deleted);
        }
        c.close();
    }

    public void deleteWorkoutRowWithUUID(String uuid) {
        open().delete(TABLE_WORKOUT, "workout_uuid=?", args(uuid));
        wear().deleteWorkout(is("workout_uuid", uuid));
    }

    /**
     * Removes a deleted exercise from every workout.
     */
    public void deleteWorkoutExerciseRowWithExExerciseId(long exerciseId, boolean journal) {
        // Read before the delete, because the journal loop needs each removed row's parent workout
        // and uuid.
        Cursor c = getWorkoutExerciseRowWithExerciseId(exerciseId);
        open().delete(TABLE_WORKOUT, "exercise_id=? AND is_separator=0", args(exerciseId));
        wear().deleteWorkout("exercise_id=" + exerciseId + " AND is_separator=0");
        while (journal && !c.isAfterLast()) {
            // Column 3 is the parent workout's name. A workout that held the exercise twice is
            // journaled twice; insertJournalRow then keeps only the second, which carries its own
            // deleted item but not the first.
            journalWorkout(c.getString(3), deletedItem(c));
            c.moveToNext();
        }
        c.close();
    }

    private Cursor getWorkoutHeader(String name) {
        return query(TABLE_WORKOUT, ALL_WORKOUT_KEYS, HEADER + " AND workout_name=?", args(name), null, null, null);
    }

    private Cursor getWorkoutItems(String name) {
        // Order number first, then row id, so rows sharing the default order keep their insertion
        // order.
        return query(TABLE_WORKOUT, ALL_WORKOUT_KEYS, "workout_exercise_name=?", args(name), null, "workout_order_nr, workout_id", null);
    }

    // ==========================================================
    // logs
    // ==========================================================

    public Cursor getAllLogsRows() {
        return query(TABLE_LOGS, ALL_LOGS_KEYS, null, null, null, null, null);
    }

    public long countAllLogs() {
        // Counts every log row, without moving any cursor.
        return DatabaseUtils.queryNumEntries(open(), TABLE_LOGS);
    }

    public Cursor getLogsRowWithUUID(String uuid) {
        return query(TABLE_LOGS, ALL_LOGS_KEYS, "log_uuid=?", args(uuid), null, null, null);
    }

    /**
     * One log_date per day with logs, as the only column.
     */
    public Cursor getAllLogsDistinctDates() {
        // Grouping on the first ten characters gives one row per day; which row's full log_date
        // represents the group is left to SQLite.
        return query(TABLE_LOGS, new String[]{"log_date"}, null, null, "substr(log_date, 1, 10)", null, null);
    }

    /**
     * One row per workout logged on the day of date.
     */
    public Cursor getAllLogsRowsForDate(String date) {
        // Grouped by workout name, so each workout logged that day appears once.
        return query(TABLE_LOGS, ALL_LOGS_KEYS, "substr(log_date, 1, 10)=?", args(day(date)), "log_workout_name", "log_date", null);
    }

    public Cursor getAllLogsForCalendarInfo(String date, String workoutName) {
        return query(TABLE_LOGS, ALL_LOGS_KEYS, "substr(log_date, 1, 10)=? AND log_workout_name=?", args(day(date), value(workoutName)), null, "log_date", null);
    }

    /**
     * One row per exercise logged on the day of date.
     */
    public Cursor getAllLogsForDay(String date) {
        // Grouped by exercise name and ordered by log_id, so exercises appear once each in the
        // order their first set was logged.
        return query(TABLE_LOGS, ALL_LOGS_KEYS, "substr(log_date, 1, 10)=?", args(day(date)), "log_exercise_name", "log_id", null);
    }

    public Cursor getAllLogsWithDateAndWoName(String date, String workoutName) {
        return query(TABLE_LOGS, ALL_LOGS_KEYS, "substr(log_date, 1, 10)=? AND log_workout_name=?", args(day(date), value(workoutName)), "log_exercise_name", "log_id", null);
    }

    public Cursor getAllLogsRowsWithDateAndExname(String date, String exerciseName) {
        return query(TABLE_LOGS, ALL_LOGS_KEYS, "substr(log_date, 1, 10)=? AND log_exercise_name=?", args(day(date), value(exerciseName)), null, "set_nr, log_id", null);
    }

    public Cursor getAllLogsRowsWithDateAndExnameAndWoName(String date, String exerciseName, String workoutName) {
        return query(TABLE_LOGS, ALL_LOGS_KEYS, "substr(log_date, 1, 10)=? AND log_exercise_name=? AND log_workout_name=?", args(day(date), value(exerciseName), value(workoutName)), null, "set_nr, log_id", null);
    }

    /**
     * The sets of an exercise in one workout on one day (yyyy-MM-dd), in set order, the last set
     * first when WORKOUT_REVERSE_LOGS is on.
     */
    public Cursor getAllLogsRowsForExercise(String exerciseName, String day, String workoutName) {
        // Names are bound as given here, without value(), so they must match the stored text
        // exactly.
        return query(TABLE_LOGS, ALL_LOGS_KEYS, "log_exercise_name=? AND substr(log_date, 1, 10)=? AND log_workout_name=?", args(exerciseName, day(day), workoutName), null, setOrder(), null);
    }

    public Cursor getAllLogsRowsForExerciseWitName(String exerciseName, String day) {
        return query(TABLE_LOGS, ALL_LOGS_KEYS, "log_exercise_name=? AND substr(log_date, 1, 10)=?", args(exerciseName, day(day)), null, setOrder(), null);
    }

    /**
     * Every log of an exercise in one workout, the newest first.
     */
    public Cursor getAllLogsRowsForExerciseId(String exerciseName, String workoutName) {
        // Ordered by the full log_date text, which sorts by date and time for dates stored in the
        // log_date format.
        return query(TABLE_LOGS, ALL_LOGS_KEYS, "log_exercise_name=? AND log_workout_name=?", args(exerciseName, workoutName), null, "log_date DESC", null);
    }

    public Cursor getAllLogsRowsForExerciseName(String exerciseName) {
        return query(TABLE_LOGS, ALL_LOGS_KEYS, "log_exercise_name=?", args(exerciseName), null, "log_date DESC", null);
    }

    /**
     * Every log of an exercise, in one workout unless workoutName is the "All" string.
     */
    public Cursor getAllLogsRowsForGraph(String exerciseName, String workoutName) {
        // Compared with the localized "All" string, so a workout literally named like it in the
        // current language is treated as all workouts.
        if (workoutName.equals(context.getString(R.string.All))) {
            return query(TABLE_LOGS, ALL_LOGS_KEYS, "log_exercise_name=?", args(value(exerciseName)), null, "log_date", null);
        }
        return query(TABLE_LOGS, ALL_LOGS_KEYS, "log_exercise_name=? AND log_workout_name=?", args(value(exerciseName), workoutName), null, "log_date", null);
    }

    /**
     * As getAllLogsRowsForGraph, on the days from lower to upper.
     */
    public Cursor getAllLogsRowsExnameBetweenDates(String upper, String lower, String exerciseName, String workoutName) {
        String where = "substr(log_date, 1, 10) BETWEEN ? AND ? AND log_exercise_name=?";
        if (workoutName.equals(context.getString(R.string.All))) {
            // BETWEEN is inclusive and compares the yyyy-MM-dd text, so lower must be the earlier
            // day; days sort correctly as text in this format.
            return query(TABLE_LOGS, ALL_LOGS_KEYS, where, args(day(lower), day(upper), value(exerciseName)), null, "log_date", null);
        }
        return query(TABLE_LOGS, ALL_LOGS_KEYS, where + " AND log_workout_name=?", args(day(lower), day(upper), value(exerciseName), workoutName), null, "log_date", null);
    }

    /**
     * The names of the workouts an exercise was logged in, as the only column.
     */
    public Cursor getAllWorkoutsWithLogsForExercise(String exerciseName) {
        // distinct=true gives each workout name once; the cursor is positioned by first() as
        // query() would do.
        return first(open().query(true, TABLE_LOGS, new String[]{"log_workout_name"}, "log_exercise_name=?", args(value(exerciseName)), null, null, null, null));
    }

    public Cursor getLogWithIdAndDateAndWoName(long workoutRowId, String date, String workoutName) {
        // Despite its name the first argument is compared with log_exercise_id, the workout row a
        // set was logged from.
        return query(TABLE_LOGS, ALL_LOGS_KEYS, "log_exercise_id=? AND substr(log_date, 1, 10)=? AND log_workout_name=?", args(workoutRowId, day(date), value(workoutName)), null, null, null);
    }

    /**
     * Other logs with the same set number of an exercise in a workout on the day of date.
     */
    public Cursor getAllLogsRowsForSetCheck(String date, String exerciseName, String workoutName, int setNr, String uuid) {
        // log_uuid<>? excludes the log being checked itself; a null uuid is bound as the text
        // "null", which matches no stored uuid.
        return query(TABLE_LOGS, ALL_LOGS_KEYS, "substr(log_date, 1, 10)=? AND log_exercise_name=? AND log_workout_name=? AND set_nr=? AND log_uuid<>?", args(date.substring(0, 10), exerciseName, workoutName, setNr, uuid), null, null, null);
    }

    public void insertLogsRow(long id, String date, String exerciseName, String workoutName, int setNr, float weight, float reps, String notes, String muscleGroup, long exerciseId, long updateExerciseId, float calories, long workoutTime, int superset, String exerciseUuid, String uuid, String updatedAt, boolean journal) {
        // Converts the int superset flag (1 means on) to the boolean the cardio variant takes and
        // discards its returned id.
        insertLogsRowCardio(id, date, exerciseName, workoutName, setNr, weight, reps, notes, muscleGroup, exerciseId, updateExerciseId, calories, workoutTime, superset == 1, exerciseUuid, uuid, updatedAt, journal);
    }

    /**
     * Inserts a log and returns its id. setNr -1 is the next set of the exercise in that workout on
     * that day. exerciseId is the workout exercise row the set was logged from.
     */
    public long insertLogsRowCardio(long id, String date, String exerciseName, String workoutName, int setNr, float weight, float reps, String notes, String muscleGroup, long exerciseId, long updateExerciseId, float calories, long workoutTime, boolean superset, String exerciseUuid, String uuid, String updatedAt, boolean journal) {
        if (uuid == null) uuid = newUUID();
        if (updatedAt == null) updatedAt = now();
        if (setNr == -1) {
            // MAX over no rows still returns one row, holding NULL.
            Cursor c = open().rawQuery("SELECT MAX(set_nr) FROM logs WHERE log_exercise_name=? AND log_workout_name=? AND substr(log_date, 1, 10)=?", args(exerciseName, workoutName, day(date)));
            // getInt reads that NULL as 0, so the first set becomes 1; with sets 1, 2 and 3
            // already logged that day the next is 4.
            setNr = c.moveToFirst() ? c.getInt(0) + 1 : 1;
            c.close();
        }
        ContentValues values = new ContentValues();
        values.put("log_date", date);
        values.put("log_exercise_name", exerciseName);
        values.put("log_workout_name", workoutName);
        values.put("set_nr", setNr);
        values.put("weight", weight);
        values.put("reps", reps);
        values.put("notes", notes);
        values.put("log_exercise_musclegroup", muscleGroup);
        values.put("log_exercise_id", exerciseId);
        values.put("log_update_exercise_id", updateExerciseId);
        values.put("log_calories", calories);
        values.put("log_workout_time", workoutTime);
        values.put("log_superset", superset ? 1 : 0);
        values.put("log_created_at", updatedAt);
        values.put("log_updated_at", updatedAt);
        values.put("log_uuid", uuid);
        // The generated log_id is returned to the caller and passed to the wear app.
        long logId = open().insert(TABLE_LOGS, null, values);
        wear().insertLog(logId, date, exerciseName, workoutName, setNr, weight, reps, notes, muscleGroup, exerciseId, updateExerciseId, calories, workoutTime, superset, exerciseUuid, uuid, updatedAt);
        // After the insert, since journalLog reads the row back by id.
        if (journal) journalLog(logId, null, null);
        return logId;
    }

    /**
     * Overwrites a log. An empty muscle group and zero ids keep the stored ones. A null updatedAt
     * is now.
     */
    public void updateLogsRowCardio(long id, String exerciseName, String workoutName, int setNr, float weight, float reps, String notes, String muscleGroup, long exerciseId, long updateExerciseId, long workoutTime, float calories, String date, int superset, String exerciseUuid, String uuid, String updatedAt, boolean journal) {
        ContentValues values = new ContentValues();
        values.put("log_date", date);
        values.put("log_exercise_name", exerciseName);
        values.put("log_workout_name", workoutName);
        values.put("set_nr", setNr);
        values.put("weight", weight);
        values.put("reps", reps);
        values.put("notes", notes);
        // An empty group or a zero id means unknown, so the stored value stays; the wear copy
        // below is sent the stored values for the same reason.
        if (!muscleGroup.equals("")) values.put("log_exercise_musclegroup", muscleGroup);
        if (exerciseId != 0) values.put("log_exercise_id", exerciseId);
        if (updateExerciseId != 0) values.put("log_update_exercise_id", updateExerciseId);
        values.put("log_workout_time", workoutTime);
        values.put("log_calories", calories);
        values.put("log_superset", superset);
        values.put("log_updated_at", updatedAt != null ? updatedAt : now());
        open().update(TABLE_LOGS, values, "log_id=?", args(id));
        // Read back after the update so the wear app gets the stored muscle group, ids and
        // updated_at, not the zero or empty arguments.
        Cursor c = query(TABLE_LOGS, ALL_LOGS_KEYS, "log_id=?", args(id), null, null, null);
        if (c.moveToFirst()) {
            wear().updateLog("log_id=" + id, id, date, exerciseName, workoutName, setNr, weight, reps, notes, c.getString(8), c.getLong(9), c.getLong(11), calories, workoutTime, superset == 1, "", c.getString(16));
        }
        c.close();
        // After the update, so the journal object carries the new values.
        if (journal) journalLog(id, null, null);
    }

    public void updateLogsExerciseData(String oldExerciseName, String newExerciseName, String muscleGroup) {
        ContentValues values = new ContentValues();
        values.put("log_exercise_name", newExerciseName);
        values.put("log_exercise_musclegroup", muscleGroup);
        // Renames every log of the exercise; no stamp and no journal row are written.
        open().update(TABLE_LOGS, values, "log_exercise_name=?", args(oldExerciseName));
        wear().updateLogsExercisesData(is("log_exercise_name", oldExerciseName), newExerciseName, muscleGroup);
    }

    public void updateLogsWorkoutName(String oldName, String newName, String unused) {
        ContentValues values = new ContentValues();
        values.put("log_workout_name", newName);
        // Carries a workout rename into its logs; updateWorkout calls this with the unescaped old
        // name.
        open().update(TABLE_LOGS, values, "log_workout_name=?", args(oldName));
        wear().updateLogsWorkoutName(is("log_workout_name", oldName), newName);
    }

    /**
     * Sets the set number of log id. The sync journal follows through syncLogOrder.
     */
    public void updateLogOrder(String uuid, long id, int setNr) {
        ContentValues values = new ContentValues();
        values.put("set_nr", setNr);
        open().update(TABLE_LOGS, values, "log_id=?", args(id));
        // The table row is not stamped; the wear app gets now as its update time.
        wear().updateLogsOrder("log_id=" + id, setNr, now());
    }

    public void updateLogOrderWitUUID(String uuid, int setNr) {
        ContentValues values = new ContentValues();
        values.put("set_nr", setNr);
        open().update(TABLE_LOGS, values, "log_uuid=?", args(uuid));
        wear().updateLogsOrder(is("log_uuid", uuid), setNr, now());
    }

    /**
     * After the sets of an exercise in a workout on one day were renumbered, journals each of them
     * when the flag is set.
     */
    public void syncLogOrder(int unused, String workoutName, String date, String exerciseName, boolean journal) {
        // Without the flag nothing is queued; the renumbering itself was already written by
        // updateLogOrder.
        if (!journal) return;
        String now = now();
        // The cursor comes from query(), already on its first row, and an empty one skips the
        // loop.
        Cursor c = query(TABLE_LOGS, ALL_LOGS_KEYS, "log_exercise_name=? AND log_workout_name=? AND substr(log_date, 1, 10)=?", args(exerciseName, workoutName, day(date)), null, null, null);
        while (!c.isAfterLast()) {
            // All logs of the group share one updated_at, passed as now.
            journalLog(c.getLong(1), now, null);
            c.moveToNext();
        }
        c.close();
    }

    public void deleteLogsRow(long id, String exerciseName, String workoutName, String date, String uuid, boolean journal) {
        if (journal) {
            String now = now();
            // Journaled before the delete because journalLog rereads the row; updated_at and
            // deleted_at are both now, which puts it in the "deleted" bucket.
            journalLog(id, now, now);
        }
        open().delete(TABLE_LOGS, "log_id=?", args(id));
        wear().deleteLog("log_id=" + id);
    }

    /**
     * Appends one row for the batch "INSERT INTO 'logs' (log_date, ... log_updated_at) VALUES";
     * updatedAt also fills log_created_at. The caller escapes the text values.
     */
    public void buildLogInsertSql(StringBuilder sb, String date, String exerciseName, String workoutName, int setNr, String weight, String reps, String notes, String muscleGroup, long exerciseId, long updateExerciseId, float calories, long workoutTime, int superset, String uuid, String updatedAt) {
        // Weight and reps are written as quoted text, which SQLite stores as numbers in the REAL
        // columns when the text is numeric. updatedAt is written twice, for created_at and
        // updated_at.
        sb.append("(").append(literal(date)).append(",").append(literal(exerciseName)).append(",").append(literal(workoutName)).append(",")
                .append(setNr).append(",").append(literal(weight)).append(",").append(literal(reps)).append(",").append(literal(notes)).append(",")
                .append(literal(muscleGroup)).append(",").append(exerciseId).append(",").append(updateExerciseId).append(",").append(calories).append(",")
                .append(workoutTime).append(",").append(superset).append(",").append(literal(uuid)).append(",").append(literal(updatedAt)).append(",")
                .append(literal(updatedAt)).append("),");
    }

    /**
     * Sends a pulled log to the wear app; the local row comes from the batch insert.
     */
    public void insertSyncLogWear(String date, String exerciseName, String workoutName, int setNr, float weight, float reps, String notes, String muscleGroup, long exerciseId, long updateExerciseId, float calories, long workoutTime, boolean superset, String exerciseUuid, String uuid, String updatedAt, boolean journal) {
        // 0 stands in the id position because the batch insert returns no row id.
        wear().insertLog(0, date, exerciseName, workoutName, setNr, weight, reps, notes, muscleGroup, exerciseId, updateExerciseId, calories, workoutTime, superset, exerciseUuid, uuid, updatedAt);
    }

    public void insertSqlBatchesLogs(StringBuilder sql, String header) {
        insertSqlBatches(sql, header);
    }

    private String setOrder() {
        // Read on every call, so changing the preference affects the next query.
        boolean reverse = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("WORKOUT_REVERSE_LOGS", false);
        // Equal set numbers fall back to log_id, reversed along with them, so the order is stable
        // in both directions.
        return reverse ? "set_nr DESC, log_id DESC" : "set_nr, log_id";
    }

    // ==========================================================
    // tracker
    // ==========================================================

    /**
     * Each tracker row holds one measure, the others are 0. The getters return the rows of their
     * measure, the newest first; limit "1" gives the latest only, null all of them. The Dates
     * variants keep the days from lower to upper.
     */
    public Cursor getTrackerUserHeight() {
        // No limit and no date range: every height entry, the newest first.
        return getTrackerRows("user_height", null, null, null);
    }

    public Cursor getTrackerUserWeight(String limit) {
        return getTrackerRows("user_weight", limit, null, null);
    }

    public Cursor getTrackerUserWeightDates(String limit, String upper, String lower) {
        return getTrackerRows("user_weight", limit, upper, lower);
    }

    public Cursor getTrackerUserNeck(String limit) {
        return getTrackerRows("user_neck", limit, null, null);
    }

    public Cursor getTrackerUserNeckDates(String limit, String upper, String lower) {
        return getTrackerRows("user_neck", limit, upper, lower);
    }

    public Cursor getTrackerUsercChest(String limit) {
        return getTrackerRows("user_chest", limit, null, null);
    }

    public Cursor getTrackerUsercChestDates(String limit, String upper, String lower) {
        return getTrackerRows("user_chest", limit, upper, lower);
    }

    public Cursor getTrackerUserWaist(String limit) {
        return getTrackerRows("user_waist", limit, null, null);
    }

    public Cursor getTrackerUserWaistDates(String limit, String upper, String lower) {
        return getTrackerRows("user_waist", limit, upper, lower);
    }

    public Cursor getTrackerUserBicepsLeft(String limit) {
        return getTrackerRows("biceps_left", limit, null, null);
    }

    public Cursor getTrackerUserBicepsLeftDates(String limit, String upper, String lower) {
        return getTrackerRows("biceps_left", limit, upper, lower);
    }

    public Cursor getTrackerUserBicepsRight(String limit) {
        return getTrackerRows("biceps_right", limit, null, null);
    }

    public Cursor getTrackerUserBicepsRightDates(String limit, String upper, String lower) {
        return getTrackerRows("biceps_right", limit, upper, lower);
    }

    public Cursor getTrackerUserThighleft(String limit) {
        return getTrackerRows("thights_left", limit, null, null);
    }

    public Cursor getTrackerUserThighleftDates(String limit, String upper, String lower) {
        return getTrackerRows("thights_left", limit, upper, lower);
    }

    public Cursor getTrackerUserThighRight(String limit) {
        return getTrackerRows("thights_right", limit, null, null);
    }

    public Cursor getTrackerUserThighRightDates(String limit, String upper, String lower) {
        return getTrackerRows("thights_right", limit, upper, lower);
    }

    public Cursor getTrackerCalveLeft(String limit) {
        return getTrackerRows("calves_left", limit, null, null);
    }

    public Cursor getTrackerCalveLeftDates(String limit, String upper, String lower) {
        return getTrackerRows("calves_left", limit, upper, lower);
    }

    public Cursor getTrackerCalveRight(String limit) {
        return getTrackerRows("calves_right", limit, null, null);
    }

    public Cursor getTrackerCalveRightDates(String limit, String upper, String lower) {
        return getTrackerRows("calves_right", limit, upper, lower);
    }

    public Cursor getTrackerUserHips(String limit) {
        return getTrackerRows("hips", limit, null, null);
    }

    public Cursor getTrackerUserHipsDates(String limit, String upper, String lower) {
        return getTrackerRows("hips", limit, upper, lower);
    }

    public Cursor getTrackerUserBodyFat(String limit) {
        return getTrackerRows("body_fat", limit, null, null);
    }

    public Cursor getTrackerUserBodyFatDates(String limit, String upper, String lower) {
        return getTrackerRows("body_fat", limit, upper, lower);
    }

    public Cursor getTrackerRow(long id) {
        return query(TABLE_TRACKER, ALL_TRACKER_KEYS, "tracker_id=?", args(id), null, null, null);
    }

    public Cursor getTrackerRowWithUUID(String uuid) {
        return query(TABLE_TRACKER, ALL_TRACKER_KEYS, "tracker_uuid=?", args(uuid), null, null, null);
    }

    /**
     * Inserts a measurement and returns its id. A null uuid gets a new one.
     */
    public long insertTrackerRow(String uuid, String date, String user, float height, float weight, float neck, float chest, float waist, float bicepsLeft, float bicepsRight, float thighLeft, float thighRight, float calvesLeft, float calvesRight, float hips, float bmi, float bodyFat, float lbm, boolean journal) {
        if (uuid == null) uuid = newUUID();
        // created_at and updated_at are now; tracker_date is the measurement day the caller chose.
        String now = now();
        ContentValues values = trackerValues(date, user, height, weight, neck, chest, waist, bicepsLeft, bicepsRight, thighLeft, thighRight, calvesLeft, calvesRight, hips, bmi, bodyFat, lbm);
        values.put("tracker_created_at", now);
        values.put("tracker_updated_at", now);
        values.put("tracker_uuid", uuid);
        long id = open().insert(TABLE_TRACKER, null, values);
        // journalTrackerRow sends the row's first nonzero measure as the value.
        if (journal) journalTrackerRow(id);
        return id;
    }

    public void updateTrackerRow(long id, String date, String user, float height, float weight, float neck, float chest, float waist, float bicepsLeft, float bicepsRight, float thighLeft, float thighRight, float calvesLeft, float calvesRight, float hips, float bmi, float bodyFat, float lbm, String updatedAt, String deletedAt) {
        // Every measure is overwritten, so the caller passes the zeros for the other measures
        // again.
        ContentValues values = trackerValues(date, user, height, weight, neck, chest, waist, bicepsLeft, bicepsRight, thighLeft, thighRight, calvesLeft, calvesRight, hips, bmi, bodyFat, lbm);
        values.put("tracker_updated_at", updatedAt);
        values.put("tracker_deleted_at", deletedAt);
        // Written as given, not stamped or journaled, in the same way as the other sync-side
        // updates.
        open().update(TABLE_TRACKER, values, "tracker_id=?", args(id));
    }

    /**
     * type is the sync category of the row's measure, e.g. "weight".
     */
    public void deleteTrackerRow(long id, String type, float value, String date, String uuid, String deletedAt, boolean journal) {
        // The deletion time is sent as both updated_at and deleted_at. The object is built from
        // the arguments, not from the row, so no read is needed before the delete.
        if (journal) journalTracker(uuid, type, value, date, deletedAt, deletedAt);
        open().delete(TABLE_TRACKER, "tracker_id=?", args(id));
    }

    /**
     * Appends one row for the batch "INSERT INTO 'tracker' (tracker_date, user_height, ... lbm,
     * tracker_uuid, tracker_created_at, tracker_updated_at) VALUES".
     */
    public void buildTrackerInsertSql(StringBuilder sb, String uuid, String updatedAt, String date, float height, float weight, float neck, float chest, float waist, float bicepsLeft, float bicepsRight, float thighLeft, float thighRight, float calvesLeft, float calvesRight, float hips, float bmi, float bodyFat, float lbm) {
        sb.append("(").append(literal(date));
        // The measures follow the column order of the batch header; Java prints a float such as
        // 72.5f as "72.5".
        for (float measure : new float[]{height, weight, neck, chest, waist, bicepsLeft, bicepsRight, thighLeft, thighRight, calvesLeft, calvesRight, hips, bmi, bodyFat, lbm}) {
            sb.append(",").append(measure);
        }
        sb.append(",").append(literal(uuid)).append(",").append(literal(updatedAt)).append(",").append(literal(updatedAt)).append("),");
    }

    private Cursor getTrackerRows(String measure, String limit, String upper, String lower) {
        // measure<>0 selects the rows that hold this measure, since each row fills only one.
        String where = measure + "<>0";
        String[] selectionArgs = null;
        // The range is only applied with an upper bound; lower is read just then and must be set
        // too, because day() takes its first ten characters.
        if (upper != null) {
            where += " AND substr(tracker_date, 1, 10) BETWEEN ? AND ?";
            selectionArgs = args(day(lower), day(upper));
        }
        // Newest day first, and within one day the later row first; limit "1" then returns the
        // latest value.
        return query(TABLE_TRACKER, ALL_TRACKER_KEYS, where, selectionArgs, null, "substr(tracker_date, 1, 10) DESC, tracker_id DESC", limit);
    }

    /**
     * measures must come in TRACKER_MEASURES order, all fifteen of them, since each one is matched
     * to its column by index.
     */
    private ContentValues trackerValues(String date, String user, float... measures) {
        ContentValues values = new ContentValues();
        values.put("tracker_date", date);
        values.put("tracker_user", user);
        for (int i = 0; i < TRACKER_MEASURES.length; i++) {
            values.put(TRACKER_MEASURES[i], measures[i]);
        }
        return values;
    }

    // ==========================================================
    // journal
    // ==========================================================

    /**
     * Queues a change for the next push. One row is kept per uuid: a newer change of the same
     * object replaces the queued one.
     */
    public void insertJournalRow(String json, String uuid) {
        String type = "";
        try {
            // Unparsable JSON is still stored, with an empty type, so no type getter returns it.
            type = journalType(new JSONObject(json));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Deleting before inserting keeps one row per uuid and gives the change a new journal_id,
        // which moves it to the end of the push order.
        open().delete(TABLE_JOURNAL, "journal_uuid=?", args(uuid));
        ContentValues values = new ContentValues();
        values.put("journal_value", json);
        values.put("journal_uuid", uuid);
        values.put("journal_type", type);
        open().insert(TABLE_JOURNAL, null, values);
    }

    public Cursor getJournal() {
        // journal_id order is the order in which the changes were queued.
        return query(TABLE_JOURNAL, ALL_JOURNAL_KEYS, null, null, null, "journal_id", null);
    }

    public Cursor getJournalRow(String uuid) {
        return query(TABLE_JOURNAL, ALL_JOURNAL_KEYS, "journal_uuid=?", args(uuid), null, null, null);
    }

    public Cursor getJournalRowsTracker() {
        return getJournalRowsWithType("tracker");
    }

    public Cursor getJournalRowsWorkouts() {
        return getJournalRowsWithType("workout");
    }

    public Cursor getJournalRowsExercises() {
        return getJournalRowsWithType("exercise");
    }

    public Cursor getJournalRowsApp() {
        return getJournalRowsWithType("app");
    }

    public Cursor getJournalRowsUser() {
        return getJournalRowsWithType("user");
    }

    public Cursor getJournalRowsLogs() {
        return getJournalRowsWithType("log");
    }

    public Cursor getJournalRowsExercisesWithImage() {
        return getJournalRowsWithType("exercise_with_image");
    }

    public Cursor getJournalRowsSubscription() {
        return getJournalRowsWithType("subscription");
    }

    public Cursor getJournalRowsDeleted() {
        return getJournalRowsWithType("deleted");
    }

    public Cursor getJournalRowsAllExercises() {
        // Both exercise buckets in one cursor, in queue order.
        return query(TABLE_JOURNAL, ALL_JOURNAL_KEYS, "journal_type IN ('exercise', 'exercise_with_image')", null, null, "journal_id", null);
    }

    public void updateJournal(long id, String json) {
        ContentValues values = new ContentValues();
        values.put("journal_value", json);
        open().update(TABLE_JOURNAL, values, "journal_id=?", args(id));
    }

    public void updateJournalRowWithUUID(String uuid, String json) {
        ContentValues values = new ContentValues();
        values.put("journal_value", json);
        open().update(TABLE_JOURNAL, values, "journal_uuid=?", args(uuid));
    }

    public void deleteJournalRow(long id) {
        open().delete(TABLE_JOURNAL, "journal_id=?", args(id));
    }

    public void deleteJournalRowWithUUID(String uuid) {
        open().delete(TABLE_JOURNAL, "journal_uuid=?", args(uuid));
    }

    private Cursor getJournalRowsWithType(String type) {
        return query(TABLE_JOURNAL, ALL_JOURNAL_KEYS, "journal_type=?", args(type), null, "journal_id", null);
    }

    /**
     * The push bucket of a journal object: its type, "tracker" for "tracking", "deleted" for any
     * deletion and "exercise_with_image" for an exercise carrying an image.
     */
    private static String journalType(JSONObject json) {
        String type = json.optString("type");
        JSONObject object = json.optJSONObject("object");
        // A deletion wins over every other type: an exercise object with deleted_at goes to
        // "deleted" even when it has an image.
        if (object != null && object.has("deleted_at")) return "deleted";
        if (type.equals("tracking")) return "tracker";
        // A missing image reads as "camera", so only an exercise whose image is set to another
        // value lands in the image bucket.
        if (type.equals("exercise") && object != null && !object.optString("image", "camera").equals("camera")) return "exercise_with_image";
        return type;
    }

    // ==========================================================
    // batches and sync preparation
    // ==========================================================

    /**
     * Runs sql: header, the rows, and ";COMMIT;". Without rows the caller has cut into the header,
     * and nothing is run.
     */
    public void insertSqlBatches(StringBuilder sql, String header) {
        String statement = sql.toString();
        // execSQL runs a single statement, so the trailing COMMIT is cut before the call.
        if (statement.endsWith(";COMMIT;")) statement = statement.substring(0, statement.length() - ";COMMIT;".length());
        // Only the header left means no rows were appended, e.g. a header of 40 characters with
        // nothing after it gives equal lengths and nothing runs.
        if (statement.length() > header.length()) {
            open().execSQL(statement);
        }
    }

    /**
     * Prepares data written before sync existed: gives every row a uuid and an updated_at, then
     * journals custom exercises, workouts, logs and measurements.
     */
    public void setUpDbForSync(boolean manual) {
        String now = now();
        // Each entry pairs a table with its column prefix; logs use "log", giving log_uuid and
        // log_updated_at.
        String[][] tables = {{TABLE_EXERCISE, "exercise"}, {TABLE_WORKOUT, "workout"}, {TABLE_LOGS, "log"}, {TABLE_TRACKER, "tracker"}};
        for (String[] table : tables) {
            fillUUIDs(table[0], table[1] + "_uuid");
            ContentValues values = new ContentValues();
            values.put(table[1] + "_updated_at", now);
            // Only rows without a stamp get the common now; stamps already stored are kept.
            open().update(table[0], values, table[1] + "_updated_at IS NULL", null);
        }
        // Only custom exercises are journaled; built-in ones keep their positive update ids and
        // stay out of the queue.
        Cursor c = getAllExerciseCustomRows();
        // The cursors come positioned by query(), so each loop starts at the current first row and
        // stops after the last.
        for (; !c.isAfterLast(); c.moveToNext()) journalExercise(c.getLong(1), null);
        c.close();
        c = getAllWorkouts();
        // journalWorkout also restamps each header with its own now.
        for (; !c.isAfterLast(); c.moveToNext()) journalWorkout(c.getString(2), null);
        c.close();
        c = getAllLogsRows();
        // With a null updatedAt, journalLog sends each log's stored updated_at, set just above for
        // older rows.
        for (; !c.isAfterLast(); c.moveToNext()) journalLog(c.getLong(1), null, null);
        c.close();
        c = query(TABLE_TRACKER, ALL_TRACKER_KEYS, null, null, null, null, null);
        for (; !c.isAfterLast(); c.moveToNext()) journalTrackerRow(c.getLong(1));
        c.close();
    }

    private void fillUUIDs(String table, String uuidColumn) {
        // This cursor does not go through first(), so it starts before the first row and
        // moveToNext reaches it.
        Cursor c = open().query(table, new String[]{"rowid"}, uuidColumn + " IS NULL OR " + uuidColumn + "=''", null, null, null, null);
        while (c.moveToNext()) {
            ContentValues values = new ContentValues();
            // Each row gets its own new uuid; both NULL and empty uuids are replaced.
            values.put(uuidColumn, newUUID());
            open().update(table, values, "rowid=?", args(c.getLong(0)));
        }
        c.close();
    }

    // ==========================================================
    // sync objects
    // ==========================================================

    private JSONObject exerciseJson(String uuid, String name, String muscleGroup, String muscle, String secondaryMuscle, String image, String description, String updatedAt, String deletedAt) throws JSONException {
        JSONObject object = new JSONObject();
        object.put("id", uuid);
        object.put("name", name);
        object.put("muscle_group", muscleGroup);
        // Muscle keys are converted to the server's names; the stored keys stay as they are.
        object.put("primary_muscle", muscleName(muscle));
        object.put("secondary_muscle", muscleName(secondaryMuscle));
        object.put("image", image);
        object.put("description", description);
        object.put("updated_at", updatedAt);
        if (deletedAt != null) object.put("deleted_at", deletedAt);
        return new JSONObject().put("type", "exercise").put("object", object);
    }

    private void journalExercise(long id, String deletedAt) {
        Cursor c = getExerciseRow(id);
        try {
            if (c.moveToFirst()) {
                // On a deletion the deletion time is also the update time; otherwise the stored
                // updated_at in column 12 is sent.
                JSONObject json = exerciseJson(c.getString(14), c.getString(2), c.getString(3), c.getString(4), c.getString(5), c.getString(7), c.getString(9), deletedAt != null ? deletedAt : c.getString(12), deletedAt);
                insertJournalRow(json.toString(), c.getString(14));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        c.close();
    }

    /**
     * Stamps the workout's header with now and queues the workout; deletedItem, when given, is
     * sent along as a deleted row.
     */
    private void journalWorkout(String workoutName, JSONObject deletedItem) {
        String now = now();
        ContentValues values = new ContentValues();
        values.put("workout_updated_at", now);
        // The header is stamped before the object is built, though the object reports the now
        // passed in rather than reading it.
        open().update(TABLE_WORKOUT, values, HEADER + " AND workout_name=?", args(workoutName));
        JSONObject data = getAllWorkoutDataForSync(workoutName, now, null);
        try {
            // The deleted item is appended after the live items read from the table.
            if (deletedItem != null) data.getJSONObject("object").getJSONArray("items").put(deletedItem);
            // Keyed by the header uuid read into the object, so later changes of the same workout
            // replace this queued row.
            insertJournalRow(data.toString(), data.getJSONObject("object").getString("id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private JSONObject deletedItem(Cursor workoutRow) {
        // updated_at and deleted_at are the same time, and the item keeps the row's uuid, type and
        // order so the server can match it.
        String now = now();
        JSONObject item = new JSONObject();
        try {
            item.put("id", workoutRow.getString(18));
            item.put("type", workoutRow.getInt(5) == 1 ? "label" : "exercise");
            item.put("order_id", workoutRow.getInt(4));
            item.put("updated_at", now);
            item.put("deleted_at", now);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return item;
    }

    /**
     * Queues a log: {"type":"log","object":{id, workout_id, exercise_id, set_nr, superset, time,
     * weight, calories, reps, notes, date, updated_at, deleted_at}}. A zero time, weight or calories
     * is left out; workout and exercise are sent by uuid. A null updatedAt is the stored one.
     */
    private void journalLog(long id, String updatedAt, String deletedAt) {
        Cursor c = query(TABLE_LOGS, ALL_LOGS_KEYS, "log_id=?", args(id), null, null, null);
        try {
            if (c.moveToFirst()) {
                JSONObject object = new JSONObject();
                object.put("id", c.getString(18));
                // The workout and the exercise are found by the log's stored names; a name without
                // a matching row leaves that id out of the object.
                Cursor workout = getWorkoutHeader(c.getString(4));
                if (workout.moveToFirst()) object.put("workout_id", workout.getString(18));
                workout.close();
                // getExerciseRowsWithName may return several exercises; the uuid of the first row
                // is used.
                Cursor exercise = getExerciseRowsWithName(c.getString(3));
                if (exercise.moveToFirst()) object.put("exercise_id", exercise.getString(14));
                exercise.close();
                object.put("set_nr", c.getInt(5));
                object.put("superset", c.getInt(12) == 1 ? "true" : "false");
                // Column 13 holds milliseconds, sent as a clock time: 90000 becomes "00:01:30".
                if (c.getLong(13) != 0) object.put("time", timeFormat.format(new Date(c.getLong(13))));
                if (c.getFloat(6) != 0) object.put("weight", c.getFloat(6));
                if (c.getFloat(14) != 0) object.put("calories", c.getFloat(14));
                // Reps are sent even when zero, unlike weight and calories.
                object.put("reps", c.getFloat(10));
                object.put("notes", c.getString(7));
                // The log's full date is cut to the server's format by syncDate.
                object.put("date", syncDate(c.getString(2)));
                object.put("updated_at", updatedAt != null ? updatedAt : c.getString(16));
                if (deletedAt != null) object.put("deleted_at", deletedAt);
                insertJournalRow(new JSONObject().put("type", "log").put("object", object).toString(), c.getString(18));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        c.close();
    }

    private void journalTrackerRow(long id) {
        Cursor c = getTrackerRow(id);
        if (c.moveToFirst()) {
            // The first nonzero measure in TRACKER_MEASURES order is sent; if every measure is
            // zero, the first one, height, is sent with 0.
            int measure = 0;
            for (int i = 0; i < TRACKER_MEASURES.length; i++) {
                if (c.getFloat(4 + i) != 0) {
                    measure = i;
                    break;
                }
            }
            // Column 22 is the uuid, 2 the date and 20 the stored updated_at.
            journalTracker(c.getString(22), TRACKER_CATEGORIES[measure], c.getFloat(4 + measure), c.getString(2), c.getString(20), null);
        }
        c.close();
    }

    /**
     * Queues a measurement: {"type":"tracking","object":{id, category, value, date, updated_at,
     * deleted_at}}.
     */
    private void journalTracker(String uuid, String category, float value, String date, String updatedAt, String deletedAt) {
        try {
            JSONObject object = new JSONObject();
            object.put("id", uuid);
            object.put("category", category);
            object.put("value", value);
            object.put("date", syncDate(date));
            object.put("updated_at", updatedAt);
            if (deletedAt != null) object.put("deleted_at", deletedAt);
            // The type is "tracking", which journalType files under the "tracker" bucket.
            insertJournalRow(new JSONObject().put("type", "tracking").put("object", object).toString(), uuid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The server's muscle name of a muscle key: "muscle_biceps_brachii" is "Biceps Brachii".
     */
    private static String muscleName(String muscle) {
        StringBuilder name = new StringBuilder();
        // Strips "muscle_", splits on underscores and capitalizes each word:
        // "muscle_flexor_carpi_ulnaris" becomes "Flexor Carpi Ulnaris". Empty pieces from doubled
        // underscores are skipped.
        for (String word : muscle.replace("muscle_", "").split("_")) {
            if (word.isEmpty()) continue;
            if (name.length() > 0) name.append(' ');
            name.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return name.toString();
    }

    /**
     * A stored break timer in the seconds the server keeps: milliseconds are seconds * 1000 + 1000,
     * and a time-based exercise keeps "<break>4444<exercise timer>".
     */
    private static long breakTimerSeconds(long breakTimer) {
        String stored = String.valueOf(breakTimer);
        if (stored.contains("4444")) {
            // The break part is converted like a plain timer and rejoined with "4444" and the
            // exercise part, both taken from TimeBasedHelper.
            return Long.parseLong((Long.parseLong(TimeBasedHelper.getLastBreakTimer(stored)) - 1000) / 1000 + "4444" + TimeBasedHelper.getExerciseTimer(stored));
        }
        // A plain timer, e.g. 31000, gives (31000 - 1000) / 1000 = 30 seconds.
        return (breakTimer - 1000) / 1000;
    }

    /**
     * "yyyy-MM-dd-HH:mm:ss.sss" as the server's "yyyy-MM-dd HH:mm:ss".
     */
    private static String syncDate(String date) {
        // Keeps characters 0 to 9 and 11 to 18: the day, a space instead of the separator, and the
        // time without milliseconds. The input must be at least 19 characters long.
        return date.substring(0, 10) + " " + date.substring(11, 19);
    }

    // ==========================================================
    // helpers
    // ==========================================================

    private Cursor query(String table, String[] columns, String where, String[] selectionArgs, String groupBy, String orderBy, String limit) {
        // No HAVING clause is used; the result is positioned on its first row by first().
        return first(open().query(table, columns, where, selectionArgs, groupBy, null, orderBy, limit));
    }

    private static Cursor first(Cursor c) {
        if (c != null) {
            // The result of moveToFirst is ignored: an empty cursor is left with no current row,
            // and callers check moveToFirst or isAfterLast before reading.
            c.moveToFirst();
        }
        return c;
    }

    /**
     * Bind arguments; a null value is bound as the text "null".
     */
    private static String[] args(Object... values) {
        String[] strings = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            // Numbers are bound as their text, e.g. 42L as "42", which SQLite compares with
            // INTEGER columns by affinity.
            strings[i] = String.valueOf(values[i]);
        }
        return strings;
    }

    /**
     * A name as callers pass it, escaped for a SQL literal or not, as the plain name.
     */
    private static String value(String name) {
        // "Bob''s" becomes "Bob's", and a name without doubled quotes is returned unchanged.
        return name.replace("''", "'");
    }

    private static String unquote(String literal) {
        // The literal must include its quotes: the first and last characters are dropped, whatever
        // they are.
        return value(literal.substring(1, literal.length() - 1));
    }

    /**
     * A value already escaped by the caller, as a SQL literal of a batch row.
     */
    private static String literal(String escaped) {
        // A null becomes an unquoted NULL; other values are only wrapped in quotes, so escaping
        // stays with the caller.
        return escaped == null ? "NULL" : "'" + escaped + "'";
    }

    /**
     * A condition for the wear app's queries.
     */
    private static String is(String column, String value) {
        // The value is quoted and its quotes doubled, e.g. Leg's gives workout_name='Leg''s'; a
        // null becomes the text 'null'.
        return column + "='" + String.valueOf(value).replace("'", "''") + "'";
    }

    private static String day(String date) {
        // The first ten characters, the yyyy-MM-dd day of a stored date; a shorter string throws
        // StringIndexOutOfBoundsException.
        return date.substring(0, 10);
    }

    private String now() {
        // UTC, in the same "yyyy-MM-dd HH:mm:ss" layout that syncDate produces.
        return syncStampFormat.format(new Date());
    }

    private static String newUUID() {
        // A random UUID with its dashes removed: 32 hex characters.
        return UUID.randomUUID().toString().replaceAll("-", "");
    }

    private QuerySendHelper wear() {
        // Each mirrored write goes through the QuerySendHelper that getInstance returns for this
        // context.
        return QuerySendHelper.getInstance(context);
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * name is the file name chosen by open(); no cursor factory is used.
         */
        DatabaseHelper(Context context, String name, int version) {
            super(context, name, null, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // onCreate runs once, for a new file, and creates all five tables.
            db.execSQL(CREATE_EXERCISE);
            db.execSQL(CREATE_WORKOUT);
            db.execSQL(CREATE_LOGS);
            db.execSQL(CREATE_TRACKER);
            db.execSQL(CREATE_JOURNAL);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /**
     * The sync driver: pulls from and pushes to the server (MainActivity.pushAllSynclogs) in the
     * background for a logged-in user, with SYNC_RUNNING set meanwhile. Tasks started with
     * execute() run one after another. Afterwards the app restarts for a language taken from the
     * server, or the screens are refreshed, and a push error or an expired subscription is shown.
     */
    public class PingTask extends AsyncTask<Void, Void, Void> {

        /**
         * The adapter running this task must have been created with a MainActivity; any other
         * context throws ClassCastException when the task is constructed.
         */
        private final MainActivity activity = (MainActivity) context;

        @Override
        protected Void doInBackground(Void... params) {
            // Skipped when nobody is logged in or PREVENT_SYNC is set; onPostExecute still runs in
            // either case.
            if (Preferences.getBoolean("LOGGED_IN") && !Preferences.getBoolean("PREVENT_SYNC")) {
                Preferences.putBoolean("SYNC_RUNNING", true);
                try {
                    activity.pushAllSynclogs();
                } finally {
                    Preferences.putBoolean("SYNC_RUNNING", false);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // A restart comes first and returns: the refresh, the dialogs and the wear step below
            // are skipped.
            if (Preferences.getBoolean("RESTART_APP")) {
                Preferences.putBoolean("RESTART_APP", false);
                Preferences.putBoolean("CHANGE_LANGUAGE", false);
                // NEW_TASK with CLEAR_TASK starts SplashActivity in a fresh task and removes the
                // current activities.
                activity.startActivity(new Intent(activity, SplashActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                return;
            }
            if (Preferences.getBoolean("REFRESH_UI")) {
                Preferences.putBoolean("REFRESH_UI", false);
                activity.refreshUIAfterSync();
            }
            String error = Preferences.getString("SYNC_ERROR");
            // The error is cleared before the dialog so it is shown once; while an error is shown,
            // the expiry check is skipped.
            if (!error.equals("")) {
                Preferences.putString("SYNC_ERROR", "");
                activity.showSyncErrorDialog(error);
            } else if (subscriptionExpired()) {
                activity.showSyncExpirationDialog();
            }
            // Runs after every sync that does not restart the app.
            WearCommunicationHelper.getInstance(activity).runAfterSync();
        }

        /**
         * A logged-in user whose stored subscription has run out and is not active on Play.
         */
        private boolean subscriptionExpired() {
            try {
                // The stored value is decoded by MainActivity.decodePassword, then parsed with
                // syncDateFormat in UTC.
                Date validUntil = syncDateFormat.parse(MainActivity.decodePassword(Preferences.getString("SUBSCRIPTION_VALID_UNTIL")));
                return Preferences.getBoolean("LOGGED_IN") && validUntil.before(new Date())
                        && !SubscriptionHelper.getInstance(activity).isActive();
            } catch (ParseException e) {
                // A value that cannot be parsed counts as not expired, so no dialog is shown.
                return false;
            }
        }
    }
}

/*
 * Seeds the exercise table with four fixed groups of built-in exercises and later renames them
 * into the device's current language. Each public insert or update method hands one static BuiltIn
 * array to the private insert or update helper. insert writes every row with its fixed id, update
 * id and uuid through one open handle, skipping rows that clash. update reads each row by id and
 * rewrites its name, and the logs under it, only when the stored name differs from the localized
 * string. All methods share one DBAdapter and close it when they finish.
 */
package com.lannera.point;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Writes the built-in exercises, named from string resources. Their ids stay below 10000 and
 * their uuids are fixed, so they are the same on every device and in the generator database.
 * The update id decides the lock: 1 to 70 are free, above 70 need Pro, and 90008 or more (the
 * body-weight set) need a subscription. Inserting again keeps the rows already there.
 */
public class ExerciseInsertHelper {

    /**
     * The built-in rows carry this as created_at and updated_at.
     */
    private static final String BUILT_IN_DATE = "2015-01-01 00:00:00";

    /**
     * Sixteen rows, ids 1 to 16, each with the update id equal to its id. The constructor takes
     * id, update id, name resource, muscle group, primary muscle, secondary muscle and uuid, in
     * that order.
     */
    private static final BuiltIn[] STD_EXERCISES = {
            new BuiltIn(1, 1, R.string.exercise_crunches, "Abdominals", "muscle_rectus_abdominis", "muscle_external_oblique", "224c729f489e46ccb90d84f6bb5384bf"),
            new BuiltIn(2, 2, R.string.exercise_plank, "Abdominals", "muscle_rectus_abdominis", "muscle_external_oblique", "cc65ce7578004c4bb0cfc9ce443d75c4"),
            new BuiltIn(3, 3, R.string.exercise_biceps_curl, "Arms", "muscle_biceps_brachii", "muscle_brachioradialis", "6f59bb1390c14c8092d7b31bfea3e5b8"),
            new BuiltIn(4, 4, R.string.exercise_triceps_pushdown, "Arms", "muscle_triceps_brachii", "muscle_muscleman", "c3ad22a856044e13a90ea4dcf7d30f9b"),
            new BuiltIn(5, 5, R.string.exercise_pull_ups, "Back", "muscle_latissimus_dorsi", "muscle_biceps_brachii", "d4a235a9996542038fe5a481476f0199"),
            new BuiltIn(6, 6, R.string.exercise_barbell_row, "Back", "muscle_latissimus_dorsi", "muscle_trapezius", "f84ae022a6b34666954acfe79c229f8e"),
            new BuiltIn(7, 7, R.string.exercise_bench_press, "Chest", "muscle_pectoralis_major", "muscle_triceps_brachii", "371742b7c38545f2bff0cddbadbfb535"),
            new BuiltIn(8, 8, R.string.exercise_dumbbell_flyes, "Chest", "muscle_pectoralis_major", "muscle_deltoid", "aa65fff3c07e41579002dc9b6beb25f5"),
            new BuiltIn(9, 9, R.string.exercise_shoulder_press, "Shoulders", "muscle_deltoid", "muscle_triceps_brachii", "abaa48a6bdb44bb080256f96ff5f83bd"),
            new BuiltIn(10, 10, R.string.exercise_lateral_raise, "Shoulders", "muscle_deltoid", "muscle_trapezius", "4074d18a78824615b4d03966949b4978"),
            new BuiltIn(11, 11, R.string.exercise_squat, "Legs", "muscle_quadriceps_femoris", "muscle_gluteus_maximus", "594f0ae5ae2643b0b6f830672f6b96f4"),
            new BuiltIn(12, 12, R.string.exercise_lunges, "Legs", "muscle_quadriceps_femoris", "muscle_gluteus_maximus", "09e92c5758eb4d7b81f9c94a205fda12"),
            new BuiltIn(13, 13, R.string.exercise_running, "Cardio", "muscle_quadriceps_femoris", "muscle_gastrocnemius", "e7e35139620f4b3ab71e53529966b90c"),
            new BuiltIn(14, 14, R.string.exercise_cycling, "Cardio", "muscle_quadriceps_femoris", "muscle_gastrocnemius", "00872b5b38e14ace992521867ba7c37b"),
            new BuiltIn(15, 15, R.string.exercise_hamstring_stretch, "Stretch", "muscle_biceps_femoris", "muscle_muscleman", "68df8fbae59f42a5b1cc679fdc77f758"),
            new BuiltIn(16, 16, R.string.exercise_chest_stretch, "Stretch", "muscle_pectoralis_major", "muscle_muscleman", "29bcdda0279c4d15a7e11ee49f6f66dc")};

    /**
     * Ids 71 and 72; id and update id again match.
     */
    private static final BuiltIn[] FIRST_PRO_EXERCISES = {
            new BuiltIn(71, 71, R.string.exercise_hammer_curl, "Arms", "muscle_brachioradialis", "muscle_biceps_brachii", "e035f0ab04bd419f8baef92b9f6de7c4"),
            new BuiltIn(72, 72, R.string.exercise_deadlift, "Back", "muscle_latissimus_dorsi", "muscle_biceps_femoris", "d6bba7abb4624d85a788bb502a047b5f")};

    /**
     * Ids 81 and 82, with the same pattern as the other Pro array.
     */
    private static final BuiltIn[] SECOND_PRO_EXERCISES = {
            new BuiltIn(81, 81, R.string.exercise_arnold_press, "Shoulders", "muscle_deltoid", "muscle_triceps_brachii", "ffe25d772b9d4e0f9a61a9275f7cfbb6"),
            new BuiltIn(82, 82, R.string.exercise_leg_press, "Legs", "muscle_quadriceps_femoris", "muscle_gluteus_maximus", "9925a31731ce4278b04547690f46bad7")};

    /**
     * Also in the generator database (assets/generator.sqlite), which names them by their string
     * resource and finds them here by uuid.
     */
    private static final BuiltIn[] BODY_WEIGHT_EXERCISES = {
            new BuiltIn(91, 90008, R.string.exercise_jumping_jacks, "Cardio", "muscle_gastrocnemius", "muscle_deltoid", "7bc57c8529aa4dd7bcdcf813a62a6b9e"),
            new BuiltIn(92, 90009, R.string.exercise_push_ups, "Chest", "muscle_pectoralis_major", "muscle_triceps_brachii", "8a49949ce5514dec9396f6f8c1fbaf0a"),
            new BuiltIn(93, 90010, R.string.exercise_bodyweight_squat, "Legs", "muscle_quadriceps_femoris", "muscle_gluteus_maximus", "acc880717731459d896eb4ecd27c97a8"),
            new BuiltIn(94, 90011, R.string.exercise_sit_ups, "Abdominals", "muscle_rectus_abdominis", "muscle_external_oblique", "34666f8996ac4c0d842ed3832974406f")};

    /**
     * Resolves each name resource, so names follow the locale that is active when the method runs.
     */
    private final Context context;
    /**
     * Shared by every method; each public method leaves it closed when it returns.
     */
    private final DBAdapter myDBAdapter;

    public ExerciseInsertHelper(Context context) {
        this.context = context;
        myDBAdapter = new DBAdapter(context);
    }

    public void insertStdExercises() {
        insert(STD_EXERCISES);
    }

    public void insertFirstProExercises() {
        insert(FIRST_PRO_EXERCISES);
    }

    public void insertSecondProExercises() {
        insert(SECOND_PRO_EXERCISES);
    }

    public void insertBodyWeightExercises() {
        insert(BODY_WEIGHT_EXERCISES);
    }

    /**
     * The built-in rows come with their uuids; any other exercise still without one gets a new
     * one.
     */
    public void createUUID() {
        myDBAdapter.fixSyncExercises();
        // Closes the shared adapter, as every other public method does at its end.
        myDBAdapter.close();
    }

    /**
     * The update methods rename the built-in exercises into the current language, and their logs
     * with them.
     */
    public void updateStdExercises() {
        update(STD_EXERCISES);
    }

    public void updateFirstProExercises() {
        update(FIRST_PRO_EXERCISES);
    }

    public void updateSecondProExercises() {
        update(SECOND_PRO_EXERCISES);
    }

    public void updateBodyWeightExercises() {
        update(BODY_WEIGHT_EXERCISES);
    }

    /**
     * Writes each BuiltIn of the array as one exercise row.
     */
    private void insert(BuiltIn[] exercises) {
        // Opened once for the whole loop and closed only after the last row.
        SQLiteDatabase db = myDBAdapter.open();
        for (BuiltIn exercise : exercises) {
            ContentValues values = new ContentValues();
            values.put("exercise_id", exercise.id);
            // The name is stored as text in the current language; a later language change is
            // handled by update, not here.
            values.put("exercise_name", context.getString(exercise.name));
            values.put("exercise_musclegroup", exercise.muscleGroup);
            values.put("exercise_muscle", exercise.muscle);
            values.put("exercise_secondary_muscle", exercise.secondaryMuscle);
            // These four columns hold the same constant values for every built-in row.
            values.put("exercise_icon", "tab_exercises");
            values.put("exercise_image", "camera");
            values.put("exercise_has_third", "no");
            values.put("exercise_description", "");
            // Kept apart from the id. For the body-weight set, id 91 is stored with update id
            // 90008, so code keyed on the update id sees 90008 to 90011.
            values.put("exercise_update_id", exercise.updateId);
            values.put("exercise_created_at", BUILT_IN_DATE);
            values.put("exercise_updated_at", BUILT_IN_DATE);
            values.put("exercise_uuid", exercise.uuid);
            // With CONFLICT_IGNORE, a row that breaks a table constraint is skipped without an
            // exception, and the loop carries on with the next row.
            db.insertWithOnConflict(DBAdapter.TABLE_EXERCISE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
        }
        myDBAdapter.close();
    }

    /**
     * For each built-in, looks up its row by id and renames it only if the stored name in column 2
     * differs from the localized one. Example: if the stored name came from an earlier language
     * and the current string differs, the row and its logs get the new name; if the strings are
     * equal, nothing is written.
     */
    private void update(BuiltIn[] exercises) {
        for (BuiltIn exercise : exercises) {
            // A missing row gives an empty cursor, so moveToFirst fails and the exercise is
            // skipped; update never creates rows.
            Cursor c = myDBAdapter.getExerciseRow(exercise.id);
            String name = context.getString(exercise.name);
            // moveToFirst is checked first, so column 2 is only read when a row exists.
            if (c.moveToFirst() && !name.equals(c.getString(2))) {
                ContentValues values = new ContentValues();
                values.put("exercise_name", name);
                // The write matches on exercise_id, the same id the cursor was read by. open() is
                // called for each rename, and the adapter is closed once, after the loop.
                myDBAdapter.open().update(DBAdapter.TABLE_EXERCISE, values, "exercise_id=?", new String[]{String.valueOf(exercise.id)});
                // Passes the old name from column 2 of the earlier read, the new name and the
                // row's column 3, so logs saved under the old name can follow the rename.
                myDBAdapter.updateLogsExerciseData(c.getString(2), name, c.getString(3));
            }
            // Closed on every pass, whether or not a rename happened.
            c.close();
        }
        myDBAdapter.close();
    }

    /**
     * Constant description of one built-in exercise, the source of both insert and update.
     */
    private static class BuiltIn {
        final long id;
        final long updateId;
        /**
         * A string resource id, resolved through the context whenever rows are written or
         * compared.
         */
        final int name;
        final String muscleGroup;
        final String muscle;
        final String secondaryMuscle;
        final String uuid;

        BuiltIn(long id, long updateId, int name, String muscleGroup, String muscle, String secondaryMuscle, String uuid) {
            this.id = id;
            this.updateId = updateId;
            this.name = name;
            this.muscleGroup = muscleGroup;
            this.muscle = muscle;
            this.secondaryMuscle = secondaryMuscle;
            this.uuid = uuid;
        }
    }
}

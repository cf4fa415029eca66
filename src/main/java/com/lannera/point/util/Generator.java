package com.lannera.point.util;

import android.content.Context;
import android.database.Cursor;

import com.lannera.point.DBAdapter;
import com.lannera.point.R;
import com.lannera.point.body.BodyDBAdpater;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

/**
 * Builds the personal gym workout from the questionnaire answers and writes it into the main
 * database as a new workout, the way body/BodyGenerator does for the body-weight test. Each PW_*
 * answer is the index of the chosen entry of its R.array.pw_* list.
 */
public class Generator {

    // Muscle groups in the order they are filled, per gender answer (0 male, 1 female).
    private static final String[][] MUSCLE_GROUPS = {
            {"Chest", "Back", "Legs", "Shoulders", "Arms", "Abdominals"},
            {"Legs", "Back", "Abdominals", "Shoulders", "Chest", "Arms"}};
    // Per goal answer (0 build muscle, 1 lose fat, 2 get fit): target reps and rest in seconds.
    private static final String[] GOAL_REPS = {"8", "15", "12"};
    private static final int[] GOAL_REST = {90, 45, 60};
    // Per level answer (0 beginner, 1 advanced, 2 expert): training days per week.
    private static final String[] LEVEL_DAYS = {"2 - 3", "3 - 4", "4 - 5"};

    private Context ctx;
    private DBAdapter normalAdapter;
    private BodyDBAdpater bodyDbAdapter;

    public Generator(Context context) {
        ctx = context;
    }

    public void generatePersonalWorkout() {
        int gender = (int) Preferences.getLong("PW_GENDER", 0);
        int age = (int) Preferences.getLong("PW_AGE", 0);
        int level = (int) Preferences.getLong("PW_LEVEL", 0);
        int goal = (int) Preferences.getLong("PW_GOAL", 0);
        boolean home = Preferences.getLong("PW_LOCATION", 0) == 1;
        int time = (int) Preferences.getLong("PW_TIME", 0);

        // 30, 45 or 60 minutes give 4, 6 or 8 exercises; beginner to expert 3 to 5 sets; each age
        // band above the youngest rests 15 seconds longer.
        int count = 4 + 2 * time;
        String sets = String.valueOf(3 + level);
        int rest = GOAL_REST[goal] + 15 * age;
        Logging.debug("GEN_TEST", "Generating " + count + " exercises, " + sets + " x " + GOAL_REPS[goal] + ", rest " + rest + ", home: " + home);

        // At home only body-weight exercises fit: those listed in the body-weight generator database.
        if (home) {
            bodyDbAdapter = new BodyDBAdpater(ctx);
            bodyDbAdapter.open();
            bodyDbAdapter.close();
            try {
                bodyDbAdapter.copyDataBase();
            } catch (IOException e) {
                e.printStackTrace();
            }
            bodyDbAdapter.open();
        }

        normalAdapter = new DBAdapter(ctx);
        normalAdapter.open();

        String[] groups = MUSCLE_GROUPS[gender];
        ArrayList<ArrayList<Long>> candidates = new ArrayList<>();
        for (String group : groups) {
            candidates.add(findExercises(group, home));
        }

        String workoutName = ctx.getString(R.string.personalworkoutExtraShortName) + " "
                + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());

        // One exercise per muscle group in turn, until the count is reached or none are left.
        int order = 0;
        boolean added = true;
        while (order < count && added) {
            added = false;
            for (int i = 0; i < groups.length && order < count; i++) {
                if (candidates.get(i).isEmpty()) continue;
                long exerciseId = candidates.get(i).remove(0);
                long workoutId = normalAdapter.insertWorkoutRowFromExercises(null, workoutName, groups[i], exerciseId,
                        sets, GOAL_REPS[goal], order, 0, null, false);
                // Break timer in milliseconds, stored as seconds * 1000 + 1000.
                normalAdapter.saveLastBreakTimer(workoutId, (rest + 1) * 1000L, workoutName, false);
                order++;
                added = true;
            }
        }

        String description = String.format("%s\n\n%s\n\n%s: %s\n\n%s",
                ctx.getString(R.string.WBlockWorkoutBasicDescription),
                String.format(ctx.getString(R.string.WBlockDays), LEVEL_DAYS[level]),
                ctx.getString(R.string.WBlockPlace), ctx.getString(home ? R.string.WBlockHome : R.string.WBlockGym),
                String.format(ctx.getString(R.string.WBlockTypeWorkout), String.valueOf(order)));
        normalAdapter.insertWorkoutWoRow(workoutName, description, -1, null, null, false, true);

        normalAdapter.close();
        if (home) {
            bodyDbAdapter.close();
        }
    }

    /**
     * The built-in exercises of one muscle group in random order; custom ones (update id 0) are
     * left out.
     */
    private ArrayList<Long> findExercises(String muscleGroup, boolean home) {
        ArrayList<Long> ids = new ArrayList<>();
        Cursor cursor = normalAdapter.getExerciseRowsWithMuscleGroup(muscleGroup);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            if (cursor.getLong(10) > 0 && (!home || isBodyWeight(cursor.getString(14)))) {
                ids.add(cursor.getLong(1));
            }
            cursor.moveToNext();
        }
        cursor.close();
        Collections.shuffle(ids);
        return ids;
    }

    private boolean isBodyWeight(String uuid) {
        Cursor cursor = bodyDbAdapter.getExerciseWithUUID(uuid);
        boolean found = cursor.getCount() > 0;
        cursor.close();
        return found;
    }
}

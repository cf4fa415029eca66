/*
 * Builds a personalised bodyweight workout from the user's stored fitness-test answers.
 * generatePersonalWorkout refreshes the generator database and sets up the bodyweight exercises,
 * then calls prepareGeneratorAndInsert. That method turns the push-up, plank and wall-sit results
 * into skill levels, finds one matching generator row and keeps its per-muscle-group counts and
 * timings in fields. The workout header row is written first so that workoutName is set. Then each
 * group's candidates pass through manageRandomExercises and insertWorkoutExercise, which add the
 * chosen exercises and break timers under that name.
 */
package com.lannera.point.body;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.lannera.point.DBAdapter;
import com.lannera.point.ExerciseInsertHelper;
import com.lannera.point.R;
import com.lannera.point.util.Logging;
import com.lannera.point.util.Preferences;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

public class BodyGenerator {

    /**
     * Placeholder until generateWorkoutNameAndDescription replaces it; insertWorkoutExercise files
     * every exercise under the current value, so the header must be generated first.
     */
    private String workoutName = "Body Workout (temp)";
    private String workoutDescription = "Body Workout description (temp)";
    SimpleDateFormat syncDateFormat;
    private Context ctx;

    public static final String TABLE_PUSHUPS = "testpushups";
    public static final String TABLE_PLANK = "testplank";
    public static final String TABLE_WALLSIT = "testwallsit";

    /**
     * Reads the generator database (skill tables, algorithm rows, exercise lists) and stays open
     * for the whole of generatePersonalWorkout.
     */
    BodyDBAdpater myDbAdapter;
    /**
     * Writes the workout, exercise and timer rows; opened and closed only inside
     * prepareGeneratorAndInsert.
     */
    DBAdapter normalAdapter;

    /**
     * Values copied from the matched algorithm row; skill levels filter each group's exercise
     * query, and rep and rest times are strings ending in " sec" that insertWorkoutExercise strips
     * and parses.
     */
    String uuid, goal, pushUp, wallSit, plank, skillLevelWarmup, repTimeWarmup, restTimeWarmup,
            skillLevelFullBody, repTimeFullBody, restTimeFullBody, skillLevelAbs, repTimeAbs, restTimeAbs, skillLevelArms,
            repTimeArms, restTimeArms, skillLevelBack, repTimeBack, restTimeBack, skillLevelChest, repTimeChest, restTimeChest,
            skillLevelShoulders, repTimeShoulders, restTimeShoulders, skillLevelLegs, repTimeLegs, restTimeLegs;

    /**
     * Number of exercises to pick per group; a value of 0 or less, or more than the candidates
     * available, makes manageRandomExercises take every candidate.
     */
    int countWarmup, countFullBody, countAbs, countArms, countBack, countChest, countShoulders, countLegs;

    /**
     * Running totals of requested and actually inserted exercises, read only by the closing debug
     * logs.
     */
    int sumEx = 0, sumRes = 0;

    public BodyGenerator(Context context) {
        ctx = context;
        syncDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    }

    public void generatePersonalWorkout() {
        // The open/close pair runs before the copy; a copy failure is only printed, and generation
        // carries on with whatever the generator database already holds.
        myDbAdapter = new BodyDBAdpater(ctx);
        myDbAdapter.open();
        myDbAdapter.close();
        try {
            myDbAdapter.copyDataBase();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Created here but opened only inside prepareGeneratorAndInsert, after the exercise setup
        // below has run.
        normalAdapter = new DBAdapter(ctx);

        syncDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Must stay open through prepareGeneratorAndInsert, which queries it from the first skill
        // lookup to the last muscle group.
        myDbAdapter.open();

//        set up exercises
        insertAndUpdateExercises();

//        generate workout
        prepareGeneratorAndInsert();

        myDbAdapter.close();
    }

    private void prepareGeneratorAndInsert() {
        String gender;
        int age, pushups, wallsit, plank;

        Logging.debug("BODYGEN_TEST", "Starting preparing the generator");

        int g = Preferences.getInt("BW_GOAL", 0);
        pushups = Preferences.getInt("BW_PUSHUPS", 0);
        wallsit = Preferences.getInt("BW_WALLSIT", 0);
        plank = Preferences.getInt("BW_PLANK", 0);
        age = Preferences.getInt("BW_AGE", 0);
        gender = Preferences.getString("BW_GENDER", "male");

        // Goal index 0, 1 or 2 maps to a goal label; any other value leaves goal as it was (null
        // on a fresh instance), and that value goes into the algorithm lookup unchanged.
        if (g == 0) {
            goal = "Fat loss";
        } else if (g == 1) {
            goal = "muscle tone";
        } else if (g == 2) {
            goal = "HIIT (cardio endurance)";
        }

        Logging.debug("BODYGEN_TEST", "Pushups are: " + pushups);
        Logging.debug("BODYGEN_TEST", "Plank is: " + plank);
        Logging.debug("BODYGEN_TEST", "Wallsit is: " + wallsit);
        Logging.debug("BODYGEN_TEST", "Age is: " + age);
        Logging.debug("BODYGEN_TEST", "Gender is: " + gender);
        Logging.debug("BODYGEN_TEST", "Goal is: " + goal);

        Cursor algorithm;

        // Each test result becomes a skill level through a table keyed on lower-cased gender, age
        // and the raw result; with no matching row the field keeps its earlier value.
        Cursor cursor = myDbAdapter.getSkillLevelFromTable(TABLE_PUSHUPS, gender.toLowerCase(), age, pushups);
        if (cursor.moveToFirst()) {             //pushups
            pushUp = cursor.getString(0);
        }
        cursor.close();

        cursor = myDbAdapter.getSkillLevelFromTable(TABLE_PLANK, gender.toLowerCase(), age, plank);
        if (cursor.moveToFirst()) {             //plank
            this.plank = cursor.getString(0);
        }
        cursor.close();

        cursor = myDbAdapter.getSkillLevelFromTable(TABLE_WALLSIT, gender.toLowerCase(), age, wallsit);
        if (cursor.moveToFirst()) {             //wall sit
            wallSit = cursor.getString(0);
        }
        cursor.close();

        Logging.debug("BODYGEN_TEST", "Skill level push ups is: " + pushUp);
        Logging.debug("BODYGEN_TEST", "Skill level plank is: " + this.plank);
        Logging.debug("BODYGEN_TEST", "Skill level wall sit is: " + wallSit);

        // Column 1 is the uuid and columns 2 to 5 are the goal and test levels. From column 6 come
        // eight blocks of four (count, skill level, rep time, rest time) for warm-up, full body,
        // abs, arms, back, chest, shoulders and legs; for example, abs start at 6 + 2×4 = 14. If
        // no row matches, every group field keeps its earlier value.
        algorithm = myDbAdapter.findAlgorithmGenerator(goal, pushUp, wallSit, this.plank);
        if (algorithm.moveToFirst()) {
            uuid = algorithm.getString(1);  //uuid
            goal = algorithm.getString(2);
            pushUp = algorithm.getString(3);   //pushups
            wallSit = algorithm.getString(4);   //wallsit
            this.plank = algorithm.getString(5);   //plank

            //warmup columns
            countWarmup = algorithm.getInt(6);
            skillLevelWarmup = algorithm.getString(7);
            repTimeWarmup = algorithm.getString(8);
            restTimeWarmup = algorithm.getString(9);
            //fullbody
            countFullBody = algorithm.getInt(10);
            skillLevelFullBody = algorithm.getString(11);
            repTimeFullBody = algorithm.getString(12);
            restTimeFullBody = algorithm.getString(13);
            //abs
            countAbs = algorithm.getInt(14);
            skillLevelAbs = algorithm.getString(15);
            repTimeAbs = algorithm.getString(16);
            restTimeAbs = algorithm.getString(17);
            //arms
            countArms = algorithm.getInt(18);
            skillLevelArms = algorithm.getString(19);
            repTimeArms = algorithm.getString(20);
            restTimeArms = algorithm.getString(21);
            //back
            countBack = algorithm.getInt(22);
            skillLevelBack = algorithm.getString(23);
            repTimeBack = algorithm.getString(24);
            restTimeBack = algorithm.getString(25);
            //chest
            countChest = algorithm.getInt(26);
            skillLevelChest = algorithm.getString(27);
            repTimeChest = algorithm.getString(28);
            restTimeChest = algorithm.getString(29);
            //shoulders
            countShoulders = algorithm.getInt(30);
            skillLevelShoulders = algorithm.getString(31);
            repTimeShoulders = algorithm.getString(32);
            restTimeShoulders = algorithm.getString(33);
            //legs
            countLegs = algorithm.getInt(34);
            skillLevelLegs = algorithm.getString(35);
            repTimeLegs = algorithm.getString(36);
            restTimeLegs = algorithm.getString(37);
        }

        Logging.debug("BODYGEN_TEST", "Algorithm cursor is: " + DatabaseUtils.dumpCursorToString(algorithm));

        if (algorithm != null) {
            algorithm.close();
        }

        // The main database must be open before the header row is written, and
        // generateWorkoutNameAndDescription must run before any exercise so that workoutName
        // already holds the new name.
        normalAdapter.open();
        generateWorkoutNameAndDescription();

        /*
        Now we have qualified workout generator and we have exercises with assigned skill levels,
        randomly select tests with specific skill level for the given workout generator
        * */

        //warmup
        Logging.debug("BODYGEN_TEST", ":\n----------------\n" +
                "Managing Warmup with skill level: " + skillLevelWarmup + "\n" +
                "----------------");
        // Every group follows this pattern: query candidates by skill level, and only if at least
        // one row comes back, pick and insert exercises with that group's own rep and rest times.
        Cursor warmupCursor = myDbAdapter.getExercisesWarmupWithSkillLevel(skillLevelWarmup);
        if (warmupCursor.moveToFirst()) {
            manageRandomExercises(warmupCursor, repTimeWarmup, restTimeWarmup, countWarmup);
        }
        warmupCursor.close();

        //fullbody
        Logging.debug("BODYGEN_TEST", ":\n----------------\n" +
                "Managing Fullbody with skill level: " + skillLevelFullBody + "\n" +
                "----------------");
        // Only the full-body group is skipped on a missing or empty skill level.
        if (skillLevelFullBody != null && !skillLevelFullBody.equals("")) {
            Cursor fullbodyCursor = myDbAdapter.getExercisesFullbodyWithSkillLevel(skillLevelFullBody);
            if (fullbodyCursor.moveToFirst()) {
                manageRandomExercises(fullbodyCursor, repTimeFullBody, restTimeFullBody, countFullBody);
            }
            fullbodyCursor.close();
        }

        //abs
        Logging.debug("BODYGEN_TEST", ":\n----------------\n" +
                "Managing Abs with skill level: " + skillLevelAbs + "\n" +
                "----------------");
        // The four-to-eight muscle groups share one query, told apart only by the literal group
        // name passed in.
        Cursor absCursor = myDbAdapter.getExercisesMusclegroupWithSkillLevel("Abdominals", skillLevelAbs);
        if (absCursor.moveToFirst()) {
            manageRandomExercises(absCursor, repTimeAbs, restTimeAbs, countAbs);
        }
        absCursor.close();

        //arms
        Logging.debug("BODYGEN_TEST", ":\n----------------\n" +
                "Managing Arms with skill level: " + skillLevelArms + "\n" +
                "----------------");
        Cursor armsCursor = myDbAdapter.getExercisesMusclegroupWithSkillLevel("Arms", skillLevelArms);
        if (armsCursor.moveToFirst()) {
            manageRandomExercises(armsCursor, repTimeArms, restTimeArms, countArms);
        }
        armsCursor.close();

        //back
        Logging.debug("BODYGEN_TEST", ":\n----------------\n" +
                "Managing Back with skill level: " + skillLevelBack + "\n" +
                "----------------");
        Cursor backCursor = myDbAdapter.getExercisesMusclegroupWithSkillLevel("Back", skillLevelBack);
        if (backCursor.moveToFirst()) {
            manageRandomExercises(backCursor, repTimeBack, restTimeBack, countBack);
        }
        backCursor.close();

        //chest
        Logging.debug("BODYGEN_TEST", ":\n----------------\n" +
                "Managing Chest with skill level: " + skillLevelChest + "\n" +
                "----------------");
        Cursor chestCursor = myDbAdapter.getExercisesMusclegroupWithSkillLevel("Chest", skillLevelChest);
        if (chestCursor.moveToFirst()) {
            manageRandomExercises(chestCursor, repTimeChest, restTimeChest, countChest);
        }
        chestCursor.close();

        //shoulder
        Logging.debug("BODYGEN_TEST", ":\n----------------\n" +
                "Managing Shoulders with skill level: " + skillLevelShoulders + "\n" +
                "----------------");
        Cursor shouldersCursor = myDbAdapter.getExercisesMusclegroupWithSkillLevel("Shoulders", skillLevelShoulders);
        if (shouldersCursor.moveToFirst()) {
            manageRandomExercises(shouldersCursor, repTimeShoulders, restTimeShoulders, countShoulders);
        }
        shouldersCursor.close();

        //legs
        Logging.debug("BODYGEN_TEST", ":\n----------------\n" +
                "Managing Legs with skill level: " + skillLevelLegs + "\n" +
                "----------------");
        Cursor legsCursor = myDbAdapter.getExercisesMusclegroupWithSkillLevel("Legs", skillLevelLegs);
        if (legsCursor.moveToFirst()) {
            manageRandomExercises(legsCursor, repTimeLegs, restTimeLegs, countLegs);
        }
        if (legsCursor != null) {
            legsCursor.close();
        }

        // Closed only after the last group, since every insertWorkoutExercise call writes through
        // it.
        normalAdapter.close();
        Logging.debug("BODYGEN_TEST", "Sum of all algorithm exercise counts:" + sumEx);
        Logging.debug("BODYGEN_TEST", "Sum of all exercise result array count:" + sumRes);
    }

    /**
     * Collects every candidate uuid, then picks count distinct ones at random when count is
     * positive and at least that many candidates exist; otherwise every candidate is taken. For
     * example, 6 candidates with count 4 give 4 random distinct uuids, while 3 candidates with
     * count 4 give all 3. The chosen uuids are inserted in pick order with the group's rep and
     * rest time.
     */
    private void manageRandomExercises(Cursor c, String repTime, String restTime, int count) {
//        Cursor c should be filtered with skill level
        Random r = new Random();
        ArrayList<String> cUUID = new ArrayList<>();
        ArrayList<String> uuidList = new ArrayList<>();

        String exerciseName;
        Logging.debug("BODYGEN_TEST", "Check exercises from query:");
        //fill array with all returned uuids
        c.moveToFirst();
        while (!c.isAfterLast()) {
            // Column 1 holds a string-resource name, resolved to display text only for the log; a
            // name with no matching resource makes getString throw Resources.NotFoundException.
            exerciseName = ctx.getString(ctx.getResources().getIdentifier(c.getString(1), "string", "com.std.fitness.point"));
            Logging.debug("BODYGEN_TEST", exerciseName + ": Skill - " + c.getString(9) + " Warmup - " + c.getString(13) + " Fullbody - " + c.getString(12));
            // Column 11 is the exercise uuid used for selection; columns 9, 12 and 13 are only
            // logged.
            cUUID.add(c.getString(11));
            c.moveToNext();
        }

        Logging.debug("BODYGEN_TEST", "Getting random exercises for max count of: " + count + " of " + c.getCount());

        sumEx += count;
        if (cUUID.size() > 0 && count > 0 && cUUID.size() >= count) {

//            add count "random" exercises
            while (count > 0) {
                // Draws with replacement and discards repeats, so the loop keeps going until count
                // distinct uuids are collected.
                int randomIndex = r.nextInt(cUUID.size());

                if (!uuidList.contains(cUUID.get(randomIndex))) {
                    Logging.debug("BODYGEN_TEST", "Adding candidate index: " + randomIndex);
                    uuidList.add(cUUID.get(randomIndex));
                    count -= 1;
                } else {
                    Logging.debug("BODYGEN_TEST", "Oops, candidate " + randomIndex + " already in result array: " + cUUID.get(randomIndex));
                }
            }
        } else {
//            add all exercises
            for (int i = 0; i < cUUID.size(); i++) {
                uuidList.add(cUUID.get(i));
            }
        }
        Logging.debug("BODYGEN_TEST", "Resulting array contains " + uuidList.size() + " exercises");

        sumRes += uuidList.size();
        for (int i = 0; i < uuidList.size(); i++) {
//            insert exercise
            insertWorkoutExercise(uuidList.get(i), repTime, restTime);
        }
    }

    /**
     * Looks up the exercise by uuid in the main database. If it is found, the row is updated with
     * its column 9 value plus "(TimeBased)" and added to the workout named workoutName with one
     * set and repTime plus the short seconds label. A break timer is then stored for the returned
     * row id. An unknown uuid inserts nothing.
     */
    private void insertWorkoutExercise(String uuid, String repTime, String restTime) {

        Cursor cursor = normalAdapter.getExerciseRowWithUUID(uuid);
        long workoutId;
        if (cursor.moveToFirst()) {
            normalAdapter.updateExerciseRowForBodyWorkout(uuid, cursor.getString(9) + "(TimeBased)");
            Logging.debug("BODYGEN_TEST", "Inserting exercise: " + cursor.getString(2));
            workoutId = normalAdapter.insertWorkoutRowFromExercises(
                    null, workoutName, cursor.getString(3), cursor.getLong(1),
                    "1", repTime + " " + ctx.getString(R.string.SecondsShort), -1, 0, null, false);

            // Evaluated left to right: rest seconds plus 1 as a number, then the fixed digits,
            // then rep seconds as text. For example, rest "30 sec" and rep "20 sec" give 31, then
            // "310004444", then "31000444420", which is parsed back into a long. Times that are
            // not numeric after stripping throw NumberFormatException.
            String breakTimeWithRounds = Long.valueOf(restTime.replace(" sec", "")) + 1 + "0004444" + repTime.replace(" sec", "") + "";
            normalAdapter.saveLastBreakTimer(workoutId, Long.valueOf(breakTimeWithRounds), workoutName, false);
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Builds a four-paragraph description (introduction, days text filled with "2 - 3", equipment,
     * diet) separated by blank lines. The workout is named after a short label plus the current
     * time, and the header row is then inserted. This timestamp uses the device's default locale
     * and time zone, unlike syncDateFormat.
     */
    private void generateWorkoutNameAndDescription() {
        String introduction = ctx.getString(R.string.WBlockWorkoutBasicDescription);

        String days = String.format(ctx.getString(R.string.WBlockDays), "2 - 3");

        String equipment = ctx.getString(R.string.WBlockOneSideExercisesBodyWeight);

        String dietLong = ctx.getString(R.string.WBlockFatFood);


        SimpleDateFormat simpleDateFormatFull = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String date = simpleDateFormatFull.format(new Date());
        workoutName = ctx.getString(R.string.personalworkoutExtraShortName) + " " + date;
        workoutDescription = String.format("%s\n\n%s\n\n%s\n\n%s", introduction, days, equipment, dietLong);

        normalAdapter.insertWorkoutWoRow(workoutName, workoutDescription, -1, null, null, false, true);
    }

    /**
     * Existing bodyweight exercises are updated before the new ones are inserted.
     */
    private void insertAndUpdateExercises() {
        ExerciseInsertHelper helper = new ExerciseInsertHelper(ctx);
        helper.updateBodyWeightExercises();
        helper.insertBodyWeightExercises();
    }

}

package com.lannera.point.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.lannera.point.DBAdapter;
import com.lannera.point.ExerciseInsertHelper;
import com.lannera.point.Harness;
import com.lannera.point.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The personal workout, generated from the questionnaire answers as GenTask runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class GeneratorTest {

    @Before
    public void freshPreferences() {
        Harness.freshPreferences();
    }

    @Test
    public void answersBecomeAWorkoutWithItsExercises() {
        Context context = RuntimeEnvironment.getApplication();
        ExerciseInsertHelper helper = new ExerciseInsertHelper(context);
        helper.insertStdExercises();
        helper.insertFirstProExercises();
        helper.insertSecondProExercises();

        // Male, 25 to 39, advanced, build muscle, gym, 45 minutes.
        Preferences.putLong("PW_GENDER", 0);
        Preferences.putLong("PW_AGE", 1);
        Preferences.putLong("PW_LEVEL", 1);
        Preferences.putLong("PW_GOAL", 0);
        Preferences.putLong("PW_LOCATION", 0);
        Preferences.putLong("PW_TIME", 1);

        new Generator(context).generatePersonalWorkout();

        DBAdapter myDBAdapter = new DBAdapter(context);
        myDBAdapter.open();
        Cursor workouts = myDBAdapter.getAllWorkouts();
        assertEquals(1, workouts.getCount());
        workouts.moveToFirst();
        String name = workouts.getString(2);
        assertTrue(name.startsWith(context.getString(R.string.personalworkoutExtraShortName)));
        workouts.close();

        Cursor items = myDBAdapter.getAllWorkoutsExercises("'" + name.replace("'", "''") + "'");
        assertEquals(6, items.getCount());
        items.moveToFirst();
        while (!items.isAfterLast()) {
            assertEquals("4", items.getString(7));
            assertEquals("8", items.getString(8));
            // 90 s rest plus 15 s for the second age band, stored as seconds * 1000 + 1000.
            assertEquals(106000L, items.getLong(20));
            items.moveToNext();
        }
        items.close();
        myDBAdapter.close();
    }
}

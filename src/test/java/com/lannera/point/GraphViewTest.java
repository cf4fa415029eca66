package com.lannera.point;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.widget.LinearLayout;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The phone graph of an exercise, opened as ExerciseDetailView opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class GraphViewTest {

    @Before
    public void freshPreferences() {
        Harness.freshPreferences();
    }

    @Test
    public void graphOfAnExerciseShowsItsLoggedSets() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        new ExerciseInsertHelper(context).insertStdExercises();
        String exercise = context.getString(R.string.exercise_bench_press);

        DBAdapter myDBAdapter = new DBAdapter(context);
        myDBAdapter.open();
        myDBAdapter.insertLogsRowCardio(-1, "2024-01-10-10:00:00.000", exercise, "Chest day", 1, 80f, 10f, "", "Chest", 0, 7, 0, 0, false, null, null, null, true);
        myDBAdapter.insertLogsRowCardio(-1, "2024-01-17-10:00:00.000", exercise, "Chest day", 1, 85f, 8f, "", "Chest", 0, 7, 0, 0, false, null, null, null, true);
        myDBAdapter.close();

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        GraphView.start(host, exercise, "com.std.fitness.point", true);
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(6662, started.requestCode);
        assertEquals("com.lannera.point.GRAPHVIEWTABLET", started.intent.getAction());

        GraphViewTablet graphView = Robolectric.buildActivity(GraphViewTablet.class, started.intent).setup().get();
        LinearLayout chartContainer = graphView.findViewById(R.id.gvGraph);
        // The sets are read in the background and drawn on the main thread.
        for (int i = 0; i < 200 && chartContainer.getChildCount() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertTrue(chartContainer.getChildAt(0) instanceof LineChart);
        List<Float> weights = new ArrayList<>();
        for (Entry entry : graphView.dataset.getValues()) {
            weights.add(entry.getY());
        }
        Collections.sort(weights);
        assertEquals(2, weights.size());
        assertEquals(80f, weights.get(0), 0.01f);
        assertEquals(85f, weights.get(1), 0.01f);
    }
}

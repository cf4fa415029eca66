/*
 * Checks the exercise graph: GraphView.start is called from a bare host activity, the intent it
 * records is used to build GraphViewTablet, and the chart appears in the gvGraph container once
 * the logged sets have been read in the background. Every test logs the same two bench press sets.
 * The tests then check the plotted weights, the volume summary in pounds, that reps switched off
 * stay off after a new date range, and that the tablet chart returns after a range with no logs.
 * openGraphOfTwoBenchPressSets and pickDateRange wait with Harness.settle, because the chart is
 * replaced by background work that posts to the main looper.
 */
package com.lannera.point;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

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
        // Preferences is reset before each test, so each one reads its own settings.
        Harness.freshPreferences();
    }

    @Test
    public void graphOfAnExerciseShowsItsLoggedSets() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String exercise = logTwoBenchPressSets(context);

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Nothing is launched here: the host's shadow records the intent for result, which the
        // test checks and then builds by hand.
        GraphView.start(host, exercise, "com.std.fitness.point", true);
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        // The request code and the action are the values start is expected to use; the action
        // leads to GraphViewTablet, which is built next.
        assertEquals(6662, started.requestCode);
        assertEquals("com.lannera.point.GRAPHVIEWTABLET", started.intent.getAction());

        GraphViewTablet graphView = Robolectric.buildActivity(GraphViewTablet.class, started.intent).setup().get();
        // The loop below polls up to 200 rounds of 20 ms, about 4 s, and stops as soon as the
        // container has a child; each round runs what the background read posted.
        LinearLayout chartContainer = graphView.findViewById(R.id.gvGraph);
        // The sets are read in the background and drawn on the main thread.
        for (int i = 0; i < 200 && chartContainer.getChildCount() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertTrue(chartContainer.getChildAt(0) instanceof LineChart);
        // The y values are sorted because only the two weights, 80 and 85, are checked, not the
        // order of the entries.
        List<Float> weights = new ArrayList<>();
        for (Entry entry : graphView.dataset.getValues()) {
            weights.add(entry.getY());
        }
        Collections.sort(weights);
        assertEquals(2, weights.size());
        assertEquals(80f, weights.get(0), 0.01f);
        assertEquals(85f, weights.get(1), 0.01f);
    }

    @Test
    public void volumeInPoundsConvertsTheWeightButNotTheReps() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The units are written straight to default shared preferences with commit, so they are in
        // place before the graph reads them; kg and st are turned off so that lb is the only unit
        // set.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("UNITS_WEIGHT_KG", false)
                .putBoolean("UNITS_WEIGHT_ST", false).putBoolean("UNITS_WEIGHT_LB", true).commit();
        GraphViewTablet graphView = openGraphOfTwoBenchPressSets(context);

        // 80 kg x 10 and 85 kg x 8 are 176.37 lb x 10 and 187.39 lb x 8.
        String summary = ((TextView) graphView.findViewById(R.id.tvGraphSummary)).getText().toString();
        // 176.37 x 10 + 187.39 x 8 = 1763.7 + 1499.1 = 3262.8, shown as 3262: the fraction is
        // dropped, and only the weight is converted, not the reps.
        assertTrue(summary, summary.startsWith(context.getString(R.string.Volume) + ": 3262 " + context.getString(R.string.Lb)));
    }

    @Test
    public void repsTurnedOffStayOffWhenTheDateRangeChanges() throws Exception {
        GraphViewTablet graphView = openGraphOfTwoBenchPressSets(RuntimeEnvironment.getApplication());
        // Tapping the reps button hides a series; the check below expects dataset, the weights, to
        // stay and dataset2 to be gone.
        graphView.findViewById(R.id.bGraphReps).performClick();

        // Choosing a range builds a new chart, and the reps choice must carry over into it.
        pickDateRange(graphView, 2); // All

        // The chart's field named data is read by reflection to get the LineData that is actually
        // drawn.
        LineData shown = ReflectionHelpers.getField(((LinearLayout) graphView.findViewById(R.id.gvGraph)).getChildAt(0), "data");
        assertTrue(shown.getDataSets().contains(graphView.dataset));
        assertFalse(shown.getDataSets().contains(graphView.dataset2));
    }

    /**
     * The qualifiers give a 1280 x 800 dp landscape screen, so resources for that size are chosen.
     */
    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    public void tabletGraphComesBackAfterARangeWithoutLogs() throws Exception {
        GraphViewTablet graphView = openGraphOfTwoBenchPressSets(RuntimeEnvironment.getApplication());
        LinearLayout chartContainer = graphView.findViewById(R.id.gvGraph);

        // Neither logged set falls in the last week, so the container is hidden; choosing All must
        // show it again and hide the no-logs text.
        pickDateRange(graphView, 0); // Week: the sets are older
        assertEquals(View.GONE, chartContainer.getVisibility());
        pickDateRange(graphView, 2); // All
        assertEquals(View.VISIBLE, chartContainer.getVisibility());
        assertEquals(View.GONE, graphView.findViewById(R.id.tvGraphViewNoLogs).getVisibility());
    }

    private void pickDateRange(GraphViewTablet graphView, int position) throws Exception {
        graphView.findViewById(R.id.bGraphDate).performClick();
        LinearLayout chartContainer = graphView.findViewById(R.id.gvGraph);
        // The view shown before the tap; settle ends as soon as it has been replaced, or after 4
        // s.
        View before = chartContainer.getChildAt(0);
        // The list of ranges is the first child of the dialog's custom area, and positions 0 and 2
        // are used as Week and All.
        ListView ranges = (ListView) ((ViewGroup) ShadowAlertDialog.getLatestDialog().findViewById(android.R.id.custom)).getChildAt(0);
        Harness.click(ranges, position);
        Harness.settle(4000, () -> chartContainer.getChildAt(0) != before);
    }

    /** Bench press sets of 80 kg x 10 and 85 kg x 8, a week apart; gives the exercise's name. */
    private static String logTwoBenchPressSets(Context context) {
        // The standard exercises are inserted before the logs, which name the bench press by its
        // translated string.
        new ExerciseInsertHelper(context).insertStdExercises();
        String exercise = context.getString(R.string.exercise_bench_press);
        DBAdapter myDBAdapter = new DBAdapter(context);
        myDBAdapter.open();
        // Two rows a week apart, 80 with 10 and 85 with 8; every other argument is the same in
        // both.
        myDBAdapter.insertLogsRowCardio(-1, "2024-01-10-10:00:00.000", exercise, "Chest day", 1, 80f, 10f, "", "Chest", 0, 7, 0, 0, false, null, null, null, true);
        myDBAdapter.insertLogsRowCardio(-1, "2024-01-17-10:00:00.000", exercise, "Chest day", 1, 85f, 8f, "", "Chest", 0, 7, 0, 0, false, null, null, null, true);
        myDBAdapter.close();
        return exercise;
    }

    private GraphViewTablet openGraphOfTwoBenchPressSets(Context context) throws Exception {
        String exercise = logTwoBenchPressSets(context);

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        GraphView.start(host, exercise, "com.std.fitness.point", true);
        GraphViewTablet graphView = Robolectric.buildActivity(GraphViewTablet.class,
                shadowOf(host).getNextStartedActivityForResult().intent).setup().get();
        LinearLayout chartContainer = graphView.findViewById(R.id.gvGraph);
        // Waits up to 4 s for a LineChart in the container, which shows the background read has
        // been drawn.
        Harness.settle(4000, () -> chartContainer.getChildAt(0) instanceof LineChart);
        return graphView;
    }
}

/*
 * Builds a help page in code rather than from a layout. newInstance stores the screen key in the
 * fragment's arguments, and onCreateView reads it back, picks that screen's tip strings, joins
 * them with blank lines and puts them in a padded, themed TextView inside a ScrollView.
 */
package com.lannera.point.view;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lannera.point.BaseFragment;
import com.lannera.point.R;

/**
 * Help page for one screen: the tips of that screen, one paragraph each. helpType is
 * "exerciseDetail", "workout" or "workoutExercises".
 */
public class HelpFragment extends BaseFragment {

    /**
     * The key goes into the arguments Bundle rather than a field, so the system can restore it
     * when it recreates the fragment.
     */
    public static HelpFragment newInstance(String helpType) {
        HelpFragment helpFragment = new HelpFragment();
        Bundle bundle = new Bundle();
        bundle.putString("helpType", helpType);
        helpFragment.setArguments(bundle);
        return helpFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int[] tips;
        String helpType = getArguments().getString("helpType");
        // Only two keys are tested; any other key, including a misspelled one, shows the workout
        // tips. A missing key gives null and throws at equals.
        if (helpType.equals("exerciseDetail")) {
            tips = new int[]{R.string.TippExerciseActions, R.string.TippAddLog, R.string.TippExerciseTimerButton};
        } else if (helpType.equals("workoutExercises")) {
            tips = new int[]{R.string.TippWorkoutTimer, R.string.TippAddLog, R.string.PlusButtonTipp, R.string.SwipeTipp, R.string.SwipeTipp2};
        } else {
            tips = new int[]{R.string.TippWorkoutAdd, R.string.TippWorkoutDescription, R.string.TippWorkoutActions};
        }

        StringBuilder text = new StringBuilder();
        for (int tip : tips) {
            // The separator is added before every tip except the first, so the text has no blank
            // lines at either end. For example, three tips get two separators.
            if (text.length() > 0) text.append("\n\n");
            text.append(getString(tip));
        }

        // Built in code, like the More list: a scrolling text page.
        TextView help = new TextView(container.getContext());
        // Converts 16 dp with the screen density and truncates the result, e.g. 32 px at density
        // 2.0.
        int padding = mStyleHelper.calculatePixels(16);
        help.setPadding(padding, padding, padding, padding);
        help.setText(text);
        help.setTextColor(mStyleHelper.getPrimaryTextColor());
        // Also sets the typeface to Typeface.DEFAULT in normal style.
        mStyleHelper.setTextViewStyle(help, 17, Typeface.NORMAL);

        ScrollView scrollView = new ScrollView(container.getContext());
        scrollView.addView(help);
        return scrollView;
    }
}

/*
 * Full-screen, untitled activity that hosts an ExerciseDetailView for the id in the intent extra
 * "exerciseId", with its background from StyleHelper. It keeps MainActivity's
 * in-log-exercise-detail flag true while started and false after stop.
 */
package com.lannera.point;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Window;

import androidx.fragment.app.FragmentActivity;

import com.lannera.point.util.ScreenUtils;
import com.lannera.point.util.StyleHelper;

public class LogsExerciseDetailActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ScreenUtils.checkIfTabletAndSetOrientation(this);

        // Must be requested before the content view is set, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        StyleHelper styleHelper = new StyleHelper(this);
        int backgroundColor = styleHelper.getMainBackgroundColor();
        getWindow().getDecorView().setBackgroundColor(backgroundColor);

        MainActivity.setInLogExerciseDetailActivity(true);

        setContentView(R.layout.logsexercisedetailactivity);
        // getLong returns 0 when the key is absent; a missing extras bundle throws
        // NullPointerException.
        long exerciseID = getIntent().getExtras().getLong("exerciseId");

        ExerciseDetailView exerciseDetailView = ExerciseDetailView.newInstance(exerciseID, null, false, true);
        getSupportFragmentManager().beginTransaction().replace(R.id.flLogsExerciseDetailActivity, exerciseDetailView).commit();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        requestWindowFeature(Window.FEATURE_NO_TITLE);				// remove title
    }

    @Override
    protected void onStart(){
        super.onStart();
        // Set again here so the flag is restored when the activity returns from being stopped.
        MainActivity.setInLogExerciseDetailActivity(true);
    }

    @Override
    protected void onStop(){
        MainActivity.setInLogExerciseDetailActivity(false);
        super.onStop();
    }
}

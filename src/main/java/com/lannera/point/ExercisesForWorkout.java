/*
 * Reuses the Exercises list for a chosen muscle group and replaces its row click. Locked rows
 * still go to the original handler. Other rows open a confirm dialog whose OK adds the exercise to
 * the named workout and then goes back. The workout name travels in the fragment arguments from
 * newInstance to the click handler.
 */
package com.lannera.point;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * The exercise list of one muscle group, opened from a workout: a tap adds the exercise to that
 * workout. The list, its locks and its search are the ones of Exercises.
 */
public class ExercisesForWorkout extends Exercises {

    /**
     * muscleGroup is a string resource id, as for Exercises.newInstance.
     */
    public static ExercisesForWorkout newInstance(int muscleGroup, String workoutName) {
        Bundle bundle = new Bundle();
        ExercisesForWorkout exercisesForWorkout = new ExercisesForWorkout();
        bundle.putInt("muscleGroup", muscleGroup);
        // workoutName is read back from these arguments each time a row is tapped.
        bundle.putString("workoutName", workoutName);
        exercisesForWorkout.setArguments(bundle);
        return exercisesForWorkout;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent builds the list and sets its click listener, so this must run before that
        // listener is read.
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        ListView exercises = rootView.findViewById(R.id.lvExercises);
        // Kept so the wrapper can hand locked rows to it after being replaced.
        final AdapterView.OnItemClickListener exercisesListener = exercises.getOnItemClickListener();

        exercises.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View viewClicked, int position, long id) {
                // A locked row keeps the Exercises handling, which shows the upgrade dialog.
                if (viewClicked.findViewById(R.id.ivExerciseViewItemLock).getVisibility() == View.VISIBLE) {
                    exercisesListener.onItemClick(parent, viewClicked, position, id);
                    return;
                }

                final ExerciseListViewItem item = (ExerciseListViewItem) parent.getItemAtPosition(position);
                final String workoutName = getArguments().getString("workoutName");

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // The message is the prompt, a space, the workout name and a question mark.
                builder.setMessage(getString(R.string.AddExerciseToWorkout) + " " + workoutName + "?")
                        .setCancelable(true)
                        .setNegativeButton(getString(R.string.Cancel), null)
                        .setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // A fresh adapter for each confirmation, closed right after the
                                // write.
                                DBAdapter myDBAdapter = new DBAdapter(getActivity());
                                myDBAdapter.open();
                                // The workout row keeps the exercise's own muscle group (column 3).
                                Cursor exercise = myDBAdapter.getExerciseRow(item.getId());
                                // Sets and reps go as null rather than the 3 x 10 that
                                // IAPInsertHelper writes. -1 stands where IAPInsertHelper passes
                                // the row's position, and true where it flags the last row, since
                                // this row is the only one written.
                                myDBAdapter.insertWorkoutRowFromExercises(null, workoutName, exercise.getString(3), item.getId(), null, null, -1, 0, null, true);
                                exercise.close();
                                myDBAdapter.close();
                                // Leaves this list once the exercise is added.
                                getActivity().onBackPressed();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
                // Themed after show(), once the dialog exists.
                mStyleHelper.updateDialogUiTheme(alert);
            }
        });

        return rootView;
    }
}

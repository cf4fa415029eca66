/*
 * Handles the screen that creates, edits or duplicates a workout and saves it through DBAdapter.
 * The factory methods store the mode flags and starting values in the fragment arguments, and
 * setupInterface later reads them back to choose one of three layouts. On save, performSaveClick
 * calls grabVars to copy the text fields into nameText and descriptionText, checks them against
 * workoutNames, and then inserts, duplicates or updates the workout before moving to the exercises
 * screen. In edit mode, setUpMuscles fills the shared front and back lists and merges them into
 * the two muscle images. Each database step opens myAdapter and closes it again when finished.
 */
package com.lannera.point;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.lannera.point.util.ImageOverlayHelper;
import com.lannera.point.util.Logging;
import com.lannera.point.util.Preferences;
import com.lannera.point.util.ScreenUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONObject;

public class WorkoutAddView extends BaseFragment {

	private EditText name;
	private EditText description;
	private String nameText;
	private String descriptionText;
	private String[] workoutNames;
	boolean editMode;
	boolean duplicateMode;
	private DBAdapter myAdapter;
	private ImageView muscleFront;
	private ImageView muscleBack;
	/**
	 * Muscle ids for the front and back images, filled by setUpMuscles and then replaced by
	 * de-duplicated copies.
	 */
	List<Integer> front = new ArrayList<>();
	List<Integer> back = new ArrayList<>();
	private String uuid;
	SimpleDateFormat syncDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US); // Used for server sync

	/**
	 * New-workout variant: only editMode and the list of existing names are stored, so the name,
	 * description and uuid arguments stay absent and duplicateMode reads as false.
	 */
	public static WorkoutAddView newInstance(boolean editMode, String[] workoutNames) {
		WorkoutAddView f = new WorkoutAddView();
		Bundle args = new Bundle();
		args.putStringArray("workoutNames", workoutNames);
		args.putBoolean("editMode", editMode);
		f.setArguments(args);
		return f;
	}

	public static WorkoutAddView newInstance(boolean editMode, String name, String description, String[] workoutNames, String uuid, boolean duplicateMode) {
		WorkoutAddView f = new WorkoutAddView();
		Bundle args = new Bundle();
		args.putBoolean("editMode", editMode);
		args.putBoolean("duplicateMode", duplicateMode);
		args.putString("name", name);
		args.putString("description", description);
		args.putStringArray("workoutNames", workoutNames);
		args.putString("uuid", uuid);
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.workoutaddview, container, false);
		// Sync timestamps are written in UTC, so the stored text does not depend on the device's
		// time zone.
		syncDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		setIsEditing(true);

		myAdapter = new DBAdapter(getActivity());

		name = (EditText) view.findViewById(R.id.etWorkoutAddViewName);
		name.setTextColor(mStyleHelper.getPrimaryTextColor());
		name.setHintTextColor(mStyleHelper.getSecondaryTextColor());
		mStyleHelper.setTextViewStyle(name, 17, 0);
		description = (EditText) view.findViewById(R.id.etWorkoutAddViewDescription);
		description.setTextColor(mStyleHelper.getPrimaryTextColor());
		description.setHintTextColor(mStyleHelper.getSecondaryTextColor());
		mStyleHelper.setTextViewStyle(description, 17, 0);
		workoutNames = getArguments().getStringArray("workoutNames");

        muscleFront = (ImageView) view.findViewById(R.id.ivWorkoutAddMuscleImage);
        muscleBack = (ImageView) view.findViewById(R.id.ivWorkoutAddMuscleImage2);

		// On phones the Save action comes from an action mode, while on tablets it is left to the
		// surrounding layout.
		if(!ScreenUtils.isTablet(getActivity())) {
			mainActivity.startActionMode(R.string.Save);
		}

		// Runs after the views are bound, because setupInterface writes into name, description and
		// the muscle images.
		setupInterface();

		return view;
	}


	@Override
	public void onBackPressed(){
		setIsEditing(false);
		super.onBackPressed();
	}

	@Override
	public void performSaveClick() {

		//Hide keyboard
		try {
			// getCurrentFocus can return null when no view has focus, and the resulting
			// NullPointerException is caught below so the save still goes ahead.
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);

			if(imm.isAcceptingText()) {

				imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

		boolean exists = false;
        grabVars();

        // Every existing name is checked. In edit mode, a match with the workout's own original
        // name is not counted, so saving without renaming passes the check.
        for (int j = 0; j < workoutNames.length; j++) {
            if (nameText.equals(workoutNames[j])) {
                if (editMode && nameText.equals(getArguments().getString("name"))) {
                    exists = false;
                } else {
                    exists = true;
                }
            }
        }

        // An empty name is tested before the duplicate check, so an empty name always gets the
        // empty-name message.
        if(nameText.equals("")) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getString(R.string.WNempty)).setCancelable(true).setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            // On phones, tapping OK restarts the Save action mode so the user can
                            // correct the name and save again.
                            if (!ScreenUtils.isTablet(getActivity())) {
                                mainActivity.startActionMode(R.string.Save);
                            }
                        }
                    });
            final AlertDialog alert = builder.create();
            alert.show();
			mStyleHelper.updateDialogUiTheme(alert);
        } else if (exists) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getString(R.string.WorkoutExists)).setCancelable(true).setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            if (!ScreenUtils.isTablet(getActivity())) {
                                mainActivity.startActionMode(R.string.Save);
                            }
                        }
                    });
            final AlertDialog alert = builder.create();
            alert.show();
			mStyleHelper.updateDialogUiTheme(alert);

        } else {

			// Increments the rate workout prompt count and shows dialog if appropriate
			int rateWorkoutCount = Preferences.getInt("RATE_WORKOUT_COUNT", 0);
			// The counter is incremented, stored and read back. The rater is shown only on the
			// 2nd, 5th and 10th successful save; for example, the third save stores 3 and shows
			// nothing.
			Preferences.putInt("RATE_WORKOUT_COUNT", ++rateWorkoutCount);
			rateWorkoutCount = Preferences.getInt("RATE_WORKOUT_COUNT", 0);
			if (rateWorkoutCount == 2 || rateWorkoutCount == 5 || rateWorkoutCount == 10) {
				mainActivity.showAppRater();
			}

	    	myAdapter.open();

	    	if (!editMode) {

				// Duplicate path: it copies the source workout, replaces this screen with the new
				// workout's exercise list and returns early, so super.performSaveClick is not
				// called here.
				if(duplicateMode){

					grabVars();
					duplicateWorkout(nameText, descriptionText);

					if(ScreenUtils.isTablet(getActivity())) {
						mainActivity.popWorkoutFragments(1);
					} else {
						mainActivity.popWorkoutFragmentAfterAdd();
					}

					WorkoutsExercises dFragment = WorkoutsExercises.newInstance(nameText);
					mainActivity.pushFragments("1", dFragment, true, true, "WorkutsExercisesFragment", nameText);
					if(ScreenUtils.isTablet(getActivity())) {
						mainActivity.refreshWorkoutsLeftPane();
					}
					return;

				}

	    		// The number of existing workouts is counted to compute count + 1 for the insert.
	    		// With four workouts, 5 is passed.
	    		Cursor workoutsCursor = myAdapter.getAllWorkouts();
	    		int count = workoutsCursor.getCount();
	    		workoutsCursor.close();

	    		myAdapter.insertWorkoutWoRow(nameText, descriptionText, count + 1, null , null, true, false);
	    		myAdapter.close();

				if(ScreenUtils.isTablet(getActivity())) {
					mainActivity.popWorkoutFragments(1);
				} else {
					mainActivity.popWorkoutFragmentAfterAdd();
				}

				// The new workout's exercise screen is opened by name, so nameText must already
				// hold the saved name.
				WorkoutsExercises dFragment = WorkoutsExercises.newInstance(nameText);
				mainActivity.pushFragments("1", dFragment, true, true, "WorkutsExercisesFragment", nameText);
				myAdapter.close();
				if(ScreenUtils.isTablet(getActivity())) {
					mainActivity.refreshWorkoutsLeftPane();
				}
				return;

			}

			// The old name comes from the arguments, so this path expects a non-null "name".
			// Apostrophes are doubled, following the SQL literal escape, before the name is handed
			// to updateWorkout.
			String oldName = getArguments().getString("name").replaceAll("'", "''");
			Logging.debug("TEST", "Old name: " + oldName + " new name: " + nameText);
			myAdapter.updateWorkout(oldName, nameText, descriptionText, -1, uuid, null, true);
			mainActivity.refreshLogs(false);

			// On tablets the editor is replaced by the renamed workout's exercise screen, and the
			// method returns before the phone-only back navigation.
			if(ScreenUtils.isTablet(getActivity())){

				mainActivity.refreshWorkoutsLeftPane();
				mainActivity.popWorkoutFragments(1);

                WorkoutsExercises dFragment = WorkoutsExercises.newInstance(nameText);
                mainActivity.pushFragments("1", dFragment, false, true, "WorkutsExercisesFragment", nameText);

                myAdapter.close();
                return;
            }

	    	// On phones the editing state is cleared before going back, which mirrors what
	    	// onBackPressed does.
	    	myAdapter.close();
	    	setIsEditing(false);
	    	getActivity().onBackPressed();
			if(ScreenUtils.isTablet(getActivity())) {
				mainActivity.refreshWorkoutsLeftPane();
			}

		}
		super.performSaveClick();
	}

	/**
	 * Creates a new workout under nameText, with a new 32-character hex uuid (a random UUID with
	 * its hyphens removed). It then copies every row of the workout named in the arguments, and
	 * finally records the new workout in the sync journal.
	 */
	private void duplicateWorkout(String nameText, String descriptionText) {

		myAdapter.open();
		String uuid = UUID.randomUUID().toString().replaceAll("-", "");
		myAdapter.insertWorkoutWoRow(nameText, descriptionText, -1, uuid, null, true, false);

		Cursor rowMain = myAdapter.getAllWorkoutsExercises("'" + getArguments().getString("name").replace("'", "''") + "'");

		// If the source workout has no rows, isAfterLast is already true, so only the empty
		// workout and its journal entry are written.
		rowMain.moveToFirst();

		while (!rowMain.isAfterLast()) {

			// Values taken from the original row
			int isSeparator = rowMain.getInt(5);
			String muscleGroup = rowMain.getString(6);
			long exerciseRowId = rowMain.getLong(9);
			int rowDisplayOrder = rowMain.getInt(4);

			// If this is a label row just insert a row with the same text and settings
			if(isSeparator == 1){
				// Separator rows keep only their display order and the text in column 10. The
				// other arguments are fixed values.
				myAdapter.insertWorkoutRow(nameText, 1, "", 0, 0, 10, rowMain.getString(10), 0,
						0, "", null, rowDisplayOrder, null, false);
			}
				// otherwise get real exercise data and insert a new row with the same data
				else {
				String targetSets = rowMain.getString(7);       // Target sets and target reps
				String targetReps = rowMain.getString(8);
				// Each copied exercise row gets its own new uuid, so the superset and break-timer
				// updates below apply to the copy and not to the source row.
				String rowUuid = UUID.randomUUID().toString().replaceAll("-","");
				long newRowId = myAdapter.insertWorkoutRowFromExercises(rowUuid, nameText, muscleGroup, exerciseRowId,
						targetSets, targetReps, rowDisplayOrder, 0, null, false);

				// Superset
				if(rowMain.getInt(14) == 1)
					myAdapter.updateWorkoutSuperset(rowUuid, newRowId, true, nameText, false);
				else
					myAdapter.updateWorkoutSuperset(rowUuid, newRowId, false, nameText, false);

				// Break timer length
				long breakTimer = rowMain.getLong(20);
				myAdapter.saveLastBreakTimer(newRowId, breakTimer, nameText, false);

			}

            rowMain.moveToNext();
		}
		rowMain.close();

        // The sync snapshot is taken after all rows are inserted, so the journal entry under the
        // new workout's uuid includes every copied row.
        JSONObject jsonO = myAdapter.getAllWorkoutDataForSync(nameText, syncDateFormat.format(new Date()), null);
        myAdapter.insertJournalRow(jsonO.toString(), uuid);

		mainActivity.startSyncTask();
		myAdapter.close();
	}


	// Allows the user to edit the fields again
	public void enableEditing() {

		// Reverses the read-only state that setupInterface applies on tablets in edit mode.
		setIsEditing(true);
		name.setEnabled(true);
		description.setFocusableInTouchMode(true);
		description.setFocusable(true);
		name.requestFocus();

	}

	private void setupInterface() {

		editMode = getArguments().getBoolean("editMode");
		duplicateMode = getArguments().getBoolean("duplicateMode");

		// Edit mode loads the stored values and builds the muscle images. When both flags are
		// true, none of the first two branches applies and the plain new-workout layout is used.
		if (editMode && !duplicateMode) {
			uuid = getArguments().getString("uuid");
			nameText = getArguments().getString("name");
			descriptionText = getArguments().getString("description");
			setUpMuscles();
			name.setText(nameText);
			// The "(Archive)" marker is hidden from the user here, and grabVars appends it again
			// on save.
			description.setText(descriptionText.replace("(Archive)", ""));
			if(!ScreenUtils.isTablet(getActivity())) {
				name.requestFocus();
			} else {
				// On tablets the workout opens read-only until enableEditing is called.
				name.setEnabled(false);
				description.setFocusable(false);
				setIsEditing(false);
			}

			// Keep the parent from intercepting touches on the description until the touch ends
			description.setOnTouchListener(new View.OnTouchListener() {
				@SuppressLint("ClickableViewAccessibility")
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					if (view.getId() == R.id.etWorkoutAddViewDescription) {
						view.getParent().requestDisallowInterceptTouchEvent(true);
						// Masking the action ignores the pointer-index bits. Interception is
						// handed back to the parent only when the touch ends, and returning false
						// lets the EditText handle the event itself.
						switch (event.getAction() & MotionEvent.ACTION_MASK){
							case MotionEvent.ACTION_UP:
								view.getParent().requestDisallowInterceptTouchEvent(false);
								break;
						}
					}
					return false;
				}
			});

		} else if(!editMode && duplicateMode) {

			uuid = getArguments().getString("uuid");
			nameText = getArguments().getString("name");
			descriptionText = getArguments().getString("description");
			name.setText(nameText);
			description.setText(descriptionText);
			name.requestFocus();
			muscleBack.setVisibility(View.GONE);
			muscleFront.setVisibility(View.GONE);

		} else {

			muscleBack.setVisibility(View.GONE);
			muscleFront.setVisibility(View.GONE);

		}

	}

	private void setUpMuscles() {

		ImageOverlayHelper iO = new ImageOverlayHelper(getActivity(), getActivity().getPackageName());
		myAdapter.open();

		// The name is escaped and quoted as a SQL literal, so a name like O'Neil is sent as
		// 'O''Neil'.
		Cursor row = myAdapter.getAllWorkoutsExercises("'" + getArguments().getString("name").replaceAll("'","''") + "'");
        row.moveToFirst();
        while(!row.isAfterLast()){

            long exerciseRowId = row.getLong(9);
            Cursor row2 = myAdapter.getExerciseRow(exerciseRowId);
			// When the exercise lookup finds no row, that entry is skipped. row2 is still closed
			// on the next step, so no cursor stays open.
			if(row2.moveToFirst()) {

				// Only non-separator rows (column 5 equal to 0) add muscles, using column 4 of the
				// exercise and the same value with "_pm" appended.
				if(row.getInt(5) == 0) {
					iO.selectSide(row2.getString(4), row2.getString(4) + "_pm", front, back);
				}

            }
            row2.close();
            row.moveToNext();
        }
        row.close();

        // The HashMap keeps one entry per id, which removes repeats. For example, [3, 7, 3]
        // becomes two ids, in the map's iteration order rather than the insertion order.
        HashMap<Integer, Integer> tempHashList = new HashMap<>();

        for (int i = 0; i < front.size(); i++) {
            tempHashList.put(front.get(i), front.get(i));
        }
        front.clear();
        front = new ArrayList<>(tempHashList.values());
        tempHashList.clear();

        for (int i = 0; i < back.size(); i++) {
            tempHashList.put(back.get(i), back.get(i));
        }
        back.clear();
        back = new ArrayList<>(tempHashList.values());

        iO.mergeImagesFront(muscleFront, front);
        iO.mergeImagesBack(muscleBack, back);

        myAdapter.close();
	}

	private void grabVars() {
        nameText = name.getText().toString();
        descriptionText = description.getText().toString();
		// Keeps the archive marker when saving an archived workout. If the stored description was
		// "Legs(Archive)" and the field was left as "Legs", the saved description becomes
		// "Legs(Archive)". This check needs a non-null "description" argument in edit mode.
		if (editMode && getArguments().getString("description").contains("(Archive)")) descriptionText = descriptionText + "(Archive)";
    }

}

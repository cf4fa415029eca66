/*
 * Base fragment that picks and styles its own options menu. In onCreate it caches the host
 * MainActivity and two helpers, then turns on the options menu and asks the activity to rebuild
 * it. onCreateOptionsMenu then calls getOptionsMenuRes to get a menu resource id. That id comes
 * from MainActivity.getPageNum() together with this fragment's runtime type and fragment tag, and
 * 0 means no menu. Subclasses share the isEditing flag and two hook methods, performSaveClick and
 * onBackPressed, which do nothing here.
 */
package com.lannera.point;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.fragment.app.Fragment;

import com.lannera.point.util.Logging;
import com.lannera.point.util.StyleHelper;
import com.lannera.point.util.UnitConverter;
import com.lannera.point.view.MuscleSelector;
import com.lannera.point.view.PersonalWorkout;

public class BaseFragment extends Fragment {
    /**
     * Only read by getOptionsMenuResTablet, which tests this field's type instead of this
     * fragment's own. While it is null, every instanceof test there fails.
     */
    private BaseFragment         currentDetails;
    /**
     * Public, and also exposed through getIsEditing and setIsEditing, so callers may use either
     * route.
     */
    public  boolean              isEditing = false;
    public  StyleHelper          mStyleHelper;
    public  UnitConverter        mUnitConverter;
    /**
     * Stays null, like mStyleHelper and mUnitConverter, when the fragment is created while
     * MainActivity.isInLogExerciseDetailActivity is true.
     */
    public  MainActivity mainActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast to MainActivity throws ClassCastException if the host is any other activity.
        // The catch still enables the menu and invalidates it through getActivity().
        try {
            // When the static flag is set, no fields are filled; onCreateOptionsMenu creates its
            // StyleHelper lazily to cover that case.
            if (!MainActivity.isInLogExerciseDetailActivity) {
                mainActivity = (MainActivity) this.getActivity();
                mStyleHelper = new StyleHelper(this.getActivity());
                mUnitConverter = new UnitConverter(this.getActivity());
            }

            // Without this call the framework never calls onCreateOptionsMenu for this fragment.
            setHasOptionsMenu(true);

            // Invalidating makes the activity rebuild its menu, so a newly created fragment's
            // items appear straight away.
            if (!MainActivity.isInLogExerciseDetailActivity) {
                mainActivity.supportInvalidateOptionsMenu();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            setHasOptionsMenu(true);
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    /**
     * Logs the chosen id, then reports whether getOptionsMenuRes matched any menu (non-zero).
     */
    public boolean hasMenu() {
        Logging.debug("TEST", "" + this.getOptionsMenuRes());
        return this.getOptionsMenuRes() != 0;
    }


    public boolean getIsEditing() {
        return isEditing;
    }

    public void setIsEditing(boolean isEditing) {
        this.isEditing = isEditing;
    }


    /**
     * Does nothing here; a subclass that needs a save action must supply its own body.
     */
    public void performSaveClick() {
    }

    public void onBackPressed() {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        int menuResId = getOptionsMenuRes();

        // MenuBuilder hides icons for overflow items by default; this makes them show.
        if (menu instanceof MenuBuilder) {
            ((MenuBuilder) menu).setOptionalIconsVisible(true);
        }

        // With id 0 the menu is left exactly as it is, so items added elsewhere stay. Otherwise
        // clear() runs first so the inflated items do not pile on top of earlier ones.
        if (menuResId != 0) {
            menu.clear();
            inflater.inflate(menuResId, menu);
            // Created here if onCreate skipped it because the static flag was set.
            if (mStyleHelper == null) mStyleHelper = new StyleHelper(getActivity());
            mStyleHelper.updateMenuItemsColor(menu);
        }
    }

    /**
     * Each page case tests type and tag pairs in order and returns the first match; a case that
     * matches nothing breaks out, and the method returns 0. For example, on page 1 with tag
     * "WorkoutsFragment" and a Workouts instance whose archive is showing, it returns
     * menu_workouts_archive.
     */
    public int getOptionsMenuRes() {
        if (getTag() != null) {
            switch (MainActivity.getPageNum()) {
                case 0: // exercises
                    // && binds tighter than ||, so any MuscleSelector gets menu_musclegroup
                    // whatever its tag. A MuscleGroup needs the tag "exercisesMuscleGroups".
                    if (this instanceof MuscleGroup && getTag().equals("exercisesMuscleGroups") || this instanceof MuscleSelector)
                        return R.menu.menu_musclegroup;

                    if (this instanceof Exercises && getTag().equals("exercisesFragment"))
                        return R.menu.menu_exercises;

                    if (this instanceof ExerciseDetailView && getTag().equals("exercisesEdvFragment"))
                        return R.menu.menu_exercisedetailview;

                    // Returns 0 explicitly, so this fragment shows no menu of its own.
                    if (this instanceof ExerciseAddEditView && getTag().equals("eaevFragment"))
                        return 0;

                    if (this instanceof ExerciseAddView && getTag().equals("eavFragment"))
                        return R.menu.menu_exerciseaddview;

                    if (this instanceof LogView && getTag().equals("exercisesLogView"))
                        return R.menu.menu_logview;

                    // With this tag it returns 0; with any other tag control reaches the break and
                    // the result is still 0.
                    if (this instanceof Workouts) {
                        if (getTag().equals("addExerciseToWorkoutFeragment"))
                            return 0;
                    }

                    break;
                case 2: // logs
                    if (this instanceof Logs && getTag().equals("LogsFragment"))
                        return R.menu.menu_logs;

                    if (this instanceof LogsForWorkout && getTag().equals("LogsForWorkoutFragment"))
                        return R.menu.menu_logs_for_workout;

                    if (this instanceof LogView && getTag().equals("LogsLogViewFragment"))
                        return R.menu.menu_logview;

                    break;
                case 1: // workouts
                    if (this instanceof Workouts && getTag().equals("WorkoutsFragment")) {
                        Workouts w = (Workouts) this;
                        Logging.debug("AR_TEST", "Creating menu with archives showing: " + w.isShowingArchive());

                        // The menu depends on the archive state, so the options menu must be
                        // rebuilt whenever that state changes.
                        if (w.isShowingArchive()) {

                            return R.menu.menu_workouts_archive;
                        } else {
                            return R.menu.menu_workouts;
                        }

                    }

                    if (this instanceof WorkoutAddView && getTag().equals("WorkoutsAddViewFragment"))
                        return 0;

                    if (this instanceof WorkoutsExercises && getTag().equals("WorkutsExercisesFragment"))
                        return R.menu.menu_workouts_exercises;

                    if (this instanceof ExerciseDetailView && getTag().equals("WorkoutsExerciseDetailView"))
                        return R.menu.menu_exercisedetailview;

                    // The same MuscleGroup type gets a different menu here than on page 0; the
                    // page number and tag decide it.
                    if (this instanceof MuscleGroup && getTag().equals("WorkoutsMuscleGroupFragment"))
                        return R.menu.menu_selctworkoutmusclegroup;

                    if (this instanceof ExercisesForWorkout && getTag().equals("exercisesForWorkoutFragment"))
                        return R.menu.menu_exercisesforworkout;

                    if (this instanceof LogViewViewPager && getTag().equals("WorkoutsLogsFragment"))
                        return R.menu.menu_logview;

                    if (this instanceof LogView && getTag().equals("workoutExercisesLogView"))
                        return R.menu.menu_logview;

                    break;
                case 3: // body tracker
                    if (this instanceof BodyTracker && getTag().equals("BodyTrackerMain"))
                        return 0;

                    if (this instanceof BodyTrackerDetail && getTag().equals("BodyTrackerDetail"))
                        return R.menu.menu_bodytrackerdetail;

                    break;
                case 4: // friends
                    if (this instanceof Friends && getTag().equals("FriendsFragment"))
                        return R.menu.menu_friends;

                    break;
                case 5: // personal workout
                    if (this instanceof PersonalWorkout && getTag().equals("PersonalWorkout"))
                        return R.menu.menu_personal_wokout;


                    break;
                default:

                    break;
            }
        } else {
            // With a null tag only a PersonalWorkout gets a menu; any other type falls through to
            // 0.
            boolean pw = this instanceof PersonalWorkout;

            if (pw) {
                Logging.debug("TEST", "PW with null tag");
                return R.menu.menu_personal_wokout;
            } else {
                Logging.debug("TEST", "PW with null tag" + (getTag() == null));
                Logging.debug("TEST", "PW " + pw);
            }
        }

        return 0;
    }

    /**
     * Same page, tag and menu table as getOptionsMenuRes, but the type tests apply to
     * currentDetails. Unlike the phone version it has no MuscleSelector rule.
     */
    public int getOptionsMenuResTablet() {
        if (getTag() != null) {
            switch (MainActivity.getPageNum()) {
                case 0: // exercises
                    if (currentDetails instanceof Exercises && getTag().equals("exercisesFragment"))
                        return R.menu.menu_exercises;

                    if (currentDetails instanceof ExerciseDetailView && getTag().equals("exercisesEdvFragment"))
                        return R.menu.menu_exercisedetailview;

                    if (currentDetails instanceof ExerciseAddEditView && getTag().equals("eaevFragment"))
                        return 0;

                    if (currentDetails instanceof ExerciseAddView && getTag().equals("eavFragment"))
                        return R.menu.menu_exerciseaddview;

                    if (currentDetails instanceof LogView && getTag().equals("exercisesLogView"))
                        return R.menu.menu_logview;

                    // As in the phone version, both outcomes of this block lead to 0.
                    if (currentDetails instanceof Workouts) {
                        if (getTag().equals("addExerciseToWorkoutFeragment"))
                            return 0;
                    }

                    break;
                case 2: // logs
                    if (currentDetails instanceof Logs && getTag().equals("LogsFragment"))
                        return R.menu.menu_logs;

                    if (currentDetails instanceof LogsForWorkout && getTag().equals("LogsForWorkoutFragment"))
                        return R.menu.menu_logs_for_workout;

                    if (currentDetails instanceof LogView && getTag().equals("LogsLogViewFragment"))
                        return R.menu.menu_logview;

                    break;
                case 1: // workouts
                    if (currentDetails instanceof Workouts && getTag().equals("WorkoutsFragment")) {
                        Workouts w = (Workouts) currentDetails;
                        Logging.debug("AR_TEST", "Creating menu with archives showing: " + w.isShowingArchive());

                        if (w.isShowingArchive()) {

                            return R.menu.menu_workouts_archive;
                        } else {
                            return R.menu.menu_workouts;
                        }

                    }

                    if (currentDetails instanceof WorkoutAddView && getTag().equals("WorkoutsAddViewFragment"))
                        return 0;

                    if (currentDetails instanceof WorkoutsExercises && getTag().equals("WorkutsExercisesFragment"))
                        return R.menu.menu_workouts_exercises;

                    if (currentDetails instanceof ExerciseDetailView && getTag().equals("WorkoutsExerciseDetailView"))
                        return R.menu.menu_exercisedetailview;

                    if (currentDetails instanceof MuscleGroup && getTag().equals("WorkoutsMuscleGroupFragment"))
                        return R.menu.menu_selctworkoutmusclegroup;

                    if (currentDetails instanceof ExercisesForWorkout && getTag().equals("exercisesForWorkoutFragment"))
                        return R.menu.menu_exercisesforworkout;

                    if (currentDetails instanceof LogViewViewPager && getTag().equals("WorkoutsLogsFragment"))
                        return R.menu.menu_logview;

                    if (currentDetails instanceof LogView && getTag().equals("workoutExercisesLogView"))
                        return R.menu.menu_logview;

                    break;
                case 3: // body tracker
                    if (currentDetails instanceof BodyTracker && getTag().equals("BodyTrackerMain"))
                        return 0;

                    if (currentDetails instanceof BodyTrackerDetail && getTag().equals("BodyTrackerDetail"))
                        return R.menu.menu_bodytrackerdetail;

                    break;
                case 4: // friends
                    if (currentDetails instanceof Friends && getTag().equals("FriendsFragment"))
                        return R.menu.menu_friends;

                    break;
                case 5: // personal workout
                    if (currentDetails instanceof PersonalWorkout && getTag().equals("PersonalWorkout"))
                        return R.menu.menu_personal_wokout;


                    break;
                default:

                    break;
            }
        } else {
            // With a null tag, currentDetails decides: a PersonalWorkout gets its menu, anything
            // else gets 0.
            boolean pw = currentDetails instanceof PersonalWorkout;

            if (pw) {
                Logging.debug("TEST", "PW with null tag");
                return R.menu.menu_personal_wokout;
            } else {
                Logging.debug("TEST", "PW with null tag" + (getTag() == null));
                Logging.debug("TEST", "PW " + (currentDetails instanceof PersonalWorkout));
            }
        }

        return 0;
    }
}

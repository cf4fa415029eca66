/*
 * Lists the user's workouts from the local database and lets the user open, add, reorder, delete,
 * duplicate and archive them, and shows a countdown or notice for a free personal workout.
 * onResume starts LoaderTask, whose onPostExecute runs on the main thread: it fills
 * myListViewItems from the database, builds MyListAdapter over that same list, sets up the
 * floating menu and registers the click, remove and drop listeners. The flags editMode,
 * duplicateMode, archiveMode and showingArchive are shared state that getView and the click
 * handlers read on every redraw, and the save and back paths clear them. On a tablet the first
 * workout is opened in a right-hand pane and the floating menu is used; on a phone the options
 * menu is used instead.
 */
package com.lannera.point;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.slidingpanelayout.widget.SlidingPaneLayout;

import com.lannera.point.body.BodyTimer;
import com.lannera.point.util.GeneratorMath;
import com.lannera.point.util.Logging;
import com.lannera.point.util.Preferences;
import com.lannera.point.util.QuerySendHelper;
import com.lannera.point.util.ScreenUtils;
import com.lannera.point.util.SimpleOnTabSelectedListener;
import com.lannera.point.util.WorkoutAddDialog;
import com.lannera.point.view.HelpFragment;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.google.android.material.tabs.TabLayout;
import com.mobeta.android.dslv.DragSortListView;
import com.mobeta.android.dslv.SimpleFloatViewManager;
import com.nambimobile.widgets.efab.ExpandableFab;
import com.nambimobile.widgets.efab.ExpandableFabLayout;
import com.nambimobile.widgets.efab.FabOption;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class Workouts extends BaseFragment implements BodyTimer.TimerDelegate {

    /**
     * Drag-and-drop list of workouts. Its adapter and its drop and remove listeners are attached
     * only once LoaderTask finishes, not in onCreateView.
     */
    private DragSortListView workouts;
    /**
     * Backing list shared with the adapter, which is built over this same object. Code must change
     * this list in place and then call notifyDataSetChanged; list positions from the view index
     * straight into it.
     */
    private List<ListViewItem> myListViewItems = new ArrayList<>();
    /**
     * Opened and closed around each database use in this class rather than held open.
     */
    DBAdapter myDBAdapter;
    /**
     * When set, each row shows a drag handle and a delete button, and dragging is enabled from
     * getView.
     */
    private boolean editMode = false;
    /**
     * When set, tapping a row or its icon opens a copy of that workout instead of its exercises;
     * separator rows are hidden.
     */
    private boolean duplicateMode = false;
    private boolean fromDetailView = false;
    /**
     * Given the UTC zone in onCreateView. It parses the stored subscription end date and rounds
     * "now" to whole seconds so both dates compare in the same format.
     */
    SimpleDateFormat syncDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    /**
     * Set once the upper text switches to the free workout title, either from checkPersonalWorkout
     * or when the timer stops.
     */
    boolean isPWAdded = false;
    /**
     * When set, tapping a row or its icon archives it, or unarchives it while the archive list is
     * shown, instead of opening it.
     */
    private boolean archiveMode = false;
    /**
     * Flipped on every selection in the workout selector tabs. It decides which rows
     * populateMyListViewItems keeps: those whose description contains "(Archive", or the rest.
     */
    private boolean showingArchive = false;
    /**
     * Static, so it is shared by every instance. It is set in onResume and cleared in onDetach,
     * and onTimerUpdate checks it before touching the view.
     */
    private static boolean isAttached;

    private ArrayAdapter<ListViewItem> adapter;

    private boolean isInitiated = false;

    private TextView upperText;
    private TextView lowerText;
    private Context context; //Used in simple onAttach()
    private Context attachContext; //Used when onAttach() is called, saved on attach; CAN BE NULL
    /**
     * Packs the arguments into a Bundle. fromDetailView is read in onCreateView, and muscleGroup
     * and id are read when the user confirms adding the exercise to a tapped workout.
     */
    public static Workouts newInstance(String formerTitle, boolean fromDetailView, String muscleGroup, long id){
        Workouts workout = new Workouts();
        Logging.debug("TEST_WO", "workouts new instance, from detail: "+fromDetailView);
        Bundle args = new Bundle();
        args.putString("exerciseName", formerTitle);
        args.putBoolean("fromDetailView", fromDetailView);
        args.putString("muscleGroup", muscleGroup);
        args.putLong("id", id);
        workout.setArguments(args);
        return workout;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logging.debug("TEST_W", "workouts onCreate");
        View workoutsView = inflater.inflate(R.layout.workouts, container, false);
        syncDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Without arguments, fromDetailView keeps its default of false and the page behaves as the
        // normal workout list.
        if(getArguments() != null) {
            fromDetailView = getArguments().getBoolean("fromDetailView");
        }
        setHasOptionsMenu(true);

        workouts = (DragSortListView) workoutsView.findViewById(R.id.lvWorkouts);

        SimpleFloatViewManager simpleFloatViewManager = new SimpleFloatViewManager(workouts);
        simpleFloatViewManager.setBackgroundColor(Color.TRANSPARENT);
        workouts.setFloatViewManager(simpleFloatViewManager);

        myDBAdapter = new DBAdapter(getActivity());

        upperText = (TextView) workoutsView.findViewById(R.id.tvWorkoutPersonalUpper);
        lowerText = (TextView) workoutsView.findViewById(R.id.tvWorkoutPersonalLower);

        upperText.setBackgroundColor(mStyleHelper.getNavigationColor());



        // When opened to pick a workout for an exercise, the page shows no options menu.
        if(fromDetailView){
            setHasOptionsMenu(false);
        }

        details = (FrameLayout) workoutsView.findViewById(R.id.flWorkoutDetailContainer);
        pane = (SlidingPaneLayout) workoutsView.findViewById(R.id.splWorkouts);
        pane.setLockMode(3);
        mStyleHelper.setTextViewStyle(upperText, 16, Typeface.NORMAL);
        mStyleHelper.setTextViewStyle(lowerText, 13, Typeface.NORMAL);
        upperText.setTextColor(mStyleHelper.getSecondaryTextColor());
        lowerText.setTextColor(Color.parseColor("#858585"));

        // Only looked up here; its options and listeners are configured in setUpFabMenu after the
        // load.
        fabMenuLayout = (ExpandableFabLayout) workoutsView.findViewById(R.id.expandable_fab_layout);

        return workoutsView;
    }

    @Override
    public void onAttach(Activity activity) {
        context = activity;
        super.onAttach(activity);
    }

    /**
     * Reloads rows from the database into the same list object the adapter holds, then redraws.
     * adapter is null until LoaderTask has run, so calling this earlier fails.
     */
    public void refreshList() {
        populateMyListViewItems();
        adapter.notifyDataSetChanged();
    }

    private ExpandableFabLayout fabMenuLayout;
    private ExpandableFab mainFab;
    private FabOption optionNew;
    private FabOption optionEdit;
    private FabOption optionCopy;
    private FabOption optionArchive;
    private FabOption optionHelp;
    private SlidingPaneLayout pane;
    private FrameLayout details;
    private BaseFragment currentDetails;
    private View currentlyDraggedView;
    private Drawable currentlySavedBackground;
    public ImageView infoView;

    /**
     * Wires the expandable floating menu used on tablets. Choosing edit, copy or archive strips
     * the menu down to the main button, which then acts as a confirm button;
     * performTabletSaveClick adds the options back.
     */
    private void setUpFabMenu(View workoutsView, final Context ctx){
        // While the menu is open, a touch anywhere on the layout closes it and consumes the event;
        // otherwise the touch passes through.
        fabMenuLayout.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event){
                if (fabMenuLayout.isOpen()) {
                    fabMenuLayout.close();
                    return true;
                }
                return false;
            }
        });

        optionNew = (FabOption) workoutsView.findViewById(R.id.fab_option_new);
        optionNew.setFabOptionIcon(ctx.getResources().getDrawable(R.drawable.icon_plus));
        optionNew.setFabOptionColor(mStyleHelper.getFloatingBackgroundResource());
        optionNew.getLabel().setLabelBackgroundColor(mStyleHelper.getFloatingBackgroundResource());
        optionNew.getLabel().setLabelTextColor(mStyleHelper.getOrangeColor());

        optionNew.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // Version id 1 may add without limit. Other versions are capped by the count of
                // all workout rows, archived ones included: for example, 3 active and 2 archived
                // workouts give a count of 5, so the pro dialog is shown instead of the add view.
                if(MainActivity.getVersionId() == 1) {
                    addWorkout();
                    // On phones, the archive selector tabs are hidden while the add view covers
                    // the list.
                    if(!ScreenUtils.isTablet((Activity) ctx)){
                        mainActivity.getWorkoutSelector().setVisibility(View.GONE);
                    }
                }else {
                    myDBAdapter.open();
                    Cursor cursor = myDBAdapter.getAllWorkouts();
                    //Free user custom workouts limit = 5
                    if(cursor.getCount() >= 5) {
                        mainActivity.showProDialog(6);
                    }else {
                        addWorkout();
                        if(!ScreenUtils.isTablet((Activity) ctx)){
                            mainActivity.getWorkoutSelector().setVisibility(View.GONE);
                        }
                    }
                    if(cursor != null) cursor.close();
                    myDBAdapter.close();
                }
            }
        });

        optionEdit = (FabOption) workoutsView.findViewById(R.id.fab_option_edit);
        optionEdit.setFabOptionIcon(ctx.getResources().getDrawable(R.drawable.icon_menu_edit));
        optionEdit.setFabOptionColor(mStyleHelper.getFloatingBackgroundResource());
        optionEdit.getLabel().setLabelBackgroundColor(mStyleHelper.getFloatingBackgroundResource());
        optionEdit.getLabel().setLabelTextColor(mStyleHelper.getOrangeColor());
        optionEdit.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // Leaves only the main button in the layout, so it shows a checkmark and its click
                // runs performTabletSaveClick.
                fabMenuLayout.removeAllViews();
                fabMenuLayout.addView(mainFab);

                editMode = true;
                setIsEditing(true);
                mainActivity.setWorkoutIsInEdit(true);

                adapter.notifyDataSetChanged();
                mainFab.setEfabIcon(ctx.getResources().getDrawable(R.drawable.ic_cc_checkmark));
            }
        });

        optionCopy = (FabOption) workoutsView.findViewById(R.id.fab_option_copy);
        optionCopy.setFabOptionIcon(ctx.getResources().getDrawable(R.drawable.icon_duplicate));
        optionCopy.setFabOptionColor(mStyleHelper.getFloatingBackgroundResource());
        optionCopy.getLabel().setLabelBackgroundColor(mStyleHelper.getFloatingBackgroundResource());
        optionCopy.getLabel().setLabelTextColor(mStyleHelper.getOrangeColor());
        optionCopy.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // Same stripped-down menu as edit, but it turns on duplicateMode so getView turns
                // each row icon into a copy button.
                mainActivity.setWorkoutIsInEdit(true);
                fabMenuLayout.removeAllViews();
                fabMenuLayout.addView(mainFab);

                setIsEditing(true);
                mainFab.setEfabIcon(ctx.getResources().getDrawable(R.drawable.ic_cc_checkmark));
                duplicateMode = true;
                adapter.notifyDataSetChanged();

            }
        });

        optionArchive = (FabOption) workoutsView.findViewById(R.id.fab_option_archive);
        optionArchive.setFabOptionIcon(ctx.getResources().getDrawable(R.drawable.icon_archive));
        optionArchive.setFabOptionColor(mStyleHelper.getFloatingBackgroundResource());
        optionArchive.getLabel().setLabelBackgroundColor(mStyleHelper.getFloatingBackgroundResource());
        optionArchive.getLabel().setLabelTextColor(mStyleHelper.getOrangeColor());
        optionArchive.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // Same stripped-down menu, with archiveMode so a tapped row or icon is archived or
                // unarchived.
                mainActivity.setWorkoutIsInEdit(true);

                fabMenuLayout.removeAllViews();
                fabMenuLayout.addView(mainFab);

                setIsEditing(true);
                archiveMode = true;
                adapter.notifyDataSetChanged();
                mainFab.setEfabIcon(ctx.getResources().getDrawable(R.drawable.ic_cc_checkmark));

            }
        });

        optionHelp = (FabOption) workoutsView.findViewById(R.id.fab_option_help);
        optionHelp.setFabOptionIcon(ctx.getResources().getDrawable(R.drawable.icon_help2));
        optionHelp.setFabOptionColor(mStyleHelper.getFloatingBackgroundResource());
        optionHelp.getLabel().setLabelBackgroundColor(mStyleHelper.getFloatingBackgroundResource());
        optionHelp.getLabel().setLabelTextColor(mStyleHelper.getOrangeColor());
        optionHelp.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                mainActivity.pushFragments("1", HelpFragment.newInstance("workout"),true, true, "WorkoutsExercisesHelp", getString(R.string.Help));
                if(!ScreenUtils.isTablet(getActivity())){
                    mainActivity.getWorkoutSelector().setVisibility(View.GONE);
                }
            }
        });

        mainFab = (ExpandableFab) workoutsView.findViewById(R.id.fab_main);
        mainFab.setEfabIcon(ctx.getResources().getDrawable(R.drawable.fab_menu_30));

        // Acts only while editing. performTabletSaveClick clears the editing flag before it calls
        // performClick on this button, so that call does not come back into the save path.
        mainFab.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                Logging.debug("TEST", "Clicking exp. fab");
                if(getIsEditing()){
                    performTabletSaveClick();
                    mainFab.setEfabIcon(ctx.getResources().getDrawable(R.drawable.fab_menu_30));
                }
            }
        });

    }

    @Override
    public int getOptionsMenuRes(){
        Logging.debug("TEST", "Getting options res from workouts frag");
        if(ScreenUtils.isTablet(getActivity())){
            if(mainActivity.getCurrentDetails(1) instanceof WorkoutsExercises){
                Logging.debug("TEST", "Return we menu");
                return R.menu.menu_workouts_exercises;
            }else if(mainActivity.getCurrentDetails(1) instanceof ExerciseDetailView){
                Logging.debug("TEST", "Returning ex det menu");
                return R.menu.menu_exercisedetailview;
            }else if(mainActivity.getCurrentDetails(1) instanceof MuscleGroup){
                Logging.debug("TEST", "Returning mg menu");
                return R.menu.menu_selctworkoutmusclegroup;
            }else if(mainActivity.getCurrentDetails(1) instanceof WorkoutAddView){
                Logging.debug("TEST", "Returning mg menu");
                return 0;
            }
        }
        return super.getOptionsMenuRes();
    }

    private void registerDropListener() {
        // After a real move, rewrites the stored order of every row as size - i - 1, so the top
        // row gets the highest value. With 4 rows, positions 0 to 3 get 3, 2, 1 and 0.
        DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {
            @Override
            public void drop(int from, int to) {
                if (from != to) {
                    ListViewItem item = myListViewItems.get(from);
                    myListViewItems.remove(from);
                    myListViewItems.add(to, item);
                    myDBAdapter.open();
                    for (int i = 0; i < myListViewItems.size(); i++) {
                        myDBAdapter.updateWorkoutOrder(myListViewItems.get(i).getText(), myListViewItems.size() - i - 1, true);
                    }
                    // Started after all order updates have been written and before the database is
                    // closed.
                    QuerySendHelper.getInstance(getActivity()).startQueryTask();
                    myDBAdapter.close();
                    // getView inflates new rows, so redrawing also drops the drag highlight from
                    // the moved row.
                    adapter.notifyDataSetChanged();
                }else{
                    // A drop in the same place is not redrawn, so the background saved by the drag
                    // handle's touch listener is put back by hand. Without a saved background the
                    // highlight is cleared instead.
                    if(currentlySavedBackground != null) {
                        currentlyDraggedView.setBackgroundDrawable(currentlySavedBackground);
                        currentlyDraggedView.invalidate();
                    }else if(currentlyDraggedView != null){
                        currentlyDraggedView.setBackgroundDrawable(null);
                        currentlyDraggedView.invalidate();
                    }
                }
            }
        };
        workouts.setDropListener(dropListener);
    }


    /**
     * Creates a new adapter over the shared list each time. The tab listener calls this again, so
     * the adapter field always points at the adapter currently attached.
     */
    private void populateWorkoutsListView(Context ctx) {
        adapter = new MyListAdapter(ctx);
        workouts.setAdapter(adapter);
    }

    /**
     * Handles the list's remove gesture by asking for confirmation first. Cancel only redraws the
     * list, because nothing was taken out of myListViewItems.
     */
    private void registerRemoveListener() {

        /**
         * remove event
         */
        DragSortListView.RemoveListener removeListener = new DragSortListView.RemoveListener() {
            @Override
            public void remove(final int position) {
                //Open dialog asking to be sure
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getString(R.string.Delete) + " " + myListViewItems.get(position).getText() +"?")
                        .setCancelable(true)
                        .setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                adapter.notifyDataSetChanged();
                                mainActivity.startActionMode(R.string.Done);
                            }
                        })
                        .setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                myDBAdapter.open();
                                // Apostrophes are doubled before the name reaches deleteWorkout,
                                // for example "Arm's day" becomes "Arm''s day".
                                String workoutName = myListViewItems.get(position).getText().replace("'", "''");
                                myDBAdapter.deleteWorkout(workoutName, myListViewItems.get(position).getUuid(), null, true);
                                myDBAdapter.close();
                                myListViewItems.remove(position);
                                adapter.notifyDataSetChanged();
                                // Both buttons restart the action mode with the Done label, so the
                                // user stays in the editing state after answering.
                                mainActivity.startActionMode(R.string.Done);

                            }

                        });

                AlertDialog alert = builder.create();
                alert.show();
                mStyleHelper.updateDialogUiTheme(alert);
            }
        };
        workouts.setRemoveListener(removeListener);
    }

    /**
     * Returns name unchanged if no workout has it, else the first free name with a numeric suffix
     * from _2 to _999. If "Push" and "Push_2" exist, the result is "Push_3". If all 998 suffixes
     * are taken, the original name is returned. It does not open myDBAdapter itself, so the caller
     * must have it open.
     */
    private String nameCheck(String name) {
        // The name is wrapped in quotes and apostrophes are doubled, the same way each candidate
        // with a suffix is quoted below.
        String exerciseName = "'" + name.replaceAll("'", "''") + "'";
        Cursor exerciseWithSameName = myDBAdapter.getWorkoutRowWithName(exerciseName);
        //Search DB for the same name, if the name is the same...
        if (exerciseWithSameName.moveToFirst()) {
            Logging.debug("FP_SYNC", "Found a duplicate workout name: " + name + ". Resolving conflict");
            Logging.debug("FP_SYNC", "Starting the first loop");
            //Try numbered suffixes until one is found which doesnt have a name in the database
            for (int i = 2; i < 1000; i++) {
                String suffix = "_" + i;
                String newName = name + suffix;
                exerciseWithSameName = myDBAdapter.getWorkoutRowWithName("'" + newName.replaceAll("'", "''") + "'");
                //Basically if there is no suffix added to the name yet in the db -> save name+suffix as the name and break the loop
                if (!exerciseWithSameName.moveToFirst()) {
                    name = newName;
                    Logging.debug("FP_SYNC", "Diplicate name alg. renamed the conflict name to: " + name);
                    break;
                } else {
                    Logging.debug("FP_SYNC", "Suffix " + i + " is already in the DB. Trying or the next one");
                }
            }
        } else{
            Logging.debug("FP_SYNC", "No name conflict detected");
        }
        return name;
    }


    private void registerClickCallback() {
        // While the free workout countdown runs, tapping the upper text does nothing; otherwise it
        // opens the workout picker.
        upperText.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                Logging.debug("TEST", "timer is running:"+BodyTimer.isRunning());
                if(BodyTimer.isRunning()) return;
                WorkoutPickerActivity.start(getActivity());
            }
        });

        workouts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                if (!fromDetailView) {
                    // Collects the names of the rows currently listed for the copy view, and
                    // clears duplicateMode before opening it so the list is back to normal
                    // afterwards.
                    if (duplicateMode){
                        String[] nameArray = new String[myListViewItems.size()];
                        for(int i = 0; i<myListViewItems.size(); i++){
                            nameArray[i] = myListViewItems.get(i).getText();
                        }
                        duplicateMode = false;

                        // On a tablet the right pane is cleared and the copy view is shown in a
                        // dialog; on a phone it is pushed as a page.
                        if(ScreenUtils.isTablet(getActivity())){
                            mainActivity.popWorkoutFragments(1);
                        }

                        WorkoutAddView workoutAddView = WorkoutAddView.newInstance(false, myListViewItems.get(position).getText().toString(), myListViewItems.get(position).getDescription(), nameArray, myListViewItems.get(position).getUuid(), true);
                        if(ScreenUtils.isTablet(getActivity())){
                            WorkoutAddDialog workoutAddDialog = new WorkoutAddDialog(workoutAddView, -5000, 0, myListViewItems.get(position).getText(), mainActivity);
                            workoutAddDialog.show(Workouts.this.getChildFragmentManager(), "");
                        }else {
                            mainActivity.pushFragments("1", workoutAddView, true, true, "WorkoutsAddViewFragment", "");
                        }
                    }else if(archiveMode){
                        // archiveWorkout and unArchiveWorkout remove the row from myListViewItems,
                        // so the list is checked for emptiness before the first remaining row is
                        // opened in the right pane.
                        if(showingArchive){
                            unArchiveWorkout(position);
                        }else{
                            archiveWorkout(position);
                        }
                        if(ScreenUtils.isTablet(getActivity()) && !fromDetailView && !myListViewItems.isEmpty()) {
                            WorkoutsExercises workoutsExercises = WorkoutsExercises.newInstance(myListViewItems.get(0).getText());
                            currentDetails = workoutsExercises;
                            //Pushing exercisesetview onto the visble right side
                            mainActivity.pushFragments("1", workoutsExercises, true, true, "WorkoutsExercisesFragment", myListViewItems.get(0).getText());
                        }
                    } else{
                        // A separator row opens the workout picker and sets PW_REFRESH_WORKOUTS;
                        // any other row opens that workout's exercises.
                        if(myListViewItems.get(position).getisBoolSep()){
                            WorkoutPickerActivity.start(getActivity());
                            Preferences.putBoolean("PW_REFRESH_WORKOUTS", true);

                        }else {
                            WorkoutsExercises workoutExercises = WorkoutsExercises.newInstance(myListViewItems.get(position).getText());
                            if(ScreenUtils.isTablet(getActivity())){
                                mainActivity.popWorkoutFragments(1);
                            }
                            //Pushing exercisesetview onto the visble right side
                            mainActivity.pushFragments("1", workoutExercises, true, true, "WorkutsExercisesFragment", myListViewItems.get(position).getText());
                        }
                        if(!ScreenUtils.isTablet(getActivity())){
                            mainActivity.getWorkoutSelector().setVisibility(View.GONE);
                        }
                        }

                } else {
                    // In detail mode, a tap asks to add the exercise given by the muscleGroup and
                    // id arguments to the tapped workout, and then goes back.
                    Logging.debug("TEST_WO", "from detail view");
                    //add to exercises and go back to exercises view
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(getString(R.string.AddExerciseToWorkout) + " " + myListViewItems.get(position).getText() +"?")
                            .setCancelable(true)
                            .setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    adapter.notifyDataSetChanged();
                                }
                            })
                            .setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    myDBAdapter.open();
                                    String parent = myListViewItems.get(position).getText().replace("'", "''");
                                    myDBAdapter.insertWorkoutRowFromExercises(null, parent, getArguments().getString("muscleGroup"), getArguments().getLong("id"), null, null, -1, 0, null, true);

                                    myDBAdapter.close();
                                    // On a tablet the right pane is refreshed before going back,
                                    // so it shows the workout with the new exercise.
                                    if(ScreenUtils.isTablet(getActivity())){
                                        mainActivity.refreshWorkoutsRightPane();
                                        getActivity().onBackPressed();
                                    }else{
                                        getActivity().onBackPressed();
                                    }
                                }
                            });

                    AlertDialog alert = builder.create();
                    alert.show();
                    mStyleHelper.updateDialogUiTheme(alert);
                }

            }
        });
        // Each tab selection flips showingArchive, so the two tabs are treated as a toggle: a
        // selection always switches to the other view, whichever tab was chosen.
        mainActivity.setWorkoutSelectListener(new SimpleOnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                super.onTabSelected(tab);
                if(showingArchive){
                    showingArchive = false;
                }else{
                    showingArchive =true;
                }
                // Reloads the filtered rows and attaches a new adapter, and rebuilds the options
                // menu for the new view.
                populateMyListViewItems();
                populateWorkoutsListView(mainActivity);
                mainActivity.invalidateOptionsMenu();
                // With no rows in the new view, nothing is opened in the right pane.
                if(myListViewItems.size() == 0) return;
                if(ScreenUtils.isTablet(getActivity()) && !fromDetailView){
                    mainActivity.popWorkoutFragments(1);
                    WorkoutsExercises workoutsExercises = WorkoutsExercises.newInstance(myListViewItems.get(0).getText());
                    currentDetails = workoutsExercises;
                    //Pushing exercisesetview onto the visble right side
                    mainActivity.pushFragments("1", workoutsExercises, true, true, "WorkoutsExercisesFragment", myListViewItems.get(0).getText());
                }
            }
        });
    }

    /**
     * Mirrors a selection on the given tabs onto the workout selector, which then fires the toggle
     * listener registered in registerClickCallback.
     */
    public void setAMArchiveSelectorListener(TabLayout slidingTabs){
        slidingTabs.setOnTabSelectedListener(new SimpleOnTabSelectedListener(){
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                super.onTabSelected(tab);
                TabLayout tabLayout = mainActivity.getWorkoutSelector();
                tabLayout.getTabAt(tab.getPosition()).select();
            }
        });
    }


    @Override
    public void performSaveClick(){
        if(ScreenUtils.isTablet(getActivity())){
            currentDetails.performSaveClick();
        }else {
            editMode = false;
            duplicateMode = false;
            archiveMode = false;
            setIsEditing(false);

            mainActivity.setWorkoutIsInEdit(false);
            workouts.setDragEnabled(false);
            adapter.notifyDataSetChanged();
            mainActivity.finishActionMode();
            mainActivity.startSyncTask();
            super.performSaveClick();
        }
    }

    /**
     * Clears the modes like the phone save path, then adds the five options back to the menu
     * layout. mainFab.performClick is called after the editing flag is cleared, so its listener
     * does nothing.
     */
    private void performTabletSaveClick(){
        editMode = false;
        duplicateMode = false;
        archiveMode = false;
        setIsEditing(false);
        mainActivity.setWorkoutIsInEdit(false);
        workouts.setDragEnabled(false);
        adapter.notifyDataSetChanged();

        mainActivity.startSyncTask();


        //go back to normal options here
        fabMenuLayout.addView(optionNew);
        fabMenuLayout.addView(optionEdit);
        fabMenuLayout.addView(optionCopy);
        fabMenuLayout.addView(optionArchive);
        fabMenuLayout.addView(optionHelp);
        mainFab.performClick();
        super.performSaveClick();
    }

    @Override
    public void onBackPressed() {
        mainActivity.setWorkoutIsInEdit(false);

        if(editMode){
            isEditing = false;
            duplicateMode = false;
            mainActivity.finishActionMode();
            workouts.setDragEnabled(false);
            adapter.notifyDataSetChanged();
            editMode = false;
            mainActivity.startSyncTask();
        }else if(duplicateMode){
            isEditing = false;
            duplicateMode = false;
            mainActivity.finishActionMode();
            workouts.setDragEnabled(false);
            adapter.notifyDataSetChanged();
            editMode = false;
        }else if(archiveMode){
            isEditing = false;
            archiveMode = false;
            mainActivity.finishActionMode();
            workouts.setDragEnabled(false);
            adapter.notifyDataSetChanged();
            editMode = false;

        }else{
            super.onBackPressed();
        }
    }

    /**
     * Clears and refills the shared list instead of replacing it, so the adapter keeps using the
     * same object. A null description counts as empty, so that row is treated as not archived.
     */
    private void populateMyListViewItems() {
        if (!myListViewItems.isEmpty()) {
            myListViewItems.clear();
        }
        myDBAdapter.open();
        Cursor cursor = myDBAdapter.getAllWorkouts();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            String workoutDesc = "";
            if (cursor.getString(10) != null) {
                 workoutDesc = cursor.getString(10);
            }
            // The filter is on the description text: a description such as "Legs(Archive)" lands
            // in the archive view, and anything without "(Archive" lands in the normal view.
            if(showingArchive){
                if(workoutDesc.contains("(Archive")){
                    myListViewItems.add(new ListViewItem(cursor.getString(2), cursor.getString(10), cursor.getString(18), false));
                }
            }else{
                if(!workoutDesc.contains("(Archive")){
                    myListViewItems.add(new ListViewItem(cursor.getString(2), cursor.getString(10), cursor.getString(18), false));
                }
            }

            cursor.moveToNext();
        }
        cursor.close();
        myDBAdapter.close();
    }

    public boolean isShowingArchive(){
        return showingArchive;
    }

    /**
     * The database read, adapter, FAB menu and listeners all run on the main thread once the task
     * completes. Runs on every onResume, so the listeners are registered again
     * each time.
     */
    private class LoaderTask extends AsyncTask<Object, Object, Object>{

        /**
         * Falls back to attachContext when the given context is null; onPostExecute checks again
         * and uses attachContext.
         */
        Context ctx;


        public LoaderTask(Context acContext){
            ctx = acContext;
            if(ctx == null){
                ctx = attachContext;
            }

        }

        @Override
        protected Object doInBackground(Object... data){
            // Does no background work; everything happens in onPostExecute on the main thread.
            return null;
        }

        @Override
        protected void onPostExecute(Object result){
            // A page replaced before its load ends has no view left to set up.
            if(getView() == null) return;
            populateMyListViewItems();

            if(ctx == null){
                populateWorkoutsListView(attachContext);
                setUpFabMenu(getView(), attachContext);
            }else{
                populateWorkoutsListView(ctx);
                setUpFabMenu(getView(), ctx);
            }
            // These three listeners are set again on every resume, each replacing the one set
            // before.
            registerClickCallback();
            registerRemoveListener();
            registerDropListener();

            // On a tablet in list mode, the first workout is opened in the right pane and the
            // floating menu is shown. In detail mode, or on a phone, the menu is hidden.
            if(ScreenUtils.isTablet(getActivity())){
                if(!fromDetailView){
                    //Start an WorkoutsExercises frag to be in the main right
                    if(!myListViewItems.isEmpty()) {
                        WorkoutsExercises workoutsExercises = WorkoutsExercises.newInstance(myListViewItems.get(0).getText());
                        currentDetails = workoutsExercises;
                        //Pushing exercisesetview onto the visble right side
                        mainActivity.pushFragments("1", workoutsExercises, true, true, "WorkoutsExercisesFragment", myListViewItems.get(0).getText());
                    }
                    fabMenuLayout.setVisibility(View.VISIBLE);
                }else{
                    fabMenuLayout.setVisibility(View.GONE);
                }
                mainActivity.setUpTabletTabsAndTitle(mainActivity.getWorkoutSelector());
            }else{
                fabMenuLayout.setVisibility(View.GONE);
            }
            // Runs the personal workout check again, now that the load has finished; onResume also
            // calls it before the load.
            if(!fromDetailView){
                checkPersonalWorkout();
            }
            Logging.debug("TEST", "Workouts finished init");
        }
    }

    /**
     * Row adapter over the shared myListViewItems. getView inflates a new row every time instead
     * of reusing convertView, so each redraw rebuilds every row from the current mode flags.
     */
    class MyListAdapter extends ArrayAdapter<ListViewItem> {
        Context ctx;
        public MyListAdapter(Context context){
            super(context, R.layout.workoutlistitem, myListViewItems);
            ctx = context;

        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = ((Activity)ctx).getLayoutInflater();
            View itemView = inflater.inflate(R.layout.workoutlistitem, parent, false);

            itemView.setBackgroundResource(mStyleHelper.getListItemBackgroundResource());

            final ListViewItem currentItem = myListViewItems.get(position);

            final View divider = itemView.findViewById(R.id.divider_workouts);
            // In the dark theme the divider background is tinted with the primary text color.
            if(mStyleHelper.isDarkTheme()){
                Drawable back = divider.getBackground();
                back.setColorFilter(mStyleHelper.getPrimaryTextColor(), PorterDuff.Mode.SRC_ATOP);
            }

            final ImageView icon = (ImageView) itemView.findViewById(R.id.ivWorkoutListItemIcon);
            final ImageView dragIcon = (ImageView) itemView.findViewById(R.id.ivWorkoutDragIcon);
            final LinearLayout dragHandle = (LinearLayout) itemView.findViewById(R.id.llWorkoutsDragHandle);
            final ImageView menuIcon = (ImageView) itemView.findViewById(R.id.ivWorkoutEditIcon);
            final ImageView delete = (ImageView) itemView.findViewById(R.id.ivWorkoutViewItemDeleteButton);
            final TextView name = (TextView) itemView.findViewById(R.id.tvViewItemWorkoutText);

            // Separator rows are hidden while duplicating; otherwise they show only a centered
            // title in orange.
            if(currentItem.getisBoolSep()){
                if(duplicateMode){
                    itemView.setVisibility(View.GONE);
                }else {
                    icon.setVisibility(View.GONE);
                    menuIcon.setVisibility(View.GONE);
                    name.setTextColor(mStyleHelper.getOrangeColor());
                    mStyleHelper.setTextViewStyle(name, 16, Typeface.NORMAL);
                    name.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                    name.setText(currentItem.getText());
                }
            }else{
                // The first normal row drawn records its menu icon as infoView, and it stays as
                // the target of the tutorial showcase from then on.
                if (infoView == null && icon != null && !currentItem.getisBoolSep()) {
                    infoView = menuIcon;
                }
                name.setTextColor(mStyleHelper.getPrimaryTextColor());
                mStyleHelper.setTextViewStyle(name, 16, Typeface.NORMAL);
                // In duplicate mode the menu icon becomes a copy button. The method returns before
                // the edit, archive and drag setup below, so none of that applies while copying.
                if(duplicateMode){
                    menuIcon.setImageResource(R.drawable.icon_duplicate);
                    RelativeLayout.LayoutParams duplicate = (RelativeLayout.LayoutParams) menuIcon.getLayoutParams();
                    duplicate.setMarginEnd(mainActivity.calculatePixels(10));
                    menuIcon.setLayoutParams(duplicate);
                    menuIcon.setMaxHeight(mainActivity.calculatePixels(28));
                    menuIcon.setMaxWidth(mainActivity.calculatePixels(28));
                    menuIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            String[] nameArray = new String[myListViewItems.size()];
                            for(int i = 0; i<myListViewItems.size(); i++){
                                nameArray[i] = myListViewItems.get(i).getText();
                            }
                            duplicateMode = false;

                            // Opens the add view with the row's name, description, uuid and the
                            // names of all listed rows, with the first flag false and the last
                            // flag true. The edit path below passes true and false.
                            WorkoutAddView workoutAddViewDuplicate = WorkoutAddView.newInstance(false, currentItem.getText().toString(), currentItem.getDescription(), nameArray, currentItem.getUuid(), true);
                            if(ScreenUtils.isTablet((Activity) ctx)) {
                                WorkoutAddDialog workoutAddDialog = new WorkoutAddDialog(workoutAddViewDuplicate, -5000, 0, currentItem.getText(), mainActivity);
                                workoutAddDialog.show(Workouts.this.getChildFragmentManager(), "");
                            }else {
                                mainActivity.pushFragments("1", workoutAddViewDuplicate, true, true, "WorkoutsAddViewFragment", "");
                            }
                        }
                    });
                    name.setText(currentItem.getText());
                    if (fromDetailView) {
                        menuIcon.setVisibility(View.GONE);
                        dragHandle.setVisibility(View.GONE);
                        return itemView;
                    }
                    return itemView;
                }
                // Uses the position given to getView. In archive mode it archives or unarchives
                // that row; otherwise it opens the row in the add view with the edit flags.
                menuIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //On clicking the menu icon in archive mode, archive the workout associated if not archived already
                        if(archiveMode){
                            if(showingArchive){
                                unArchiveWorkout(position);
                            }else{
                                archiveWorkout(position);
                            }
                            if(ScreenUtils.isTablet((Activity) ctx) && !fromDetailView && !myListViewItems.isEmpty()) {
                                WorkoutsExercises workoutsExercises = WorkoutsExercises.newInstance(myListViewItems.get(0).getText());
                                currentDetails = workoutsExercises;
                                //Pushing exercisesetview onto the visble right side
                                mainActivity.pushFragments("1", workoutsExercises, true, true, "WorkoutsExercisesFragment", myListViewItems.get(0).getText());
                            }
                        }else {
                            //Open the workout for editing
                            String[] nameArray = new String[myListViewItems.size()];
                            for(int i = 0; i<myListViewItems.size(); i++){
                                nameArray[i] = myListViewItems.get(i).getText();
                            }
                            WorkoutAddView workoutAddViewDuplicate = WorkoutAddView.newInstance(true, currentItem.getText().toString(), currentItem.getDescription(), nameArray, currentItem.getUuid(), false);
                            if(ScreenUtils.isTablet((Activity) ctx)) {
                                WorkoutAddDialog workoutAddDialog = new WorkoutAddDialog(workoutAddViewDuplicate, -5000, 0, currentItem.getText(), mainActivity);
                                workoutAddDialog.show(Workouts.this.getChildFragmentManager(), "");
                            }else {
                                mainActivity.pushFragments("1", workoutAddViewDuplicate, true, true, "WorkoutsAddViewFragment", "");
                            }
                        }
                    }
                });
                // Edit mode enables dragging on the list and shows the drag handle and delete
                // button in place of the menu icon.
                if(editMode){
                    workouts.setDragEnabled(true);
                    dragHandle.setVisibility(View.VISIBLE);
                    menuIcon.setVisibility(View.INVISIBLE);
                    dragIcon.setVisibility(View.VISIBLE);
                    delete.setVisibility(View.VISIBLE);
                    delete.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View v){
                            //Open dialog asking to be sure
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setMessage(ctx.getResources().getString(R.string.Delete) +" " + currentItem.getText() +"?")
                                    .setCancelable(true)
                                    .setNegativeButton(ctx.getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                        }
                                    })
                                    .setPositiveButton(ctx.getResources().getString(R.string.Ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // The confirmed delete removes the row by object
                                            // rather than by position, so it still finds the right
                                            // row if the list has changed since this view was
                                            // drawn.
                                            String workoutName = currentItem.getText().replace("'", "''");
                                            myDBAdapter.open();
                                            myDBAdapter.deleteWorkout(workoutName, currentItem.getUuid(), null, true);
                                            myDBAdapter.close();
                                            myListViewItems.remove(currentItem);
                                            adapter.notifyDataSetChanged();
                                        }
                                    });
                            AlertDialog alert = builder.create();
                            alert.show();
                            mStyleHelper.updateDialogUiTheme(alert);
                        }
                    });
                }else{
                    dragHandle.setVisibility(View.GONE);
                    delete.setVisibility(View.GONE);
                    dragIcon.setVisibility(View.GONE);
                    menuIcon.setVisibility(View.VISIBLE);
                }
                // In archive mode the menu icon shows unarchive while the archive list is shown,
                // and archive otherwise.
                if(showingArchive){
                    if(archiveMode){
                        menuIcon.setImageDrawable(ctx.getResources().getDrawable(R.drawable.icon_unarchive));
                    }
                }else{
                    if(archiveMode){
                        menuIcon.setImageDrawable(ctx.getResources().getDrawable(R.drawable.icon_archive));

                    }
                }
                // On touch-down, saves the row's current background and then applies the drag
                // highlight, so the drop listener can restore it when the row is dropped in place.
                // Returning false lets the list view handle the drag too.
                dragHandle.setOnTouchListener(new View.OnTouchListener(){
                    //Highlight the item and remember its background when a drag starts
                    @Override
                    public boolean onTouch(View v, MotionEvent event){
                        Drawable previousBackground = itemView.getBackground();
                        if(event.getAction() == MotionEvent.ACTION_DOWN){
                            mStyleHelper.applyListItemDragEffect(itemView);
                            currentlyDraggedView = itemView;
                            currentlySavedBackground = previousBackground;
                        }
                        return false;
                    }
                });
                name.setText(currentItem.getText());
                // In detail mode, rows offer only the tap that adds the exercise, with no menu
                // icon or drag handle.
                if(fromDetailView){
                    menuIcon.setVisibility(View.GONE);
                    dragHandle.setVisibility(View.GONE);
                }
                // The row icon is tinted in the dark theme and its filter is cleared otherwise, so
                // a tint from an earlier theme is removed.
                if(mStyleHelper.isDarkTheme()){
                    Drawable cover = icon.getDrawable();
                    cover.setColorFilter(mStyleHelper.getPrimaryTextColor(), PorterDuff.Mode.SRC_ATOP);
                }else{
                    Drawable cover = icon.getDrawable();
                    cover.clearColorFilter();
                }
            }
            return itemView;
        }
    }

    public void alarm(){
        Logging.debug("TEST", "ALAAAAARM!!!");
    }

    /**
     * Redraws rows from the current list without reading the database; adapter must already exist.
     */
    public void refreshAdapter(){
        adapter.notifyDataSetChanged();
    }

    /**
     * Phone only. It targets infoView, which is set when the first normal row is drawn, so the
     * list must be drawn before this runs. Dismissing the showcase stores TUT_WORKOUTS_SHOWN2.
     */
    public void createInfoShowcase() {
        //No showcase here in tablet mode

        if(ScreenUtils.isTablet(getActivity())) return;

        mainActivity.createShowcase(infoView, getString(R.string.TippWorkoutDescription), new TapTargetView.Listener(){
            @Override
            public void onTargetDismissed(TapTargetView view, boolean userInitiated) {
                Preferences.putBoolean("TUT_WORKOUTS_SHOWN2", true);
                super.onTargetDismissed(view, userInitiated);
            }
        });
    }
    @Override
    public void onResume(){
        BodyTimer.setDelegate(this);
        new LoaderTask(mainActivity).execute();

        isAttached = true;

        if(mainActivity.getCurrentTab() == 1 && !ScreenUtils.isTablet(getActivity())){
            mainActivity.getWorkoutSelector().setVisibility(View.VISIBLE);
        }


        // The normal list checks the personal workout state and may show the free workout dialog.
        if(!fromDetailView) {
            //PersonalWorkout
            checkPersonalWorkout();
            notifyAboutFreeWorkout();
        }else if(mainActivity.getCurrentTab() == 0){
            RelativeLayout frame = (RelativeLayout) getView().getRootView().findViewById(R.id.rlWorkoutsMain);
            SlidingPaneLayout.LayoutParams pars  = (SlidingPaneLayout.LayoutParams) frame.getLayoutParams();
            pars.width = SlidingPaneLayout.LayoutParams.MATCH_PARENT;
            frame.setLayoutParams(pars);
            LinearLayout pwLayout = (LinearLayout) getView().getRootView().findViewById(R.id.llWorkoutPersonal);
            pwLayout.setVisibility(View.GONE);
            pane.close();
            if(isInitiated){
                fabMenuLayout.setVisibility(View.GONE);
            }
        }
        super.onResume();
    }

    /**
     * Returns the measured width of the main container, which is 0 until it has been laid out.
     */
    public int getLayoutWidth(){
        RelativeLayout frame = (RelativeLayout) getView().getRootView().findViewById(R.id.rlWorkoutsMain);
        return frame.getWidth();
    }

    @Override
    public void onDestroy(){
        if(!fromDetailView) BodyTimer.stop();
        if(attachContext != null)
            attachContext = null;
        super.onDestroy();
    }

    @Override
    public void onTimerUpdate(String formattedTime) {
        if(!isAttached) return;
        upperText.setText(mainActivity.getString(R.string.premium1freeWorkoutTimer) + " " + BodyTimer.getFormattedTime());
    }

    @Override
    public void onTimerStop() {
        Logging.debug("TEST_WO", "Stopping timer, setting upper");
        try {
            if(!fromDetailView){
                upperText.setBackgroundResource(mStyleHelper.getListItemBackgroundResource());
                upperText.setText(getString(R.string.premium1freeWorkoutAlertTitle));
                upperText.setTextColor(mStyleHelper.getOrangeColor());

                isPWAdded = true;
            }
        }catch(IllegalStateException e){

        }
    }

    @Override
    public void onDetach() {
        isAttached = false;
        super.onDetach();
    }

    /**
     * Decides what the upper text shows from the GeneratorMath state, the decoded subscription end
     * date and NEXT_PW_DATE. If either date cannot be parsed, nothing changes and only the stack
     * trace is printed.
     */
    private void checkPersonalWorkout() {
        GeneratorMath dateMath = new GeneratorMath(getActivity());
        try {
            Date premiumEnd = syncDateFormat.parse(MainActivity.decodePassword(Preferences.getString("SUBSCRIPTION_VALID_UNTIL")));
            Date today = syncDateFormat.parse(syncDateFormat.format(new Date()));
            //Check how long till next workout
            if (dateMath.getState() == 0 && premiumEnd.compareTo(today) < 0 || !dateMath.isNextDatePast(Preferences.getString("NEXT_PW_DATE"))) {
                // The countdown is shown only while the subscription end is strictly after now and
                // a next date is stored. An end equal to now, or a past one, only logs. A running
                // timer is not restarted.
                if(premiumEnd.compareTo(today) > 0){
                    if(Preferences.getString("NEXT_PW_DATE").equals("")){
                        Logging.debug("TEST", "Next date empty");
                    }else{
                        Logging.debug("TIMER_TEST", "State is: " + dateMath.getState());
                        Logging.debug("TIMER_TEST", "Valid_until is: " + premiumEnd.toString());
                        Logging.debug("TIMER_TEST", "Today date is: " + today.toString());
                        Logging.debug("TIMER_TEST", "Valid until is fine, but no free workouts yet. Time until next: " + dateMath.getHandlerDelay());
                        upperText.setTextColor(mStyleHelper.getSecondaryTextColor());
                        if(!BodyTimer.isRunning()){
                            BodyTimer.launch(dateMath.getHandlerDelay(), getActivity());
                        }
                        upperText.setText(getString(R.string.premium1freeWorkoutTimer) + " " + BodyTimer.getFormattedTime());
                    }
                }else{
                    Logging.debug("TIMER_TEST", "Free workout date checks not passed. No free workouts for you.");
                }
            } else {
                // Reached when the state is not 0 or the subscription has not expired, and the
                // next date is past. The free workout title is shown in orange.
                Logging.debug("TIMER_TEST", "State is: " + dateMath.getState());
                Logging.debug("TIMER_TEST", "Valid_until is: " + premiumEnd.toString());
                Logging.debug("TIMER_TEST", "Today date is: " + today.toString());
                Logging.debug("TEST_WO", "CHecking personal, setting upper");

                upperText.setBackgroundResource(mStyleHelper.getListItemBackgroundResource());
                upperText.setText(getString(R.string.premium1freeWorkoutAlertTitle));
                upperText.setTextColor(mStyleHelper.getOrangeColor());

                isPWAdded = true;
            }
        }catch(ParseException e){
            e.printStackTrace();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        attachContext = context;
    }

    /**
     * This condition is the else-branch condition of checkPersonalWorkout plus "not yet
     * acknowledged". For example, state 1 with a past next date shows the dialog until
     * PW_OK_CLICKED is stored.
     */
    private void notifyAboutFreeWorkout(){
        GeneratorMath dateMath = new GeneratorMath(getActivity());
        try {
            Date premiumEnd = syncDateFormat.parse(MainActivity.decodePassword(Preferences.getString("SUBSCRIPTION_VALID_UNTIL")));
            Date today = syncDateFormat.parse(syncDateFormat.format(new Date()));
            if((dateMath.getState() != 0 || premiumEnd.compareTo(today) >= 0) && dateMath.isNextDatePast(Preferences.getString("NEXT_PW_DATE")) && !Preferences.getBoolean("PW_OK_CLICKED")){
                showFreePWDialog();
            }

        }catch(ParseException e){
            e.printStackTrace();
        }
    }

    /**
     * Either OK or cancelling stores PW_OK_CLICKED, so notifyAboutFreeWorkout will not show this
     * dialog again. The message fills the alert text's placeholder with the WORKOUTS string.
     */
    public void showFreePWDialog() {

        String message = String.format(getString(R.string.premium1freeWorkoutAlertMessage), getString(R.string.WORKOUTS));
        AlertDialog alert = new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.premium1freeWorkoutAlertTitle))
                .setMessage(message).setCancelable(true).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        Preferences.putBoolean("PW_OK_CLICKED", true);
                    }
                }).setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Preferences.putBoolean("PW_OK_CLICKED", true);
                    }
                }).setNegativeButton(null, null).create();

        alert.show();
        mStyleHelper.updateDialogUiTheme(alert);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Phone counterpart of the floating menu. Add uses the same limit of 5 rows for versions
        // other than 1. Edit, duplicate and archive also start the action mode with the Done
        // label.
        switch (item.getItemId()) {


            case R.id.miWorkoutsAdd:
                if(MainActivity.getVersionId() == 1) {
                    addWorkout();
                    if(!ScreenUtils.isTablet(getActivity())){
                        mainActivity.getWorkoutSelector().setVisibility(View.GONE);
                    }
                }else {
                    myDBAdapter.open();
                    Cursor cursor = myDBAdapter.getAllWorkouts();
                    //Free user custom workouts limit = 5
                    if(cursor.getCount() >= 5) {
                        mainActivity.showProDialog(6);
                    }else {
                        addWorkout();
                        if(!ScreenUtils.isTablet(getActivity())){
                            mainActivity.getWorkoutSelector().setVisibility(View.GONE);
                        }
                    }
                    if(cursor != null) cursor.close();
                    myDBAdapter.close();
                }
                return true;

            case R.id.miWorkoutsEdit:
                editMode = true;
                setIsEditing(true);
                mainActivity.setWorkoutIsInEdit(true);
                mainActivity.startActionMode(R.string.Done);
                adapter.notifyDataSetChanged();

                return true;

            case R.id.miWorkoutsDuplicate:
                mainActivity.setWorkoutIsInEdit(true);
                setIsEditing(true);
                mainActivity.startActionMode(R.string.Done);

                duplicateMode = true;
                adapter.notifyDataSetChanged();
                return true;

            case R.id.miWorkoutArchive:
                mainActivity.setWorkoutIsInEdit(true);
                setIsEditing(true);
                mainActivity.startActionMode(R.string.Done);

                archiveMode = true;
                adapter.notifyDataSetChanged();
                return true;

            // Quit finishes the whole host activity, not just this page.
            case R.id.miWorkoutsQuit:
                getActivity().finish();
                return true;
            case R.id.miWorkoutHelp:
                mainActivity.pushFragments("1", HelpFragment.newInstance("workout"),true, true, "WorkoutsExercisesHelp", getString(R.string.Help));
                if(!ScreenUtils.isTablet(getActivity())){
                    mainActivity.getWorkoutSelector().setVisibility(View.GONE);
                }
                return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * For version 0 an interstitial is shown first. The name list holds only the rows currently
     * listed, so while the archive is shown it holds archived names only.
     */
    private void addWorkout(){
        //Show ad here
        if(MainActivity.getVersionId() == 0) MainActivity.showInterstitional();
        String[] nameArray = new String[myListViewItems.size()];
        for(int i = 0; i<myListViewItems.size(); i++){
            nameArray[i] = myListViewItems.get(i).getText();
        }
        if(ScreenUtils.isTablet(getActivity())){
            mainActivity.popWorkoutFragments(1);
        }
        WorkoutAddView workoutAddView = WorkoutAddView.newInstance(false, nameArray);

        if(ScreenUtils.isTablet(getActivity())){
            WorkoutAddDialog workoutAddDialog = new WorkoutAddDialog(workoutAddView, -5000, 0, "", mainActivity);
            workoutAddDialog.show(this.getChildFragmentManager(), "");
        }else {
            mainActivity.pushFragments("1", workoutAddView, true, true, "WorkoutsAddViewFragment", "");
        }
    }

    /**
     * Archives by adding the marker to the description while keeping the name, for example "Upper
     * body" becomes "Upper body(Archive)" and a null description becomes "(Archive)". The row is
     * removed from the list because it no longer matches the current view.
     */
    private void archiveWorkout(int pos){
        Logging.debug("TEST", "Archiving workout "+ myListViewItems.get(pos).getText());
        String newDesc = (myListViewItems.get(pos).getDescription() == null ? "" : myListViewItems.get(pos).getDescription()) + "(Archive)";
        myDBAdapter.open();
        myDBAdapter.updateWorkout(myListViewItems.get(pos).getText(), myListViewItems.get(pos).getText(), newDesc, -1, myListViewItems.get(pos).getUuid(), null, true);
        myDBAdapter.close();
        myListViewItems.remove(pos);
        adapter.notifyDataSetChanged();
    }

    /**
     * Removes every "(Archive)" from the description, for example "Legs(Archive)" becomes "Legs".
     * Rows in the archive list always have a description containing "(Archive", so getDescription
     * is not null there; the row then leaves the list.
     */
    private void unArchiveWorkout(int pos){
        Logging.debug("TEST", "Unarchiving workout "+ myListViewItems.get(pos).getText());
        String newDesc = myListViewItems.get(pos).getDescription().replace("(Archive)","");
        myDBAdapter.open();
        myDBAdapter.updateWorkout(myListViewItems.get(pos).getText(), myListViewItems.get(pos).getText(), newDesc, -1, myListViewItems.get(pos).getUuid(), null, true);
        myDBAdapter.close();
        myListViewItems.remove(pos);
        adapter.notifyDataSetChanged();
    }



}

/*
 * Lists nine muscle groups and, when one is tapped, pushes an exercise list for that group onto
 * the main activity's fragment stack. Two modes come from the arguments set by newInstance.
 * Browsing pushes Exercises into tab "0", while picking exercises for a workout widens the list
 * pane, enters editing and pushes ExercisesForWorkout into tab "1". Rows come from
 * myListViewItems, filled in onCreate, and the tapped position indexes mgId, so both must keep the
 * same order. On tablets in browse mode the pushed detail is kept in currentDetails, which decides
 * save handling and the options menu.
 */
package com.lannera.point;

import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.slidingpanelayout.widget.SlidingPaneLayout;

import com.lannera.point.util.Logging;
import com.lannera.point.util.Preferences;
import com.lannera.point.util.ScreenUtils;
import com.lannera.point.view.MuscleSelector;

import java.util.ArrayList;
import java.util.List;

public class MuscleGroup extends BaseFragment {

	/**
	 * Row data for the adapter, which is built over this same list; it is filled in onCreate
	 * before onCreateView attaches the adapter.
	 */
	private List<ListViewItem> myListViewItems = new ArrayList<ListViewItem>();
	
	private ListView muscleGroups;
	
 	private DBAdapter myDBAdapter;
 	
 	// Strings containing the muscle group names
 	private int [] mgId = {R.string.All_Exercises, R.string.Abdominals, R.string.Arms, R.string.Back, 
 							R.string.Chest, R.string.Shoulders, R.string.Legs, 
 							R.string.Cardio, R.string.Stretch};
 	
 	/**
 	 * Most recently pushed detail fragment. It is set by row taps, by the initial tablet load and
 	 * by addExercise, and is read by performSaveClick and getOptionsMenuRes. It stays null until
 	 * one of those runs.
 	 */
 	private BaseFragment currentDetails;
 	
 	private FrameLayout details;
 	private FrameLayout muscleContainer;
 	
 	private SlidingPaneLayout pane;
 	
 	private String workoutName;
 	
 	/**
 	 * Read from the arguments in onCreateView; true means the list picks exercises for workoutName
 	 * instead of browsing.
 	 */
 	private boolean getExerciseMode;
 	
 	
	/**
	 * The mode and workout name go into an argument Bundle, which the framework keeps when it
	 * recreates the fragment.
	 */
	public static MuscleGroup newInstance (boolean mode, String workoutName) {
		MuscleGroup muscleGroups = new MuscleGroup();
		Bundle arguments = new Bundle();
		arguments.putBoolean("getExerciseMode", mode);
		arguments.putString("workoutName", workoutName);
		muscleGroups.setArguments(arguments);
		return muscleGroups;
	}
 	
 	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
 		
 		View view = inflater.inflate(R.layout.musclegroups, container, false);

 		// getArguments() must be non-null here, so this fragment has to be created through
 		// newInstance.
 		getExerciseMode = getArguments().getBoolean("getExerciseMode");
 		
		muscleGroups = (ListView) view.findViewById(R.id.lvMuscleGroups);
		
		setHasOptionsMenu(true);
 		
     	details = (FrameLayout) view.findViewById(R.id.flExerciseDetailContainer);
     	muscleContainer = (FrameLayout) view.findViewById(R.id.flExerciseMuscleContainer);
     	pane = (SlidingPaneLayout) view.findViewById(R.id.splExercise);

		// Locking stops the user from dragging the pane open or closed, so only code changes its
		// state.
		pane.setLockMode(SlidingPaneLayout.LOCK_MODE_LOCKED);
		     	
		     	
		if (getExerciseMode) {
			workoutName = getArguments().getString("workoutName");
			pane.closePane();
			
			// In workout mode the list is widened to MATCH_PARENT so it fills the pane layout;
			// getContainerWidth reads this same width back.
			LinearLayout mainLayout = (LinearLayout)view.findViewById(R.id.llMuscleGroupsMain);
			SlidingPaneLayout.LayoutParams layoutParams = (SlidingPaneLayout.LayoutParams) mainLayout.getLayoutParams();
			layoutParams.width = SlidingPaneLayout.LayoutParams.MATCH_PARENT;
			mainLayout.setLayoutParams(layoutParams);
			 
			
			setIsEditing(true);
		}
		
		// Both calls need muscleGroups, so they must come after the lookup above.
		registerClickCallback();
        populateListView();
        
		// This adapter is opened and closed around each use in onOptionsItemSelected.
		myDBAdapter = new DBAdapter(getActivity());
		PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		// On tablets the detail area starts with the All_Exercises list (mgId[0]), which is also
		// recorded as currentDetails.
		if(ScreenUtils.isTablet(getActivity())) {
			currentDetails = Exercises.newInstance(mgId[0]);
			mainActivity.pushFragments("0",  (Exercises) currentDetails, true, true, "exercisesFragment", getString(mgId[0]));
		}

 		return view;
 	}
 	

    /**
     * Returns the layout-params width, which can be a constant such as MATCH_PARENT (-1) rather
     * than a measured pixel width. getView() must be non-null, so call this only while the view
     * exists.
     */
    public int getContainerWidth() {
    	LinearLayout container = (LinearLayout)getView().findViewById(R.id.llMuscleGroupsMain);
    	SlidingPaneLayout.LayoutParams layoutParams = (SlidingPaneLayout.LayoutParams) container.getLayoutParams();
    	return layoutParams.width;
    }
    

	
	// mode = 0: visible; mode = 8: gone
	public void setMuscleContainerVisibility(int mode) {
    	Logging.debug("TEST","Showing muscle container");
        this.muscleContainer.setVisibility(mode);
    	// Showing the selector hides the group list and replaces the muscle container's content
    	// with a new MuscleSelector. It goes on the back stack so Back removes it, and
    	// commitAllowingStateLoss lets the commit run even after state has been saved.
    	if (mode == View.VISIBLE) {
    		muscleGroups.setVisibility(View.GONE);
            Logging.debug("TEST","Showing muscle selector");
    		MuscleSelector muscleSelectFragment = new MuscleSelector();
        	FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
    		fragmentTransaction.addToBackStack(null);
    		fragmentTransaction.replace(R.id.flExerciseMuscleContainer, muscleSelectFragment, "tagMuscleSelect");
    		fragmentTransaction.commitAllowingStateLoss();

    	} else {
    		muscleGroups.setVisibility(View.VISIBLE);
    	}

    }
    
    @Override
    public int getOptionsMenuRes() {
    	// Only tablet browse mode picks a detail-specific menu. An Exercises fragment shown in
    	// detail slot 0 is checked first, then an ExerciseDetailView held in currentDetails; any
    	// other case uses the base menu.
    	if (ScreenUtils.isTablet(getActivity()) && !getExerciseMode) { 
    		if(mainActivity.getCurrentDetails(0) instanceof Exercises) return R.menu.menu_exercises;
    		if(currentDetails instanceof ExerciseDetailView) return R.menu.menu_exercisedetailview;
    		return super.getOptionsMenuRes();
    	} else {
    		return super.getOptionsMenuRes();
    	}
    }
    
    
    @Override
	public void onResume() {
	    // The tip shows only on phones, and the flag is set only there, so on tablets this check
	    // repeats on every resume.
	    if (!Preferences.getBoolean("TUT_MUSCLEGROP_SHOWN")) {
	    	if (!ScreenUtils.isTablet(mainActivity)) {
	        	mainActivity.createShowcase(mainActivity.getOverflowReference(),getString(R.string.TippAddNewExercise));
	        	Preferences.putBoolean("TUT_MUSCLEGROP_SHOWN", true);
	    	}
	    }
		// The activity's muscle selector is shown again only in browse mode while tab 0 is
		// current. This undoes the hiding done by phone row taps and by the add-exercise action.
		if (!getExerciseMode && mainActivity.getCurrentTab() == 0) {
			mainActivity.getMuscleSelector().setVisibility(View.VISIBLE);
		}
		super.onResume();
	}
    
    
    @Override
    public void performSaveClick () {
    	// On tablets the save goes to the current detail fragment. Any exception it throws,
    	// including one from currentDetails still being null, falls back to going back.
    	if (ScreenUtils.isTablet(getActivity()) && !getExerciseMode) { 
	    	try {
	    		currentDetails.performSaveClick();
	    	} catch (Exception e) {
	    		getActivity().onBackPressed();
	    	}
    	} else {
    		getActivity().onBackPressed();
    	}
    }
 	
 	@Override
 	public void onCreate(Bundle savedInstanceState) {
 		super.onCreate(savedInstanceState);
 		
		// Filling the list in onCreate makes it exist before onCreateView binds the adapter.
		populateMyListViewItems();
	}
    
    @Override
    public void onBackPressed() {
    	// Editing mode is left before the base back handling runs.
    	setIsEditing(false);
    	super.onBackPressed();
    }
    
 	
    private void registerClickCallback() {
    	
    	muscleGroups.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				if (!getExerciseMode) {
					
					// The position maps straight into mgId; for example, tapping the fifth row
					// (position 4) opens Exercises for Chest.
					currentDetails = Exercises.newInstance(mgId[position]);
			       	
			       	mainActivity.pushFragments("0", (Exercises) currentDetails, true, true, "exercisesFragment", getString(mgId[position]));
			       	
			       	
			       	// On tablets the action mode ends and the pane list fragments are popped. On
			       	// phones the activity's muscle selector is hidden while the exercises show.
			       	if(ScreenUtils.isTablet(getActivity())) {
			       		mainActivity.finishActionMode();
			       		mainActivity.popFragmentsForPaneList();
			       		} else {
			       			mainActivity.getMuscleSelector().setVisibility(View.GONE);
			       		}
				} else {
					// Workout mode pushes into tab "1" with an empty title.
					currentDetails = ExercisesForWorkout.newInstance(mgId[position], workoutName);
			       	mainActivity.pushFragments("1", (ExercisesForWorkout) currentDetails, true, true, "exercisesForWorkoutFragment", "");
				}
				
				
				
			}
    		
    	});
    }

 	
 	private void populateMyListViewItems() {
 		
 		// Clearing first keeps the list at nine rows if onCreate runs again on the same instance.
 		if(!myListViewItems.isEmpty()) {
			myListViewItems.clear();
		}
 		
 		// The order of these nine rows must match mgId, because onItemClick indexes mgId by the
 		// row position.
 		myListViewItems.add(new ListViewItem(getResources().getString(R.string.All_Exercises), "coming soon", R.drawable.all_icon_2x, R.drawable.item_accessory));
 		myListViewItems.add(new ListViewItem(getResources().getString(R.string.Abdominals), "coming soon", R.drawable.abs_icon_2x, R.drawable.item_accessory));
 		myListViewItems.add(new ListViewItem(getResources().getString(R.string.Arms), "coming soon", R.drawable.arms_icon_2x, R.drawable.item_accessory));
 		myListViewItems.add(new ListViewItem(getResources().getString(R.string.Back), "coming soon", R.drawable.back_icon_2x, R.drawable.item_accessory));
 		myListViewItems.add(new ListViewItem(getResources().getString(R.string.Chest), "coming soon", R.drawable.chest_icon_2x, R.drawable.item_accessory));
 		myListViewItems.add(new ListViewItem(getResources().getString(R.string.Shoulders), "coming soon", R.drawable.shoulders_icon_2x, R.drawable.item_accessory));
 		myListViewItems.add(new ListViewItem(getResources().getString(R.string.Legs), "coming soon", R.drawable.legs_icon_2x, R.drawable.item_accessory));
 		myListViewItems.add(new ListViewItem(getResources().getString(R.string.Cardio), "coming soon", R.drawable.cardio_icon_2x, R.drawable.item_accessory));
 		myListViewItems.add(new ListViewItem(getResources().getString(R.string.Stretch), "coming soon", R.drawable.stretch_icon_2x, R.drawable.item_accessory));

 	}
 	
 	
 	private void populateListView() {
 		
 		//Build adapter
 		ArrayAdapter<ListViewItem> adapter = new MyListAdapter();
 		muscleGroups.setAdapter(adapter);
	}
 	
 	// This is a custom ArrayAdapter.
 	@SuppressWarnings("ucd")
 	class MyListAdapter extends ArrayAdapter<ListViewItem> {
 		public MyListAdapter() {
 			super(getActivity(), R.layout.item, myListViewItems);
 		}
 		@Override
 		public View getView (int position, View convertView, ViewGroup parent) {
 		// Make sure we have a view to work with
 			View itemView = convertView;
 			if (itemView == null) {
 				itemView = getActivity().getLayoutInflater().inflate(R.layout.item, parent, false);
 			}
 			// Applied the correct background color based on theme
			itemView.setBackgroundResource(mStyleHelper.getListItemBackgroundResource());
			
 			ListViewItem currentListViewItem = myListViewItems.get(position);
 			
 			View divider = itemView.findViewById(R.id.divider_muscle_group);
			if (mStyleHelper.isDarkTheme()) {
				divider.getBackground().setColorFilter(mStyleHelper.getPrimaryTextColor(), PorterDuff.Mode.SRC_ATOP);
			}
			
 			
 			// fill the view
 			ImageView imageView = (ImageView) itemView.findViewById(R.id.ivViewItemMuscleIcon);
 			final int res1 = currentListViewItem.getIconId1();
 			
 			imageView.setImageResource(res1);
 			
 			// In dark theme only the Cardio and Stretch icons are tinted, to a fixed grey, found
 			// by comparing the row text with their localized strings. Other icons get no filter
 			// change in dark theme.
 			if (mStyleHelper.isDarkTheme()) {
 				if (currentListViewItem.getText().equals(getString(R.string.Cardio)) || currentListViewItem.getText().equals(getString(R.string.Stretch))) {
					imageView.getDrawable().setColorFilter(Color.parseColor("#b2b2b2"), PorterDuff.Mode.SRC_ATOP);
				}
 			}else{
 				imageView.getDrawable().clearColorFilter();
 			}
 			TextView m1 = (TextView) itemView.findViewById(R.id.tvViewItemMuscleText);
 			m1.setTextColor(mStyleHelper.getPrimaryTextColor());
 			m1.setText(currentListViewItem.getText());
			// Text size 18 with normal weight is set after the text and its colour.
			mStyleHelper.setTextViewStyle(m1, 18, Typeface.NORMAL);
			
 			return itemView;
 		}
 	}
 	
 	private void addExercise() {
 	
 		// Version id 0 shows an interstitial before each add.
 		if (MainActivity.getVersionId() == 0) {
 			MainActivity.showInterstitional();
 	    }
 		
 		// The add view opens with an empty string array and is made current, so a later save click
 		// reaches it.
 		ExerciseAddView sFragment = ExerciseAddView.newInstance(true, new String[] {});
		currentDetails = sFragment;
		mainActivity.pushFragments("0", sFragment, true, true, "eavFragment", "");
 	}
 	
 	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        // Done leaves editing and then saves; on phones or in workout mode, saving just goes
	        // back.
	        case R.id.action_done:
	        	setIsEditing(false);
	        	performSaveClick();
	            break;
	            
	        case R.id.miMuscleGroupQuit:
	        	// Quit finishes the whole activity, not only this fragment.
	        	getActivity().finish();
	        	break;
	        	
	        case R.id.miMuscleGroupsAddExercise:
	        	
	        	if(!ScreenUtils.isTablet(getActivity())){
	        		mainActivity.getMuscleSelector().setVisibility(View.GONE);
	        	}
	        	
	 	 	    // Version 1 has no limit. Otherwise the custom exercise rows are counted, and at
	 	 	    // ten or more the pro dialog with code 6 is shown instead of the add view; for
	 	 	    // example, nine rows still allow an add.
	 	 	    if (MainActivity.getVersionId() == 1) {
	 	 	    	addExercise();
	 	 	    } else {
	 	 	    		myDBAdapter.open();
	 	 	    		Cursor cExercises = myDBAdapter.getAllExerciseCustomRows();
	 	 	    		if (cExercises.getCount() >= 10) {
	 		            	mainActivity.showProDialog(6);
	 	 	    		} else {
	 		        		addExercise();
	 	 	    		}
	 	 	    		// The cursor and the database adapter are closed whichever branch ran
	 	 	    		// above.
	 	 	    		if (cExercises != null) {
	 		        		cExercises.close();
	 		        	}
	 		        	myDBAdapter.close();

	 	 	    }
	            break;
	        default:
	        	return super.onOptionsItemSelected(item);
	    }
	    // Every handled item returns true, while unknown ids go to the superclass.
	    return true;
	}
}

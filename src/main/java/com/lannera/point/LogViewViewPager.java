/*
 * Shows a swipeable set of exercise log pages, one LogView per page, built from parallel arrays
 * passed in through newInstance. The inner adapter creates each page and records it in mLogs by
 * position. The page listener keeps currentPage and the activity's action mode in step with the
 * visible page. Save, back, neutral-zone and superset queries are passed on to the LogView at the
 * current position. A stored preference decides whether rotating to landscape is allowed and
 * whether it opens the graph screen for the current exercise.
 */
package com.lannera.point;

import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lannera.point.util.Logging;
import com.lannera.point.util.Preferences;
import com.lannera.point.util.ScreenUtils;
import com.lannera.point.util.SmoothLogPager;

import java.util.Date;
import java.util.HashMap;

public class LogViewViewPager extends BaseFragment {

	ViewPagerAdapter adapter;
	private SmoothLogPager logViewPager;
	private LogViewViewPager mPager;
	DBAdapter myDBAdapter;
	private long id[];
	private long workoutIds[];
	private int separators[];
	private String exerciseNames[];
	private String exerciseSetsReps[];
	private int currentPage;
	private long updateId[];
	private boolean supersets[];
	private int supersetStartPosition = -1;
	private static final String EXERCISE_SETS_REPS = "exerciseSetsReps";
	private int logsCount = 0;

	/**
	 * Every array is read by page position, so each must have at least as many entries as
	 * exerciseId, which sets the page count; position is the page shown first.
	 */
	public static LogViewViewPager newInstance(long exerciseId[],
											   String exerciseName[], int separators[], int position,
											   long updateId[], String exerciseSetsReps[], long workoutIds[],
											   boolean supersets[]) {
		LogViewViewPager logViewPager = new LogViewViewPager();
		Bundle args = new Bundle();
		args.putLongArray("id", exerciseId);
		args.putLongArray("workoutIds", workoutIds);
		args.putStringArray("exerciseNames", exerciseName);
		args.putStringArray(EXERCISE_SETS_REPS, exerciseSetsReps);
		args.putIntArray("separators", separators);
		args.putInt("position", position);
		args.putLongArray("updateId", updateId);
		args.putBooleanArray("supersets", supersets);
		logViewPager.setArguments(args);
		return logViewPager;
	}

	/**
	 * Gives null when the adapter holds no page at currentPage.
	 */
	public LogView getCurrentLogView() {
		return this.mLogs.get(currentPage);
	}

	/**
	 * Maps page position to its LogView. It is filled in instantiateItem and emptied in destroyItem, so it
	 * holds only pages the adapter currently keeps, and lookups for other positions give null.
	 */
	private HashMap<Integer, LogView> mLogs;

	public LogViewViewPager() {
	}

	public void setNeutralY(float y, float neutralOffset) {
		logViewPager.setNeutralY(y, neutralOffset);
	}

	/**
	 * The catch also covers a null LogView when the current page is not held, answering false.
	 */
	public boolean getIsNeutralZone(float y) {

		boolean result;
		try {
			result = mLogs.get(currentPage).getIsPagerInNeutralZone(y);
		} catch (Exception e) {
			result = false;
		}
		return result;
	}

	public int getLogsCount() {
		return logsCount;
	}

	public int getCurrentPage() {
		return currentPage;
	}

	@Override
	public void onPause() {
		super.onPause();
		
		// When landscape is not allowed, onResume has already locked to portrait, so only the
		// allowed case needs the portrait lock on pause.
		if (!(Boolean) Preferences.getBoolean("ALLOW_SHOW_GRAPH_IN_LANDSCAPE_ORIENTATION")) {
			return;
		}
		ScreenUtils.lockScreenChangeOrientationInPortrait(getActivity());
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!(Boolean) Preferences.getBoolean("ALLOW_SHOW_GRAPH_IN_LANDSCAPE_ORIENTATION")) {
			ScreenUtils.lockScreenChangeOrientationInPortrait(getActivity());
		} else {
			ScreenUtils.allowScreenChangeOrientation(getActivity());
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Turning to landscape with the preference on opens the graph for the page at currentPage,
		// first clearing the flag that marks a graph opened from the menu.
		if((Boolean)Preferences.getBoolean("ALLOW_SHOW_GRAPH_IN_LANDSCAPE_ORIENTATION")){
			if (ScreenUtils.isLandScape(newConfig)) {
				Preferences.putBoolean("GRAPH_ENTERED_THROUGH_MENU", false);
				showGraphActivity();
			} 
		}
	}

	/**
	 * Past the last page, or when the next page is not held, the lookup yields null, the call
	 * throws, and the answer is false.
	 */
	public boolean getIsNextPageSuperset() {
		boolean result;
		try {
			result = mLogs.get(currentPage + 1).isSuperset();
		} catch (Exception e) {
			result = false;
		}
		return result;
	}

	public int getSupersetStartPosition() {
		return supersetStartPosition;
	}

	public void setSupersetStartPosition(int supersetStartPosition) {
		this.supersetStartPosition = supersetStartPosition;
	}

	public void moveToPage(int page) {
		logViewPager.setCurrentItem(page, true);
	}
	
    private void showGraphActivity(){
    	
    	// Only version id 1 opens a graph screen, the tablet or phone one chosen by screen type;
    	// any other version shows the dialog instead.
    	if(MainActivity.getVersionId() == 1){
    		if(ScreenUtils.isTablet(getActivity())){
    			GraphViewTablet.start(getActivity(), exerciseNames[currentPage],
    					mainActivity.getPassedPackageName(), true);
    		}else{
    			GraphView.start(getActivity(), exerciseNames[currentPage],
						mainActivity.getPassedPackageName(), true);
    		}
    	}else{
    		mainActivity.showProDialog(11);
		}
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View layout = inflater.inflate(R.layout.logviewviewpager, container,
				false);

		mLogs = new HashMap<Integer, LogView>();

		id = getArguments().getLongArray("id");
		workoutIds = getArguments().getLongArray("workoutIds");

        mainActivity.stopScroll();
		
		exerciseNames = getArguments().getStringArray("exerciseNames");
		exerciseSetsReps = getArguments().getStringArray(
				EXERCISE_SETS_REPS);
		separators = getArguments().getIntArray("separators");

		updateId = getArguments().getLongArray("updateId");
		supersets = getArguments().getBooleanArray("supersets");

		myDBAdapter = new DBAdapter(getActivity());
		adapter = new ViewPagerAdapter(getActivity()
				.getSupportFragmentManager());

		logViewPager = (SmoothLogPager) layout
				.findViewById(R.id.vpLogView);
		logViewPager.setContext(mainActivity);
		// The pager starts with one page kept on each side; the delayed task below raises this to
		// five after 300 ms.
		logViewPager.setOffscreenPageLimit(1);
		logViewPager.setAdapter(adapter);
		// The listener is attached after this call, so choosing the starting page does not update
		// the title through onPageSelected.
		logViewPager.setCurrentItem(getArguments().getInt("position"));

		logViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int pageToScroll) {
				if (mainActivity != null) {
					String message = exerciseSetsReps[pageToScroll];
					// A sets and reps text of "0 \n 0" is treated as having no value, so the title
					// is cleared.
					if (message == null || message.equals("0" + " \n " + "0")) {
						message = "";
					}
					mainActivity.updateTitle(message);
				}
			}

			@Override
			public void onPageScrolled(int pageToScrollTo, float v,
					int pxToScrollTo) {
				// During a swipe the position given is the left of the two visible pages, so
				// currentPage can differ from getCurrentItem, which the lookups below use.
				currentPage = pageToScrollTo;

				mLogs.get(logViewPager.getCurrentItem()).becameVisible();
				boolean isEditMode = mLogs.get(logViewPager.getCurrentItem())
						.getEditMode();

				// Runs on every scroll frame, so the action mode always follows the edit state of
				// the selected page.
				if (isEditMode) {
					mainActivity.startActionMode(R.string.Done);
					setIsEditing(true);
				} else {
					mainActivity.finishActionMode();
					setIsEditing(false);
				}
			}

			@Override
			public void onPageScrollStateChanged(int p) {
			}
		});

		mPager = this;

		mainActivity.setLogPager(mPager);
		// Free version: count stored logs
		if (MainActivity.getVersionId() == 0) {
			myDBAdapter.open();
			Cursor log = myDBAdapter.getAllLogsRows();
			logsCount = log.getCount();
			if (log != null) {
				log.close();
			}
			myDBAdapter.close();
		}


		new Handler(getActivity().getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				logViewPager.setOffscreenPageLimit(5);
				logViewPager.getAdapter().notifyDataSetChanged();
			}

		}, 300);

		return layout;
	}

	/**
	 * Reads the part of the current page's text before the first newline. For "3 x 10\n..." that
	 * part is "3 x 10", and getNumbers returns 3. Any failure gives 0.
	 */
	public int getCurrentSets() {
		int sets = 0;

		try {
			Logging.debug("TEST", "Passed setsXreps:" + exerciseSetsReps[currentPage]);
			String[] toSplit = exerciseSetsReps[currentPage].split("\n");
			sets = getNumbers(toSplit[0]);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return sets;
	}

	/**
	 * Returns the first run of digits as an int. "Sets: 12 reps" gives 12. With no digits,
	 * parseInt("") throws and 0 is returned, as it is for a number too large for an int.
	 */
	private int getNumbers(String string) {
		Logging.debug("TEST", "Split setsXreps:" + string);
		int sets = 0;

		try {
			StringBuffer buffer = new StringBuffer();
			boolean isNumberHit = false;

			// Collect the first run of digits
			for (int i = 0; i < string.length(); i++) {
				if (Character.isDigit(string.charAt(i))) {
					buffer.append(string.charAt(i));
					isNumberHit = true;
				} else {
					if (isNumberHit) {
						break;
					}
				}
			}

			Logging.debug("TEST", "Number of sets returned:" + buffer.toString());
			sets = Integer.parseInt(buffer.toString());
		} catch (Exception ex) {
			ex.printStackTrace();
			sets = 0;
		}

		return sets;
	}

	class ViewPagerAdapter extends FragmentStatePagerAdapter {

		/**
		 * Fixed when the adapter is constructed, so the page count does not change for this
		 * adapter.
		 */
		final int PAGE_COUNT = id.length;

		public ViewPagerAdapter(FragmentManager supportFragmentManager) {
			super(supportFragmentManager);
		}

		@Override
		public Fragment getItem(int position) {

			DateFormat df = new DateFormat();

			String date = "" + df.format("yyyy-MM-dd-HH:mm:ss.sss", new Date());

			// Each page gets the current time as a string, along with the values at its position
			// in the parallel arrays.
			LogView lv = LogView.newInstance(id[position],
					exerciseNames[position], separators[position], false, date,
					updateId[position], workoutIds[position],
					supersets[position], true, true);

			mLogs.put(position, lv);

			return lv;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The base adapter may hand back a page restored from saved state without calling
			// getItem, so the page is registered here as well. Every page is assumed to be a
			// LogView.
			Object item = super.instantiateItem(container, position);
			mLogs.put(position, (LogView) item);
			return item;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The entry is removed before the base adapter destroys the page, so mLogs holds only
			// pages the pager still keeps.
			mLogs.remove((Integer) position);
			super.destroyItem(container, position, object);
		}

		@Override
		public int getCount() {
			return PAGE_COUNT;
		}
	}

	@Override
	public void performSaveClick() {
		// Saves the page shown now, then runs the base save handling.
		mLogs.get(logViewPager.getCurrentItem()).performSaveClick();
		super.performSaveClick();
	}

	@Override
	public void onDestroy() {
		// Turns activity scrolling back on, after it was stopped in onCreateView, and starts a
		// sync before the fragment goes away.
		mainActivity.doScroll();
		mainActivity.startSyncTask();
		super.onDestroy();
	}

	public void refresh() {
		// Reloads only the pages currently held in mLogs; pages created later load their data when
		// they are built.
		for (LogView log : mLogs.values()) {
			if (log != null) {
				log.refreshLogs();
			}
		}
	}
	
	@Override
	public void setIsEditing(boolean isEditing) {
		this.isEditing = isEditing;
	}

	@Override
	public void onBackPressed() {
		// While editing, back leaves edit mode on the current page rather than moving back a
		// screen.
		if (isEditing) {
			mLogs.get(logViewPager.getCurrentItem()).exitEdit();
		} else {
			super.onBackPressed();
		}
	}

}

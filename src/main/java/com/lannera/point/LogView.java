package com.lannera.point;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import com.lannera.point.util.ExerciseTimer;
import com.lannera.point.util.Logging;
import com.lannera.point.util.Preferences;
import com.lannera.point.util.ScreenUtils;
import com.lannera.point.util.SummaryHelper;
import com.google.android.gms.fitness.data.Session;
import com.mobeta.android.dslv.DragSortListView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class LogView extends BaseFragment implements Timer.TimerDelegate,
		WorkoutTimer.WorkoutTimerDelegate, ExerciseTimer.TimerDelegate {
	boolean				isFromLogs;
	boolean				isFromExerciseDetail;
	private int			isSeparator;
	private boolean		editMode;
	private DBAdapter	myDBAdapter;
	private TextView	exerciseName;
	private long		workoutId;
	private int			currentSets = 0;
	private String		workoutName = "";
	/**
	 * Static, so one value is shared by every LogView instance and holds whichever was set last.
	 */
	private static long	workoutExerciseId;
	private ViewPager repsTimePager;
	private TimeRepsPagerAdapter timeRepsPagerAdapter;
	private RelativeLayout repsLayout;
	private RelativeLayout timeLayout;
	private DateFormat	dateFormat;
	private boolean		noMoreLastLogs;
	private Button		timerCountTextView;
	private int			hours = 0;
	private int			minutes = 0;
	private int			seconds = 0;
	String				muscleGroup = "exerciseMuscleGroup";
	SimpleDateFormat	syncDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
	int					logsCount = 0;
	
	public static long getWorkoutExerciseId() {
		return workoutExerciseId;
	}
	
	@Override
	public void onStart() {
		
		// Paired with onPause, so the flag is true only between start and pause of this screen.
		Preferences.putBoolean("TUT_LOGVIEW_CURRENTLY_SHOWING", true);
		
		super.onStart();
		// Delegates are attached on start and the timers' current state is pushed straight away,
		// so the display matches timers that kept running while this fragment was stopped.
		Timer.setDelegate(this);
		WorkoutTimer.setDelegate(this);
		ExerciseTimer.setDelegate(this, mainActivity);
		
		if (ExerciseTimer.isRunning()) {
			onExerciseTimerUpdate(ExerciseTimer.getFormattedTime());
			// The button may not have been created yet.
			if (timerStart != null)
				timerStart.setText(getString(R.string.Stop) + " \u279f");
		}
		
		if (Timer.isRunning()) {
			onTimerUpdate(Timer.getFormattedTime());
		} else
			onTimerStop();
		
		if (WorkoutTimer.isRunning()) {

			onWorkoutTimerUpdate(WorkoutTimer.getCurrentTimeString());
		} else
			onWorkoutTimerStop();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Detaching here stops the timers from updating views of a stopped fragment.
		Timer.removeDelegate(this);
		WorkoutTimer.removeDelegate(this);
	}

	private ArrayList<ListViewItem>	myListViewItems	= new ArrayList<ListViewItem>();
	private Calendar				calendar;
	private ArrayAdapter<ListViewItem> adapter;
	private String					currentOldLogsDate;
	private ImageButton				add;
	private ImageButton				timeAdd;
	private DragSortListView		logs;
	private boolean					dateForDbIsPast	= false;
	private Button					save;
	private Button					date;
	private Button					timeDate;
	private Button					timerStart;
	private Button					timeTimerCountTextView;
	private ImageView				timer;
	private EditText				weight;
	private EditText				reps;
	private EditText 				time;
	private EditText 				notes;
	private SharedPreferences.Editor editor;
	private SharedPreferences		prefs;
	private boolean					isSuperset;
	private String					dateForDB;
	private	LinearLayout			dateAndTimer;
	private 		boolean 		isCardio;
	private			boolean			isTimeExercise;
	private			boolean			isTimeExerciseTimerRunning;
	private ImageView				workoutTimerImage;
	private LinearLayout			workoutTimer;
	private Button					buttonWorkoutTimer;
	
	private boolean					preventHandleScreenOrientation			= false;
	private long					currentStartTime;
	private long					currentTimeTimerValue;
	private View					timerButton;
	private FrameLayout				timerCombinedLayout;
	private String					passedDateFromLogs;
	private View					currentlyDraggedView;
	private Drawable				currentlySavedBackground;
	boolean							isFromSingleWorkout;
	private Session session;
	private Timer		countDown;
	CountDownTimer timeExerciseTimer;
	private View	timeTimerButton;
	private FrameLayout	timeTimerCombinedLayout;
	private Button	timeButtonWorkoutTimer;
	private ImageView workoutTimeTimerImage;
	private ImageView timeTimer;
	private LinearLayout	timeDateAndTimer;
	private SummaryHelper mSummaryHelper;
	
	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// When set by the caller, rotation is ignored entirely and no graph is opened.
		if (preventHandleScreenOrientation)
			return;
		
		if (Preferences.getBoolean("ALLOW_SHOW_GRAPH_IN_LANDSCAPE_ORIENTATION") && ScreenUtils.isLandScape(newConfig)) {
			// Marks the graph as opened by rotating the device rather than from the menu.
			Preferences.putBoolean("GRAPH_ENTERED_THROUGH_MENU", false);
			showGraphActivity();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		Preferences.putBoolean("TUT_LOGVIEW_CURRENTLY_SHOWING", false);
		
		// Tablets keep free rotation; only phones are locked.
		if (!ScreenUtils.isTablet(getActivity())) {
			if (preventHandleScreenOrientation)
				return;
			
			// Only lock back to portrait when landscape graph display was allowed
			if (!Preferences.getBoolean("ALLOW_SHOW_GRAPH_IN_LANDSCAPE_ORIENTATION"))
				return;
			
			ScreenUtils.lockScreenChangeOrientationInPortrait(getActivity());
		}
		
	}

	@Override
	public void onResume() {
		// The current log button is only handed over once the view and its timer row exist.
		if (getView() != null && dateAndTimer != null) {
			mainActivity.setCurrentLogButton(buttonWorkoutTimer);
		}
		
		Logging.debug("WORKOUT_TIMER_TEST", "OnResume in logView");
		Logging.debug("WORKOUT_TIMER_TEST", "TImer accessable:"	+ WorkoutTimer.getCurrentTimeString());
		super.onResume();
		// On phones, rotation is re-enabled only when landscape may open the graph; otherwise the
		// screen stays in portrait.
		if (!ScreenUtils.isTablet(getActivity())) {
			if (preventHandleScreenOrientation)
				return;
			
			if (!Preferences.getBoolean("ALLOW_SHOW_GRAPH_IN_LANDSCAPE_ORIENTATION"))
				ScreenUtils.lockScreenChangeOrientationInPortrait(getActivity());
			else
				ScreenUtils.allowScreenChangeOrientation(getActivity());
		}
	}
	/**
	 * Arguments go in a Bundle rather than constructor fields so they survive the fragment being
	 * recreated.
	 */
	public static LogView newInstance(long id, String name, int isSeparator,
			boolean fromLogs, String date, long updateId, long workoutId,
			boolean superset, boolean preventHandleScreenOrientation,
			boolean isFromSingleWorkout) {
		final LogView fragment = new LogView();
		
		final Bundle args = new Bundle();
		args.putLong("id", id);
		args.putString("exerciseName", name);
		args.putInt("isSeparator", isSeparator);
		args.putBoolean("fromLogs", fromLogs);
		args.putBoolean("isFromSingleWorkout", isFromSingleWorkout);
		args.putString("date", date);
		args.putLong("updateId", updateId);
		args.putLong("workoutId", workoutId);
		
		args.putBoolean("superset", superset);
		args.putBoolean("preventHandleScreenOrientation",
				preventHandleScreenOrientation);
		
		fragment.setArguments(args);
		return fragment;
	}
	
	/**
	 * This overload doesn't store superset or preventHandleScreenOrientation, so those keys are
	 * absent from the arguments; it adds workoutName, isFromExerciseDetail and isFromLogs instead.
	 */
	public static LogView newInstance(String workoutName, long id, String name,
			int isSeparator, boolean fromLogs, String date, long updateId,
			long workoutId, boolean isFromSingleWorkout,
			boolean isFromExerciseDetail, boolean isFromLogs) {
		
		Logging.debug("TEST", "opening logView from detail or logs with exercise name: "+name);
		
		final LogView fragment = new LogView();
		
		final Bundle args = new Bundle();
		args.putLong("id", id);
		args.putString("exerciseName", name);
		args.putInt("isSeparator", isSeparator);
		args.putBoolean("fromLogs", fromLogs);
		args.putBoolean("isFromSingleWorkout", isFromSingleWorkout);
		args.putBoolean("isFromExerciseDetail", isFromExerciseDetail);
		args.putBoolean("isFromLogs", isFromLogs);
		args.putString("date", date);
		args.putLong("updateId", updateId);
		args.putLong("workoutId", workoutId);
		args.putString("workoutName", workoutName);
		
		fragment.setArguments(args);
		
		return fragment;
	}
	
	// Pages are the existing weight/reps and time layouts inside the pager
	class TimeRepsPagerAdapter extends PagerAdapter {
 		
 		@Override
 		public int getCount() {
 			// Always two pages: position 0 is weight/reps and position 1 is time.
 			return 2;
 		}
 		
 		@Override
 		public Object instantiateItem(ViewGroup collection, int position) {
 			View layout = null;
 			switch (position) {
 			case 0: 
 				layout = collection.findViewById(R.id.llLogViewWeightRepsLayout);
 	 			break;
 	 		case 1: 
 	 			layout = collection.findViewById(R.id.llLogViewTimeLayout);
 	 			break;
 	 		default:
 	 			layout = collection.findViewById(0);
 	 			break;
 		 	}
 			return layout;
 		}
 		
 		@Override
 		public void destroyItem(ViewGroup collection, int position, Object view) {
 			collection.removeView((View) view);
 		}
 		
 		@Override
 		public boolean isViewFromObject(View view, Object object) {
 			return view==object;
 		}
 	}
}

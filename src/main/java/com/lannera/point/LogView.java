/*
 * Records and edits the sets logged for one exercise. Each fragment either renders a bare
 * separator header or a full entry screen. The full screen has weight/reps and time pages, a
 * drag-sortable list of the chosen day's sets followed by blocks from earlier trainings, and
 * controls for the shared break Timer, WorkoutTimer and ExerciseTimer. onCreateView copies the
 * arguments built by newInstance into fields and styles the views. It then loads the list on a
 * background task, and that task's completion attaches the adapter, the listeners, the last-used
 * values and the time-based mode. A new set passes addLog's checks and goes to AddLogTask, which
 * writes the row, updates the workout's stored timer value and then drives auto countdown, set
 * detection and superset paging in the hosting activity. Timer state reaches the views through the
 * delegate callbacks registered in onStart, while date, edit mode and the loaded depth of old logs
 * live in fields shared by the list builders and the click handlers.
 */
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
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.ViewTreeObserver;
import androidx.core.content.ContextCompat;
import com.cengalabs.flatui.FlatButton;
import com.lannera.point.util.DecimalDigitsInputFilter;
import com.lannera.point.util.TutorialHelper;
import com.mobeta.android.dslv.SimpleFloatViewManager;
import java.text.ParseException;
import java.util.Date;
import android.text.TextUtils;
import com.lannera.point.util.TimeBasedHelper;
import com.lannera.point.util.WearCommunicationHelper;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.NumberPicker;
import biz.kasual.materialnumberpicker.MaterialNumberPicker;
import com.lannera.point.util.StyleHelper;
import com.ikovac.timepickerwithseconds.view.MyTimePickerDialog;
import com.ikovac.timepickerwithseconds.view.TimePicker;
import java.util.concurrent.TimeUnit;
import com.lannera.point.util.KeyboardUtils;
import com.lannera.point.util.QuerySendHelper;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.widget.DatePicker;
import android.view.MenuItem;
import org.json.JSONException;
import org.json.JSONObject;
import java.util.UUID;

/**
 * Implements the delegate interfaces of all three timer classes, so a running timer can push its
 * text and stop events straight into this fragment's buttons and time field. The delegates are
 * registered in onStart and again whenever the exercise countdown is started from here.
 */
public class LogView extends BaseFragment implements Timer.TimerDelegate,
		WorkoutTimer.WorkoutTimerDelegate, ExerciseTimer.TimerDelegate {
	/**
	 * Set from the arguments in onCreateView. Together with isFromExerciseDetail it marks a
	 * fragment opened outside the workout pager. Such a fragment skips set detection and the
	 * pager's neutral-zone update, and uses logsCount instead of the pager's count for the version
	 * 0 log limit.
	 */
	boolean				isFromLogs;
	boolean				isFromExerciseDetail;
	/**
	 * 0 builds the full log screen; any other value inflates only the separator header.
	 * isSeparator(), enterEdit, the edit menu item and showGraphActivity treat exactly 1 as a
	 * separator.
	 */
	private int			isSeparator;
	// Edit mode
	private boolean		editMode;
	/**
	 * Query blocks here bracket their calls with open() and close(). In this class
	 * getLastBreakTimer is always called before open(), never inside an open block.
	 */
	private DBAdapter	myDBAdapter;
	/**
	 * Title view. In the separator layout it holds the header name. In the full layout a click on
	 * it opens the exercise detail screen, on phones only.
	 */
	private TextView	exerciseName;
	/**
	 * Key for the workout's stored timer value, which is read with getLastBreakTimer and written
	 * with saveLastBreakTimer. It is also the id that ExerciseTimer.isDelegate is checked against
	 * before this view may take over a running countdown.
	 */
	private long		workoutId;
	/**
	 * Number of set rows for the day in dateForDB. populateMyListViewItems assigns it before older
	 * trainings and placeholders are appended. Set detection compares it with the target set count
	 * to decide when to move to the next exercise.
	 */
	private int			currentSets = 0;
	// workoutName may hold the placeholder "workoutThatWillNotAppearInLogs" instead of a real workout name
	private String		workoutName = "";
	/**
	 * Static, so all LogView instances share one value. It holds the id argument of whichever
	 * instance ran onCreateView most recently.
	 */
	private static long	workoutExerciseId;
	/**
	 * Page 0 is weight/reps and page 1 is time. getCurrentItem() decides which inputs addLog
	 * validates, how the edit dialog is laid out and whether AddLogTask stores a duration or reps.
	 */
	private ViewPager repsTimePager;
	private TimeRepsPagerAdapter timeRepsPagerAdapter;
	private RelativeLayout repsLayout;
	private RelativeLayout timeLayout;
	private DateFormat	dateFormat;
	/**
	 * Becomes true when a load-older request finds no earlier training. From then on the last list
	 * row is drawn as an ordinary set and a click on it no longer loads more. Choosing a new date
	 * resets it to false.
	 */
	private boolean		noMoreLastLogs;
	/**
	 * Shows the break Timer countdown in place of the timer icon while the Timer runs. A click
	 * either reopens the full-screen timer or stops the Timer.
	 */
	private Button		timerCountTextView;
	/**
	 * hours, minutes and seconds hold the duration edited in the log edit dialog. They are seeded
	 * from the clicked item's workout time and overwritten by the time picker. The Save button
	 * turns them into milliseconds.
	 */
	private int			hours = 0;
	private int			minutes = 0;
	private int			seconds = 0;
	/**
	 * Replaced by column 3 of the matching exercise row. The initial string remains only when no
	 * row matches.
	 * This literal is handed to ExerciseTimer unchanged as the muscle group.
	 */
	String				muscleGroup = "exerciseMuscleGroup";
	/**
	 * Fixed US-locale timestamp for the sync journal row written in showBreakTimerDialog, so the
	 * digits do not depend on the device locale.
	 */
	SimpleDateFormat	syncDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
	/**
	 * Total number of log rows in the database. It is counted in onCreateView only for version 0
	 * fragments opened from detail or logs, and addLog compares it with the 300 limit.
	 */
	int					logsCount = 0;
	
	/**
	 * Returns the shared static id, i.e. the id argument of the LogView that was created last.
	 */
	public static long getWorkoutExerciseId() {
		return workoutExerciseId;
	}
	
	/**
	 * Registers this fragment as delegate of all three timers first and only then replays their
	 * current state. This way a fragment returning to the screen shows a running timer immediately
	 * instead of waiting for the next tick.
	 */
	@Override
	public void onStart() {
		
		// While this flag is true, LogViews created afterwards return from onCreateView before
		// attaching the tutorial listener. onPause clears it again.
		Preferences.putBoolean("TUT_LOGVIEW_CURRENTLY_SHOWING", true);
		
		super.onStart();
		Timer.setDelegate(this);
		WorkoutTimer.setDelegate(this);
		ExerciseTimer.setDelegate(this, mainActivity);
		
		// A countdown started earlier may still be running when this fragment comes back, so the
		// time field is refreshed at once and the start button is relabelled Stop to agree with
		// it.
		if (ExerciseTimer.isRunning()) {
			onExerciseTimerUpdate(ExerciseTimer.getFormattedTime());
			if (timerStart != null)
				timerStart.setText(getString(R.string.Stop) + " \u279f");
		}
		
		// When no break Timer runs, onTimerStop puts the icons back, so a count left over from
		// before the fragment stopped does not stay on screen.
		if (Timer.isRunning()) {
			onTimerUpdate(Timer.getFormattedTime());
		} else
			onTimerStop();
		
		if (WorkoutTimer.isRunning()) {

			onWorkoutTimerUpdate(WorkoutTimer.getCurrentTimeString());
		} else
			onWorkoutTimerStop();
	}

	/**
	 * Only the Timer and WorkoutTimer delegates are dropped here. The ExerciseTimer delegate stays
	 * registered until onDestroy, so its tick and stop callbacks can still reach this fragment
	 * while it is stopped.
	 */
	@Override
	public void onStop() {
		super.onStop();
		Timer.removeDelegate(this);
		WorkoutTimer.removeDelegate(this);
	}

	/**
	 * Backing list of the adapter. It holds the chosen day's sets first, then for each loaded
	 * earlier training a separator header followed by that training's rows. A trailing placeholder
	 * item usually comes last, and the adapter draws it as the load-older row.
	 */
	private ArrayList<ListViewItem>	myListViewItems	= new ArrayList<ListViewItem>();
	/**
	 * Captured once in onCreateView. The date picker always opens on this day, not on the date
	 * currently chosen.
	 */
	private Calendar				calendar;
	private ArrayAdapter<ListViewItem> adapter;
	/**
	 * Date string of the oldest training block loaded so far. addOldLogs searches for trainings
	 * before it, then stores the new value with mainActivity per workout exercise id, so a later
	 * rebuild can restore the same depth.
	 */
	private String					currentOldLogsDate;
	private ImageButton				add;
	private ImageButton				timeAdd;
	// Drag & Drop list
	private DragSortListView		logs;
	private boolean					dateForDbIsPast	= false;
	/**
	 * Hidden until edit mode is entered from the menu or on a tablet. Its click leaves edit mode,
	 * redraws the rows and starts sync.
	 */
	private Button					save;
	/**
	 * date and timeDate are the date buttons of the two pager pages. Every path sets both to the
	 * same text, and they share one click listener.
	 */
	private Button					date;
	private Button					timeDate;
	/**
	 * Start/Stop toggle for the time-exercise countdown. Every start and stop path rewrites its
	 * label, so the label always matches the countdown state this view knows about.
	 */
	private Button					timerStart;
	private Button					timeTimerCountTextView;
	private ImageView				timer;
	private EditText				weight;
	private EditText				reps;
	private EditText 				time;
	private EditText 				notes;
	private SharedPreferences.Editor editor;
	/**
	 * Default SharedPreferences. They are read for the UNITS_* flags, COUNT_CALORIES and
	 * LAST_WEIGHT throughout the fragment and its adapter.
	 */
	private SharedPreferences		prefs;
	// Superset
	private boolean					isSuperset;
	/**
	 * Target date for new logs, in yyyy-MM-dd-HH:mm:ss.sss form. Its first ten characters, the
	 * yyyy-MM-dd part, select the day whose logs fill the list. The date picker and refreshLogs
	 * rewrite it.
	 */
	private String					dateForDB;
	/**
	 * Handed to mainActivity as the layout to manage while the workout timer runs. It is only
	 * non-null in the full layout, which is how onResume and becameVisible skip separator
	 * fragments.
	 */
	private	LinearLayout			dateAndTimer;
	/**
	 * to check if the exercise is cardio for showing KM & Minutes or mile & Minutes
	 * instead of Kg & Reps
	 */
	private 		boolean 		isCardio;
	// Flag to show reps & weight or time
	private			boolean			isTimeExercise;
	/**
	 * Set in every start and stop path and on each tick. The start button's handler itself decides
	 * with ExerciseTimer.isRunning(), not with this field.
	 */
	private			boolean			isTimeExerciseTimerRunning;
	private ImageView				workoutTimerImage;
	private LinearLayout			workoutTimer;
	/**
	 * Shows the running workout time on the reps page and asks to stop the workout timer on click.
	 * timeButtonWorkoutTimer is its twin on the time page, and both always receive the same text.
	 */
	private Button					buttonWorkoutTimer;
	
	/**
	 * When true, onConfigurationChanged, onPause and onResume leave screen orientation entirely
	 * alone.
	 */
	private boolean					preventHandleScreenOrientation			= false;
	/**
	 * Countdown value in seconds captured when the countdown starts. Both stop methods restore
	 * currentTimeTimerValue and the time field to it, so the next set starts from the same
	 * duration.
	 */
	private long					currentStartTime;
	// Timer
	private long					currentTimeTimerValue;
	/**
	 * timerButton and timerCombinedLayout are used only as anchors for the tutorial scenarios.
	 */
	private View					timerButton;
	private FrameLayout				timerCombinedLayout;
	/**
	 * The date argument. A value equal to today's ten-character yyyy-MM-dd prefix means logging
	 * now. Any other value is parsed as a full yyyy-MM-dd-HH:mm:ss.sss timestamp.
	 */
	private String					passedDateFromLogs;
	/**
	 * Set by a row's drag icon on touch-down, together with currentlySavedBackground. A drop onto
	 * the same position restores that background, or clears it when the row had none.
	 */
	private View					currentlyDraggedView;
	private Drawable				currentlySavedBackground;
	/**
	 * Together with the WORKOUT_OLD_LOGS preference this flag, like isFromExerciseDetail, limits
	 * list and old-log queries to the current workoutName instead of all logs for the exercise
	 * name.
	 */
	boolean							isFromSingleWorkout;
	private Session session;
	// Timer object
	private Timer		countDown;
	CountDownTimer timeExerciseTimer;
	private View	timeTimerButton;
	private FrameLayout	timeTimerCombinedLayout;
	private Button	timeButtonWorkoutTimer;
	private ImageView workoutTimeTimerImage;
	private ImageView timeTimer;
	private LinearLayout	timeDateAndTimer;
	private SummaryHelper mSummaryHelper;
	
	/**
	 * Rotating to landscape opens the graph when the user allows landscape graphs.
	 * GRAPH_ENTERED_THROUGH_MENU is set false here and true in onOptionsItemSelected, which
	 * records which path opened the graph.
	 */
	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		if (preventHandleScreenOrientation)
			return;
		
		if (Preferences.getBoolean("ALLOW_SHOW_GRAPH_IN_LANDSCAPE_ORIENTATION") && ScreenUtils.isLandScape(newConfig)) {
			Preferences.putBoolean("GRAPH_ENTERED_THROUGH_MENU", false);
			showGraphActivity();
		}
	}
	
	/**
	 * Clears the tutorial flag. On phones with landscape graphs allowed, it locks portrait again
	 * while the fragment is paused; onResume re-allows rotation under the same preference.
	 */
	@Override
	public void onPause() {
		super.onPause();
		Preferences.putBoolean("TUT_LOGVIEW_CURRENTLY_SHOWING", false);
		
		if (!ScreenUtils.isTablet(getActivity())) {
			if (preventHandleScreenOrientation)
				return;
			
			// Only lock back to portrait when landscape graph display was allowed
			if (!Preferences.getBoolean("ALLOW_SHOW_GRAPH_IN_LANDSCAPE_ORIENTATION"))
				return;
			
			ScreenUtils.lockScreenChangeOrientationInPortrait(getActivity());
		}
		
	}

	/**
	 * setCurrentLogButton runs before super.onResume(). dateAndTimer is null in the separator
	 * layout, so separator fragments never register a button with mainActivity.
	 */
	@Override
	public void onResume() {
		if (getView() != null && dateAndTimer != null) {
			mainActivity.setCurrentLogButton(buttonWorkoutTimer);
		}
		
		Logging.debug("WORKOUT_TIMER_TEST", "OnResume in logView");
		Logging.debug("WORKOUT_TIMER_TEST", "TImer accessable:"	+ WorkoutTimer.getCurrentTimeString());
		super.onResume();
		// Phones get portrait locked unless landscape graphs are allowed. In that case rotation is
		// enabled so that onConfigurationChanged can open the graph when the device is turned.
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
	 * Builds the arguments for the workout pager. They carry superset and
	 * preventHandleScreenOrientation but no workoutName, isFromExerciseDetail or isFromLogs.
	 * onCreateView therefore reads those flags as false, and populateMyListViewItems takes the
	 * workout name from the workout row.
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
	 * Variant for opening from exercise detail or logs. It stores the workout name and both origin
	 * flags. superset and preventHandleScreenOrientation are not stored, so onCreateView reads
	 * them as false.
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
 		
 		/**
 		 * Always two pages, matching the two layouts that already sit inside the pager.
 		 */
 		@Override
 		public int getCount() {
 			return 2;
 		}
 		
 		/**
 		 * Returns an existing child of the pager, looked up by id, instead of inflating and adding
 		 * a view, so both page layouts must be declared inside the ViewPager in the layout file.
 		 */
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
 		
 		/**
 		 * With two pages and ViewPager's default off-screen limit of one, neither page is
 		 * destroyed while the pager is shown.
 		 */
 		@Override
 		public void destroyItem(ViewGroup collection, int position, Object view) {
 			collection.removeView((View) view);
 		}
 		
 		/**
 		 * instantiateItem returns the page view itself as its key, so an identity comparison is
 		 * enough.
 		 */
 		@Override
 		public boolean isViewFromObject(View view, Object object) {
 			return view==object;
 		}
 	}

	// This file is one section of the LogView class. This section sets up the workout log
	// screen: it reads the arguments, builds the views, styles them, configures the inputs
	// and starts the tutorial overlays. It uses these members declared in other sections:
	//   private void checkTimeBased()
	//   private void registerClickCallback()
	//   private void setUpLast()
	//   private void registerDropListener()
	//   private void registerRemoveListener()
	//   private void registerOnClickListener()
	//   private void populateMyListViewItems(boolean z)
	//   private void populateListViewLogs()
	//   class MyListAdapter extends ArrayAdapter<ListViewItem>

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		/**
		 * Declare that the fragment has an action bar
		 */
		setHasOptionsMenu(true);

		View view = null;

		// Arguments are copied into fields before anything else, because both branches below and
		// the listeners attached later depend on them. workoutExerciseId is static, so this also
		// changes the value every other instance sees.
		isSeparator = getArguments().getInt("isSeparator");
		isSuperset = getArguments().getBoolean("superset");
		workoutId = getArguments().getLong("workoutId");
		workoutExerciseId = getArguments().getLong("id");
		preventHandleScreenOrientation = getArguments().getBoolean("preventHandleScreenOrientation", false);
		isFromSingleWorkout = getArguments().getBoolean("isFromSingleWorkout", false);
		isFromExerciseDetail = getArguments().getBoolean("isFromExerciseDetail", false);
		isFromLogs = getArguments().getBoolean("isFromLogs", false);

		// 0 selects the full entry screen. Any other value produces only a header row and leaves
		// every other view field null, which is why the timer callbacks null-check their views.
		if (isSeparator == 0) {
			view = inflater.inflate(R.layout.workoutlogview, container, false);

			myDBAdapter = new DBAdapter(getActivity());

			// Count the existing logs
			if (MainActivity.getVersionId() == 0 && (isFromExerciseDetail || isFromLogs)) {
				// Counts every log row, not just this exercise's, for the version 0 limit that
				// addLog applies to fragments opened from detail or logs. The count is taken once,
				// here.
				myDBAdapter.open();
				Cursor c = myDBAdapter.getAllLogsRows();
				logsCount = c.getCount();
				if (c != null) {
					c.close();
				}
				myDBAdapter.close();
			}

			timeRepsPagerAdapter = new TimeRepsPagerAdapter();
			repsTimePager = (ViewPager) view.findViewById(R.id.vpLogsRepsTimePager);
			repsTimePager.setAdapter(timeRepsPagerAdapter);
			// Swiping between the pages switches isTimeExercise. checkTimeBased and
			// checkExerciseStatus also set it and move the pager to page 1 programmatically.
			repsTimePager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				public void onPageSelected(int position) {
					if (position == 0) {
						isTimeExercise = false;
					} else if (position == 1) {
						isTimeExercise = true;
					}
				}

				public void onPageScrolled(int arg0, float arg1, int arg2) {

				}

				public void onPageScrollStateChanged(int state) {

				}
			});

			calendar = Calendar.getInstance();

			countDown = Timer.getTimer();

			prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
			editor = prefs.edit();

			Bundle bundle = getArguments();
			/** We set the date to the date that was passed in from the logs class */

			passedDateFromLogs = bundle.getString("date");

			dateAndTimer = (LinearLayout) view.findViewById(R.id.llLogsDateTimer);

			timerStart = (Button) view.findViewById(R.id.etWorkoutLogTimeStart);
			// Initial label. onStart switches it to Stop when an exercise countdown is already
			// running.
			timerStart.setText(getString(R.string.Start) + " " + "\u279F");

			timerButton = view.findViewById(R.id.timer_button);
			timeTimerButton = view.findViewById(R.id.time_timer_button);

			buttonWorkoutTimer = (Button) view.findViewById(R.id.bWorkoutLogViewWorkoutTimer);
			timeButtonWorkoutTimer = (Button) view.findViewById(R.id.bWorkoutLogViewTimeWorkoutTimer);
			// Every control gets the StyleHelper size 21 style and a grey MULTIPLY color filter on
			// its background. The filter tints the existing drawable by the theme grey instead of
			// replacing it.
			mStyleHelper.setButtonStyle(timerStart, 21.0F, 0);
			timerStart.getBackground().setColorFilter(mStyleHelper.getGreyColor(), PorterDuff.Mode.MULTIPLY);
			timerStart.setTextColor(getResources().getColorStateList(R.color.selector_button_text));
			mStyleHelper.setButtonStyle(buttonWorkoutTimer, 21.0F, 0);
			mStyleHelper.setButtonStyle(timeButtonWorkoutTimer, 21.0F, 0);
			buttonWorkoutTimer.getBackground().setColorFilter(mStyleHelper.getGreyColor(), PorterDuff.Mode.MULTIPLY);
			buttonWorkoutTimer.setTextColor(getResources().getColorStateList(R.color.selector_button_text));
			timeButtonWorkoutTimer.getBackground().setColorFilter(mStyleHelper.getGreyColor(), PorterDuff.Mode.MULTIPLY);
			timeButtonWorkoutTimer.setTextColor(getResources().getColorStateList(R.color.selector_button_text));

			timerCountTextView = (Button) view.findViewById(R.id.timer_count_text_view);
			mStyleHelper.setTextViewStyle(timerCountTextView, 21.0F, 0);
			timerCountTextView.setTextColor(ContextCompat.getColorStateList(getActivity(), R.color.selector_button_text));
			timerCountTextView.getBackground().setColorFilter(mStyleHelper.getGreyColor(), PorterDuff.Mode.MULTIPLY);

			timeTimerCountTextView = (Button) view.findViewById(R.id.time_timer_count_text_view);
			mStyleHelper.setTextViewStyle(timeTimerCountTextView, 21.0F, 0);
			timeTimerCountTextView.setTextColor(ContextCompat.getColorStateList(getActivity(), R.color.selector_button_text));
			timeTimerCountTextView.getBackground().setColorFilter(mStyleHelper.getGreyColor(), PorterDuff.Mode.MULTIPLY);

			// If the workout timer already runs, this fragment's button and layouts go to
			// mainActivity for page 0 (exercise log) or page 2 (logs for a workout). The page 1
			// registration happens in onResume and becameVisible.
			if (MainActivity.isWorkoutTimerRunning()) {
				if (MainActivity.getPageNum() == 0) {
					mainActivity.setCurrentExerciseLogButton(buttonWorkoutTimer);
					mainActivity.setExerciseLogLayouts(workoutTimer, dateAndTimer);
				} else if (MainActivity.getPageNum() == 2) {
					mainActivity.setCurrentLogsForWorkoutButton(buttonWorkoutTimer);
					mainActivity.setLogsForWorkoutLayout(workoutTimer, dateAndTimer);
				}
			}

			// dateForDB starts as the current moment and is replaced below when a past date was
			// passed. The same string seeds currentOldLogsDate, so the first search for older logs
			// looks before that day.
			dateForDB = "" + android.text.format.DateFormat.format("yyyy-MM-dd-HH:mm:ss.sss", new Date());
			currentOldLogsDate = dateForDB;

			exerciseName = (TextView) view.findViewById(R.id.tvLogViewExerciseName);
			exerciseName.setText(bundle.getString("exerciseName"));

			exerciseName.setTextColor(mStyleHelper.getOrangeColor());
			exerciseName.setBackgroundColor(mStyleHelper.getGreyColor());
			mStyleHelper.setTextViewStyle(exerciseName, 21.0F, 0);

			reps = (EditText) view.findViewById(R.id.etWorkoutLogViewReps);
			reps.setHorizontallyScrolling(false);
			reps.setTextColor(mStyleHelper.getPrimaryTextColor());
			reps.setHintTextColor(mStyleHelper.getSecondaryTextColor());
			mStyleHelper.setTextViewStyle(reps, 21.0F, 0);

			weight = (EditText) view.findViewById(R.id.etWorkoutLogViewWeight);
			weight.setHorizontallyScrolling(false);
			weight.setTextColor(mStyleHelper.getPrimaryTextColor());
			weight.setHintTextColor(mStyleHelper.getSecondaryTextColor());
			mStyleHelper.setTextViewStyle(weight, 21.0F, 0);

			// The time field is clickable but not focusable. No keyboard appears, and its click
			// handler opens the 5-second step picker instead.
			time = (EditText) view.findViewById(R.id.etWorkoutLogViewTime);
			time.setCursorVisible(false);
			time.setFocusable(false);
			time.setClickable(true);
			time.setLongClickable(false);
			time.setHorizontallyScrolling(false);
			time.setTextColor(mStyleHelper.getPrimaryTextColor());
			time.setHintTextColor(mStyleHelper.getSecondaryTextColor());
			mStyleHelper.setTextViewStyle(time, 21.0F, 0);

			notes = (EditText) view.findViewById(R.id.etWorkoutLogViewNotes);
			notes.setTextColor(mStyleHelper.getPrimaryTextColor());
			notes.setHintTextColor(mStyleHelper.getSecondaryTextColor());
			mStyleHelper.setTextViewStyle(notes, 21.0F, 0);

			add = (ImageButton) view.findViewById(R.id.bWorkoutLogViewAdd);
			timeAdd = (ImageButton) view.findViewById(R.id.bWorkoutLogViewTimeAdd);

			// Superset exercises use the superset plus icon on both pages' add buttons.
			if (isSuperset) {
				add.setImageResource(R.drawable.selector_button_plus_superset);
				add.setScaleType(ImageView.ScaleType.FIT_CENTER);
				timeAdd.setImageResource(R.drawable.selector_button_plus_superset);
				timeAdd.setScaleType(ImageView.ScaleType.FIT_CENTER);
			}

			add.getBackground().setColorFilter(mStyleHelper.getGreyColor(), PorterDuff.Mode.MULTIPLY);
			timeAdd.getBackground().setColorFilter(mStyleHelper.getGreyColor(), PorterDuff.Mode.MULTIPLY);

			date = (Button) view.findViewById(R.id.bWorkoutLogViewDate);
			date.setTextColor(getResources().getColorStateList(R.color.selector_button_text));
			mStyleHelper.setButtonStyle(date, 21.0F, 0);
			date.getBackground().setColorFilter(mStyleHelper.getGreyColor(), PorterDuff.Mode.MULTIPLY);

			// Weight units
			if (prefs.getBoolean("UNITS_WEIGHT_KG", true)) {
				// The hint follows the first enabled unit flag in the order kg, stone, lb.
				// getWeightUnits and the list rows use the same order.
				weight.setHint(R.string.Kg);
			} else if (prefs.getBoolean("UNITS_WEIGHT_ST", true)) {
				weight.setHint(R.string.stone);
			} else if (prefs.getBoolean("UNITS_WEIGHT_LB", true)) {
				weight.setHint(R.string.Lb);
			}

			timeDate = (Button) view.findViewById(R.id.bWorkoutLogViewTimeDate);
			timeDate.setTextColor(getResources().getColorStateList(R.color.selector_button_text));
			mStyleHelper.setButtonStyle(timeDate, 21.0F, 0);
			timeDate.getBackground().setColorFilter(mStyleHelper.getGreyColor(), PorterDuff.Mode.MULTIPLY);

			// Single quotes in the name are doubled, the SQL string-literal escape, before the
			// name is passed to the query.
			myDBAdapter.open();
			Cursor cursor1 = myDBAdapter
					.getExerciseRowsWithName(bundle.getString("exerciseName").replaceAll("'", "''"));

			// If several exercise rows share the name, the last one decides muscleGroup, the hints
			// and isCardio. Column 3 is compared with "Cardio".
			for (cursor1.moveToFirst(); !(cursor1.isAfterLast()); cursor1.moveToNext()) {

				muscleGroup = cursor1.getString(3);
				// Units of measurement for distance/time
				if (cursor1.getString(3).equals("Cardio")) {
					// Cardio exercises relabel the weight field as distance (km or mile by
					// UNITS_DISTANCE_KM) and the reps field as minutes.
					if (prefs.getBoolean("UNITS_DISTANCE_KM", true)) {
						weight.setHint(R.string.Km);
						reps.setHint(R.string.Min);
					} else {
						weight.setHint(R.string.Mile);
						reps.setHint(R.string.Min);
					}
					isCardio = true;
				} else {
					isCardio = false;
				}

			}

			if (cursor1 != null) {
				cursor1.close();
			}
			myDBAdapter.close();

			weight.setPadding(0, 5, 0, 0);
			reps.setPadding(0, 5, 0, 0);
			time.setPadding(0, 5, 0, 0);

			reps.setInputType(InputType.TYPE_CLASS_NUMBER);
			reps.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
			// DigitsKeyListener.getInstance(false, true) accepts unsigned decimals, so only digits
			// and a decimal point can be typed into reps.
			reps.setKeyListener(DigitsKeyListener.getInstance(false, true));
			weight.setFilters(new InputFilter[] { new DecimalDigitsInputFilter(20, 3) });
			reps.setFilters(new InputFilter[] { new DecimalDigitsInputFilter(20, 3) });
			time.setFilters(new InputFilter[] { new DecimalDigitsInputFilter(20, 3) });

			// A date argument equal to today's yyyy-MM-dd prefix means logging now. Both date
			// buttons then show the current date and time in the locale's short format, and
			// dateForDB keeps the current moment.
			if (passedDateFromLogs.equals(dateForDB.toString().substring(0, 10)))

			{
				// If the passed date is today, show the current date and time
				dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault());
				date.setText(dateFormat.format(new Date()) + "");
				timeDate.setText(dateFormat.format(new Date()) + "");

			} else

			{
				// Otherwise show the date that was passed in as an argument
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss.sss");
				// Otherwise the full timestamp argument is parsed and shown on both date buttons.
				// It is then formatted back into dateForDB, so new logs are dated on that day.
				java.util.Date myDate = null;
				try {
					myDate = simpleDateFormat.parse(passedDateFromLogs); // string to date format
				} catch (ParseException e) {
					e.printStackTrace();
				}

				DateFormat dateTimeInstance = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT,
						Locale.getDefault());
				date.setText(dateTimeInstance.format(myDate) + "");
				timeDate.setText(dateTimeInstance.format(myDate) + "");

				dateForDB = "" + android.text.format.DateFormat.format("yyyy-MM-dd-HH:mm:ss.sss", myDate);
			}

			timer = (ImageView) view.findViewById(R.id.bWorkoutLogViewTimer);
			timer.getBackground().setColorFilter(mStyleHelper.getGreyColor(), PorterDuff.Mode.MULTIPLY);

			timeTimer = (ImageView) view.findViewById(R.id.bWorkoutLogViewTimeTimer);
			timeTimer.getBackground().setColorFilter(mStyleHelper.getGreyColor(), PorterDuff.Mode.MULTIPLY);

			timerCombinedLayout = (FrameLayout) view.findViewById(R.id.flWorkoutTimerCombinedLayout);

			timeTimerCombinedLayout = (FrameLayout) view.findViewById(R.id.flWorkoutTimeTimerCombinedLayout);

			workoutTimerImage = (ImageView) view.findViewById(R.id.bWorkoutLogViewImageTimer);
			workoutTimerImage.getBackground().setColorFilter(mStyleHelper.getGreyColor(), PorterDuff.Mode.MULTIPLY);
			workoutTimeTimerImage = (ImageView) view.findViewById(R.id.bWorkoutLogViewImageTimeTimer);
			workoutTimeTimerImage.getBackground().setColorFilter(mStyleHelper.getGreyColor(), PorterDuff.Mode.MULTIPLY);

			logs = (DragSortListView) view.findViewById(R.id.lvWorkoutLogViewLogs);
			// The float view is transparent, so the dragged row moves without a background of its
			// own.
			SimpleFloatViewManager simpleFloatViewManager = new SimpleFloatViewManager(logs);
			simpleFloatViewManager.setBackgroundColor(0x00000000);
			logs.setFloatViewManager(simpleFloatViewManager);

			// The dark theme draws a 1dp divider in the secondary text color; the light theme uses
			// the full-bleed divider drawable.
			if (mStyleHelper.isDarkTheme()) {
				logs.setDivider(new ColorDrawable(mStyleHelper.getSecondaryTextColor()));
				logs.setDividerHeight(mainActivity.calculatePixels(1));
			} else {
				logs.setDivider(getResources().getDrawable(R.drawable.full_bleed_divider));
			}

			// The save button stays hidden until edit mode is entered through the menu or on a
			// tablet.
			save = (FlatButton) view.findViewById(R.id.bWorkoutLogViewSave);
			save.setTextColor(getResources().getColorStateList(R.color.selector_button_text));
			save.setVisibility(View.GONE);

			// Early adapter so that adapter is non-null while the list loads. populateListViewLogs
			// later replaces it with a fresh MyListAdapter over the same list and attaches that
			// one.
			adapter = new MyListAdapter();

			// The database reads run on a background thread. onPostExecute then attaches the
			// adapter and every listener, because the handlers rely on the built items and
			// adapter. checkTimeBased comes last, so it decides the final pager page and the time
			// field.
			new AsyncTask<Void, Void, Void>() {
				protected Void doInBackground(Void... args) {
					populateMyListViewItems(false);
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					populateListViewLogs();

					registerOnClickListener();
					registerDropListener();
					registerRemoveListener();
					registerClickCallback();
					setUpLast();
					checkTimeBased();
				}
			}.execute();

		} else {
			// Separator fragments inflate only the header layout. They get no adapter, listeners
			// or timers, so most view fields stay null.
			view = inflater.inflate(R.layout.workoutlogviewseparator, container, false);

			exerciseName = (TextView) view.findViewById(R.id.tvLogViewHeaderName);
			exerciseName.setText(getArguments().getString("exerciseName"));
			exerciseName.setTextColor(mStyleHelper.getPrimaryTextColor());
		}

		// When another LogView already holds the tutorial flag, tutorial setup is skipped
		// entirely.
		if (Preferences.getBoolean("TUT_LOGVIEW_CURRENTLY_SHOWING")) {
			return view;
		}

		final View lastView = view;

		/***************** TUTORIALS ********************************/
		ViewTreeObserver vto = view.getViewTreeObserver();
		// The tutorial waits for the first layout pass because the scenarios anchor overlays to
		// views whose size, such as add.getWidth(), is only known after layout. The listener
		// removes itself at the end, so the tutorial starts at most once per view.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				Logging.debug("TEST", "tut" + " 1 is" + Preferences.getBoolean("TUT_LOGVIEW_SHOWN"));
				Logging.debug("TEST", "tut" + " 2 is" + Preferences.getBoolean("TUT_LOGVIEW_SHOWN2"));
				Logging.debug("TEST", "tut" + " 3 is" + Preferences.getBoolean("TUT_LOGVIEW_SHOWN3"));
				Logging.debug("TEST", "tut" + " 4 is" + Preferences.getBoolean("TUT_LOGVIEW_SHOWN4"));
				Logging.debug("TEST", "tut" + " 5 is" + Preferences.getBoolean("TUT_LOGVIEW_SHOWN5"));
				Logging.debug("TEST", "tut" + " 7 is" + Preferences.getBoolean("TUT_LOGVIEW_SHOWN7"));
				Logging.debug("TEST", "tut" + " 8 is" + Preferences.getBoolean("TUT_LOGVIEW_SHOWN8"));

				// Setting the flag here stops other LogViews created while the tutorial runs from
				// starting their own tutorial.
				Preferences.putBoolean("TUT_LOGVIEW_CURRENTLY_SHOWING", true);

				// Each branch starts the earliest scenario whose shown-flag and all later listed
				// flags are still false. The time-based branch also covers scenarios 7 and 8, and
				// uses their End variants once TUT_LOGVIEW_SHOWN4 is set.
				if (isTimeExercise) {
					TutorialHelper.getInstance(mainActivity, true);
					TutorialHelper.setIsTimeBased(true);
					Logging.debug("TEST", "Launchng tutorial for a time based exercise");
					if (!Preferences.getBoolean("TUT_LOGVIEW_SHOWN") && !Preferences.getBoolean("TUT_LOGVIEW_SHOWN2")
							&& !Preferences.getBoolean("TUT_LOGVIEW_SHOWN3") && !Preferences.getBoolean("TUT_LOGVIEW_SHOWN4")
							&& !Preferences.getBoolean("TUT_LOGVIEW_SHOWN5") && !Preferences.getBoolean("TUT_LOGVIEW_SHOWN7")
							&& !Preferences.getBoolean("TUT_LOGVIEW_SHOWN8")) {
						TutorialHelper.getInstance(mainActivity).startLogScenario1(timeTimerCombinedLayout, timeTimerButton, timeAdd,
								repsTimePager, time, timerStart);
					} else if (!Preferences.getBoolean("TUT_LOGVIEW_SHOWN2") && !Preferences.getBoolean("TUT_LOGVIEW_SHOWN3")
							&& !Preferences.getBoolean("TUT_LOGVIEW_SHOWN4") && !Preferences.getBoolean("TUT_LOGVIEW_SHOWN5")
							&& !Preferences.getBoolean("TUT_LOGVIEW_SHOWN7") && !Preferences.getBoolean("TUT_LOGVIEW_SHOWN8")) {
						TutorialHelper.getInstance(mainActivity).startLogScenario2(timeTimerCombinedLayout, timeTimerButton, timeAdd,
								repsTimePager, time, timerStart);
					} else if (!Preferences.getBoolean("TUT_LOGVIEW_SHOWN3") && !Preferences.getBoolean("TUT_LOGVIEW_SHOWN4")
							&& !Preferences.getBoolean("TUT_LOGVIEW_SHOWN5") && !Preferences.getBoolean("TUT_LOGVIEW_SHOWN7")
							&& !Preferences.getBoolean("TUT_LOGVIEW_SHOWN8")) {
						TutorialHelper.getInstance(mainActivity).startLogScenario3Time(timeTimerButton, timeAdd, repsTimePager, time,
								timerStart);
					} else if (!Preferences.getBoolean("TUT_LOGVIEW_SHOWN7") && !Preferences.getBoolean("TUT_LOGVIEW_SHOWN8")) {
						if (!Preferences.getBoolean("TUT_LOGVIEW_SHOWN7") && !Preferences.getBoolean("TUT_LOGVIEW_SHOWN8")
								&& Preferences.getBoolean("TUT_LOGVIEW_SHOWN4")) {
							TutorialHelper.getInstance(mainActivity).startLogScenario7End(time, timerStart);
						} else {
							TutorialHelper.getInstance(mainActivity).startLogScenario7(time, timerStart, repsTimePager, add);
						}
					} else if (!Preferences.getBoolean("TUT_LOGVIEW_SHOWN8")) {
						if (!Preferences.getBoolean("TUT_LOGVIEW_SHOWN8") && Preferences.getBoolean("TUT_LOGVIEW_SHOWN4")) {
							TutorialHelper.getInstance(mainActivity).startLogScenario8End(timerStart);
						} else {
							TutorialHelper.getInstance(mainActivity).startLogScenario8(timerStart, add, repsTimePager);
						}
					} else if (!Preferences.getBoolean("TUT_LOGVIEW_SHOWN4") && !Preferences.getBoolean("TUT_LOGVIEW_SHOWN5")) {
						TutorialHelper.getInstance(mainActivity).startLogScenario4(repsTimePager, add);
					} else if (!Preferences.getBoolean("TUT_LOGVIEW_SHOWN5") && !Preferences.getBoolean("TUT_LOGVIEW_SHOWN6")) {
						TutorialHelper.getInstance(mainActivity).startLogScenario5(add, add.getWidth());
					} else if (!Preferences.getBoolean("TUT_LOGVIEW_SHOWN6")) {
						TutorialHelper.getInstance(mainActivity).startLogScenario6();
					}
				} else {
					Logging.debug("TEST", "Launchng tutorial for a rep/weight based exercise");
					// The reps/weight branch passes null for the time field and start button,
					// since those controls belong to the time page.
					if (!Preferences.getBoolean("TUT_LOGVIEW_SHOWN") && !Preferences.getBoolean("TUT_LOGVIEW_SHOWN2")
							&& !Preferences.getBoolean("TUT_LOGVIEW_SHOWN3") && !Preferences.getBoolean("TUT_LOGVIEW_SHOWN4")
							&& !Preferences.getBoolean("TUT_LOGVIEW_SHOWN5")) {
						TutorialHelper.getInstance(mainActivity).startLogScenario1(timerCombinedLayout, timerButton, add, repsTimePager,
								null, null);
					} else if (!Preferences.getBoolean("TUT_LOGVIEW_SHOWN2") && !Preferences.getBoolean("TUT_LOGVIEW_SHOWN3")
							&& !Preferences.getBoolean("TUT_LOGVIEW_SHOWN4") && !Preferences.getBoolean("TUT_LOGVIEW_SHOWN5")) {
						TutorialHelper.getInstance(mainActivity).startLogScenario2(timerCombinedLayout, timerButton, add, repsTimePager,
								null, null);
					} else if (!Preferences.getBoolean("TUT_LOGVIEW_SHOWN3") && !Preferences.getBoolean("TUT_LOGVIEW_SHOWN4")
							&& !Preferences.getBoolean("TUT_LOGVIEW_SHOWN5")) {
						TutorialHelper.getInstance(mainActivity).startLogScenario3(timerButton, add, repsTimePager);
					} else if (!Preferences.getBoolean("TUT_LOGVIEW_SHOWN4") && !Preferences.getBoolean("TUT_LOGVIEW_SHOWN5")) {
						TutorialHelper.getInstance(mainActivity).startLogScenario4(repsTimePager, add);
					} else if (!Preferences.getBoolean("TUT_LOGVIEW_SHOWN5") && !Preferences.getBoolean("TUT_LOGVIEW_SHOWN6")) {
						TutorialHelper.getInstance(mainActivity).startLogScenario5(add, add.getWidth());
					} else if (!Preferences.getBoolean("TUT_LOGVIEW_SHOWN6")) {
						TutorialHelper.getInstance(mainActivity).startLogScenario6();
					}
				}
				// Remove the listener so the tutorial is launched only once
				lastView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
		});
		// END TUTORIALS

		/* TABLET */
		if (ScreenUtils.isTablet(getActivity()) && mStyleHelper.isDarkTheme()) {
			// Tablets in the dark theme paint the main container with the theme background.
			LinearLayout llLogViewMainContainer = (LinearLayout) view.findViewById(R.id.llLogViewMainContainer);
			llLogViewMainContainer.setBackgroundColor(mStyleHelper.getMainBackgroundColor());
		}
		/* END OF TABLET */

		return view;
	}

    /*
     * Log view fragment;
     * Fragment that shows one set for exercise, all logs for the selected exercise are displayed in dialog as separate fragments 
     * These fragments can be swiped to navigate between sets in dialog
     */

    public boolean isSeparator() {
        // Reads the argument instead of the field, so it also works before onCreateView has run.
        // Only the value 1 counts as a separator.
        return getArguments().getInt("isSeparator") == 1 ? true : false;
    }

    /*
     * Check if its time based exercise
     */
    private boolean checkExerciseStatus() {
        // Time-based detection for the placeholder workout. If column 9 of the first matching
        // exercise row (the description that AddLogTask edits) contains "(TimeBased)", the pager
        // moves to page 1 and true is returned. For other workouts, or without the marker,
        // isTimeExercise is cleared.
        myDBAdapter.open();
        Cursor ec = myDBAdapter.getExerciseRowsWithName(getArguments().getString("exerciseName").replaceAll(
                "'",
                "''"));
        boolean isTimeBased = false;
        if (ec.moveToFirst()) {
        	if (ec.getString(9).contains("(TimeBased)") 
        			&& workoutName.equals("workoutThatWillNotAppearInLogs")) {
                Logging.debug("TEST", "Exercise is time based, detected in checkTimeBased");
                isTimeBased = true;
                isTimeExercise = true;
                repsTimePager.setCurrentItem(1);

            } else {
                isTimeExercise = false;
            }
        }
        ec.close();
        myDBAdapter.close();
        return isTimeBased;
    }

    /**
     * Decides the starting page. For a real workout, a stored timer value containing "4444"
     * carries a time-based value: TimeBasedHelper extracts the exercise seconds into
     * currentTimeTimerValue and the time field. Otherwise the description marker is checked, and
     * the early return keeps the time page that checkExerciseStatus chose.
     */
    private void checkTimeBased() {

        long btId = myDBAdapter.getLastBreakTimer(workoutId);
        String btTimer = String.valueOf(btId);
        if (btTimer.contains("4444") 
        		&& !workoutName.equals("workoutThatWillNotAppearInLogs")) {
            Logging.debug("TEST", "Exercise is time based, detected in onCreate, workoutId is " + workoutId);
            isTimeExercise = true;
            repsTimePager.setCurrentItem(1);
            // getExerciseTimer yields seconds, while formatTime takes milliseconds, hence the
            // multiplication by 1000.
            currentTimeTimerValue = Long.valueOf(TimeBasedHelper.getExerciseTimer(btTimer));
            time.setText(TimeBasedHelper.formatTime(currentTimeTimerValue * 1000));
            Logging.debug("TEST", "Set time from bt to " + TimeBasedHelper.formatTime(currentTimeTimerValue * 1000));
        } else {
            if (checkExerciseStatus()) {
                return;
            }
            isTimeExercise = false;
        }
    }

    /**
     * Converts the pager's screen position into coordinates below the app bar. A top of 400, an
     * app bar of 100 and a height of 200 give a zone of 300 to 500, so ey 350 is inside. Inside
     * the workout pager the bounds are also passed to the log pager through setNeutralY.
     */
    public boolean getIsPagerInNeutralZone(float ey) {
        int[] location = new int[2];
        repsTimePager.getLocationOnScreen(location);
        int y1 = location[1] - mainActivity.getAppBarHeight();
        int y2 = location[1] + repsTimePager.getHeight() - mainActivity.getAppBarHeight();
        if (!isFromExerciseDetail && !isFromLogs) {
            mainActivity.getLogPager().setNeutralY(y1, y2);
        }
        return ey > y1 && ey < y2;
    }

    /**
     * Starts the countdown on request from the wearable. currentStartTime takes the given time,
     * the label switches to Stop, and ExerciseTimer is told the start came from the wearable.
     */
    public void startExerciseTimerFromWear(long duration, long currentTime) {
        this.currentStartTime = currentTime;
        isTimeExerciseTimerRunning = true;
        timerStart.setText(getString(R.string.Stop) + " \u279f");
        Logging.debug("TEST", "timer start time: " + duration);
        ExerciseTimer.setStartedFromWear(true);

        // In full-screen mode currentStartTime is replaced by the current countdown value.
        // FullScreenBreakTimer opens only if it is not already open, and ExerciseTimer.launch is
        // not called on this path.
        if (Preferences.getBoolean("FULLSCREEN_BREAKTIMER")) {
            this.currentStartTime = currentTimeTimerValue;
            isTimeExerciseTimerRunning = true;
            timerStart.setText(getString(R.string.Stop) + " \u279f");
            if (!FullScreenBreakTimer.isOpen) {
                FullScreenBreakTimer.start(getActivity(), workoutId, 1472, workoutName, getArguments().getString(
                        "exerciseName"), true, true);
            }
        } else {

            // duration is passed unchanged, unlike startTimeExerciseTimer, which multiplies its
            // seconds by 1000 first.
            ExerciseTimer.launch(duration, getActivity());

        }
    }

    /**
     * Same reset as stopTimeExerciseTimer, except that nothing is sent to the wearable.
     */
    public void stopExerciseTimerFromWear() {

        Logging.debug("TEST_TIMER", "Stopping timer");
        ExerciseTimer.stop();
        isTimeExerciseTimerRunning = false;
        currentTimeTimerValue = currentStartTime;
        timerStart.setText(getString(R.string.Start) + " \u279f");
        time.setText(TimeBasedHelper.formatTime(currentTimeTimerValue * 1000));

    }

    /**
     * Stops the countdown and restores the value it started from, so the field shows the full
     * duration again. Then WearCommunicationHelper is sent the -11111 pair with this exercise's
     * UUID and id.
     */
    private void stopTimeExerciseTimer() {
        Logging.debug("TEST_TIMER", "Stopping timer");
        ExerciseTimer.stop();
        isTimeExerciseTimerRunning = false;
        currentTimeTimerValue = currentStartTime;
        timerStart.setText(getString(R.string.Start) + " \u279f");
        time.setText(TimeBasedHelper.formatTime(currentTimeTimerValue * 1000));
        WearCommunicationHelper.getInstance(getActivity()).sendExerciseTimer(-11111L,
                -11111L,
                getExerciseUUID(),
                getArguments().getLong("id"));
    }

    /**
     * tempTime is in seconds: 30 becomes 30000 ms for ExerciseTimer.launch. The wearable receives
     * the current wall-clock time and currentTimeTimerValue together with the exercise UUID and
     * id.
     */
    private void startTimeExerciseTimer(long tempTime) {
        currentStartTime = tempTime;
        isTimeExerciseTimerRunning = true;
        timerStart.setText(getString(R.string.Stop) + " \u279f");
        long starttime = 1000 * (currentStartTime);
        Logging.debug("TEST", "timer start time: " + starttime);
        ExerciseTimer.launch(starttime, getActivity());
        WearCommunicationHelper.getInstance(getActivity()).sendExerciseTimer(Calendar.getInstance().getTimeInMillis(),
                currentTimeTimerValue,
                getExerciseUUID(),
                getArguments().getLong("id"));
    }

    /**
     * Empty text is ignored. Otherwise each page's count button replaces its timer icon on the
     * first update and then just takes the new text. Both views are null-checked because the
     * separator layout never creates them.
     */
    @Override
    public void onTimerUpdate(String time) {
        if (!TextUtils.isEmpty(time)) {
            if (timerCountTextView != null && timeTimerCountTextView != null) {
                if (timerCountTextView.getVisibility() == View.GONE) {
                    timerCountTextView.setVisibility(View.VISIBLE);
                    timer.setVisibility(View.GONE);
                }
                timerCountTextView.setText(time);
                if (timeTimerCountTextView.getVisibility() == View.GONE) {
                    timeTimerCountTextView.setVisibility(View.VISIBLE);
                    timeTimer.setVisibility(View.GONE);
                }
                timeTimerCountTextView.setText(time);

            }
        }
    }

    /**
     * Reverse of onTimerUpdate: the icons come back and both count texts reset to "0".
     */
    @Override
    public void onTimerStop() {
        if (timerCountTextView != null && timeTimerCountTextView != null) {
            if (timerCountTextView.getVisibility() == View.VISIBLE) {
                timerCountTextView.setVisibility(View.GONE);
                timer.setVisibility(View.VISIBLE);
            }
            timerCountTextView.setText(0 + "");
            if (timeTimerCountTextView.getVisibility() == View.VISIBLE) {
                timeTimerCountTextView.setVisibility(View.GONE);
                timeTimer.setVisibility(View.VISIBLE);
            }
            timeTimerCountTextView.setText(0 + "");
        }
    }

    /**
     * Tracks the remaining time in whole seconds, so 12500 ms left gives 12. When the formatted
     * remainder reads 0:00, the field shows 0:01 and the value becomes 1. A set added at that
     * moment therefore still passes addLog's check for a positive duration.
     */
    @Override
    public void onExerciseTimerUpdate(String time) {
        currentTimeTimerValue = (ExerciseTimer.getTimeLeft()) / 1000;
        isTimeExerciseTimerRunning = true;
        if (this.time != null) {
            if (TimeBasedHelper.formatTime(ExerciseTimer.getTimeLeft()).equals("0:00")) {
                this.time.setText("0:01");
                currentTimeTimerValue = 1;
            } else {
                this.time.setText(TimeBasedHelper.formatTime(ExerciseTimer.getTimeLeft()));
            }
        }
    }

    /**
     * Runs when the countdown ends. It restores the start duration, reloads the list from the
     * database, refreshes mainActivity's logs, scrolls to the top and applies set detection. Any
     * exception is caught and logged, so the callback never throws back into ExerciseTimer.
     */
    @Override
    public void onExerciseTimerStop() {
        try {
            isTimeExerciseTimerRunning = false;
            timerStart.setText(getString(R.string.Start) + " \u279f");
            // getStartTime is in milliseconds: formatTime takes it directly, and the countdown
            // value divides it by 1000.
            time.setText(TimeBasedHelper.formatTime(ExerciseTimer.getStartTime()));
            currentTimeTimerValue = ExerciseTimer.getStartTime() / 1000;
            // Restarts the Done action mode when edit mode is still on after the refresh.
            if (editMode) {
                mainActivity.startActionMode(R.string.Done);
            }
            Logging.debug("TEST_TIMER", "Repopulating list after timer finished");
            populateMyListViewItems(true);
            Logging.debug("TEST_TIMER", "Notify after timer finished");
            adapter.notifyDataSetChanged();
            mainActivity.refreshLogs(false);
            logs.setSelection(0);

            // SETS_DETECT true means user has enabled set detection. Each fragment needs a number of sets, if number of
            // sets specified is 0 then theres noway of knowing when to move to the next fragment.
            //
            // So what we do is that we observe that number of sets that was made and move to next set when number of sets made == sets for position/fragment
            if (Preferences.getBoolean("SETS_DETECT", false)) {
                Logging.debug("TEST_TIMER", "Number of sets is: " + currentSets);
                // Only fragments inside the workout flow advance. Tablets compare against the
                // target sets of the logs dialog's current position, phones against the log
                // pager's current page. A target of 0 never advances, and a failed move is only
                // logged.
                if (!isFromExerciseDetail && !isFromLogs) {
                    if (ScreenUtils.isTablet(getActivity())) {
                        if (mainActivity.getSetsForWorkoutExercise(mainActivity
                                .getCurrentLogsDialog()
                                .getCurrentPosition()) != 0) {
                            if (mainActivity
                                    .getSetsForWorkoutExercise(mainActivity.getCurrentLogsDialog().getCurrentPosition()) == currentSets) {
                                Logging.debug("TEST_SS", "Trying to move to next frag");
                                try {
                                    mainActivity.getCurrentLogsDialog().moveToNextLogView();
                                } catch (Exception e) {

                                    e.printStackTrace();
                                }
                            }

                        }
                    } else {
                        Logging.debug("TEST", "Targt sets: " + mainActivity.getLogPager().getCurrentSets());
                        if (mainActivity.getLogPager().getCurrentSets() != 0) {
                            if (currentSets == mainActivity.getLogPager().getCurrentSets()) {
                                try {
                                    mainActivity.getLogPager().moveToPage(mainActivity.getLogPager().getCurrentPage() + 1);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logging.debug("TEST_TIMER", "Stopping timer failed: " + e.toString());
        }


    }

    /**
     * Called when this page becomes the current one. While the workout timer runs, this page's
     * button and layouts are handed to mainActivity so the running time shows here.
     */
    public void becameVisible() {
        if (getView() != null) {
            if (dateAndTimer != null) {
                if (MainActivity.isWorkoutTimerRunning()) {
                    mainActivity.setCurrentLogButton(buttonWorkoutTimer);
                    mainActivity.setLogsLayout(workoutTimer, dateAndTimer);
                }
            }
        }
    }

    /**
     * Reloads for the current moment. It creates a new DBAdapter, resets dateForDB to now, and
     * rebuilds the list through the repopulate path, which restores the loaded depth of old logs.
     * A fresh adapter is attached when the list exists.
     */
    public void refreshLogs() {
        myDBAdapter = new DBAdapter(getActivity());
        android.text.format.DateFormat df = new android.text.format.DateFormat();
        dateForDB = "" + df.format("yyyy-MM-dd-HH:mm:ss.sss", new Date());
        populateMyListViewItems(true);
        MyListAdapter mAdapter = new MyListAdapter();
        adapter = mAdapter;

        if (logs != null)
            logs.setAdapter(adapter);
        adapter.notifyDataSetChanged();

    }

    /**
     * Leading-space unit suffix for the edit dialog. The dialog appends it on focus loss and
     * strips it with replaceAll before parsing, so both uses get the same string. Cardio uses km
     * or mile, other exercises the first set flag of kg, stone, lb; with none set it is empty.
     */
    private String getWeightUnits() {
        String units = "";

        if (isCardio) {
            if (prefs.getBoolean("UNITS_DISTANCE_KM", true)) {
                units = " " + getString(R.string.Km);
            } else {
                units = " " + getString(R.string.Mile);
            }
        } else {
            if (prefs.getBoolean("UNITS_WEIGHT_KG", true)) {
                units = " " + getString(R.string.Kg);
            } else if (prefs.getBoolean("UNITS_WEIGHT_ST", true)) {
                units = " " + getString(R.string.stone);
            } else if (prefs.getBoolean("UNITS_WEIGHT_LB", true)) {
                units = " " + getString(R.string.Lb);
            }
        }
        return units;
    }

    /**
     * Reps for strength exercises and Min for cardio. The time page always yields Min, whatever
     * the exercise type.
     */
    private String getRepsUnits() {
        String units = "";
        if (!isCardio) {
            units = " " + getString(R.string.Reps);
        } else {
            units = " " + getString(R.string.Min);
        }
        if (repsTimePager.getCurrentItem() == 1) {
            units = " " + getString(R.string.Min);
        }
        return units;
    }

    /**
     * No leading space, unlike the weight and reps suffixes; callers add it themselves.
     */
    private String getCaloriesUnits() {
        String units = "";
        if (prefs.getBoolean("UNITS_CALORIES_KKAL", true)) {
            units = getString(R.string.kcal);
        } else {
            units = getString(R.string.kJ);
        }
        return units;
    }

    /**
     * Duration in milliseconds, converted to minutes and scaled by LAST_WEIGHT over a per-unit
     * factor (kg 15, stone 2, lb 30). For example, 600000 ms is 10 minutes, and 75 kg gives 75 /
     * 15 × 10 = 50. LAST_WEIGHT defaults to 0, which gives 0.
     */
    private String calculateCalories(long duration) {

        float sec = duration / 1000.0f;
        float min = sec / 60;
        float unitsFactor = 0;
        if (prefs.getBoolean("UNITS_WEIGHT_KG", true)) {
            unitsFactor = 15;

        } else if (prefs.getBoolean("UNITS_WEIGHT_ST", false)) {
            unitsFactor = 2;
        } else if (prefs.getBoolean("UNITS_WEIGHT_LB", false)) {
            unitsFactor = 30;
        }
        float weight = prefs.getFloat("LAST_WEIGHT", 0);

        float calories = (weight / unitsFactor) * min;

        return mainActivity.formatDouble((float) Math.round(calories));

    }


    /**
     * A click on the last row while older logs remain loads the next older training. In edit mode
     * a click on a current set opens a dialog built in code for weight, reps or duration, workout
     * time, calories and notes. Outside edit mode the clicked set's values are copied into the
     * entry fields.
     */
    private void registerClickCallback() {
        logs.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View viewClicked, final int position, long id) {
                final ListViewItem clickedItem = myListViewItems.get(position);


                // The last position acts as the load-older row only until noMoreLastLogs is true.
                // addOldLogs(true, false) drops that placeholder, appends the next block and
                // scrolls to it.
                if (position == myListViewItems.size() - 1 && !noMoreLastLogs) {

                    addOldLogs(true, false);

                } else {

                    if (editMode) {

                        // Rows from earlier trainings are read-only, so in edit mode a click on
                        // them does nothing.
                        if (!clickedItem.isLastTraining()) {

                            // One-element array so the anonymous listeners can change the chosen
                            // duration in seconds. On the time page Save stores this value as the
                            // reps value.
                            final long[] tempTimerValue = {0};

                            LinearLayout container = new LinearLayout(getActivity());
                            container.setPadding(mainActivity.calculatePixels(10), mainActivity.calculatePixels(10), mainActivity.calculatePixels(10), mainActivity.calculatePixels(10));
                            container.setOrientation(LinearLayout.VERTICAL);
                            View spaceBetween = new View(mainActivity);
                            spaceBetween.setLayoutParams(new ViewGroup.LayoutParams(mainActivity.calculatePixels(10), mainActivity.calculatePixels(10)));
                            View spaceBetweenLine2 = new View(mainActivity);
                            spaceBetweenLine2.setLayoutParams(new ViewGroup.LayoutParams(mainActivity.calculatePixels(10), mainActivity.calculatePixels(10)));

                            LinearLayout line1 = new LinearLayout(getActivity());
                            LinearLayout line2 = new LinearLayout(getActivity());
                            LinearLayout line3 = new LinearLayout(getActivity());

                            line1.setOrientation(LinearLayout.HORIZONTAL);
                            line2.setOrientation(LinearLayout.HORIZONTAL);
                            line3.setOrientation(LinearLayout.HORIZONTAL);

                            final EditText time = new EditText(getActivity());
                            final EditText notes = new EditText(getActivity());

                            final EditText weight = new EditText(getActivity());

                            final EditText calories = new EditText(getActivity());
                            calories.setTextColor(mStyleHelper.getPrimaryTextColor());
                            final String calKKAl = " " + getCaloriesUnits();

                            weight.setTextColor(mStyleHelper.getPrimaryTextColor());
                            notes.setTextColor(mStyleHelper.getPrimaryTextColor());
                            notes.setHint(R.string.Notes);
                            notes.setHintTextColor(Color.parseColor("#d3d3d3"));

                            DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
                            int width = displaymetrics.widthPixels / 2;

                            weight.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
                            weight.setGravity(Gravity.CENTER_HORIZONTAL);

                            final EditText reps = new EditText(getActivity());
                            reps.setTextColor(mStyleHelper.getPrimaryTextColor());
                            reps.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
                            reps.setGravity(Gravity.CENTER_HORIZONTAL);

                            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            LinearLayout.LayoutParams llp2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            line1.setLayoutParams(llp);
                            line2.setLayoutParams(llp);

                            line3.setLayoutParams(llp2);

                            weight.setSingleLine();
                            reps.setSingleLine();

                            // The unit suffixes are captured once, so the focus handlers and Save
                            // append and strip exactly the same text.
                            final String repsUnits = getRepsUnits();
                            final String weightUnits = getWeightUnits();

                            weight.setHint(weightUnits);
                            reps.setHint(repsUnits);

                            notes.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));

                            // A zero weight leaves the field empty, so only the unit hint shows.
                            if (clickedItem.getWeight() != 0) {
                                weight.setText(mainActivity.formatDouble(clickedItem.getWeight()) + weightUnits);
                            }
                            reps.setText(mainActivity.formatDouble(clickedItem.getRepsCardio()) + repsUnits);

                            // On focus loss, non-empty text without the suffix gets it appended
                            // again, e.g. "12.5" becomes "12.5" plus the weight unit suffix.
                            weight.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                @Override
                                public void onFocusChange(View v, boolean hasFocus) {
                                    if (!hasFocus && !weight.getText().toString().contains(weightUnits) && !weight.getText().toString().equals("")) {
                                        weight.setText(weight.getText() + weightUnits);
                                    }

                                }
                            });

                            reps.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                @Override
                                public void onFocusChange(View v, boolean hasFocus) {
                                    if (!hasFocus && !reps.getText().toString().contains(repsUnits) && !reps.getText().toString().equals("")) {
                                        reps.setText(reps.getText() + repsUnits);
                                    }

                                }
                            });

                            // Any touch clears the field, including its unit suffix. Returning
                            // false keeps the EditText's normal touch handling, so focus and the
                            // keyboard still work.
                            weight.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {

                                    weight.setText("");

                                    return false;
                                }
                            });

                            reps.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {

                                    reps.setText("");

                                    return false;
                                }
                            });

                            weight.setHintTextColor(Color.parseColor("#d3d3d3"));
                            weight.setInputType(InputType.TYPE_CLASS_NUMBER);
                            weight.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
                            weight.setKeyListener(DigitsKeyListener.getInstance(false, true));
                            weight.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(20, 3)});

                            reps.setHintTextColor(Color.parseColor("#d3d3d3"));
                            reps.setInputType(InputType.TYPE_CLASS_NUMBER);
                            reps.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
                            reps.setKeyListener(DigitsKeyListener.getInstance(false, true));
                            reps.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(20, 3)});

                            // Page 0 edits weight and reps side by side. Page 1 adds a label and a
                            // read-only duration that opens the 5-second step picker, and the
                            // weight field is never added to the dialog.
                            if (repsTimePager.getCurrentItem() == 0) {
                                line1.addView(weight);
                                line1.addView(reps);
                            } else {
                                TextView tv = new TextView(getActivity());
                                tv.setText(getString(R.string.ExerciseTimer) + " ->");
                                tv.setTextColor(mStyleHelper.getPrimaryTextColor());
                                tv.setEllipsize(TextUtils.TruncateAt.END);
                                tv.setGravity(Gravity.CENTER);
                                tv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1));
                                mStyleHelper.setTextViewStyle(tv, 16.0F, Typeface.NORMAL);

                                reps.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
                                reps.setCursorVisible(false);
                                reps.setFocusable(false);
                                reps.setClickable(true);
                                reps.setLongClickable(false);
                                reps.setHorizontallyScrolling(false);

                                // On the time page the stored reps value holds the duration in
                                // seconds. It is multiplied by 1000 for the formatter and kept in
                                // tempTimerValue for Save.
                                reps.setText(TimeBasedHelper.formatTimeWithMinutes(getActivity(), Long.valueOf(mainActivity.formatDouble(clickedItem.getRepsCardio())) * 1000));
                                tempTimerValue[0] = Long.valueOf(mainActivity.formatDouble(clickedItem.getRepsCardio()));

                                line1.addView(tv);
                                line1.addView(reps);

                                reps.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Steps 1 to 120 of 5 seconds each, i.e. 5 s to 600 s. The
                                        // default step is the last picked duration divided by 5,
                                        // so 30 s preselects step 6.
                                        final MaterialNumberPicker numberPicker = new MaterialNumberPicker.Builder(mainActivity)
                                                .minValue(1)
                                                .maxValue(120)
                                                .defaultValue(getLastPickedTime() / 5)
                                                .backgroundColor(mStyleHelper.getMaterialNumberPickerColor())
                                                .separatorColor(Color.TRANSPARENT)
                                                .textColor(mStyleHelper.getPrimaryTextColor())
                                                .textSize(20)
                                                .enableFocusability(false)
                                                .wrapSelectorWheel(true)
                                                .formatter(new NumberPicker.Formatter() {
                                                    @Override
                                                    public String format(int value) {
                                                        // value 6 gives 30 seconds, a multiple of 30, so the
                                                        // minutes (0.5) are appended after the short seconds
                                                        // label. value 7 gives 35 seconds and shows seconds
                                                        // only.
                                                        float minutes = (float) value * 5 / 60;

                                                        Logging.debug("TEST", "Minutes division: " + minutes);


                                                        String tmpStr;

                                                        int seconds = value * 5;

                                                        if (seconds % 30 != 0) {
                                                            tmpStr = (seconds) + " " + getString(R.string.SecondsShort);
                                                        } else {
                                                            tmpStr = (seconds) + " " + getString(R.string.SecondsShort) + " - " + mainActivity.formatToSingleDecimal(minutes) + getString(R.string.Min);
                                                        }


                                                        return tmpStr;
                                                    }
                                                })
                                                .build();

                                        AlertDialog alertDialog = new AlertDialog.Builder(mainActivity)
                                                .setView(numberPicker)
                                                .setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {

                                                        // OK keeps the seconds for Save and also writes them
                                                        // at once into the workout's stored timer value.
                                                        // TimeBasedHelper.getCombinedBreakTimer combines
                                                        // them with the current break timer, or with 16000
                                                        // when none is stored. This write happens even if
                                                        // the edit dialog is cancelled afterwards.
                                                        tempTimerValue[0] = (numberPicker.getValue() * 5);
                                                        reps.setText(TimeBasedHelper.formatTimeWithMinutes(getActivity(), (numberPicker.getValue() * 5) * 1000));

                                                        long timer = myDBAdapter.getLastBreakTimer(workoutId);

                                                        Logging.debug("TEST", "LB is " + timer);

                                                        if (timer <= 0) {
                                                            timer = 16000;
                                                        }

                                                        myDBAdapter.open();

                                                        String finalValueToSave = TimeBasedHelper.getCombinedBreakTimer(String.valueOf(timer), timer, (numberPicker.getValue() * 5) + "", false);

                                                        Logging.debug("TEST", "Set exercise timer in edit log, resulting string is " + finalValueToSave);
                                                        myDBAdapter.saveLastBreakTimer(workoutId, Long.parseLong(finalValueToSave), workoutName, true);
                                                        myDBAdapter.close();

                                                    }
                                                })
                                                .show();
                                        mStyleHelper.updateDialogUiTheme(alertDialog);

                                    }
                                });
                            }

                            container.addView(line1);

                            // Splits the item's workout time in milliseconds into hours, minutes
                            // and seconds; 3725000 ms gives "01:02:05". The same parts seed the
                            // hours/minutes/seconds fields and the picker.
                            String formattedTime = String.format("%02d:%02d:%02d",
                                    TimeUnit.MILLISECONDS.toHours(clickedItem.getWorkoutTime()),
                                    TimeUnit.MILLISECONDS.toMinutes(clickedItem.getWorkoutTime()) % TimeUnit.HOURS.toMinutes(1),
                                    TimeUnit.MILLISECONDS.toSeconds(clickedItem.getWorkoutTime()) % TimeUnit.MINUTES.toSeconds(1));

                            hours = (int) TimeUnit.MILLISECONDS.toHours(clickedItem.getWorkoutTime());
                            minutes = (int) (TimeUnit.MILLISECONDS.toMinutes(clickedItem.getWorkoutTime()) % TimeUnit.HOURS.toMinutes(1));
                            seconds = (int) (TimeUnit.MILLISECONDS.toSeconds(clickedItem.getWorkoutTime()) % TimeUnit.MINUTES.toSeconds(1));

                            // Final copies that give the picker its initial values. The picker's
                            // callback may later change the fields themselves.
                            final int finalHours = hours;
                            final int finalMinutes = minutes;
                            final int finalSeconds = seconds;

                            time.setTextColor(mStyleHelper.getPrimaryTextColor());
                            time.setText(formattedTime);
                            time.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));

                            final EditText finalWeight = weight;
                            // Before the time picker opens, the keyboard is hidden for whichever
                            // text field has focus.
                            View.OnClickListener timeClickListener = new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (finalWeight.hasFocus()) {
                                        try {
                                            InputMethodManager inputManager = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                            inputManager.hideSoftInputFromWindow(finalWeight.getWindowToken(), 0);
                                        } catch (NullPointerException e) {
                                            // ignored
                                        }

                                    } else if (reps.hasFocus()) {
                                        try {
                                            InputMethodManager inputManager = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                            inputManager.hideSoftInputFromWindow(reps.getWindowToken(), 0);
                                        } catch (NullPointerException e) {
                                            // ignored
                                        }
                                    } else if (notes.hasFocus()) {
                                        try {
                                            InputMethodManager inputManager = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                            inputManager.hideSoftInputFromWindow(notes.getWindowToken(), 0);
                                        } catch (NullPointerException e) {
                                            // ignored
                                        }
                                    }
                                    if (mStyleHelper.isDarkTheme()) {

                                        // The dark theme uses its own picker style, paints the
                                        // dialog window background and recolors all three number
                                        // wheels.
                                        MyTimePickerDialog mTimePicker = new MyTimePickerDialog(getActivity(), R.style.TimePickerDark, new MyTimePickerDialog.OnTimeSetListener() {
                                            public void onTimeSet(TimePicker view,
                                                                  int hourOfDay, int minute, int seconds) {

                                                hours = hourOfDay;
                                                LogView.this.minutes = minute;
                                                LogView.this.seconds = seconds;

                                                String elapsedTime = String.format("%02d:%02d:%02d",
                                                        hours, LogView.this.minutes, LogView.this.seconds);
                                                time.setText(elapsedTime);

                                                // The sum is in milliseconds despite its name, which
                                                // is what calculateCalories expects. The calories
                                                // field is then refilled from the new duration.
                                                long totalSeconds = (hours * 60 * 60 * 1000) + (LogView.this.minutes * 60 * 1000) + (seconds * 1000);
                                                String calculatedCalories = calculateCalories(totalSeconds);

                                                calories.setText(calculatedCalories + calKKAl);

                                            }
                                        }, finalHours, finalMinutes, finalSeconds, true);

                                        mTimePicker.getWindow().setBackgroundDrawable(new ColorDrawable(mStyleHelper.getMainBackgroundColor()));
                                        for (int i = 0; i < 3; i++) {
                                            StyleHelper.setNumberPickerTextColor(mTimePicker.getNumberPickers()[i], mStyleHelper.getPrimaryTextColor());
                                        }

                                        mTimePicker.setTitle("");
                                        mTimePicker.show();
                                    } else {
                                        MyTimePickerDialog mTimePicker = new MyTimePickerDialog(getActivity(), new MyTimePickerDialog.OnTimeSetListener() {
                                            public void onTimeSet(TimePicker view, int hourOfDay, int minute, int seconds) {

                                                hours = hourOfDay;
                                                LogView.this.minutes = minute;
                                                LogView.this.seconds = seconds;

                                                String elapsedTime = String.format("%02d:%02d:%02d",
                                                        hours, LogView.this.minutes, LogView.this.seconds);
                                                time.setText(elapsedTime);

                                                long totalSeconds = (hours * 60 * 60 * 1000) + (LogView.this.minutes * 60 * 1000) + (seconds * 1000);
                                                String calculatedCalories = calculateCalories(totalSeconds);

                                                calories.setText(calculatedCalories + calKKAl);

                                            }
                                        }, finalHours, finalMinutes, finalSeconds, true);

                                        mTimePicker.setTitle("");
                                        mTimePicker.show();
                                    }
                                }
                            };

                            time.setOnClickListener(timeClickListener);

                            // Stored calories are kcal. With kJ selected they are shown multiplied
                            // by 4.18, so 100 kcal shows as 418 kJ, and Save divides by 4.18
                            // again.
                            if (clickedItem.getCalories() != 0) {
                                if (!prefs.getBoolean("UNITS_CALORIES_KKAL", true)) {
                                    calories.setText((int) Math.round(clickedItem.getCalories() * 4.18) + " " + getCaloriesUnits());
                                } else {
                                    calories.setText(Math.round(clickedItem.getCalories()) + " " + getCaloriesUnits());
                                }

                            }

                            calories.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));

                            calories.setGravity(Gravity.CENTER);

                            time.setGravity(Gravity.CENTER);

                            calories.setHintTextColor(Color.parseColor("#d3d3d3"));
                            calories.setInputType(InputType.TYPE_CLASS_NUMBER);
                            calories.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
                            calories.setKeyListener(DigitsKeyListener.getInstance(false, true));
                            calories.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(20, 3)});
                            calories.setHint(calKKAl);
                            final EditText finalCalories = calories;
                            calories.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                @Override
                                public void onFocusChange(View v, boolean hasFocus) {
                                    if (!hasFocus && !finalCalories.getText().toString().contains(calKKAl) && !finalCalories.getText().toString().equals("")) {
                                        finalCalories.setText(finalCalories.getText() + calKKAl);
                                    }

                                }
                            });

                            calories.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {

                                    finalCalories.setText("");

                                    return false;
                                }
                            });
                            time.setCursorVisible(false);
                            time.setFocusable(false);
                            time.setClickable(true);
                            time.setLongClickable(false);
                            time.setHorizontallyScrolling(false);


                            line2.addView(time);

                            line2.addView(calories);
                            container.addView(line2);
                            notes.setMinLines(1);
                            notes.setMaxLines(2);

                            if (!clickedItem.getInfo().equals(""))
                                notes.setText(clickedItem.getInfo());

                            line3.addView(notes);
                            container.addView(line3);

                            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                            dialog.setView(container)
                                    .setCancelable(true)
                                    .setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {

                                            if (finalWeight.hasFocus()) {
                                                try {
                                                    InputMethodManager inputManager = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                                    inputManager.hideSoftInputFromWindow(finalWeight.getWindowToken(), 0);
                                                } catch (NullPointerException e) {
                                                    // ignored
                                                }

                                            } else if (reps.hasFocus()) {
                                                try {
                                                    InputMethodManager inputManager = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                                    inputManager.hideSoftInputFromWindow(reps.getWindowToken(), 0);
                                                } catch (NullPointerException e) {
                                                    // ignored
                                                }
                                            } else if (notes.hasFocus()) {
                                                try {
                                                    InputMethodManager inputManager = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                                    inputManager.hideSoftInputFromWindow(notes.getWindowToken(), 0);
                                                } catch (NullPointerException e) {
                                                    // ignored
                                                }
                                            }
                                        }
                                    })
                                    .setPositiveButton(getString(R.string.Save), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Save checks, in order, for no leading or trailing
                                            // dot, at most one dot and no comma in weight and
                                            // reps. Any failed check only hides the keyboard, and
                                            // the dialog closes without saving.
                                            if (!weight.getText().toString().startsWith(".") && !weight.getText().toString().endsWith(".") && !reps.getText().toString().startsWith(".") && !reps.getText().toString().endsWith(".")) {

                                                if (countDots(weight.getText().toString()) && countDots(reps.getText().toString())) {

                                                    if (!weight.getText().toString().contains(",") && !reps.getText().toString().contains(",")) {


                                                        // Empty reps brings up a prompt. An empty weight is
                                                        // allowed and saved as 0.
                                                        if (reps.getText().toString().equals("")) {

                                                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                                            builder.setMessage(getString(R.string.EnterWeightReps))
                                                                    .setCancelable(true)
                                                                    .setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                                                                        public void onClick(DialogInterface dialog, int id) {
                                                                        }
                                                                    });
                                                            AlertDialog alert = builder.create();
                                                            mStyleHelper.updateDialogUiTheme(alert);
                                                            alert.show();
                                                        } else {

                                                            // Milliseconds built from the hours/minutes/seconds
                                                            // fields, which hold either the picker's choice or
                                                            // the item's original time.
                                                            long totalTime = hours * 60 * 60 * 1000 + minutes * 60 * 1000 + seconds * 1000;

                                                            float weightFloat;
                                                            if (weight.getText().toString().equals("")) {
                                                                weightFloat = 0.0f;
                                                            } else {
                                                                // The unit suffix is removed before parsing, so
                                                                // "12.5" followed by the weight suffix gives 12.5.
                                                                String helperWeightString = weight.getText().toString().replaceAll(weightUnits, "");
                                                                weightFloat = Float.valueOf(helperWeightString);
                                                            }

                                                            float repsFloat;
                                                            if (repsTimePager.getCurrentItem() == 0) {

                                                                String helperRepsString = reps.getText().toString().replaceAll(repsUnits, "");
                                                                repsFloat = Float.valueOf(helperRepsString);

                                                            } else {

                                                                // On the time page the picker's seconds are stored
                                                                // in place of a typed reps value.
                                                                repsFloat = tempTimerValue[0];

                                                            }

                                                            float caloriesFloat = 0;
                                                            if (!calories.getText().toString().equals("")) {

                                                                // kJ input is converted back to kcal before storing:
                                                                // 418 kJ / 4.18 = 100.
                                                                if (!prefs.getBoolean("UNITS_CALORIES_KKAL", true)) {

                                                                    String helperCaloriesString = calories.getText().toString().replaceAll(calKKAl, "");

                                                                    caloriesFloat = (float) (Float.valueOf(helperCaloriesString) / 4.18);

                                                                } else {

                                                                    String helperCaloriesString = calories.getText().toString().replaceAll(calKKAl, "");

                                                                    caloriesFloat = Float.valueOf(helperCaloriesString);


                                                                }
                                                            }

                                                            String workoutUUID = getExerciseUUID();

                                                            if (workoutUUID == null)
                                                                //avoid NPE
                                                                return;

                                                            String workoutUnit;
                                                            // The weight is converted from the display unit into
                                                            // base km or kg before storing. For the in-memory
                                                            // item it is converted back with from(), so list
                                                            // rows keep showing display units.
                                                            if (isCardio) {
                                                                workoutUnit = "km";
                                                            } else {
                                                                workoutUnit = "kg";
                                                            }

                                                            weightFloat = mUnitConverter.to(weightFloat, workoutUnit);

                                                            myDBAdapter.open();
                                                            // The update keeps the item's id, UUID and set
                                                            // number and passes dateForDB as the date.
                                                            myDBAdapter.updateLogsRowCardio(clickedItem.getId(), getArguments().getString("exerciseName"), workoutName, clickedItem.getSetNr(), weightFloat, repsFloat, notes.getText().toString(), "", 0, 0, totalTime, caloriesFloat, dateForDB, (isSuperset) ? 1 : 0, workoutUUID, clickedItem.getUuid(), null, true);
                                                            myDBAdapter.close();

                                                            //update data within the ListView
                                                            clickedItem.setCalories(caloriesFloat);
                                                            clickedItem.setInfor(notes.getText().toString());
                                                            clickedItem.setWorkoutTime(totalTime);
                                                            clickedItem.setRepsCardio(repsFloat);
                                                            clickedItem.setWeight(mUnitConverter.from(weightFloat, workoutUnit));
                                                            adapter.notifyDataSetChanged();
                                                        }

                                                        if (finalWeight.hasFocus()) {
                                                            try {
                                                                InputMethodManager inputManager = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                                                inputManager.hideSoftInputFromWindow(finalWeight.getWindowToken(), 0);
                                                            } catch (NullPointerException e) {
                                                                // ignored
                                                            }

                                                        } else if (reps.hasFocus()) {
                                                            try {
                                                                InputMethodManager inputManager = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                                                inputManager.hideSoftInputFromWindow(reps.getWindowToken(), 0);
                                                            } catch (NullPointerException e) {
                                                                // ignored
                                                            }
                                                        } else if (notes.hasFocus()) {
                                                            try {
                                                                InputMethodManager inputManager = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                                                inputManager.hideSoftInputFromWindow(notes.getWindowToken(), 0);
                                                            } catch (NullPointerException e) {
                                                                // ignored
                                                            }
                                                        }
                                                    } else {

                                                        if (finalWeight.hasFocus()) {
                                                            try {
                                                                InputMethodManager inputManager = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                                                inputManager.hideSoftInputFromWindow(finalWeight.getWindowToken(), 0);
                                                            } catch (NullPointerException e) {
                                                                // ignored
                                                            }

                                                        } else if (reps.hasFocus()) {
                                                            try {
                                                                InputMethodManager inputManager = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                                                inputManager.hideSoftInputFromWindow(reps.getWindowToken(), 0);
                                                            } catch (NullPointerException e) {
                                                                // ignored
                                                            }
                                                        } else if (notes.hasFocus()) {
                                                            try {
                                                                InputMethodManager inputManager = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                                                inputManager.hideSoftInputFromWindow(notes.getWindowToken(), 0);
                                                            } catch (NullPointerException e) {
                                                                // ignored
                                                            }
                                                        }

                                                    }
                                                } else {

                                                    if (finalWeight.hasFocus()) {
                                                        try {
                                                            InputMethodManager inputManager = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                                            inputManager.hideSoftInputFromWindow(finalWeight.getWindowToken(), 0);
                                                        } catch (NullPointerException e) {
                                                            // ignored
                                                        }

                                                    } else if (reps.hasFocus()) {
                                                        try {
                                                            InputMethodManager inputManager = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                                            inputManager.hideSoftInputFromWindow(reps.getWindowToken(), 0);
                                                        } catch (NullPointerException e) {
                                                            // ignored
                                                        }
                                                    } else if (notes.hasFocus()) {
                                                        try {
                                                            InputMethodManager inputManager = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                                            inputManager.hideSoftInputFromWindow(notes.getWindowToken(), 0);
                                                        } catch (NullPointerException e) {
                                                            // ignored
                                                        }
                                                    }
                                                }
                                            } else {

                                                if (finalWeight.hasFocus()) {
                                                    try {
                                                        InputMethodManager inputManager = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                                        inputManager.hideSoftInputFromWindow(finalWeight.getWindowToken(), 0);
                                                    } catch (NullPointerException e) {
                                                        // ignored
                                                    }

                                                } else if (reps.hasFocus()) {
                                                    try {
                                                        InputMethodManager inputManager = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                                        inputManager.hideSoftInputFromWindow(reps.getWindowToken(), 0);
                                                    } catch (NullPointerException e) {
                                                        // ignored
                                                    }
                                                } else if (notes.hasFocus()) {
                                                    try {
                                                        InputMethodManager inputManager = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                                        inputManager.hideSoftInputFromWindow(notes.getWindowToken(), 0);
                                                    } catch (NullPointerException e) {
                                                        // ignored
                                                    }
                                                }

                                            }

                                        }
                                    });

                            AlertDialog alert = dialog.create();
                            alert.show();
                            mStyleHelper.updateDialogUiTheme(alert);
                            // On the weight/reps page the weight field gets focus and the keyboard
                            // is forced open after show().
                            if (repsTimePager.getCurrentItem() == 0) {
                                finalWeight.requestFocus();
                                InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                            }

                        }

                    } else {

                        // Outside edit mode the clicked set's weight, reps and notes are copied
                        // into the entry fields, with commas turned into dots. A zero weight
                        // leaves the field empty.
                        weight.setText(String.valueOf(clickedItem.getWeight() == 0 ? "" : mainActivity.formatDouble(clickedItem.getWeight())).replace(",", "."));
                        reps.setText(String.valueOf(mainActivity.formatDouble(clickedItem.getRepsCardio())));
                        notes.setText(clickedItem.getInfo());

                        // For time exercises the duration also becomes the countdown value. It is
                        // written into the workout's stored timer value, combined with the current
                        // break timer or with 16000 when none is stored.
                        if (isTimeExercise) {


                            currentTimeTimerValue = (long) clickedItem.getRepsCardio();
                            time.setText(TimeBasedHelper.formatTime((long) clickedItem.getRepsCardio() * 1000L));

                            long timer = myDBAdapter.getLastBreakTimer(workoutId);

                            Logging.debug("TEST", "LB is " + timer);

                            if (timer <= 0) {
                                timer = 16000;
                            }

                            myDBAdapter.open();

                            String finalValueToSave = TimeBasedHelper.getCombinedBreakTimer(String.valueOf(timer), timer, currentTimeTimerValue + "", false);

                            Logging.debug("TEST", "Set exercise timer from time view click, resulting string is " + finalValueToSave);
                            myDBAdapter.saveLastBreakTimer(workoutId, Long.parseLong(finalValueToSave), workoutName, true);
                            myDBAdapter.close();
                        }

                        // Only current-day sets change the date button. Their stored date string
                        // is parsed and shown in the locale's short format.
                        if (!clickedItem.isLastTraining()) {


                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-hh:mm:ss.sss");
                            try {
                                Date d = sdf.parse(clickedItem.getDate());
                                DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault());
                                date.setText("" + df.format(d));

                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }

                    }

                }

            }
        });


    }


    /**
     * Runs the save button's handler, which leaves edit mode and starts sync, before the base
     * implementation.
     */
    @Override
    public void performSaveClick() {
        save.performClick();
        super.performSaveClick();
    }

    /**
     * In edit mode Back only leaves edit mode, refreshes the logs and starts sync, so the press
     * goes no further. Otherwise the base class handles it.
     */
    @Override
    public void onBackPressed() {
        if (editMode) {
            isEditing = true;
            save.setVisibility(View.GONE);
            logs.setDragEnabled(false);
            adapter.notifyDataSetChanged();
            editMode = false;
            mainActivity.refreshLogs(false);
            mainActivity.startSyncTask();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Prefills the entry fields from the workout exercise row. Column 11 is the weight, stored in
     * base km or kg and converted for display; column 12 is the reps and column 13 the notes. A
     * zero or null value leaves its field empty.
     */
    private void setUpLast() {
        myDBAdapter.open();
        final Cursor rsLast = myDBAdapter.getWorkoutRow(getArguments().getLong("id"));
        if (rsLast != null && rsLast.moveToFirst()) {
            if (rsLast.getFloat(11) == 0) {
                weight.setText("");
            } else {
                String unit = isCardio ? "km" : "kg";
                weight.setText(String.valueOf(mainActivity.formatDouble(mUnitConverter.from(rsLast.getFloat(11), unit))).replaceAll(",", "."));
            }
            if (rsLast.getInt(12) == 0) {
                reps.setText("");
            } else {
                reps.setText(String.valueOf(mainActivity.formatDouble(rsLast.getFloat(12))));
            }
            if (rsLast.getString(13) == null) {
                notes.setText("");
            } else {
                notes.setText(rsLast.getString(13));
            }
        }
        if (rsLast != null) {
            rsLast.close();
        }
        myDBAdapter.close();
    }

    public boolean isSuperset() {
        return isSuperset;
    }

    /**
     * Only replaces the field. An adapter or listeners already attached stay on the previous list.
     */
    public void setListView(DragSortListView logsList) {
        this.logs = logsList;
    }

    /**
     * A real move reorders the backing list and rewrites the order of every item, 1 to n, through
     * updateLogOrder. It then starts the query sync task and syncs the order for this exercise and
     * date. Moving from 0 to 2 in [A, B, C] gives [B, C, A] with orders 1, 2 and 3.
     */
    private void registerDropListener() {
        logs.setDropListener(new DragSortListView.DropListener()
        {
            @Override
            public void drop(int from, int to) {
                if (from != to) {
                    ListViewItem item = myListViewItems.get(from);

                    myListViewItems.remove(from);
                    myListViewItems.add(to, item);

                    myDBAdapter.open();
                    for (int i = 0; i < myListViewItems.size(); i++) {
                        myDBAdapter.updateLogOrder(myListViewItems.get(i).getUuid(), myListViewItems.get(i).getId(), i + 1);
                    }

                    // Sync query tables
                    QuerySendHelper queryHelper = QuerySendHelper.getInstance(getActivity());
                    queryHelper.startQueryTask();
                    myDBAdapter.syncLogOrder(0, workoutName, dateForDB, getArguments().getString("exerciseName"), true);

                    myDBAdapter.close();

                    adapter.notifyDataSetChanged();

                } else {
                    // Dropped in place: the drag highlight is undone by restoring the saved
                    // background, or by clearing it when the row had none.
                    if (currentlySavedBackground != null) {
                        currentlyDraggedView.setBackgroundDrawable(currentlySavedBackground);
                        currentlyDraggedView.invalidate();
                    } else {
                        if (currentlyDraggedView != null) {
                            currentlyDraggedView.setBackgroundDrawable(null);
                            currentlyDraggedView.invalidate();
                        }
                    }
                }
            }
        });
    }

    /**
     * The confirmation shows the position plus one as the set number. Cancel only redraws the
     * list. OK deletes the database row by id and UUID for this exercise, workout and date, then
     * removes the item.
     */
    private void registerRemoveListener() {
        logs.setRemoveListener(new DragSortListView.RemoveListener()
        {
            @Override
            public void remove(final int item) {
                AlertDialog.Builder builder2 = new AlertDialog.Builder(getActivity());
                builder2.setMessage(getString(R.string.Delete) + " " + getString(R.string.Set) + " " + (item + 1) + "?")
                        .setCancelable(true)
                        .setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int idx) {
                                adapter.notifyDataSetChanged();
                            }
                        })
                        .setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int idx) {
                                long id = myListViewItems.get(item).getId();
                                myDBAdapter.open();
                                myDBAdapter.deleteLogsRow(id, getArguments().getString("exerciseName"), workoutName, dateForDB, myListViewItems.get(item).getUuid(), true);
                                myDBAdapter.close();
                                myListViewItems.remove(item);
                                adapter.notifyDataSetChanged();
                            }
                        });
                AlertDialog alert2 = builder2.create();
                alert2.show();
                mStyleHelper.updateDialogUiTheme(alert2);
            }
        });
    }

    /**
     * True when the text contains at most one dot. "12.5" and "" pass, while "1.2.3" fails because
     * its first and last dot indexes differ.
     */
    private boolean countDots(String val1) {
        if (val1.indexOf(".") != val1.lastIndexOf(".")) {
            return false;
        } else return true;
    }

    /**
     * Returns column 14 of the first exercise row with this name, or null when no row matches. The
     * adapter and cursor are closed on every path.
     */
    public String getExerciseUUID() {
        myDBAdapter.open();
        Cursor exerciseData = myDBAdapter.getExerciseRowsWithName(getArguments().getString("exerciseName"));
        if (exerciseData.getCount() != 0) {
            if (exerciseData.moveToFirst()) {
                String exerciseUUID = exerciseData.getString(14);
                myDBAdapter.close();
                if (exerciseData != null) {
                    exerciseData.close();
                }
                return exerciseUUID;
            } else {
                myDBAdapter.close();
                if (exerciseData != null) {
                    exerciseData.close();
                }
                return null;
            }
        } else {
            myDBAdapter.close();
            if (exerciseData != null) {
                exerciseData.close();
            }
            return null;
        }
    }

    public EditText getWeight() {
        return weight;
    }

    /**
     * Validates the entry and hands it to AddLogTask. Version 0 stops at 300 logs: tablets count
     * all logs in the database, phones ask the log pager, and fragments opened from detail or logs
     * use logsCount. A NullPointerException while counting lets the log through.
     */
    private void addLog(long exerciseTime) {
        KeyboardUtils.hideKeyboard(mainActivity);

        if ((!isFromExerciseDetail && !isFromLogs)) {
            if (MainActivity.getVersionId() == 0) {
                try {
                    if (ScreenUtils.isTablet(getActivity())) {
                        myDBAdapter.open();
                        if (myDBAdapter.countAllLogs() >= 300) {
                            mainActivity.showProDialog(6);
                            myDBAdapter.close();
                            return;
                        }
                        myDBAdapter.close();
                    } else {
                        if (mainActivity.getLogPager().getLogsCount() >= 300) {
                            mainActivity.showProDialog(6);
                            return;
                        }
                    }
                } catch (NullPointerException e) {
                    Logging.debug("TEST", "Failed to calculate logs number");
                }
            }
        } else {
            if (MainActivity.getVersionId() == 0 && logsCount >= 300) {
                mainActivity.showProDialog(6);
                return;
            }
        }

        // Get log data
        String logWeight = weight.getText().toString();
        String logReps = reps.getText().toString();
        // The time value is the countdown value in seconds, not the text shown in the time field.
        String logTime = "" + currentTimeTimerValue;
        // Commas become dots before validation, so decimal commas typed in the locale are
        // accepted.
        logWeight = logWeight.replaceAll(",", ".");
        logReps = logReps.replaceAll(",", ".");
        logTime = logTime.replaceAll(",", ".");

        // Check log data for valid input
        if (repsTimePager.getCurrentItem() == 0) {
            // Reps page: a leading or trailing dot, or more than one dot, in weight or reps ends
            // the method silently, with no message.
            if (logWeight.startsWith(".")) {
                return;
            } else if (logWeight.toString().endsWith(".")) {
                return;
            } else if (logReps.startsWith(".")) {
                return;
            } else if (logReps.toString().endsWith(".")) {
                return;
            }
            if (!countDots(logWeight.toString())) {
                return;
            }
            if (!countDots(logReps.toString())) {
                return;
            }
            if (logWeight.toString().contains(",")) {
                return;
            }
            if (logReps.toString().contains(",")) {
                return;
            }
        } else if (repsTimePager.getCurrentItem() == 1) {
            // Time page checks apply only to the numeric countdown value.
            if (logTime.startsWith(".")) {
                return;
            } else if (logTime.toString().endsWith(".")) {
                return;
            }
            if (!countDots(logTime.toString())) {
                return;
            }
            if (logTime.toString().contains(",")) {
                return;
            }
        }
        // Empty reps on the reps page shows the enter-weight-and-reps prompt. On the time page the
        // empty time field is caught by the next branch.
        if ((repsTimePager.getCurrentItem() == 0 && reps.getText().toString().equals(""))
                || (repsTimePager.getCurrentItem() == 1 && ("" + currentTimeTimerValue).equals(""))) {
            AlertDialog.Builder builder2 = new AlertDialog.Builder(getActivity());
            builder2.setMessage(getString(R.string.EnterWeightReps))
                    .setCancelable(true)
                    .setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int idx) {
                        }
                    });
            AlertDialog alert2 = builder2.create();
            alert2.show();
            mStyleHelper.updateDialogUiTheme(alert2);
        } else if (repsTimePager.getCurrentItem() == 1 && time.getText().toString().equals("")) {
            AlertDialog.Builder builder2 = new AlertDialog.Builder(getActivity());
            builder2.setMessage(getString(R.string.EnterExerciseTime))
                    .setCancelable(true)
                    .setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int idx) {
                        }
                    });
            AlertDialog alert2 = builder2.create();
            alert2.show();
            mStyleHelper.updateDialogUiTheme(alert2);
        } else {
            // Count calories notification
            if (prefs.getBoolean("COUNT_CALORIES", false) && !WorkoutTimer.isRunning()) {
                // With calorie counting on and no workout timer running, a warning is shown, but
                // the log is still added. AddLogTask derives calories from the workout timer's
                // elapsed time, so the set gets 0 calories.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getString(R.string.CaloriesTimerWarning))
                        .setCancelable(true)
                        .setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int idx) {
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
                mStyleHelper.updateDialogUiTheme(alert);
            }

            String exerciseUUID = getExerciseUUID();

            if (exerciseUUID == null) {
                return;
            }
            // The time page rejects a zero or negative duration.
            if (repsTimePager.getCurrentItem() == 1 && Float.valueOf(logTime) <= 0) {
                return;
            }

            // The add buttons pass an exerciseTime of 0. A non-zero value would replace the
            // countdown value inside AddLogTask.
            MyTaskParams params = new MyTaskParams(logWeight, logReps, logTime, exerciseTime);
            new AddLogTask().execute(params);
        }
    }

    /**
     * The ExerciseTimer delegate, which stays registered through onStop, is removed here.
     */
    @Override
    public void onDestroy() {
        ExerciseTimer.removeDelegate(this);
        super.onDestroy();
    }

    /**
     * Snapshot of the entry text taken on the UI thread for AddLogTask. timeString holds seconds,
     * and a non-zero timeExerciseTime replaces it.
     */
    private static class MyTaskParams {
        String weightString;
        String repsString;
        String timeString;
        long timeExerciseTime;

        MyTaskParams(String weightString, String repsString, String timeString, long timeExerciseTime) {
            this.weightString = weightString;
            this.repsString = repsString;
            this.timeString = timeString;
            this.timeExerciseTime = timeExerciseTime;
        }

    }


    /**
     * Wires every control of the entry screen. It is called once from onPostExecute after the list
     * has loaded, since several handlers use the adapter and the backing list.
     */
    private void registerOnClickListener() {

        timerStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!mainActivity.checkNotificationsPermissions())
                    return;

                // A countdown that belongs to another workout blocks this button, except in the
                // placeholder workout. ExerciseTimer.isDelegate compares against workoutId.
                if (ExerciseTimer.isRunning() && !ExerciseTimer.isDelegate(workoutId) && !workoutName.equals("workoutThatWillNotAppearInLogs"))
                    return;

                if (!ExerciseTimer.isRunning()) {

                    // FullScreenBreakTimer.stopManually is cleared before every new start.
                    FullScreenBreakTimer.stopManually = false;
                    KeyboardUtils.hideKeyboard(mainActivity);

                    if (repsTimePager.getCurrentItem() == 1 && time.getText().toString().equals("")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(getString(R.string.EnterExerciseTime))
                                .setCancelable(true)
                                .setPositiveButton(getString(R.string.Ok),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(final DialogInterface dialog, final int id) {
                                            }
                                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                        mStyleHelper.updateDialogUiTheme(alert);
                    } else {
                        Logging.debug("TEST", "timer running is " + (isTimeExerciseTimerRunning));

                        // All other delegates are removed, so only this fragment receives tick and
                        // stop callbacks. setTimerParameters hands over the workout, date,
                        // exercise name, notes, muscle group, superset flag, UUID and both ids.
                        ExerciseTimer.removeAllDelegates();
                        ExerciseTimer.setDelegate(LogView.this, mainActivity);

                        ExerciseTimer.setTimerParameters(
                                workoutId
                                , workoutName,
                                dateForDB,
                                getArguments().getString("exerciseName"),
                                notes.getText().toString(),
                                muscleGroup, isSuperset, getExerciseUUID(), getArguments().getLong("id"), getArguments().getLong("updateId"));

                        // The start time in milliseconds is one second below the chosen duration:
                        // 30 s gives 29000.
                        ExerciseTimer.setStartTime(currentTimeTimerValue * 1000L - 1000L);

                        // Full-screen mode marks the countdown as running and notifies the
                        // wearable itself, then opens FullScreenBreakTimer instead of calling
                        // startTimeExerciseTimer.
                        if (Preferences.getBoolean("FULLSCREEN_BREAKTIMER")) {

                            currentStartTime = currentTimeTimerValue;
                            isTimeExerciseTimerRunning = true;
                            timerStart.setText(getString(R.string.Stop) + " ➟");

                            WearCommunicationHelper.getInstance(getActivity()).sendExerciseTimer(Calendar.getInstance().getTimeInMillis(), currentTimeTimerValue, getExerciseUUID(), getArguments().getLong("id"));

                            FullScreenBreakTimer.start(getActivity(), workoutId, 1472, workoutName, getArguments().getString("exerciseName"), true, true);

                        } else
                            startTimeExerciseTimer(currentTimeTimerValue);
                    }
                } else {
                    stopTimeExerciseTimer();
                }
            }
        });


        // The add buttons of both pages share one listener, which logs with no preset exercise
        // time.
        View.OnClickListener onAdd = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addLog(0);
            }
        };

        add.setOnClickListener(onAdd);

        timeAdd.setOnClickListener(onAdd);

        // Picking a date sets dateForDB and currentOldLogsDate to midnight of that day, updates
        // both date buttons and resets noMoreLastLogs. The list is then rebuilt through the
        // first-build path, which may restore a depth saved in mainActivity.
        View.OnClickListener d = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mStyleHelper.isDarkTheme()) {
                    DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), R.style.CalendarDatePickerDialog, new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            DateFormat datetimeFormatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault());
                            // Date(year - 1900, month, day) yields local midnight of the picked
                            // day. The picker's month is 0-based, like Date's.
                            Date date = new Date((year - 1900), monthOfYear, dayOfMonth);

                            LogView.this.date.setText("" + datetimeFormatter.format(date));
                            timeDate.setText("" + datetimeFormatter.format(date));

                            Date d = date;
                            LogView.this.dateForDB = "" + android.text.format.DateFormat.format("yyyy-MM-dd-HH:mm:ss.sss", d);
                            currentOldLogsDate = LogView.this.dateForDB;

                            if (d.compareTo(new Date()) < 0)
                                dateForDbIsPast = true;

                            noMoreLastLogs = false;

                            populateMyListViewItems(false);
                            adapter.notifyDataSetChanged();
                        }
                    }, calendar
                            .get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.DAY_OF_MONTH));
                    datePickerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(mStyleHelper.getMainBackgroundColor()));
                    datePickerDialog.show();
                } else {
                    DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            DateFormat datetimeFormatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault());
                            Date date = new Date((year - 1900), monthOfYear, dayOfMonth);

                            LogView.this.date.setText("" + datetimeFormatter.format(date));
                            timeDate.setText("" + datetimeFormatter.format(date));
                            Date d = date;
                            LogView.this.dateForDB = "" + android.text.format.DateFormat.format("yyyy-MM-dd-HH:mm:ss.sss", d);
                            currentOldLogsDate = LogView.this.dateForDB;

                            if (d.compareTo(new Date()) < 0)
                                dateForDbIsPast = true;

                            noMoreLastLogs = false;

                            populateMyListViewItems(false);

                            adapter.notifyDataSetChanged();
                        }
                    }, calendar
                            .get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.DAY_OF_MONTH));


                    datePickerDialog.show();
                }
            }
        };

        date.setOnClickListener(d);

        timeDate.setOnClickListener(d);

        // Leaves edit mode: it hides the keyboard, disables dragging, redraws rows without edit
        // controls, hides itself, refreshes mainActivity's logs and starts sync.
        save.setOnClickListener(new

                                        View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                KeyboardUtils.hideKeyboard(getActivity());
                                                editMode = false;
                                                logs.setDragEnabled(false);
                                                adapter.notifyDataSetChanged();
                                                save.setVisibility(View.GONE);
                                                mainActivity.refreshLogs(false);
                                                mainActivity.startSyncTask();
                                            }
                                        }

        );

        // The break timer is only for version 1; other versions get showProDialog(7). When the
        // Timer is stopped, a click opens the full-screen timer or the step picker. When it runs,
        // full-screen mode reopens that view and normal mode stops the Timer.
        View.OnClickListener breakTimerListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                KeyboardUtils.hideKeyboard(getActivity());

                if (!mainActivity.checkNotificationsPermissions())
                    return;

                if (MainActivity.getVersionId() != 1) {
                    mainActivity.showProDialog(7);
                } else {

                    Logging.debug("TEST", "Timer is running: " + Timer.isRunning() + " and FS is activated:" + Preferences.getBoolean("FULLSCREEN_BREAKTIMER"));

                    if (!Timer.isRunning()) {

                        if (Preferences.getBoolean("FULLSCREEN_BREAKTIMER"))
                            FullScreenBreakTimer.start(getActivity(), workoutId, 1472, workoutName, getArguments().getString("exerciseName"));
                        else
                            showBreakTimerDialog();

                    } else {
                        if (Preferences.getBoolean("FULLSCREEN_BREAKTIMER")) {
                            FullScreenBreakTimer.start(getActivity(), workoutId, 1472, workoutName, getArguments().getString("exerciseName"));
                        } else
                            Timer.stop();
                    }
                }
            }
        };

        timer.setOnClickListener(breakTimerListener);
        timeTimer.setOnClickListener(breakTimerListener);

        // Clicking the running count either reopens the full-screen timer, or sends a pause to the
        // wearable and stops the Timer.
        View.OnClickListener stopBreakTimer = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (Preferences.getBoolean("FULLSCREEN_BREAKTIMER"))
                    FullScreenBreakTimer.start(getActivity(), workoutId, 1472, workoutName, getArguments().getString("exerciseName"));
                else {
                    WearCommunicationHelper.getInstance(getActivity())
                            .sendPauseTimer(-11111L, 0);
                    Timer.stop();
                }
            }
        };

        timerCountTextView.setOnClickListener(stopBreakTimer);
        timeTimerCountTextView.setOnClickListener(stopBreakTimer);



        // Hands this fragment's workout button and layouts to mainActivity for the current page
        // (0, 1 or 2). If the workout timer is not running, it then sends the wearable the start
        // time and launches the timer from 0.
        View.OnClickListener showWorkoutTimer = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (MainActivity.getPageNum() == 0) {
                    mainActivity.setCurrentExerciseLogButton(buttonWorkoutTimer);
                    mainActivity.setExerciseLogLayouts(workoutTimer, dateAndTimer);
                } else if (MainActivity.getPageNum() == 1) {
                    mainActivity.setCurrentLogButton(buttonWorkoutTimer);
                    mainActivity.setLogsLayout(workoutTimer, dateAndTimer);
                } else if (MainActivity.getPageNum() == 2) {
                    mainActivity.setCurrentLogsForWorkoutButton(buttonWorkoutTimer);
                    mainActivity.setLogsForWorkoutLayout(workoutTimer, dateAndTimer);
                }

                if (!WorkoutTimer.isRunning()) {

                    WearCommunicationHelper.getInstance(getActivity())
                            .sendWorkoutTimer(Calendar.getInstance().getTimeInMillis());

                    WorkoutTimer.launch(0, getActivity(), 0);
                }
            }
        };

        workoutTimerImage.setOnClickListener(showWorkoutTimer);
        workoutTimeTimerImage.setOnClickListener(showWorkoutTimer);

        // Stopping needs confirmation. OK stops the timer, sends 0 to the wearable and shows the
        // summary for dateForDB and workoutName.
        View.OnClickListener stopWorkoutTimer = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getString(R.string.stop_timer))
                        .setCancelable(true)
                        .setNegativeButton(getString(R.string.Cancel),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, final int id) {
                                        dialog.dismiss();
                                    }
                                })
                        .setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                WorkoutTimer.stop();

                                WearCommunicationHelper.getInstance(getActivity())
                                        .sendWorkoutTimer(0);

                                Logging.debug("TEST", "Creating summary helper with workout name " + workoutName);

                                SummaryHelper h = new SummaryHelper(getActivity(), dateForDB, workoutName);
                                h.showWorkoutSummary();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
                mStyleHelper.updateDialogUiTheme(alert);
            }
        };

        buttonWorkoutTimer.setOnClickListener(stopWorkoutTimer);
        timeButtonWorkoutTimer.setOnClickListener(stopWorkoutTimer);

        // Touching reps or weight clears the field. Returning false keeps normal handling, so the
        // field still gets focus and the keyboard.
        reps.setOnTouchListener(new

                                        View.OnTouchListener() {
                                            @Override
                                            public boolean onTouch(View v, MotionEvent event) {
                                                reps.setText("");
                                                return false;
                                            }
                                        }

        );

        weight.setOnTouchListener(new

                                          View.OnTouchListener() {
                                              @Override
                                              public boolean onTouch(View v, MotionEvent event) {
                                                  weight.setText("");
                                                  return false;
                                              }
                                          }

        );

        // While a countdown runs the picker is not offered, and in full-screen mode the click
        // reopens that view. Otherwise a picker in 5-second steps sets the duration.
        time.setOnClickListener(new

                                        View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {

                                                if (ExerciseTimer.isRunning()) {

                                                    if (Preferences.getBoolean("FULLSCREEN_BREAKTIMER"))
                                                        FullScreenBreakTimer.start(getActivity(), workoutId, 1472, workoutName, getArguments().getString("exerciseName"), true, false);

                                                    return;
                                                }

                                                final MaterialNumberPicker numberPicker = new MaterialNumberPicker.Builder(mainActivity)
                                                        .minValue(1)
                                                        .maxValue(120)
                                                        .defaultValue(getLastPickedTime() / 5)
                                                        .backgroundColor(mStyleHelper.getMaterialNumberPickerColor())
                                                        .separatorColor(Color.TRANSPARENT)
                                                        .textColor(mStyleHelper.getPrimaryTextColor())
                                                        .textSize(20)
                                                        .enableFocusability(false)
                                                        .wrapSelectorWheel(true)
                                                        .formatter(new NumberPicker.Formatter() {
                                                            @Override
                                                            public String format(int i) {
                                                                // i = 6 gives 30 seconds with 0.5 minutes appended;
                                                                // i = 7 gives 35 seconds alone.
                                                                int x = i * 5;

                                                                if (x % 30 == 0) {
                                                                    float xminutes = (float) (i * 5) / (float) 60;
                                                                    return x + " " + getString(R.string.SecondsShort) + " - " + mainActivity.formatToSingleDecimal(xminutes) + getString(R.string.Min);
                                                                } else {
                                                                    return x + " " + getString(R.string.SecondsShort) + "";
                                                                }
                                                            }
                                                        })
                                                        .build();

                                                final AlertDialog alertDialog = new AlertDialog.Builder(mainActivity)
                                                        .setView(numberPicker)
                                                        .setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                // Stores seconds (the step times 5), while the field
                                                                // gets milliseconds (the step times 5000).
                                                                currentTimeTimerValue = numberPicker.getValue() * (long) 5;
                                                                time.setText(TimeBasedHelper.formatTime(numberPicker.getValue() * 5000));

                                                                // The chosen duration is combined with the workout's
                                                                // break timer, or with 16000 when the stored value
                                                                // is not positive, and saved at once.
                                                                long lastBreakTimer = myDBAdapter.getLastBreakTimer(workoutId);

                                                                Logging.debug("TEST", "LB is " + lastBreakTimer);

                                                                if (lastBreakTimer <= 0)
                                                                    lastBreakTimer = 16000L;

                                                                myDBAdapter.open();

                                                                String workoutExerciseTimers = TimeBasedHelper.getCombinedBreakTimer(String.valueOf(lastBreakTimer), lastBreakTimer, "" + currentTimeTimerValue, false);

                                                                Logging.debug("TEST", "Set exercise timer from time view click, resulting string is " + workoutExerciseTimers);

                                                                myDBAdapter.saveLastBreakTimer(workoutId, Long.parseLong(workoutExerciseTimers), workoutName, true);

                                                                myDBAdapter.close();
                                                            }
                                                        }).show();

                                                mStyleHelper.updateDialogUiTheme(alertDialog);
                                            }
                                        }

        );

        // Only on phones in tab 1. It reads column 9 of the workout row as the exercise id, 0 when
        // the row is missing, and opens the exercise detail activity.
        exerciseName.setOnClickListener(new

                                                View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        if (mainActivity.getCurrentTab() == 1 && !ScreenUtils.isTablet(getActivity())) {
                                                            // open the detail view of this exercise
                                                            myDBAdapter.open();
                                                            Cursor c = myDBAdapter.getWorkoutRow(getArguments().getLong("id"));

                                                            long exerciseId = 0;

                                                            if (c.moveToFirst()) {
                                                                exerciseId = c.getLong(9);
                                                            }
                                                            c.close();

                                                            myDBAdapter.close();

                                                            Intent intent = new Intent("com.lannera.point.LOGEXERCISEDETAILACTIVITY");
                                                            intent.setClassName(mainActivity.getPassedPackageName(), "com.lannera.point.LogsExerciseDetailActivity");

                                                            intent.putExtra("exerciseId", exerciseId);
                                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                            LogView.this.startActivity(intent);
                                                        }
                                                    }
                                                }

        );
    }

    /**
     * Starts this fragment's countdown with the same steps as the start branch of the start
     * button's handler. It skips the permission, running and empty-field checks, and in
     * full-screen mode it sends nothing to the wearable.
     */
    public void startExerciseTimerFromWear() {

        ExerciseTimer.removeAllDelegates();
        ExerciseTimer.setDelegate(LogView.this, mainActivity);

        ExerciseTimer.setTimerParameters(
                workoutId
                , workoutName,
                dateForDB,
                getArguments().getString("exerciseName"),
                notes.getText().toString(),
                muscleGroup, isSuperset, getExerciseUUID(), getArguments().getLong("id"), getArguments().getLong("updateId"));

        ExerciseTimer.setStartTime(currentTimeTimerValue * 1000L - 1000L);

        if (Preferences.getBoolean("FULLSCREEN_BREAKTIMER")) {

            currentStartTime = currentTimeTimerValue;
            isTimeExerciseTimerRunning = true;
            timerStart.setText(getString(R.string.Stop) + " ➟");

            FullScreenBreakTimer.start(getActivity(), workoutId, 1472, workoutName, getArguments().getString("exerciseName"), true, true);

        } else
            startTimeExerciseTimer(currentTimeTimerValue);
    }

    /**
     * Seconds of the exercise duration inside the workout's stored timer value when that value
     * carries the "4444" marker, otherwise 0. Callers divide the result by 5 to get the picker
     * step.
     */
    private int getLastPickedTime() {
        long lastBreakTimer = myDBAdapter.getLastBreakTimer(workoutId);

        myDBAdapter.open();

        String workoutExerciseTimers = String.valueOf(lastBreakTimer);

        int lp = 0;


        if (workoutExerciseTimers.contains("4444")) {
            lp = (int) Long.parseLong(TimeBasedHelper.getExerciseTimer(workoutExerciseTimers));
        }

        myDBAdapter.close();
        return lp;
    }


    /**
     * Break time in seconds, floored at 15. A marked stored value's break part has the one extra
     * second removed, so 61000 gives 60 and the picker opens at step 4. A value without the
     * marker, or a result of 15 or less, gives 15, i.e. step 1.
     */
    private int getLastPickedBreakTimer() {
        long lastBreakTimer = myDBAdapter.getLastBreakTimer(workoutId);

        myDBAdapter.open();

        String workoutExerciseTimers = String.valueOf(lastBreakTimer);

        long lp = 15;


        if (workoutExerciseTimers.contains("4444")) {
            String lastBreakTimerValue = TimeBasedHelper.getLastBreakTimer(workoutExerciseTimers);
            Logging.debug("TEST", "Last BT value is " + lastBreakTimerValue);

            lp = (Long.parseLong(lastBreakTimerValue) - 1000L) / 1000L;
        }

        if (lp <= 15)
            lp = 15;

        myDBAdapter.close();

        return (int) lp;
    }

    /**
     * Offers steps 1 to 40 of 15 seconds each, from 15 s to 10 minutes, starting at the last
     * picked break time divided by 15.
     */
    private void showBreakTimerDialog() {
        final MaterialNumberPicker numberPicker = new MaterialNumberPicker.Builder(mainActivity)
                .minValue(1)
                .maxValue(40)
                .defaultValue(getLastPickedBreakTimer() / 15)
                .backgroundColor(mStyleHelper.getMaterialNumberPickerColor())
                .separatorColor(Color.TRANSPARENT)
                .textColor(mStyleHelper.getPrimaryTextColor())
                .textSize(20f)
                .enableFocusability(false)
                .wrapSelectorWheel(true)
                .formatter(new NumberPicker.Formatter() {
                    @Override
                    public String format(int value) {
                        // Step 4 gives 60 seconds, a whole minute, so 1 minute is appended; step 3
                        // gives 45 seconds alone.
                        float min = (float) 15 * value;
                        min = min / 60;
                        Logging.debug("TEST", "Minutes division: " + min);

                        // Each picker step is 15 seconds
                        if ((value * 15) % 60 == 0) {
                            return (value * 15) + " " + getString(R.string.SecondsShort) + " - " + mainActivity.formatToSingleDecimal(min) + getString(R.string.Min);

                        } else
                            return (value * 15) + " " + getString(R.string.SecondsShort);
                    }
                })
                .build();

        AlertDialog timerDialog = new AlertDialog.Builder(mainActivity)
                .setView(numberPicker)
                .setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        Logging.debug("TIMER_TEST", "Picked Time is " + numberPicker.getValue());
                        long countdown = numberPicker.getValue() * 1000 * 15;
                        // Step 4 gives 4 × 15000 + 1000 = 61000 ms, which matches the 61000
                        // default that AddLogTask uses for LAST_COUNTDOWN_TIME.
                        // getLastPickedBreakTimer subtracts the extra second again. The value is
                        // saved, passed to processTimer and stored as the workout's break timer
                        // with the break flag set.
                        countdown += 1000;
                        Preferences.putLong("LAST_COUNTDOWN_TIME", countdown);
                        mainActivity.processTimer(countdown);

                        try {
                            long currentBreakTimerTime = myDBAdapter.getLastBreakTimer(workoutId);

                            myDBAdapter.open();

                            String currentTimerValue = "" + currentBreakTimerTime;
                            String countdownTrimmed = countdown + "";
                            String newBreakTimerValue = TimeBasedHelper.getCombinedBreakTimer(currentTimerValue, countdown, countdownTrimmed, true);

                            long newBreakTimerValueLong = Long.parseLong(newBreakTimerValue);

                            myDBAdapter.saveLastBreakTimer(workoutId, newBreakTimerValueLong, workoutName, true);

                            // Save a journal row for the changed workout data
                            JSONObject journalRow = myDBAdapter.getAllWorkoutDataForSync(workoutName, syncDateFormat.format(new Date()), null);

                            try {
                                // The journal row's object.id is passed along with the JSON. A
                                // JSONException skips only the insert, and any other failure in
                                // this block is caught, so the already started timer is
                                // unaffected.
                                myDBAdapter.insertJournalRow(journalRow.toString(), journalRow.getJSONObject("object").getString("id"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            myDBAdapter.close();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                })
                .show();
        mStyleHelper.updateDialogUiTheme(timerDialog);

    }

    @Override
    public void setMenuVisibility(boolean isVisible) {
        super.setMenuVisibility(isVisible);

    }


    public Button getWorkoutTimerButton() {
        return buttonWorkoutTimer;
    }

    /**
     * Screens of medium density or lower get the low-dpi graph activity. The version id and
     * exercise name travel as extras.
     */
    public void openGraph() {
        Intent graph;

        if (getResources().getDisplayMetrics().densityDpi <= DisplayMetrics.DENSITY_MEDIUM) {
            graph = new Intent("com.lannera.point.GRAPHVIEWLOWDP");
            graph.setClassName(mainActivity.getPassedPackageName(), "com.lannera.point.GraphViewLowDp");

        } else {
            graph = new Intent("com.lannera.point.GRAPHVIEW");
            graph.setClassName(mainActivity.getPassedPackageName(), "com.lannera.point.GraphView");


        }

        graph.putExtra("versionId", MainActivity.getVersionId());
        graph.putExtra("exerciseName", getArguments().getString("exerciseName"));
        graph.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(graph);
    }

    /**
     * Separator pages never enter edit mode. On page 1 the log pager is told that editing started.
     * Phones show the Done action mode, while tablets get the save button from startEditModeTablet
     * or the menu.
     */
    public void enterEdit() {
        if (isSeparator == 1) return;
        editMode = true;

        if (MainActivity.getPageNum() == 1) if (mainActivity.getLogPager() != null)
            mainActivity.getLogPager().setIsEditing(true);

        adapter.notifyDataSetChanged();

        if (!ScreenUtils.isTablet(getActivity())) {
            mainActivity.startActionMode(R.string.Done);
        }

        setIsEditing(true);

    }

    public boolean getEditMode() {
        return editMode;
    }

    /**
     * Does nothing unless editing. It finishes the action mode, disables dragging, redraws rows
     * without edit controls and refreshes mainActivity's logs, but unlike the save button it does
     * not start sync.
     */
    public void exitEdit() {
        if (!editMode) return;

        isEditing = true;
        save.setVisibility(View.GONE);

        mainActivity.finishActionMode();

        logs.setDragEnabled(false);


        adapter.notifyDataSetChanged();

        editMode = false;

        mainActivity.refreshLogs(false);
    }

    /**
     * For tablets
     */
    public void startEditModeTablet() {
        // Tablets show the save button, since no action mode is started there.
        editMode = true;
        enterEdit();
        adapter.notifyDataSetChanged();
        save.setVisibility(View.VISIBLE);
    }

    /**
     * For tablets
     */
    public void endEditModeTablet() {
        // Same as exitEdit, except that it does not finish an action mode and runs even when not
        // editing.
        isEditing = true;
        save.setVisibility(View.GONE);
        logs.setDragEnabled(false);
        adapter.notifyDataSetChanged();
        editMode = false;

        mainActivity.refreshLogs(false);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Edit item: separators fall through to the base handler; other pages enter edit mode and
        // show the save button. Graph item: records that the menu opened the graph, then shows it.
        if (item.getItemId() == R.id.miLogViewEdit) {
            if (isSeparator == 1) return super.onOptionsItemSelected(item);

            editMode = true;
            enterEdit();

            if (MainActivity.getPageNum() == 1 && mainActivity.getLogPager() != null)
                mainActivity.getLogPager().setIsEditing(true);
            adapter.notifyDataSetChanged();
            save.setVisibility(View.VISIBLE);

        } else if (item.getItemId() == R.id.miLogViewGraph) {

            Preferences.putBoolean("GRAPH_ENTERED_THROUGH_MENU", true);
            showGraphActivity();
        }


        return super.onOptionsItemSelected(item);
    }

    /**
     * Separators have no graph. Tablets and phones start different graph activities with the
     * exercise name.
     */
    private void showGraphActivity() {
        if (isSeparator == 1) return;
        if (ScreenUtils.isTablet(getActivity())
                ) GraphViewTablet.start(getActivity(),
                getArguments().getString("exerciseName"), mainActivity.getPassedPackageName(), true);
        else
            GraphView.start(getActivity(),
                    getArguments().getString("exerciseName"), mainActivity.getPassedPackageName(), true);
    }


    /**
     * Rebuilds the backing list for the day in dateForDB, then appends older trainings. Without a
     * detail or logs origin, the workout name comes from column 3 of the workout row, or from the
     * arguments when that row is missing.
     */
    private void populateMyListViewItems(boolean isRePopulate) {
        Logging.debug("TIMER_TEST", "Populationg list");

        myDBAdapter.open();

        if (!myListViewItems.isEmpty()) myListViewItems.clear();
        getArguments().getString("exerciseName").replace("'", "''");

        if (isFromExerciseDetail || isFromLogs) {
            if (isFromExerciseDetail) {
                workoutName = getArguments().getString("workoutName");
                Logging.debug("TEST", "Populating logs, from detail, workout name is: " + workoutName);
            }
        } else {

            Cursor c = myDBAdapter.getWorkoutRow(getArguments().getLong("id"));

            if (c.moveToFirst()) workoutName = c.getString(3);
            else workoutName = getArguments().getString("workoutName");

            if (c != null) c.close();

        }

        Cursor logsRowsName;

        // With WORKOUT_OLD_LOGS set and an origin of detail or single workout, rows are limited to
        // the current workout. Otherwise every row for this exercise name on that day is taken.
        if (Preferences.getBoolean("WORKOUT_OLD_LOGS") && isFromExerciseDetail ||
                Preferences.getBoolean("WORKOUT_OLD_LOGS") && isFromSingleWorkout) {
            Logging.debug("TEST", "Populating with dateForDb:" + dateForDB + " and workout name: " + workoutName);
            logsRowsName = myDBAdapter.getAllLogsRowsForExercise(getArguments().getString("exerciseName"),
                    dateForDB.toString().substring(0, 10), workoutName);
        } else {
            Logging.debug("TEST", "Populating with dateForDb:" + dateForDB + " and exercise name: " + getArguments().getString("exerciseName"));
            logsRowsName = myDBAdapter.getAllLogsRowsForExerciseWitName(getArguments().getString("exerciseName"), dateForDB.toString().substring(0, 10));
        }


        // Fragments opened from logs take the workout name from the arguments, and it is stamped
        // on every item built below.
        if (isFromLogs) {
            workoutName = getArguments().getString("workoutName");
            Logging.debug("TEST", "Populating logs, from logs, workout name is: " + workoutName);
        }

        Logging.debug("TIMER_TEST", "Populating list with number of items: " + logsRowsName.getCount());

        logsRowsName.moveToFirst();
        while (!logsRowsName.isAfterLast()) {

            // Weights are stored in base km or kg and converted to the display unit for each item.
            // The final false/false flag pair marks an ordinary current-day set, in contrast to
            // the false/true pair of older trainings.
            String type = isCardio ? "km" : "kg";
            myListViewItems.add(new ListViewItem(logsRowsName.getLong(1),

                    logsRowsName.getInt(5), logsRowsName.getString(7),
                    logsRowsName.getFloat(10), mUnitConverter.from(logsRowsName.getFloat(6), type),
                    logsRowsName.getString(2), workoutName, logsRowsName.getInt(14),
                    logsRowsName.getLong(13), false, false, logsRowsName.getString(18)));


            logsRowsName.moveToNext();
        }

        if (logsRowsName != null) logsRowsName.close();

        // currentSets counts only the chosen day's sets, before old blocks and placeholders are
        // appended.
        currentSets = myListViewItems.size();

        myDBAdapter.close();

        // First build: a fragment from logs, or one with no depth saved in mainActivity, gets one
        // older training. With a saved date, the list is rebuilt back to that date. Repopulates
        // always restore the current depth.
        if (!isRePopulate) {
            if (getArguments().getBoolean("fromLogs")) addOldLogs(false, true);
            else {

                String savedDate = mainActivity.getOldLogsDateForWorkoutExercise(getArguments().getLong("id"));

                if (savedDate == null) {
                    Logging.debug("TEST", getArguments().getString(
                            "exerciseName") + " Date is null, init with false, true." + "Items size is " + myListViewItems.size());
                    addOldLogs(false, true);

                } else {
                    Logging.debug("TEST", getArguments().getString("exerciseName") + " Date not null, init full to date " + savedDate);
                    currentOldLogsDate = savedDate;

                    addOldLogsAfterRepopulate();
                }


            }

        } else {

            addOldLogsAfterRepopulate();
        }


    }

    /**
     * Adds the logs of the last training before {@code currentOldLogsDate}.
     *
     * @param atEnd         when true, the adapter is refreshed and the list scrolls to the added block
     * @param keepLastItems when false, the last list item is removed before the block is added
     */
    private void addOldLogs(boolean atEnd, boolean keepLastItems) {
        // The cursor is walked in its own order, and the first row whose day is before
        // currentOldLogsDate becomes the training to add. With rows for days D, D-1 and D-3 and a
        // boundary of D, the first call adds D-1 and the next adds D-3.
        myDBAdapter.open();

        Cursor logsRows;

        if (Preferences.getBoolean("WORKOUT_OLD_LOGS") && isFromExerciseDetail ||
                Preferences.getBoolean("WORKOUT_OLD_LOGS") && isFromSingleWorkout) {
            logsRows = myDBAdapter.getAllLogsRowsForExerciseId(getArguments().getString(
                    "exerciseName"), workoutName);

        } else logsRows = myDBAdapter.getAllLogsRowsForExerciseName(getArguments().getString(
                "exerciseName"));


        String haveTraining = "";
        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd-hh:mm:ss.sss");
        Date cursorDate = null;
        logsRows.moveToFirst();

        // Find the first log dated before the current old logs date
        while (!logsRows.isAfterLast()) {
            try {
                // Both dates are cut to their yyyy-MM-dd part with a 00:00:00.000 time, so
                // comparisons are by day only.
                cursorDate = sf.parse(logsRows.getString(2).substring(0, 10) + "-00:00:00.000");
                Date currOldLogsDater = sf.parse(currentOldLogsDate.substring(0, 10) + "-00:00:00.000");


                if (cursorDate.compareTo(currOldLogsDater) < 0) {
                    haveTraining = logsRows.getString(2);
                    break;

                }

            } catch (ParseException e) {
                e.printStackTrace();
            } catch (StringIndexOutOfBoundsException e) {
                e.printStackTrace();


                // A date shorter than ten characters ends the method here.
                return;
            }

            logsRows.moveToNext();
        }

        int toScroll = 0;

        if (cursorDate != null && haveTraining.length() != 0) {

            if (!keepLastItems) {
                Logging.debug("TEST", "Repopulating " + getArguments().getString("exerciseName") + ", removing last itme with items siez " + myListViewItems.size());
                myListViewItems.remove(myListViewItems.size() - 1);
            }

            java.text.DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(getActivity());

            // When loading at the end, the header's position is kept so that the list can scroll
            // to the new block.
            if (atEnd) {
                toScroll = myListViewItems.size();
            }

            // Header row built with the separator flags (true, false) and the WORKOUT label plus
            // the medium-format date. getView shows that label through getDate.
            myListViewItems.add(new ListViewItem(0, "", 0, 0,
                    getString(R.string.WORKOUT) + " - " + dateFormat.format(cursorDate), workoutName, 0, 0, true, false, ""));

            Cursor OlderWorkout;

            if (Preferences.getBoolean("WORKOUT_OLD_LOGS") && isFromExerciseDetail ||
                    Preferences.getBoolean("WORKOUT_OLD_LOGS") && isFromSingleWorkout) {
                OlderWorkout = myDBAdapter.getAllLogsRowsForExercise(
                        getArguments().getString("exerciseName"), haveTraining.substring(0, 10), workoutName);

            } else
                OlderWorkout = myDBAdapter.getAllLogsRowsForExerciseWitName(getArguments().getString(
                        "exerciseName"), haveTraining.substring(0, 10));


            OlderWorkout.moveToFirst();

            while (!OlderWorkout.isAfterLast()) {
                String type = isCardio ? "km" : "kg";
                myListViewItems.add(new ListViewItem(OlderWorkout.getLong(1), OlderWorkout.getInt(5),
                        OlderWorkout.getString(7), OlderWorkout.getFloat(10), (mUnitConverter.from(
                        OlderWorkout.getFloat(6), type)), OlderWorkout.getString(2), workoutName,
                        OlderWorkout.getInt(14), OlderWorkout.getLong(13), false, true, OlderWorkout.getString(18)));


                OlderWorkout.moveToNext();
            }

            if (OlderWorkout != null) OlderWorkout.close();

            // Trailing placeholder, drawn as the load-older row while noMoreLastLogs is false.
            myListViewItems.add(new ListViewItem(0, "", 0, 0, "", "", 0, 0, true, false, ""));

            // The found date becomes the new boundary and is stored per workout exercise id, so
            // later rebuilds restore this depth.
            currentOldLogsDate = haveTraining;

            mainActivity.putOldLogsDateForWorkoutExercise(getArguments().getLong("id"), currentOldLogsDate);

        } else {

            // No older training was found: a placeholder is added only to a non-empty list with no
            // depth saved yet.
            String oldLogsDate = mainActivity.getOldLogsDateForWorkoutExercise(getArguments().getLong("id"));

            if (myListViewItems.size() != 0 && oldLogsDate == null)
                myListViewItems.add(new ListViewItem(0, "", 0, 0, "", "", 0, 0, true, false, ""));

        }

        if (logsRows != null) logsRows.close();

        // When the user asked for more and there is none, noMoreLastLogs is set and the last item
        // is removed, so the load-older row disappears.
        if (atEnd) {

            if (haveTraining.length() == 0) {
                noMoreLastLogs = true;
                myListViewItems.remove(myListViewItems.size() - 1);
            }

            adapter.notifyDataSetChanged();

            // toScroll stays 0 when nothing was added, and then the scroll position is left alone.
            if (toScroll != 0) logs.setSelection(toScroll);
        }

        Logging.debug("TEST", getArguments().getString("exerciseName") + " ending adding old logs with items size " + myListViewItems.size());

        myDBAdapter.close();
    }

    /**
     * Re-adds every earlier training from currentOldLogsDate up to, but not including, the day of
     * dateForDB, one block per day, then one placeholder. With rows for days D, D-1, D-1, D-3,
     * D-5, a shown day D and a boundary D-3, it adds blocks for D-1 and D-3 and stops at D-5.
     */
    private void addOldLogsAfterRepopulate() {

        myDBAdapter.open();

        Cursor logsRows;


        if (Preferences.getBoolean("WORKOUT_OLD_LOGS") && isFromExerciseDetail ||
                Preferences.getBoolean("WORKOUT_OLD_LOGS") && isFromSingleWorkout) {
            logsRows = myDBAdapter.getAllLogsRowsForExerciseId(getArguments().getString(
                    "exerciseName"), workoutName);

        } else
            logsRows = myDBAdapter.getAllLogsRowsForExerciseName(getArguments().getString(
                    "exerciseName"));


        String haveTraining = "";
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-hh:mm:ss.sss");
        Date cursorDate = null;


        // tempDate moves back to each added training's date, so later rows on that same day
        // compare equal and are skipped.
        String tempDate = dateForDB;

        Logging.debug("TEST", "Temp Date: " + tempDate);
        Logging.debug("TEST", "Current old logs date: " + currentOldLogsDate);
        Logging.debug("TEST", "Cursor size" + logsRows.getCount());
        logsRows.moveToFirst();

        int index = 0;

        // Re-add every training between the current old logs date and the shown date
        while (!logsRows.isAfterLast()) {
            Logging.debug("TEST", "Cursor index " + index);
            Logging.debug("TEST", "Cursor date: " + logsRows.getString(2));
            index++;
            try {
                cursorDate = sdf.parse(logsRows.getString(2).substring(0, 10) + "-00:00:00.000");

                Date currentOldLogsDa = sdf.parse(currentOldLogsDate.substring(0, 10) + "-00:00:00.000");

                // The first row before the saved boundary ends the walk.
                if (cursorDate.compareTo(currentOldLogsDa) < 0) {
                    Logging.debug("TEST", "Cursor date " + logsRows.getString(
                            2) + " is lesser than currentOldlogsdate " + currentOldLogsDate);
                    break;
                } else {
                    Date currentDate = sdf.parse(tempDate.substring(0, 10) + "-00:00:00.000");

                    // Rows on or after tempDate's day are skipped; both inner branches only
                    // advance the cursor.
                    if (cursorDate.compareTo(currentDate) >= 0) {
                        if (cursorDate.compareTo(currentDate) != 0) {
                            Logging.debug("TEST", "Cursor date " + logsRows.getString(
                                    2) + " is greater than tempdate " + tempDate);
                            logsRows.moveToNext();
                            continue;
                        } else {
                            logsRows.moveToNext();
                            continue;
                        }
                    } else {

                        haveTraining = logsRows.getString(2);

                        Logging.debug("TEST", "Last training date: " + haveTraining);
                    }
                }
            } catch (ParseException e) {
                e.printStackTrace();
            } catch (StringIndexOutOfBoundsException e) {

                return;
            }


            if (cursorDate != null && haveTraining.length() != 0) {
                java.text.DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(getActivity());

                myListViewItems.add(new ListViewItem(0, "", 0, 0,
                        getString(R.string.WORKOUT) + " - " + dateFormat.format(cursorDate), workoutName, 0, 0, true, false, ""));

                Cursor OlderWorkout;

                if (Preferences.getBoolean("WORKOUT_OLD_LOGS") && isFromExerciseDetail ||
                        Preferences.getBoolean("WORKOUT_OLD_LOGS") && isFromSingleWorkout) {
                    OlderWorkout = myDBAdapter.getAllLogsRowsForExercise(
                            getArguments().getString("exerciseName"), haveTraining.substring(0, 10), workoutName);

                } else
                    OlderWorkout = myDBAdapter.getAllLogsRowsForExerciseWitName(getArguments().getString(
                            "exerciseName"), haveTraining.substring(0, 10));


                OlderWorkout.moveToFirst();

                while (!OlderWorkout.isAfterLast()) {
                    String type = isCardio ? "km" : "kg";
                    myListViewItems.add(new ListViewItem(OlderWorkout.getLong(1), OlderWorkout.getInt(5),
                            OlderWorkout.getString(7), OlderWorkout.getFloat(10), (mUnitConverter.from(
                            OlderWorkout.getFloat(6), (type))), OlderWorkout.getString(2), workoutName,
                            OlderWorkout.getInt(14), OlderWorkout.getLong(13), false, true, OlderWorkout.getString(18)));


                    OlderWorkout.moveToNext();
                }

                if (OlderWorkout != null) OlderWorkout.close();

                tempDate = haveTraining;

            }

            logsRows.moveToNext();
        }

        // The list always ends with the placeholder, even when no block was added.
        myListViewItems.add(new ListViewItem(0, "", 0, 0, "", "", 0, 0, true, false, ""));

        if (adapter != null) adapter.notifyDataSetChanged();

        if (logsRows != null) logsRows.close();

        myDBAdapter.close();
    }

    /**
     * A new adapter over the same backing list, attached to the list view.
     */
    private void populateListViewLogs() {

        adapter = new MyListAdapter();
        logs.setAdapter(adapter);
    }

    /**
     * Same pattern as onTimerUpdate, applied to the workout time buttons and their images.
     */
    @Override
    public void onWorkoutTimerUpdate(String timerText) {
        if (TextUtils.isEmpty(timerText)) {
            return;
        }
        
        if (buttonWorkoutTimer != null && timeButtonWorkoutTimer != null) {
            if (buttonWorkoutTimer.getVisibility() == View.GONE) {
                buttonWorkoutTimer.setVisibility(View.VISIBLE);
                workoutTimerImage.setVisibility(View.GONE);
            }
            buttonWorkoutTimer.setText(timerText);
            
            if (timeButtonWorkoutTimer.getVisibility() == View.GONE) {
                timeButtonWorkoutTimer.setVisibility(View.VISIBLE);
                workoutTimeTimerImage.setVisibility(View.GONE);
            }
            timeButtonWorkoutTimer.setText(timerText);
        }
    }
    
    /**
     * Restores the images and resets both button labels to Start.
     */
    @Override
    public void onWorkoutTimerStop() {
        if (buttonWorkoutTimer != null && timeButtonWorkoutTimer != null) {
            if (buttonWorkoutTimer.getVisibility() == View.VISIBLE) {
                buttonWorkoutTimer.setVisibility(View.GONE);
                workoutTimerImage.setVisibility(View.VISIBLE);
            }
            buttonWorkoutTimer.setText(getString(R.string.Start));
            
            if (timeButtonWorkoutTimer.getVisibility() == View.VISIBLE) {
                timeButtonWorkoutTimer.setVisibility(View.GONE);
                workoutTimeTimerImage.setVisibility(View.VISIBLE);
            }
            timeButtonWorkoutTimer.setText(getString(R.string.Start));
        }
    }
    
    /**
     * Accessors for the edit dialog's duration parts.
     */
    public int getHours() {
        return hours;
    }
    
    public void setHours(int hours) {
        this.hours = hours;
    }
    
    public int getMinutes() {
        return minutes;
    }
    
    public void setMinutes(int minutes) {
        this.minutes = minutes;
    }
    
    public int getSeconds() {
        return seconds;
    }
    
    public void setSeconds(int seconds) {
        this.seconds = seconds;
    }
    
    /**
     * ArrayAdapter over myListViewItems itself, so changes to that list appear after
     * notifyDataSetChanged without building a new adapter.
     */
    class MyListAdapter extends ArrayAdapter<ListViewItem> {
        
        /**
         * The last position is always clickable as the load-older row, and separators are not. A
         * position outside the list returns false instead of throwing.
         */
        @Override
        public boolean isEnabled(int position) {
            try {
                if (position == myListViewItems.size() - 1) {
                    return true;
                }
                return !myListViewItems.get(position).getisBoolSep();
            } catch (IndexOutOfBoundsException e) {
                return false;
            }
        }
        
        public MyListAdapter() {
            super(mainActivity, R.layout.workoutlogviewlistviewitem, myListViewItems);
        }
        
        /**
         * Inflates a new row on every call and ignores convertView, so all per-row state comes
         * from the item and the fragment's flags.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            
            // The last row loads older logs until there are none left
            if (position == myListViewItems.size() - 1 && !noMoreLastLogs) {
                return mainActivity.getLayoutInflater().inflate(R.layout.list_item_logview_old_logs, parent, false);
            }
            
            final View itemView = mainActivity.getLayoutInflater().inflate(R.layout.workoutlogviewlistviewitem, parent, false);
            
            final ListViewItem currentItem = myListViewItems.get(position);
            
            if (!currentItem.getisBoolSep()) {
                itemView.setBackgroundResource(mStyleHelper.getListItemBackgroundResource());
            }
            
            final ImageView dragIcon = itemView.findViewById(R.id.ivLogViewDragIcon);
            final ImageButton deleteButton = itemView.findViewById(R.id.ivWorkoutLogViewDeleteButton);
            deleteButton.setFocusable(false);
            final TextView notesView = itemView.findViewById(R.id.tvWorkoutLogViewNotes);
            notesView.setTextColor(mStyleHelper.getPrimaryTextColor());
            notesView.setText(currentItem.getInfo());
            mStyleHelper.setTextViewStyle(notesView, 12, 1);
            final TextView textView = itemView.findViewById(R.id.tvWorkoutLogViewText);
            textView.setTextColor(mStyleHelper.getPrimaryTextColor());
            
            final LinearLayout timeCaloriesLayout = itemView.findViewById(R.id.llLogViewTimeCalories);
            final TextView timeView = itemView.findViewById(R.id.tvLogViewTime);
            timeView.setTextColor(mStyleHelper.getPrimaryTextColor());
            mStyleHelper.setTextViewStyle(timeView, 10, 1);
            final TextView caloriesView = itemView.findViewById(R.id.tvLogViewCalories);
            caloriesView.setTextColor(mStyleHelper.getPrimaryTextColor());
            mStyleHelper.setTextViewStyle(caloriesView, 10, 1);
            
            // A zero workout time hides the time and calories line.
            if (currentItem.getWorkoutTime() == 0) {
                timeCaloriesLayout.setVisibility(View.GONE);
            } else {
                timeCaloriesLayout.setVisibility(View.VISIBLE);
                
                String hours = "";
                // 3725000 ms gives "1 Hours", then 2 and 5 with the minute and short-second
                // labels. Parts that are zero are left out.
                if (TimeUnit.MILLISECONDS.toHours(currentItem.getWorkoutTime()) != 0) {
                    hours = String.format("%01d Hours", TimeUnit.MILLISECONDS.toHours(currentItem.getWorkoutTime()));
                }
                String minutes = "";
                if (TimeUnit.MILLISECONDS.toMinutes(currentItem.getWorkoutTime()) % TimeUnit.HOURS.toMinutes(1) != 0) {
                    minutes = String.format(" %01d " + LogView.this.getString(R.string.Min), TimeUnit.MILLISECONDS.toMinutes(currentItem.getWorkoutTime()) % TimeUnit.HOURS.toMinutes(1));
                }
                String seconds = "";
                if (TimeUnit.MILLISECONDS.toSeconds(currentItem.getWorkoutTime()) % TimeUnit.MINUTES.toSeconds(1) != 0) {
                    seconds = String.format(" %01d " + LogView.this.getString(R.string.SecondsShort), TimeUnit.MILLISECONDS.toSeconds(currentItem.getWorkoutTime()) % TimeUnit.MINUTES.toSeconds(1));
                }
                timeView.setText(hours + minutes + seconds);
            }
            
            String extra;
            int calories;
            if (!prefs.getBoolean("UNITS_CALORIES_KKAL", true)) {
                // kcal to kJ
                calories = (int) Math.round(currentItem.getCalories() * 4.18);
                extra = LogView.this.getString(R.string.kJ);
            } else {
                calories = Math.round(currentItem.getCalories());
                extra = LogView.this.getString(R.string.kcal);
            }
            
            // Calories show only when they are non-zero and COUNT_CALORIES is on.
            if (currentItem.getCalories() == 0 || !prefs.getBoolean("COUNT_CALORIES", false)) {
                caloriesView.setVisibility(View.GONE);
            } else {
                caloriesView.setText(calories + " " + extra);
            }
            
            // Separators get orange header text, no controls and a fixed 35dp height. The light
            // theme also gives them a transparent background.
            if (currentItem.getisBoolSep()) {
                deleteButton.setVisibility(View.GONE);
                dragIcon.setVisibility(View.GONE);
                timeCaloriesLayout.setVisibility(View.GONE);
                textView.setTextColor(mStyleHelper.getOrangeColor());
                if (!mStyleHelper.isDarkTheme()) {
                    itemView.setBackgroundResource(R.drawable.selector_always_transparent);
                }
                textView.setText(currentItem.getDate());
                
                itemView.getLayoutParams().height = mainActivity.calculatePixels(35);
            } else {
                // In edit mode, current-day sets show the edit hint in the notes line, the drag
                // icon and the delete button, and dragging is enabled on the whole list. Dragging
                // is turned off again only when edit mode ends.
                if (editMode) {
                    if (!currentItem.isLastTraining()) {
                        notesView.setVisibility(View.VISIBLE);
                        notesView.setText(getString(R.string.logEditInfo));
                        logs.setDragEnabled(true);
                        timeCaloriesLayout.setVisibility(View.GONE);
                        dragIcon.setVisibility(View.VISIBLE);
                        deleteButton.setVisibility(View.VISIBLE);
                        // The delete dialog numbers the set by the item's current index, so the
                        // number stays right after drags.
                        deleteButton.setOnClickListener(new View.OnClickListener() {
                            
                            @Override
                            public void onClick(View v) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(LogView.this.getActivity());
                                builder.setMessage(LogView.this.getString(R.string.Delete) + " " + getString(R.string.Set) + " " + (myListViewItems.indexOf(currentItem) + 1) + "?")
                                        .setCancelable(true).setNegativeButton(LogView.this.getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                                            
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                
                                            }
                                        }).setPositiveButton(LogView.this.getString(R.string.Ok), new DialogInterface.OnClickListener() {
                                            
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                long id = currentItem.getId();
                                                myDBAdapter.open();
                                                myDBAdapter.deleteLogsRow(id, getArguments().getString("exerciseName"), workoutName, dateForDB, currentItem.getUuid(), true);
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
                    }
                } else {
                    deleteButton.setVisibility(View.GONE);
                    dragIcon.setVisibility(View.INVISIBLE);
                    timeCaloriesLayout.setVisibility(View.VISIBLE);
                    if (!currentItem.getInfo().equals("")) {
                        notesView.setVisibility(View.VISIBLE);
                    } else {
                        notesView.setVisibility(View.GONE);
                    }
                }
                // The weight part reads like "12.5 Kg x " in the display unit. A zero weight
                // leaves it out, so only reps or minutes show.
                float newWeight = currentItem.getWeight();
                String weightString = "";
                if (newWeight != 0) {
                    if (isCardio) {
                        if (prefs.getBoolean("UNITS_DISTANCE_KM", true)) {
                            weightString = mainActivity.formatDouble(newWeight) + " " + getString(R.string.Km) + " x ";
                        } else {
                            weightString = mainActivity.formatDouble(newWeight) + " " + getString(R.string.Mile) + " x ";
                        }
                    } else {
                        if (prefs.getBoolean("UNITS_WEIGHT_KG", true)) {
                            weightString = mainActivity.formatDouble(newWeight) + " " + getString(R.string.Kg) + " x ";
                        } else if (prefs.getBoolean("UNITS_WEIGHT_ST", true)) {
                            weightString = mainActivity.formatDouble(newWeight) + " " + getString(R.string.stone) + " x ";
                        } else if (prefs.getBoolean("UNITS_WEIGHT_LB", true)) {
                            weightString = mainActivity.formatDouble(newWeight) + " " + getString(R.string.Lb) + " x ";
                        }
                    }
                }
                String unit;
                if (!isCardio) {
                    unit = LogView.this.getString(R.string.Reps);
                } else {
                    unit = LogView.this.getString(R.string.Min);
                }
                // Set numbers restart at 1 after each date separator
                if (!Preferences.getBoolean("WORKOUT_REVERSE_LOGS", false)) {
                    // Numbers restart after every separator: [header, A, B, header, C] numbers A =
                    // 1, B = 2 and C = 1. With WORKOUT_REVERSE_LOGS the items' existing numbers
                    // are shown unchanged.
                    if (position == 0) {
                        if (!currentItem.getisBoolSep()) {
                            currentItem.setSetNr(1);
                        }
                    } else {
                        if (myListViewItems.get(position - 1).getisBoolSep()) {
                            currentItem.setSetNr(1);
                        } else {
                            currentItem.setSetNr(myListViewItems.get(position - 1).getSetNr() + 1);
                        }
                    }
                }
                
                // Time exercises show the duration from the reps value in seconds. Others show
                // weight and reps with the Reps or Min label.
                if (isTimeExercise) {
                    String min = LogView.this.getString(R.string.Min);
                    textView.setText("#" + myListViewItems.get(position).getSetNr() + ": " + TimeBasedHelper.formatTimeWithMinutes(getActivity(), Long.valueOf(mainActivity.formatDouble(currentItem.getRepsCardio())) * 1000));
                } else {
                    textView.setText("#" + myListViewItems.get(position).getSetNr() + ": " + weightString + mainActivity.formatDouble(currentItem.getRepsCardio()) + " " + unit);
                }
                
                // On touch-down the row gets the drag effect, and it is remembered with its
                // previous background for the drop handler. Returning false lets DragSortListView
                // still receive the touch.
                dragIcon.setOnTouchListener(new View.OnTouchListener() {
                    
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        
                        Drawable previousBackground = itemView.getBackground();
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            mStyleHelper.applyListItemDragEffect(itemView);
                            currentlyDraggedView = itemView;
                            currentlySavedBackground = previousBackground;
                        }
                        return false;
                    }
                });
                // Rows from earlier trainings are greyed out, cannot be deleted or dragged, and
                // are 45dp tall.
                if (currentItem.isLastTraining()) {
                    textView.setTextColor(mStyleHelper.getSecondaryTextColor());
                    notesView.setTextColor(mStyleHelper.getSecondaryTextColor());
                    caloriesView.setTextColor(mStyleHelper.getSecondaryTextColor());
                    timeView.setTextColor(mStyleHelper.getSecondaryTextColor());
                    deleteButton.setVisibility(View.GONE);
                    dragIcon.setEnabled(false);
                    itemView.getLayoutParams().height = mainActivity.calculatePixels(45);
                }
            }
            return itemView;
        }
    }

	/**
	 * Writes one set off the UI thread. Back on the UI thread it refreshes the list and drives the
	 * follow-up steps: auto countdown, set detection, superset paging and the rating prompt.
	 */
	private class AddLogTask extends AsyncTask<MyTaskParams, Void, Void> {

		@Override
		protected Void doInBackground(MyTaskParams... params){

			// Looked up again here; addLog has already returned when it was null.
			String exerciseUUID = getExerciseUUID();

			String weightString = params[0].weightString;
			String repsString = params[0].repsString;
			String timeString = params[0].timeString;
			long timeExerciseTime = params[0].timeExerciseTime;

			float weightFloat;
			float repsFloat;
			float timeFloat;
			// Empty strings count as 0.
			if(weightString.equals("")){
				weightFloat = 0;
			}else{
				weightFloat = Float.valueOf(weightString);
			}
			if(repsString.equals("")){
				repsFloat = 0;
			}else{
				repsFloat = Float.valueOf(repsString);
			}
			if(timeString.equals("")){
				timeFloat = 0;
			}else{
				timeFloat = Float.valueOf(timeString);
			}

			// New row UUID: a random UUID without dashes, 32 hex characters.
			String rowUUID = UUID.randomUUID().toString().replaceAll("-", "");

			// A non-zero preset time replaces the countdown value.
			if(timeExerciseTime != 0) {
				timeString = timeExerciseTime + "";
			}

			// Time page: the duration is combined into the workout's stored timer value, with a
			// break timer of 16000 when none is stored. Reps page: a marked value is reduced to
			// its break-timer part, so checkTimeBased no longer opens this workout on the time
			// page.
			if(repsTimePager.getCurrentItem() == 1) {
				long lastBreakTimer = myDBAdapter.getLastBreakTimer(workoutId);
				Logging.debug("TEST", "LB is " + lastBreakTimer);
				if (lastBreakTimer <= 0) {
					lastBreakTimer = 16000;
				}
				myDBAdapter.open();
				String resultingString = TimeBasedHelper.getCombinedBreakTimer(String.valueOf(lastBreakTimer), lastBreakTimer, timeString, false);
				Logging.debug("TEST", "Set exercise timer in add log, resulting string is " + resultingString);
				myDBAdapter.saveLastBreakTimer(workoutId, Long.parseLong(resultingString), workoutName, true);
			}else {
				long lastBreakTimer = myDBAdapter.getLastBreakTimer(workoutId);
				myDBAdapter.open();
				String breakTimerString = String.valueOf(lastBreakTimer);
				//a "4444" marker means the stored break timer holds a time-based value
				if(breakTimerString.contains("4444")){
					breakTimerString = TimeBasedHelper.getLastBreakTimer(breakTimerString);
				}

				myDBAdapter.saveLastBreakTimer(workoutId, Long.parseLong(breakTimerString), workoutName, true);

			}

			float calorieFactor;

			// The same factors as calculateCalories (kg 15, stone 2, lb 30), and 0 when no flag is
			// set.
			if(prefs.getBoolean("UNITS_WEIGHT_KG", true)){
				calorieFactor = 15;
			} else if(prefs.getBoolean("UNITS_WEIGHT_ST", false)){
				calorieFactor = 2;
			} else if(prefs.getBoolean("UNITS_WEIGHT_LB", false)){
				calorieFactor = 30;
			} else{
				calorieFactor = 0;
			}


			// CURRENT_LOG_TIMER_OFFSET holds a time mark. While the workout timer runs, the set's
			// time is the gap since that mark, and the mark moves to now for the next set.
			// Otherwise the set's time is 0.
			long startTime = com.lannera.point.util.Preferences.getLong("CURRENT_LOG_TIMER_OFFSET", 0);

			Date currentDate = new Date();
			long currentTime = currentDate.getTime();

			long logTime = 0;

			if(startTime > 0 && WorkoutTimer.isRunning()){
				logTime = currentTime - startTime;
				com.lannera.point.util.Preferences.putLong("CURRENT_LOG_TIMER_OFFSET", currentTime);

			}

			Logging.debug("WORKOUT_TIMER_TEST", "start time: " + new Date(startTime));
			Logging.debug("WORKOUT_TIMER_TEST", "current time: " + new Date());
			Logging.debug("WORKOUT_TIMER_TEST", "log time in ms: " + logTime);



			//elapsed log time in seconds, minus one second
			float logCalories = (logTime / 1000f) - 1;

			// For example, 90000 ms gives 89 s. A LAST_WEIGHT of 75 kg then gives 75 / 15 × 89 /
			// 60 ≈ 7.42, which rounds to 7.
			float caloriesFloat = Math.round(prefs.getFloat("LAST_WEIGHT", 0.0f) / calorieFactor * (logCalories / 60));

			caloriesFloat = Float.valueOf((mainActivity.formatDouble(caloriesFloat)));

			// Zeroed unless calorie counting is on.
			if(!prefs.getBoolean("COUNT_CALORIES", false)){
				caloriesFloat = 0;
			}

			Logging.debug("test", "workout name is " + workoutName);

			//account for the logs object being added to a different day than the current date
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss.sss", Locale.getDefault());
			// Logging on today's date keeps the exact current time. A set for another chosen day
			// gets dateForDB, which is midnight of that day when it came from the date picker.
			String currentDateAndTime = sdf.format(new Date());
			String datePortion = currentDateAndTime.substring(0,10);
			String copyOfDateForDB = dateForDB;
			String previousDatePortion = copyOfDateForDB.substring(0,10);
			String dateToSave;
			if(datePortion.equals(previousDatePortion)) {
				dateToSave = currentDateAndTime;
			} else {
				dateToSave = copyOfDateForDB;
			}


			String exerciseUnits;
			if(isCardio){
				exerciseUnits = "km";
			}else{
				exerciseUnits = "kg";
			}

			// Stored weights are in base km or kg.
			float weightConverted = mUnitConverter.to(weightFloat, exerciseUnits);


			Cursor exerciseRowCursor = myDBAdapter.getExerciseRowsWithName(getArguments().getString("exerciseName").replaceAll("'", "''"));
			// Time sets store the duration as the reps value with weight 0, and for the
			// placeholder workout the description gains the "(TimeBased)" marker that
			// checkExerciseStatus looks for. Reps sets store reps there, and for the placeholder
			// workout the description loses the marker.
			if(repsTimePager.getCurrentItem() == 1) {
				if(timeExerciseTime != 0){
					Logging.debug("TEST", "Adding exercise, time exercise time: " + timeExerciseTime);
					timeFloat = timeExerciseTime;
				}
				if (exerciseRowCursor.moveToFirst()) {
					Logging.debug("TEST", "Exercise descr contains TimeBased: " + exerciseRowCursor.getString(9).contains("(TimeBased"));
					// The marker is added once only; a description that already contains it is
					// left alone.
					if(!exerciseRowCursor.getString(9).contains("(TimeBased") && workoutName.equals("workoutThatWillNotAppearInLogs")) {
						long rowId = exerciseRowCursor.getLong(1);

						// Every other column is written back as read, so only the description
						// changes.
						myDBAdapter.updateExerciseRow(rowId, exerciseRowCursor.getString(14), exerciseRowCursor.getString(2),
								exerciseRowCursor.getString(3), exerciseRowCursor.getString(4), exerciseRowCursor.getString(5),
								exerciseRowCursor.getString(6), exerciseRowCursor.getString(7), exerciseRowCursor.getString(8),
								exerciseRowCursor.getString(9) + "(TimeBased)", exerciseRowCursor.getInt(10),
								exerciseRowCursor.getString(12), exerciseRowCursor.getString(13), true);
					}
				}
				weightFloat = 0;
				weightConverted = 0;
			}else{
				//remove the time-based marker from the exercise description when logging reps
				if(exerciseRowCursor.moveToFirst() && exerciseRowCursor.getString(9).contains("(TimeBased") && workoutName.equals("workoutThatWillNotAppearInLogs")){
					Logging.debug("TEST", "Exercise descr contains TimeBased, removing: " + exerciseRowCursor.getString(9).contains("(TimeBased"));
					long rowId = exerciseRowCursor.getLong(1);

					myDBAdapter.updateExerciseRow(rowId, exerciseRowCursor.getString(14), exerciseRowCursor.getString(2),
							exerciseRowCursor.getString(3), exerciseRowCursor.getString(4), exerciseRowCursor.getString(5),
							exerciseRowCursor.getString(6), exerciseRowCursor.getString(7), exerciseRowCursor.getString(8),
							exerciseRowCursor.getString(9).replace("(TimeBased)", ""), exerciseRowCursor.getInt(10),
							exerciseRowCursor.getString(12), exerciseRowCursor.getString(13), true);
				}

				timeFloat = repsFloat;
			}

			exerciseRowCursor.close();
			Logging.debug("TEST", "Inserting log with workout name: " + workoutName);
			// The set number and one id are passed as -1. muscleGroup is still its initial literal
			// when no exercise row matched.
			myDBAdapter.insertLogsRowCardio(-1, dateToSave, getArguments().getString("exerciseName"),
					workoutName, -1, weightConverted, timeFloat, notes.getText().toString(),
					muscleGroup, getArguments().getLong("id"), getArguments().getLong("updateId"), caloriesFloat, logTime, isSuperset,
					exerciseUUID,
					rowUUID, null, true);

			// The workout exercise row gets the last weight, value and notes.
			myDBAdapter.updateWorkoutExerciseLastCardio(getArguments().getLong("id"), weightConverted, timeFloat, notes.getText().toString());

			// Unless the timer is paused, mainActivity.resetWorkoutTimer runs after every added
			// set.
			if(!mainActivity.getIsTimerPaused()){
				mainActivity.resetWorkoutTimer();

			}

			myDBAdapter.close();

			return null;
		}

		@Override
		protected void onPostExecute(final Void result) {
			// updating the listview
			populateMyListViewItems(true);
			adapter.notifyDataSetChanged();
			mainActivity.refreshLogs(false);
			logs.setSelection(0);

			// Restarts the Done action mode when edit mode is on after the refresh.
			if(editMode){
				mainActivity.startActionMode(R.string.Done);
			}

			// With AUTO_COUNTDOWN on version 1, the break timer starts after a set, except when
			// the next exercise continues the superset. On phones that means this is a superset
			// and the next page is one too; on tablets it means the next workout exercise is a
			// superset.
			boolean timerAutoStart = Preferences.getBoolean("AUTO_COUNTDOWN");
			boolean timerEnabled = MainActivity.getVersionId() == 1 && timerAutoStart;
			if(timerEnabled && (ScreenUtils.isTablet(getActivity()) || !isSuperset || !mainActivity.getLogPager().getIsNextPageSuperset()) && !(ScreenUtils.isTablet(getActivity()) && mainActivity.isNextWorkoutExerciseSuperset())){

				boolean isBreakTimeEnabled = Preferences.getBoolean("BREAK_TIME");

				// The default of 61000 ms is the value showBreakTimerDialog stores for step 4.
				long timeToRun = Preferences.getLong("LAST_COUNTDOWN_TIME", 61000L);

				// With BREAK_TIME, the workout's stored break timer is used unless it is -1. A
				// marked value is first reduced to its break part and also flags the view as
				// time-based.
				if(isBreakTimeEnabled){
					long lastBreakTimer = myDBAdapter.getLastBreakTimer(workoutId);
					myDBAdapter.open();
					String breakTimerString = String.valueOf(lastBreakTimer);
					if(breakTimerString.contains("4444")){
						lastBreakTimer = Long.parseLong(TimeBasedHelper.getLastBreakTimer(breakTimerString));
						isTimeExercise = true;
					}

					if(lastBreakTimer != -1){
						timeToRun = lastBreakTimer;
					}
					myDBAdapter.close();
				}

				// A Timer that is already running is not restarted.
				if(!Timer.isRunning()) {
					mainActivity.processTimer(timeToRun);

					if (Preferences.getBoolean("FULLSCREEN_BREAKTIMER")) {
						FullScreenBreakTimer.start(getActivity(), workoutId, 1472, workoutName, getArguments().getString("exerciseName"));

					}
				}
			}

			// Set detection: when the day's count reaches a non-zero target, the view moves to the
			// next exercise. The return skips the superset paging below, and a failed move falls
			// through to it.
			if(Preferences.getBoolean("SETS_DETECT", false) && !isFromExerciseDetail && !isFromLogs){
				//if the number of sets for exercise is equal to the number of entered results, move to the next exercise-log
				if(ScreenUtils.isTablet(getActivity())){
					int sets = mainActivity.getSetsForWorkoutExercise(mainActivity.getCurrentLogsDialog().getCurrentPosition());
					if(sets != 0 && sets == currentSets) {
						Logging.debug("TEST_SS", "Trying to move to next frag");
						try {
							mainActivity.getCurrentLogsDialog().moveToNextLogView();
							return;
						}catch (Exception e){
							e.printStackTrace();
						}
					}
				}else{
					Logging.debug("TEST", "Number of sets is: " + currentSets);
					Logging.debug("TEST", "Targt sets: " + mainActivity.getLogPager().getCurrentSets());
					if(mainActivity.getLogPager().getCurrentSets() != 0 && currentSets == mainActivity.getLogPager().getCurrentSets()) {
						try {
							mainActivity.getLogPager().moveToPage(mainActivity.getLogPager().getCurrentPage() + 1);
							return;
						}catch (Exception e){
							e.printStackTrace();
						}
					}
				}
			}

			// Supersets: while the next exercise belongs to the superset, the first position is
			// remembered (only while it is -1) and the view advances. At the last exercise it
			// returns to the remembered start, and on phones the start is then reset to -1.
			if(isSuperset){
				if(ScreenUtils.isTablet(getActivity())){
					if(mainActivity.isNextWorkoutExerciseSuperset()) {
						if(mainActivity.getCurrentLogsDialog().getSuperSetStartPosition() == -1){
							mainActivity.getCurrentLogsDialog().setSuperSetStartPosition(mainActivity.getCurrentLogsDialog().getCurrentPosition());
						}
						mainActivity.getCurrentLogsDialog().moveToNextLogView();

					}else{
						//we need to move to the start position now
						mainActivity.getCurrentLogsDialog().moveToStarterLogView();
					}
				}else{
					if (mainActivity.getLogPager().getIsNextPageSuperset()) {
						if (mainActivity.getLogPager().getSupersetStartPosition() == -1) {
							mainActivity.getLogPager().setSupersetStartPosition(mainActivity.getLogPager().getCurrentPage());
						}
						mainActivity.getLogPager().moveToPage(mainActivity.getLogPager().getCurrentPage() + 1);

					} else {
						mainActivity.getLogPager().moveToPage(mainActivity.getLogPager().getSupersetStartPosition());
						mainActivity.getLogPager().setSupersetStartPosition(-1);
					}
				}
			}else{
				// A non-superset set in the workout pager clears any superset start position.
				if (!getArguments().getBoolean("fromLogs") && mainActivity.getLogPager() != null) {
					mainActivity.getLogPager().setSupersetStartPosition(-1);
				}
			}
			// Counts every added log; the rating prompt appears at the 30th, 60th and 90th.
			int val = Preferences.getInt("RATE_LOGS_COUNT", 0);
			val++;
			Preferences.putInt("RATE_LOGS_COUNT", val);
			if(val == 30 || val == 60 || val == 90){
				mainActivity.showAppRater();
			}

		}

	}

}

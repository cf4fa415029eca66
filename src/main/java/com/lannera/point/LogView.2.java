package com.lannera.point;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cengalabs.flatui.FlatButton;
import com.lannera.point.util.DecimalDigitsInputFilter;
import com.lannera.point.util.ExerciseTimer;
import com.lannera.point.util.Logging;
import com.lannera.point.util.Preferences;
import com.lannera.point.util.ScreenUtils;
import com.lannera.point.util.TutorialHelper;
import com.mobeta.android.dslv.DragSortListView;
import com.mobeta.android.dslv.SimpleFloatViewManager;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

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
public class LogView extends BaseFragment implements Timer.TimerDelegate, WorkoutTimer.WorkoutTimerDelegate,
        ExerciseTimer.TimerDelegate {

	private ViewPager repsTimePager;
	private TimeRepsPagerAdapter timeRepsPagerAdapter;

	/**
	 * The pages are never inflated here. instantiateItem returns the two layouts that already sit
	 * inside the pager in workoutlogview: page 0 is weight/reps and page 1 is time. getCount is
	 * fixed at 2, so only those positions are requested.
	 */
	class TimeRepsPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public Object instantiateItem(ViewGroup collection, int position) {
			int resId = 0;
			switch (position) {
			case 0:
				resId = R.id.llLogViewWeightRepsLayout;
				break;
			case 1:
				resId = R.id.llLogViewTimeLayout;
				break;
			}
			return collection.findViewById(resId);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// The page key is the view itself, returned by instantiateItem, so an identity check
			// is enough.
			return arg0 == arg1;
		}

		@Override
		public void destroyItem(ViewGroup collection, int position, Object view) {
			collection.removeView((View) view);
		}

	}

	private DragSortListView logs;
	/**
	 * Replaced by column 3 of the matching exercise row. The initial string remains only when no
	 * row matches.
	 */
	String muscleGroup = "exerciseMuscleGroup";
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;

	private static long workoutExerciseId;
	private int isSeparator;

	private boolean isSuperset;
	/**
	 * to check if the exercise is cardio for showing KM & Minutes or mile & Minutes
	 * instead of Kg & Reps
	 */
	private boolean isCardio;

	private long workoutId;
	boolean isFromSingleWorkout;
	boolean isFromExerciseDetail;

	boolean isFromLogs;
	private String passedDateFromLogs;

	// Flag to show reps & weight or time
	private boolean isTimeExercise;
	private boolean preventHandleScreenOrientation = false;

	private DateFormat dateFormat;
	private EditText weight;
	private EditText reps;
	private Button save;
	private ImageButton add;
	private ImageButton timeAdd;

	private ImageView timeTimer;

	private Calendar calendar;
	private Button date;
	private Button timeDate;

	private EditText notes;

	private ImageView timer;

	private FrameLayout timerCombinedLayout;
	private FrameLayout timeTimerCombinedLayout;
	private View timerButton;
	private View timeTimerButton;

	private EditText time;

	private ImageView workoutTimerImage;
	private ImageView workoutTimeTimerImage;
	private LinearLayout workoutTimer;
	private LinearLayout dateAndTimer;
	private TextView exerciseName;
	private Button buttonWorkoutTimer;
	private Button timeButtonWorkoutTimer;
	private Button timerCountTextView;
	private Button timeTimerCountTextView;

	// Timer object
	private Timer countDown;

	private Button timerStart;

	private String currentOldLogsDate;
	private String dateForDB;
	private ArrayAdapter<ListViewItem> adapter;

	private DBAdapter myDBAdapter;

	/**
	 * Stays 0 unless the count above runs.
	 */
	int logsCount = 0;

	/**
	 * Builds either the full log screen or, when isSeparator is non-zero, only a separator header.
	 * The tutorial listener below is registered in both cases unless a tutorial is already flagged
	 * as showing.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		/**
		 * Declare that the fragment has an action bar
		 */
		setHasOptionsMenu(true);

		View view = null;

		// Any value other than 0 takes the separator branch, which sets only exerciseName and
		// leaves every other view field null.
		isSeparator = getArguments().getInt("isSeparator");
		isSuperset = getArguments().getBoolean("superset");
		workoutId = getArguments().getLong("workoutId");
		// Static, so all LogView instances share one value and the most recently created
		// fragment's id overwrites it.
		workoutExerciseId = getArguments().getLong("id");
		preventHandleScreenOrientation = getArguments().getBoolean("preventHandleScreenOrientation", false);
		isFromSingleWorkout = getArguments().getBoolean("isFromSingleWorkout", false);
		isFromExerciseDetail = getArguments().getBoolean("isFromExerciseDetail", false);
		isFromLogs = getArguments().getBoolean("isFromLogs", false);

		if (isSeparator == 0) {
			view = inflater.inflate(R.layout.workoutlogview, container, false);

			myDBAdapter = new DBAdapter(getActivity());

			// Count the existing logs
			if (MainActivity.getVersionId() == 0 && (isFromExerciseDetail || isFromLogs)) {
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
			// isTimeExercise follows the selected page. It changes only on a page selection, so
			// until then it keeps whatever value it already had.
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
			timerStart.setText(getString(R.string.Start) + " " + "\u279F");

			timerButton = view.findViewById(R.id.timer_button);
			timeTimerButton = view.findViewById(R.id.time_timer_button);

			buttonWorkoutTimer = (Button) view.findViewById(R.id.bWorkoutLogViewWorkoutTimer);
			timeButtonWorkoutTimer = (Button) view.findViewById(R.id.bWorkoutLogViewTimeWorkoutTimer);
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

			if (MainActivity.isWorkoutTimerRunning()) {
				if (MainActivity.getPageNum() == 0) {
					mainActivity.setCurrentExerciseLogButton(buttonWorkoutTimer);
					mainActivity.setExerciseLogLayouts(workoutTimer, dateAndTimer);
				} else if (MainActivity.getPageNum() == 2) {
					mainActivity.setCurrentLogsForWorkoutButton(buttonWorkoutTimer);
					mainActivity.setLogsForWorkoutLayout(workoutTimer, dateAndTimer);
				}
			}

			// Timestamp for new rows. Its first 10 characters are the yyyy-MM-dd part, and the
			// date check below compares against exactly those characters.
			dateForDB = "" + android.text.format.DateFormat.format("yyyy-MM-dd-HH:mm:ss.sss", new Date());
			// Keeps the creation-time stamp even when dateForDB is replaced by the passed-in date
			// further down.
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

			myDBAdapter.open();
			Cursor cursor1 = myDBAdapter
					.getExerciseRowsWithName(bundle.getString("exerciseName").replaceAll("'", "''"));

			// Column 3 is read as the muscle group. If several rows match, the last row decides
			// isCardio and the hints. If no row matches, muscleGroup keeps its initial string and
			// isCardio keeps its previous value.
			for (cursor1.moveToFirst(); !(cursor1.isAfterLast()); cursor1.moveToNext()) {

				muscleGroup = cursor1.getString(3);
				// Units of measurement for distance/time
				if (cursor1.getString(3).equals("Cardio")) {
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
			// No sign and a decimal point allowed, so negative values cannot be typed into reps.
			reps.setKeyListener(DigitsKeyListener.getInstance(false, true));
			// All three fields get the same filter, so weight, reps and time accept the same
			// number format.
			weight.setFilters(new InputFilter[] { new DecimalDigitsInputFilter(20, 3) });
			reps.setFilters(new InputFilter[] { new DecimalDigitsInputFilter(20, 3) });
			time.setFilters(new InputFilter[] { new DecimalDigitsInputFilter(20, 3) });

			// passedDateFromLogs must be non-null, because equals is called on it. It is compared
			// with today's yyyy-MM-dd prefix to choose between showing the current time and
			// showing the passed date.
			if (passedDateFromLogs.equals(dateForDB.toString().substring(0, 10)))

			{
				// If the passed date is today, show the current date and time
				dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault());
				date.setText(dateFormat.format(new Date()) + "");
				timeDate.setText(dateFormat.format(new Date()) + "");

			} else

			{
				// Otherwise show the date that was passed in as an argument
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd-hh:mm:ss.sss");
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

				// dateForDB is rewritten from the passed date, so logs added on this screen are
				// stored under that day rather than under the moment the screen opened.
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
			SimpleFloatViewManager simpleFloatViewManager = new SimpleFloatViewManager(logs);
			// Fully transparent background for the row being dragged, so only the row's own
			// content is drawn while it floats.
			simpleFloatViewManager.setBackgroundColor(0x00000000);
			logs.setFloatViewManager(simpleFloatViewManager);

			if (mStyleHelper.isDarkTheme()) {
				logs.setDivider(new ColorDrawable(mStyleHelper.getSecondaryTextColor()));
				// The dark theme gets a divider in the secondary text colour, with its height
				// given by calculatePixels(1). The light theme uses the drawable's own height.
				logs.setDividerHeight(mainActivity.calculatePixels(1));
			} else {
				logs.setDivider(getResources().getDrawable(R.drawable.full_bleed_divider));
			}

			save = (FlatButton) view.findViewById(R.id.bWorkoutLogViewSave);
			save.setTextColor(getResources().getColorStateList(R.color.selector_button_text));
			// Save starts hidden. This section never makes it visible again.
			save.setVisibility(View.GONE);

			// The adapter is created on the UI thread before the background load starts.
			adapter = new MyListAdapter();

			// Items load off the UI thread. Filling the list and wiring the listeners wait for
			// onPostExecute, which runs on the UI thread after the load, so the handlers are
			// attached only once the data exists.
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
			view = inflater.inflate(R.layout.workoutlogviewseparator, container, false);

			exerciseName = (TextView) view.findViewById(R.id.tvLogViewHeaderName);
			exerciseName.setText(getArguments().getString("exerciseName"));
			exerciseName.setTextColor(mStyleHelper.getPrimaryTextColor());
		}

		// Only one tutorial overlay at a time. The flag is set at the start of the layout callback
		// below, before any scenario starts, and it is not cleared in this method.
		if (Preferences.getBoolean("TUT_LOGVIEW_CURRENTLY_SHOWING")) {
			return view;
		}

		// view is assigned more than once, so the anonymous listener needs this final copy.
		final View lastView = view;

		/***************** TUTORIALS ********************************/
		ViewTreeObserver vto = view.getViewTreeObserver();
		// Waits for the first layout so the target views have positions and sizes. For example,
		// add.getWidth() would still be 0 before layout.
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

				// Set before a scenario starts, so other LogView instances laid out meanwhile
				// return early at the check above.
				Preferences.putBoolean("TUT_LOGVIEW_CURRENTLY_SHOWING", true);

				if (isTimeExercise) {
					TutorialHelper.getInstance(mainActivity, true);
					TutorialHelper.setIsTimeBased(true);
					Logging.debug("TEST", "Launchng tutorial for a time based exercise");
					// Each branch starts the earliest step not yet shown, but only if every later
					// step is also unshown. A later step that was already shown therefore
					// suppresses the earlier ones. The time-based chain also checks steps 7 and 8.
					if (!Preferences.getBoolean("TUT_LOGVIEW_SHOWN") && !Preferences.getBoolean("TUT_LOGVIEW_SHOWN2")
							&& !Preferences.getBoolean("TUT_LOGVIEW_SHOWN3") && !Preferences.getBoolean("TUT_LOGVIEW_SHOWN4")
							&& !Preferences.getBoolean("TUT_LOGVIEW_SHOWN5") && !Preferences.getBoolean("TUT_LOGVIEW_SHOWN7")
							&& !Preferences.getBoolean("TUT_LOGVIEW_SHOWN8")) {
						// Time-based targets: the time layout's timer, add button, time field and
						// start button.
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
						// The End variant is chosen once step 4 has already been shown.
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
						TutorialHelper.getInstance(mainActivity).startLogScenario8(timerStart, add, repsTimePager);
					} else if (!Preferences.getBoolean("TUT_LOGVIEW_SHOWN4") && !Preferences.getBoolean("TUT_LOGVIEW_SHOWN5")) {
						TutorialHelper.getInstance(mainActivity).startLogScenario4(repsTimePager, add);
					} else if (!Preferences.getBoolean("TUT_LOGVIEW_SHOWN5") && !Preferences.getBoolean("TUT_LOGVIEW_SHOWN6")) {
						TutorialHelper.getInstance(mainActivity).startLogScenario5(add, add.getWidth());
					} else if (!Preferences.getBoolean("TUT_LOGVIEW_SHOWN6")) {
						TutorialHelper.getInstance(mainActivity).startLogScenario6();
					}
				} else {
					Logging.debug("TEST", "Launchng tutorial for a rep/weight based exercise");
					if (!Preferences.getBoolean("TUT_LOGVIEW_SHOWN") && !Preferences.getBoolean("TUT_LOGVIEW_SHOWN2")
							&& !Preferences.getBoolean("TUT_LOGVIEW_SHOWN3") && !Preferences.getBoolean("TUT_LOGVIEW_SHOWN4")
							&& !Preferences.getBoolean("TUT_LOGVIEW_SHOWN5")) {
						// The rep/weight layout has no time field or start button for this step,
						// so both are passed as null.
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
			// Tablets in the dark theme also recolour the main container background.
			LinearLayout llLogViewMainContainer = (LinearLayout) view.findViewById(R.id.llLogViewMainContainer);
			llLogViewMainContainer.setBackgroundColor(mStyleHelper.getMainBackgroundColor());
		}
		/* END OF TABLET */

		return view;
	}

}

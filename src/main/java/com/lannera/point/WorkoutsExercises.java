/*
 * Shows and edits the exercises and header rows of one workout, whose name arrives as the
 * "workoutName" argument. populateMyListViewItems reads the rows through DBAdapter into
 * myListViewItems, and MyListAdapter draws that same list in a DragSortListView. Options menu
 * items switch on one of five mode flags, which changes how getView draws rows and how clicks are
 * handled, until performSaveClick or onBackPressed clears the flag. Edits are written through
 * DBAdapter and then handed to QuerySendHelper or mainActivity.startSyncTask. The fragment also
 * drives the shared WorkoutTimer as its delegate, opens log screens (a dialog on tablets, a pushed
 * fragment on phones) and shares the workout.
 */
package com.lannera.point;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import biz.kasual.materialnumberpicker.MaterialNumberPicker;

import com.lannera.point.util.ImageHelper;
import com.lannera.point.util.Logging;
import com.lannera.point.util.LogsDialog;
import com.lannera.point.util.Preferences;
import com.lannera.point.util.QuerySendHelper;
import com.lannera.point.util.ScreenUtils;
import com.lannera.point.util.SummaryHelper;
import com.lannera.point.util.TimeBasedHelper;
import com.lannera.point.util.WearCommunicationHelper;
import com.lannera.point.view.HelpFragment;
import com.flurry.android.FlurryAgent;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.mobeta.android.dslv.DragSortListView;
import com.mobeta.android.dslv.SimpleFloatViewManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers as the WorkoutTimer delegate from onStart to onStop, so timer ticks update timerTime
 * only while the fragment is started.
 */
public class WorkoutsExercises extends BaseFragment implements WorkoutTimer.WorkoutTimerDelegate {
	/**
	 * Backing list for MyListAdapter, which gets this same list object in its constructor. Code
	 * therefore changes it in place and then calls notifyDataSetChanged, and
	 * populateMyListViewItems clears and refills it rather than assigning a new list.
	 */
	private List<ListViewItem> myListViewItems = new ArrayList<>();
	/**
	 * Rows for the share dialog's friends spinner. Index 0 is a prompt row, and UsersAdapter reads
	 * this field by position.
	 */
	private List<ListViewItem> friends = new ArrayList<>();
	private ImageView plus;
	private TextView addExercises;
	private ArrayAdapter<ListViewItem> adapter;
	private DBAdapter myDBAdapter;
	private DragSortListView workoutsExercises;
	/**
	 * Mode flags set by the options menu. performSaveClick and onBackPressed test them in the
	 * order declared here and handle only the first one that is true.
	 */
	private boolean editMode = false;
	private boolean addSetsXRepsMode = false;
	private boolean addSupersetsMode = false;
	private boolean breakTimerMode = false;
	private boolean setExerciseTimeMode = false;
	private Resources resources;
	private String currentPackage;
	/**
	 * Timestamp taken once in onCreateView and passed to SummaryHelper both at creation and when
	 * the timer is stopped.
	 */
	private String dateForDB;
	private ImageView timerButton;
	private TextView timerText;
	private TextView timerTime;
	private LinearLayout timerLayout;

	private SummaryHelper mSummaryHelper;
	private ArrayAdapter<ListViewItem> friendsAdapter;
	/**
	 * Row and background saved by a drag handle's touch listener, so a drop that ends where it
	 * started can restore the original background.
	 */
	private View currentlyDraggedView;
	private Drawable currentlySavedBackground;
	/**
	 * Edit icon of the first exercise row that getView builds. The tutorial's second tip points at
	 * it, so it stays null until rows have been drawn.
	 */
	private View firstPencil = null;
	/**
	 * Recipient chosen in the share dialog, either from the friends spinner or typed. It is reset
	 * to empty each time the dialog opens or is cancelled.
	 */
	String mailToSend = "";

	/**
	 * Every later database call reads the workout name back from this argument with
	 * getArguments().getString("workoutName"), so the fragment must be created through this
	 * factory.
	 */
	public static WorkoutsExercises newInstance(String workoutsName) {
		WorkoutsExercises f = new WorkoutsExercises();

		// Supply the workout name as an argument.
		Bundle args = new Bundle();
		args.putString("workoutName", workoutsName);
		f.setArguments(args);

		return f;
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		View v = inflater
				.inflate(R.layout.workoutsexercises, container, false);
		setHasOptionsMenu(true);
		myDBAdapter = new DBAdapter(getActivity());

		// Session timestamp in a 24-hour format. The same value is reused for the workout summary
		// when the timer is stopped.
		DateFormat formatter = new DateFormat();
		dateForDB = formatter.format("yyyy-MM-dd-HH:mm:ss.sss", new java.util.Date())+"";

		mSummaryHelper = new SummaryHelper(getActivity(), dateForDB, getArguments().getString("workoutName"));
		timerButton = (ImageView) v.findViewById(R.id.ibWorkoutExercisesStart);

		timerText = (TextView)v.findViewById(R.id.tvWorkoutExercisesTimerText);
		timerTime = (TextView)v.findViewById(R.id.tvWorkoutExercisesTimerTime);
		mStyleHelper.setTextViewStyle(timerText, 18.0f, Typeface.NORMAL);
		timerText.setTextColor(mStyleHelper.getOrangeColor());
		mStyleHelper.setTextViewStyle(timerTime, 18.0f, Typeface.NORMAL);
		timerTime.setTextColor(mStyleHelper.getOrangeColor());
		RelativeLayout relativeLayout = (RelativeLayout)v.findViewById(R.id.rlWorkoutExercisesTimerLayout);
		relativeLayout.setBackgroundColor(mStyleHelper.getNavBarsColor());
		timerLayout = (LinearLayout)v.findViewById(R.id.llWorkoutTimer);
		workoutsExercises = (DragSortListView) v
				.findViewById(R.id.lvWorkoutsExercises);
		// A transparent float view makes the row being dragged show its own background, which the
		// drag handle's touch listener has just styled.
		SimpleFloatViewManager simpleFloatViewManager = new SimpleFloatViewManager(workoutsExercises);
		simpleFloatViewManager.setBackgroundColor(Color.TRANSPARENT);
		workoutsExercises.setFloatViewManager(simpleFloatViewManager);
		resources = getResources();
		currentPackage = getActivity().getPackageName();
		plus = (ImageView) v.findViewById(R.id.ivWorkoutExercisesAdd);
		addExercises = (TextView) v.findViewById(R.id.tvWorkoutExericsesAdd);
		mStyleHelper.setTextViewStyle(addExercises, 16.0f, Typeface.NORMAL);
		addExercises.setTextColor(mStyleHelper.getOrangeColor());

		// Fills the list from the database and toggles the empty-state views, then attaches a
		// fresh adapter over that list.
		populateMyListViewItems();
		populateWorkoutsExercisesListView();

		// The remove, drop, item click and button listeners all act on myListViewItems and
		// myDBAdapter, so both must be set up before these calls.
		registerRemoveListener();
		registerDropListener();
		registerClickCallback();
		registerOnClickListener();

		// Tutorial tips are shown only on phones. Waiting for a global layout pass lets getView
		// run first, so firstPencil has been assigned before it is used as a target.
		if (!ScreenUtils.isTablet(getActivity())) {
			v.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

				@Override
				public void onGlobalLayout() {
					// Chain of tips: if neither tip has been shown, the overflow-menu tip appears
					// first, and dismissing it marks it shown and opens the pencil tip. If only
					// the pencil tip is pending, it is shown on its own. Each flag is written only
					// on dismissal.
					if (!Preferences.getBoolean("TUT_WORKOUTEXERCISES1_SHOWN")
							&& !Preferences.getBoolean("TUT_WORKOUTEXERCISES2_SHOWN")) {
						mainActivity.createShowcase(mainActivity.getOverflowReference(), getString(R.string.TippWorkoutActions), new TapTargetView.Listener() {
							@Override
							public void onTargetClick(TapTargetView view) {
								view.dismiss(false);
							}

							@Override
							public void onTargetDismissed(TapTargetView view, boolean userInitiated) {
								Preferences.putBoolean("TUT_WORKOUTEXERCISES1_SHOWN", true);
								super.onTargetDismissed(view, userInitiated);
								mainActivity.createShowcase(firstPencil, getString(R.string.TippAddLog), new TapTargetView.Listener() {
									@Override
									public void onTargetDismissed(TapTargetView view, boolean userInitiated) {
										Preferences.putBoolean("TUT_WORKOUTEXERCISES2_SHOWN", true);
										super.onTargetDismissed(view, userInitiated);
									}
								});
							}
						});
					} else if (!Preferences.getBoolean("TUT_WORKOUTEXERCISES2_SHOWN")) {
						mainActivity.createShowcase(firstPencil, getString(R.string.TippAddLog), new TapTargetView.Listener() {
							@Override
							public void onTargetDismissed(TapTargetView view, boolean userInitiated) {
								Preferences.putBoolean("TUT_WORKOUTEXERCISES2_SHOWN", true);
								super.onTargetDismissed(view, userInitiated);
							}
						});
					}
					// Removing the listener inside the first callback limits the tutorial check to
					// one layout pass per created view.
					v.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
			});
		}

		return v;
	}

	/**
	 * Reloads rows from the database and replaces the adapter. getOptionsMenuRes calls this when
	 * another screen has set the refresh flag.
	 */
	public void refreshList() {
		populateMyListViewItems();
		populateWorkoutsExercisesListView();
	}

	/**
	 * Empty strings are ignored, and so are calls that arrive before onCreateView has bound
	 * timerTime, so a tick from the shared timer never clears or dereferences the label.
	 */
	@Override
	public void onWorkoutTimerUpdate(String timerString) {
		if (!TextUtils.isEmpty(timerString) && timerTime != null) {
			timerTime.setText(timerString);
		}

	}

	/**
	 * Resets the timer area to its idle state: hidden elapsed time, zeroed text and the Start
	 * label. checkTimer reuses this for the not-running case.
	 */
	@Override
	public void onWorkoutTimerStop() {
		timerTime.setVisibility(View.GONE);
		timerTime.setText("00:00:00");
		timerText.setText(getString(R.string.Start));
	}

	/**
	 * Syncs the timer area with the shared WorkoutTimer. A running timer shows Stop and the
	 * elapsed time, left-aligned. A stopped timer resets and centres. The layout params object is
	 * changed in place and then set again so the RelativeLayout applies the new rules.
	 */
	private void checkTimer() {
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)timerLayout.getLayoutParams();
		if (WorkoutTimer.isRunning()) {
			Logging.debug("TEST", "Timer running, setting layout to left");
			timerButton.setImageDrawable(getResources().getDrawable(R.drawable.selector_button_global_timer_running));
			timerText.setText(getString(R.string.Stop));
			onWorkoutTimerUpdate(WorkoutTimer.getCurrentTimeString());
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			timerTime.setVisibility(View.VISIBLE);
			onWorkoutTimerUpdate(WorkoutTimer.getCurrentTimeString());
		} else {
			Logging.debug("TEST", "Timer not running, setting layout to center");
			timerButton.setImageDrawable(getResources().getDrawable(R.drawable.selector_button_global_timer));
			onWorkoutTimerStop();
			// The left rule is removed before centring, because both rules on the same params
			// would conflict after the timer has been running.
			layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			timerTime.setVisibility(View.GONE);
		}
		timerLayout.setLayoutParams(layoutParams);
	}

	private void registerOnClickListener() {
		plus.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				addExerciseToWorkout();

			}
		});

		addExercises.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addExerciseToWorkout();
			}
		});

		// A tap when the timer is idle starts the workout at once. A tap while it runs asks for
		// confirmation before stopping, so the timer cannot be stopped by accident.
		timerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!WorkoutTimer.isRunning()) {
					startTimer();
				} else {
					AlertDialog.Builder stopTimerBuilder = new Builder(getActivity());
					stopTimerBuilder.setMessage(getString(R.string.stop_timer))
							.setCancelable(true)
							.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									dialogInterface.dismiss();
								}
							})
							.setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									//stop timer
									WorkoutTimer.stop();
									// Sending 0 to the wearable signals that the timer is stopped,
									// where a start sends the current time in milliseconds.
									WearCommunicationHelper.getInstance(getActivity()).sendWorkoutTimer(0);
									RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)timerLayout.getLayoutParams();
									layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
									layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
									timerLayout.setLayoutParams(layoutParams);
									timerButton.setImageDrawable(getResources().getDrawable(R.drawable.selector_button_global_timer));
									// The summary helper is rebuilt with the timestamp captured
									// when this view was created before the summary is shown.
									mSummaryHelper = new SummaryHelper(getActivity(), dateForDB, getArguments().getString("workoutName"));
									mSummaryHelper.showWorkoutSummary();
								}
							});
					AlertDialog alert = stopTimerBuilder.create();
					alert.show();
					mStyleHelper.updateDialogUiTheme(alert);
				}
			}
		});
	}

	/**
	 * Starts a workout by opening the log screen for the first exercise, then launching the timer.
	 * The parallel arrays give the log pager one entry per row, headers included, so pager
	 * positions match list positions. An empty list does nothing.
	 */
	private void startTimer() {
		if (myListViewItems.size() > 0) {
			long[] logViewIds = new long[myListViewItems.size()];
			long[] logViewExerciseIds = new long[myListViewItems.size()];
			String[] logViewTitles = new String[myListViewItems.size()];
			String[] logViewSetsReps = new String[myListViewItems.size()];
			int[] logViewIsSeparator = new int[myListViewItems.size()];
			long[] logViewWorkoutExerciseIds = new long[myListViewItems.size()];
			boolean[] logViewIsSuperset = new boolean[myListViewItems.size()];
			// Stays -1 until the first row whose separator flag is 0, so a workout made only of
			// headers never opens a log screen or starts the timer.
			int indexOfFirstItem = -1;
			for (int i = 0; i < myListViewItems.size(); i++) {
				ListViewItem item = myListViewItems.get(i);
				if (indexOfFirstItem == -1 && item.getIsSeparator() == 0) {
					indexOfFirstItem = i;
				}
				logViewIds[i] = item.getId();
				logViewExerciseIds[i] = item.getExerciseId();
				logViewTitles[i] = item.getText();
				logViewSetsReps[i] = item.getFormattedSetReps();
				logViewIsSeparator[i] = item.getIsSeparator();
				logViewWorkoutExerciseIds[i] = item.getWorkoutId();
				logViewIsSuperset[i] = item.isSuperset();
			}
			if (indexOfFirstItem != -1) {
				// The start page is the index of the first exercise row. For example, with rows
				// [header, squat, bench] the pager opens at index 1.
				LogViewViewPager logView = LogViewViewPager.newInstance(logViewIds, logViewTitles, logViewIsSeparator, myListViewItems.indexOf(myListViewItems.get(indexOfFirstItem)), logViewExerciseIds, logViewSetsReps, logViewWorkoutExerciseIds, logViewIsSuperset);
				String toolbarName = myListViewItems.get(indexOfFirstItem).getFormattedSetReps();
				if (ScreenUtils.isTablet(getActivity())) {
					ListViewItem detailedItem = myListViewItems.get(indexOfFirstItem);
					Logging.debug("TEST_LOGS", "Loading logView on tablet, isSeparator:" + detailedItem.getIsSeparator());
					DateFormat formatter = new DateFormat();
					String dateForDB = formatter.format("yyyy-MM-dd-HH:mm:ss.sss", new java.util.Date()) + "";
					LogView tabletLogView = LogView.newInstance(detailedItem.getWorkoutId(), detailedItem.getText(), detailedItem.getIsSeparator(), false, dateForDB, detailedItem.getExerciseId(), detailedItem.getWorkoutId(), detailedItem.isSuperset(), false, true);
					// On tablets the logs open in a LogsDialog with fixed position arguments, not
					// the edit icon coordinates that getView passes. The dialog is registered with
					// mainActivity so getLogViewAtPosition can later retitle it.
					LogsDialog dialog = new LogsDialog(tabletLogView, 5000, 5000, detailedItem.getText(), mainActivity, indexOfFirstItem, detailedItem.getFormattedSetRepsTablet());
					dialog.show(getChildFragmentManager(), "");
					mainActivity.setCurrentLogsDialog(dialog);
				} else {
					mainActivity.pushFragments("1", logView, true, true, "WorkoutsLogsFragment", toolbarName);
				}
			}
			// Returns before the timer launches when there is no exercise row, so the timer only
			// runs alongside an opened log screen.
			if (indexOfFirstItem == -1) {
				return;
			}
			WorkoutTimer.launch(0, getActivity(), 0);
			WearCommunicationHelper.getInstance(getActivity()).sendWorkoutTimer(Calendar.getInstance().getTimeInMillis());
			// On tablets the fragment stays visible beside the logs dialog, so it registers as
			// delegate again and refreshes the timer area at once.
			if (ScreenUtils.isTablet(getActivity())) {
				WorkoutTimer.setDelegate(this);
				checkTimer();
			}
		}
	}

	@Override
	public void onStart() {
		// The delegate is set before checkTimer, so the timer state shown and the updates that
		// follow both come through this fragment.
		WorkoutTimer.setDelegate(this);
		checkTimer();
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Detaching the delegate stops timer callbacks from reaching views of a fragment that is
		// no longer visible.
		WorkoutTimer.removeDelegate(this);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// On tablets the timer area is refreshed whenever the options menu is rebuilt.
		if (ScreenUtils.isTablet(getActivity())) {
			checkTimer();
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Handles a finished drag from position from to position to. The item is moved in memory,
	 * superset flags are re-evaluated for every exercise row, and every row's order index is
	 * written to the database. The list is then reloaded.
	 */
	private void registerDropListener() {
		workoutsExercises
				.setDropListener(new DragSortListView.DropListener() {
					@Override
					public void drop(int from, int to) {
						if (from != to) {
							ListViewItem item = myListViewItems.get(from);
							myListViewItems.remove(from);
							myListViewItems.add(to, item);
							// updateSuperset opens and closes the adapter itself, so the adapter
							// is opened again before each order update in the same pass.
							for (int i = 0; i < myListViewItems.size(); i++) {
								if (myListViewItems.get(i).getIsSeparator() == 0) {
									Logging.debug("TEST", "Updating " + i + " superset is " + myListViewItems.get(i).isSuperset());
									updateSuperset(i, myListViewItems.get(i).getId(), myListViewItems.get(i).isSuperset());
								}
								myDBAdapter.open();
								// Only the final row is written with the trailing flag true, and
								// that is when the query task starts. For example, with four rows
								// indexes 0 to 2 pass false and index 3 passes true.
								if (i < myListViewItems.size() - 1) {
									myDBAdapter.updateWorkoutExerciseOrder(myListViewItems.get(i).getUuid(), myListViewItems.get(i).getId(), i, getArguments().getString("workoutName"), false);
								} else {
									myDBAdapter.updateWorkoutExerciseOrder(myListViewItems.get(i).getUuid(), myListViewItems.get(i).getId(), i, getArguments().getString("workoutName"), true);
									QuerySendHelper.getInstance(getActivity()).startQueryTask();
								}
							}


							myDBAdapter.close();
							populateMyListViewItems();
							adapter.notifyDataSetChanged();
						} else {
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
	 * Handles the DragSortListView remove gesture by asking for confirmation before deleting the
	 * row at position which.
	 */
	private void registerRemoveListener() {
		DragSortListView.RemoveListener removeListener = new DragSortListView.RemoveListener() {
			@Override
			public void remove(final int which) {
				AlertDialog.Builder builder = new Builder(
						getActivity());
				builder.setMessage(getString(R.string.Delete) + " "
						+ myListViewItems.get(which).getText() + "?")
						.setCancelable(true)
						.setNegativeButton(getString(R.string.Cancel),
								new DialogInterface.OnClickListener() {
									// On cancel the item is still in the list, and notifying the
									// adapter redraws it.
									public void onClick(DialogInterface dialog,
									                    int id) {
										adapter.notifyDataSetChanged();
									}
								})
						.setPositiveButton(getString(R.string.Ok),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
									                    int id) {
										// Deletes the row by id and uuid, then drops it from
										// memory. Superset flags are re-evaluated for the
										// remaining exercise rows because removing a row changes
										// who each row's neighbours are.
										myDBAdapter.open();
										myDBAdapter
												.deleteWorkoutRow(myListViewItems.get(which).getId(), myListViewItems.get(which).getUuid(), null, getArguments().getString("workoutName"), true);
										myDBAdapter.close();
										myListViewItems.remove(which);
										for (int i = 0; i < myListViewItems.size(); i++) {
											if (myListViewItems.get(i).getIsSeparator() == 0) {
												updateSuperset(i, myListViewItems.get(i).getId(), myListViewItems.get(i).isSuperset());
											}
										}
										QuerySendHelper.getInstance(getActivity()).startQueryTask();
										populateMyListViewItems();
										adapter.notifyDataSetChanged();
									}
								});
				AlertDialog alert = builder.create();
				alert.show();
				mStyleHelper.updateDialogUiTheme(alert);
			}
		};

		workoutsExercises.setRemoveListener(removeListener);
	}

	/**
	 * Handles the action-mode Done button. The break timer and exercise timer modes have already
	 * saved each change from their dialogs, so they only leave the mode, start a sync and return
	 * early. The other modes fall through to the shared sync and super.performSaveClick.
	 */
	public void performSaveClick() {
		if (editMode) {
			editMode = false;
			setIsEditing(false);
			workoutsExercises.setDragEnabled(false);
			adapter.notifyDataSetChanged();
		} else if (addSetsXRepsMode) {
			addSetsXRepsMode = false;
			setIsEditing(false);
			workoutsExercises.setDragEnabled(false);
			adapter.notifyDataSetChanged();
		} else if (breakTimerMode) {
			isEditing = true;
			mainActivity.finishActionMode();
			workoutsExercises.setDragEnabled(false);
			adapter.notifyDataSetChanged();
			breakTimerMode = false;
			mainActivity.startSyncTask();
			return;
		} else if (addSupersetsMode) {
			for (int i = 0; i < myListViewItems.size(); i++) {
				if (myListViewItems.get(i).getIsSeparator() == 0) {
					Logging.debug("TEST", "Updating " + i + " superset is " + myListViewItems.get(i).isSuperset());
					updateSuperset(i, myListViewItems.get(i).getId(), myListViewItems.get(i).isSuperset());
				}
			}
			QuerySendHelper.getInstance(getActivity()).startQueryTask();
			addSupersetsMode = false;
			setIsEditing(false);
			workoutsExercises.setDragEnabled(false);
			populateMyListViewItems();
			adapter.notifyDataSetChanged();
		} else if (setExerciseTimeMode) {
			isEditing = true;
			mainActivity.finishActionMode();
			workoutsExercises.setDragEnabled(false);
			populateMyListViewItems();
			adapter.notifyDataSetChanged();
			setExerciseTimeMode = false;
			mainActivity.startSyncTask();
			return;
		}
		mainActivity.startSyncTask();
		super.performSaveClick();
	}

	/**
	 * Returns the last break time for the row in seconds, at least 15. A stored value whose
	 * decimal text contains 4444 is parsed by TimeBasedHelper. For example, an extracted 61000
	 * gives (61000 - 1000) / 1000 = 60. Any other stored value gives 15.
	 */
	private int getLastPickedBreakTimer(int position) {
		ListViewItem item = myListViewItems.get(position);
		long breakTimer = myDBAdapter.getLastBreakTimer(item.getId());
		myDBAdapter.open();
		String lastBreakTimer = String.valueOf(breakTimer);
		long lastPickedTime = 15;
		if (lastBreakTimer.contains("4444")) {
			lastBreakTimer = TimeBasedHelper.getLastBreakTimer(lastBreakTimer);
			Logging.debug("TEST", "Last BT value is " + lastBreakTimer);
			lastPickedTime = (Long.parseLong(lastBreakTimer) - 1000) / 1000;
		}
		myDBAdapter.close();
		// The lower bound of 15 matches one picker step, so showBreakTimerDialog never computes a
		// default below 1. For example, 15 / 15 = 1 and 60 / 15 = 4.
		return (int) (lastPickedTime > 15 ? lastPickedTime : 15);
	}

	/**
	 * Picker for a row's break time in 15-second steps. The range 1 to 40 covers 15 to 600
	 * seconds, and the default comes from the stored value.
	 */
	private void showBreakTimerDialog(final int position) {
		final ListViewItem currentItem = myListViewItems.get(position);
		final MaterialNumberPicker numberPicker = new MaterialNumberPicker.Builder(mainActivity)
				.minValue(1)
				.maxValue(40)
				.defaultValue(getLastPickedBreakTimer(position) / 15)
				.backgroundColor(mStyleHelper.getMaterialNumberPickerColor())
				.separatorColor(Color.TRANSPARENT)
				.textColor(mStyleHelper.getPrimaryTextColor())
				.textSize(20)
				.enableFocusability(false)
				.wrapSelectorWheel(true)
				.formatter(new NumberPicker.Formatter() {
					@Override
					public String format(int value) {
						// Labels each step with its seconds and adds minutes on whole minutes. For
						// example, 4 gives "60 s - 1.0 min" (as formatted by mainActivity), while
						// 3 gives just "45 s".
						float minutes = value * 15f / 60f;
						Logging.debug("TEST", "Minutes division: " + minutes);
						return (value * 15) % 60 ==
								0 ? value * 15 + " " + getString(R.string.SecondsShort) + " - " + mainActivity.formatToSingleDecimal(minutes) + getString(R.string.Min) : value * 15 + " " + getString(R.string.SecondsShort);
					}
				})
				.build();
		AlertDialog dialog = new AlertDialog.Builder(mainActivity).setView(numberPicker)
				.setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Logging.debug("TIMER_TEST", "Picked Time is " + (numberPicker.getValue() * 15 + 1));
						myListViewItems.get(position).setBreakTimer((numberPicker.getValue() * 15) + " " + getString(R.string.SecondsShort));
						adapter.notifyDataSetChanged();
						// The stored value is one second more than the picked time. For example, 4
						// gives 4 * 15 * 1000 + 1000 = 61000 ms, and populateMyListViewItems shows
						// 61000 / 1000 - 1 = 60 s.
						long newBreakTimer = (numberPicker.getValue() * 1000 * 15) + 1000;
						Preferences.putLong("LAST_COUNTDOWN_TIME", newBreakTimer);
						try {
							long breakTimer = myDBAdapter.getLastBreakTimer(currentItem.getId());
							myDBAdapter.open();
							// The new time is merged with the row's previous stored value by
							// TimeBasedHelper, passing true as the last argument, so the saved
							// number is the combined result rather than the raw milliseconds.
							String lastBreakTimer = TimeBasedHelper.getCombinedBreakTimer(String.valueOf(breakTimer), newBreakTimer, newBreakTimer + "", true);
							myDBAdapter.saveLastBreakTimer(currentItem.getId(), Long.parseLong(lastBreakTimer), getArguments().getString("workoutName"), true);
							// After saving, a sync snapshot of the whole workout is written to the
							// journal, keyed by the id inside its "object" entry. A JSON error
							// skips only the journal row, while other exceptions are printed after
							// the in-memory label has already changed.
							JSONObject finalJSON = myDBAdapter.getAllWorkoutDataForSync(getArguments().getString("workoutName"), null, null);
							try {
								myDBAdapter.insertJournalRow(finalJSON.toString(), finalJSON.getJSONObject("object").getString("id"));
							} catch (JSONException e) {
								e.printStackTrace();
							}
							myDBAdapter.close();
							adapter.notifyDataSetChanged();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).show();

		mStyleHelper.updateDialogUiTheme(dialog);
	}

	/**
	 * A row tap is routed by mode, tested in order: sets x reps, supersets, break timer, exercise
	 * timer, then normal and edit. Header rows can only be clicked in edit mode because of
	 * MyListAdapter.isEnabled.
	 */
	private void registerClickCallback() {

		workoutsExercises.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View viewClicked,
			                        final int position, long id) {
				final ListViewItem clickedItem = myListViewItems
						.get(position);
				if (addSetsXRepsMode && clickedItem.getIsSeparator() == 0) {
					showAddEnterSetsAndRepsDialog(clickedItem);
				} else if (addSupersetsMode && clickedItem.getIsSeparator() == 0) {
					// Superset toggles change only the in-memory item here. performSaveClick or
					// onBackPressed writes them later through updateSuperset.
					if (clickedItem.isSuperset()) {
						clickedItem.setSuperset(false);
					} else {
						clickedItem.setSuperset(true);
					}
					adapter.notifyDataSetChanged();
				} else if (breakTimerMode && clickedItem.getIsSeparator() == 0) {
					showBreakTimerDialog(position);
				} else if (setExerciseTimeMode) {
					if (clickedItem.getIsSeparator() == 0) {
						showExerciseTimerDialog(clickedItem.getId(), position);
					}
				}
				else if (!editMode && clickedItem.getIsSeparator() == 0) {
					// In normal mode a tap opens the exercise details. Clearing the superset flag
					// ensures the detail screen is not left with that mode active.
					addSupersetsMode = false;
					ExerciseDetailView ldf = ExerciseDetailView.newInstance(clickedItem.getExerciseId(), clickedItem.getText(), clickedItem.getMuscleGroup(), clickedItem.getMuscle(), clickedItem.getSecondaryMuscle(), clickedItem.getImageId(), clickedItem.getSecondImageId(), clickedItem.getThirdImageId(), clickedItem.getExerciseDescription(), true, clickedItem.getImagePath(), clickedItem.getId());
					mainActivity.pushFragments("1", ldf, true, true, "WorkoutsExerciseDetailView", getString(R.string.ExerciseDetails));
				} else if (editMode) {
					// In edit mode only header rows react to a tap, and they open the rename
					// dialog.
					if (clickedItem.getIsSeparator() == 1) {
						showEditHeaderDialog(clickedItem);
					}
				}

			}
		});

	}

	/**
	 * Renames a header row. OK writes the text to the database by uuid and id, then updates the
	 * in-memory item so no reload is needed. Empty text is accepted.
	 */
	private void showEditHeaderDialog(final ListViewItem clickedItem) {
		AlertDialog.Builder alertBuilder = new Builder(getActivity());
		View dialogEditHeader = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_edit_workoutexercise_header, null);
		final EditText header = (EditText) dialogEditHeader.findViewById(R.id.header_edit_text);
		Button cancelButton = (Button) dialogEditHeader.findViewById(R.id.cancel_button);
		Button okButton = (Button) dialogEditHeader.findViewById(R.id.ok_button);
		header.setText(clickedItem.getText());
		header.setHint(getString(R.string.AddHeaderPH));
		header.setTextColor(mStyleHelper.getPrimaryTextColor());
		header.setHintTextColor(mStyleHelper.getSecondaryTextColor());
		alertBuilder.setView(dialogEditHeader);
		final AlertDialog alert = alertBuilder.show();
		mStyleHelper.updateDialogUiTheme(alert);

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The keyboard is hidden through the field's window token before dismissing, or it
				// can stay open after the dialog closes.
				if (header.hasFocus()) {
					InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(header.getWindowToken(), 0);
				}
				alert.dismiss();
			}
		});

		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				myDBAdapter.open();
				myDBAdapter.updateWorkoutHeader(clickedItem.getUuid(), clickedItem.getId(), header.getText().toString(), getArguments().getString("workoutName"));
				myDBAdapter.close();
				clickedItem.setText(header.getText().toString());
				adapter.notifyDataSetChanged();
				if (header.hasFocus()) {
					InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(header.getWindowToken(), 0);
				}
				alert.dismiss();
			}
		});
		// Focus plus a forced toggle opens the keyboard as soon as the dialog appears.
		header.requestFocus();
		InputMethodManager imgr = (InputMethodManager) mainActivity.getSystemService(mainActivity.INPUT_METHOD_SERVICE);
		imgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}

	/**
	 * Adds a new header row at the end of the workout using the same layout as the rename dialog.
	 * The typed text, which may be empty, becomes the header title.
	 */
	private void showAddHeaderDialog() {
		AlertDialog.Builder alertBuilder = new Builder(getActivity());
		View dialogEditHeader = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_edit_workoutexercise_header, null);
		final EditText header = (EditText) dialogEditHeader.findViewById(R.id.header_edit_text);
		Button cancelButton = (Button) dialogEditHeader.findViewById(R.id.cancel_button);
		Button okButton = (Button) dialogEditHeader.findViewById(R.id.ok_button);
		header.setHint(getString(R.string.AddHeaderPH));
		header.setTextColor(mStyleHelper.getPrimaryTextColor());
		header.setHintTextColor(mStyleHelper.getSecondaryTextColor());
		alertBuilder.setView(dialogEditHeader);
		final AlertDialog alert = alertBuilder.show();
		mStyleHelper.updateDialogUiTheme(alert);

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (header.hasFocus()) {
					InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(header.getWindowToken(), 0);
				}
				alert.dismiss();
			}
		});

		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				myDBAdapter.open();
				// The new row's id from the database is used as both the item id and its
				// workout-row id in the in-memory item.
				long id = myDBAdapter.insertWorkoutRow(getArguments().getString("workoutName"), 1, "", 0, 0, 10, header.getText().toString(), 0, 0, "", null, -1, null, true);
				// The in-memory item has its separator flag set to 1, so it draws as a header, and
				// is appended at the end without reloading the list.
				ListViewItem template = new ListViewItem(id, getArguments().getString("workoutName"), header.getText().toString(), "", R.drawable.ic_launcher, 1, false, "", "", "", 0, 0, 0, "", 0, "", "", "", false, id, "", false, "", "");
				myListViewItems.add(template);
				myDBAdapter.close();
				adapter.notifyDataSetChanged();
				if (header.hasFocus()) {
					InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(header.getWindowToken(), 0);
				}
				alert.dismiss();
			}
		});
		header.requestFocus();
		InputMethodManager imgr = (InputMethodManager) mainActivity.getSystemService(mainActivity.INPUT_METHOD_SERVICE);
		imgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}

	/**
	 * Edits a row's target sets and reps, prefilled from the item. OK writes both fields to the
	 * database and rebuilds the info text in memory.
	 */
	private void showAddEnterSetsAndRepsDialog(final ListViewItem clickedItem) {
		AlertDialog.Builder alertBuilder = new Builder(getActivity());
		View dialogSetsAndReps = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_enter_sets_and_reps, null);
		TextView title = (TextView) dialogSetsAndReps.findViewById(R.id.title);
		TextView subtitle = (TextView) dialogSetsAndReps.findViewById(R.id.subtitle);
		final EditText sets = (EditText) dialogSetsAndReps.findViewById(R.id.sets_edit_text);
		final EditText reps = (EditText) dialogSetsAndReps.findViewById(R.id.reps_edit_text);
		Button cancelButton = (Button) dialogSetsAndReps.findViewById(R.id.cancel_button);
		Button okButton = (Button) dialogSetsAndReps.findViewById(R.id.ok_button);
		title.setText(clickedItem.getText());
		subtitle.setText(getString(R.string.TargetSetsReps));
		sets.setText(clickedItem.getTargetSets());
		reps.setText(clickedItem.getTargetReps());
		if (mStyleHelper.isDarkTheme()) {
			sets.setHintTextColor(mStyleHelper.getSecondaryTextColor());
			reps.setHintTextColor(mStyleHelper.getSecondaryTextColor());
			sets.setTextColor(mStyleHelper.getPrimaryTextColor());
			reps.setTextColor(mStyleHelper.getPrimaryTextColor());
		}
		alertBuilder.setView(dialogSetsAndReps);
		final AlertDialog alert = alertBuilder.show();
		mStyleHelper.updateDialogUiTheme(alert);

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (sets.hasFocus()) {
					InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(sets.getWindowToken(), 0);
				} else if (reps.hasFocus()) {
					InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(reps.getWindowToken(), 0);
				}

				alert.dismiss();
			}
		});

		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				myDBAdapter.open();
				myDBAdapter.updateWorkoutSetsXReps(clickedItem.getUuid(), clickedItem.getId(), sets.getText().toString(), reps.getText().toString(), getArguments().getString("workoutName"), true);
				myDBAdapter.close();
				// Info text rules: sets "3" with reps "" gives "3", sets "" with reps "10" gives
				// "10", and both filled gives "3 x 10". When both are empty the first branch runs
				// and the info becomes empty.
				if (sets.getText().toString().isEmpty()) {
					clickedItem.setInfor(reps.getText().toString());
					clickedItem.setTargetReps(reps.getText().toString());
					clickedItem.setTargetSets("");
				} else if (reps.getText().toString().isEmpty()) {
					clickedItem.setInfor(sets.getText().toString());
					clickedItem.setTargetReps("");
					clickedItem.setTargetSets(sets.getText().toString());
				} else {
					clickedItem.setInfor(sets.getText().toString() + " x "
							+ reps.getText().toString());
					clickedItem.setTargetReps(reps.getText().toString());
					clickedItem.setTargetSets(sets.getText().toString());
				}
				adapter.notifyDataSetChanged();
				if (sets.hasFocus()) {
					InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(sets.getWindowToken(), 0);
				} else if (reps.hasFocus()) {
					InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(reps.getWindowToken(), 0);
				}
				alert.dismiss();
			}
		});
		sets.requestFocus();
		InputMethodManager imgr = (InputMethodManager) mainActivity.getSystemService(mainActivity.INPUT_METHOD_SERVICE);
		imgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}

	/**
	 * Sharing needs write permission first. When mainActivity reports it is not yet granted, the
	 * method returns and does nothing.
	 */
	private void showShareDialog() {
		if (!mainActivity.requestWritePermissions()){
			return;
		}
		if (this instanceof WorkoutsExercises) {
			// Sends a screenshot of the list through mainActivity, using the current adapter and
			// the workout share subject.
			mainActivity.screenshotListAndSend(workoutsExercises, adapter, getString(R.string.email_message_workout_share_subject));
		} else {
			// Starts the dialog with a fresh friends list and no chosen recipient, so nothing is
			// left over from an earlier share.
			friends = new ArrayList<>();
			mailToSend = "";
			final Map<String, String> eventParams = new HashMap<>();
			AlertDialog.Builder alertBuilder = new Builder(getActivity());
			View dialogShareWorkout = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_share_workout, null);
			final EditText eMail = (EditText) dialogShareWorkout.findViewById(R.id.etShareEmail);
			eMail.setTextColor(mStyleHelper.getPrimaryTextColor());
			eMail.setHintTextColor(mStyleHelper.getSecondaryTextColor());
			final EditText message = (EditText) dialogShareWorkout.findViewById(R.id.etShareMessage);
			message.setTextColor(mStyleHelper.getPrimaryTextColor());
			message.setHintTextColor(mStyleHelper.getSecondaryTextColor());
			Button cancelButton = (Button) dialogShareWorkout.findViewById(R.id.cancel_button);
			Button okButton = (Button) dialogShareWorkout.findViewById(R.id.ok_button);
			TextView tvOr = (TextView) dialogShareWorkout.findViewById(R.id.tvShareOr);
			tvOr.setTextColor(mStyleHelper.getPrimaryTextColor());
			Spinner friendsListSpinner = (Spinner) dialogShareWorkout.findViewById(R.id.spinner_share_friends_list);

			// Friends come from a JSON array stored under the current login. A malformed array
			// leaves only the prompt row.
			try {
				String currentUserLogin = Preferences.getString("USER_LOGIN");
				String currentUserFriendsListSaved = Preferences.getString(currentUserLogin + "_FRIENDS_LIST", new JSONArray().toString());
				JSONArray currentUserFriendsList = new JSONArray(currentUserFriendsListSaved);
				friends.add(new ListViewItem(getString(R.string.select_from_friends_list), "", "", 0));
				for (int i = 0; i < currentUserFriendsList.length(); i++) {
					String text = "";
					String avatar = "";
					String mail = "";
					JSONObject object = (JSONObject) currentUserFriendsList.get(i);
					// Each field is read on its own, so a friend entry without a name, email or
					// avatar still appears, with that field empty.
					try {
						text = object.getString("name");
					} catch (JSONException e) {
						//ignore
					}
					try {
						mail = object.getString("email");

					} catch (JSONException e) {
						//ignore
					}
					try {
						avatar = object.getString("avatar");
					} catch (JSONException e) {
						//ignore
					}
					friends.add(new ListViewItem(text, avatar, mail, 0));
				}
			} catch (JSONException e) {
				//ignore
			}
			friendsAdapter = new UsersAdapter();
			friendsListSpinner.setAdapter(friendsAdapter);
			friendsListSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
					ListViewItem savedItem = friends.get(i);
					// The prompt row and the "no relations" row never set a recipient. Any other
					// pick stores the friend's info field, which holds the email, and records the
					// source as the friends list.
					if (!savedItem.getText().equals(getString(R.string.friends_no_relations)) && !savedItem.getText().equals(getString(R.string.select_from_friends_list))) {
						eventParams.clear();
						eventParams.put("Ok", "friends_list");
						mailToSend = savedItem.getInfo();
						Logging.debug("TEST", "Saved mail: " + mailToSend);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> adapterView) {
					mailToSend = "";
				}
			});
			alertBuilder.setView(dialogShareWorkout);
			final AlertDialog alert = alertBuilder.show();
			mStyleHelper.updateDialogUiTheme(alert);

			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mailToSend = "";
					eventParams.clear();
					eventParams.put("Cancel", "Cancel");
					FlurryAgent.logEvent("SHARE_WORKOUT", eventParams);
					if (eMail.hasFocus()) {
						InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(eMail.getWindowToken(), 0);
					} else if (message.hasFocus()) {
						InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(message.getWindowToken(), 0);
					}

					alert.dismiss();
				}
			});

			okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A friend picked from the spinner takes priority. Otherwise the typed email
					// is used, and with neither filled the tap is ignored and the dialog stays
					// open.
					if (mailToSend.equals("")) {
						eventParams.clear();
						eventParams.put("Ok", "email");
						if (!eMail.getText().toString().equals("")) {
							mailToSend = eMail.getText().toString();
						} else {
							return;
						}
					}
					FlurryAgent.logEvent("SHARE_WORKOUT", eventParams);
					// The network call runs in ShareTask off the main thread, with the recipient
					// and message as its two parameters.
					new ShareTask().execute(mailToSend, message.getText().toString());
					if (eMail.hasFocus()) {
						InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(eMail.getWindowToken(), 0);
					} else if (message.hasFocus()) {
						InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(message.getWindowToken(), 0);
					}
					alert.dismiss();
				}
			});
			eMail.requestFocus();
			InputMethodManager imgr = (InputMethodManager) mainActivity.getSystemService(mainActivity.INPUT_METHOD_SERVICE);
			imgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		}
	}

	/**
	 * Spinner adapter over friends. Normal and drop-down rows share one builder, and a row is
	 * inflated on every call.
	 */
	class UsersAdapter extends ArrayAdapter<ListViewItem> {

		public UsersAdapter() {
			super(getActivity(), R.layout.list_item_users_search, friends);
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			return getCustomView(position, convertView, parent);
		}

//return my custom row layout
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return getCustomView(position, convertView, parent);
		}

		public View getCustomView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			View v = inflater.inflate(R.layout.list_item_users_search, parent, false);
			ListViewItem currentUser = friends.get(position);
			TextView name = (TextView) v.findViewById(R.id.tvUserSearchText);
			name.setTextColor(mStyleHelper.getPrimaryTextColor());
			ImageView avatar = (ImageView) v.findViewById(R.id.ivUserSearchImage);
			// A friend with no name shows their email, the info field, instead.
			if (currentUser.getText().equals("")) {
				name.setText(currentUser.getInfo());
			} else {
				name.setText(currentUser.getText());
			}
			// Position 0 is the prompt row, so it has no avatar.
			if (position == 0) {
				avatar.setVisibility(View.GONE);
			} else {
				ImageHelper.manageAvatar(currentUser, avatar);
			}
			return v;
		}
	}

	/**
	 * Each edit-mode item sets one flag, marks the fragment as editing, opens the action mode with
	 * a Done button and redraws the rows so getView applies the mode.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isPremium = MainActivity.decodePassword(Preferences.getString("SUBSCRIPTION_TYPE")).equals("Premium");
		switch (item.getItemId()) {
			case R.id.miWorkoutsExercisesAdd:
				addExerciseToWorkout();

				return true;
			case R.id.miWorkoutsExercisesAddHeader:
				showAddHeaderDialog();

				return true;
			case R.id.miWorkoutsExercisesHelp:

				showHelp();

				return true;
			case R.id.miWorkoutsExercisesEdit:
				editMode = true;
				setIsEditing(true);
				mainActivity.startActionMode(R.string.Done);
				adapter.notifyDataSetChanged();

				return true;
			case R.id.miWorkoutsExercisesSetsXReps:
				addSetsXRepsMode = true;
				setIsEditing(true);
				mainActivity.startActionMode(R.string.Done);
				adapter.notifyDataSetChanged();

				return true;
			case R.id.miWorkoutsExercisesBreakTimer:
				breakTimerMode = true;
				setIsEditing(true);
				mainActivity.startActionMode(R.string.Done);
				adapter.notifyDataSetChanged();

				return true;
			case R.id.miWorkoutsExercisesSupersets:
				// Superset editing requires version id 1. Any other value shows the upgrade dialog
				// instead.
				if (MainActivity.getVersionId() != 1) {
					mainActivity.showProDialog(9);
				} else {
					addSupersetsMode = true;
					setIsEditing(true);
					mainActivity.startActionMode(R.string.Done);
					adapter.notifyDataSetChanged();
				}

				return true;
			case R.id.miWorkoutsExercisesExerciseTimer:
				setExerciseTimeMode = true;
				setIsEditing(true);
				mainActivity.startActionMode(R.string.Done);
				adapter.notifyDataSetChanged();

				return true;
			case R.id.miWorkoutsExercisesShare:
				// Sharing is blocked only for version id 0.
				if (MainActivity.getVersionId() == 0) {
					mainActivity.showProDialog(10);
				} else {
					showShareDialog();
				}
				return true;
			case R.id.miWorkoutsExercisesQuit:

				getActivity().finish();

				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Opens muscle-group selection with the workout name, so chosen exercises are added to this
	 * workout.
	 */
	private void addExerciseToWorkout() {

		MuscleGroup ldf = MuscleGroup
				.newInstance(true, getArguments().getString("workoutName"));
		mainActivity.pushFragments("1", ldf, true, true, "WorkoutsMuscleGroupFragment", "");
	}

	private void showHelp() {
		//Open help screen
		HelpFragment settingsFragment = HelpFragment.newInstance("workoutExercises");
		mainActivity.pushFragments("1", settingsFragment, true, true, "WorkoutsExercisesHelp", getString(R.string.Help));
	}

	/**
	 * A new adapter is made each time, always over the same myListViewItems list.
	 */
	private void populateWorkoutsExercisesListView() {

		adapter = new MyListAdapter();
		workoutsExercises.setAdapter(adapter);

	}

	/**
	 * Back first leaves any active mode, ending the action mode and starting a sync, without
	 * leaving the screen. Only with no mode active does it clear old log dates and go back.
	 */
	@Override
	public void onBackPressed() {
		if (editMode) {
			isEditing = true;
			mainActivity.finishActionMode();
			workoutsExercises.setDragEnabled(false);
			adapter.notifyDataSetChanged();
			editMode = false;
			mainActivity.startSyncTask();
			return;
		}
		else if (addSetsXRepsMode) {
			isEditing = true;
			mainActivity.finishActionMode();
			workoutsExercises.setDragEnabled(false);
			adapter.notifyDataSetChanged();
			addSetsXRepsMode = false;
			mainActivity.startSyncTask();
			return;
		}
		else if (breakTimerMode) {
			isEditing = true;
			mainActivity.finishActionMode();
			workoutsExercises.setDragEnabled(false);
			adapter.notifyDataSetChanged();
			breakTimerMode = false;
			mainActivity.startSyncTask();
			return;
		}
		else if (addSupersetsMode) {
			for (int i = 0; i < myListViewItems.size(); i++) {
				if (myListViewItems.get(i).getIsSeparator() == 0) {
					updateSuperset(i, myListViewItems.get(i).getId(), myListViewItems.get(i).isSuperset());
				}
			}
			QuerySendHelper.getInstance(getActivity()).startQueryTask();
			isEditing = true;
			mainActivity.finishActionMode();
			workoutsExercises.setDragEnabled(false);
			populateMyListViewItems();
			adapter.notifyDataSetChanged();
			addSupersetsMode = false;
			mainActivity.startSyncTask();
			return;
		} else if (setExerciseTimeMode) {
			isEditing = true;
			mainActivity.finishActionMode();
			workoutsExercises.setDragEnabled(false);
			populateMyListViewItems();
			adapter.notifyDataSetChanged();
			setExerciseTimeMode = false;
			mainActivity.startSyncTask();
			return;
		}
		mainActivity.clearOldLogsDates();
		super.onBackPressed();
	}

	/**
	 * Rebuilds myListViewItems from the database. Each workout row is matched to its exercise row,
	 * and rows with no match are skipped. The method also toggles the empty-state views.
	 */
	private void populateMyListViewItems() {

		myDBAdapter.open();
		if (!myListViewItems.isEmpty()) {
			myListViewItems.clear();
		}

		DateFormat formatter = new DateFormat();
		// Date string used to check whether each row already has a log matching it.
		String myFormattedDate = formatter.format("yyyy-MM-dd-hh:mm:ss.sss", new java.util.Date())+"";
		//Workout row cursor
		Cursor wrC = myDBAdapter.getAllWorkoutsExercises("'"
				+ getArguments().getString("workoutName")
				.replace("'", "''") + "'");
		//Exercise row cursor
		Cursor erC = null;


		// These values are kept across loop iterations rather than reset for each row.
		String titleFromExercisesTable = "";
		int secondImageId = 0;
		int thirdImageId = 0;
		wrC.moveToFirst();
		while (!wrC.isAfterLast()) {

			// Only one exercise cursor is open at a time. The previous one is closed before the
			// next lookup.
			if (erC != null) {
				erC.close();
			}
			// Column 9 of the workout row is the key used to find the exercise row.
			erC = myDBAdapter.getExerciseRow(wrC
					.getLong(9));
			int isSeparator = wrC.getInt(5);

			// When the direct lookup finds nothing, the same key is tried as an update id.
			if (!erC.moveToFirst()) {
				erC.close();
				erC = myDBAdapter.getExerciseRowWithUpdateId(wrC.getLong(9));
			}

			if (erC.moveToFirst()) {
				int iconIdFromExercisesTable;
				String infoFromExercisesTable;
				// Header rows take their title from the workout row's column 10 and use the
				// launcher icon, with no info text.
				if (isSeparator == 1) {
					titleFromExercisesTable = wrC.getString(10);
					iconIdFromExercisesTable = R.drawable.ic_launcher;
					infoFromExercisesTable = "";
				} else {
					if (erC.moveToFirst()) {
						titleFromExercisesTable = erC.getString(2);
						// Exercises whose column 6 is "tab_exercises", or whose column 10 is
						// positive, get a drawable named "icon_" plus that column in lower case.
						// Others keep the column text as info and use icon -1, which getView draws
						// through ImageHelper.manageRestIcon.
						if (erC.getString(6).equals("tab_exercises") || erC.getLong(10) > 0) {
							iconIdFromExercisesTable = resources
									.getIdentifier("icon_" +
													erC.getString(6)
															.toLowerCase(Locale.ENGLISH),
											"drawable", currentPackage);
							infoFromExercisesTable = "";
						}
						else {
							infoFromExercisesTable = erC.getString(6);
							iconIdFromExercisesTable = -1;
						}
					} else {
						infoFromExercisesTable = "";
						iconIdFromExercisesTable = -1;
					}
				}

				// Null sets or reps become empty strings, so the null halves of the checks below
				// are never true.
				String sets = wrC.getString(7) == null ? "" : wrC.getString(7);
				String reps = wrC.getString(8) == null ? "" : wrC.getString(8);
				String setsRepsInfo;

				// Examples: sets "3" with reps "10" gives "3 x 10". Sets "3" with reps "" gives
				// info "3", and sets is then passed on as "". Sets "" with reps "10" gives "10",
				// and reps is then passed on as "". Both empty gives "".
				if ((sets == null && reps == null)
						|| (sets.equals("") && reps.equals(""))) {
					sets = "";
					reps = "";
					setsRepsInfo = "";
				} else if ((sets != null && reps == null)
						|| (!sets.equals("") && reps.equals(""))) {
					setsRepsInfo = "" + sets;
					sets = "";
				} else if ((reps != null && sets == null)
						|| (!reps.equals("") && sets.equals(""))) {
					setsRepsInfo = "" + reps;
					reps = "";
				} else {
					setsRepsInfo = sets + " x " + reps;
				}
				String customImagePath;
				// An image name that starts with the file separator is a custom image path.
				// Otherwise the second and third images are looked up as "image2_" and "image3_"
				// drawables, each falling back to "image_" when not found (id 0).
				if (erC.getString(7).startsWith(File.separator)) {
					customImagePath = erC.getString(7);
				} else {
					customImagePath = "";
					secondImageId = resources.getIdentifier(
							"image2_" + erC.getString(7).toLowerCase(Locale.ENGLISH),
							"drawable", currentPackage);
					if (secondImageId == 0) {
						secondImageId = resources
								.getIdentifier("image_" + erC.getString(7).toLowerCase(Locale.ENGLISH),
										"drawable", currentPackage);
					}
					thirdImageId = resources.getIdentifier(
							"image3_" + erC.getString(7).toLowerCase(Locale.ENGLISH),
							"drawable", currentPackage);
					if (thirdImageId == 0) {
						thirdImageId = resources
								.getIdentifier("image_" + erC.getString(7).toLowerCase(Locale.ENGLISH),
										"drawable", currentPackage);
					}
				}

				// True when the log lookup for this row id, date string and workout name returns
				// any row. Quotes in the name are doubled for the query.
				boolean logsToday;
				Cursor lCK = myDBAdapter.getLogWithIdAndDateAndWoName(wrC.getLong(1), myFormattedDate, wrC.getString(3).replaceAll("'", "''"));
				if (lCK.moveToFirst()) {
					logsToday = true;
				} else {
					logsToday = false;
				}
				lCK.close();

				long workoutId = wrC.getLong(1);
				// Column 14 holds the superset flag as 1 or 0.
				boolean isSuperset = wrC.getInt(14) == 1;
				// Rows with no stored break time show 15 s.
				String infoForTime = "15 "+getString(R.string.SecondsShort);

				boolean isTimeBased = false;
				// Stored values are milliseconds plus one second. A value whose text contains 4444
				// is parsed by TimeBasedHelper first and marks the row time-based. For example,
				// 61000 shows 61000 / 1000 - 1 = 60 s.
				if (wrC.getLong(20)!=0) {
					String breakTimer = String.valueOf(wrC.getLong(20));
					long breakTimerLong;
					if (breakTimer.contains("4444")) {
						isTimeBased = true;
						breakTimerLong = (Long.parseLong(TimeBasedHelper.getLastBreakTimer(breakTimer))/1000)-1;
					} else {
						breakTimerLong = (wrC.getLong(20)/1000)-1;
					}
					infoForTime = breakTimerLong + " " + getString(R.string.SecondsShort);
				}
				myListViewItems.add(new ListViewItem(wrC.getLong(1), wrC.getString(3),
						titleFromExercisesTable, setsRepsInfo,
						iconIdFromExercisesTable,
						isSeparator, isTimeBased, (resources.getResourceEntryName(resources
						.getIdentifier(erC.getString(3), "string",
								currentPackage))), erC.getString(4), erC
						.getString(5), resources.getIdentifier(
						"image_" + erC.getString(7).toLowerCase(Locale.ENGLISH), "drawable",
						currentPackage), secondImageId, thirdImageId,
						erC.getString(9), erC.getLong(1),
						customImagePath, sets, reps, logsToday, workoutId, infoFromExercisesTable, isSuperset, infoForTime, wrC.getString(18)));
				Logging.debug("WEAR_TEST", "Exercise "+titleFromExercisesTable+" has uuid "+erC.getString(14));

			}

			wrC.moveToNext();
		}
		if (erC != null) {
			erC.close();
		}

		if (wrC != null) {
			wrC.close();
		}
		 myDBAdapter.close();


		// An empty workout hides the list and shows the add icon and text, which open exercise
		// selection.
		if (myListViewItems.size() == 0) {
			workoutsExercises.setVisibility(View.GONE);
			plus.setVisibility(View.VISIBLE);
			addExercises.setVisibility(View.VISIBLE);
		} else {
			plus.setVisibility(View.GONE);
			addExercises.setVisibility(View.GONE);
			workoutsExercises.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Writes the superset flag for one row, keeping isChecked only when a neighbour row is also a
	 * superset. For example, with A checked and B checked next to it, B stays checked. A lone
	 * checked row is stored as false and the method returns false. The in-memory item is left as
	 * is until the next reload.
	 */
	private boolean updateSuperset(int position, long itemId, boolean isChecked) {
		boolean lastOfTheList = (position == myListViewItems.size() - 1);
		boolean resultGood = true;
		int previousIsSuperset = 0;
		int nextIsSuperset = 0;
		try {
			// Out-of-range neighbours, before index 0 or after the last index, raise
			// IndexOutOfBoundsException and are treated as not superset.
			if (myListViewItems.get(position - 1) != null) {
				previousIsSuperset = myListViewItems.get(position - 1).isSuperset() ? 1 : 0;
			}
		} catch (IndexOutOfBoundsException e) {
			//ignore
		}
		try {
			if (myListViewItems.get(position + 1) != null) {
				nextIsSuperset = myListViewItems.get(position + 1).isSuperset() ? 1 : 0;
			}
		} catch (IndexOutOfBoundsException e) {
			//ignore
		}
		myDBAdapter.open();
		if (previousIsSuperset != 0 || nextIsSuperset != 0) {
			myDBAdapter.updateWorkoutSuperset(myListViewItems.get(position).getUuid(), itemId, isChecked, getArguments().getString("workoutName"), lastOfTheList);
		} else {
			myDBAdapter.updateWorkoutSuperset(myListViewItems.get(position).getUuid(), itemId, false, getArguments().getString("workoutName"), lastOfTheList);
			resultGood = false;
		}
		myDBAdapter.close();
		return resultGood;
	}

	/**
	 * Returns the stored exercise time in seconds when the stored value's text contains 4444,
	 * parsed through TimeBasedHelper. Otherwise it returns 6.
	 */
	private int getLastPickedTime(long id) {
		String lastBreakTimer = "";
		long breakTimer = myDBAdapter.getLastBreakTimer(id);
		lastBreakTimer = String.valueOf(breakTimer);
		long lastPickedTime;
		if (lastBreakTimer.contains("4444")) {
			lastBreakTimer = TimeBasedHelper.getExerciseTimer(lastBreakTimer);
			lastPickedTime = Long.valueOf(lastBreakTimer);
		} else {
			lastPickedTime = 6;
		}
		return (int) lastPickedTime;
	}

	/**
	 * Picker for an exercise's time in 5-second steps. The range 1 to 120 covers 5 to 600 seconds,
	 * and the selector does not wrap. The default 6 / 5 gives step 1, which is 5 s.
	 */
	private void showExerciseTimerDialog(final long id, final int position) {

		final MaterialNumberPicker numberPicker = new MaterialNumberPicker.Builder(mainActivity)
				.minValue(1)
				.maxValue(120)
				.defaultValue(getLastPickedTime(id) / 5)
				.backgroundColor(mStyleHelper.getMaterialNumberPickerColor())
				.separatorColor(Color.TRANSPARENT)
				.textColor(mStyleHelper.getPrimaryTextColor())
				.textSize(20)
				.enableFocusability(false)
				.wrapSelectorWheel(false)
				.formatter(new NumberPicker.Formatter() {
					@Override
					public String format(int value) {
						// Adds minutes on every 30 seconds. For example, 6 gives "30 s - 0.5 min",
						// while 7 gives "35 s".
						return (value * 5) % 30 ==
								0 ? value * 5 + " " + getString(R.string.SecondsShort) + " - " + mainActivity.formatToSingleDecimal(value * 5f / 60f) + getString(R.string.Min) : value * 5 + " " + getString(R.string.SecondsShort);
					}
				})
				.build();
		Builder pickTimerBuilder = new Builder(mainActivity);
		AlertDialog dialog = pickTimerBuilder.setView(numberPicker)
				.setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						// Saves the picked time in seconds as text. For example, 12 gives "60".
						String timer = (numberPicker.getValue() * 5) + "";
						try {
							long breakTimer = myDBAdapter.getLastBreakTimer(id);
							Logging.debug("TEST", "LB is " + breakTimer);
							// When no break time is stored yet, 16000 is used as the base value
							// that the exercise time is combined with.
							if (breakTimer <= 0) {
								breakTimer = 16000;
							}
							myDBAdapter.open();
							String lastBreakTimer = TimeBasedHelper.getCombinedBreakTimer(String.valueOf(breakTimer), breakTimer, timer, false);
							Logging.debug("TEST", "Set exercise timer, resulting string is " + lastBreakTimer);
							myDBAdapter.saveLastBreakTimer(id, Long.parseLong(lastBreakTimer), getArguments().getString("workoutName"), true);

							// Finds the exercise row by the item's title, with quotes doubled for
							// the query.
							Cursor erC = myDBAdapter.getExerciseRowsWithName(myListViewItems.get(position).getText().replaceAll("'", "''"));
							try {
								// The "(TimeBased)" marker is appended to column 9 only when it is
								// not already present, so repeated picks do not stack it.
								if (!erC.getString(9).contains("(TimeBased")) {
									long exerciseId = erC.getLong(1);
									myDBAdapter.updateExerciseRow(exerciseId, erC.getString(14), erC.getString(2), erC.getString(3), erC.getString(4), erC.getString(5), erC.getString(6), erC.getString(7), erC.getString(8), erC.getString(9) + "(TimeBased)", erC.getInt(10), erC.getString(12), erC.getString(13), true);
								}
							} finally {
								erC.close();
							}
							myDBAdapter.close();
							// Marking the item time-based switches its icon to a stopwatch on the
							// next redraw without reloading the list.
							myListViewItems.get(position).setTimeBased(true);
							adapter.notifyDataSetChanged();
						} catch (Exception e) {
							// On any failure the adapter is closed and the item keeps its previous
							// type.
							myDBAdapter.close();
							e.printStackTrace();
						}


					}
				})
				.show();

		mStyleHelper.updateDialogUiTheme(dialog);
	}

	/**
	 * Shows a LogView fragment in a popup placed next to the anchor view, using the child fragment
	 * manager. The commit allows state loss so it does not throw once state has been saved.
	 */
	private void showPopUpWindow(LogView fragment, ImageView anchorView) {
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View popupView = inflater.inflate(R.layout.container_logview_window, null);
		PopupWindow logViewWindow = new PopupWindow(getActivity());
		logViewWindow.setContentView(popupView);
		FrameLayout container = (FrameLayout) logViewWindow.getContentView().findViewById(R.id.flLogViewContainer);
		FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
		transaction.replace(R.id.flLogViewContainer, fragment);
		transaction.commitAllowingStateLoss();
		float screenWidth = getActivity().getResources().getDisplayMetrics().widthPixels;
		float screenHeight = getActivity().getResources().getDisplayMetrics().heightPixels;
		// The popup is 30% of the screen width and 70% of its height. For example, a 1000 × 2000
		// px screen gives 300 × 1400 px.
		logViewWindow.setWidth((int) (screenWidth * 0.3));
		logViewWindow.setHeight((int) (screenHeight * 0.7));
		logViewWindow.setOutsideTouchable(true);
		logViewWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_light));
		// The popup is shifted right by the anchor's width and up by half its height, so it opens
		// beside the anchor rather than below it.
		logViewWindow.showAsDropDown(anchorView, anchorView.getWidth(), -(anchorView.getHeight() / 2));
		logViewWindow.update();
	}

	/**
	 * Draws workout rows from myListViewItems. Its appearance and click behaviour depend on the
	 * fragment's mode flags, which is why each mode change is followed by notifyDataSetChanged.
	 */
	class MyListAdapter extends ArrayAdapter<ListViewItem> {

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		private ImageHelper mHelper = new ImageHelper();

		public MyListAdapter() {
			super(getActivity(), R.layout.workoutexerciseslistitem, myListViewItems);
		}

		@Override
		public View getView(final int position, View itemView, ViewGroup parent) {
			// A new row view is inflated for every call
			final View listItemView = mainActivity.getLayoutInflater().inflate(
					R.layout.workoutexerciseslistitem, parent, false);
			final ListViewItem currentListViewItem = myListViewItems.get(position);

			final LinearLayout dragHandle = (LinearLayout) listItemView.findViewById(R.id.llWorkoutExercisesDragHandle);
			ImageView dragIcon = (ImageView) listItemView.findViewById(R.id.ivWorkoutExerciseDragIcon);
			View divider = listItemView.findViewById(R.id.divider);

			if (mStyleHelper.isDarkTheme()) {
				divider.getBackground().setColorFilter(mStyleHelper.getPrimaryTextColor(), PorterDuff.Mode.SRC_ATOP);
			}

			final ImageView editImage = (ImageView) listItemView.findViewById(R.id.ivWorkoutExerciseEditIcon);
			View superset = listItemView.findViewById(R.id.superset);
			LinearLayout breakTimerLayout = (LinearLayout) listItemView.findViewById(R.id.llWorkoutExercisesBreakLayout);
			TextView breakTimerText = (TextView)listItemView.findViewById(R.id.tvWorkoutExercisesBreakTimer);
			mStyleHelper.setTextViewStyle(breakTimerText, 12.0f, Typeface.NORMAL);
			breakTimerText.setText(currentListViewItem.getInfo());
			breakTimerText.setTextColor(mStyleHelper.getSecondaryTextColor());
			breakTimerText.setText(currentListViewItem.getBreakTimer());
			// The break time line is shown in break timer mode, or always when the BREAK_TIME
			// preference is on, and only on exercise rows.
			if (breakTimerMode || Preferences.getBoolean("BREAK_TIME")) {
				if (currentListViewItem.getIsSeparator()==0) {
					breakTimerLayout.setVisibility(View.VISIBLE);
				} else {
					breakTimerLayout.setVisibility(View.GONE);
				}
			} else {
				breakTimerLayout.setVisibility(View.GONE);
			}
			if (currentListViewItem.getIsSeparator()==0) {
				// Remembers the first exercise row's edit icon as the tutorial target. It is set
				// only once, because later calls see a non-null value.
				if (firstPencil ==null && editImage!=null) {
					firstPencil = editImage;
				}
				if (currentListViewItem.isSuperset()) {
					superset.setVisibility(View.VISIBLE);
				} else {
					superset.setVisibility(View.GONE);
				}
			}

			ImageButton deleteButton = (ImageButton) listItemView.findViewById(R.id.ivWorkoutExerciseViewItemDeleteButton);
			// The edit icon uses the same mode order as row clicks. In superset mode it swaps its
			// own icon at once. In normal mode it opens the logs for this row.
			editImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (addSetsXRepsMode) {
						showAddEnterSetsAndRepsDialog(myListViewItems.get(position));
					} else if (breakTimerMode) {
						showBreakTimerDialog(position);
					} else if (currentListViewItem.getIsSeparator() == 0 && addSupersetsMode) {
						if (currentListViewItem.isSuperset()) {
							currentListViewItem.setSuperset(false);
							editImage.setImageResource(R.drawable.icon_superset_white);
						} else {
							currentListViewItem.setSuperset(true);
							editImage.setImageResource(R.drawable.icon_superset_orange);
						}
					} else if (setExerciseTimeMode) {
						if (currentListViewItem.getIsSeparator() == 0) {
							showExerciseTimerDialog(currentListViewItem.getId(), position);
						}
					} else {
						// The pager gets every row, headers included, and opens at this row's
						// index, so swiping moves through the workout in list order.
						long[] logViewIds = new long[myListViewItems.size()];
						long[] logViewExerciseIds = new long[myListViewItems.size()];
						String[] logViewTitles = new String[myListViewItems.size()];
						String[] logViewSetsReps = new String[myListViewItems.size()];
						int[] logViewIsSeparator = new int[myListViewItems.size()];
						long[] logViewWorkoutExerciseId = new long[myListViewItems.size()];
						boolean[] logViewIsSuperset = new boolean[myListViewItems.size()];
						for (int i = 0; i < myListViewItems.size(); i++) {
							ListViewItem item = myListViewItems.get(i);
							logViewIds[i] = item.getId();
							logViewExerciseIds[i] = item.getExerciseId();
							logViewTitles[i] = item.getText();
							logViewSetsReps[i] = item.getFormattedSetReps();
							logViewIsSeparator[i] = item.getIsSeparator();
							logViewWorkoutExerciseId[i] = item.getWorkoutId();
							logViewIsSuperset[i] = item.isSuperset();
						}
						LogViewViewPager logView = LogViewViewPager.newInstance(logViewIds, logViewTitles, logViewIsSeparator, myListViewItems.indexOf(myListViewItems.get(position)), logViewExerciseIds, logViewSetsReps, logViewWorkoutExerciseId, logViewIsSuperset);
						String toolbarName = myListViewItems.get(position).getFormattedSetReps();
						if (ScreenUtils.isTablet(getActivity())) {
							ListViewItem detailedItem = myListViewItems.get(position);
							Logging.debug("TEST_LOGS", "Loading logView on tablet, isSeparator:"+detailedItem.getIsSeparator());
							DateFormat formatter = new DateFormat();
							String dateForDB = formatter.format("yyyy-MM-dd-HH:mm:ss.sss", new java.util.Date())+"";
							LogView tabletLogView = LogView.newInstance(detailedItem.getWorkoutId(), detailedItem.getText(), detailedItem.getIsSeparator(), false, dateForDB, detailedItem.getExerciseId(), detailedItem.getWorkoutId(), detailedItem.isSuperset(), false, true);
							// On tablets the logs dialog is placed from the edit icon's
							// coordinates and registered with mainActivity for later retitling.
							LogsDialog dialog = new LogsDialog(tabletLogView, editImage.getX(), editImage.getY(), detailedItem.getText(), mainActivity, position, detailedItem.getFormattedSetRepsTablet());
							dialog.show(getChildFragmentManager(), "");
							mainActivity.setCurrentLogsDialog(dialog);
						} else {
							mainActivity.pushFragments("1", logView, true, true, "WorkoutsLogsFragment", toolbarName);
						}
					}

				}
			});

			// Edit mode turns dragging on for the list, shows the drag and delete controls, and
			// makes the edit icon invisible while it still takes up space.
			if (editMode) {
				workoutsExercises.setDragEnabled(true);
				editImage.setVisibility(View.INVISIBLE);
				dragIcon.setVisibility(View.VISIBLE);
				dragHandle.setVisibility(View.VISIBLE);
				deleteButton.setVisibility(View.VISIBLE);
				deleteButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						AlertDialog.Builder builder = new Builder(
								getActivity());
						builder.setMessage(
								getString(R.string.Delete) + " "
										+ currentListViewItem.getText() + "?")
								.setCancelable(true)
								.setNegativeButton(
										getString(R.string.Cancel),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {

											}
										})
								.setPositiveButton(
										getString(R.string.Ok),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												myDBAdapter.open();
												myDBAdapter
														.deleteWorkoutRow(currentListViewItem.getId(), currentListViewItem.getUuid(), null, getArguments().getString("workoutName"), true);
												myDBAdapter.close();
												myListViewItems
														.remove(currentListViewItem);
												// As with the remove gesture, superset flags are
												// re-evaluated for the remaining rows because the
												// deleted row may have linked its neighbours.
												for (int i = 0; i < myListViewItems.size(); i++) {
													if (myListViewItems.get(i).getIsSeparator() == 0) {
														updateSuperset(i, myListViewItems.get(i).getId(), myListViewItems.get(i).isSuperset());
													}
												}
												QuerySendHelper.getInstance(getActivity()).startQueryTask();
												populateMyListViewItems();
												adapter.notifyDataSetChanged();
											}
										});
						AlertDialog alert = builder.create();

						alert.show();
						mStyleHelper
								.updateDialogUiTheme(alert);

					}
				});
			} else if (setExerciseTimeMode) {
				// In exercise timer mode the info line shows a prompt to change the exercise type,
				// and time-based rows show a stopwatch, filled when logs exist for today.
				currentListViewItem.setInfor(getString(R.string.TogleExrciseType));
				if(currentListViewItem.isTimeBased()) {
					if (!currentListViewItem.hasLogsToday()) {
						editImage.setImageResource(R.drawable.icon_stopwatch_wide);
					} else {
						editImage.setImageResource(R.drawable.icon_stopwatch_wide_filled);
					}
				}
			} else if (addSetsXRepsMode) {
				breakTimerLayout.setVisibility(View.GONE);
				// Rows with no target show a prompt text as their info in sets x reps mode. The
				// normal-mode branch clears that prompt again.
				if (currentListViewItem.getInfo().equals("")) {
					currentListViewItem.setInfor(getString(R.string.TargetSetsReps));
				}
				editImage.setImageResource(R.drawable.ic_target_orange);
			} else if (addSupersetsMode) {
				// Superset mode pads the icon and shows orange when checked and white when not.
				editImage.setPadding(10, 10, 10, 10);
				if (currentListViewItem.isSuperset()) {
					editImage.setImageResource(R.drawable.icon_superset_orange);
				} else {
					editImage.setImageResource(R.drawable.icon_superset_white);
				}
			} else if (setExerciseTimeMode) {
				currentListViewItem.setInfor(getString(R.string.TogleExrciseType));
				breakTimerLayout.setVisibility(View.GONE);
			} else {
				// Normal mode removes a leftover target prompt, hides the edit controls and picks
				// the icon: stopwatch or pencil depending on time-based, each filled when logs
				// exist for today.
				if (currentListViewItem.getInfo().equals(getString(R.string.TargetSetsReps))) {
					currentListViewItem.setInfor("");
				}
				dragHandle.setVisibility(View.GONE);
				deleteButton.setVisibility(View.GONE);
				dragIcon.setVisibility(View.GONE);
				dragHandle.setVisibility(View.GONE);
				if (currentListViewItem.isTimeBased()) {
					if (!currentListViewItem.hasLogsToday()) {
						editImage.setImageResource(R.drawable.icon_stopwatch_wide);
					} else {
						editImage.setImageResource(R.drawable.icon_stopwatch_wide_filled);
					}
				} else {
					if (!currentListViewItem.hasLogsToday()) {
						editImage.setImageResource(R.drawable.ic_menu_edit);
					} else {
						editImage.setImageResource(R.drawable.icon_pencil_wide_filled);
					}
				}
			}

			// Fill the view
			TextView textTextView = (TextView) listItemView
					.findViewById(R.id.tvViewItemWorkoutExerciseText);
			textTextView.setTextColor(mStyleHelper.getPrimaryTextColor());
			textTextView.setText(currentListViewItem.getText());
			mStyleHelper.setTextViewStyle(textTextView, 16.0f, Typeface.NORMAL);


			LinearLayout setsRepsLayout = (LinearLayout) listItemView.findViewById(R.id.llWorkoutExercisesSetsReps);
			TextView infoTextView = (TextView) listItemView
					.findViewById(R.id.tvViewItemWorkoutExerciseSetsRepsText);
			mStyleHelper.setTextViewStyle(infoTextView, 12.0f, Typeface.NORMAL);
			infoTextView.setText(currentListViewItem.getInfo());
			infoTextView.setTextColor(mStyleHelper.getSecondaryTextColor());
			ImageView infoImage = (ImageView) listItemView.findViewById(R.id.ivSetsRepsIcon);

			// The sets/reps line is hidden when the info is empty and always in break timer mode.
			if (currentListViewItem.getInfo().equals("")) {
				setsRepsLayout.setVisibility(View.GONE);
			} else {
				setsRepsLayout.setVisibility(View.VISIBLE);
			}
			if (breakTimerMode) {
				setsRepsLayout.setVisibility(View.GONE);
			}
			if (setExerciseTimeMode) {
				infoImage.setVisibility(View.GONE);
				breakTimerLayout.setVisibility(View.GONE);
			} else {
				infoImage.setVisibility(View.VISIBLE);
			}

			// Find the ImageView icon for this item
			ImageView imageView = (ImageView) listItemView
					.findViewById(R.id.ivWorkoutExerciseListItemIcon);
			// An icon id of -1 is the value set for exercises without a drawable icon, so
			// ImageHelper draws their icon instead.
			if (currentListViewItem.getIconId1() == -1) {
				mHelper.manageRestIcon(currentListViewItem, imageView, true);
			} else {
				imageView.setImageResource(currentListViewItem.getIconId1());
				if (currentListViewItem.getIconId1()==R.drawable.icon_tab_exercises && mStyleHelper.isDarkTheme()) {
					imageView.getDrawable().setColorFilter(mStyleHelper.getPrimaryTextColor(), PorterDuff.Mode.SRC_ATOP);

				}
			}

			// On touch-down the drag handle styles the row and saves its old background for the
			// drop listener. Returning false lets DragSortListView still receive the event and
			// start the drag.
			dragHandle.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					Drawable currentSavedViewBackground = listItemView.getBackground();
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						mStyleHelper.applyListItemDragEffect(listItemView);
						currentlyDraggedView = listItemView;
						currentlySavedBackground = currentSavedViewBackground;
					}
					return false;
				}
			});

			// Set the divider visibility
			divider.setVisibility(myListViewItems.get(position).getIsSeparator() == 1 ? View.GONE
					: View.VISIBLE);
			// Header rows use the page background, no divider and no icons. Outside edit mode
			// their height is set in raw pixels by density: 120 dpi gives 20, 160 gives 30, 240
			// gives 40, 320 gives 55, and anything above 320 gives 75. Other densities keep the
			// layout's height.
			if (myListViewItems.get(position).getIsSeparator() == 1) {
				listItemView.setBackgroundColor(mStyleHelper.getMainBackgroundColor());
				if (!editMode) {
					if (metrics.densityDpi == 120) {
						listItemView.getLayoutParams().height = 20;
					} else if (metrics.densityDpi == 160) {
						listItemView.getLayoutParams().height = 30;
					} else if (metrics.densityDpi == 240) {
						listItemView.getLayoutParams().height = 40;
					} else if (metrics.densityDpi == 320) {
						listItemView.getLayoutParams().height = 55;
					} else if (metrics.densityDpi > 320) {
						listItemView.getLayoutParams().height = 75;
					}
				}
				textTextView.setTextColor(mStyleHelper.getOrangeColor());
				deleteButton.setFocusable(false);
				dragIcon.setFocusable(false);
				dragIcon.setMaxHeight(listItemView.getHeight());
				setsRepsLayout.setVisibility(View.GONE);
				breakTimerLayout.setVisibility(View.GONE);
				imageView.setVisibility(View.GONE);
				imageView.setMaxHeight(textTextView.getHeight());
				editImage.setVisibility(View.INVISIBLE);
				editImage.setMaxHeight(textTextView.getHeight());
			} else {
				listItemView.setBackgroundResource(mStyleHelper.getListItemBackgroundResource());
			}

			return listItemView;
		}

		/**
		 * Header rows are enabled only in edit mode, which is what lets a tap on a header reach
		 * the rename dialog. Exercise rows are always enabled.
		 */
		@Override
		public boolean isEnabled(int position) {

			return (myListViewItems.get(position).getIsSeparator() == 0 ? true
					: editMode);
		}

	}

	/**
	 * Posts a share request on a background thread and returns the toast text for the result,
	 * shown on the main thread in onPostExecute.
	 */
	private class ShareTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			Cursor wrC;
			String workoutName;
			myDBAdapter.open();
			// The workout row is fetched by the quoted name. Its column 18 is sent as the workout
			// field, and empty text is sent when no row matches.
			wrC = myDBAdapter.getWorkoutRowWithName("'"
					+ getArguments().getString("workoutName")
					.replaceAll("'", "''") + "'");
			myDBAdapter.close();
			if (wrC.moveToFirst()) {
				workoutName = wrC.getString(18);
			} else {
				workoutName = "";
			}
			// The request body holds the recipient email, the workout value and an optional
			// message.
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("email", params[0]);
				jsonObject.put("workout", workoutName);
				try {
					jsonObject.put("message", params[1]);
				} catch (Exception e) {
					//ignore
				}
			} catch (JSONException e) {
				//ignore
			}

			// The access token from Preferences goes into the query string of the share endpoint.
			JSONObject response = MainActivity.POST_SINGLE_OBJECT("https://app-server.example/api/v1/social/share/workout?access_token=" + Preferences.getString("ACCESS_TOKEN"), jsonObject);
			String toastMessage;
			try {
				// A "success" status gives the shared toast. Any other status maps the server
				// message to a known toast, falling back to a generic error, and so does a
				// response that lacks these fields.
				if (response.get("status").equals("success")) {
					toastMessage = getString(R.string.toaster_workout_shared);
				} else {
					String message = response.getString("message");
					switch (message) {
						case "toaster_cant_find_friend":
							toastMessage = getString(R.string.toaster_cant_find_friend);
							break;
						case "toaster_share_yourself":
							toastMessage = getString(R.string.toaster_share_yourself);
							break;
						default:
							toastMessage = getString(R.string.toaster_something_wrong);
							break;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				toastMessage = getString(R.string.toaster_something_wrong);
			}
			return toastMessage;
		}

		@Override
		protected void onPostExecute(String toastMessage) {
			Logging.debug("TEST", toastMessage);
			Toast.makeText(getActivity(), toastMessage, Toast.LENGTH_LONG).show();
			super.onPostExecute(toastMessage);
		}
	}

	/**
	 * Shows a log pager inside a plain dialog without a title bar, sized to its content. The pager
	 * is placed in the dialog's container through the activity's fragment manager.
	 */
	public void showLogViewDialog(LogViewViewPager logView) {
		Dialog settingsDialog = new Dialog(getActivity());
		settingsDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		settingsDialog.setContentView(R.layout.container_logview_window);
		settingsDialog.setCancelable(true);
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(settingsDialog.getWindow().getAttributes());
		lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

		settingsDialog.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_light));
		settingsDialog.getWindow().setAttributes(lp);
		FrameLayout flContainer = (FrameLayout) settingsDialog.findViewById(R.id.flLogViewContainer);
		FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
		transaction.replace(flContainer.getId(), logView);
		transaction.commit();
		settingsDialog.show();
	}

	/**
	 * Returns false at the end of the list or on any failure, so callers can ask about the last
	 * position without checking its bounds.
	 */
	public boolean isNextItemSuperset(int position) {
		boolean isNextItemSuperset = false;
		try {
			isNextItemSuperset = myListViewItems.get(position+1).isSuperset();
		} catch (Exception e) {
			//do nothing
		}
		return isNextItemSuperset;
	}

	/**
	 * Builds a tablet LogView for the row at position with the current timestamp and retitles the
	 * open logs dialog. A logs dialog must already be registered with mainActivity.
	 */
	public LogView getLogViewAtPosition(int position) {
		DateFormat formatter = new DateFormat();
		String dateForDB = formatter.format("yyyy-MM-dd-HH:mm:ss.sss", new java.util.Date())+"";
		LogView logView = LogView.newInstance(myListViewItems.get(position).getWorkoutId(), myListViewItems.get(position).getText(), myListViewItems.get(position).getIsSeparator(), false, dateForDB, myListViewItems.get(position).getExerciseId(), myListViewItems.get(position).getWorkoutId(), myListViewItems.get(position).isSuperset(), false, true);
		mainActivity.getCurrentLogsDialog().setTitle(myListViewItems.get(position).getFormattedSetRepsTablet());
		return logView;
	}

	/**
	 * Returns the first run of digits in the row's target sets. For example, "3" gives 3, "3-4"
	 * gives 3 and "12 sets" gives 12. Empty or digit-free text, or a number too large for an int,
	 * makes parseInt throw, and 0 is returned.
	 */
	public int getSetsForExercise(int position) {
		String setsXreps = myListViewItems.get(position).getTargetSets();
		Logging.debug("TEST", "Split setsXreps:"+setsXreps);
		try {

			StringBuffer digitString = new StringBuffer();
			boolean readDigits = false;

			// Reading stops at the first non-digit that comes after a digit, so later numbers are
			// ignored.
			for(int i=0; i<setsXreps.length(); i++) {
				if(Character.isDigit(setsXreps.charAt(i))){
					digitString.append(setsXreps.charAt(i));
					readDigits = true;
				} else if(readDigits) {
					break;
				}
			}
			Logging.debug("TEST", "Number of sets returned:"+digitString.toString());
			return Integer.parseInt(digitString.toString());
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}

	@Override
	public int getOptionsMenuRes() {
		// Consumes a one-time refresh flag set elsewhere: it is reset to false and then the list
		// is reloaded, so each request causes one reload.
		boolean refreshWorkout = Preferences.getBoolean("REFRESH_WORKOUT_AFTER_DIALOG_CLOSED");
		if (refreshWorkout) {
			Preferences.putBoolean("REFRESH_WORKOUT_AFTER_DIALOG_CLOSED", false);
			refreshList();
		}
		return super.getOptionsMenuRes();
	}

	}

/*
 * Draws a chart for one of two data sources: the logged sets of one exercise (log graph) or one
 * body-measurement series (tracker graph), chosen by the "isLogsGraph" intent extra. onCreate
 * picks a layout and theme, then initUI reads the extras, wires the buttons and starts LoaderTask
 * or MyTrackerTask. Each task reads rows on a background thread into the shared lists xVals,
 * yVals, sets and notes, then on the main thread builds a BarChart or a LineChart from the stored
 * graph type. The weight and reps buttons toggle which data sets are drawn. The graph, date,
 * workout and RM dialogs change a selection field and rerun a task. Every entry's x is its
 * position in date order and sets holds the matching date label, so these lists must stay index
 * aligned.
 */
package com.lannera.point;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.lannera.point.util.ContextMenuDialog;
import com.lannera.point.util.LocaleHelper;
import com.lannera.point.util.Logging;
import com.lannera.point.util.Preferences;
import com.lannera.point.util.ScreenUtils;
import com.lannera.point.util.StyleHelper;
import com.lannera.point.util.UnitConverter;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.Utils;
import com.jjoe64.graphview.GraphView.GraphViewData;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public class GraphViewTablet extends AppCompatActivity {

	/**
	 * Intent extra key names; EXERCISE_NAME is written by the log-graph start method and read back
	 * in initUI, and VERSION_ID has the same text as the literal key the tracker start method
	 * writes.
	 */
	public final static String EXERCISE_NAME = "exerciseName";
	public final static String VERSION_ID = "versionId";

	/**
	 * Result codes this activity passes on to its own caller when the promo activity returns them
	 * in onActivityResult.
	 */
	public static final int RESULT_REFRESH = 3;
	public static final int RESULT_LAUNCH_LOGIN = 4;

	/**
	 * Request code for the promo activity; onActivityResult reacts only to results that arrive
	 * with this code.
	 */
	private static final int REQUEST_SHOW_PRO_AD = 1;

	private final String TAG = "GRAPH_TEST";

	/**
	 * Selects the mode for the whole screen: true charts logged sets of exerciseName, false charts
	 * the tracker series picked by index.
	 */
	boolean isLogsGraph;

	private String exerciseName;


	/**
	 * Line data sets for weight/distance (dataset) and reps/time (dataset2), rebuilt by setUpGraph
	 * on each log load and moved in and out of data by setUpDataSetsAfterButtonClick.
	 */
	LineDataSet dataset;
	LineDataSet dataset2;
	/**
	 * Bar counterparts of the two line sets, built by setUpBarData from barXVals and barYVals.
	 */
	private BarDataSet barDataSet;
	private BarDataSet barDataSet2;


	private BarData barData;
	private LineData data;

	/**
	 * Chart entries whose x is the position in date order: xVals holds weight, distance or the
	 * tracker value, and yVals holds reps or time for log graphs. Each task replaces them with new
	 * lists before filling them.
	 */
	private ArrayList<Entry> xVals;
	private ArrayList<Entry> yVals;
	/**
	 * Bar copies of xVals and yVals made by convertLineToBar. The marker lists are separate
	 * BarEntry objects with the same values, and the bar click handler passes them to the marker
	 * as the partner value of the tapped bar.
	 */
	private ArrayList<BarEntry> barXVals;
	private ArrayList<BarEntry> barYVals;
	private ArrayList<BarEntry> barXMarkers;
	private ArrayList<BarEntry> barYMarkers;

	/**
	 * sets holds one short date label per position and feeds the x-axis formatter and the marker;
	 * notes holds column 7 of each log row.
	 */
	private ArrayList<String> sets;
	private ArrayList<String> notes;

	/**
	 * bodyPart is the title for tracker graphs. muscleGroup is copied from each log row and ends
	 * as the last row's value; it stays null when no log row was read, and the summary and unit
	 * methods check for that.
	 */
	private String bodyPart;
	private String muscleGroup;

	// 0 for bar, 1 for area, 2 for line
	private int graphTypeSelected = 1;
	// true when the line chart should be drawn without fill
	private boolean switchedFromBarToArea = false;



	/**
	 * Read from the extras for tracker graphs and from MainActivity for log graphs; a value of 0
	 * lets the log task schedule the promo screen.
	 */
	private int versionId;

	/**
	 * Replaced with a new marker each time a value is tapped, then attached to the chart.
	 */
	private MyMarkerView myMarker;

	/**
	 * df turns timestamps into the x-axis labels and sdf parses stored date strings and formats
	 * the query bounds; both are created in each task's onPreExecute, before the background step
	 * uses them.
	 */
	private DateFormat df;
	private SimpleDateFormat sdf;

	/**
	 * Tracker series selector from the extras; populateTrackerItems switches on it and the tracker
	 * marker receives it.
	 */
	private int index;

	// 2 for all, 1 for last month and 0 for last week
	private int dateTypeSelected = 2;
	/**
	 * -1 charts plain values; 0, 1 and 2 match the "1 RM", "5 RM" and "10 RM" items of the RM
	 * dialog.
	 */
	private int RMSelected = -1;


	/**
	 * Container that the chart view is placed in; each setup empties it before adding the new
	 * chart.
	 */
	private LinearLayout layout;

	StyleHelper mStyleHelper;

	// Preferences
	SharedPreferences prefs;
	/**
	 * Database access object; the tasks' onPreExecute creates a new one before the background step
	 * opens it.
	 */
	private DBAdapter myDBAdapter;

	private Button weight, reps, date, RM, workout, graphButton;
	private TextView summary;
	private TextView title;

	/**
	 * totalWeight is reset and summed per row by populateMyGraphItems and shown in the portrait
	 * summary.
	 */
	private int totalWeight = 0, totalSets = 0;


	/**
	 * Raw (timestamp, value) pairs collected from the log rows before sorting; X holds weight or
	 * distance, Y holds reps or time.
	 */
	private ArrayList<GraphViewData> myGraphItmesX = new ArrayList<>();
	private ArrayList<GraphViewData> myGraphItmesY = new ArrayList<>();

	/**
	 * Start value from the extras; each load records the last position whose y equals it in
	 * chosenPosition.
	 */
	private float value = 0f;

	//Buttons
	private boolean weightEnabled = true;
	/**
	 * Whether each series is drawn; weightEnabled starts false for time-based exercises, and the
	 * buttons flip both.
	 */
	private boolean repsEnabled = true;

	ColorStateList myColorStateListEnabled;
	ColorStateList myColorStateListDisabled;

	int[][] states;
	int[] colors;


	/**
	 * Workout filter passed to the log queries; initUI sets it to the localized "All" string and
	 * the workout dialog replaces it.
	 */
	private	String workoutNameSelected = "";


	/**
	 * Runs on create and on each configuration change: themes the views, reads the extras into the
	 * mode fields, looks up and wires the buttons, restores the last graph type and starts the
	 * loading task. It relies on mStyleHelper being created first in onCreate.
	 */
	public void initUI() {
		myDBAdapter = new DBAdapter(GraphViewTablet.this);

		// Phones theme the window background with a drawable; dark-themed tablets colour the
		// individual containers with the main background colour instead.
		if(!ScreenUtils.isTablet(this)) {
			if (!mStyleHelper.isDarkTheme())
				this.getWindow().setBackgroundDrawableResource(R.drawable.bg_light);
			else
				this.getWindow().setBackgroundDrawableResource(R.drawable.bg_dark);
		} else if(mStyleHelper.isDarkTheme()) {

			LinearLayout ll = (LinearLayout) findViewById(R.id.llGraphMainLayout);
			ll.setBackgroundColor(mStyleHelper.getMainBackgroundColor());

			TextView title = (TextView) findViewById(R.id.tvGraphViewExercisename);
			title.setBackgroundColor(mStyleHelper.getMainBackgroundColor());

			LinearLayout ll2 = (LinearLayout) findViewById(R.id.llGraphButtonContainer);
			ll2.setBackgroundColor(mStyleHelper.getMainBackgroundColor());

			TextView Summary = (TextView) findViewById(R.id.tvGraphSummary);
			Summary.setBackgroundColor(mStyleHelper.getMainBackgroundColor());

			title.setTextColor(mStyleHelper.getPrimaryTextColor());

		}

		Toolbar appBar = (Toolbar) findViewById(R.id.appBar);
		appBar.setBackgroundColor(mStyleHelper.getNavigationColor());
		appBar.setTitleTextColor(mStyleHelper.getPrimaryTextColor());
		setSupportActionBar(appBar);

		// The extras must be present: every launch path puts at least isLogsGraph, and a missing
		// bundle would stop here.
		Bundle b = getIntent().getExtras();
		workoutNameSelected = getString(R.string.All);

		// Tracker launches carry bodyPart, versionId, index and value; log launches carry the
		// exercise name and take versionId from MainActivity.
		isLogsGraph = b.getBoolean("isLogsGraph");
		if(!isLogsGraph) {
			bodyPart = b.getString("bodyPart");
			versionId = b.getInt("versionId");
			index = b.getInt("index");
			value = b.getFloat("value");


			setTitle(bodyPart);
		} else {
			exerciseName = b.getString(EXERCISE_NAME);
			value = b.getFloat("value");
			versionId = MainActivity.getVersionId();

			setTitle(exerciseName);
		}


		// Needs myDBAdapter created above. For tracker graphs exerciseName is null, isTimeBased
		// catches the resulting exception and returns false, so weight stays enabled.
		if(isTimeBased()) {
			weightEnabled = false;
		}


		// In phone landscape the buttons and summary are not looked up here, so they keep whatever
		// value they had before.
		if (isPortrait()||ScreenUtils.isTablet(GraphViewTablet.this)) {

			weight = (Button) findViewById(R.id.bGraphWeight);
			reps = (Button) findViewById(R.id.bGraphReps);

			workout = (Button) findViewById(R.id.bGraphWorkout);
			graphButton = (Button) findViewById(R.id.bGraphGraph);
			date = (Button) findViewById(R.id.bGraphDate);
			RM = (Button) findViewById(R.id.bGraphRM);

			summary = (TextView) findViewById(R.id.tvGraphSummary);

			if (mStyleHelper.isDarkTheme()) {
				weight.getBackground().setColorFilter(mStyleHelper.getGreyColor(), PorterDuff.Mode.MULTIPLY);
				reps.getBackground().setColorFilter(mStyleHelper.getGreyColor(), PorterDuff.Mode.MULTIPLY);

				workout.getBackground().setColorFilter(mStyleHelper.getGreyColor(), PorterDuff.Mode.MULTIPLY);
				graphButton.getBackground().setColorFilter(mStyleHelper.getGreyColor(), PorterDuff.Mode.MULTIPLY);
				date.getBackground().setColorFilter(mStyleHelper.getGreyColor(), PorterDuff.Mode.MULTIPLY);
				RM.getBackground().setColorFilter(mStyleHelper.getGreyColor(), PorterDuff.Mode.MULTIPLY);
				summary.setTextColor(mStyleHelper.getPrimaryTextColor());

			}

			// For Tracker graphs
			if(!isLogsGraph) {
				weight.setVisibility(View.GONE);
				reps.setVisibility(View.GONE);
				workout.setVisibility(View.GONE);
				RM.setVisibility(View.GONE);

				summary.setVisibility(View.GONE);
			}

			// Listeners refer to the fields assigned just above, so this must follow the lookups.
			registerButtonListeners();

			// Orange marks an enabled series; the click listeners switch between orange and the
			// primary text colour.
			weight.setTextColor(mStyleHelper.getOrangeColor());
			reps.setTextColor(mStyleHelper.getOrangeColor());

			// Tablets hide the toolbar and show the summary again even for tracker graphs.
			if(ScreenUtils.isTablet(GraphViewTablet.this)) {
				appBar.setVisibility(View.GONE);
				summary.setVisibility(View.VISIBLE);
			}
		}

		// Restore last selected graph type from preferences
		graphTypeSelected = (int) Preferences.getLong("GRAPH_TYPE_LAST_SELECTED", 1);
		// A stored type of 2 (line) also sets the one-shot no-fill flag, which the next graph
		// setup consumes.
		if(Preferences.getLong("GRAPH_TYPE_LAST_SELECTED") == 2) {
			switchedFromBarToArea = true;
		}


		// Log graphs load through LoaderTask and tracker graphs through MyTrackerTask; both end by
		// placing a chart in the gvGraph container.
		if(isLogsGraph) {
			LoaderTask l = new LoaderTask(this);
			l.execute();
		} else {
			MyTrackerTask m = new MyTrackerTask(GraphViewTablet.this);
			m.execute();
		}

	}

	/**
	 * Starts the log graph for an exercise with the result returned to the caller under request
	 * code 6662. The action string changes to the PRO variant when the caller's package name
	 * equals either of the two listed names; setPackage keeps the intent inside the caller's own
	 * package.
	 */
	public static void start(Activity activity, String exerciseName, String appPackageName, boolean isLogsGraph) {
		String graphStr = "com.lannera.point.GRAPHVIEWTABLET";
		if(appPackageName.equals("com.pro.fitness.point") || appPackageName.equals("com.pro.fitness.point.amazon")) {
			graphStr = "com.lannera.point.GRAPHVIEWTABLETPRO";
		}
		Intent intent = new Intent(graphStr);
		intent.putExtra("isLogsGraph", isLogsGraph);
		intent.putExtra(EXERCISE_NAME, exerciseName);

		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setPackage(activity.getPackageName());

		activity.startActivityForResult(intent, 6662);
	}

	/**
	 * Starts a tracker graph by explicit class name in the given package, passing the series
	 * selector as "index" together with versionId, bodyPart and the starting value that
	 * chosenPosition is matched against.
	 */
	public static void start(Activity activity, String packageName, int sensorType, String bodyPart, int versionId, float startValue) {
		Intent intent = new Intent("com.lannera.point.GRAPHVIEWTABLET");
		intent.setClassName(packageName, "com.lannera.point.GraphViewTablet");
		intent.putExtra("index", sensorType);
		intent.putExtra("versionId", versionId);
		intent.putExtra("bodyPart", bodyPart);
		intent.putExtra("value", startValue);

		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setPackage(activity.getPackageName());

		activity.startActivityForResult(intent, 6662);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout is set before initUI because initUI looks its views up; tablets use their own
		// layout and orientation handling.
		if(ScreenUtils.isTablet(this)) {
			ScreenUtils.checkIfTabletAndSetOrientation(this);
			setContentView(R.layout.layout_graph_tablet);
		} else {
			setContentView(R.layout.graphview);
		}

		// Preferences must be initialized before initUI reads the last graph type from it.
		LocaleHelper.onCreate(this, Locale.getDefault().getLanguage());
		Preferences.initialize(this);

		if(!ScreenUtils.isTablet(this)) {
			if (Preferences.getBoolean("ALLOW_SHOW_GRAPH_IN_LANDSCAPE_ORIENTATION") && !Preferences.getBoolean("GRAPH_ENTERED_THROUGH_MENU", true)) {
				ScreenUtils.allowScreenChangeOrientation(this);
			}
			ScreenUtils.allowScreenChangeOrientation(this);
		}

		// initUI and the chart setups read colours from this helper, so it is created before
		// initUI runs.
		mStyleHelper = new StyleHelper(this);

		if (mStyleHelper.isDarkTheme()) {

			setTheme(R.style.AppThemeDark);
		}

		initUI();
	}


	/**
	 * Returns true when column 9 of the exercise's row contains "(TimeBased". Single quotes in the
	 * name are doubled before the lookup, any exception (including a null exerciseName) yields
	 * false, and the cursor is closed in finally. It opens the adapter on every call and is called
	 * from many places, including each chart tap.
	 */
	private boolean isTimeBased() {
		Cursor musclegroup = null;
		try {
			myDBAdapter.open();
			musclegroup = myDBAdapter.getExerciseRowsWithName(exerciseName.replaceAll("'", "''"));
			if (musclegroup != null) {
				if (musclegroup.getString(9).contains("(TimeBased")) {
					return true;
				}
			}
		} catch(Exception e) {

		} finally {
			if (musclegroup != null) {
				musclegroup.close();
			}
		}
		return false;
	}

	/**
	 * Removes both line sets (a failure is ignored so an absent set does not stop the rebuild),
	 * then adds back the enabled ones, weight before reps, so data set 0 is the weight set only
	 * while weight is enabled. Needs data and graph from an earlier load.
	 */
	private void setUpDataSetsAfterButtonClick() {
		Logging.debug(TAG, "Weight/Reps button clicked, refreshing UI");

		try {
			data.removeDataSet(dataset);
			Logging.debug(TAG, "Successfully removed dataset 1");
		} catch(Exception e) {}
		try {
			data.removeDataSet(dataset2);
			Logging.debug(TAG, "Successfully removed dataset 2");
		} catch(Exception e) {}

		if(weightEnabled) {
			Logging.debug(TAG, "Weight enabled, adding dataset 1");
			data.addDataSet(dataset);
		}
		if(repsEnabled) {
			Logging.debug(TAG, "Reps enabled, adding dataset 2");
			data.addDataSet(dataset2);
		}

		// Data, chart and view are refreshed in this order so the chart recomputes its range from
		// the changed set list before redrawing.
		data.notifyDataChanged();
		graph.notifyDataSetChanged();
		graph.invalidate();
		graph.animateXY(1000, 1000);
	}

	private void registerButtonListeners() {
		// Toggles the weight series and its button colour, clears any highlight so no marker stays
		// on a removed set, then rebuilds the bar data (bar type 0) or the line data (other
		// types).
		weight.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Logging.debug(TAG, "Weight enabled on click: " + weightEnabled);
				if (weightEnabled) {
					weight.setTextColor(mStyleHelper.getPrimaryTextColor());
					weightEnabled = false;
				} else {
					weight.setTextColor(mStyleHelper.getOrangeColor());
					weightEnabled = true;
				}

				if(barGraph != null) {
					barGraph.highlightValue(null);
				}

				if(graph != null) {
					graph.highlightValue(null);
				}

				// The bar path rebuilds barData from the enabled sets and sets it on the chart
				// again before animating.
				if (graphTypeSelected == 0) {
					repopulateBarGraph();
					barData.notifyDataChanged();
					barGraph.setData(barData);
					barGraph.notifyDataSetChanged();
					barGraph.invalidate();
					barGraph.animateY(1000);
				} else {
					setUpDataSetsAfterButtonClick();
				}
			}
		});

		// Same flow as the weight listener, acting on the reps/time series.
		reps.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Logging.debug(TAG, "Reps enabled on click: " + repsEnabled);
				if (repsEnabled) {
					reps.setTextColor(mStyleHelper.getPrimaryTextColor());
					repsEnabled = false;
				} else {
					reps.setTextColor(mStyleHelper.getOrangeColor());
					repsEnabled = true;
				}
				if(barGraph != null) {
					barGraph.highlightValue(null);
				}

				if(graph != null) {
					graph.highlightValue(null);
				}



				if (graphTypeSelected == 0) {
					repopulateBarGraph();
					barData.notifyDataChanged();
					barGraph.setData(barData);
					barGraph.notifyDataSetChanged();
					barGraph.invalidate();
					barGraph.animateY(1000);
				} else {
					setUpDataSetsAfterButtonClick();
				}
			}
		});


		// The graph-type, date, workout and RM buttons each open a selection dialog; the chosen
		// item is stored and a task reloads the chart.
		graphButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				createGraphSelectionDialog();
			}
		});

		date.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				createDateTypeSelectionDialog();
			}
		});

		workout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				createWorkoutSelectionDialog();
			}
		});

		RM.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				createRMSelectionDialog();
			}
		});
	}

	/**
	 * Item positions 0, 1 and 2 (bar, area, line) are stored directly as graphTypeSelected, so the
	 * list order must match the meaning of that field.
	 */
	private void createGraphSelectionDialog() {
		final ArrayList<String> itemList = new ArrayList<>();
		itemList.add(getString(R.string.GraphTypeBar));
		itemList.add(getString(R.string.GraphTypeArea));
		itemList.add(getString(R.string.GraphTypeLine));

		ContextMenuDialog dialog = ContextMenuDialog.newInstance(GraphViewTablet.this, itemList);
		final AlertDialog alertDialog = dialog.createDialog("");
		dialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

							// The tasks read the stored type to choose bar or line, so the value
							// is saved before the task starts; line (2) also sets the no-fill
							// flag.
							Preferences.putLong("GRAPH_TYPE_LAST_SELECTED", i);
							graphTypeSelected = i;
							if (i == 2) {
								switchedFromBarToArea = true;
							}

							if (isLogsGraph) {
								LoaderTask task = new LoaderTask(GraphViewTablet.this);
								task.execute();
							} else {
								MyTrackerTask t = new MyTrackerTask(GraphViewTablet.this);
								t.execute();
							}
							alertDialog.dismiss();
						}
		});
	}




	/**
	 * Items 0 to 2 become RMSelected directly and "Reset" (position 3) restores -1. The RM button
	 * is hidden for tracker graphs, so this reloads with LoaderTask.
	 */
	private void createRMSelectionDialog() {
		final ArrayList<String> itemList = new ArrayList<>();
		itemList.add("1 RM");
		itemList.add("5 RM");
		itemList.add("10 RM");
		itemList.add(getString(R.string.Reset));

		ContextMenuDialog dialog = ContextMenuDialog.newInstance(GraphViewTablet.this, itemList);
		final AlertDialog alertDialog = dialog.createDialog("");
		dialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				if (i == 3) {
					RMSelected = -1;
				} else {
					RMSelected = i;
				}

				alertDialog.dismiss();

				LoaderTask task = new LoaderTask(GraphViewTablet.this);
				task.execute();


			}
		});

	}


	/**
	 * Item positions match dateTypeSelected: 0 last week, 1 last month, 2 all.
	 */
	private void createDateTypeSelectionDialog() {
		final ArrayList<String> itemList = new ArrayList<>();
		itemList.add(getString(R.string.Week));
		itemList.add(getString(R.string.Month));
		itemList.add(getString(R.string.All));

		ContextMenuDialog dialog = ContextMenuDialog.newInstance(GraphViewTablet.this, itemList);
		final AlertDialog alertDialog = dialog.createDialog("");

		dialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

				dateTypeSelected = i;
				alertDialog.dismiss();

                if(isLogsGraph) {
                    LoaderTask task = new LoaderTask(GraphViewTablet.this);
                    task.execute();
                } else {
                    MyTrackerTask task = new MyTrackerTask(GraphViewTablet.this);
                    task.execute();
                }


			}
		});
	}


	/**
	 * Lists every workout with logs for this exercise, skips the placeholder workout name, then
	 * appends "All" and "Cancel". Picking the last item (Cancel) only dismisses; any other item,
	 * "All" included, becomes workoutNameSelected and reloads the log graph.
	 */
	private void createWorkoutSelectionDialog() {
		final ArrayList<String> itemList = new ArrayList<>();

		myDBAdapter.open();
		Cursor exercise1 = myDBAdapter.getExerciseRowsWithName(exerciseName);

		long nameExerciseRowId = 0;
		if (exercise1.moveToFirst()) {
			nameExerciseRowId = exercise1.getLong(1);
		}
		exercise1.close();

		Cursor names = myDBAdapter.getAllWorkoutsWithLogsForExercise(exerciseName.replaceAll("'","''"));
		names.moveToFirst();

		while (names.isAfterLast() == false) {
			if (names.getString(0).equals("workoutThatWillNotAppearInLogs")) {

			} else {
				itemList.add(names.getString(0));
			}
			names.moveToNext();
		}
		if (names != null) {
			names.close();
		}

		itemList.add(getString(R.string.All));
		itemList.add(getString(R.string.Cancel));

		ContextMenuDialog dialog = ContextMenuDialog.newInstance(GraphViewTablet.this, itemList);
		final AlertDialog alertDialog = dialog.createDialog("");
		dialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				// Cancel is found by position (last item) rather than by text, so it must stay
				// last in itemList.
				if (i == itemList.size() - 1) {
					alertDialog.dismiss();
				} else {
					workoutNameSelected = itemList.get(i);
					alertDialog.dismiss();

					LoaderTask task = new LoaderTask(GraphViewTablet.this);
					task.execute();

				}
			}
		});
	}

	/**
	 * On phones the layout is inflated again, and initUI then rebuilds the views and reloads the
	 * data. A log graph not entered through the menu closes itself when it turns to portrait while
	 * landscape display is allowed.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Logging.debug(TAG, "Configuration changed to portrait: " + ScreenUtils.isPortrait(newConfig));
		Logging.debug("TEST", "Is tablet: " + ScreenUtils.isTablet(this));
		if(!ScreenUtils.isTablet(this)) {
			setContentView(R.layout.graphview);
		}
		super.onConfigurationChanged(newConfig);
		initUI();

		if(!Preferences.getBoolean("GRAPH_ENTERED_THROUGH_MENU", true)) {
			if (Preferences.getBoolean("ALLOW_SHOW_GRAPH_IN_LANDSCAPE_ORIENTATION") && ScreenUtils.isPortrait(newConfig) && isLogsGraph) {
				finish();
			}
		}
	}

	/**
	 * Builds the line data for log graphs. Weight and reps/time are each added only when
	 * enabled. The summary is set only in portrait and only once a muscle group was
	 * read.
	 */
	private void setUpGraph() {
		Logging.debug(GraphViewTablet.this.TAG, "Setting up graph");

		// Both sets start filled; the no-fill block below clears the fill for the line type.
		dataset = new LineDataSet(xVals, getString(R.string.WeightDistance));
		dataset.setValueTextColor(Color.TRANSPARENT);
		dataset.setCircleSize(6f);
		dataset.setLineWidth(2f);
		dataset.setCircleColor(Color.parseColor("#ef5a28"));
		dataset.setCircleHoleColor(mStyleHelper.getMainBackgroundColor());
		dataset.setCircleHoleRadius(3.5f);
		dataset.setColor(Color.parseColor("#ef5a28"));
		dataset.setDrawFilled(true);
		dataset.setFillColor(Color.parseColor("#ef5a28"));
		dataset.setFillAlpha(50);
		dataset.setDrawHighlightIndicators(false);
		// calcMinMax refreshes the set's value range from its entries before the chart uses them.
		dataset.calcMinMax();


		dataset2 = new LineDataSet(yVals, getString(R.string.RepsTime));
		dataset2.setValueTextColor(Color.TRANSPARENT);
		dataset2.setCircleSize(6f);
		dataset2.setLineWidth(2f);
		dataset2.setCircleColor(mStyleHelper.getGraphRepsColor());
		dataset2.setCircleHoleColor(mStyleHelper.getMainBackgroundColor());
		dataset2.setCircleHoleRadius(3.5f);
		dataset2.setColor(mStyleHelper.getGraphRepsColor());
		dataset2.setDrawFilled(true);
		dataset2.setFillColor(mStyleHelper.getGraphRepsColor());
		dataset2.setFillAlpha(50);
		dataset2.setDrawHighlightIndicators(false);

		dataset2.calcMinMax();



		// The line type is drawn without fill. The one-shot flag is consumed here as well.
		if(switchedFromBarToArea || graphTypeSelected == 2) {
			dataset.setDrawFilled(false);
			dataset2.setDrawFilled(false);
			switchedFromBarToArea = false;
		}

		ArrayList<ILineDataSet> dataSets = new ArrayList<>();

		Logging.debug(TAG, "Loader task onPost with weight enabled " + weightEnabled + " and reps enabled " + repsEnabled);
		if (weightEnabled) {
			dataSets.add(dataset);
		}
		if (repsEnabled) {
			dataSets.add(dataset2);
		}

		// Only enabled sets go into the LineData, so with both buttons off the chart gets no data
		// set.
		data = new LineData(dataSets);

		// Without a muscle group (no log row read) the summary is left unchanged.
		if(muscleGroup==null) {
			return;
		}

		if (isPortrait()) {


			// Cardio sums the y values of yVals as total time: rows with 20 and 30 give 50, shown
			// with the minutes label.
			if (muscleGroup.equals("Cardio")) {
				int totalTime = 0;

				for ( Entry index : yVals ) {

					totalTime = totalTime + (int)index.getY();
				}

				summary.setText(getString(R.string.distance) + ": " + totalWeight + " " + getWeightUnits() + "    " + getString(R.string.time_new) + ": " + totalTime + " " + getRepsUnits());

			} else {


				// Time-based exercises hide the summary; other exercises show the volume and the
				// number of positions in yVals as the set count.
				if(isTimeBased()) {
					summary.setVisibility(View.GONE);
				} else {
						summary.setText(getString(R.string.Volume) + ": " + totalWeight + " " + getWeightUnits() + "    " + getString(R.string.Sets) + ": " + yVals.size() + " " + getRepsUnits());
				}
			}
		}

	}

	/**
	 * Cardio shows the distance unit (km unless UNITS_DISTANCE_KM is false). Otherwise kg, stone
	 * and lb are tested in that order, each key defaulting to true, so a missing key counts as
	 * that unit: with UNITS_WEIGHT_KG false and no stone key the label is stone. Needs prefs from
	 * a task's onPreExecute.
	 */
	private String getWeightUnits() {
		if(muscleGroup==null) {
			return "";
		} else{
			if (muscleGroup.equals("Cardio")) {
				if (prefs.getBoolean("UNITS_DISTANCE_KM", true)) {
					return getResources().getString(R.string.Km);
				} else {
					return getResources().getString(R.string.Mile);
				}
			} else {
				if (prefs.getBoolean("UNITS_WEIGHT_KG", true)) {
					return getString(R.string.Kg);
				} else if (prefs.getBoolean("UNITS_WEIGHT_ST", true)) {
					return getString(R.string.stone);
				} else if (prefs.getBoolean("UNITS_WEIGHT_LB", true)) {
					return getString(R.string.Lb);
				} else {
					return "";
				}
			}
		}
	}

	/**
	 * Returns the unit label for the reps/time values of this exercise
	 * @return the unit label
	 */
	private String getRepsUnits() {
		if(muscleGroup==null) {
			return "";
		} else {
			// Cardio uses minutes, time-based exercises seconds and all others the sets label.
			if (muscleGroup.equals("Cardio")) {

				return getResources().getString(R.string.Min);
			} else if(isTimeBased()) {
				return getString(R.string.SecondsShort);
			} else {
				return getResources().getString(R.string.Sets);
			}
		}
	}

	/**
	 * Checks if the provided double is an integer and turns it into a string without unnecessary decimals
	 * or does %.3f on it and strips trailing zeros if it is a decimal
	 * @param val number to format
	 * @return string
	 */
	public String formatDouble(double val) {
		// A value equal to its int cast is printed without decimals: 2.0 gives "2". Otherwise 2.5
		// becomes "2.500" and loses its trailing zeros to give "2.5". Values beyond int range
		// never equal their cast and take the formatted path.
		int toInt = (int) val;
		if (val == toInt) {
			return String.valueOf(toInt);
		}

		String doubleString = String.format(Locale.ENGLISH, "%.3f", val);
		while (doubleString.endsWith("0")) {
			doubleString = doubleString.substring(0, doubleString.lastIndexOf("0"));
		}
		return doubleString;
	}

	/**
	 * For log graphs, clears the lists and totals, reads the log rows for the chosen date range
	 * and workout, builds one (time, value) pair per row for each series, sorts both by time and
	 * turns them into position-indexed entries with date labels. Tracker graphs go to
	 * populateTrackerItems. Runs on the background thread of LoaderTask.
	 */
	private void populateMyGraphItems(int dateTypeSelected) {


		if(!isLogsGraph) {
			populateTrackerItems(dateTypeSelected);
		} else {
			totalWeight = 0;
			totalSets = 0;

			if (!xVals.isEmpty())
				xVals.clear();

			if (!yVals.isEmpty())
				yVals.clear();

			if (!sets.isEmpty())
				sets.clear();

			if (!notes.isEmpty())
				notes.clear();

			if (!myGraphItmesX.isEmpty()) {
				myGraphItmesX.clear();
			}

			if (!myGraphItmesY.isEmpty()) {
				myGraphItmesY.clear();
			}

			UnitConverter uc = new UnitConverter(this);

			myDBAdapter.open();

			Date d = new Date();
			Calendar c = Calendar.getInstance();
			c.setTime(d);
			String strDate = "";
			Cursor unsodList = null;

			// date1 is one week back from now. strDate is one day ahead with the 12-hour HOUR
			// field set to 0, which keeps the current AM/PM half. The later bound is passed first
			// to the query.
			if (dateTypeSelected == 0) { // Last week

				c.add(Calendar.WEEK_OF_MONTH, -1);
				String date1 = sdf.format(c.getTime());

                c.setTime(d);
                c.add(Calendar.DAY_OF_WEEK, 1);
                c.set(Calendar.HOUR, 0);
                strDate = sdf.format(c.getTime());

                Logging.debug(TAG, "Date 1 is " + strDate + " and date 2 is " + date1);

				unsodList = myDBAdapter.getAllLogsRowsExnameBetweenDates(strDate, date1, exerciseName.replaceAll("'","''"), workoutNameSelected);

			} else if (dateTypeSelected == 1) { // Last month
				// Same bounds as the week case, with the lower bound one month back.
				c.add(Calendar.MONTH, -1);
				String date1 = sdf.format(c.getTime());

                c.setTime(d);
                c.add(Calendar.DAY_OF_WEEK, 1);
                c.set(Calendar.HOUR, 0);
                strDate = sdf.format(c.getTime());

                Logging.debug(TAG, "Date 1 is " + strDate + " and date 2 is " + date1);

				unsodList = myDBAdapter.getAllLogsRowsExnameBetweenDates(strDate, date1, exerciseName.replaceAll("'","''"), workoutNameSelected);
				Logging.debug(TAG, "Month cursor size is " + unsodList.getCount());

			} else if (dateTypeSelected == 2) { // All
				// All dates: the query only filters by exercise and workout.
				unsodList = myDBAdapter.getAllLogsRowsForGraph(exerciseName.replaceAll("'","''"), workoutNameSelected);
			}


			Logging.debug(TAG, "Cursor size is " + unsodList.getCount() + " for period " + dateTypeSelected);
			unsodList.moveToFirst();

			Date dateLogged = null;
			while (unsodList.isAfterLast() == false) {
				try {
					Logging.debug(TAG, "Cursor date is " + unsodList.getString(2));
					// On a parse failure dateLogged keeps the previous row's date, or null on the
					// first row.
					dateLogged = sdf.parse(unsodList.getString(2));
				} catch (ParseException e) {
					e.printStackTrace();
				}

				// Column 8 holds the muscle group; the unit passed to the converter is km for
				// Cardio and kg for everything else.
				muscleGroup = unsodList.getString(8);
				String originalMeasurement;
				if (muscleGroup.equals("Cardio")) {
					originalMeasurement = "km";
				} else {
					originalMeasurement = "kg";
				}

				if (RMSelected >= 0) {
					if (RMSelected == 0) { // calculate 1RM

						// The 1RM value is column 6 times (1 + column 10 × 0.033): 100 with 10
						// gives 100 × 1.33 = 133, then converted to the display unit. The second
						// series holds a constant 1.
						double valY = (unsodList.getFloat(6) * (1 + unsodList.getFloat(10) * 0.033));
						double valY2 = uc.from(valY, originalMeasurement);

						myGraphItmesX.add(new GraphViewData(dateLogged.getTime(), valY2));
						myGraphItmesY.add(new GraphViewData(dateLogged.getTime(), 1));

					} else if (RMSelected == 1) { // calculate 5RM



						// The 5RM value is the 1RM value × 0.9: 133 × 0.9 = 119.7; the second
						// series is 5.
						double valY = (unsodList.getFloat(6) * (1 + unsodList.getFloat(10) * 0.033)) * 0.9;
						double valY2 = uc.from(valY, originalMeasurement);

						myGraphItmesX.add(new GraphViewData(dateLogged.getTime(), valY2));
						myGraphItmesY.add(new GraphViewData(dateLogged.getTime(), 5));

					} else if (RMSelected == 2) { // calculate 10RM

						// The 10RM value is the 1RM value × 0.75: 133 × 0.75 = 99.75; the second
						// series is 10.
						double valY = (unsodList.getFloat(6) * (1 + unsodList.getFloat(10) * 0.033)) * 0.75;
						double valY2 = uc.from(valY, originalMeasurement);

						myGraphItmesX.add(new GraphViewData(dateLogged.getTime(), valY2));
						myGraphItmesY.add(new GraphViewData(dateLogged.getTime(), 10));
					}
				} else {
					// Without an RM choice, the first series is the converted column 6 value and
					// the second series is column 10 as stored.
					myGraphItmesX.add(new GraphViewData(dateLogged.getTime(), uc.from(unsodList.getFloat(6), originalMeasurement)));
					myGraphItmesY.add(new GraphViewData(dateLogged.getTime(), unsodList.getFloat(10)));
				}

				// Cardio totals add the converted distance truncated per row: 5.7 and 3.4 add as 5
				// and 3, giving 8.
				if (muscleGroup.equals("Cardio")) {
					totalWeight = totalWeight + (int)uc.from(unsodList.getFloat(6), originalMeasurement);
				} else {
					// Volume adds the product of the converted column 6 value and the column 10
					// value, truncated to int after each row. For example, 100 × 10 and then 50 × 8
					// give 1000 and then 1400.
					totalWeight = (int) (totalWeight + (uc.from(unsodList.getFloat(6), originalMeasurement) * unsodList.getFloat(10)));
				}

				// notes are added in cursor order and are not re-sorted with the graph items
				// below.
				notes.add(unsodList.getPosition(), unsodList.getString(7));
				unsodList.moveToNext();

			}


			// Both lists are sorted by timestamp; the sort is stable, so rows with equal times
			// keep their cursor order.
			Collections.sort(myGraphItmesX, new Comparator<GraphViewData>() {
				@Override
				public int compare(GraphViewData lhs, GraphViewData rhs) {
					return Double.compare(lhs.getX(), rhs.getX());
				}
			});

			Collections.sort(myGraphItmesY, new Comparator<GraphViewData>() {
				@Override
				public int compare(GraphViewData lhs, GraphViewData rhs) {
					return Double.compare(lhs.getX(), rhs.getX());
				}
			});


			// The sorted position becomes the entry x, so x runs 0, 1, 2 and so on, and sets gets
			// the short date label at the same position.
			for (int i = 0; i < myGraphItmesX.size(); i++) {

				sets.add(i, df.format(new Date(((long) myGraphItmesX.get(i).getX()))));
				xVals.add(new Entry(i, (float) myGraphItmesX.get(i).getY()));

			}


			for (int i = 0; i < myGraphItmesY.size(); i++) {
				yVals.add(new Entry(i, (float) myGraphItmesY.get(i).getY()));

				// The exact float comparison leaves chosenPosition at the last matching position,
				// or unchanged when nothing matches.
				if (value == (float) myGraphItmesY.get(i).getY()) {
					chosenPosition = i;
				}
			}

			if (unsodList != null) {
				unsodList.close();
			}

			myDBAdapter.close();

		}
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * Populates the necessary lists from the database
	 */

	private void populate() {


		xVals = new ArrayList<Entry>();
		yVals = new ArrayList<Entry>();
		sets = new ArrayList<String>();
		notes = new ArrayList<String>();

		// Initializes the chart library's screen metrics from the resources before entries are
		// built.
		Utils.init(getResources());
		populateMyGraphItems(dateTypeSelected);
	}

	/**
	 * Both charts are created anew by each load; the button listeners null-check them because
	 * either may not exist yet.
	 */
	BarChart barGraph;

	LineChart graph;

	/**
	 * clearValues removes every data set from barData; the enabled ones are added back with weight
	 * first, so it becomes set 0 whenever it is present. With both disabled barData stays empty.
	 */
	private void repopulateBarGraph() {
		this.barData.clearValues();

		if(weightEnabled && repsEnabled) {
			barData.addDataSet(barDataSet);
			barData.addDataSet(barDataSet2);
		} else if(weightEnabled && !repsEnabled) {
			barData.addDataSet(barDataSet);
		} else if(!weightEnabled && repsEnabled) {
			barData.addDataSet(barDataSet2);
		}
	}

	/**
	 * Copies each line entry into a chart BarEntry and a separate marker BarEntry with the same x
	 * and y, so the bar lists line up position for position with xVals, yVals and sets.
	 */
	private void convertLineToBar() {
		this.barXVals = new ArrayList<BarEntry>();
		this.barYVals = new ArrayList<BarEntry>();
		this.barXMarkers = new ArrayList<>();
		this.barYMarkers = new ArrayList<>();

		for(int i = 0; i < xVals.size(); i++) {
			this.barXVals.add(new BarEntry (xVals.get(i).getX(), xVals.get(i).getY()));
			this.barXMarkers.add(new BarEntry(xVals.get(i).getX(), xVals.get(i).getY()));

		}

		for(int i = 0; i < yVals.size(); i++) {
			this.barYVals.add(new BarEntry (yVals.get(i).getX(), yVals.get(i).getY()));
			this.barYMarkers.add(new BarEntry(yVals.get(i).getX(), yVals.get(i).getY()));

		}
	}

	/**
	 * Both bar sets are added here; setUpBarGraph removes the disabled ones after grouping the
	 * bars.
	 */
	private void setUpBarData () {
		this.barData = new BarData();
		this.barData.setDrawValues(false);
		this.barDataSet = new BarDataSet(this.barXVals, "");
		this.barDataSet.setDrawIcons(false);

		this.barDataSet.setDrawValues(false);
		this.barDataSet.setColor(Color.parseColor("#EF5A28"));

		this.barDataSet.calcMinMax();


		this.barDataSet2 = new BarDataSet(this.barYVals, "");
		this.barDataSet2.setDrawIcons(false);

		this.barDataSet2.setDrawValues(false);
		this.barDataSet2.setColor(mStyleHelper.getGraphRepsColor());

		this.barDataSet2.calcMinMax();

		this.barData.addDataSet(this.barDataSet);
		this.barData.addDataSet(this.barDataSet2);


	}

	/**
	 * Configures the bar chart, its tap handler, axes, viewport and grouping, places it in the
	 * gvGraph container and finally drops disabled series. Needs barData from setUpBarData and
	 * data from a line setup, since it logs the line set count.
	 */
	private void setUpBarGraph() {

		barGraph.setFitBars(true);
		barGraph.setPinchZoom(true);

		barGraph.setNoDataText(getString(R.string.NoLogData));
		barGraph.setNoDataTextColor(mStyleHelper.getPrimaryTextColor());
		barGraph.getPaint(7).setColor(mStyleHelper.getPrimaryTextColor());

		barGraph.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
			@Override
			public void onValueSelected(Entry e, Highlight h) {

				// valY receives the highlight's x and valX its y; valY is only used for the logged
				// lookup at the end.
				float valY = h.getX();
				float valX = h.getY();

				int index = 0;

				// Data set 0 is the weight set only while weight is enabled; with weight off the
				// reps set moves to index 0, so the extra check sends it to the reps branch.
				if(h.getDataSetIndex() == 0 && weightEnabled) {  // WEIGHT

					index = barDataSet.getEntryIndex((BarEntry) e);
					// A tapped entry that is no longer in the set gives a negative index, and the
					// handler stops.
					if (index < 0) {
						return;
					}

					boolean lastIndex = false;

					// The flag is passed to the marker as 1 for the last three positions and 0
					// otherwise: with 10 entries, positions 7, 8 and 9.
					if(index == xVals.size() - 1 || index == xVals.size() - 2 || index == xVals.size() - 3) {
						lastIndex = true;
					}

					// Tracker bars show the tracker series index and date label and stop here; the
					// code after this branch runs only for log graphs.
					if(!isLogsGraph) {
						myMarker = new MyMarkerView(GraphViewTablet.this, R.layout.custom_marker_view, GraphViewTablet.this.index, "",  xVals.get(index),null, isTimeBased());
						barGraph.setMarker(myMarker);
						myMarker.setIndex(GraphViewTablet.this.index);

						myMarker.refreshForTrackerGraph(xVals.get(index), sets.get(index), lastIndex ? 1 : 0);
						return;
					}

					// Log bars pass the tapped weight entry together with the reps marker entry at
					// the same position, plus the date label and note for that position.
					myMarker = new MyMarkerView(GraphViewTablet.this, R.layout.custom_marker_view, 99, muscleGroup, e, xVals.get(index), isTimeBased());
					barGraph.setMarker(myMarker);

					myMarker.refreshForLogGraph(e, barYMarkers.get(index), lastIndex ? 1 : 0,sets.get(index), notes.get(index));

				} else {													// REPS/TIME
					index = barDataSet2.getEntryIndex((BarEntry) e);
					if (index < 0) {
						return;
					}
					boolean lastIndex = false;

					if(index == xVals.size() - 1 || index == xVals.size() - 2 || index == xVals.size() - 3) {
						lastIndex = true;
					}

					// For a reps bar the partner is the weight marker entry at the same position.
					myMarker = new MyMarkerView(GraphViewTablet.this, R.layout.custom_marker_view, 99, muscleGroup, barXMarkers.get(index), e, isTimeBased());
					barGraph.setMarker(myMarker);

					myMarker.refreshForLogGraph(barXMarkers.get(index), e, lastIndex ? 1 : 0,sets.get(index), notes.get(index));

				}


				// clickedY is computed only for the debug log below.
				float clickedY = barDataSet.getEntryForXValue(valY, barData.getEntryForHighlight(h).getY(), DataSet.Rounding.DOWN).getY();

				Logging.debug(TAG, "Clicked position " + e.getX());
				Logging.debug(TAG, "Highlight dataset index " + h.getDataSetIndex());
				Logging.debug(TAG, "Getting entry from calc y val: " + clickedY);

			}

			@Override
			public void onNothingSelected() {

			}

		});

		barGraph.animateY(1000);

		Description d = barGraph.getDescription();
		d.setEnabled(false);
		d.setTextColor(Color.TRANSPARENT);
		barGraph.setDescription(d);

		Legend legend = barGraph.getLegend();
		legend.setEnabled(false);
		// Set up style

		if(mStyleHelper.isDarkTheme()) {
			barGraph.setBackgroundColor(mStyleHelper.getMainBackgroundColor());
		}

		barGraph.getAxisLeft().setDrawGridLines(true);
		barGraph.getAxisLeft().setEnabled(true);
		barGraph.getXAxis().setDrawGridLines(false);

		barGraph.getXAxis().setTextColor(mStyleHelper.getPrimaryTextColor());


		barGraph.getXAxis().setValueFormatter(new IndexAxisValueFormatter(sets));

		barGraph.getAxisRight().setDrawGridLines(false);
		barGraph.getAxisRight().setEnabled(false);
		barGraph.getAxisLeft().setTextColor(mStyleHelper.getPrimaryTextColor());

		barGraph.setHighlightPerTapEnabled(true);
		barGraph.setHighlightPerDragEnabled(false);
		barGraph.setDrawBorders(true);

		barGraph.setScaleEnabled(true);

		barGraph.setDragEnabled(true);


		// Viewport offsets depend on the density bucket from getScreenDensity and on portrait,
		// phone landscape or tablet landscape.
		if(getScreenDensity() == 0) {
			if(ScreenUtils.isPortrait(getResources().getConfiguration())) {
				barGraph.setViewPortOffsets(160, 450, 90, 450);
			} else if(!ScreenUtils.isTablet(GraphViewTablet.this)) {
				barGraph.setViewPortOffsets(0, 0, 0, 1100);
			} else {
				barGraph.setViewPortOffsets(0, 0, 0, 1300);
			}
		} else if(getScreenDensity() == 1) {

			if(ScreenUtils.isPortrait(getResources().getConfiguration())) {
				barGraph.setViewPortOffsets(120, 300, 10, 400);
			} else if(!ScreenUtils.isTablet(GraphViewTablet.this)) {
				barGraph.setViewPortOffsets(0, 0, 0, 1100);
			} else {
				barGraph.setViewPortOffsets(0, 0, 0, 1100);
			}

		} else {
			if(ScreenUtils.isPortrait(getResources().getConfiguration())) {
				barGraph.setViewPortOffsets(120, 300, 70, 300);
			} else if(!ScreenUtils.isTablet(GraphViewTablet.this)) {
				barGraph.setViewPortOffsets(0, 0, 0, 800);
			} else {
				barGraph.setViewPortOffsets(0, 70, 0, 200);
			}
		}

		barGraph.setDrawMarkerViews(true);
		barGraph.setPinchZoom(true);
		barGraph.setMarkerView(myMarker);

		XAxis x = barGraph.getXAxis();
		x.setAvoidFirstLastClipping(false);

		x.setPosition(XAxis.XAxisPosition.BOTTOM);

		x.setGranularity(1f);
		x.setGranularityEnabled(true);

		YAxis y = barGraph.getAxisLeft();

		y.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
		y.setCenterAxisLabels(true);

		barGraph.getAxisLeft().setDrawLabels(true);

		// data was built by setUpGraph or setUpTrackerLinearGraph before this runs, so the count
		// reflects the line data.
		Logging.debug(TAG, "Datasets passed from setup: " + data.getDataSetCount());


		// With bar width 0.3, bar space 0.04 and group space 0.32, two sets give a group width of
		// 2 × (0.3 + 0.04) + 0.32 = 1.0, so each group fills one x unit. The axis maximum becomes
		// 1.0 × the entry count, for example 12 with 12 entries.
		barData.setBarWidth(0.3f);

		barGraph.getXAxis().setAxisMinimum(0.0f);
		barGraph.getAxisLeft().setAxisMinimum(0.0f);
		barGraph.setVisibleXRange(9, 9);

		barGraph.invalidate();
		barData.notifyDataChanged();
		barGraph.setData(barData);

		if(isLogsGraph) {
			x.setLabelCount(barXVals.size());
				// Bars are grouped only when there are entries; log groups start at x 0, and
				// tracker groups start at the data minimum plus 0.17.
				if (barXVals != null && barXVals.size() > 0) {
					barGraph.groupBars(0f, 0.32f, 0.04f);
				}
			barGraph.getXAxis().setAxisMaximum(0f + barData.getGroupWidth(0.32f, 0.04f) * barXVals.size());
		} else {
			if (barXVals != null && barXVals.size() > 0) {
				barGraph.groupBars(barData.getXMin() + 0.17F, 0.32f, 0.04f);
			}
			barGraph.getXAxis().setAxisMaximum(0f + barData.getGroupWidth(0.32f, 0.04f) * barXVals.size());
		}

		barGraph.getXAxis().setCenterAxisLabels(true);

		layout = (LinearLayout) findViewById(R.id.gvGraph);
		layout.setBackgroundColor(Color.TRANSPARENT);

		if (mStyleHelper.isDarkTheme()) {
			barGraph.setBackgroundDrawable(getDrawable(R.drawable.bg_dark));
		} else {
			barGraph.setBackgroundDrawable(getDrawable(R.drawable.bg_light));
		}

		layout.removeAllViews();
		layout.addView(barGraph);

		// An empty result hides the graph area, and in portrait also the button row and summary;
		// otherwise the area is shown, with the summary only for log graphs.
		if (xVals.size() == 0) {
			layout.setVisibility(View.GONE);
			if (isPortrait()) {
				LinearLayout llEx = (LinearLayout) findViewById(R.id.llGraphButtonContainer);
				llEx.setVisibility(View.GONE);

				summary.setVisibility(View.GONE);
			}
		} else {
			showGraphArea(isLogsGraph);
		}



		// With 9 or more bars the view moves near the end: log graphs zoom 3× horizontally around
		// the third-last bar, and tracker graphs zoom 1.5× around the last bar.
		if(barXVals.size() >= 9) {
			if(isLogsGraph) {
				barGraph.moveViewToX(barXVals.size() - 3);
				barGraph.zoom(3.0f, 1.0f, barXVals.get(barXVals.size() - 3).getX(), barXVals.get(barXVals.size() - 3).getY());
			} else {
				barGraph.moveViewToX(barXVals.size()-1);
				barGraph.zoom(1.5f, 1.0f, barXVals.get(barXVals.size()-1).getX(), barXVals.get(barXVals.size()-1).getY());

			}
		}

		// Disabled series are dropped only now, after the grouping above was laid out with both
		// sets present.
		if(weightEnabled && repsEnabled) {
			// both data sets are already part of the bar data
		} else if(weightEnabled && !repsEnabled) {

			barData.clearValues();
			barData.addDataSet(barDataSet);

		} else if(!weightEnabled && repsEnabled) {

			barData.clearValues();
			barData.addDataSet(barDataSet2);

		} else if(!weightEnabled && !repsEnabled) {

			barData.clearValues();

		}

		barData.notifyDataChanged();
		barGraph.notifyDataSetChanged();
		barGraph.invalidate();

	}



	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only results for the promo request are handled. The listed codes and RESULT_REFRESH and
		// RESULT_LAUNCH_LOGIN are passed on to this activity's caller before finishing,
		// RESULT_CANCELED finishes without a result, and any other code leaves the activity open.
		if(requestCode == REQUEST_SHOW_PRO_AD) {
			Logging.debug("TEST", "RESULT_OK");
			if(resultCode == 11111 || resultCode == 33333 || resultCode == 66666) {

				setResult(resultCode);
				finish();
			} else if(resultCode == RESULT_REFRESH) {

				setResult(RESULT_REFRESH);
				finish();
			} else if(resultCode == 1212) {

				setResult(1212);
				finish();
			} else if(resultCode == RESULT_CANCELED) {

                finish();
			} else if(resultCode == RESULT_LAUNCH_LOGIN) {

                setResult(RESULT_LAUNCH_LOGIN);
                finish();
            }
		}

		super.onActivityResult(requestCode, resultCode, data);

	}

	private boolean isPortrait() {
		return ScreenUtils.isPortrait(getResources().getConfiguration());
	}

	/**
	 * Shows the graph area again after a range without entries hid it; in portrait the buttons
	 * too, and the summary when asked for and the exercise is not time based.
	 */
	private void showGraphArea(boolean withSummary) {
		// The no-logs message is hidden whenever the graph area is shown again.
		layout.setVisibility(View.VISIBLE);
		findViewById(R.id.tvGraphViewNoLogs).setVisibility(View.GONE);
		if (isPortrait()) {
			findViewById(R.id.llGraphButtonContainer).setVisibility(View.VISIBLE);
			if (withSummary && !isTimeBased()) {
				summary.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Builds the tracker line chart from data set by setUpTrackerLinearGraph and places it in
	 * gvGraph. A tap uses the entry's x as the position in xVals and sets to fill the marker.
	 */
	private void launchTrackerLinearGraphSetup() {
		graph = new LineChart(this);

		graph.setNoDataText(getString(R.string.NoLogData));
		graph.setNoDataTextColor(mStyleHelper.getPrimaryTextColor());
		graph.getPaint(7).setColor(mStyleHelper.getPrimaryTextColor());

		graph.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
			@Override
			public void onValueSelected(Entry e, Highlight h) {

				if(isLogsGraph) {
					myMarker = new MyMarkerView(GraphViewTablet.this, R.layout.custom_marker_view, 99, "", xVals.get((int) e.getX()), null, isTimeBased());

				} else {
					myMarker = new MyMarkerView(GraphViewTablet.this, R.layout.custom_marker_view, index, "", xVals.get((int) e.getX()), null, isTimeBased());
				}

				graph.setMarker(myMarker);

				myMarker.setIndex(index);

				boolean lastIndex = false;

				// The last-three-positions flag works as in the bar chart: with 10 points, x
				// values 7, 8 and 9 give 1.
				if((int) e.getX() == xVals.size()-1 || (int) e.getX() == xVals.size()-2 || (int) e.getX() == xVals.size()-3) {
					lastIndex = true;
				}

				myMarker.refreshForTrackerGraph(xVals.get((int) e.getX()), sets.get((int) e.getX()), lastIndex ? 1 : 0);
			}

			@Override
			public void onNothingSelected() {

			}
		});

		graph.animateXY(1000, 1000);

		Description d = graph.getDescription();
		d.setEnabled(false);
		d.setTextColor(Color.TRANSPARENT);
		graph.setDescription(d);

		Legend legend = graph.getLegend();
		if (ScreenUtils.isPortrait(getResources().getConfiguration())) {
			legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
		} else {
			legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);
		}
		legend.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
		legend.setDrawInside(true);
		legend.setTextColor(mStyleHelper.getPrimaryTextColor());
		legend.setEnabled(false);

		// Set up style
		if (mStyleHelper.isDarkTheme()) {
			graph.setBackgroundColor(mStyleHelper.getMainBackgroundColor());
		}



		graph.getAxisLeft().setDrawGridLines(false);
		graph.getAxisLeft().setEnabled(false);

		graph.getXAxis().setDrawGridLines(false);

		graph.getXAxis().setTextColor(mStyleHelper.getPrimaryTextColor());


		graph.getXAxis().setValueFormatter(new IndexAxisValueFormatter(sets));

		graph.getAxisRight().setDrawGridLines(false);
		graph.getAxisRight().setEnabled(false);
		graph.getAxisLeft().setTextColor(mStyleHelper.getPrimaryTextColor());

		graph.setHighlightPerTapEnabled(true);
		graph.setHighlightPerDragEnabled(false);
		graph.setDrawBorders(false);

		graph.setScaleEnabled(true);

		graph.setDragEnabled(true);


		graph.setPinchZoom(true);


		// At most 9 x units are visible at once; with 10 or more points the view later moves to
		// the last label and zooms 1.9× horizontally.
		graph.setVisibleXRangeMaximum(9);

		if (ScreenUtils.isPortrait(getResources().getConfiguration())) {
			graph.setViewPortOffsets(120, 220, 90, 300);
		} else if(!ScreenUtils.isTablet(GraphViewTablet.this)) {
			graph.setViewPortOffsets(0, 0, 0, 750);
		} else {
			graph.setViewPortOffsets(0, 70, 0, 200);
		}

		graph.setDrawMarkerViews(true);
		graph.setPinchZoom(true);
		graph.setMarkerView(myMarker);

		XAxis x = graph.getXAxis();
		x.setAvoidFirstLastClipping(false);

		x.setPosition(XAxis.XAxisPosition.BOTTOM);

		YAxis y = graph.getAxisLeft();

		y.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
		y.setCenterAxisLabels(true);

		graph.getAxisLeft().setDrawGridLines(true);
		graph.getAxisLeft().setEnabled(true);
		graph.getAxisLeft().setDrawLabels(true);


		graph.setData(data);

		layout = (LinearLayout) findViewById(R.id.gvGraph);
		layout.setBackgroundColor(Color.TRANSPARENT);

		if(mStyleHelper.isDarkTheme()) {
			graph.setBackgroundDrawable(getDrawable(R.drawable.bg_dark));
		} else {
			graph.setBackgroundDrawable(getDrawable(R.drawable.bg_light));
		}

		layout.removeAllViews();
		layout.addView(graph);

		if(sets.size() >= 10 && xVals.size() >= 10) {
			graph.moveViewToX(sets.size()-1);
			graph.zoom(1.9f, 1.0f, 0.0f, 0.0f);
		}

		graph.notifyDataSetChanged();
		graph.invalidate();
		Logging.debug(TAG, "Graph setup finished, data invalidated");
        Logging.debug(TAG, "Musclegroup: " + muscleGroup);

	}

	/**
	 * Builds the single tracker line set from xVals with the orange style; the line type, or the
	 * pending no-fill flag, turns off the fill and consumes the flag.
	 */
	private void setUpTrackerLinearGraph() {
		LineDataSet set = new LineDataSet(xVals, "");
		set.setValueTextColor(Color.TRANSPARENT);
		set.setCircleSize(6f);
		set.setLineWidth(2f);
		set.setCircleColor(Color.parseColor("#ef5a28"));
		set.setCircleHoleColor(mStyleHelper.getMainBackgroundColor());
		set.setCircleHoleRadius(3.5f);
		set.setColor(Color.parseColor("#ef5a28"));
		set.setDrawFilled(true);
		set.setFillColor(Color.parseColor("#ef5a28"));
		set.setFillAlpha(50);
		set.setDrawHighlightIndicators(false);

		set.calcMinMax();

		// Same no-fill rule as for log graphs.
		if(switchedFromBarToArea || graphTypeSelected == 2) {
			set.setDrawFilled(false);
			switchedFromBarToArea = false;
		}

		data = new LineData(set);
	}

	/**
	 * Last position whose value equals the starting value; set by both populate methods.
	 */
	private int chosenPosition = 0;

	/**
	 * Returns 0 when densityDpi is exactly DENSITY_XXHIGH (480), 1 above it (560 or 640) and -1
	 * below it (420 or less); the chart setups use this to pick viewport offsets.
	 */
	private int getScreenDensity() {
		if (getResources().getDisplayMetrics().densityDpi == DisplayMetrics.DENSITY_XXHIGH) {
			return 0;
		}
		if (getResources().getDisplayMetrics().densityDpi > DisplayMetrics.DENSITY_XXHIGH) {
			return 1;
		}
		return -1;
	}

	/**
	 * proTask is posted 5 seconds after a log graph loads when versionId is 0. It checks again
	 * when it runs, and starts the promo only if this activity is not finishing and no promo is
	 * visible; the result returns under REQUEST_SHOW_PRO_AD.
	 */
	Handler proHandler = new Handler(Looper.getMainLooper());
	Runnable proTask = new Runnable() {
		@Override
		public void run() {
			final WeakReference<GraphViewTablet> graphViewWeakReference = new WeakReference<>(GraphViewTablet.this);
			if(graphViewWeakReference.get() != null) {
				if(!graphViewWeakReference.get().isFinishing()) {
					if (!NewPromoActivity.isVisible()) {
						NewPromoActivity.start(GraphViewTablet.this, "NEW_PROMO", REQUEST_SHOW_PRO_AD, 11);
					}
				}
			}
		}
	};

	/**
	 * Waits 5 seconds in the background, then starts the promo if the activity is still referenced
	 * and not finishing.
	 */
	private class MyAsyncTask extends AsyncTask {

		private WeakReference<GraphViewTablet> weakRef;

		public MyAsyncTask(GraphViewTablet context){
			this.weakRef = new WeakReference<GraphViewTablet>(context);
		}

		@Override
		protected Object doInBackground(Object[] params) {
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void onPostExecute(Object result) {
			if(weakRef.get() != null) {
				if(!weakRef.get().isFinishing()) {
					NewPromoActivity.start(GraphViewTablet.this, "NEW_PROMO", REQUEST_SHOW_PRO_AD, 11);
				}
			}
		}
	}

	/**
	 * Loads log data: onPreExecute prepares the shared state on the main thread, doInBackground
	 * reads the rows, and onPostExecute builds the chart. The dialog is shown at the start and
	 * dismissed after the chart is placed.
	 */
	private class LoaderTask extends AsyncTask {
		private ProgressDialog dialog;
		private Context ctx;

		public LoaderTask(Context ctx) {
			this.dialog = new ProgressDialog(ctx, R.style.ThemeTransparentProgressDialog);
			this.ctx = ctx;
		}


		protected void onPreExecute() {
			if(dialog != null) {
				if(!dialog.isShowing()) {
					dialog.show();
				}
			}

			// A new adapter, the date formats and prefs are set here, before the background step
			// and the unit lookups in onPostExecute use them.
			myDBAdapter = new DBAdapter(ctx);

			df = DateFormat.getDateInstance(DateFormat.SHORT, java.util.Locale.getDefault());
			// The exercise title is shown only on tablets.
			title = (TextView) findViewById(R.id.tvGraphViewExercisename);
			title.setText(exerciseName);
			title.setVisibility(View.GONE);
			if(ScreenUtils.isTablet(GraphViewTablet.this)) {
				title.setVisibility(View.VISIBLE);
			}

			prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("FROM_GRAPH", true);
			editor.commit();

			// Both the stored row dates and the query bounds go through this pattern, so they must
			// use the same format.
			sdf = new SimpleDateFormat("yyyy-MM-dd-hh:mm:ss.sss");

			super.onPreExecute();
		}

        @Override
        protected void onPostExecute(Object result) {
            // The line data is built first even for bar charts, because convertLineToBar reads
            // xVals and setUpBarGraph reads data.
            setUpGraph();
			Logging.debug(TAG, "Graph setup complete, setting up graph interface");
			if (xVals.size() == 0) {
				TextView rv = (TextView) findViewById(R.id.tvGraphViewNoLogs);
				rv.setVisibility(View.VISIBLE);
				mStyleHelper.setTextViewStyle(rv, 18, Typeface.NORMAL);
				rv.setTextColor(mStyleHelper.getPrimaryTextColor());
			}

			// The buttons are null when initUI skipped them in phone landscape; the catch covers
			// that case. Cardio relabels the buttons as distance and time, and time-based
			// exercises hide weight; both hide RM.
			try {
				if (muscleGroup != null && muscleGroup.equals("Cardio")) {

					weight.setText(getString(R.string.distance));
					reps.setText(getString(R.string.time_new));
					RM.setVisibility((View.GONE));
				} else if(isTimeBased()) {
					weight.setVisibility(View.GONE);
					reps.setText(getString(R.string.time_new));
					RM.setVisibility(View.GONE);
				}
			} catch(NullPointerException e) {

			}

		// The stored type, not graphTypeSelected, decides bar (0) or line.
		if(Preferences.getLong("GRAPH_TYPE_LAST_SELECTED", 1) == 0) {
				barGraph = new BarChart(GraphViewTablet.this);
				convertLineToBar();

				setUpBarData();

				barData.notifyDataChanged();
				barGraph.notifyDataSetChanged();
				barGraph.invalidate();

				setUpBarGraph();

				if (dialog != null) {
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
				}
			} else {


				graph = new LineChart(ctx);

				graph.setNoDataText(getString(R.string.NoLogData));
				graph.setNoDataTextColor(mStyleHelper.getPrimaryTextColor());
				graph.getPaint(7).setColor(mStyleHelper.getPrimaryTextColor());

				graph.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
					@Override
					public void onValueSelected(Entry e, Highlight h) {

						// xVals and yVals come from the same rows, so the tapped x is a valid
						// position in both.
						myMarker = new MyMarkerView(ctx, R.layout.custom_marker_view, 99, muscleGroup, xVals.get((int)e.getX()), yVals.get((int)e.getX()), isTimeBased());

						graph.setMarker(myMarker);

						int index = 0;
						boolean lastIndex = false;

						// Same set-index rule as the bar handler: index 0 is the weight set only
						// while weight is enabled. The index found here decides only the
						// last-three flag.
						if(h.getDataSetIndex() == 0 && weightEnabled) {
							index = dataset.getEntryIndex(e);
						} else {
							index = dataset2.getEntryIndex(e);
						}

						if(index == xVals.size() - 1 || index == xVals.size() - 2 || index == xVals.size() - 3) {
							lastIndex = true;
						}
						myMarker.refreshForLogGraph(xVals.get((int)e.getX()), yVals.get((int)e.getX()), lastIndex ? 1 : 0, sets.get((int)e.getX()), notes.get((int)e.getX()));

					}

					@Override
					public void onNothingSelected() {

					}
				});

				graph.animateXY(1000, 1000);

				Description d = graph.getDescription();
				d.setEnabled(false);
				d.setTextColor(Color.TRANSPARENT);
				graph.setDescription(d);

				Legend legend = graph.getLegend();
				if (ScreenUtils.isPortrait(getResources().getConfiguration())) {
					legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
				} else {
					legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);
				}
				legend.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
				legend.setDrawInside(true);
				legend.setTextColor(mStyleHelper.getPrimaryTextColor());
				legend.setEnabled(false);

				// Set up style
				if (mStyleHelper.isDarkTheme()) {
					graph.setBackgroundColor(mStyleHelper.getMainBackgroundColor());
				}

				graph.getAxisLeft().setDrawGridLines(false);
				graph.getAxisLeft().setEnabled(false);

				graph.getXAxis().setDrawGridLines(false);

				graph.getXAxis().setTextColor(mStyleHelper.getPrimaryTextColor());

				graph.getXAxis().setValueFormatter(new IndexAxisValueFormatter(sets));

				graph.getAxisRight().setDrawGridLines(false);
				graph.getAxisRight().setEnabled(false);
				graph.getAxisLeft().setTextColor(mStyleHelper.getPrimaryTextColor());

				graph.setHighlightPerTapEnabled(true);
				graph.setHighlightPerDragEnabled(false);
				graph.setDrawBorders(false);

				graph.setScaleEnabled(true);

				graph.setDragEnabled(true);

				graph.setPinchZoom(true);


				graph.setVisibleXRangeMaximum(9);

				// Viewport offsets by density bucket and orientation, as in the bar chart.
				if(getScreenDensity() == 0) {
					if (ScreenUtils.isPortrait(getResources().getConfiguration())) {
						graph.setViewPortOffsets(160, 450, 100, 450);
					} else if(!ScreenUtils.isTablet(GraphViewTablet.this)) {
						graph.setViewPortOffsets(0, 0, 0, 1100);
					} else {
						graph.setViewPortOffsets(0, 0, 0, 0);
					}
				} else if(getScreenDensity() == 1) {
					if (ScreenUtils.isPortrait(getResources().getConfiguration())) {
						graph.setViewPortOffsets(120, 420, 85, 450);
					} else if(!ScreenUtils.isTablet(GraphViewTablet.this)) {
						graph.setViewPortOffsets(0, 0, 0, 1100);
					} else {
						graph.setViewPortOffsets(0, 0, 0, 500);
					}

				} else {
					if (ScreenUtils.isPortrait(getResources().getConfiguration())) {
						graph.setViewPortOffsets(120, 220, 92, 300);
					} else if(!ScreenUtils.isTablet(GraphViewTablet.this)) {
						graph.setViewPortOffsets(0, 0, 0, 750);
					} else {
						graph.setViewPortOffsets(0, 70, 0, 200);
					}
				}

				graph.setDrawMarkerViews(true);
				graph.setPinchZoom(true);
				graph.setMarkerView(myMarker);

				XAxis x = graph.getXAxis();
				x.setAvoidFirstLastClipping(false);

				x.setPosition(XAxis.XAxisPosition.BOTTOM);

				YAxis y = graph.getAxisLeft();

				y.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
				y.setCenterAxisLabels(true);

				graph.getAxisLeft().setDrawGridLines(true);
				graph.getAxisLeft().setEnabled(true);
				graph.getAxisLeft().setDrawLabels(true);

				// The y axis starts at 0 so the enabled series rise from the baseline.
				graph.getAxisLeft().setAxisMinimum(0f);

				Logging.debug(TAG, "Datasets passed from setup: " + data.getDataSetCount());
				graph.setData(data);

				try {
					if (dialog != null) {
						if (dialog.isShowing()) {
							dialog.dismiss();
						}
					}
				} catch (Exception e) {

				}

				layout = (LinearLayout) findViewById(R.id.gvGraph);
				layout.setBackgroundColor(Color.TRANSPARENT);

				if (mStyleHelper.isDarkTheme()) {
					graph.setBackgroundDrawable(getDrawable(R.drawable.bg_dark));
				} else {
					graph.setBackgroundDrawable(getDrawable(R.drawable.bg_light));
				}

				layout.removeAllViews();
				layout.addView(graph);

				if (sets.size() >= 10 && xVals.size() >= 10) {
					graph.moveViewToX(sets.size() - 1);
					graph.zoom(1.9f, 1.0f, 0.0f, 0.0f);
				}

				graph.notifyDataSetChanged();

				graph.invalidate();

				if (xVals.size() == 0) {
					layout.setVisibility(View.GONE);
					if (isPortrait()) {
						LinearLayout llEx = (LinearLayout) findViewById(R.id.llGraphButtonContainer);
						llEx.setVisibility(View.GONE);

						summary.setVisibility(View.GONE);
					}
				} else {
					showGraphArea(true);
				}
				Logging.debug(TAG, "Graph setup finished, data invalidated");
				Logging.debug(TAG, "Musclegroup: " + muscleGroup);


				// The promo is scheduled only for version 0 and only when no promo is visible.
				if(versionId == 0 && !NewPromoActivity.isVisible()) {
					proHandler.postDelayed(proTask, 5000);
				}

			}
        }

        /**
         * populate runs off the main thread and touches only the lists and the database; chart
         * views are built later in onPostExecute.
         */
        @Override
        protected Object doInBackground(Object... params) {
        	Logging.debug(TAG, "Executing doInBackground in GraphView");
            populate();
            return null;
        }
    }

	/**
	 * Loads a tracker series with the same three-step flow as LoaderTask; the title stays hidden
	 * and no promo is scheduled.
	 */
	private class MyTrackerTask extends AsyncTask {
		private ProgressDialog dialog;
		private Context ctx;

		public MyTrackerTask(Context ctx) {
			this.dialog = new ProgressDialog(ctx, R.style.ThemeTransparentProgressDialog);
			this.ctx = ctx;
		}


		protected void onPreExecute() {
			Logging.debug(TAG, "Starting the setup for Tracker Graph");
			if(dialog != null) {
				if(!dialog.isShowing()) {
					dialog.show();
				}
			}

			myDBAdapter = new DBAdapter(ctx);

			df = DateFormat.getDateInstance(DateFormat.SHORT, java.util.Locale.getDefault());
			title = (TextView) findViewById(R.id.tvGraphViewExercisename);
			title.setText(exerciseName);
			title.setVisibility(View.GONE);

			prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("FROM_GRAPH", true);
			editor.commit();

			sdf = new SimpleDateFormat("yyyy-MM-dd-hh:mm:ss.sss");

			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Object result) {

			// Builds data before either branch, because setUpBarGraph logs its set count and
			// convertLineToBar reads xVals.
			setUpTrackerLinearGraph();

			if (xVals.size() == 0) {
				TextView rv = (TextView) findViewById(R.id.tvGraphViewNoLogs);
				rv.setVisibility(View.VISIBLE);
				mStyleHelper.setTextViewStyle(rv, 18, Typeface.NORMAL);
				rv.setTextColor(mStyleHelper.getPrimaryTextColor());


			}



			// Bar type 0 builds the bar chart; any other stored type uses the tracker line chart.
			if(Preferences.getLong("GRAPH_TYPE_LAST_SELECTED", 1) == 0) {
				barGraph = new BarChart(GraphViewTablet.this);
				convertLineToBar();
				setUpBarData();
				barData.notifyDataChanged();
				barGraph.notifyDataSetChanged();
				barGraph.invalidate();
				setUpBarGraph();
				if (dialog != null) {
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
				}
			} else {
				launchTrackerLinearGraphSetup();
				if (dialog != null) {
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
				}
			}
		}

		@Override
		protected Object doInBackground(Object... params) {
			// Fresh lists are created before populateTrackerItems fills xVals and sets.
			xVals = new ArrayList<Entry>();
			yVals = new ArrayList<Entry>();
			sets = new ArrayList<String>();
			notes = new ArrayList<String>();

			Utils.init(getResources());
			populateTrackerItems(dateTypeSelected);
			return null;
		}
	}

	/**
	 * Reads the series chosen by index: 2 weight (column 5, from kg), 7 waist (8), 6 chest (7), 8
	 * hips (15), 5 neck (6), 10 and 11 biceps (9, 10), 13 and 14 thigh (11, 12), 16 and 17 calf
	 * (13, 14), all converted from cm. Series 3, body fat (17), is not converted. Any other index
	 * leaves the list empty and draws an empty chart.
	 */
	private void populateTrackerItems(int dateTypeSelected) {
		Logging.debug("TEST", "Populating lists");
		ArrayList<GraphViewData> items = new ArrayList<GraphViewData>();
		if (!xVals.isEmpty())
			xVals.clear();



		if (!sets.isEmpty())
			sets.clear();


		myDBAdapter.open();

		Logging.debug("TEST", "Opened adapter");

		UnitConverter uc = new UnitConverter(GraphViewTablet.this);

		Date date = null;

		Logging.debug("TEST", "Just before switch index is " + index);
		Date d = new Date();
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		String strDate = "";
		String date1 = "";
		Cursor weights = null;

		// Same week and month bounds as the log graph; "all" (2) uses the queries without dates.
		if (dateTypeSelected == 0) { // Last week

			c.add(Calendar.WEEK_OF_MONTH, -1);
			date1 = sdf.format(c.getTime());

            c.setTime(d);
            c.add(Calendar.DAY_OF_WEEK, 1);
            c.set(Calendar.HOUR, 0);
            strDate = sdf.format(c.getTime());

            Logging.debug(TAG, "Date 1 is " + strDate + " and date 2 is " + date1);

		} else if (dateTypeSelected == 1) { // Last month
			c.add(Calendar.MONTH, -1);
			date1 = sdf.format(c.getTime());

            c.setTime(d);
            c.add(Calendar.DAY_OF_WEEK, 1);
            c.set(Calendar.HOUR, 0);
            strDate = sdf.format(c.getTime());

            Logging.debug(TAG, "Date 1 is " + strDate + " and date 2 is " + date1);
		}

		switch (index) {

			case 2://WEIGHT

				if (dateTypeSelected == 2) {
					weights = myDBAdapter.getTrackerUserWeight(null);

				} else {
					weights = myDBAdapter.getTrackerUserWeightDates(null, strDate, date1);
				}

				Logging.debug("TEST", "Cursor has " + weights.getCount());

				if(weights.getCount() == 0) {
					Logging.debug("TEST", "Cursor has 0 entries");

				} else {

					weights.moveToFirst();

					while (weights.isAfterLast() == false) {

						try {
							date = sdf.parse(weights.getString(2));
						} catch (ParseException e) {
							e.printStackTrace();
						}

						items.add(new GraphViewData(date.getTime(), uc.from(weights.getFloat(5), "kg")));

						weights.moveToNext();

					}


				}
				break;

			case 7://WAIST

				if (dateTypeSelected == 2) {
					weights = myDBAdapter.getTrackerUserWaist(null);
				} else {
					weights = myDBAdapter.getTrackerUserWaistDates(null, strDate, date1);
				}

				if(weights.getCount() != 0) {
					weights.moveToFirst();

					while (!weights.isAfterLast()) {

						try {
							date = sdf.parse(weights.getString(2));
						} catch (ParseException e) {
							e.printStackTrace();
						}
						items.add((new GraphViewData(date.getTime(), uc.from(weights.getFloat(8), "cm"))));
						weights.moveToNext();
					}

				}
				break;

			case 6://CHEST

				if (dateTypeSelected == 2) {
					weights = myDBAdapter.getTrackerUsercChest(null);
				} else {
					weights = myDBAdapter.getTrackerUsercChestDates(null, strDate, date1);
				}

				if(weights.getCount() != 0) {

					weights.moveToFirst();

					while (!weights.isAfterLast()) {

						try {
							date = sdf.parse(weights.getString(2));
						} catch (ParseException e) {
							e.printStackTrace();
						}
						items.add((new GraphViewData(date.getTime(), uc.from(weights.getFloat(7), "cm"))));
						weights.moveToNext();
					}

				}
				break;

			case 8: //HIPS

				if (dateTypeSelected == 2) {
					weights = myDBAdapter.getTrackerUserHips(null);

				} else {
					weights = myDBAdapter.getTrackerUserHipsDates(null, strDate, date1);
				}

				if(weights.getCount() != 0) {

					weights.moveToFirst();

					while (!weights.isAfterLast()) {

						try {
							date = sdf.parse(weights.getString(2));
						} catch (ParseException e) {
							e.printStackTrace();
						}
						items.add(new GraphViewData(date.getTime(), uc.from(weights.getFloat(15), "cm")));
						weights.moveToNext();
					}
				}
				break;

			case 3://BODY FAT


				if (dateTypeSelected == 2) {
					weights = myDBAdapter.getTrackerUserBodyFat(null);

				} else {
					weights = myDBAdapter.getTrackerUserBodyFatDates(null, strDate, date1);
				}



				if(weights.getCount() !=0) {

					weights.moveToFirst();

					while (!weights.isAfterLast()) {

						try {
							date = sdf.parse(weights.getString(2));
						} catch (ParseException e) {
							e.printStackTrace();
						}
						items.add(new GraphViewData(date.getTime(), weights.getFloat(17)));
						weights.moveToNext();
					}
				}
				break;

			case 5://NECK
				if (dateTypeSelected == 2) {
					weights = myDBAdapter.getTrackerUserNeck(null);

				} else {
					weights = myDBAdapter.getTrackerUserNeckDates(null, strDate, date1);
				}

				if(weights.getCount() != 0) {
					weights.moveToFirst();

					while (!weights.isAfterLast()) {

						try {
							date = sdf.parse(weights.getString(2));
						} catch (ParseException e) {
							e.printStackTrace();
						}
						items.add((new GraphViewData(date.getTime(), uc.from(weights.getFloat(6), "cm"))));
						weights.moveToNext();
					}
				}
				break;

			case 10://BICEPS LEFT

				if (dateTypeSelected == 2) {
					weights = myDBAdapter.getTrackerUserBicepsLeft(null);

				} else {
					weights = myDBAdapter.getTrackerUserBicepsLeftDates(null, strDate, date1);
				}

				if(weights.getCount() !=0) {

					weights.moveToFirst();

					while (!weights.isAfterLast()) {

						try {
							date = sdf.parse(weights.getString(2));
						} catch (ParseException e) {
							e.printStackTrace();
						}
						items.add(new GraphViewData(date.getTime(), uc.from(weights.getFloat(9), "cm")));
						weights.moveToNext();
					}
				}
				break;

			case 11: 	//BICEPS RIGHT

				if (dateTypeSelected == 2) {
					weights = myDBAdapter.getTrackerUserBicepsRight(null);
				} else {
					weights = myDBAdapter.getTrackerUserBicepsRightDates(null, strDate, date1);
				}

				if(weights.getCount() != 0) {
					weights.moveToFirst();

					while (!weights.isAfterLast()) {

						try {
							date = sdf.parse(weights.getString(2));
						} catch (ParseException e) {
							e.printStackTrace();
						}
						items.add(new GraphViewData(date.getTime(), uc.from(weights.getFloat(10), "cm")));
						weights.moveToNext();
					}
				}
				break;

			case 13://THIGHLEFT

				if (dateTypeSelected == 2) {
					weights = myDBAdapter.getTrackerUserThighleft(null);

				} else {
					weights = myDBAdapter.getTrackerUserThighleftDates(null, strDate, date1);
				}

				if(weights.getCount() != 0) {
					weights.moveToFirst();

					while (!weights.isAfterLast()) {

						try {
							date = sdf.parse(weights.getString(2));
						} catch (ParseException e) {
							e.printStackTrace();
						}
						items.add(new GraphViewData(date.getTime(), uc.from(weights.getFloat(11), "cm")));
						weights.moveToNext();
					}
				}
				break;

			case 14://THIGHRIGHT

				if (dateTypeSelected == 2) {
					weights = myDBAdapter.getTrackerUserThighRight(null);

				} else {
					weights = myDBAdapter.getTrackerUserThighRightDates(null, strDate, date1);
				}

				if(weights.getCount() != 0) {
					weights.moveToFirst();

					while (!weights.isAfterLast()) {

						try {
							date = sdf.parse(weights.getString(2));
						} catch (ParseException e) {
							e.printStackTrace();
						}
						items.add(new GraphViewData(date.getTime(), uc.from(weights.getFloat(12), "cm")));
						weights.moveToNext();
					}
				}
				break;

			case 16://CALVE LEFT

				if (dateTypeSelected == 2) {
					weights = myDBAdapter.getTrackerCalveLeft(null);

				} else {
					weights = myDBAdapter.getTrackerCalveLeftDates(null, strDate, date1);
				}

				if(weights.getCount() != 0) {
					weights.moveToFirst();

					while (!weights.isAfterLast()) {

						try {
							date = sdf.parse(weights.getString(2));
						} catch (ParseException e) {
							e.printStackTrace();
						}
						items.add(new GraphViewData(date.getTime(), uc.from(weights.getFloat(13), "cm")));
						weights.moveToNext();
					}
				}
				break;

			case 17://CALVE RIGHT

				if (dateTypeSelected == 2) {
					weights = myDBAdapter.getTrackerCalveRight(null);

				} else {
					weights = myDBAdapter.getTrackerCalveRightDates(null, strDate, date1);
				}

				if(weights.getCount() != 0) {
					weights.moveToFirst();

					while (!weights.isAfterLast()) {

						try {
							date = sdf.parse(weights.getString(2));
						} catch (ParseException e) {
							e.printStackTrace();
						}
						items.add(new GraphViewData(date.getTime(), uc.from(weights.getFloat(14), "cm")));
						weights.moveToNext();
					}
				}
				break;

		}

		// Reversing before the stable sort flips the order of rows with equal timestamps, so the
		// row the query returned last comes first among them.
		Collections.reverse(items);

		Collections.sort(items, new Comparator<GraphViewData>() {
			@Override
			public int compare(GraphViewData lhs, GraphViewData rhs) {
				return Double.compare(lhs.getX(), rhs.getX());
			}
		});

		// The sorted position becomes the entry x and sets gets the date label at the same
		// position, matching the log graph layout.
		for (int i = 0; i < items.size(); i++) {

			sets.add(i, df.format(new Date(((long) items.get(i).getX()))));
			xVals.add(new Entry(i, (float) items.get(i).getY()));

			// The exact float comparison leaves chosenPosition at the last position whose value
			// equals the starting value.
			if (value == (float) items.get(i).getY()) {
				chosenPosition = i;
			}

		}

		// weights is null when index matched no case, so it is checked before closing.
		if (weights != null) {
			weights.close();
		}

		myDBAdapter.close();

	}

}

/*
 * Shows one body-measurement history, picked by the page index in the fragment arguments, as a
 * list the user can browse, add to, delete from and graph. onCreateView loads the rows from
 * DBAdapter into myListViewItems, wraps that same list in MyListViewAdapter and shows the change
 * between the first two entries. addLog and the two delete paths write to the database first, then
 * change myListViewItems and call notifyDataSetChanged, so the list and the table stay in step.
 * editMode, switched on from the options menu and off by save or back, decides whether rows show
 * delete buttons and whether dragging is allowed.
 */
package com.lannera.point;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lannera.point.util.Logging;
import com.lannera.point.util.ScreenUtils;
import com.mobeta.android.dslv.DragSortListView;
import com.mobeta.android.dslv.SimpleFloatViewManager;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class BodyTrackerDetail extends BaseFragment {

	// Entry types
	private final int GENERAL = 0;
	/**
	 * These constants are compared with index, the page number passed to newInstance, so each
	 * value must match the page that shows that measurement.
	 */
	private final int HEIGHT = 1;
	private final int WEIGHT = 2;
	private final int BODYFAT = 3;

	private final int HEADER_1 = 4;
	private final int NECK = 5;
	private final int CHEST = 6;
	private final int WAIST = 7;
	private final int HIPS = 8;

	private final int BICEPS = 9;
	private final int BICEPS_LEFT = 10;
	private final int BICEPS_RIGHT = 11;

	private final int THIGHS = 12;
	private final int THIGH_LEFT = 13;
	private final int THIGHT_RIGHT = 14;

	private final int CALVES = 15;
	private final int CALVE_LEFT = 16;
	private final int CALVE_RIGHT = 17;

	/**
	 * Read from the arguments in onCreateView; every switch and unit choice in this class branches
	 * on it.
	 */
	private int index;
	/**
	 * Shared between addLog and its date picker: addLog resets it to the current time, a picked
	 * date overwrites it, and the OK handler stores whatever it holds last.
	 */
	private String dateForDb;
	private DBAdapter myDBAdapter;
	private ArrayList<ListViewItem> myListViewItems;
	private ArrayAdapter<ListViewItem> adapter;
	/**
	 * Captured once in onCreateView, so the date picker always opens on the day the fragment was
	 * created, not on the last picked date.
	 */
	private Calendar calendar;
	private DateFormat dateFormat;
	private SimpleDateFormat sdf;
	private SimpleDateFormat dayDf;
	private SharedPreferences prefs;
	SharedPreferences.Editor editor;
	private TextView difference;
	private DragSortListView logs;
	/**
	 * Read by getView for each row, so any change needs adapter.notifyDataSetChanged() before the
	 * rows show or hide their delete buttons.
	 */
	private boolean editMode = false;
	/**
	 * Formats the timestamp passed to deleteTrackerRow; onCreateView sets it to UTC before any
	 * delete can run.
	 */
	SimpleDateFormat syncDateFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss", Locale.US);

	public BodyTrackerDetail() {
		// Empty constructor
	}

	/**
	 * Puts index and title into the arguments; onCreateView reads index, and the row click handler
	 * reads title when it starts the graph.
	 */
	public static BodyTrackerDetail newInstance(int index, String title) {
		BodyTrackerDetail f = new BodyTrackerDetail();

		// Supply index input as an argument
		Bundle args = new Bundle();
		args.putInt("index", index);
		args.putString("title", title);
		f.setArguments(args);

		return f;
	}

	// Called to create the content view for this Fragment
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflate the layout resource that'll be returned
		View rootView = inflater.inflate(R.layout.bodytrackerdetail, container,
				false);

		// Get the page index from the Fragment arguments
		index = getArguments().getInt("index");

		// The list is created here and filled only by poipulateMyListViewItems, which must run
		// before populateMyListView hands this same list to the adapter.
		myListViewItems = new ArrayList<ListViewItem>();
		myDBAdapter = new DBAdapter(mainActivity);

		// Set before any dialog can call format, so every delete timestamp is written in UTC and
		// not in the device zone.
		syncDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

		dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM,
				Locale.getDefault());
		// Parses only the leading year-month-day part of a stored date; parse(String) ignores the
		// time text that follows it.
		sdf = new SimpleDateFormat("yyyy-MM-dd");
		dayDf = new SimpleDateFormat("EEE");

		android.text.format.DateFormat df = new android.text.format.DateFormat();
		// Gives dateForDb a value before addLog runs, which resets it anyway.
		dateForDb = "" + df.format("yyyy-MM-dd-hh:mm:ss.sss", new Date());
		calendar = Calendar.getInstance();

		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		editor = prefs.edit();

		difference = (TextView) rootView
				.findViewById(R.id.tvBodyTrackerDetailDifference);
		mStyleHelper.setTextViewStyle(difference, 17, 0);

		logs = (DragSortListView) rootView
				.findViewById(R.id.lvBodyTrackerDetail);

		SimpleFloatViewManager simpleFloatViewManager = new SimpleFloatViewManager(
				logs);
		simpleFloatViewManager.setBackgroundColor(Color.TRANSPARENT);
		logs.setFloatViewManager(simpleFloatViewManager);

		// Order matters: the rows must be loaded before the adapter is built, and
		// refreshDifference reads myListViewItems, prefs and the difference view, all set above.
		poipulateMyListViewItems();
		populateMyListView();
		registerRemoveListener();
		registerClickCallback();
		refreshDifference();

		return rootView;
	}

	/**
	 * Ends edit mode; notifyDataSetChanged makes getView hide the delete buttons again.
	 */
	@Override
	public void performSaveClick() {
		editMode = false;
		setIsEditing(false);

		logs.setDragEnabled(false);
		adapter.notifyDataSetChanged();

		// Changes made while editing are already in the database, so only the sync is started
		// here.
		mainActivity.startSyncTask();

		super.performSaveClick();

		// On tablets the left pane is refreshed so it reflects the deletes made in edit mode.
		if ((ScreenUtils.isTablet(getActivity()))) {
			mainActivity.refreshTrackerLeftPane();
		}
	}

	public void registerClickCallback() {
		// A tap on a row opens the tablet or phone graph for this index and title, passing the
		// row's stored value, not the converted one shown on screen.
		logs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View viewClicked,
					int position, long id) {
				Logging.debug("TEST", "Starting graph from body tracker");
				if (ScreenUtils.isTablet(getActivity())) {
					GraphViewTablet.start(getActivity(), mainActivity.getPassedPackageName(),
							index, getArguments().getString("title"),
							MainActivity.getVersionId(), myListViewItems.get(position)
									.getValue());
				} else {
					GraphView.start(getActivity(), mainActivity.getPassedPackageName(),
							index, getArguments().getString("title"),
							MainActivity.getVersionId(), myListViewItems.get(position)
									.getValue());
				}
			}
		});
	}

	/**
	 * Builds the change text as first entry minus second entry in the display unit. For weight,
	 * UNITS_WEIGHT_KG is checked first, and each later key defaults to true, so a false KG with no
	 * ST key set picks stone.
	 */
	public void refreshDifference() {
		String unit;
		if (index == WEIGHT) {
			if (prefs.getBoolean("UNITS_WEIGHT_KG", true)) {
				unit = getString(R.string.Kg);
			} else if (prefs.getBoolean("UNITS_WEIGHT_ST", true)) {
				unit = getString(R.string.stone);
			} else if (prefs.getBoolean("UNITS_WEIGHT_LB", true)) {
				unit = getString(R.string.Lb);
			} else {
				unit = "";
			}
		} else if (index == BODYFAT) {
			unit = "%";
		} else {
			if (prefs.getBoolean("UNITS_HEIGHT_CM", true)) {
				unit = getString(R.string.Centimeter);
			} else {
				unit = getString(R.string.Inch);
			}
		}
		// With zero or one entry there is nothing to subtract, so a dash is shown.
		if (myListViewItems.isEmpty()) {
			difference.setText(getString(R.string.WeightChange) + ": -");
		} else if (myListViewItems.size() == 1) {
			difference.setText(getString(R.string.WeightChange) + ": -");
		} else {
			// The stored values are converted to the chosen unit, as getView does.
			float first = myListViewItems.get(0).getValue();
			float second = myListViewItems.get(1).getValue();
			if (index == WEIGHT) {
				first = mUnitConverter.from(first, "kg");
				second = mUnitConverter.from(second, "kg");
			} else if (index != BODYFAT) {
				first = mUnitConverter.from(first, "cm");
				second = mUnitConverter.from(second, "cm");
			}
			// Example: converted values 80.0 and 82.5 give 80.0 - 82.5 = -2.5, shown as the
			// single-decimal figure with the unit appended.
			difference.setText(getString(R.string.WeightChange)
					+ ": "
					+ mainActivity.formatToSingleDecimal(first - second)
					+ " " + unit);
		}

	}

	// Populate ArrayList for ListView (tracker Main)
	public void poipulateMyListViewItems() {

		// Clearing first lets this method be called again without duplicating rows.
		if (!myListViewItems.isEmpty()) {
			myListViewItems.clear();
		}

		Cursor cursor = null;

		// The database is opened before the switch and closed after it on every path, including an
		// index with no case.
		myDBAdapter.open();
		// Only the named single-measurement indices have a case; for any other index, such as
		// HEIGHT or GENERAL, cursor stays null and the list stays empty.
		switch (index) {
		case WEIGHT:
			cursor = myDBAdapter.getTrackerUserWeight(null);
			cursor.moveToFirst();
			while (cursor.isAfterLast() == false) {
				// In every case column 1 fills the id, column 22 the uuid (the same column addLog
				// reads back) and column 2 the date; only the value column and the type string
				// change between cases.
				myListViewItems.add(new ListViewItem(cursor.getLong(1), cursor
						.getString(22), cursor.getString(2), cursor
						.getFloat(5), "", "weight"));
				cursor.moveToNext();
			}
			break;
		case NECK:
			cursor = myDBAdapter.getTrackerUserNeck(null);
			cursor.moveToFirst();
			while (cursor.isAfterLast() == false) {
				myListViewItems.add(new ListViewItem(cursor.getLong(1), cursor
						.getString(22), cursor.getString(2), cursor
						.getFloat(6), "", "neck"));
				cursor.moveToNext();
			}
			break;
		case CHEST:
			cursor = myDBAdapter.getTrackerUsercChest(null);
			cursor.moveToFirst();
			while (cursor.isAfterLast() == false) {
				myListViewItems.add(new ListViewItem(cursor.getLong(1), cursor
						.getString(22), cursor.getString(2), cursor
						.getFloat(7), "", "chest"));
				cursor.moveToNext();
			}
			break;
		case WAIST:
			cursor = myDBAdapter.getTrackerUserWaist(null);
			cursor.moveToFirst();
			while (cursor.isAfterLast() == false) {
				myListViewItems.add(new ListViewItem(cursor.getLong(1), cursor
						.getString(22), cursor.getString(2), cursor
						.getFloat(8), "", "waist"));
				cursor.moveToNext();
			}
			break;
		case HIPS:
			cursor = myDBAdapter.getTrackerUserHips(null);
			cursor.moveToFirst();
			while (cursor.isAfterLast() == false) {
				myListViewItems.add(new ListViewItem(cursor.getLong(1), cursor
						.getString(22), cursor.getString(2), cursor
						.getFloat(15), "", "hips"));
				cursor.moveToNext();
			}
			break;
		case BICEPS_LEFT:
			cursor = myDBAdapter.getTrackerUserBicepsLeft(null);
			cursor.moveToFirst();
			while (cursor.isAfterLast() == false) {
				myListViewItems.add(new ListViewItem(cursor.getLong(1), cursor
						.getString(22), cursor.getString(2), cursor
						.getFloat(9), "", "biceps_left"));
				cursor.moveToNext();
			}
			break;
		case BICEPS_RIGHT:
			cursor = myDBAdapter.getTrackerUserBicepsRight(null);
			cursor.moveToFirst();
			while (cursor.isAfterLast() == false) {
				myListViewItems.add(new ListViewItem(cursor.getLong(1), cursor
						.getString(22), cursor.getString(2), cursor
						.getFloat(10), "", "biceps_right"));
				cursor.moveToNext();
			}
			break;
		case THIGH_LEFT:
			cursor = myDBAdapter.getTrackerUserThighleft(null);
			cursor.moveToFirst();
			while (cursor.isAfterLast() == false) {
				myListViewItems.add(new ListViewItem(cursor.getLong(1), cursor
						.getString(22), cursor.getString(2), cursor
						.getFloat(11), "", "thighs_left"));
				cursor.moveToNext();
			}
			break;
		case THIGHT_RIGHT:
			cursor = myDBAdapter.getTrackerUserThighRight(null);
			cursor.moveToFirst();
			while (cursor.isAfterLast() == false) {
				myListViewItems.add(new ListViewItem(cursor.getLong(1), cursor
						.getString(22), cursor.getString(2), cursor
						.getFloat(12), "", "thighs_right"));
				cursor.moveToNext();
			}
			break;
		case CALVE_LEFT:
			cursor = myDBAdapter.getTrackerCalveLeft(null);
			cursor.moveToFirst();
			while (cursor.isAfterLast() == false) {
				myListViewItems.add(new ListViewItem(cursor.getLong(1), cursor
						.getString(22), cursor.getString(2), cursor
						.getFloat(13), "", "calves_left"));
				cursor.moveToNext();
			}
			break;
		case CALVE_RIGHT:
			cursor = myDBAdapter.getTrackerCalveRight(null);
			cursor.moveToFirst();
			while (cursor.isAfterLast() == false) {
				myListViewItems.add(new ListViewItem(cursor.getLong(1), cursor
						.getString(22), cursor.getString(2), cursor
						.getFloat(14), "", "calves_right"));
				cursor.moveToNext();
			}
			break;
		case BODYFAT:
			cursor = myDBAdapter.getTrackerUserBodyFat(null);
			cursor.moveToFirst();
			while (cursor.isAfterLast() == false) {
				myListViewItems.add(new ListViewItem(cursor.getLong(1), cursor
						.getString(22), cursor.getString(2), cursor
						.getFloat(17), "", "body_fat"));
				cursor.moveToNext();
			}
			break;
		}

		// Guards against a null cursor, which happens when index matched no case.
		if (cursor != null) {
			cursor.close();
		}

		myDBAdapter.close();
	}

	// Populate ListView for Main Page of Tracker
	public void populateMyListView() {
		// Build Adapter
		adapter = new MyListViewAdapter(mainActivity);
		// Configure the list view
		logs.setAdapter(adapter);
	}

	/**
	 * Wraps myListViewItems directly, so changing that list and calling notifyDataSetChanged is
	 * enough to update the view.
	 */
	public class MyListViewAdapter extends ArrayAdapter<ListViewItem> {
		public MyListViewAdapter(Context context) {
			super(getActivity(), R.layout.bodytrackerdetaillistitem,
					myListViewItems);
		}

		/**
		 * Inflates a fresh row each call and ignores convertView, so every row gets its own views
		 * and a delete listener bound to its own item.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflate a fresh row view
			View itemView = getActivity().getLayoutInflater().inflate(
					R.layout.bodytrackerdetaillistitem, parent, false);

			itemView.setBackgroundResource(mStyleHelper
					.getListItemBackgroundResource());

			View divider = itemView
					.findViewById(R.id.divider_bodytracker_detail);
			// In the dark theme the divider is tinted with the text color; in the light theme it
			// keeps its layout color.
			if (mStyleHelper.isDarkTheme()) {
				divider.getBackground().setColorFilter(
						mStyleHelper.getPrimaryTextColor(),
						PorterDuff.Mode.SRC_ATOP);
			}

			// Find the item to work with
			final ListViewItem currentItem = myListViewItems.get(position);

			// Delete Button
			ImageButton deleteButton = (ImageButton) itemView
					.findViewById(R.id.ibBodyTrackerDeleteButton);

			ImageView mainIcon = (ImageView) itemView
					.findViewById(R.id.ivBodyTrackerMainIcon);

			TextView mainText = (TextView) itemView
					.findViewById(R.id.tvBodyTrackerMainText);
			mStyleHelper.setTextViewStyle(mainText, 16, 0);
			mainText.setTextColor(mStyleHelper.getPrimaryTextColor());

			TextView infoText = (TextView) itemView
					.findViewById(R.id.tvBodyTrackerMainInfoText);
			mStyleHelper.setTextViewStyle(infoText, 16, 0);
			infoText.setTextColor(mStyleHelper.getPrimaryTextColor());

			// Weight and body fat have their own icons; every other index shares the tracker icon.
			if (index == WEIGHT) {
				mainIcon.setImageResource(R.drawable.icon_weight);
			} else if (index == BODYFAT) {
				mainIcon.setImageResource(R.drawable.icon_body_fat);
			} else {
				mainIcon.setImageResource(R.drawable.tab_body_tracker);
			}

			Logging.debug("TEST", "Is darkmode "
					+ mStyleHelper.isDarkTheme());

			// Calls clearColorFilter in the light theme, so an icon drawable tinted for the dark
			// theme does not stay tinted.
			if (mStyleHelper.isDarkTheme()) {
				mainIcon.getDrawable().setColorFilter(
						mStyleHelper.getPrimaryTextColor(),
						PorterDuff.Mode.SRC_ATOP);
			} else {
				mainIcon.getDrawable().clearColorFilter();
			}

			// The row shows the short weekday followed by the locale's medium date; if parsing
			// fails the stack trace is printed and the text keeps its layout value.
			try {
				Date myDate = sdf.parse(currentItem.getDate());
				mainText.setText(dayDf.format(myDate) + ", "
						+ dateFormat.format(myDate));
			} catch (ParseException e) {
				e.printStackTrace();
			}

			// Weight passes through mUnitConverter.from with "kg" and lengths with "cm", while
			// body fat is shown as stored with a percent sign.
			float weight = currentItem.getValue();
			String unit;

			if (index == WEIGHT) {
				weight = mUnitConverter.from(weight, "kg");
				if (prefs.getBoolean("UNITS_WEIGHT_KG", true)) {
					unit = getString(R.string.Kg);
				} else if (prefs.getBoolean("UNITS_WEIGHT_ST", true)) {
					unit = getString(R.string.stone);
				} else if (prefs.getBoolean("UNITS_WEIGHT_LB", true)) {
					unit = getString(R.string.Lb);
				} else {
					unit = "";
				}
			} else if (index == BODYFAT) {
				unit = "%";
			} else {
				weight = mUnitConverter.from(weight, "cm");
				if (prefs.getBoolean("UNITS_HEIGHT_CM", true)) {
					unit = getString(R.string.Centimeter);
				} else {
					unit = getString(R.string.Inch);
				}
			}

			infoText.setText(mainActivity.formatToSingleDecimal(weight) + " "
					+ unit);

			// Dragging is only switched on here, while a row is being drawn in edit mode;
			// performSaveClick and onBackPressed switch it off.
			if (editMode) {
				logs.setDragEnabled(true);
				deleteButton.setVisibility(View.VISIBLE);
			} else {
				deleteButton.setVisibility(View.GONE);
			}

			// Deletes the row's item after confirmation; Cancel just closes the dialog.
			deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							getActivity());
					builder.setMessage(
							getString(R.string.Delete) + " "
									+ currentItem.getValue() + "?")
							.setCancelable(true)
							.setNegativeButton(getString(R.string.Cancel),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int id) {

										}
									})
							.setPositiveButton(getString(R.string.Ok),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int id) {

											// Id and uuid are taken from the captured item, so the
											// right row is deleted even if list positions shifted
											// while the dialog was open.
											long rowId = currentItem.getId();
											String uuid = currentItem.getUuid();

											myDBAdapter.open();
											myDBAdapter
													.deleteTrackerRow(
															rowId,
															currentItem
																	.getType(),
															currentItem
																	.getValue(),
															currentItem
																	.getDate(),
															uuid,
															syncDateFormat
																	.format(new Date()),
															true);
											myDBAdapter.close();

											// Removes by object identity, unlike the drag-remove
											// path, which removes by position.
											myListViewItems.remove(currentItem);

											adapter.notifyDataSetChanged();

											refreshDifference();
										}
									});
					AlertDialog alert = builder.create();
					alert.show();

					mStyleHelper.updateDialogUiTheme(alert);
				}
			});

			return itemView;
		}
	}

	// RemoveListener (Main Screen of Tracker)
	private void registerRemoveListener() {
		// DragSortListView calls this with the position of a row the user removed by gesture;
		// nothing is deleted until the user confirms.
		logs.setRemoveListener(new DragSortListView.RemoveListener() {
			@Override
			public void remove(final int item) {

				AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());
				builder.setMessage(
						getString(R.string.Delete) + " "
								+ myListViewItems.get(item).getValue() + "?")
						.setCancelable(true)
						.setNegativeButton(getString(R.string.Cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {

										// myListViewItems still holds the item, so this refresh
										// makes the list show the row again.
										adapter.notifyDataSetChanged();

									}
								})
						.setPositiveButton(getString(R.string.Ok),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {

										// Every value is read by position before the item is
										// removed, because remove(item) shifts the later entries.
										long rowId = myListViewItems.get(item)
												.getId();
										String uuid = myListViewItems.get(item)
												.getUuid();

										// Open Databases
										myDBAdapter.open();

										// Delete row
										myDBAdapter
												.deleteTrackerRow(
														rowId,
														myListViewItems.get(
																item).getType(),
														myListViewItems.get(
																item)
																.getValue(),
														myListViewItems.get(
																item).getDate(),
														uuid,
														syncDateFormat
																.format(new Date()),
														true);
										// Close Databases
										myDBAdapter.close();

										// Remove from View

										myListViewItems.remove(item);

										// The int argument selects List.remove(int), so the entry
										// at that position is dropped before the adapter
										// refreshes.
										adapter.notifyDataSetChanged();

										refreshDifference();

										// The tablet left pane is refreshed after the row is gone,
										// so it sees the new list.
										if ((ScreenUtils.isTablet(getActivity()))) {
											mainActivity
													.refreshTrackerLeftPane();
										}

									}
								});
				AlertDialog alert = builder.create();
				alert.show();

				mStyleHelper.updateDialogUiTheme(alert);
			}
		});
	}

	/**
	 * In edit mode, back ends editing and starts a sync instead of leaving the screen; outside
	 * edit mode it falls through to the base behaviour.
	 */
	@Override
	public void onBackPressed() {

		if (editMode) {
			// Set to true just before finishActionMode; the order is kept as it is.
			isEditing = true;
			mainActivity.finishActionMode();
			logs.setDragEnabled(false);
			adapter.notifyDataSetChanged();
			editMode = false;

			mainActivity.startSyncTask();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Returns true when the string has at most one dot, since the first and last dot positions
	 * agree only then. Examples: "72.5" gives 2 == 2, true; "1.2.3" gives 1 != 3, false; "" gives
	 * -1 == -1, true.
	 */
	private boolean countDots(String value) {
		return value.indexOf(".") == value.lastIndexOf(".");
	}

	/**
	 * Builds the add dialog in code: a date button, a spacer and a number field inside a vertical
	 * layout. The OK handler validates the text, converts it, inserts one row whose only non-zero
	 * value is in this index's slot, then puts the new item at the top of the list.
	 */
	private void addLog() {

		android.text.format.DateFormat mydf = new android.text.format.DateFormat();
		// Each new dialog starts from the current time, so a date picked in an earlier dialog is
		// not reused.
		dateForDb = "" + mydf.format("yyyy-MM-dd-hh:mm:ss.sss", new Date());

		LinearLayout linearlayout = new LinearLayout(getActivity());
		linearlayout.setPadding(mainActivity.calculatePixels(50),
				mainActivity.calculatePixels(16),
				mainActivity.calculatePixels(50),
				mainActivity.calculatePixels(10));
		linearlayout.setOrientation(LinearLayout.VERTICAL);

		// Date Button
		final Button date = new Button(getActivity());
		// MULTIPLY tints the button's default background grey while keeping its shape.
		date.getBackground().setColorFilter(mStyleHelper.getGreyColor(),
				PorterDuff.Mode.MULTIPLY);
		final EditText value = new EditText(getActivity());

		date.setText(dayDf.format(new Date()) + ", "
				+ dateFormat.format(new Date()));
		date.setTextColor(getResources().getColorStateList(
				R.color.selector_button_text));
		date.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Hide keyboard
				if (value.hasFocus()) {
					// A NullPointerException while hiding the keyboard is caught and ignored, so
					// the date picker still opens.
					try {
						InputMethodManager imm = (InputMethodManager) mainActivity
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(value.getWindowToken(), 0);
					} catch (NullPointerException e) {
					}
				}

				// The dark and light branches differ only in the dialog style and window
				// background; both listeners do the same work.
				if (mStyleHelper.isDarkTheme()) {

					DatePickerDialog dpd = new DatePickerDialog(getActivity(),
							R.style.CalendarDatePickerDialog,
							new DatePickerDialog.OnDateSetListener() {

								@Override
								public void onDateSet(DatePicker view, int year,
										int monthOfYear, int dayOfMonth) {
									DateFormat myDF = android.text.format.DateFormat
											.getMediumDateFormat(getActivity());

									// The deprecated constructor takes years since 1900 and a
									// zero-based month, which is exactly what the picker passes
									// back, and the result is local midnight.
									Date myDate = new Date(year - 1900,
											monthOfYear, dayOfMonth);

									date.setText(myDF.format(myDate));

									// Update DB Date
									android.text.format.DateFormat mydf = new android.text.format.DateFormat();
									// Overwrites the value set when addLog began, so the row is
									// saved under the picked day.
									dateForDb = ""
											+ mydf.format(
													"yyyy-MM-dd-hh:mm:ss.sss",
													myDate);

								}
							}, calendar.get(Calendar.YEAR),
							calendar.get(Calendar.MONTH),
							calendar.get(Calendar.DAY_OF_MONTH));

					// The window background is set to the main background color only in the dark
					// theme branch.
					dpd.getWindow().setBackgroundDrawable(
							new ColorDrawable(mStyleHelper
									.getMainBackgroundColor()));

					dpd.show();

				} else {

					DatePickerDialog dpd = new DatePickerDialog(getActivity(),
							new DatePickerDialog.OnDateSetListener() {

								@Override
								public void onDateSet(DatePicker view, int year,
										int monthOfYear, int dayOfMonth) {
									DateFormat myDF = android.text.format.DateFormat
											.getMediumDateFormat(getActivity());

									Date myDate = new Date(year - 1900,
											monthOfYear, dayOfMonth);

									date.setText(myDF.format(myDate));

									// Update DB Date
									android.text.format.DateFormat mydf = new android.text.format.DateFormat();
									dateForDb = ""
											+ mydf.format(
													"yyyy-MM-dd-hh:mm:ss.sss",
													myDate);

								}
							}, calendar.get(Calendar.YEAR),
							calendar.get(Calendar.MONTH),
							calendar.get(Calendar.DAY_OF_MONTH));

					dpd.show();
				}
			}
		});

		linearlayout.addView(date);

		// A fixed 10 by 10 pixel view puts a gap between the date button and the value field.
		View padding = new View(mainActivity);
		padding.setLayoutParams(new ViewGroup.LayoutParams(mainActivity
				.calculatePixels(10), mainActivity.calculatePixels(10)));
		linearlayout.addView(padding);

		// Value

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// The same params are shared by both views, so each spans the dialog width.
		value.setLayoutParams(params);
		date.setLayoutParams(params);

		value.setTextColor(mStyleHelper.getPrimaryTextColor());

		// The hint shows the unit that the typed number is taken to be in, using the same
		// preference order as refreshDifference.
		if (index == WEIGHT) {
			if (prefs.getBoolean("UNITS_WEIGHT_KG", true)) {
				value.setHint(getString(R.string.Kg));
			} else if (prefs.getBoolean("UNITS_WEIGHT_ST", true)) {
				value.setHint(getString(R.string.stone));
			} else if (prefs.getBoolean("UNITS_WEIGHT_LB", true)) {
				value.setHint(getString(R.string.Lb));
			} else {
				value.setHint("");
			}
		} else if (index == BODYFAT) {
			value.setHint("%");
		} else {
			if (prefs.getBoolean("UNITS_HEIGHT_CM", true)) {
				value.setHint(getString(R.string.Centimeter));
			} else {
				value.setHint(getString(R.string.Inch));
			}
		}
		value.setHintTextColor(Color.parseColor("#d3d3d3"));
		value.setText("");
		value.setInputType(InputType.TYPE_CLASS_NUMBER);
		value.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
		// The key listener allows digits and a decimal point but no sign, so a negative value
		// cannot be typed.
		value.setKeyListener(DigitsKeyListener.getInstance(false, true));
		linearlayout.addView(value);

		// Both buttons close the dialog, so an input the OK handler rejects closes it too, and
		// nothing is saved.
		AlertDialog.Builder alert_box = new AlertDialog.Builder(getActivity());
		alert_box
				.setView(linearlayout)
				.setCancelable(true)
				.setNegativeButton(getString(R.string.Cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								// Hide keyboard
								if (value.hasFocus()) {
									try {
										InputMethodManager imm = (InputMethodManager) mainActivity
												.getSystemService(Context.INPUT_METHOD_SERVICE);
										imm.hideSoftInputFromWindow(
												value.getWindowToken(), 0);
									} catch (NullPointerException e) {
									}
								}

							}
						})
				.setPositiveButton(getString(R.string.Ok),
						new DialogInterface.OnClickListener() {
							// Rejected inputs, each followed by hiding the keyboard and returning:
							// a leading or trailing dot (".5", "5."), more than one dot, a comma,
							// and empty text.
							public void onClick(DialogInterface dialog, int id) {

								// Reject a leading or trailing dot
								if (value.getText().toString()
										.startsWith(".")
										|| value.getText().toString()
												.endsWith(".")) {
									// Hide keyboard
									if (value.hasFocus()) {
										try {
											InputMethodManager imm = (InputMethodManager) mainActivity
													.getSystemService(Context.INPUT_METHOD_SERVICE);
											imm.hideSoftInputFromWindow(
													value.getWindowToken(), 0);
										} catch (NullPointerException e) {
										}
									}
									return;
								}

								// countDots returns false for two or more dots, so "1.2.3" is
								// rejected here.
								if (!countDots(value.getText().toString())) {

									// Hide keyboard
									if (value.hasFocus()) {
										try {
											InputMethodManager imm = (InputMethodManager) mainActivity
													.getSystemService(Context.INPUT_METHOD_SERVICE);
											imm.hideSoftInputFromWindow(
													value.getWindowToken(), 0);
										} catch (NullPointerException e) {
										}
									}
									return;
								}

								if (value.getText().toString().contains(",")) {
									// Hide keyboard
									if (value.hasFocus()) {
										try {
											InputMethodManager imm = (InputMethodManager) mainActivity
													.getSystemService(Context.INPUT_METHOD_SERVICE);
											imm.hideSoftInputFromWindow(
													value.getWindowToken(), 0);
										} catch (NullPointerException e) {
										}
									}
									return;
								}

								// If edittext empty
								if (value.getText().toString().equals("")) {
									// Empty text passes the earlier checks, since it has no dot
									// and no comma, so it is caught here.
									if (value.hasFocus()) {
										try {
											InputMethodManager imm = (InputMethodManager) mainActivity
													.getSystemService(Context.INPUT_METHOD_SERVICE);
											imm.hideSoftInputFromWindow(
													value.getWindowToken(), 0);
										} catch (NullPointerException e) {
										}
									}
									return;
								}

								// otherwise...
								float mValue = 0;

								if (!value.getText().toString().equals("")) {
									// Float.valueOf reads the typed number; weight is passed to
									// mUnitConverter.to with "kg" and every other index with "cm",
									// the reverse of what getView uses for display.
									mValue = Float.valueOf(value.getText()
											.toString());
									if (index == WEIGHT) {
										mValue = mUnitConverter.to(mValue, "kg");
									} else {
										mValue = mUnitConverter.to(mValue, "cm");
									}
								}

								// Open Databases
								myDBAdapter.open();

								long trackerId;
								String type = "";

								// The position of mValue in each argument list is one less than
								// the cursor column that poipulateMyListViewItems reads for that
								// type: weight sits at position 4 (counting the null as 0) and is
								// read from column 5, hips at 14 and is read from column 15.
								switch (index) {
								case WEIGHT:
									trackerId = myDBAdapter.insertTrackerRow(
											null, dateForDb, "", 0, mValue, 0,
											0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
											true);
									// The converted weight is also saved to the preferences under
									// LAST_WEIGHT.
									editor.putFloat("LAST_WEIGHT", mValue);
									editor.commit();
									type = "weight";
									break;
								case CHEST:
									trackerId = myDBAdapter.insertTrackerRow(null,
											dateForDb, "", 0, 0, 0, mValue, 0, 0, 0,
											0, 0, 0, 0, 0, 0, 0, 0, true);
									type = "chest";
									break;
								case WAIST:
									trackerId = myDBAdapter.insertTrackerRow(null,
											dateForDb, "", 0, 0, 0, 0, mValue, 0, 0,
											0, 0, 0, 0, 0, 0, 0, 0, true);
									type = "waist";
									break;
								case NECK:
									trackerId = myDBAdapter.insertTrackerRow(null,
											dateForDb, "", 0, 0, mValue, 0, 0, 0, 0,
											0, 0, 0, 0, 0, 0, 0, 0, true);
									type = "neck";
									break;
								case HIPS:
									trackerId = myDBAdapter.insertTrackerRow(null,
											dateForDb, "", 0, 0, 0, 0, 0, 0, 0, 0,
											0, 0, 0, mValue, 0, 0, 0, true);
									type = "hips";
									break;
								case BICEPS_LEFT:
									trackerId = myDBAdapter.insertTrackerRow(null,
											dateForDb, "", 0, 0, 0, 0, 0, mValue, 0,
											0, 0, 0, 0, 0, 0, 0, 0, true);
									type = "biceps_left";
									break;
								case BICEPS_RIGHT:
									trackerId = myDBAdapter.insertTrackerRow(null,
											dateForDb, "", 0, 0, 0, 0, 0, 0, mValue,
											0, 0, 0, 0, 0, 0, 0, 0, true);
									type = "biceps_right";
									break;
								case THIGH_LEFT:
									trackerId = myDBAdapter.insertTrackerRow(null,
											dateForDb, "", 0, 0, 0, 0, 0, 0, 0,
											mValue, 0, 0, 0, 0, 0, 0, 0, true);
									type = "thighs_left";
									break;
								case THIGHT_RIGHT:
									trackerId = myDBAdapter.insertTrackerRow(null,
											dateForDb, "", 0, 0, 0, 0, 0, 0, 0, 0,
											mValue, 0, 0, 0, 0, 0, 0, true);
									type = "thighs_right";
									break;
								case CALVE_LEFT:
									trackerId = myDBAdapter.insertTrackerRow(null,
											dateForDb, "", 0, 0, 0, 0, 0, 0, 0, 0,
											0, mValue, 0, 0, 0, 0, 0, true);
									type = "calves_left";
									break;
								case CALVE_RIGHT:
									trackerId = myDBAdapter.insertTrackerRow(null,
											dateForDb, "", 0, 0, 0, 0, 0, 0, 0, 0,
											0, 0, mValue, 0, 0, 0, 0, true);
									type = "calves_right";
									break;
								case BODYFAT:
									// Body fat is stored as entered, without unit conversion
									mValue = Float.valueOf(value.getText()
											.toString());
									// Position 16 matches column 17, which
									// poipulateMyListViewItems reads for body fat.
									trackerId = myDBAdapter.insertTrackerRow(null,
											dateForDb, "", 0, 0, 0, 0, 0, 0, 0, 0,
											0, 0, 0, 0, 0, mValue, 0, true);
									type = "body_fat";
									break;
								// Indices 19 and 20 have no named constant here; their rows go to
								// positions 15 and 17, and type stays empty.
								case 19:
									trackerId = myDBAdapter.insertTrackerRow(null,
											dateForDb, "", 0, 0, 0, 0, 0, 0, 0, 0,
											0, 0, 0, 0, mValue, 0, 0, true);
									break;
								case 20:
									trackerId = myDBAdapter.insertTrackerRow(null,
											dateForDb, "", 0, 0, 0, 0, 0, 0, 0, 0,
											0, 0, 0, 0, 0, 0, mValue, true);
									break;
								default:
									// An index with no case inserts nothing, and the uuid lookup
									// below runs with id 0.
									trackerId = 0;
									break;
								}

								// Retrieve uuid of the created row
								Cursor cursor = myDBAdapter.getTrackerRow(trackerId);
								String uuid = "";
								if (cursor.moveToFirst()) {
									uuid = cursor.getString(22);
								}
								cursor.close();

								// The item goes in at position 0, so it is the first term of
								// refreshDifference right away.
								myListViewItems.add(0, new ListViewItem(
										trackerId, uuid, dateForDb, mValue, "",
										type));

								// Close Databases
								myDBAdapter.close();

								// The adapter is notified after the database is closed, so the new
								// row appears even though the dialog is gone.
								adapter.notifyDataSetChanged();

								// Hide keyboard
								if (value.hasFocus()) {
									try {
										InputMethodManager imm = (InputMethodManager) mainActivity
												.getSystemService(Context.INPUT_METHOD_SERVICE);
										imm.hideSoftInputFromWindow(
												value.getWindowToken(), 0);
									} catch (NullPointerException e) {
									}
								}

								// Recomputed after the insert so the header includes the new
								// entry; the tablet left pane is refreshed afterwards.
								refreshDifference();

								if ((ScreenUtils.isTablet(getActivity()))) {
									mainActivity.refreshTrackerLeftPane();
								}

							}
						});
		AlertDialog dialog = alert_box.create();
		dialog.show();

		mStyleHelper.updateDialogUiTheme(dialog);

		// The field gets focus and the keyboard is forced open so the user can type right away;
		// the cancel and OK paths hide it again.
		value.requestFocus();
		InputMethodManager imm = (InputMethodManager) mainActivity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

		adapter.notifyDataSetChanged();
	}

	/**
	 * Add goes through addEntry, Edit turns on edit mode and opens an action mode with a Done
	 * label, and Quit finishes the activity.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.miBodyTrackerDetailAdd:
			addEntry();
			return true;
		// notifyDataSetChanged makes getView redraw every row with its delete button shown and
		// dragging enabled.
		case R.id.miBodyTrackerDetailEdit:
			editMode = true;
			setIsEditing(true);
			mainActivity.startActionMode(R.string.Done);
			adapter.notifyDataSetChanged();
			return true;
		case R.id.miBodyTrackerDetailQuit:
			getActivity().finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Once the list holds two or more entries and getVersionId() returns 0, showProDialog(12) runs
	 * instead of the add dialog. Example: with two entries and version id 0 the add dialog is not
	 * shown; with one entry it always is.
	 */
	private void addEntry() {

		if (myListViewItems.size() >= 2) {
			if (MainActivity.getVersionId() == 0) {
				mainActivity.showProDialog(12);
			} else {
				addLog();
			}
		} else {
			addLog();
		}
	}

}

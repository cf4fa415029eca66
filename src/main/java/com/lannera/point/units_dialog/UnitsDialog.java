/*
 * Shows a full-screen dialog that lists four measurement categories (weight, distance, calories,
 * height). In each row the user picks one unit, and each pick is written straight to the default
 * SharedPreferences. showUnitsConvertDialog builds the item list, wraps it in MyListAdapter and
 * wires the continue button to a confirmation alert. Confirming that alert dismisses the dialog
 * and starts ConvertTask with the restore flag. The context, preferences, editor and style helper
 * set in the constructor are shared by all of these steps. The context must be an Activity,
 * because the adapter casts it to one.
 */
package com.lannera.point.units_dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.lannera.point.ListViewItem;
import com.lannera.point.R;
import com.lannera.point.util.StyleHelper;

import java.util.ArrayList;

public class UnitsDialog {

	Context ctx;
	Dialog convertDialog;
	ListView unitsListView;
	MyListAdapter adapter;
	ArrayList<ListViewItem> myListViewItems;
	SharedPreferences prefs;
	SharedPreferences.Editor editor;
	StyleHelper mStyleHelper;
	/**
	 * Passed unchanged to ConvertTask when the user confirms; nothing else here reads it.
	 */
	private boolean restore;

	public static UnitsDialog newInstance(Context context, boolean restore) {
		return new UnitsDialog(context, restore);
	}

	public UnitsDialog(Context context, boolean restore) {
		ctx = context;
		this.restore = restore;
		mStyleHelper = new StyleHelper(context);
		prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		// A single editor is shared by every checkbox listener, and each listener calls commit, so
		// each unit choice is saved at the moment it is clicked, not when the dialog closes.
		editor = prefs.edit();
	}

	public void showUnitsConvertDialog() {
		convertDialog = new Dialog(ctx, android.R.style.Theme_NoTitleBar_Fullscreen);
		convertDialog.setContentView(R.layout.dialog_unit_converter);
		// With cancel disabled, the back key does not close the dialog, so the only way out is
		// continue followed by confirm.
		convertDialog.setCancelable(false);
		unitsListView = (ListView) convertDialog.findViewById(R.id.lvUnitsListView);

		myListViewItems = new ArrayList<ListViewItem>();

		// The list must be filled before the adapter is created and attached, so all four rows
		// exist when the list first lays out.
		populateMyListViewItems();
		populateUnits();

		Button bUnitsContinue = (Button) convertDialog.findViewById(R.id.bUnitsContinue);
		mStyleHelper.setButtonStyle(bUnitsContinue, 22.0F, Typeface.NORMAL);
		bUnitsContinue.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showConfrimDialog();
			}
		});

		convertDialog.show();
	}

	/**
	 * Cancel closes only this alert and leaves the units dialog open for more changes. Confirm
	 * dismisses the units dialog before starting the conversion.
	 */
	public void showConfrimDialog() {
		final AlertDialog alert;

		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(ctx).setMessage(ctx.getString(R.string.IntroConvertConfirm)).setCancelable(true)
				.setPositiveButton(ctx.getString(R.string.Confirm), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						convertDialog.dismiss();
						new ConvertTask(ctx, restore).execute();
					}
				}).setNegativeButton(ctx.getString(R.string.Cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		alert = alertBuilder.create();
		alert.show();
		mStyleHelper.updateDialogUiTheme(alert);
	}

	private void populateUnits() {
		adapter = new MyListAdapter();
		unitsListView.setAdapter(adapter);
	}

	/**
	 * The order of these items fixes the positions that getView branches on: 0 is weight, 1 is
	 * distance, 2 is calories and 3 is height. Reordering them would attach the wrong preference
	 * keys to each row.
	 */
	private void populateMyListViewItems() {
		myListViewItems.add(new ListViewItem(ctx.getString(R.string.Weight), "", null));
		myListViewItems.add(new ListViewItem(ctx.getString(R.string.distance), "", null));
		myListViewItems.add(new ListViewItem(ctx.getString(R.string.calories), "", null));
		myListViewItems.add(new ListViewItem(ctx.getString(R.string.Height), "", null));
	}

	/**
	 * Converts a density-independent value to pixels and truncates the result, for example 50 at
	 * density 2.0 gives 100, and 50 at density 1.33 gives 66.5, which becomes 66.
	 */
	public int calculatePixels(int value) {
		Resources resources = ctx.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		float px = value * metrics.density;
		return (int) px;
	}

	class MyListAdapter extends ArrayAdapter<ListViewItem> {

		public MyListAdapter() {
			// The cast fails with a ClassCastException if the dialog was built with a context that
			// is not an Activity.
			super((Activity) ctx, R.layout.unitslistviewitem, myListViewItems);
		}

		// Builds a row with a title and up to three mutually exclusive unit checkboxes.
		public View getView(int position, View view, ViewGroup parent) {
			LayoutInflater inflater = ((Activity) ctx).getLayoutInflater();
			// Every call inflates a new row instead of reusing the view passed in, so checkbox
			// states and listeners never carry over from a row at another position.
			view = inflater.inflate(R.layout.unitslistviewitem, parent, false);

			view.setBackgroundResource(mStyleHelper.getListItemBackgroundResource());

			ViewGroup.LayoutParams params = view.getLayoutParams();
			// Row height is fixed at 50 dp, converted to pixels for the current screen.
			params.height = calculatePixels(50);
			view.setLayoutParams(params);

			// Get the current item from myListViewItems
			ListViewItem currentItem = myListViewItems.get(position);

			TextView title = (TextView) view.findViewById(R.id.tvUnitsText);
			title.setTextColor(mStyleHelper.getPrimaryTextColor());
			mStyleHelper.setTextViewStyle(title, 17.0F, Typeface.NORMAL);
			title.setText(currentItem.getText());

			final CheckBox checkbox1 = (CheckBox) view.findViewById(R.id.cbUnits1);
			checkbox1.setTextColor(mStyleHelper.getPrimaryTextColor());
			mStyleHelper.setTextViewStyle(checkbox1, 16.0F, Typeface.NORMAL);
			checkbox1.getBackground().setColorFilter(mStyleHelper.getPrimaryTextColor(), PorterDuff.Mode.MULTIPLY);

			final CheckBox checkbox2 = (CheckBox) view.findViewById(R.id.cbUnits2);
			mStyleHelper.setTextViewStyle(checkbox2, 16.0F, Typeface.NORMAL);
			checkbox2.setTextColor(mStyleHelper.getPrimaryTextColor());
			checkbox2.getBackground().setColorFilter(mStyleHelper.getPrimaryTextColor(), PorterDuff.Mode.MULTIPLY);
			final CheckBox checkbox3 = (CheckBox) view.findViewById(R.id.cbUnits3);
			mStyleHelper.setTextViewStyle(checkbox3, 16.0F, Typeface.NORMAL);
			checkbox3.setTextColor(mStyleHelper.getPrimaryTextColor());
			checkbox3.getBackground().setColorFilter(mStyleHelper.getPrimaryTextColor(), PorterDuff.Mode.MULTIPLY);

			// The weight row uses all three checkboxes with labels from the layout. A kilograms
			// key that is missing counts as true, so kilograms is the default. Stones is checked
			// only if kilograms is false, and pounds only if both are false. If all three keys are
			// stored false, no box starts checked.
			if (position == 0) {

				if (prefs.getBoolean("UNITS_WEIGHT_KG", true)) {
					checkbox1.setChecked(true);
					checkbox2.setChecked(false);
					checkbox3.setChecked(false);
				} else if (prefs.getBoolean("UNITS_WEIGHT_ST", false)) {
					checkbox1.setChecked(false);
					checkbox2.setChecked(true);
					checkbox3.setChecked(false);
				} else if (prefs.getBoolean("UNITS_WEIGHT_LB", false)) {
					checkbox1.setChecked(false);
					checkbox2.setChecked(false);
					checkbox3.setChecked(true);
				}

				// On check, all three weight keys are written so exactly one is true, then the
				// other boxes are cleared. Each cleared box fires its own listener with isChecked
				// false. That listener does nothing, because this box is still checked. Trace:
				// with kilograms checked, tapping stones runs the checkbox2 listener, which saves
				// stones, and then checkbox1.setChecked(false) fires checkbox1's listener, which
				// finds checkbox2 checked and leaves it alone.
				checkbox1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						System.out.println("setOnCheckedChangeListener " + isChecked);
						if (isChecked) {
							editor.putBoolean("UNITS_WEIGHT_KG", true);
							editor.putBoolean("UNITS_WEIGHT_ST", false);
							editor.putBoolean("UNITS_WEIGHT_LB", false);
							editor.commit();
							checkbox1.setChecked(true);
							checkbox2.setChecked(false);
							checkbox3.setChecked(false);
						} else {
							// Reached when the user taps the only checked box to clear it;
							// re-checking it means one weight unit always stays selected.
							if (!checkbox1.isChecked() && !checkbox2.isChecked() && !checkbox3.isChecked())
								checkbox1.setChecked(true);
						}

					}

				});

				checkbox2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (isChecked) {
							editor.putBoolean("UNITS_WEIGHT_KG", false);
							editor.putBoolean("UNITS_WEIGHT_ST", true);
							editor.putBoolean("UNITS_WEIGHT_LB", false);
							editor.commit();
							checkbox1.setChecked(false);
							checkbox2.setChecked(true);
							checkbox3.setChecked(false);
						} else {
							if (!checkbox1.isChecked() && !checkbox2.isChecked() && !checkbox3.isChecked())
								checkbox2.setChecked(true);
						}

					}

				});

				checkbox3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (isChecked) {
							editor.putBoolean("UNITS_WEIGHT_KG", false);
							editor.putBoolean("UNITS_WEIGHT_ST", false);
							editor.putBoolean("UNITS_WEIGHT_LB", true);
							editor.commit();
							checkbox1.setChecked(false);
							checkbox2.setChecked(false);
							checkbox3.setChecked(true);
						} else {
							if (!checkbox1.isChecked() && !checkbox2.isChecked() && !checkbox3.isChecked())
								checkbox3.setChecked(true);
						}

					}

				});
			} else if (position == 1) {
				// Distance offers two choices, so the first box is hidden. One key holds the
				// choice: true means kilometres, false means miles, and a missing key counts as
				// kilometres.
				checkbox1.setVisibility(View.GONE);
				checkbox2.setText(ctx.getResources().getString(R.string.Km));
				checkbox3.setText(ctx.getResources().getString(R.string.Mile));
				if (prefs.getBoolean("UNITS_DISTANCE_KM", true)) {
					checkbox2.setChecked(true);
					checkbox3.setChecked(false);
				} else {
					checkbox2.setChecked(false);
					checkbox3.setChecked(true);
				}

				checkbox2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (isChecked) {
							// Clearing the other box fires its listener with false, and it finds
							// this box already checked, so it changes nothing before the key is
							// saved.
							checkbox3.setChecked(false);
							checkbox2.setChecked(true);
							editor.putBoolean("UNITS_DISTANCE_KM", true);
							editor.commit();

						} else {
							// Only true when the user cleared the selected box; checking it again
							// keeps exactly one distance unit selected.
							if (!checkbox2.isChecked() && !checkbox3.isChecked())
								checkbox2.setChecked(true);
						}

					}

				});

				checkbox3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (isChecked) {
							checkbox2.setChecked(false);
							checkbox3.setChecked(true);
							editor.putBoolean("UNITS_DISTANCE_KM", false);
							editor.commit();
						} else {
							if (!checkbox2.isChecked() && !checkbox3.isChecked())
								checkbox3.setChecked(true);
						}
					}

				});
			} else if (position == 2) {
				// Calories uses the same two-box pattern: the key is true for kcal and false for
				// kJ, and a missing key counts as kcal.
				checkbox1.setVisibility(View.GONE);
				checkbox2.setText(ctx.getResources().getString(R.string.kcal));
				checkbox3.setText(ctx.getResources().getString(R.string.kJ));
				if (prefs.getBoolean("UNITS_CALORIES_KKAL", true)) {
					checkbox2.setChecked(true);
					checkbox3.setChecked(false);
				} else {
					checkbox2.setChecked(false);
					checkbox3.setChecked(true);
				}

				checkbox2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// Here the key is saved before the other box is cleared, but the result is
						// the same, because the listener on the cleared box writes nothing when it
						// is unchecked.
						if (isChecked) {
							editor.putBoolean("UNITS_CALORIES_KKAL", true);
							editor.commit();
							checkbox2.setChecked(true);
							checkbox3.setChecked(false);

						} else {
							if (!checkbox2.isChecked() && !checkbox3.isChecked())
								checkbox2.setChecked(true);
						}

					}

				});

				checkbox3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (isChecked) {
							editor.putBoolean("UNITS_CALORIES_KKAL", false);
							editor.commit();
							checkbox2.setChecked(false);
							checkbox3.setChecked(true);
						} else {
							if (!checkbox2.isChecked() && !checkbox3.isChecked())
								checkbox3.setChecked(true);
						}

					}

				});
			} else if (position == 3) {
				// Height uses the same two-box pattern: the key is true for centimetres and false
				// for inches, and a missing key counts as centimetres.
				checkbox1.setVisibility(View.GONE);
				checkbox2.setText(ctx.getResources().getString(R.string.Centimeter));
				checkbox3.setText(ctx.getResources().getString(R.string.Inch));
				if (prefs.getBoolean("UNITS_HEIGHT_CM", true)) {
					checkbox2.setChecked(true);
					checkbox3.setChecked(false);
				} else {
					checkbox2.setChecked(false);
					checkbox3.setChecked(true);
				}

				checkbox2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (isChecked) {
							editor.putBoolean("UNITS_HEIGHT_CM", true);
							editor.commit();
							checkbox2.setChecked(true);
							checkbox3.setChecked(false);
						} else {
							if (!checkbox2.isChecked() && !checkbox3.isChecked())
								checkbox2.setChecked(true);
						}

					}

				});

				checkbox3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (isChecked) {
							editor.putBoolean("UNITS_HEIGHT_CM", false);
							editor.commit();
							checkbox2.setChecked(false);
							checkbox3.setChecked(true);
						} else {
							// Re-checks the inch box when the user tries to leave the height row
							// with no unit selected.
							if (!checkbox2.isChecked() && !checkbox3.isChecked())
								checkbox3.setChecked(true);
						}

					}

				});
			}
			return view;
		}
	}// end MyListAdapter class
}

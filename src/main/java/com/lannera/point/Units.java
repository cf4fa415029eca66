/*
 * Builds a settings screen for four unit choices: weight, distance, calories and height. Each row
 * shows up to three checkboxes that act as a single-choice group. onCreateView loads the default
 * shared preferences and the row list, then hands both to the inner adapter. Its getView reads the
 * stored unit for the row's position, sets the boxes and attaches listeners. Each listener writes
 * the chosen unit back through one shared editor and re-checks the boxes so one stays selected.
 * When a box becomes checked, it calls WearCommunicationHelper.sendSettings, and every listener
 * ends with syncAllSettings and refreshFragsAfterUnitsChange on the main activity.
 */
package com.lannera.point;

import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.lannera.point.util.WearCommunicationHelper;

import java.util.ArrayList;

public class Units extends BaseFragment {
    ListView unitsListView;
    MyListAdapter adapter;
    /**
     * Row models for the list; their order is what the position branches in getView rely on.
     */
    ArrayList<ListViewItem> myListViewItems;
    /**
     * Both are set in onCreateView before the adapter exists; every listener writes through this
     * one editor and commits synchronously, so the adapter must not be built before onCreateView
     * runs.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor editor;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // list of unit settings, each row offering its unit choices as checkboxes
        unitsListView = new ListView(container.getContext());
        // The rows hold focusable checkboxes; blocking descendant focus lets the list itself take
        // focus instead of a child view.
        unitsListView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        unitsListView.setDivider(ContextCompat.getDrawable(container.getContext(), R.drawable.full_bleed_divider));
        // Dark theme replaces the drawable divider with a solid one in the secondary text colour,
        // with its height from calculatePixels(1); the light theme keeps the drawable divider.
        if (mStyleHelper.isDarkTheme()) {
            unitsListView.setDivider(new ColorDrawable(mStyleHelper.getSecondaryTextColor()));
            unitsListView.setDividerHeight(mainActivity.calculatePixels(1));
        }
        else
            unitsListView.setDivider(getResources().getDrawable(R.drawable.full_bleed_divider));

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        editor = prefs.edit();
        myListViewItems = new ArrayList<ListViewItem>();
        // The items must exist before populateUnits, because MyListAdapter wraps this same list
        // rather than a copy made at construction.
        populateMyListViewItems();
        this.populateUnits();
        return unitsListView;
    }

    private void populateUnits() {
        adapter = new MyListAdapter();
        unitsListView.setAdapter(adapter);
    }

    /**
     * Order is load-bearing: getView picks keys and labels by index, so 0 is weight, 1 distance, 2
     * calories and 3 height, and a new item added here gets a plain row with no unit logic.
     */
    private void populateMyListViewItems() {
        myListViewItems.add(new ListViewItem(getString(R.string.Weight), "", null));
        myListViewItems.add(new ListViewItem(getString(R.string.distance), "", null));
        myListViewItems.add(new ListViewItem(getString(R.string.calories), "", null));
        myListViewItems.add(new ListViewItem(getString(R.string.Height), "", null));
    }

    class MyListAdapter extends ArrayAdapter<ListViewItem> {

        /**
         * The adapter is backed by myListViewItems, so the list shows exactly the four rows added
         * in populateMyListViewItems.
         */
        public MyListAdapter() {
            super(Units.this.getActivity(), R.layout.unitslistviewitem, myListViewItems);
        }

        @Override
        public View getView(final int position, View itemView, ViewGroup parent) {

            // A fresh row is inflated on every call and the recycled itemView is discarded, so no
            // listener or checked state from an earlier binding carries over to this row.
            itemView = getActivity().getLayoutInflater().inflate(R.layout.unitslistviewitem, parent, false);
            itemView.setBackgroundResource(mStyleHelper.getListItemBackgroundResource());
            ListViewItem currentItem = myListViewItems.get(position);

            final TextView tvUnitsText = itemView.findViewById(R.id.tvUnitsText);
            tvUnitsText.setTextColor(mStyleHelper.getPrimaryTextColor());
            mStyleHelper.setTextViewStyle(tvUnitsText, 17.0F, 0);
            tvUnitsText.setText(currentItem.getText());

            final CheckBox cb1 = itemView.findViewById(R.id.cbUnits1);
            cb1.setTextColor(mStyleHelper.getPrimaryTextColor());
            mStyleHelper.setTextViewStyle(cb1, 16.0F, 0);
            // MULTIPLY tints the checkbox background drawable with the theme's primary text colour
            // so it matches the label.
            cb1.getBackground().setColorFilter(mStyleHelper.getPrimaryTextColor(), PorterDuff.Mode.MULTIPLY);

            final CheckBox cb2 = itemView.findViewById(R.id.cbUnits2);
            mStyleHelper.setTextViewStyle(cb2, 16.0F, 0);
            cb2.setTextColor(mStyleHelper.getPrimaryTextColor());
            cb2.getBackground().setColorFilter(mStyleHelper.getPrimaryTextColor(), PorterDuff.Mode.MULTIPLY);

            final CheckBox cb3 = itemView.findViewById(R.id.cbUnits3);
            mStyleHelper.setTextViewStyle(cb3, 16.0F, 0);
            cb3.setTextColor(mStyleHelper.getPrimaryTextColor());
            cb3.getBackground().setColorFilter(mStyleHelper.getPrimaryTextColor(), PorterDuff.Mode.MULTIPLY);

            if (position==0) {
                // Weight is stored as three booleans. Kilograms wins when its key is absent,
                // because of the true default, and it also wins when it is stored true. If all
                // three keys are stored false, no branch runs and the boxes keep the state they
                // were inflated with.
                if (prefs.getBoolean("UNITS_WEIGHT_KG", true)) {
                    cb1.setChecked(true);
                    cb2.setChecked(false);
                    cb3.setChecked(false);
                }
                else if (prefs.getBoolean("UNITS_WEIGHT_ST", false)) {
                    cb1.setChecked(false);
                    cb2.setChecked(true);
                    cb3.setChecked(false);
                }
                else if (prefs.getBoolean("UNITS_WEIGHT_LB", false)) {
                    cb1.setChecked(false);
                    cb2.setChecked(false);
                    cb3.setChecked(true);
                }

                // Listeners are attached only after the initial setChecked calls, so restoring the
                // saved state does not fire them and write preferences or send settings back.
                cb1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        System.out.println("setOnCheckedChangeListener " + String.valueOf(isChecked));
                        // Trace: checking cb1 saves kg true and the other two keys false, then
                        // clears cb2 and cb3. Those setChecked(false) calls fire their listeners
                        // with isChecked false. They find cb1 checked and change nothing, but
                        // still sync and refresh.
                        if (isChecked) {
                            editor.putBoolean("UNITS_WEIGHT_KG", true);
                            editor.putBoolean("UNITS_WEIGHT_ST", false);
                            editor.putBoolean("UNITS_WEIGHT_LB", false);
                            editor.commit();
                            // cb1 is already checked here, so this call changes nothing and does
                            // not fire the listener again.
                            cb1.setChecked(true);
                            cb2.setChecked(false);
                            cb3.setChecked(false);
                            WearCommunicationHelper wearCommunicationHelper = new WearCommunicationHelper(getActivity());
                            wearCommunicationHelper.sendSettings();
                            mainActivity.refreshFragsAfterUnitsChange();
                        }
                        else {
                            // Unchecking the only selected box would leave none selected.
                            // Re-checking it fires this listener again with isChecked true, which
                            // saves the same unit again, so the three boxes behave like a radio
                            // group.
                            if (!cb1.isChecked() && !cb2.isChecked() && !cb3.isChecked())
                                cb1.setChecked(true);
                        }
                        mainActivity.syncAllSettings();
                        mainActivity.refreshFragsAfterUnitsChange();
                    }
                });

                cb2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        // Same pattern as cb1, storing stones: only UNITS_WEIGHT_ST is saved true.
                        if (isChecked) {
                            editor.putBoolean("UNITS_WEIGHT_KG", false);
                            editor.putBoolean("UNITS_WEIGHT_ST", true);
                            editor.putBoolean("UNITS_WEIGHT_LB", false);
                            editor.commit();
                            cb1.setChecked(false);
                            cb2.setChecked(true);
                            cb3.setChecked(false);
                            WearCommunicationHelper wearCommunicationHelper = new WearCommunicationHelper(getActivity());
                            wearCommunicationHelper.sendSettings();
                            mainActivity.refreshFragsAfterUnitsChange();
                        }
                        else {
                            if (!cb1.isChecked() && !cb2.isChecked() && !cb3.isChecked())
                                cb2.setChecked(true);
                        }
                        mainActivity.syncAllSettings();
                        mainActivity.refreshFragsAfterUnitsChange();
                    }
                });

                cb3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        // Pounds case: only UNITS_WEIGHT_LB is saved true. The sendSettings call
                        // below sits outside the if, so it runs on both the checked and unchecked
                        // paths.
                        if (isChecked) {
                            editor.putBoolean("UNITS_WEIGHT_KG", false);
                            editor.putBoolean("UNITS_WEIGHT_ST", false);
                            editor.putBoolean("UNITS_WEIGHT_LB", true);
                            editor.commit();
                            cb1.setChecked(false);
                            cb2.setChecked(false);
                            cb3.setChecked(true);
                        }
                        else {
                            if (!cb1.isChecked() && !cb2.isChecked() && !cb3.isChecked())
                                cb3.setChecked(true);
                        }
                        WearCommunicationHelper wearCommunicationHelper = new WearCommunicationHelper(getActivity());
                        wearCommunicationHelper.sendSettings();
                        mainActivity.syncAllSettings();
                        mainActivity.refreshFragsAfterUnitsChange();
                    }
                });
            }
            else if (position==1) {
                // Two-choice rows hide cb1 and relabel cb2 and cb3. One boolean holds the choice:
                // true means km and false means miles. km is the default when the key is unset,
                // and any stored false selects miles.
                cb1.setVisibility(View.GONE);
                cb2.setText(getResources().getString(R.string.Km));
                cb3.setText(getResources().getString(R.string.Mile));
                if (prefs.getBoolean("UNITS_DISTANCE_KM", true)) {
                    cb2.setChecked(true);
                    cb3.setChecked(false);
                }
                else {
                    cb2.setChecked(false);
                    cb3.setChecked(true);
                }

                cb2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        if (isChecked) {
                            // cb2 is already checked when this runs, so cb2.setChecked(true) is a
                            // no-op. Clearing cb3 fires cb3's listener with false; its guard sees
                            // cb2 checked and leaves both boxes as they are.
                            cb3.setChecked(false);
                            cb2.setChecked(true);
                            editor.putBoolean("UNITS_DISTANCE_KM", true);
                            editor.commit();
                            WearCommunicationHelper wearCommunicationHelper = new WearCommunicationHelper(getActivity());
                            wearCommunicationHelper.sendSettings();
                        }
                        else {
                            // Reached when the user taps the checked km box. Both boxes are then
                            // clear, so km is re-checked, which re-enters this listener on the
                            // true path and saves km again.
                            if (!cb2.isChecked() && !cb3.isChecked())
                                cb2.setChecked(true);
                        }

                        mainActivity.syncAllSettings();
                        mainActivity.refreshFragsAfterUnitsChange();
                    }
                });

                cb3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        if (isChecked) {
                            cb2.setChecked(false);
                            cb3.setChecked(true);
                            // Writing false is the only way miles is recorded, since the row has
                            // no separate mile key.
                            editor.putBoolean("UNITS_DISTANCE_KM", false);
                            editor.commit();
                            WearCommunicationHelper wearCommunicationHelper = new WearCommunicationHelper(getActivity());
                            wearCommunicationHelper.sendSettings();
                        }
                        else {
                            if (!cb2.isChecked() && !cb3.isChecked())
                                cb3.setChecked(true);
                        }
                        mainActivity.syncAllSettings();
                        mainActivity.refreshFragsAfterUnitsChange();
                    }
                });
            }
            else if (position==2) {
                // Calories use the same two-box layout. UNITS_CALORIES_KKAL true shows kcal
                // checked, false shows kJ, and an unset key counts as kcal.
                cb1.setVisibility(View.GONE);
                cb2.setText(getResources().getString(R.string.kcal));
                cb3.setText(getResources().getString(R.string.kJ));
                if (prefs.getBoolean("UNITS_CALORIES_KKAL", true)) {
                    cb2.setChecked(true);
                    cb3.setChecked(false);
                }
                else {
                    cb2.setChecked(false);
                    cb3.setChecked(true);
                }

                cb2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        if (isChecked) {
                            // Saving before updating the boxes means that when
                            // cb3.setChecked(false) fires cb3's listener on its false path, the
                            // preference already holds kcal.
                            editor.putBoolean("UNITS_CALORIES_KKAL", true);
                            editor.commit();
                            cb2.setChecked(true);
                            cb3.setChecked(false);
                            WearCommunicationHelper wearCommunicationHelper = new WearCommunicationHelper(getActivity());
                            wearCommunicationHelper.sendSettings();
                        }
                        else {
                            if (!cb2.isChecked() && !cb3.isChecked())
                                cb2.setChecked(true);
                        }
                        mainActivity.syncAllSettings();
                        mainActivity.refreshFragsAfterUnitsChange();
                    }
                });

                cb3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        if (isChecked) {
                            // Selecting kJ stores false under the kcal key; no separate kJ key
                            // exists.
                            editor.putBoolean("UNITS_CALORIES_KKAL", false);
                            editor.commit();
                            cb2.setChecked(false);
                            cb3.setChecked(true);
                            WearCommunicationHelper wearCommunicationHelper = new WearCommunicationHelper(getActivity());
                            wearCommunicationHelper.sendSettings();
                        }
                        else {
                            if (!cb2.isChecked() && !cb3.isChecked())
                                cb3.setChecked(true);
                        }
                        mainActivity.syncAllSettings();
                        mainActivity.refreshFragsAfterUnitsChange();
                    }
                });
            }
            else if (position==3) {
                // Height follows the same single-boolean pattern: UNITS_HEIGHT_CM true means
                // centimetres, false means inches, and an unset key counts as centimetres.
                cb1.setVisibility(View.GONE);
                cb2.setText(getResources().getString(R.string.Centimeter));
                cb3.setText(getResources().getString(R.string.Inch));
                if (prefs.getBoolean("UNITS_HEIGHT_CM", true)) {
                    cb2.setChecked(true);
                    cb3.setChecked(false);
                }
                else {
                    cb2.setChecked(false);
                    cb3.setChecked(true);
                }

                cb2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        if (isChecked) {
                            editor.putBoolean("UNITS_HEIGHT_CM", true);
                            editor.commit();
                            cb2.setChecked(true);
                            cb3.setChecked(false);
                            WearCommunicationHelper wearCommunicationHelper = new WearCommunicationHelper(getActivity());
                            wearCommunicationHelper.sendSettings();
                        }
                        else {
                            // Guard against an empty group: if the user clears the checked
                            // centimetre box, it is checked again, which re-runs this listener
                            // with isChecked true.
                            if (!cb2.isChecked() && !cb3.isChecked())
                                cb2.setChecked(true);
                        }
                        mainActivity.syncAllSettings();
                        mainActivity.refreshFragsAfterUnitsChange();
                    }
                });

                cb3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        if (isChecked) {
                            // Storing false is what selects inches for height.
                            editor.putBoolean("UNITS_HEIGHT_CM", false);
                            editor.commit();
                            cb2.setChecked(false);
                            cb3.setChecked(true);
                            WearCommunicationHelper wearCommunicationHelper = new WearCommunicationHelper(getActivity());
                            wearCommunicationHelper.sendSettings();
                        }
                        else {
                            if (!cb2.isChecked() && !cb3.isChecked())
                                cb3.setChecked(true);
                        }
                        mainActivity.syncAllSettings();
                        mainActivity.refreshFragsAfterUnitsChange();
                    }
                });
            }

            // Rows at any position other than 0 to 3 get no labels, checked state or listeners
            // beyond the layout's own defaults.
            return itemView;
        }
    }
}

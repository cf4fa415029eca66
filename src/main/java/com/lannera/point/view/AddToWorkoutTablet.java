/*
 * Shows the user's workouts as a drag-sortable list and, when a row is tapped and confirmed, adds
 * the exercise passed in through newInstance to that workout, then leaves the screen. onCreateView
 * loads rows into myListViewItems, wraps that same list in MyListAdapter and registers the tap
 * handler, in that order, because both the adapter and the handler read the list by position. The
 * flags editMode, duplicateMode, archiveMode, showingArchive and fromDetailView are shared fields
 * that getView reads on every redraw to decide which icons each row shows and what they do.
 */
package com.lannera.point.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lannera.point.BaseFragment;
import com.lannera.point.DBAdapter;
import com.lannera.point.ListViewItem;
import com.lannera.point.R;
import com.lannera.point.WorkoutAddView;
import com.lannera.point.util.Logging;
import com.lannera.point.util.ScreenUtils;
import com.lannera.point.util.WorkoutAddDialog;
import com.mobeta.android.dslv.DragSortListView;
import com.mobeta.android.dslv.SimpleFloatViewManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class AddToWorkoutTablet extends BaseFragment {

    /**
     * Backing list for the adapter, which is built on this same instance, so list positions index
     * straight into it and items removed here vanish from the view after notifyDataSetChanged.
     */
    private List<ListViewItem> myListViewItems = new ArrayList<ListViewItem>();
    private DragSortListView workouts;
    private ArrayAdapter<ListViewItem> adapter;
    private boolean editMode = false;
    private boolean duplicateMode = false;
    private boolean fromDetailView = false;
    /**
     * Set when a drag handle is pressed: the row being dragged and the background it had before
     * the drag highlight was applied.
     */
    private View currentlyDraggedView;
    private Drawable currentlySavedBackground;
    /**
     * Archive icon of the first non-header row that getView draws; it is only assigned while still
     * null, so later redraws never replace it.
     */
    public ImageView infoView;
    DBAdapter myDBAdapter;
    SimpleDateFormat syncDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    boolean isPWAdded = false;
    private boolean archiveMode = false;
    private boolean showingArchive = false;

    public static AddToWorkoutTablet newInstance(String ExerciseName, boolean fromDetailView, String muscleGroup, long id) {

        AddToWorkoutTablet myFragment = new AddToWorkoutTablet();

        Bundle args = new Bundle();
        args.putString("exerciseName", ExerciseName);
        args.putBoolean("fromDetailView", fromDetailView);
        args.putString("muscleGroup", muscleGroup);
        args.putLong("id", id);
        myFragment.setArguments(args);

        return myFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.layout_add_to_workouts, container,
                false);
        // From here on, anything formatted with syncDateFormat comes out in UTC rather than the
        // device zone.
        syncDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Without arguments, fromDetailView keeps its default of false.
        if (this.getArguments() != null) {
            fromDetailView = this.getArguments().getBoolean("fromDetailView");
        }
        setHasOptionsMenu(false);
        workouts = (DragSortListView) v.findViewById(R.id.lvWorkouts);
        // A fully transparent background for the floating copy means only the dragged row's own
        // content is drawn while it moves.
        SimpleFloatViewManager fvm=new SimpleFloatViewManager(workouts);
        fvm.setBackgroundColor(0x00000000);
        workouts.setFloatViewManager(fvm);
        myDBAdapter = new DBAdapter(getActivity());
        // Rows must be loaded before the adapter is created, since MyListAdapter wraps
        // myListViewItems directly and the click handler looks items up by position.
        populateMyListViewItems();
        populateWorkoutsListView();
        registerClickCallback();
        return v;
    }

    private void populateWorkoutsListView() {
        adapter = new MyListAdapter();
        workouts.setAdapter(adapter);
    }

    private void registerClickCallback() {
        workouts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                Logging.debug("TEST_WO","from detail view");
                final AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                // The tapped position indexes myListViewItems directly, which holds because the
                // adapter was built on that list.
                dialog.setMessage(getString(R.string.AddExerciseToWorkout) + " " + myListViewItems.get(position).getText() + "?")
                        .setCancelable(true)
                        .setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancelling changes no data; it only asks the list to redraw.
                                adapter.notifyDataSetChanged();
                            }
                        })
                        .setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                myDBAdapter.open();
                                // Each apostrophe in the workout name is doubled before the
                                // insert, for example Leg's Day becomes Leg''s Day.
                                String thisname = myListViewItems.get(position).getText().replace("'", "''");
                                // The muscle group and id come from the bundle built in
                                // newInstance, so the fragment has to be created through that
                                // method for this insert to have its values.
                                myDBAdapter.insertWorkoutRowFromExercises(null, thisname,
                                        getArguments().getString("muscleGroup"),
                                        getArguments().getLong("id"),
                                        null,
                                        null,
                                        -1,
                                        0,
                                        null,
                                        true);
                                myDBAdapter.close();
                                // Once the row is inserted and the database closed, the screen is
                                // left through the activity's back handling.
                                getActivity().onBackPressed();
                            }
                        });
                AlertDialog alert = dialog.create();
                alert.show();
                // Theming is applied after show(), once the dialog's views exist.
                mStyleHelper.updateDialogUiTheme(alert);
            }
        });
    }

    private void populateMyListViewItems() {
        // Earlier rows are cleared so repeated calls do not duplicate entries.
        if (!myListViewItems.isEmpty()) {
            myListViewItems.clear();
        }
        myDBAdapter.open();
        Cursor cursor = myDBAdapter.getAllWorkouts();
        cursor.moveToFirst();
        while (cursor.isAfterLast() == false) {
            String group = "";
            // Column 10 is read as the group, and a null group becomes empty so the contains
            // checks below work on every row.
            if (cursor.getString(10) != null) {
                group = cursor.getString(10);
            }
            // Rows whose group contains "(Archive" appear only while showingArchive is true, and
            // all others only while it is false; for example, a group "Legs (Archive)" is listed
            // only in the archive view.
            if (showingArchive) {
                if (group.contains("(Archive")) {
                    myListViewItems.add(new ListViewItem(cursor.getString(2), cursor.getString(10), cursor.getString(18), false));
                }
            } else {
                if (!group.contains("(Archive")) {
                    myListViewItems.add(new ListViewItem(cursor.getString(2), cursor.getString(10), cursor.getString(18), false));
                }
            }
            cursor.moveToNext();
        }
        // The cursor and database are closed after the walk; an empty result leaves the cursor
        // after-last at once and yields an empty list.
        cursor.close();
        myDBAdapter.close();
    }

    /**
     * Builds each row from the shared item list and the fragment's mode flags, creating listeners
     * per row that capture that row's item.
     */
    class MyListAdapter extends ArrayAdapter<ListViewItem> {
        public MyListAdapter() {
            super(getActivity(), R.layout.workoutlistitem, myListViewItems);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call instead of reusing convertView, so visibility
            // and listener changes made below never carry over between rows.
            final View itemView = getActivity().getLayoutInflater().inflate(R.layout.workoutlistitem, parent, false);
            itemView.setBackgroundResource(mStyleHelper.getListItemBackgroundResource());
            final ListViewItem currentItem = myListViewItems.get(position);

            View divider = itemView.findViewById(R.id.divider_workouts);
            // In the dark theme the divider is tinted with the primary text color.
            if (mStyleHelper.isDarkTheme()) {
                divider.getBackground().setColorFilter(
                        mStyleHelper.getPrimaryTextColor(), PorterDuff.Mode.SRC_ATOP);
            }

            ImageView itemIcon = (ImageView) itemView.findViewById(R.id.ivWorkoutListItemIcon);
            ImageView dragButton = (ImageView) itemView.findViewById(R.id.ivWorkoutDragIcon);
            LinearLayout dragHandle = (LinearLayout) itemView.findViewById(R.id.llWorkoutsDragHandle);
            ImageView archiveIcon = (ImageView) itemView.findViewById(R.id.ivWorkoutEditIcon);
            ImageView deleteButton = (ImageView) itemView.findViewById(R.id.ivWorkoutViewItemDeleteButton);
            TextView itemText = (TextView) itemView.findViewById(R.id.tvViewItemWorkoutText);

            // Header rows are hidden entirely in duplicate mode and otherwise drawn as a plain
            // title and returned early, so none of the icon or listener setup below applies to
            // them.
            if (currentItem.getisBoolSep()) {
                if (duplicateMode) {
                    itemView.setVisibility(View.GONE);
                    return itemView;
                } else {
                    itemIcon.setVisibility(View.GONE);
                    archiveIcon.setVisibility(View.GONE);

                    // Group headers are centered and drawn in orange
                    itemText.setTextColor(mStyleHelper.getOrangeColor());
                    mStyleHelper.setTextViewStyle(itemText, 16, Typeface.NORMAL);
                    itemText.setGravity(17);

                    itemText.setText(currentItem.getText());
                    return itemView;
                }
            } else {
                if ((infoView == null) && (itemIcon != null) && (currentItem.getisBoolSep() == false)) {
                    // Save first view array position as info view
                    infoView = archiveIcon;
                }
                itemText.setTextColor(mStyleHelper.getPrimaryTextColor());
                mStyleHelper.setTextViewStyle(itemText, 16, Typeface.NORMAL);
            }

            // Duplicate mode turns the archive icon into a duplicate button and returns early, so
            // the edit and archive handling below never runs for these rows.
            if (duplicateMode) {
                archiveIcon.setImageResource(R.drawable.icon_duplicate);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) archiveIcon.getLayoutParams();
                // The margin of 10 and the maximum icon size of 28 are converted to pixels through
                // the activity's helper.
                params.setMarginEnd(mainActivity.calculatePixels(10));
                archiveIcon.setLayoutParams(params);
                archiveIcon.setMaxHeight(mainActivity.calculatePixels(28));
                archiveIcon.setMaxWidth(mainActivity.calculatePixels(28));
                archiveIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The names of all items, headers included, are collected in list order
                        // and passed to the add view along with this item's uuid.
                        String[] names = new String[myListViewItems.size()];
                        for (int i = 0; i < myListViewItems.size(); i++) {
                            names[i] = myListViewItems.get(i).getText();
                        }
                        // Clearing the flag here means the next redraw shows normal rows.
                        duplicateMode = false;
                        WorkoutAddView addfrag = WorkoutAddView.newInstance(false, currentItem.getText().toString(), currentItem.getDescription(), names, currentItem.getUuid(), true);
                        // Tablets show the add view in a dialog, while other screens push it as a
                        // full fragment.
                        if (ScreenUtils.isTablet(getActivity())) {
                            new WorkoutAddDialog(addfrag, -5000.0F, 0.0F, currentItem.getText(), mainActivity)
                                    .show(getChildFragmentManager(), "");
                        } else {
                            mainActivity.pushFragments("1", addfrag, true, true, "WorkoutsAddViewFragment", "");
                        }
                    }
                });
                itemText.setText(currentItem.getText());
                // Even in duplicate mode, opening from the detail view hides the duplicate button
                // and drag handle.
                if (fromDetailView) {
                    archiveIcon.setVisibility(View.GONE);
                    dragHandle.setVisibility(View.GONE);
                }
                return itemView;
            }

            // Edit mode shows the drag handle, drag icon and delete button, and makes the archive
            // icon INVISIBLE rather than GONE so it keeps its space in the row.
            if (editMode) {
                // Dragging is switched on for the whole list from inside row drawing.
                workouts.setDragEnabled(true);
                dragHandle.setVisibility(View.VISIBLE);
                archiveIcon.setVisibility(View.INVISIBLE);
                dragButton.setVisibility(View.VISIBLE);
                deleteButton.setVisibility(View.VISIBLE);
                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                        dialog.setMessage(getString(R.string.Delete) + " " + currentItem.getText() + "?")
                                .setCancelable(true)
                                .setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The database row is deleted first; then the same item
                                        // object is removed from the backing list and the view is
                                        // refreshed. Removal is by object, so the row's current
                                        // position does not matter.
                                        String thisname = currentItem.getText().replace("'", "''");
                                        myDBAdapter.open();
                                        myDBAdapter.deleteWorkout(thisname, currentItem.getUuid(), null, true);
                                        myDBAdapter.close();
                                        myListViewItems.remove(currentItem);
                                        adapter.notifyDataSetChanged();
                                    }
                                });
                        AlertDialog alert = dialog.create();
                        alert.show();
                        mStyleHelper.updateDialogUiTheme(alert);
                    }
                });
            } else {
                // Outside edit mode, only the archive icon stays visible among the row's controls.
                dragHandle.setVisibility(View.GONE);
                deleteButton.setVisibility(View.GONE);
                dragButton.setVisibility(View.GONE);
                archiveIcon.setVisibility(View.VISIBLE);
            }

            // set archive icon for showingArchive mode and archiveMode
            if (showingArchive) {
                // The icon is only swapped while archiveMode is on: the unarchive icon in the
                // archive view and the archive icon otherwise. With archiveMode off, it keeps the
                // layout's image.
                if (archiveMode) {
                    archiveIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_unarchive));
                }
            } else {
                if (archiveMode) {
                    archiveIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_archive));
                }
            }

            // Touching the drag handle highlights the item and remembers its original background.
            dragHandle.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // The background is read before the drag effect is applied, so the saved
                    // drawable is the one the row had beforehand.
                    Drawable dr = itemView.getBackground();
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        mStyleHelper.applyListItemDragEffect(itemView);
                        currentlyDraggedView = itemView;
                        currentlySavedBackground = dr;
                    }
                    // Returning false leaves the touch unconsumed, so the list still receives it
                    // and can start the drag.
                    return false;
                }
            });

            itemText.setText(currentItem.getText());
            // When opened from the detail view, rows hide the archive icon and drag handle
            // regardless of the modes above.
            if (fromDetailView) {
                archiveIcon.setVisibility(View.GONE);
                dragHandle.setVisibility(View.GONE);
            }
            // The icon tint follows the theme; clearing it in the light theme removes any filter
            // set on the same drawable earlier.
            if (mStyleHelper.isDarkTheme()) {
                itemIcon.getDrawable().setColorFilter(
                        mStyleHelper.getPrimaryTextColor(), PorterDuff.Mode.SRC_ATOP);
            } else {
                itemIcon.getDrawable().clearColorFilter();
            }
            return itemView;
        }

    }
}

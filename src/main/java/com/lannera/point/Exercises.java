/*
 * Shows the exercises of one muscle group, read from the local database, as a searchable list that
 * can be reordered and edited, and lets the user open, add, edit or delete entries. onCreateView
 * reads the fragment arguments and computes the subscription flag. It then fills myListViewItems
 * through the populate methods and wraps that list in MyListAdapter, whose filter rewrites the
 * same list while the user searches. State shared by the click, scroll, delete and search handlers
 * is myListViewItems, editMode and checkSubscriptionActive. Rows are locked or unlocked from the
 * static version id together with update-id thresholds of 70 and 90008.
 */
package com.lannera.point;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;

import com.lannera.point.util.ImageHelper;
import com.lannera.point.util.Preferences;
import com.lannera.point.util.ScreenUtils;
import com.lannera.point.util.SubscriptionHelper;
import com.mobeta.android.dslv.DragSortListView;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Fragment that owns the exercise list; create it through one of the newInstance factories,
 * because onCreateView reads its muscle group from the arguments bundle and would fail without
 * one.
 */
public class Exercises extends BaseFragment {
    /**
     * Rows shown by the list. MyListAdapter uses this same list as its storage, so rebuilding it
     * here, or filtering through the adapter, changes what every handler indexes by position.
     */
    private List<ExerciseListViewItem> myListViewItems = new ArrayList<>();
    private ArrayAdapter<ExerciseListViewItem> adapter;
    private DBAdapter myDBAdapter;
    /**
     * True between choosing the edit menu item and saving or going back; while set, getView shows
     * delete buttons and enables dragging, and a row click opens the edit screen instead of the
     * detail screen.
     */
    private boolean editMode = false;
    private DragSortListView exercises;
    private TextView armMuscle;
    private Resources resources;
    private String currentPackage;
    /**
     * String resource id passed in as the selector: R.string.Arms picks the arm loaders,
     * R.string.All_Exercises loads every row, and any other id is turned into its resource entry
     * name and used as the database muscle-group key.
     */
    private int muscleGroup;
    /**
     * Set once by setCheckSubscriptionActive before the list is loaded; for version id 1 it
     * decides whether rows with update id 90008 or above are locked.
     */
    private boolean checkSubscriptionActive;
    /**
     * Replaced in onCreateView by the "muscleSelected" argument, which is null when the
     * one-argument factory was used; populateMyListViewItems treats null and "" the same.
     */
    private String muscleSelected = "";

    /**
     * Factory for a list of one muscle group; stores only the group id, so no muscle filter
     * applies.
     */
    public static Exercises newInstance(int muscleGroup) {
        Bundle bundle = new Bundle();
        Exercises exercises = new Exercises();
        bundle.putInt("muscleGroup", muscleGroup);
        exercises.setArguments(bundle);
        return exercises;
    }

    /**
     * Factory that also stores a muscle key; the key is used only when muscleGroup is
     * R.string.All_Exercises, to narrow that list to rows with this muscle.
     */
    public static Exercises newInstance(int muscleGroup, String muscleSelected) {
        Bundle bundle = new Bundle();
        Exercises exercises = new Exercises();
        bundle.putInt("muscleGroup", muscleGroup);
        bundle.putString("muscleSelected", muscleSelected);
        exercises.setArguments(bundle);
        return exercises;
    }

    /**
     * Builds the view, loads the rows and wires the listeners. The order matters: the header and
     * list views are looked up before the handlers that use them are registered, and the
     * subscription flag is set before loading because the loaders read it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.exercises, container, false);

        currentPackage = getActivity().getPackageName();

        resources = getResources();

        myDBAdapter = new DBAdapter(getActivity());

        exercises = rootView.findViewById(R.id.lvExercises);

        armMuscle = rootView.findViewById(R.id.tvExercisesHeader);

        muscleGroup = getArguments().getInt("muscleGroup");

        muscleSelected = getArguments().getString("muscleSelected");

        // The header text that changes while scrolling is used only for arms, so it is hidden for
        // every other group.
        if (muscleGroup != R.string.Arms) {
            armMuscle.setVisibility(View.GONE);
            armMuscle.setText(R.string.Biceps);
        }

        // Enable options menu.
        this.setHasOptionsMenu(true);

        // Must run before populateMyListViewItems, which reads checkSubscriptionActive to decide
        // which rows come first and how they are split.
        setCheckSubscriptionActive();

        populateMyListViewItems(muscleGroup);
        populateExerciseListView();

        // Lets the list pass typed text to the adapter's filter; the search view in the options
        // menu also calls the same filter directly.
        exercises.setTextFilterEnabled(true);

        registerClickCallback();
        registerRemoveListener();

        return rootView;
    }

    /**
     * Leaves edit mode: hides the keyboard, turns dragging off, and builds a new adapter so every
     * row is redrawn without its delete button. It then clears the editing flag and starts a sync
     * before the base class handles the save.
     */
    @Override
    public void performSaveClick() {
        // getCurrentFocus() returns null when no view has focus; the resulting
        // NullPointerException is caught so leaving edit mode still goes on.
        try {
            InputMethodManager inputMethodManager =
                    (InputMethodManager) mainActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);

            if (inputMethodManager.isAcceptingText()) {
                inputMethodManager.hideSoftInputFromWindow(
                        mainActivity.getCurrentFocus().getWindowToken(), 0);
            }
        } catch (NullPointerException e) {
            // Just suppress this exception.
        }

        editMode = false;

        exercises.setDragEnabled(editMode);

        // A new adapter also takes a new snapshot of myListViewItems for searching, so rows
        // changed during editing become searchable.
        populateExerciseListView();

        setIsEditing(false);

        mainActivity.startSyncTask();

        super.performSaveClick();
    }

    /**
     * Sets checkSubscriptionActive from two stored preference values, both passed through
     * MainActivity.decodePassword first: the subscription type and a "yyyy-MM-dd HH:mm:ss" UTC end
     * date.
     */
    private void setCheckSubscriptionActive() {
        final SimpleDateFormat dateFormatUtc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        dateFormatUtc.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Only the exact, case-sensitive text "Premium" counts; any other type leaves the flag
        // false even when the date check passes.
        boolean premiumSubscriptionActive = MainActivity.decodePassword(Preferences.getString("SUBSCRIPTION_TYPE")).equals("Premium");
        Date validUntil;

        try {
            validUntil = dateFormatUtc.parse(MainActivity.decodePassword(Preferences.getString("SUBSCRIPTION_VALID_UNTIL")));

            // The current time is formatted and parsed again in the same UTC pattern so that it
            // carries whole seconds, matching the precision of validUntil. All three conditions
            // must hold for the flag to become true.
            if (validUntil != null
                    && SubscriptionHelper.getInstance(getActivity()).
                    validateSubscription("Exercises", dateFormatUtc.parse(dateFormatUtc.format(new Date())), validUntil)
                    && premiumSubscriptionActive) {
                checkSubscriptionActive = true;
            } else {
                checkSubscriptionActive = false;
            }
        } catch (ParseException e) {
            checkSubscriptionActive = false;
        }
    }

    /**
     * Registers two listeners on the list: the scroll listener keeps the arms header in step with
     * the first visible row, and the click listener opens a detail or edit screen, or a dialog for
     * a locked row.
     */
    private void registerClickCallback() {

        // Clicking in the list will start ExerciseDetailView and ExerciseAddEditView.
        AdapterView.OnItemClickListener itemListener;
        // The scroll listener does nothing unless the group is Arms; the header is the only view
        // it updates.
        exercises.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Do nothing.
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

                if (muscleGroup == R.string.Arms) {
                    // An empty list, for example after a search with no matches, clears the
                    // header.
                    if (visibleItemCount == 0) {
                        armMuscle.setText("");
                    } else if (firstVisibleItem == 0) {
                        armMuscle.setText(R.string.Biceps);
                    } else {
                        // For any other position the muscle key of the first visible row picks the
                        // heading. For example, a row with "muscle_triceps_brachii" shows Triceps,
                        // and the two forearm keys both show Forearms. An unknown key leaves the
                        // previous text in place.
                        if (myListViewItems.get(firstVisibleItem).getMuscle().equals("muscle_biceps_brachii")) {
                            armMuscle.setText(R.string.Biceps);
                        } else if (myListViewItems.get(firstVisibleItem).getMuscle().equals("muscle_triceps_brachii")) {
                            armMuscle.setText(R.string.Triceps);
                        } else if (myListViewItems.get(firstVisibleItem).getMuscle().equals("muscle_brachioradialis") || myListViewItems.get(firstVisibleItem).getMuscle().equals("muscle_flexor_carpi_ulnaris")) {
                            armMuscle.setText(R.string.Forearms);
                        } else if (myListViewItems.get(firstVisibleItem).getMuscle().equals("muscle_muscleman")) {
                            armMuscle.setText(R.string.General);
                        }
                    }
                }
            }
        });
        // Click handler. It closes the keyboard first, then checks the locks before edit mode, so
        // a locked row shows the upgrade dialog even while editing.
        itemListener = new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View viewClicked,
                                    int position, long id) {
                try {
                    InputMethodManager inputMethodManager =
                            (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);

                    if (inputMethodManager.isAcceptingText()) {
                        inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                    }
                } catch (NullPointerException e) {
                    // Just suppress this exception.
                }

                // Lock rules mirror getView. With version id 0, update id 71 or more shows dialog
                // 1 (70 opens normally). With version id 1 and no active subscription, update id
                // 90008 or more shows dialog 0.
                if ((myListViewItems.get(position).getUpdateId() > 70) &&
                        (MainActivity.getVersionId() == 0)) {
                    mainActivity.showProDialog(1);
                } else if ((MainActivity.getVersionId() == 1) && !checkSubscriptionActive
                        && (myListViewItems.get(position).getUpdateId() >= 90008)) {
                    mainActivity.showProDialog(0);
                } else if (editMode) {
                    // The names of all currently listed rows are passed along with the chosen
                    // row's id. After a search these are only the filtered rows, because the
                    // filter rewrites myListViewItems.
                    String[] exerciseNames = new String[myListViewItems.size()];

                    for (int i = 0;i < myListViewItems.size(); i++) {
                        exerciseNames[i] = myListViewItems.get(i).getName();
                    }

                    ExerciseAddEditView eaevFragment =
                            ExerciseAddEditView.newInstance(myListViewItems.get(position).getId(), exerciseNames);
                    mainActivity.pushFragments("0", eaevFragment, true, true, "eaevFragment", "");
                    // Edit mode is cleared as soon as one row is opened for editing, so returning
                    // to this list shows it in normal mode unless the menu item is chosen again.
                    editMode = false;
                } else {
                    // Normal mode: opens the detail view with the same name array; the two false
                    // flags are passed unchanged to its factory.
                    String[] exerciseNames = new String[myListViewItems.size()];

                    for (int i = 0;i < myListViewItems.size(); i++) {
                        exerciseNames[i] = myListViewItems.get(i).getName();
                    }

                    ExerciseDetailView edvFragment =
                            ExerciseDetailView.newInstance(myListViewItems.get(position).getId(), exerciseNames, false, false);
                    mainActivity.pushFragments("0", edvFragment, true, true, "exercisesEdvFragment",
                            getString(R.string.ExerciseDetails));
                }
            }
        };
        exercises.setOnItemClickListener(itemListener);
    }

    /**
     * Handles the list's own menu items; any other id goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Check whick MenuItem user has selected.
            case R.id.miExercisesAdd:
                // If the free version is used check if the number of custom exercises is >= 10 -> if this is the case
                // show an error message.
                if (MainActivity.getVersionId() == 1) {
                    addExercise();
                } else {
                    // For any version id other than 1, custom exercises are counted first. For
                    // example, 9 custom rows open the add screen, while 10 or more show dialog 6.
                    // The cursor and the database are closed in both cases.
                    myDBAdapter.open();
                    Cursor cursor = myDBAdapter.getAllExerciseCustomRows();

                    if (cursor.getCount() >= 10) {
                        mainActivity.showProDialog(6);
                    } else {
                        addExercise();
                    }

                    if (cursor != null) {
                        cursor.close();
                    }

                    myDBAdapter.close();
                }
                return true;
            case R.id.miExercisesEdit:
                // Enters edit mode. notifyDataSetChanged makes getView run again for the visible
                // rows, and that is where dragging is enabled and the delete buttons appear.
                editMode = true;

                setIsEditing(true);

                mainActivity.startActionMode(R.string.Done);

                adapter.notifyDataSetChanged();
                return true;
            case R.id.miExercisesQuit:
                // Ends the whole hosting activity, not only this fragment.
                getActivity().finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Opens the add screen with the names of the rows now in the list; with version id 0 an
     * interstitial is shown first.
     */
    private void addExercise() {
        if (MainActivity.getVersionId() == 0) {
            MainActivity.showInterstitional();
        }

        String[] exerciseNames = new String[myListViewItems.size()];

        for (int i = 0;i < myListViewItems.size(); i++) {
            exerciseNames[i] = myListViewItems.get(i).getName();
        }

        ExerciseAddView eavFragment = ExerciseAddView.newInstance(true, exerciseNames);

        mainActivity.pushFragments("0", eavFragment, true, true, "eavFragment", "");
    }

    /**
     * Rebuilds myListViewItems for the given group; every branch clears the list first, so calling
     * it again replaces the rows instead of adding to them. Locked rows are always placed after
     * accessible ones.
     */
    private void populateMyListViewItems(int muscleGroup) {
        if (muscleGroup == R.string.Arms) {
            // Both locking cases use the split loaders, which add unlocked rows of a muscle before
            // its locked rows. Without locking, populateAllArms adds every row of each muscle in
            // one pass.
            if ((MainActivity.getVersionId() == 0) ||
                    (MainActivity.getVersionId() == 1) && !checkSubscriptionActive) {
                // Call order matters: only populateBiceps(true) clears the list, and the later
                // calls append. The result is biceps, triceps, forearms and other, the same order
                // the scroll header expects.
                populateBiceps(true);
                populateBiceps(false);
                populateTriceps(true);
                populateTriceps(false);
                populateForearms(true);
                populateForearms(false);
                populateOther();
            } else {
                // Reached for any version id other than 0 when the version-1 lock does not apply.
                populateAllArms();
            }
        } else {
            // The arm loaders clear the list themselves; the other groups clear it here.
            if (!this.myListViewItems.isEmpty()) {
                this.myListViewItems.clear();
            }

            myDBAdapter.open();

            Cursor cursor;
            String muscleTitle;

            // Within All_Exercises, a non-empty muscle key narrows the query; null or "" loads
            // every row.
            if ((muscleGroup == R.string.All_Exercises)) {
                if (muscleSelected != null && !muscleSelected.equals("")) {
                    cursor = myDBAdapter.getAllExerciseRowsWithMuscle(muscleSelected);
                } else {
                    cursor = myDBAdapter.getAllExerciseRows();
                }
            } else {
                // The resource entry name of the group id, for example "Legs" for R.string.Legs,
                // is the key the database query expects.
                muscleTitle = resources.getResourceEntryName(muscleGroup);
                cursor = myDBAdapter.getExerciseRowsWithMuscleGroup(muscleTitle);
            }

            // loop through all rows and add to list.
            cursor.moveToFirst();

            // Loop through all rows and add them to the list view.
            while (!cursor.isAfterLast()) {
                int id;
                String path = "";

                // Column 6 is either an icon name or an image path. Rows whose column 6 is
                // "tab_exercises", or whose column 10 is above 0, get a drawable looked up as
                // "icon_" plus the lower-cased name, so "Squat" becomes icon_squat. Other rows
                // keep column 6 as a path with icon id -1, which getView treats as an image file.
                if (cursor.getString(6).equals("tab_exercises")
                        || (cursor.getLong(10) > 0)) {
                    id = resources.getIdentifier("icon_" + cursor.getString(6).toLowerCase(Locale.ENGLISH),
                            "drawable", currentPackage);
                } else {
                    path = cursor.getString(6);
                    id = -1;
                }

                // First pass: with version id 0 only rows with column 10 up to 70 are added; with
                // version id 1 and no subscription only rows below 90008; otherwise every row is
                // added and no second pass runs.
                if (MainActivity.getVersionId() == 0) {
                    if (cursor.getLong(10) <= 70) {
                        myListViewItems.add(new ExerciseListViewItem(cursor.getLong(1),
                                cursor.getString(2), id, cursor.getLong(10), path));
                    }
                } else if ((MainActivity.getVersionId() == 1) && !checkSubscriptionActive) {
                    if (cursor.getLong(10) < 90008) {
                        myListViewItems.add(new ExerciseListViewItem(cursor.getLong(1),
                                cursor.getString(2), id, cursor.getLong(10), path));
                    }
                } else {
                    myListViewItems.add(new ExerciseListViewItem(cursor.getLong(1),
                            cursor.getString(2), id, cursor.getLong(10), path));
                }

                cursor.moveToNext();
            }

            // Second pass over the same cursor appends the rows the first pass held back, so
            // locked rows appear after the accessible ones. These use the constructor without a
            // path and always resolve a drawable from column 6.
            if (MainActivity.getVersionId() == 0) {
                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {
                    if (cursor.getLong(10) > 70) {
                        myListViewItems.add(new ExerciseListViewItem(cursor.getLong(1),
                                cursor.getString(2),
                                resources.getIdentifier("icon_" + cursor.getString(6).toLowerCase(Locale.ENGLISH),
                                        "drawable", currentPackage),
                                cursor.getLong(10)));
                    }
                    cursor.moveToNext();
                }
            } else if ((MainActivity.getVersionId() == 1) && !checkSubscriptionActive) {
                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {
                    if (cursor.getLong(10) >= 90008) {
                        myListViewItems.add(new ExerciseListViewItem(cursor.getLong(1),
                                cursor.getString(2),
                                resources.getIdentifier("icon_" + cursor.getString(6).toLowerCase(Locale.ENGLISH),
                                        "drawable", currentPackage),
                                cursor.getLong(10)));
                    }
                    cursor.moveToNext();
                }
            }

            // The cursor is closed before the database, after both passes are done with it.
            if (cursor != null) {
                cursor.close();
            }

            myDBAdapter.close();
        }
    }

    /**
     * Adds biceps rows in one of two halves. With first true it clears the list and adds the
     * accessible rows; with first false it adds the locked ones. The caller must make the true
     * call before the false one.
     */
    public void populateBiceps(boolean first) {
        int id;
        String path = "";

        // Only this loader clears the list, because populateMyListViewItems calls it first on the
        // split path.
        if (first && !this.myListViewItems.isEmpty()) {
            this.myListViewItems.clear();
        }

        myDBAdapter.open();

        // Populate biceps.
        Cursor biceps = myDBAdapter.getAllBicepsRows();

        // Standard version -> populate list.
        if (MainActivity.getVersionId() == 0) {
            // Version id 0 splits at 70: the first half keeps update ids up to 70, the second
            // keeps 71 and above, so each row lands in exactly one half.
            if (first) {
                // Loop through all rows and add them to the list view.
                biceps.moveToFirst();

                while (!biceps.isAfterLast()) {
                    // Same icon rule as in populateMyListViewItems: a drawable for "tab_exercises"
                    // rows or rows whose column 10 is above 0, otherwise column 6 is an image path
                    // and the icon id is -1.
                    if (biceps.getString(6).equals("tab_exercises")
                            || (biceps.getLong(10) > 0)) {
                        id = resources.getIdentifier("icon_" + biceps.getString(6).toLowerCase(Locale.ENGLISH),
                                "drawable", currentPackage);
                        path = "";
                    } else {
                        path = biceps.getString(6);
                        id = -1;
                    }

                    if (biceps.getLong(10) <= 70) {
                        this.myListViewItems.add(new ExerciseListViewItem(biceps.getLong(1),
                                biceps.getString(2), id, biceps.getString(4),
                                biceps.getLong(10), path));
                    }

                    biceps.moveToNext();
                }
            } else {
                biceps.moveToFirst();

                while (!biceps.isAfterLast()) {
                    if (biceps.getString(6).equals("tab_exercises")
                            || (biceps.getLong(10) > 0)) {
                        id = resources.getIdentifier("icon_" + biceps.getString(6).toLowerCase(Locale.ENGLISH),
                                "drawable", currentPackage);
                        path = "";
                    } else {
                        path = biceps.getString(6);
                        id = -1;
                    }

                    if (biceps.getLong(10) > 70) {
                        this.myListViewItems.add(new ExerciseListViewItem(biceps.getLong(1),
                                biceps.getString(2), id, biceps.getString(4),
                                biceps.getLong(10), path));
                    }

                    biceps.moveToNext();
                }
            }
        } else {
            // Any other version id splits at 90008 and does not read checkSubscriptionActive; the
            // caller reaches this only for version id 1 without an active subscription.
            if (first) {
                // Loop through all rows and add them to the list view.
                biceps.moveToFirst();

                while (!biceps.isAfterLast()) {
                    if (biceps.getString(6).equals("tab_exercises")
                            || (biceps.getLong(10) > 0)) {
                        id = resources.getIdentifier("icon_" + biceps.getString(6).toLowerCase(Locale.ENGLISH),
                                "drawable", currentPackage);
                        path = "";
                    } else {
                        path = biceps.getString(6);
                        id = -1;
                    }

                    if (biceps.getLong(10) < 90008) {
                        this.myListViewItems.add(new ExerciseListViewItem(biceps.getLong(1),
                                biceps.getString(2), id, biceps.getString(4),
                                biceps.getLong(10), path));
                    }

                    biceps.moveToNext();
                }
            } else {
                biceps.moveToFirst();

                while (!biceps.isAfterLast()) {
                    if (biceps.getString(6).equals("tab_exercises")
                            || (biceps.getLong(10) > 0)) {
                        id = resources.getIdentifier("icon_" + biceps.getString(6).toLowerCase(Locale.ENGLISH),
                                "drawable", currentPackage);
                        path = "";
                    } else {
                        path = biceps.getString(6);
                        id = -1;
                    }

                    if (biceps.getLong(10) >= 90008) {
                        this.myListViewItems.add(new ExerciseListViewItem(biceps.getLong(1),
                                biceps.getString(2), id, biceps.getString(4),
                                biceps.getLong(10), path));
                    }

                    biceps.moveToNext();
                }
            }
        }

        if (biceps != null) {
            biceps.close();
        }

        myDBAdapter.close();
    }

    /**
     * Appends triceps rows with the same two-half split as populateBiceps, but never clears the
     * list, so it must follow the biceps calls.
     */
    public void populateTriceps(boolean first) {
        int id;
        String path = "";

        myDBAdapter.open();

        // Populate triceps.
        Cursor triceps = myDBAdapter.getAllTricepsRows();

        // Standard version -> populate list.
        if (MainActivity.getVersionId() == 0) {
            if (first) {
                // Loop through all rows and add them to the list view.
                triceps.moveToFirst();

                while (!triceps.isAfterLast()) {
                    if (triceps.getString(6).equals("tab_exercises")
                            || (triceps.getLong(10) > 0)) {
                        id = resources.getIdentifier("icon_" + triceps.getString(6).toLowerCase(Locale.ENGLISH),
                                "drawable", currentPackage);
                        path = "";
                    } else {
                        path = triceps.getString(6);
                        id = -1;
                    }

                    if (triceps.getLong(10) <= 70) {
                        this.myListViewItems.add(new ExerciseListViewItem(triceps.getLong(1),
                                triceps.getString(2), id,
                                triceps.getString(4), triceps.getLong(10), path));
                    }

                    triceps.moveToNext();
                }
            } else {
                triceps.moveToFirst();

                while (!triceps.isAfterLast()) {
                    if (triceps.getString(6).equals("tab_exercises")
                            || (triceps.getLong(10) > 0)) {
                        id = resources.getIdentifier("icon_" + triceps.getString(6).toLowerCase(Locale.ENGLISH),
                                "drawable", currentPackage);
                        path = "";
                    } else {
                        path = triceps.getString(6);
                        id = -1;
                    }

                    if (triceps.getLong(10) > 70) {
                        this.myListViewItems.add(new ExerciseListViewItem(triceps.getLong(1),
                                triceps.getString(2), id,
                                triceps.getString(4), triceps.getLong(10), path));
                    }

                    triceps.moveToNext();
                }
            }
        } else {
            if (first) {
                // Loop through all rows and add them to the list view.
                triceps.moveToFirst();

                while (!triceps.isAfterLast()) {
                    if (triceps.getString(6).equals("tab_exercises")
                            || (triceps.getLong(10) > 0)) {
                        id = resources.getIdentifier("icon_" + triceps.getString(6).toLowerCase(Locale.ENGLISH),
                                "drawable", currentPackage);
                        path = "";
                    } else {
                        path = triceps.getString(6);
                        id = -1;
                    }
                    if (triceps.getLong(10) < 90008) {
                        this.myListViewItems.add(new ExerciseListViewItem(triceps.getLong(1),
                                triceps.getString(2), id, triceps.getString(4),
                                triceps.getLong(10), path));
                    }

                    triceps.moveToNext();
                }
            } else {
                triceps.moveToFirst();

                while (!triceps.isAfterLast()) {
                    if (triceps.getString(6).equals("tab_exercises")
                            || (triceps.getLong(10) > 0)) {
                        id = resources.getIdentifier("icon_" + triceps.getString(6).toLowerCase(Locale.ENGLISH),
                                "drawable", currentPackage);
                        path = "";
                    } else {
                        path = triceps.getString(6);
                        id = -1;
                    }
                    if (triceps.getLong(10) >= 90008) {
                        this.myListViewItems.add(new ExerciseListViewItem(triceps.getLong(1),
                                triceps.getString(2), id, triceps.getString(4),
                                triceps.getLong(10), path));
                    }

                    triceps.moveToNext();
                }
            }
        }

        if (triceps != null) {
            triceps.close();
        }

        myDBAdapter.close();
    }

    /**
     * Appends forearm rows with the same two-half split; like populateTriceps it never clears the
     * list.
     */
    public void populateForearms(boolean first) {
        int id;
        String path = "";

        myDBAdapter.open();

        // Populate forearms.
        Cursor forearms = myDBAdapter.getAllForearmsRows();

        if (MainActivity.getVersionId() == 0) {
            if (first) {
                // Loop through all rows and add them to the list view.
                forearms.moveToFirst();

                while (!forearms.isAfterLast()) {
                    if (forearms.getString(6).equals("tab_exercises")
                            || (forearms.getLong(10) > 0)) {
                        id = resources.getIdentifier("icon_" + forearms.getString(6).toLowerCase(Locale.ENGLISH),
                                "drawable", currentPackage);
                        path = "";
                    } else {
                        path = forearms.getString(6);
                        id = -1;
                    }

                    if (forearms.getLong(10) <= 70) {
                        this.myListViewItems.add(new ExerciseListViewItem(forearms.getLong(1),
                                forearms.getString(2), id,
                                forearms.getString(4), forearms.getLong(10), path));
                    }

                    forearms.moveToNext();
                }
            } else {
                forearms.moveToFirst();

                while (!forearms.isAfterLast()) {
                    if (forearms.getString(6).equals("tab_exercises")
                            || (forearms.getLong(10) > 0)) {
                        id = resources.getIdentifier("icon_" + forearms.getString(6).toLowerCase(Locale.ENGLISH),
                                "drawable", currentPackage);
                        path = "";
                    } else {
                        path = forearms.getString(6);
                        id = -1;
                    }
                    if (forearms.getLong(10) > 70) {
                        this.myListViewItems.add(new ExerciseListViewItem(forearms.getLong(1),
                                forearms.getString(2), id,
                                forearms.getString(4), forearms.getLong(10), path));
                    }

                    forearms.moveToNext();
                }
            }
        } else {
            if (first) {
                // Loop through all rows and add them to the list view.
                forearms.moveToFirst();

                while (!forearms.isAfterLast()) {
                    if (forearms.getString(6).equals("tab_exercises")
                            || (forearms.getLong(10) > 0)) {
                        id = resources.getIdentifier("icon_" + forearms.getString(6).toLowerCase(Locale.ENGLISH),
                                "drawable", currentPackage);
                        path = "";
                    } else {
                        path = forearms.getString(6);
                        id = -1;
                    }

                    if (forearms.getLong(10) < 90008) {
                        this.myListViewItems.add(new ExerciseListViewItem(forearms.getLong(1),
                                forearms.getString(2), id, forearms.getString(4),
                                forearms.getLong(10), path));
                    }

                    forearms.moveToNext();
                }
            } else {
                forearms.moveToFirst();

                while (!forearms.isAfterLast()) {
                    if (forearms.getString(6).equals("tab_exercises")
                            || (forearms.getLong(10) > 0)) {
                        id = resources.getIdentifier("icon_" + forearms.getString(6).toLowerCase(Locale.ENGLISH),
                                "drawable", currentPackage);
                        path = "";
                    } else {
                        path = forearms.getString(6);
                        id = -1;
                    }

                    if (forearms.getLong(10) >= 90008) {
                        this.myListViewItems.add(new ExerciseListViewItem(forearms.getLong(1),
                                forearms.getString(2), id, forearms.getString(4),
                                forearms.getLong(10), path));
                    }

                    forearms.moveToNext();
                }
            }
        }

        if (forearms != null) {
            forearms.close();
        }

        myDBAdapter.close();
    }

    /**
     * Appends every remaining arm row with no lock split. It is the last step of both arm paths
     * and never clears the list.
     */
    public void populateOther() {
        int id;
        String path = "";

        myDBAdapter.open();

        // Populate other.
        Cursor other = myDBAdapter.getAllOtherExericseRows();

        // Loop through all rows and add them to the list view.
        other.moveToFirst();

        while (!other.isAfterLast()) {
            if (other.getString(6).equals("tab_exercises")
                    || (other.getLong(10) > 0)) {
                id = resources.getIdentifier("icon_" + other.getString(6).toLowerCase(Locale.ENGLISH),
                        "drawable", currentPackage);
                path = "";
            } else {
                path = other.getString(6);
                id = -1;
            }

            this.myListViewItems.add(new ExerciseListViewItem(other.getLong(1),
                    other.getString(2), id, other.getString(4),
                    other.getLong(10), path));

            other.moveToNext();
        }

        if (other != null) {
            other.close();
        }

        myDBAdapter.close();
    }

    /**
     * Loads every arm row without locking: biceps, triceps and forearms in one pass each, then
     * populateOther. It opens and closes the database itself before populateOther does the same.
     */
    private void populateAllArms() {
        int id;
        String path = "";

        if (!this.myListViewItems.isEmpty()) {
            this.myListViewItems.clear();
        }

        myDBAdapter.open();

        // Populate biceps.
        Cursor biceps = myDBAdapter.getAllBicepsRows();

        biceps.moveToFirst();

        while (!biceps.isAfterLast()) {
            if (biceps.getString(6).equals("tab_exercises")
                    || (biceps.getLong(10) > 0)) {
                id = resources.getIdentifier("icon_" + biceps.getString(6).toLowerCase(Locale.ENGLISH),
                        "drawable", currentPackage);
                path = "";
            } else {
                path = biceps.getString(6);
                id = -1;
            }

            myListViewItems.add(new ExerciseListViewItem(biceps.getLong(1),
                    biceps.getString(2), id, biceps.getString(4),
                    biceps.getLong(10), path));

            biceps.moveToNext();
        }

        if (biceps != null) {
            biceps.close();
        }

        // Populate triceps.
        Cursor triceps = myDBAdapter.getAllTricepsRows();

        triceps.moveToFirst();

        while (!triceps.isAfterLast()) {
            if (triceps.getString(6).equals("tab_exercises")
                    || (triceps.getLong(10) > 0)) {
                id = resources.getIdentifier("icon_" + triceps.getString(6).toLowerCase(Locale.ENGLISH),
                        "drawable", currentPackage);
                path = "";
            } else {
                path = triceps.getString(6);
                id = -1;
            }

            myListViewItems.add(new ExerciseListViewItem(triceps.getLong(1),
                    triceps.getString(2), id, triceps.getString(4),
                    triceps.getLong(10), path));

            triceps.moveToNext();
        }

        if (triceps != null) {
            triceps.close();
        }

        // Populate forearms.
        Cursor forearms = myDBAdapter.getAllForearmsRows();

        forearms.moveToFirst();

        while (!forearms.isAfterLast()) {
            if (forearms.getString(6).equals("tab_exercises")
                    || (forearms.getLong(10) > 0)) {
                id = resources.getIdentifier("icon_" + forearms.getString(6).toLowerCase(Locale.ENGLISH),
                        "drawable", currentPackage);
                path = "";
            } else {
                path = forearms.getString(6);
                id = -1;
            }

            myListViewItems.add(new ExerciseListViewItem(forearms.getLong(1),
                    forearms.getString(2), id, forearms.getString(4),
                    forearms.getLong(10), path));

            forearms.moveToNext();
        }

        if (forearms != null) {
            forearms.close();
        }

        myDBAdapter.close();

        // Called after close because populateOther opens and closes the database again on its own.
        populateOther();
    }

    /**
     * Creates a new adapter over myListViewItems each time, which also refreshes the adapter's
     * search snapshot.
     */
    private void populateExerciseListView() {
        // Create an ArrayAdapter.
        adapter = new MyListAdapter();
        exercises.setAdapter(adapter);
    }

    /**
     * In edit mode, Back leaves edit mode without leaving the screen: it ends the action mode,
     * stops dragging, redraws the rows without delete buttons and starts a sync again. Otherwise
     * the base class handles it.
     */
    @Override
    public void onBackPressed() {
        if (editMode) {
            isEditing = true;

            mainActivity.finishActionMode();

            exercises.setDragEnabled(false);

            adapter.notifyDataSetChanged();

            editMode = false;

            // Restart sync task.
            mainActivity.startSyncTask();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Handles the list's drag-to-remove gesture by asking for confirmation before anything is
     * deleted from storage.
     */
    public void registerRemoveListener() {
        DragSortListView.RemoveListener onRemove = new DragSortListView.RemoveListener() {
            // The item is a position in myListViewItems, which after a search refers to the
            // filtered rows.
            @Override
            public void remove(final int item) {
                AlertDialog.Builder alertDialog;
                AlertDialog alert;

                // Initialize the alert dialog object.
                alertDialog = new AlertDialog.Builder(getActivity());

                // Set the message.
                alertDialog.setMessage(getString(R.string.Delete) + " " + myListViewItems.get(item).getName() + "?")
                        .setCancelable(true).setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int id) {
                                // Cancelling redraws the list so the removed row reappears,
                                // because the list data was never changed, and shows the action
                                // mode again.
                                adapter.notifyDataSetChanged();

                                mainActivity.startActionMode(R.string.Done);
                            }
                        }).setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The image path comes from column 7 of the stored row and is used only
                        // when it starts with the file separator, i.e. an absolute path.
                        String path = null;

                        myDBAdapter.open();

                        Cursor exercise = myDBAdapter.getExerciseRow(myListViewItems.get(item).getId());

                        if (exercise.getString(7).startsWith(File.separator)) {
                            path = exercise.getString(7);
                        }

                        exercise.close();

                        // The file is deleted only when the listed row also has an image path and
                        // the database path is set and readable; a failed delete is ignored.
                        if ((myListViewItems.get(item).getImagePath() != null) &&
                                path != null && !path.equals("")) {
                            File file = new File(path);

                            // Check if file name can be read.
                            if (file.canRead()) {
                                // Delete file.
                                file.delete();
                            }
                        }

                        // Delete exercise.
                        myDBAdapter.deleteExerciseRow(myListViewItems.get(item).getId(), null, true);

                        // Workout exercise rows with ex_exercise_id.
                        myDBAdapter.deleteWorkoutExerciseRowWithExExerciseId(myListViewItems.get(item).getId(), true);

                        mainActivity.refreshLogs(false);

                        mainActivity.refreshWorkouts(false);

                        myDBAdapter.close();

                        // The list is rebuilt from the database right after the row is removed, so
                        // its order and lock split come from the loaders again.
                        myListViewItems.remove(item);

                        populateMyListViewItems(muscleGroup);

                        adapter.notifyDataSetChanged();

                        mainActivity.startActionMode(R.string.Done);

                        Toast.makeText(getActivity(), getString(R.string.ExerciseDelete), Toast.LENGTH_LONG).show();
                    }
                });
                // Create dialog object.
                alert = alertDialog.create();
                alert.show();

                mStyleHelper.updateDialogUiTheme(alert);
            }
        };
        exercises.setRemoveListener(onRemove);
    }

    /**
     * Sets up the search view in the menu: tablet-only visibility handling for the muscle
     * selector, dark-theme icons and colours, and passing query text to the adapter's filter.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        MenuItem item = menu.findItem(R.id.action_search);

        if (null != item) {
            SearchView sv = (SearchView) MenuItemCompat.getActionView(item);

            // Set on search listener for tablets.
            if (ScreenUtils.isTablet(getActivity())) {
                // On tablets the muscle selector is hidden while the search field is open.
                sv.setOnSearchClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mainActivity.getMuscleSelector().setVisibility(View.GONE);
                    }
                });
                // Detaching the search view, which happens when the search closes, shows the
                // muscle selector again.
                sv.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                    @Override
                    public void onViewAttachedToWindow(View v) {
                    }

                    @Override
                    public void onViewDetachedFromWindow(View v) {
                        mainActivity.getMuscleSelector().setVisibility(View.VISIBLE);
                    }
                });
            }

            // In the dark theme the search icon, clear button and text colour are switched so they
            // stay visible.
            if (mStyleHelper.isDarkTheme()) {
                item.setIcon(R.drawable.icon_search_dark_theme);
                EditText editText = sv.findViewById(R.id.search_src_text);
                ImageView imageView = sv.findViewById(R.id.search_close_btn);
                imageView.setImageResource(R.drawable.icon_search_clear_white);
                editText.setTextColor(mStyleHelper.getPrimaryTextColor());
            }

            sv.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String newText) {
                    // Each change in the query filters the list at once; an empty query restores
                    // the full snapshot.
                    adapter.getFilter().filter(newText);
                    return true;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Returning false leaves submit handling to the search view itself.
                    return false;
                }
            });
        }
    }

    /**
     * Adapter over myListViewItems. ArrayAdapter keeps the given list as its storage, so clear and
     * add in the filter rewrite myListViewItems, and getView reads rows from that same list by
     * position.
     */
    class MyListAdapter extends ArrayAdapter<ExerciseListViewItem> {

        /**
         * Snapshot of the rows taken when the adapter is built; every search filters this copy, so
         * matches stay correct after earlier searches have shrunk the list.
         */
        private ArrayList<ExerciseListViewItem> original;
        /**
         * Holds the last filter result; it is replaced in publishResults.
         */
        private ArrayList<ExerciseListViewItem> fitems;
        private Filter filter;
        private ImageHelper mHelper;

        /**
         * Both copies are taken here, so they reflect myListViewItems only as it was when this
         * adapter was created.
         */
        public MyListAdapter() {
            super(getActivity(), R.layout.exerciselistitem, myListViewItems);

            this.fitems = new ArrayList<ExerciseListViewItem>(myListViewItems);
            this.original = new ArrayList<ExerciseListViewItem>(myListViewItems);

            mHelper = new ImageHelper();
        }

        /**
         * Binds one row. It reuses the recycled view when there is one, then sets the background,
         * the divider tint, the edit button, the icon, the name and the lock state from the row at
         * this position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Populate view.
            View itemView = convertView;
            if (itemView == null) {
                itemView = mainActivity.getLayoutInflater().inflate(
                        R.layout.exerciselistitem, parent, false);
            }

            // The background is set on every bind because a recycled view may still carry the
            // state of another row.
            itemView.setBackgroundResource(mStyleHelper.getListItemBackgroundResource());

            // Find current exercise.
            final ExerciseListViewItem currentItem = myListViewItems.get(position);

            // Edit button.
            ImageButton editButton = itemView.findViewById(R.id.ivExerciseViewItemEditButton);

            View vDivider = itemView.findViewById(R.id.divider_exercises);

            if (mStyleHelper.isDarkTheme()) {
                vDivider.getBackground().setColorFilter(mStyleHelper.getPrimaryTextColor(), PorterDuff.Mode.SRC_ATOP);
            }

            if (editMode) {
                // Dragging is switched on while binding rows in edit mode, so it starts with the
                // first redraw after edit mode begins.
                exercises.setDragEnabled(true);

                editButton.setVisibility(View.VISIBLE);

                editButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder alertDialog;
                        AlertDialog alert;

                        // Initialize the alert dialog object.
                        alertDialog = new AlertDialog.Builder(getActivity());

                        // Set the message.
                        alertDialog.setMessage(getString(R.string.Delete) + " " + currentItem.getName() + "?")
                                .setCancelable(true).setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        mainActivity.startActionMode(R.string.Done);
                                    }
                                }).setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Deleting through the button uses the image path stored in the
                                // row, unlike the remove gesture, which reads column 7 from the
                                // database.
                                if ((currentItem.getImagePath() != null) &&
                                        !currentItem.getImagePath().equals("")) {
                                    File file = new File(currentItem.getImagePath());

                                    // Check if file name can be read.
                                    if (file.canRead()) {
                                        // Delete file.
                                        file.delete();
                                    }
                                }
                                myDBAdapter.open();

                                // Delete exercise.
                                myDBAdapter.deleteExerciseRow(currentItem.getId(), null, true);

                                // Workout exercise rows with ex_exercise_id.
                                myDBAdapter.deleteWorkoutExerciseRowWithExExerciseId(currentItem.getId(), true);

                                mainActivity.refreshLogs(false);

                                mainActivity.refreshWorkouts(false);

                                myDBAdapter.close();

                                // Here the row is removed by object and the list is not reloaded,
                                // so the remaining rows keep their order.
                                myListViewItems.remove(currentItem);

                                adapter.notifyDataSetChanged();

                                mainActivity.startActionMode(R.string.Done);

                                Toast.makeText(getActivity(), getString(R.string.ExerciseDelete), Toast.LENGTH_LONG).show();
                            }
                        });
                        // Create dialog object.
                        alert = alertDialog.create();
                        alert.show();

                        mStyleHelper.updateDialogUiTheme(alert);
                    }
                });
            } else {
                editButton.setVisibility(View.GONE);
            }

            ImageView imageView = itemView.findViewById(R.id.ivExerciseViewItemIcon);

            // Icon id -1 marks a row whose picture is a file path, which ImageHelper loads; any
            // other id is a drawable resource.
            if (currentItem.getIconId() == -1) {
                ImageHelper.manageIcon(currentItem, imageView);
            } else {
                // Create Image with setImageResource.
                imageView.setImageResource(currentItem.getIconId());

                // Only the generic exercise icon is tinted in the dark theme; other drawables keep
                // their own colours.
                if (currentItem.getIconId() == R.drawable.icon_tab_exercises) {
                    if (mStyleHelper.isDarkTheme()) {
                        imageView.getDrawable().setColorFilter(mStyleHelper.getPrimaryTextColor(),
                                PorterDuff.Mode.SRC_ATOP);
                    }
                }
            }

            TextView tvExercisesViewItemText = itemView.findViewById(R.id.tvExerciseViewItemText);
            tvExercisesViewItemText.setText(currentItem.getName());

            // Style textview.
            mStyleHelper.setTextViewStyle(tvExercisesViewItemText, 16, 0);

            ImageView imagLockView = itemView.findViewById(R.id.ivExerciseViewItemLock);

            // Uses the same thresholds as the click handler. Locked rows get secondary text colour
            // and a visible lock icon, and both are reset for unlocked rows because views are
            // reused.
            if (MainActivity.getVersionId() == 0) {
                if (currentItem.getUpdateId() > 70) {
                    tvExercisesViewItemText.setTextColor(mStyleHelper.getSecondaryTextColor());
                    imagLockView.setVisibility(View.VISIBLE);
                } else {
                    tvExercisesViewItemText.setTextColor(mStyleHelper.getPrimaryTextColor());
                    imagLockView.setVisibility(View.GONE);
                }
            } else if ((MainActivity.getVersionId() == 1) && !checkSubscriptionActive) {
                if (currentItem.getUpdateId() >= 90008) {
                    tvExercisesViewItemText.setTextColor(mStyleHelper.getSecondaryTextColor());
                    imagLockView.setVisibility(View.VISIBLE);
                } else {
                    tvExercisesViewItemText.setTextColor(mStyleHelper.getPrimaryTextColor());
                    imagLockView.setVisibility(View.GONE);
                }
            } else {
                tvExercisesViewItemText.setTextColor(mStyleHelper.getPrimaryTextColor());
                imagLockView.setVisibility(View.GONE);
            }

            return itemView;
        }

        /**
         * Builds the filter on first use and returns the same instance after that.
         */
        @Override
        public Filter getFilter() {
            if (filter == null)
                filter = new MyFilter();
            return filter;
        }

        /**
         * Case-insensitive search by name that matches the query anywhere in the name, not only at
         * the start.
         */
        private class MyFilter extends Filter {

            /**
             * Runs off the main thread, so it reads only the original snapshot and builds new
             * lists.
             */
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                String prefix = constraint.toString().toLowerCase(Locale.getDefault());

                // Nothing filtered -> return the original list.
                if (prefix.length() == 0) {
                    // An empty query returns a copy of the whole snapshot, so later clear and add
                    // calls never change the original.
                    ArrayList<ExerciseListViewItem> list = new ArrayList<>(original);
                    results.values = list;
                    results.count = list.size();
                } else {
                    // Copy original list, not fitems list.
                    ArrayList<ExerciseListViewItem> items = new ArrayList<>(original);
                    final ArrayList<ExerciseListViewItem> list = new ArrayList<>();

                    // Create a field for items.size() so we don't need to readd it each iteration.
                    final int size = items.size();

                    // Now loop over each element in the list and check if name contains prefix,
                    // if so, add it to the list.
                    ExerciseListViewItem item;
                    for (int i = 0; i < size; i++) {
                        item = items.get(i);

                        // Both sides are lower-cased with the default locale. For example, "curl"
                        // matches "Hammer Curl" but not "Press".
                        if (item.getName().toLowerCase(Locale.getDefault()).contains(prefix)) {
                            list.add(item);
                        }
                    }

                    results.values = list;
                    results.count = list.size();
                }

                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the main thread with the list built in performFiltering.
                fitems = (ArrayList<ExerciseListViewItem>) results.values;

                // Clearing and adding again rewrites myListViewItems in place, so the scroll
                // header, click handler and delete handlers index the filtered rows.
                clear();

                int size = fitems.size();

                for (int i = 0; i < size; i++) {
                    ExerciseListViewItem item = fitems.get(i);
                    add(item);
                }
            }
        }
    }
}

/*
 * Presents a six-question questionnaire as a list whose row 0 is an empty spacer. Tapping a
 * question opens a dialog of choices from a string array. The choice is stored in Preferences
 * under a per-question key, shown as the row's answer text, and kept as an index in the matching
 * answer field. The isBackDoor argument picks the host: PersonalWorkoutActivity, or the main
 * activity, where a Save action mode is started. Saving requires every question row to be
 * answered, otherwise an error dialog restores editing; success sets PW_ALL_ANSWERED and then ends
 * the host's action mode or navigates back.
 */
package com.lannera.point.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lannera.point.BaseFragment;
import com.lannera.point.ListViewItem;
import com.lannera.point.R;
import com.lannera.point.util.Logging;
import com.lannera.point.util.PersonalWorkoutActivity;
import com.lannera.point.util.Preferences;
import com.lannera.point.util.StyleHelper;

import java.util.ArrayList;
import java.util.Arrays;

public class PersonalWorkout extends BaseFragment {

    /****************************************************************************************
     ****************************************** Variables *******************************
     ****************************************************************************************/

    private int answerOne = -1;
    /**
     * The six answer fields hold the index picked in the matching question's dialog. -1 means
     * nothing was picked since this fragment instance was created, even if Preferences already
     * holds an earlier answer.
     */
    private int answerTwo = -1;
    private int answerThree = -1;
    private int answerFour = -1;
    private int answerFive = -1;
    private int answerSix = -1;

    private ListView questions;
    /**
     * Row data shared with the adapter: index 0 is the spacer and indices 1 to 6 are the questions
     * in dialog order. An item's avatar text is the chosen answer; it stays empty until a choice
     * is made, and that emptiness is what checkAnswered tests.
     */
    private ArrayList<ListViewItem> myListViewItems;

    StyleHelper mStyleHelper;
    // True when the fragment is hosted by PersonalWorkoutActivity instead of the main activity
    boolean isBackDoor;
    boolean afterSubPurchase;

    // The adapter for the list view
    private MyListAdapter adapter;

    /* The personal workout activity which creates the fragment,
    only set when the fragment is hosted by it */
    private PersonalWorkoutActivity pa;

    /****************************************************************************************
     ******************************* Initialization Methods *******************************
     ****************************************************************************************/

    /**
     * Create a new instance of PersonalWorkout that will be initialized with the given arguments.
     */
    public static PersonalWorkout newInstance(boolean isBackDoor, boolean afterSubPurchase) {
        // The flags travel in the arguments bundle rather than in fields, so onCreateView can read
        // them again when the system recreates the fragment.
        PersonalWorkout personalWorkout = new PersonalWorkout();
        Bundle bundle = new Bundle();
        bundle.putBoolean("isBackDoor", isBackDoor);
        bundle.putBoolean("afterSubPurchase", afterSubPurchase);
        personalWorkout.setArguments(bundle);
        return personalWorkout;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_personal_workout, container, false);
        myListViewItems = new ArrayList<>();
        mStyleHelper = new StyleHelper(getActivity());
        questions = view.findViewById(R.id.lvPersonalWorkout);

        // Relies on the arguments that newInstance sets.
        isBackDoor = getArguments().getBoolean("isBackDoor");
        afterSubPurchase = getArguments().getBoolean("afterSubPurchase");

        if (isBackDoor) {
            // In back-door mode the host must be a PersonalWorkoutActivity, since the cast is
            // unconditional and performSaveClick later calls finishActionMode on it.
            pa = (PersonalWorkoutActivity) getActivity();
        } else {
            mainActivity.startActionMode(R.string.Save);
        }

        // Enable the done option
        setIsEditing(true);
        // Populate the myListViewItems with questions and answers
        populateMyListViewItems();
        // Populate the list with the questions
        populateQuestions();
        // Register a on item click listener
        registerClickCallback();

        return view;
    }

    /****************************************************************************************
     *************************** ActionBar Interaction Methods ****************************
     ****************************************************************************************/

    private void registerClickCallback() {
        questions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View viewClicked, final int position, long id) {
                // array stays 0 for row 0, but isEnabled reports that row as disabled, so the list
                // does not deliver taps on it. Positions 1 to 6 follow the same order as the keys
                // written in showAnswersDialog; for example, tapping row 3 opens the pw_level
                // choices.
                int array = 0;
                switch (position) {
                    case 1:
                        array = R.array.pw_gender;
                        break;
                    case 2:
                        array = R.array.pw_age;
                        break;
                    case 3:
                        array = R.array.pw_level;
                        break;
                    case 4:
                        array = R.array.pw_goal;
                        break;
                    case 5:
                        array = R.array.pw_location;
                        break;
                    case 6:
                        array = R.array.pw_time;
                        break;
                    default:
                        break;
                }
                showAnswersDialog(array, position);
            }
        });
    }

    // Called when an item is selected in the top level actionbar
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The done action always attempts a save and consumes the event.
        if (id == R.id.action_done) {
            Logging.debug("TEST", "OPTION SELECTED");
            performSaveClick();
            return true;
        }

        // In back-door mode any other item also triggers a save attempt before the default
        // handling runs.
        if (isBackDoor) {
            Logging.debug("TEST", "OPTION SELECTED");
            performSaveClick();
        }

        return super.onOptionsItemSelected(item);
    }

    private boolean checkAnswered() {
        // Skip the leading dummy item
        for (int i = 1; i < myListViewItems.size(); i++) {
            // An empty avatar means the question has no chosen answer, and the first such row ends
            // the scan with a failure. If the list held only the spacer, the loop would not run
            // and the check would pass.
            if (myListViewItems.get(i).getAvatar().equals("")) {
                Logging.debug("TEST", "Error item: " + myListViewItems.get(i).getText());
                return false;
            }
        }
        return true;
    }

    /****************************************************************************************
     ********************************** UI Methods ***********************************
     ****************************************************************************************/

    // Sets a new adapter on the questions list view
    private void populateQuestions() {
        // Sets the adapter
        adapter = new MyListAdapter();
        // ArrayAdapter keeps a reference to myListViewItems, so later setAvatar changes show up
        // after notifyDataSetChanged without building a new adapter.
        questions.setAdapter(adapter);
    }

    // Add a dummy item and the questions for the list view
    private void populateMyListViewItems() {
        // Clear the previous items
        if (!myListViewItems.isEmpty()) {
            // Rebuilding the items clears the answer texts, so each new view starts with empty
            // answers even when Preferences holds earlier ones.
            myListViewItems.clear();
        }
        // The spacer comes first so that list positions 1 to 6 line up with the question numbers
        // used by the click and dialog switches.
        myListViewItems.add(new ListViewItem("", "", "", 0));
        myListViewItems.add(new ListViewItem(getString(R.string.WGQuestion1), "",
                getString(R.string.PWQuestionsNotAnswered), R.drawable.icon_gender));
        myListViewItems.add(new ListViewItem(getString(R.string.WGQuestion2), "",
                getString(R.string.PWAlertAge), R.drawable.icon_help));
        myListViewItems.add(new ListViewItem(getString(R.string.WGQuestion3), "",
                getString(R.string.PWTippBeginner), R.drawable.icon_level));
        myListViewItems.add(new ListViewItem(getString(R.string.WGQuestion4), "",
                getString(R.string.PWFooterWarning), R.drawable.icon_target_menu));
        myListViewItems.add(new ListViewItem(getString(R.string.WGQuestion5), "",
                getString(R.string.PWTippLocation), R.drawable.icon_location));
        myListViewItems.add(new ListViewItem(getString(R.string.WGQuestion6), "",
                getString(R.string.PWAlertBeginner), R.drawable.icon_exercise_timer_menu));
    }

    @Override
    public void onBackPressed() {
        Logging.debug("TEST", "Back pressed");

        // The back-door host is finished outright; in the main activity only editing is switched
        // off. The base handling runs in both cases.
        if (isBackDoor) {
            getActivity().finish();
        } else {
            setIsEditing(false);
        }

        super.onBackPressed();
    }

    @Override
    public void performSaveClick() {
        // PW_ALL_ANSWERED is only written once every question row has an answer.
        if (!checkAnswered()) {
            Logging.debug("TEST", "Not all questions answered");
            showErrorDialog();
            return;
        }

        /**
         * First case is a back door launch
         */
        if (isBackDoor) {
            Logging.debug("TESST", "All done, start generation");
            Preferences.putBoolean("PW_ALL_ANSWERED", true);
            // In back-door mode, completion is handed to the host through finishActionMode.
            pa.finishActionMode();
        } else {
            // Editing is switched off before the back navigation, so the fragment is no longer in
            // editing mode when it leaves.
            setIsEditing(false);
            Preferences.putBoolean("PW_ALL_ANSWERED", true);
            getActivity().onBackPressed();
        }
    }

    private void showErrorDialog() {
        // show does not block, so the lines after it run at once. For the main-activity host, the
        // OK handler repeats the action-mode restart when the user dismisses the dialog.
        new AlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.PWQuestionsNotAnswered))
                .setCancelable(true)
                .setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (!isBackDoor) {
                            mainActivity.finishActionMode();
                            mainActivity.startActionMode(R.string.Save);
                            setIsEditing(true);
                        }
                    }
                })
                .create()
                .show();
        // Save mode is restarted for the main activity right away, and editing is re-enabled for
        // both hosts, without waiting for the OK button.
        if (!isBackDoor) {
            mainActivity.startActionMode(R.string.Save);
        }
        setIsEditing(true);
    }

    private void showAnswersDialog(final int array, final int position) {
        // The same array id feeds both the dialog items and this copy, so the clicked index maps
        // directly into answers.
        final ArrayList<String> answers = new ArrayList<>(Arrays.asList(getResources().getStringArray(array)));
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

        alertDialog.setItems(array, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Example: choosing the third entry on row 3 sets that row's answer text to the
                // entry, stores PW_LEVEL as 2 and sets answerThree to 2.
                myListViewItems.get(position).setAvatar(answers.get(which));
                switch (position) {
                    case 1:
                        // Answers are stored as the choice index, widened to long, not as the
                        // answer text.
                        Preferences.putLong("PW_GENDER", which);
                        answerOne = which;
                        break;
                    case 2:
                        Preferences.putLong("PW_AGE", which);
                        answerTwo = which;
                        break;
                    case 3:
                        Preferences.putLong("PW_LEVEL", which);
                        answerThree = which;
                        break;
                    case 4:
                        Preferences.putLong("PW_GOAL", which);
                        answerFour = which;
                        break;
                    case 5:
                        Preferences.putLong("PW_LOCATION", which);
                        answerFive = which;
                        break;
                    case 6:
                        Preferences.putLong("PW_TIME", which);
                        answerSix = which;
                        break;
                    default:
                        break;
                }
                // Redrawing lets getView show the new answer and move the question to the top of
                // its row.
                adapter.notifyDataSetChanged();
            }
        });
        alertDialog.show();
    }

    /****************************************************************************************
     ******************************* List View Adapter Class *******************************
     ****************************************************************************************/

    class MyListAdapter extends ArrayAdapter<ListViewItem> {

        public MyListAdapter() {
            // The layout id given here does not shape the rows, because getView inflates its own
            // row layout.
            super(getActivity(), R.layout.list_item_personal_workout, myListViewItems);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Find the item to work with
            final ListViewItem currentListViewItem = myListViewItems.get(position);
            // Populate the ListViewItem
            View workoutItemView = getActivity().getLayoutInflater().inflate(R.layout.list_item_personal_workout, parent, false);

            // Each call inflates a fresh row and ignores convertView, so the layout rules set
            // below always start from the layout's defaults.
            TextView questionTextView = workoutItemView.findViewById(R.id.tvPersonalWorkoutText);
            TextView answerTextView = workoutItemView.findViewById(R.id.tvPersonalWorkoutAnswer);
            ImageView imageView = workoutItemView.findViewById(R.id.ivPersonalWorkoutInfo);
            TextView infoTextView = workoutItemView.findViewById(R.id.tvPersonalWorkoutDescription);

            imageView.setImageResource(currentListViewItem.getIconId1());
            // Every icon gets the same fixed tint, regardless of the style helper's colors.
            imageView.setColorFilter(Color.parseColor("#575757"), PorterDuff.Mode.SRC_ATOP);
            questionTextView.setText(currentListViewItem.getText());
            answerTextView.setText(currentListViewItem.getAvatar());
            infoTextView.setText(currentListViewItem.getInfo());

            mStyleHelper.setTextViewStyle(questionTextView, 18, 0);
            mStyleHelper.setTextViewStyle(answerTextView, 17, 0);
            mStyleHelper.setTextViewStyle(infoTextView, 15, 0);
            infoTextView.setTextColor(mStyleHelper.getSecondaryTextColor());

            RelativeLayout llPersonalWorkoutUpperInfo = workoutItemView.findViewById(R.id.llPersonalWorkoutUpperLayout);
            // With no answer the question is centered vertically; once answered it is pinned to
            // the top. Both rules are set every time, because a value of 0 turns a rule off.
            if (answerTextView.getText().toString().equals("")) {
                RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) questionTextView.getLayoutParams();
                relativeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                relativeParams.addRule(RelativeLayout.CENTER_VERTICAL, 1);
            } else {
                RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) questionTextView.getLayoutParams();
                relativeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 1);
                relativeParams.addRule(RelativeLayout.CENTER_VERTICAL, 0);
            }

            // make first and last one invisible
            if (position == 0 || position == 7) {
                // The spacer row hides its header, question text, answer and icon, leaving only
                // the bare row.
                llPersonalWorkoutUpperInfo.setVisibility(View.GONE);
                questionTextView.setText("");
                answerTextView.setVisibility(View.GONE);
            } else {
                questionTextView.setTextColor(mStyleHelper.getPrimaryTextColor());
                answerTextView.setTextColor(mStyleHelper.getOrangeColor());
            }
            // hide the icon for first and last one
            if (position == 0 || position == 7) {
                imageView.setVisibility(View.GONE);
            }

            return workoutItemView;
        }

        @Override
        public boolean isEnabled(int position) {
            // Disabling the spacer row keeps it from being tapped, which would otherwise open a
            // dialog with array 0.
            if (position == 0 || position == 7) {
                return false;
            }
            return true;
        }
    }
}

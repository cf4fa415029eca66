/*
 * A fragment that shows a flippable front and back body diagram with one button per muscle;
 * tapping a button highlights it, overlays that muscle on the diagram and opens an Exercises
 * fragment filtered by the muscle's key. onCreateView builds three kinds of parallel lists
 * (buttons, muscle keys and overlay image ids), and setUpUI wires the click handlers that read
 * them. The chosen muscle is stored in Preferences under CURRENT_MUSCLE, so on phones a recreated
 * view comes back with the same button highlighted and the same side showing. onResume installs
 * back-key handling that differs between tablets and phones, and the options menu offers quitting
 * and adding a custom exercise.
 */
package com.lannera.point.view;

import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.activity.OnBackPressedCallback;

import com.lannera.point.BaseFragment;
import com.lannera.point.DBAdapter;
import com.lannera.point.ExerciseAddView;
import com.lannera.point.Exercises;
import com.lannera.point.MainActivity;
import com.lannera.point.R;
import com.lannera.point.util.ImageOverlayHelper;
import com.lannera.point.util.Logging;
import com.lannera.point.util.Preferences;
import com.lannera.point.util.ScreenUtils;
import com.wajahatkarim3.easyflipview.EasyFlipView;

import java.util.ArrayList;
import java.util.List;

public class MuscleSelector extends BaseFragment {

    /**
     * Overlay image ids that helper.selectSide fills for the selected muscle, one list per side;
     * they are cleared before each selection so overlays from the previous muscle don't remain.
     */
    List<Integer> frontId = new ArrayList<>();
    List<Integer> backId = new ArrayList<>();

    /**
     * Parallel to frontMuscleStrings and backMuscleStrings: the button at index i stands for the
     * muscle key at the same index, and that index is what gets saved in CURRENT_MUSCLE.
     */
    List<Button> buttons = new ArrayList<>();
    List<Button> buttonsBack = new ArrayList<>();

    /**
     * Keys that are used as string resource names for button labels and titles, as the muscle
     * filter passed to Exercises, and as overlay names for helper.selectSide.
     */
    List<String> frontMuscleStrings = new ArrayList<>();
    List<String> backMuscleStrings = new ArrayList<>();

    private ImageView rotateFront, rotateBack;
    private ImageView frontMuscle, backMuscle;
    private LinearLayout front, back;
    Button button1, button2, button3, button4, button5, button6, button7, button8, button9;
    Button buttonBack1, buttonBack2, buttonBack3, buttonBack4, buttonBack5, buttonBack6, buttonBack7;
    EasyFlipView flip;
    ImageOverlayHelper helper;

    /**
     * Flipped on each rotate() but not read by any method here.
     */
    private boolean frontSelected;
    /**
     * Empty means no muscle is selected; rotate() resets it to empty.
     */
    String selectedMuscle = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_muscel_select, container, false);
        setHasOptionsMenu(true);
        frontSelected = true;
        selectedMuscle = "";

        // The helper needs the package name, presumably to resolve overlay drawables from the
        // muscle keys.
        helper = new ImageOverlayHelper(getActivity(), getActivity().getPackageName());

        front = (LinearLayout) view.findViewById(R.id.llMuscleSelectFront);
        back = (LinearLayout) view.findViewById(R.id.llMuscleSelectBack);
        rotateFront = (ImageView) view.findViewById(R.id.ivMuscleSelectRotate1);
        rotateBack = (ImageView) view.findViewById(R.id.ivMuscleSelectRotate2);
        // The lists are instance fields and the fragment can create its view more than once, so
        // they are emptied before being refilled; otherwise buttons and keys would be added twice
        // and the indices would no longer match.
        frontId.clear();
        backId.clear();
        buttons.clear();
        buttonsBack.clear();
        frontMuscleStrings.clear();
        backMuscleStrings.clear();

        rotateFront.getBackground().setColorFilter(mStyleHelper.getOrangeColor(), PorterDuff.Mode.MULTIPLY);
        rotateBack.getBackground().setColorFilter(mStyleHelper.getOrangeColor(), PorterDuff.Mode.MULTIPLY);

        frontMuscle = (ImageView) view.findViewById(R.id.ivMuscleImage);
        backMuscle = (ImageView) view.findViewById(R.id.ivMuscleImageBack);

        flip = (EasyFlipView) view.findViewById(R.id.FlipViewMuscleSelect);

        button1 = (Button) view.findViewById(R.id.bMuscleSelectButton1);
        button2 = (Button) view.findViewById(R.id.bMuscleSelectButton2);
        button3 = (Button) view.findViewById(R.id.bMuscleSelectButton3);
        button4 = (Button) view.findViewById(R.id.bMuscleSelectButton4);
        button5 = (Button) view.findViewById(R.id.bMuscleSelectButton5);
        button6 = (Button) view.findViewById(R.id.bMuscleSelectButton6);
        button7 = (Button) view.findViewById(R.id.bMuscleSelectButton7);
        button8 = (Button) view.findViewById(R.id.bMuscleSelectButton8);
        button9 = (Button) view.findViewById(R.id.bMuscleSelectButton9);

        buttonBack1 = (Button) view.findViewById(R.id.bMuscleSelectButton1Back);
        buttonBack2 = (Button) view.findViewById(R.id.bMuscleSelectButton2Back);
        buttonBack3 = (Button) view.findViewById(R.id.bMuscleSelectButton3Back);
        buttonBack4 = (Button) view.findViewById(R.id.bMuscleSelectButton4Back);
        buttonBack5 = (Button) view.findViewById(R.id.bMuscleSelectButton5Back);
        buttonBack6 = (Button) view.findViewById(R.id.bMuscleSelectButton6Back);
        buttonBack7 = (Button) view.findViewById(R.id.bMuscleSelectButton7Back);


        // Insertion order defines each button's index and must match the order of the muscle keys
        // below.
        buttons.add(button1);
        buttons.add(button2);
        buttons.add(button3);
        buttons.add(button4);
        buttons.add(button5);
        buttons.add(button6);
        buttons.add(button7);
        buttons.add(button8);
        buttons.add(button9);

        buttonsBack.add(buttonBack1);
        buttonsBack.add(buttonBack2);
        buttonsBack.add(buttonBack3);
        buttonsBack.add(buttonBack4);
        buttonsBack.add(buttonBack5);
        buttonsBack.add(buttonBack6);
        buttonsBack.add(buttonBack7);

        // Nine front keys for nine front buttons and seven back keys for seven back buttons;
        // adding a muscle means adding both a button and a key at the same position.
        frontMuscleStrings.add("muscle_deltoid");
        frontMuscleStrings.add("muscle_biceps_brachii");
        frontMuscleStrings.add("muscle_pectoralis_major");
        frontMuscleStrings.add("muscle_brachioradialis");
        frontMuscleStrings.add("muscle_flexor_carpi_ulnaris");
        frontMuscleStrings.add("muscle_rectus_abdominis");
        frontMuscleStrings.add("muscle_external_oblique");
        frontMuscleStrings.add("muscle_adductor");
        frontMuscleStrings.add("muscle_quadriceps_femoris");

        backMuscleStrings.add("muscle_trapezius");
        backMuscleStrings.add("muscle_infraspinatus");
        backMuscleStrings.add("muscle_triceps_brachii");
        backMuscleStrings.add("muscle_latissimus_dorsi");
        backMuscleStrings.add("muscle_gluteus_maximus");
        backMuscleStrings.add("muscle_biceps_femoris");
        backMuscleStrings.add("muscle_gastrocnemius");


        // Must run after the lists are filled, because the click handlers and the styling loops go
        // through buttons and buttonsBack.
        setUpUI();

        // Restoring the selection only happens on phones; on tablets the diagram always starts
        // unselected.
        if (!ScreenUtils.isTablet(getActivity())) {
            if (!Preferences.getString("CURRENT_MUSCLE").equals("")) {
                Logging.debug("TEST", "Saved muscle is " + Preferences.getString("CURRENT_MUSCLE"));
                // Saved value is the side ("f" or "b") followed by the button index
                String savedMuscleIndex0 = Preferences.getString("CURRENT_MUSCLE").substring(0, 1);
                // Only the second character is parsed, so this works for single-digit indices
                // only; there are at most 9 front buttons (0–8), so every saved value fits.
                // Example: "b3" selects the back side, index 3, latissimus dorsi.
                int savedMuscleIndex = Integer.valueOf(Preferences.getString("CURRENT_MUSCLE").substring(1, 2));

                if (savedMuscleIndex0.equals("f")) {
                    // Gives the button the same look as a click would (orange tint, "EXERCISES"
                    // label, white text) but does not open the exercise list again.
                    Button b = buttons.get(savedMuscleIndex);
                    selectedMuscle = frontMuscleStrings.get(savedMuscleIndex);
                    b.getBackground().setColorFilter(mStyleHelper.getOrangeColor(), PorterDuff.Mode.MULTIPLY);
                    b.setText(getString(R.string.EXERCISES));
                    b.setTextColor(Color.WHITE);

                    frontId.clear();
                    backId.clear();


                    // Passes the key and the key with "_pm" appended; the helper adds matching
                    // overlay ids to either list, and only a side that received ids is redrawn.
                    helper.selectSide(selectedMuscle, selectedMuscle + "_pm", frontId, backId);
                    if (frontId.size() > 0) {
                        helper.mergeImagesFront(frontMuscle, frontId);
                    }

                    if (backId.size() > 0) {
                        helper.mergeImagesBack(backMuscle, backId);
                    }


                } else {
                    // The diagram starts on the front, so it is flipped first to show the back
                    // side that holds the saved button.
                    flip.flipTheView();
                    Button b = buttonsBack.get(savedMuscleIndex);
                    selectedMuscle = backMuscleStrings.get(savedMuscleIndex);
                    b.getBackground().setColorFilter(mStyleHelper.getOrangeColor(), PorterDuff.Mode.MULTIPLY);
                    b.setText(getString(R.string.EXERCISES));
                    b.setTextColor(Color.WHITE);
                    frontId.clear();
                    backId.clear();


                    helper.selectSide(selectedMuscle, selectedMuscle + "_pm", frontId, backId);
                    if (frontId.size() > 0) {
                        helper.mergeImagesFront(frontMuscle, frontId);
                    }

                    if (backId.size() > 0) {
                        helper.mergeImagesBack(backMuscle, backId);
                    }


                }
            }
        }

        // An enabled callback with an empty body consumes back presses that go through the
        // activity's dispatcher while this view is alive, so they do nothing here; back-key
        // handling is done by the key listeners set in onResume.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {

            }
        });


        return view;
    }


    /**
     * Resets only the front side: clears the front overlay ids, redraws the front image from the
     * empty list, and restores each front button's style and its muscle name label.
     */
    public void clearUI() {
        frontId.clear();
        helper.mergeImagesFront(frontMuscle, frontId);
        for (int i = 0; i < buttons.size(); i++) {
            refreshButton(buttons.get(i));
            // The label is the string resource named after the muscle key, looked up by name at
            // runtime.
            buttons.get(i).setText(getResources().getString(getResources().getIdentifier(frontMuscleStrings.get(i), "string", getActivity().getPackageName())));
        }
    }

    @Override
    public void onResume() {


        // Back-key handling is installed only while tab 0 is current; the selector is made visible
        // because other paths hide it with GONE before pushing a child fragment.
        if (mainActivity.getCurrentTab() == 0) {
            mainActivity.getMuscleSelector().setVisibility(View.VISIBLE);


            // The view must be focusable and hold focus to receive key events through the
            // OnKeyListener.
            if (ScreenUtils.isTablet(getActivity())) {
                super.onResume();
                getView().setFocusableInTouchMode(true);
                getView().requestFocus();

                getView().setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        Logging.debug("TEST", "MS on back");
                        // Acts only on ACTION_UP, so a single press is handled once and not also
                        // on key down.
                        if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                            Logging.debug("TEST", "Calling details on back");
                            // While the current details fragment is editing, the back key goes to
                            // that fragment's own back handling instead of popping it.
                            if (mainActivity.getCurrentDetails(0).isEditing) {
                                mainActivity.getCurrentDetails(0).onBackPressed();
                            } else {


                                // An Exercises fragment at the top of tab 0 is not popped, so back
                                // presses do nothing there on tablets.
                                if (!(mainActivity.getCurrentDetails(0) instanceof Exercises)) {
                                    mainActivity.popFragments(1);
                                }
                            }

                            return true;
                        }
                        return false;
                    }

                });
            } else {
                getView().setFocusableInTouchMode(true);
                getView().requestFocus();

                getView().setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        // On phones, back selects the first tab and clears CURRENT_MUSCLE, so the
                        // next onCreateView starts with no muscle highlighted.
                        if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                            mainActivity.getMuscleSelector().getTabAt(0).select();
                            Preferences.putString("CURRENT_MUSCLE", "");
                            return true;
                        }
                        return false;

                    }


                });
            }
        }
        super.onResume();
    }


    /**
     * Switches between front and back: removes the overlays on both images, resets every button on
     * both sides to its default style and muscle name, clears the selection and flips the view.
     */
    public void rotate() {
        if (frontSelected) {
            frontSelected = false;

        } else {
            frontSelected = true;
        }

        helper.clearImages(frontMuscle, backMuscle);


        for (int i = 0; i < buttons.size(); i++) {
            refreshButton(buttons.get(i));
            buttons.get(i).setText(getResources().getString(getResources().getIdentifier(frontMuscleStrings.get(i), "string", getActivity().getPackageName())));
        }


        for (int i = 0; i < buttonsBack.size(); i++) {
            refreshButton(buttonsBack.get(i));
            buttonsBack.get(i).setText(getResources().getString(getResources().getIdentifier(backMuscleStrings.get(i), "string", getActivity().getPackageName())));
        }
        selectedMuscle = "";
        // The flip comes last, after the buttons on the hidden side have been reset.
        flip.flipTheView();
    }


    private void changeFrontMuscleImage() {
    }

    private void changeBackMuscleImage() {
    }


    /**
     * Gives the button back its default muscle-button style from the style helper; it is called
     * before a button is highlighted, so only one highlighted button remains.
     */
    private void refreshButton(Button b) {

        mStyleHelper.styleMuscleButton(b);

    }

    /**
     * Opens the add-exercise screen on tab "0"; the true flag and the empty array are the
     * arguments to ExerciseAddView.newInstance.
     */
    private void addExercise() {

        ExerciseAddView eav = ExerciseAddView.newInstance(true, new String[0]);
        mainActivity.pushFragments("0", eav, true, true, "eavFragment", "");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        DBAdapter db = new DBAdapter(getActivity());
        switch (item.getItemId()) {
            case R.id.miMuscleGroupQuit:
                getActivity().finish();
                return true;
            case R.id.miMuscleGroupsAddExercise:
                // On phones the selector is hidden while the add screen is shown; onResume makes
                // it visible again on tab 0.
                if (!ScreenUtils.isTablet(getActivity())) {
                    mainActivity.getMuscleSelector().setVisibility(View.GONE);
                }


                // When getVersionId returns 1, adding has no limit; any other version counts the
                // custom exercise rows first.
                if (MainActivity.getVersionId() == 1) {
                    addExercise();
                } else {
                    db.open();
                    Cursor exerciseDataFilter = db.getAllExerciseCustomRows();

                    // The limit is 10 rows: with 9 existing custom exercises adding goes ahead,
                    // and with 10 or more the dialog with code 6 is shown instead.
                    if (exerciseDataFilter.getCount() >= 10) {
                        mainActivity.showProDialog(6);
                    } else {
                        addExercise();
                    }

                    if (exerciseDataFilter != null) {
                        exerciseDataFilter.close();
                    }
                    db.close();
                }

                return true;


            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Binds the four rotate triggers, sets the font size and click handler for each muscle button,
     * and must be called once the buttons and keys are in their lists.
     */
    public void setUpUI() {
        frontMuscle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rotate();
            }
        });
        backMuscle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rotate();
            }
        });
        rotateFront.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rotate();
            }
        });
        rotateBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rotate();
            }
        });


        // Maps the style helper's density code to a font size: 0 gives 14, 1 gives 15, and any
        // other value gives 13.
        int fontSize;
        if (mStyleHelper.getScreenDensity() == 0) {
            fontSize = 14;
        } else if (mStyleHelper.getScreenDensity() == 1) {
            fontSize = 15;
        } else {
            fontSize = 13;
        }

        for (int i = 0; i < buttons.size(); i++) {
            Button b = buttons.get(i);
            mStyleHelper.setButtonStyle(b,fontSize,0);
            refreshButton(b);

            Logging.debug("TEST", "button  " + i);
            // Copied into a final local so the anonymous listener can capture it; each listener
            // keeps its own index.
            int finalI = i;
            buttons.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Clears the previous highlight by resetting every front button; back buttons
                    // are not reset here.
                    for (int j = 0; j < buttons.size(); j++) {
                        refreshButton(buttons.get(j));
                        buttons.get(j).setText(getResources().getString(getResources().getIdentifier(frontMuscleStrings.get(j), "string", getActivity().getPackageName())));
                    }
                    selectedMuscle = frontMuscleStrings.get(finalI);

                    // b is the button created in this loop pass, so the highlight goes on the
                    // button that was clicked.
                    b.getBackground().setColorFilter(mStyleHelper.getOrangeColor(), PorterDuff.Mode.MULTIPLY);
                    if (!ScreenUtils.isTablet(getActivity())) {
                        b.setText(getString(R.string.EXERCISES));
                    }
                    b.setTextColor(Color.WHITE);


                    frontId.clear();
                    backId.clear();


                    // Overlay ids for the selected muscle may fall on either side; only a side
                    // whose list isn't empty is redrawn.
                    helper.selectSide(selectedMuscle, selectedMuscle + "_pm", frontId, backId);
                    if (frontId.size() > 0) {
                        helper.mergeImagesFront(frontMuscle, frontId);
                    }

                    if (backId.size() > 0) {
                        helper.mergeImagesBack(backMuscle, backId);
                    }


                    // selectedMuscle was set from this same non-empty list entry above, so this
                    // test is true on every click: one tap opens the exercise list on both phones
                    // and tablets.
                    if (ScreenUtils.isTablet(getActivity())
                            || !selectedMuscle.equals("") && selectedMuscle.equals(frontMuscleStrings.get(finalI))) {
                        Exercises newFr = Exercises.newInstance(R.string.All_Exercises, selectedMuscle);
                        selectedMuscle = "";
                        if (!ScreenUtils.isTablet(getActivity())) {
                            mainActivity.getMuscleSelector().setVisibility(View.GONE);
                        }
                        Logging.debug("TEST", "Saving front with index " + finalI);
                        // Saves side and index, for example "f2" for the third front button
                        // (pectoralis major), which onCreateView uses on phones to restore the
                        // selection.
                        Preferences.putString("CURRENT_MUSCLE", "f" + finalI);
                        // The title passed with the pushed fragment is the muscle's display name,
                        // taken from the string resource whose name is the key.
                        mainActivity.pushFragments("0", newFr, true, true, "exercisesFragment", getString(getResources().getIdentifier(frontMuscleStrings.get(finalI), "string", getActivity().getPackageName())));
                        selectedMuscle = "";
                    }
                }
            });
        }
        // Mirrors the front loop for the seven back buttons, using backMuscleStrings and saving
        // with the "b" prefix.
        for (int i = 0; i < buttonsBack.size(); i++) {
            Button b = buttonsBack.get(i);
            mStyleHelper.setButtonStyle(b,fontSize,0);
            refreshButton(b);
            int finalI = i;
            buttonsBack.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    for (int j = 0; j < buttonsBack.size(); j++) {
                        refreshButton(buttonsBack.get(j));
                        buttonsBack.get(j).setText(getResources().getString(getResources().getIdentifier(backMuscleStrings.get(j), "string", getActivity().getPackageName())));
                    }
                    // Only back buttons are reset above, so a highlighted front button keeps its
                    // look until rotate() or a front click resets it.
                    selectedMuscle = backMuscleStrings.get(finalI);

                    b.getBackground().setColorFilter(mStyleHelper.getOrangeColor(), PorterDuff.Mode.MULTIPLY);
                    if (!ScreenUtils.isTablet(getActivity())) {
                        b.setText(getString(R.string.EXERCISES));
                    }
                    b.setTextColor(Color.WHITE);


                    frontId.clear();
                    backId.clear();


                    helper.selectSide(selectedMuscle, selectedMuscle + "_pm", frontId, backId);
                    if (frontId.size() > 0) {
                        helper.mergeImagesFront(frontMuscle, frontId);
                    }

                    if (backId.size() > 0) {
                        helper.mergeImagesBack(backMuscle, backId);
                    }


                    // Like the front handler, this is always true after selectedMuscle was just
                    // assigned, so the Exercises fragment is pushed on every back-button tap.
                    if (ScreenUtils.isTablet(getActivity())
                            || !selectedMuscle.equals("") && selectedMuscle.equals(backMuscleStrings.get(finalI))) {
                        Exercises newFr = Exercises.newInstance(R.string.All_Exercises, selectedMuscle);
                        selectedMuscle = "";
                        if (!ScreenUtils.isTablet(getActivity())) {
                            mainActivity.getMuscleSelector().setVisibility(View.GONE);
                        }
                        // Saving "b" plus the index makes onCreateView flip to the back side
                        // before it restores the highlight.
                        Preferences.putString("CURRENT_MUSCLE", "b" + finalI);
                        mainActivity.pushFragments("0", newFr, true, true, "exercisesFragment", getString(getResources().getIdentifier(backMuscleStrings.get(finalI), "string", getActivity().getPackageName())));
                    }
                }
            });
        }

    }
}

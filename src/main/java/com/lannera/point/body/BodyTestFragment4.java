/*
 * Runs one step of a bodyweight fitness test, chosen by the "number" argument: 0 is push-ups
 * counted by hand, and 1 (wall sit) and 2 (plank) are timed. onCreateView reads the argument and
 * picks which control is visible. It then calls setUpInterface to fill the texts and build a
 * looping two-frame animation, setUpOnClick to wire the continue button, and setupRadioListener to
 * switch between the animation and the description tabs. For timed steps the image starts the
 * shared WorkoutTimer, and the fragment registers as its delegate in onResume to receive ticks.
 * The text button stops the timer, shows the elapsed seconds and stores them in Preferences; for
 * push-ups, continue first opens a numeric dialog that stores the count.
 */
package com.lannera.point.body;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lannera.point.BodyTestActivity;
import com.lannera.point.R;
import com.lannera.point.WorkoutTimer;
import com.lannera.point.util.Preferences;
import com.lannera.point.util.SimpleOnTabSelectedListener;
import com.lannera.point.util.StyleHelper;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

/**
 * Implements WorkoutTimerDelegate so the running time reaches onWorkoutTimerUpdate once onResume
 * has registered this fragment with WorkoutTimer.setDelegate.
 */
public class BodyTestFragment4 extends Fragment implements WorkoutTimer.WorkoutTimerDelegate {
    private StyleHelper mStyleHelper;
    private TextView description;
    TextView header, text;
    private ImageView animation1;
    Button buttonContinue;
    private AnimationDrawable animation;
    private TabLayout tabs;
    private ScrollView descriptionContainer;
    /**
     * Step index read from the arguments; 0, 1 and 2 select push-ups, wall sit and plank, and any
     * other value leaves the header, description and animation frames unset.
     */
    private int selectedFragment = 0;
    /**
     * Set once a push-up count is saved or a timed result is shown; for step 0 it turns the
     * continue button from opening the dialog into moving on.
     */
    boolean valueEntered = false;
    private ImageView timerImage;
    Button timerText;
    /**
     * Elapsed seconds read from WorkoutTimer when the user taps stop; saved under BW_WALLSIT for
     * step 1 and BW_PLANK otherwise.
     */
    private int seconds;
    FrameLayout timerFrame;

    /**
     * Keeps the step index in the arguments bundle, so it is still there when the fragment is
     * recreated and onCreateView reads it back.
     */
    public static BodyTestFragment4 newInstance(int num) {
        BodyTestFragment4 content = new BodyTestFragment4();
        Bundle args = new Bundle();
        args.putInt("number", num);
        content.setArguments(args);

        return content;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.layout_body_fragment4, container, false);

        buttonContinue = v.findViewById(R.id.bBody4Continue);
        buttonContinue.setText(getString(R.string.Enter));
        descriptionContainer = v.findViewById(R.id.svExerciseDetailDescriptionContainer);
        this.header = v.findViewById(R.id.tvBody4Header);
        this.text = v.findViewById(R.id.tvBody4Text);
        header.setTextColor(Color.BLACK);
        text.setTextColor(Color.BLACK);
        mStyleHelper = new StyleHelper(getActivity());
        mStyleHelper.setTextViewStyle(header, 28, 3);
        mStyleHelper.setTextViewStyle(text, 21, 0);
        // Requires creation through newInstance; without arguments getArguments() returns null and
        // this line throws.
        selectedFragment = getArguments().getInt("number");
        this.description = v.findViewById(R.id.tvExerciseDetailDescription);
        this.tabs = v.findViewById(R.id.tabsExerciseDetails);
        this.tabs.setTabTextColors(mStyleHelper.getPrimaryTextColor(), mStyleHelper.getOrangeColor());
        this.animation1 = v.findViewById(R.id.ivExerciseDetailAnimation1);
        timerImage = v.findViewById(R.id.bImageTimer);
        timerText = v.findViewById(R.id.bTextTimer);

        timerFrame = v.findViewById(R.id.flWorkoutTimeTimerCombinedLayout);
        // Timed steps start with only the timer visible, so the user cannot move on before
        // stopping it; step 0 shows only the continue button, which opens the count dialog.
        if (selectedFragment !=0){
            timerFrame.setVisibility(View.VISIBLE);
            buttonContinue.setVisibility(View.GONE);
        } else {
            timerFrame.setVisibility(View.GONE);
            buttonContinue.setVisibility(View.VISIBLE);
        }
        // setUpInterface must run first, because it creates the AnimationDrawable that onResume
        // and the tab listener later start and stop.
        setUpInterface();
        setUpOnClick();
        setupRadioListener();
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        WorkoutTimer.setDelegate(this);
        // start() has no effect while the animation is already running, so it is stopped first to
        // restart the loop on every resume.
        animation.stop();
        animation.start();
    }

    @Override
    public void onDestroyView() {
        if (this.animation != null) {
            animation.stop();
            for (int i = 0; i > animation.getNumberOfFrames(); i++) {
                Drawable frame = animation.getFrame(i);
                if (frame instanceof BitmapDrawable) {
                    ((BitmapDrawable) frame).getBitmap().recycle();
                }
                frame.setCallback(null);
            }
            animation.setCallback(null);
        }
        animation1 = null;
        System.gc();

        // Stops the shared timer whenever the view is torn down, whether or not the user pressed
        // stop.
        WorkoutTimer.stop();
        super.onDestroyView();
    }

    private void setUpInterface() {
        timerImage.getBackground().setColorFilter(mStyleHelper.getGreyColor(), PorterDuff.Mode.MULTIPLY);
        timerText.getBackground().setColorFilter(mStyleHelper.getGreyColor(), PorterDuff.Mode.MULTIPLY);
        timerText.setTextColor(getResources().getColorStateList(R.color.selector_button_text));
        // Timed steps replace the layout's instruction text; steps 1 and 2 share the first line
        // and differ only in the second.
        if (selectedFragment == 1) {
            text.setText(getString(R.string.BWFitnessTestExerciseDescription2) + "\n" + getString(R.string.BWFitnessTestExerciseDescription3));
        } else if (selectedFragment == 2) {
            text.setText(getString(R.string.BWFitnessTestExerciseDescription2) + "\n" + getString(R.string.BWFitnessTestExerciseDescription4));
        }
        View.OnClickListener stopClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String ok = "";
                // The seconds are read before the timer is stopped, so the value shown and saved
                // is the one at the moment of the tap.
                seconds = WorkoutTimer.getCurrentSeconds();
                if (selectedFragment == 1) {
                    // Every "ld" in the resource becomes "s", so a %ld placeholder turns into %s,
                    // which accepts the boxed int; for example 45 seconds is formatted as "45".
                    ok = String.format(getString(R.string.BWFitnessTestExerciseDescription5).replaceAll("ld", "s"), seconds) + "\n" + getString(R.string.BWFitnessTestExerciseDescription6);
                } else {
                    ok = String.format(getString(R.string.BWFitnessTestExerciseDescription5).replaceAll("ld", "s"), seconds) + "\n" + getString(R.string.BWFitnessTestExerciseDescription7);
                }
                WorkoutTimer.stop();
                text.setText(ok);
                // Swaps the timer for the continue button, which for timed steps goes straight to
                // the next fragment.
                timerFrame.setVisibility(View.GONE);
                buttonContinue.setVisibility(View.VISIBLE);
                buttonContinue.setText(getString(R.string.Continue));
                valueEntered = true;
                if (selectedFragment == 1) {
                    Preferences.putInt("BW_WALLSIT", seconds);
                } else {
                    Preferences.putInt("BW_PLANK", seconds);
                }
            }
        };
        View.OnClickListener startClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides the start image and shows the text button, which then displays the running
                // time and acts as the stop control.
                timerImage.setVisibility(View.GONE);
                timerText.setVisibility(View.VISIBLE);
                WorkoutTimer.launch(0, getActivity(), 0);
            }
        };

        timerImage.setOnClickListener(startClickListener);
        timerText.setOnClickListener(stopClickListener);

        description.setTextColor(Color.BLACK);
        description.setMovementMethod(new ScrollingMovementMethod());
        mStyleHelper.setTextViewStyle(description, 17, 0);
        // Each step adds two frame resources; the wall sit lists the same image twice, so its
        // animation shows one still picture.
        ArrayList<Integer> images = new ArrayList<>();
        if (selectedFragment == 0) {
            images.add(R.drawable.image_push_ups);
            images.add(R.drawable.image2_push_ups);
            description.setText(getString(R.string.Push_UpsD));
            header.setText(getString(R.string.Push_UpsN));
        } else if (selectedFragment == 1) {
            images.add(R.drawable.image_wall_sit);
            images.add(R.drawable.image_wall_sit);
            description.setText(getString(R.string.wall_sitD));
            header.setText(getString(R.string.wall_sitN));
        } else if (selectedFragment == 2) {
            images.add(R.drawable.image_around_the_world_plank);
            images.add(R.drawable.image2_around_the_world_plank);
            description.setText(getString(R.string.ExerciseDescription198));
            header.setText(getString(R.string.ExerciseName198));
        }
        animation = new AnimationDrawable();

        // Each frame shows for 800 ms. If loading runs out of memory, the resource is decoded
        // again at a quarter of its width and height (a sixteenth of the pixels) at two bytes per
        // pixel in RGB_565. A missing resource adds no frame and sets a camera image, which the
        // setImageDrawable call below then replaces.
        for (int i = 0; i < images.size(); i++) {
            try {
                animation.addFrame(getResources().getDrawable(images.get(i)), 800);
            } catch (OutOfMemoryError e) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = false;
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                options.inDither = true;
                options.inScaled = true;
                options.inSampleSize = 4;
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), images.get(i), options);
                BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), bitmap);
                animation.addFrame(bitmapDrawable, 800);
            } catch (Resources.NotFoundException e) {
                animation1.setImageResource(R.drawable.image_camera);
            }
        }
        // Not one-shot, so the frames loop until stop() is called.
        animation.setOneShot(false);
        animation1.setImageDrawable(animation);
    }

    private void setUpOnClick() {
        buttonContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For step 0, the first press opens the count dialog, and only a press after a
                // valid count advances; other steps advance at once, since this button appears
                // only after the timer is stopped.
                if (selectedFragment == 0) {
                    if (valueEntered) {
                        ((BodyTestActivity) getActivity()).nextFragment();
                    } else {
                        showInputDialog("", 1);
                    }
                } else {
                    ((BodyTestActivity) getActivity()).nextFragment();
                }

            }
        });
    }

    /**
     * Builds the count dialog in code: a padded vertical layout holding one EditText, with Cancel
     * and Ok buttons.
     */
    private void showInputDialog(String hint, int flagNum) {
        final int pad10 = mStyleHelper.calculatePixels(10);
        final int pad50 = mStyleHelper.calculatePixels(50);

        LinearLayout dialogLayout = new LinearLayout(getActivity());
        dialogLayout.setPadding(pad50, pad10, pad50, pad10);
        dialogLayout.setOrientation(LinearLayout.VERTICAL);

        final EditText kp = new EditText(getActivity());
        kp.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        kp.setTextColor(mStyleHelper.getPrimaryTextColor());
        kp.setInputType(InputType.TYPE_CLASS_NUMBER);
        kp.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // With sign false and decimal true, the listener admits digits and a decimal point; a
        // value such as "12.5" then fails Integer.valueOf below.
        DigitsKeyListener keyListener = DigitsKeyListener.getInstance(false, true);
        kp.setKeyListener(keyListener);
        dialogLayout.addView(kp);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        AlertDialog alertDialog;

        alertDialog = builder.setView(dialogLayout)
            .setCancelable(true)
            .setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Hides the keyboard opened when the dialog was shown; the
                    // NullPointerException catch covers getActivity() returning null.
                    if (kp.hasFocus()) {
                        try {
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(kp.getWindowToken(), 0);
                        } catch (NullPointerException ignored) {
                        }
                    }
                }
            })
            .setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String value = kp.getText().toString();
                        int count;
                        try {
                            // Empty, non-numeric or out-of-range input returns before anything is
                            // saved, so valueEntered stays false and the next continue press
                            // reopens the dialog.
                            count = Integer.valueOf(value);
                        } catch (NumberFormatException e) {
                            return;
                        }
                        Preferences.putInt("BW_PUSHUPS", count);
                        // Each '@' in the resource is replaced by 's', so a %@ placeholder becomes
                        // %s and is filled with the text as typed; for example "012" is shown as
                        // typed while 12 is stored.
                        String ok = String.format(getString(R.string.BWFitnessTestExercise1Description2).replaceAll("@", "s"), value) + "\n" + getString(R.string.BWFitnessTestExerciseDescription6);
                        text.setText(ok);


                    valueEntered = true;
                    buttonContinue.setText(getString(R.string.Continue));
                    if (kp.hasFocus()) {
                        try {
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(kp.getWindowToken(), 0);
                        } catch (NullPointerException ignored) {
                        }
                    }
                }
            }).create();
        alertDialog.show();
        mStyleHelper.updateDialogUiTheme(alertDialog);
        // Focusing the field and calling SHOW_FORCED brings up the keyboard right after the dialog
        // opens; the dialog buttons hide it only while the field still has focus.
        kp.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    private void setupRadioListener() {
        // Tab 0 shows and starts the animation; tab 1 stops it and shows the scrolling
        // description. Any other position changes nothing.
        this.tabs.setOnTabSelectedListener(new SimpleOnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                switch (tab.getPosition()) {
                    case 0:
                        descriptionContainer.setVisibility(View.GONE);
                        animation1.setVisibility(View.VISIBLE);
                        animation.start();
                        break;
                    case 1:
                        animation1.setVisibility(View.GONE);
                        animation.stop();
                        descriptionContainer.setVisibility(View.VISIBLE);
                        break;
                }
            }
        });
    }

    @Override
    public void onWorkoutTimerUpdate(String onWorkoutTimerUpdate) {
        timerText.setText(onWorkoutTimerUpdate);
        // During the plank test, alert every 15 seconds
        if (selectedFragment == 2) {
            // Fires on seconds 15, 30, 45 and so on, skipping 0. For example, 30 plays the default
            // notification sound if there is one and vibrates for 600 ms, while 31 does nothing.
            if (WorkoutTimer.getCurrentSeconds() != 0 && WorkoutTimer.getCurrentSeconds() % 15 == 0) {
                Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Ringtone r = RingtoneManager.getRingtone(getActivity(), notification);
                if (r != null) {
                    r.play();
                }
                // Vibrate the mobile phone
                Vibrator v = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(600);
            }
        }
    }
    /**
     * Left empty; the result is shown by the stop button's listener rather than on the timer's
     * stop event.
     */
    @Override
    public void onWorkoutTimerStop() {

    }
}

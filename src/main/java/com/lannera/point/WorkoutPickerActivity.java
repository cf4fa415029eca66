/*
 * Shows two selectable cards and a continue button, and routes the user to a personal workout or,
 * through a second step on this same screen, to a bodyweight test or a bodyweight plan. Tapping a
 * card records the choice in selected, swaps the highlight overlays and text colours, and reveals
 * the continue button. The continue handler reads selected together with bodyMode. The first press
 * on the lower card flips bodyMode and relabels the cards in place, so the next press is judged by
 * the second branch. isSingleWorkout comes from the launch intent and picks the single-workout
 * variant of each destination, while hasSub and bodyTestPassed choose among the other routes from
 * stored preferences.
 */
package com.lannera.point;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.lannera.point.body.BodyGenTask;
import com.lannera.point.util.GeneratorMath;
import com.lannera.point.util.LocaleHelper;
import com.lannera.point.util.Logging;
import com.lannera.point.util.PersonalWorkoutActivity;
import com.lannera.point.util.Preferences;
import com.lannera.point.util.ScreenUtils;
import com.lannera.point.util.StyleHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class WorkoutPickerActivity extends Activity{

    private CardView personal;
    private CardView body;
    private View opacityLower;
    private View opacityLowerBlack;
    private View opacityUpperBlack;
    private View opacityUpper;

    private TextView personalUpper;
    private TextView personalLower;
    private TextView bodyUpper;
    private TextView bodyLower;

    private Button buttonContinue;

    private StyleHelper mStyleHelper;

    /**
     * Index of the highlighted card: -1 for none, 0 for the upper (personal) card, 1 for the lower
     * (body) card.
     */
    int selected = -1;

    /**
     * False on the first step. Once true, the upper card means a new test and the lower card means
     * the stored previous test, and the continue handler takes its second branch.
     */
    boolean bodyMode = false;

    boolean isSingleWorkout = false;

    /**
     * Launches with no extra, so onCreate reads isSingleWorkout as false.
     */
    public static void start(Activity c){
        Intent starter = new Intent(c, WorkoutPickerActivity.class);
        starter.setPackage(c.getPackageName());
        c.startActivity(starter);
    }

    public static void start(Activity c, boolean isSingleWorkout){
        Intent starter = new Intent(c, WorkoutPickerActivity.class);
        starter.putExtra("isSingleWorkout",isSingleWorkout);
        starter.setPackage(c.getPackageName());
        c.startActivity(starter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ScreenUtils.checkIfTabletAndSetOrientation(this);
        mStyleHelper = new StyleHelper(this);
        super.onCreate(savedInstanceState);
        LocaleHelper.onCreate(this, Locale.getDefault().getLanguage());
        setContentView(R.layout.layout_workout_picker);
        // A missing extra defaults to false.
        isSingleWorkout = getIntent().getBooleanExtra("isSingleWorkout",false);

        personal = findViewById(R.id.cvWorkoutPickerPersonal);
        body = findViewById(R.id.cvWorkoutPickerBody);
        buttonContinue = findViewById(R.id.bWorkoutPickerContinue);

        personalUpper = findViewById(R.id.tvWorkoutPickerPersonalUpper);
        personalLower = findViewById(R.id.tvWorkoutPickerPersonalLower);
        bodyUpper = findViewById(R.id.tvWorkoutPickerBodyUpper);
        bodyLower = findViewById(R.id.tvWorkoutPickerBodyLower);

        opacityUpper = findViewById(R.id.workoutPickerPersonalOpacity);
        opacityLower = findViewById(R.id.workoutPickerBodyOpacity);

        opacityUpperBlack = findViewById(R.id.workoutPickerPersonalOpacityBlack);
        opacityLowerBlack = findViewById(R.id.workoutPickerBodyOpacityBlack);

        setUpInterface();
        registerClickListeners();
    }

    private void setUpInterface() {
        // Stays hidden until a card is tapped, and each card listener makes it visible again.
        buttonContinue.setVisibility(View.GONE);
        mStyleHelper.setButtonStyle(buttonContinue, 17, 0);
        buttonContinue.setTextColor(Color.WHITE);
        mStyleHelper.setTextViewStyle(personalUpper, 22, Typeface.BOLD_ITALIC);
        mStyleHelper.setTextViewStyle(bodyUpper, 22, Typeface.BOLD_ITALIC);
        mStyleHelper.setTextViewStyle(personalLower, 16, 0);
        mStyleHelper.setTextViewStyle(bodyLower, 16, 0);
        // Both cards start with black text. Tapping a card turns its own text white.
        personalUpper.setTextColor(Color.BLACK);
        personalLower.setTextColor(Color.BLACK);
        bodyUpper.setTextColor(Color.BLACK);
        bodyLower.setTextColor(Color.BLACK);
    }

    private void registerClickListeners(){
        personal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Highlights the upper card. Its white overlay goes and its black overlay shows,
                // while the lower card gets its white overlay back. The body listener below does
                // the mirror image.
                opacityLower.setVisibility(View.VISIBLE);
                opacityUpper.setVisibility(View.GONE);

                opacityLowerBlack.setVisibility(View.GONE);
                opacityUpperBlack.setVisibility(View.VISIBLE);

                personalUpper.setTextColor(Color.WHITE);
                personalLower.setTextColor(Color.WHITE);

                bodyUpper.setTextColor(Color.BLACK);
                bodyLower.setTextColor(Color.BLACK);

                selected = 0;

                buttonContinue.setVisibility(View.VISIBLE);
            }
        });
        body.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                opacityLower.setVisibility(View.GONE);
                opacityUpper.setVisibility(View.VISIBLE);

                opacityLowerBlack.setVisibility(View.VISIBLE);
                opacityUpperBlack.setVisibility(View.GONE);

                personalUpper.setTextColor(Color.BLACK);
                personalLower.setTextColor(Color.BLACK);

                bodyUpper.setTextColor(Color.WHITE);
                bodyLower.setTextColor(Color.WHITE);

                selected = 1;

                buttonContinue.setVisibility(View.VISIBLE);
            }
        });
        buttonContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // First step. Selected 0 opens a personal workout and ends the picker, and
                // selected 1 turns this screen into the bodyweight step. With selected at -1
                // nothing happens.
                if(!bodyMode) {
                        if (selected == 0) {
                            // hasSub re-reads and re-parses the stored dates on each call, so this
                            // log and the check below evaluate it separately.
                            Logging.debug("TEST","has sub: " + hasSub());
                            // A single-workout launch takes priority over the subscription check.
                            // Otherwise a passing hasSub uses the two-argument start and a failing
                            // one uses the three-argument start.
                            if(isSingleWorkout){
                                PersonalWorkoutActivity.startSingle(WorkoutPickerActivity.this,true);
                            }else if (hasSub()) {
                                PersonalWorkoutActivity.start(WorkoutPickerActivity.this, true);
                            } else
                                PersonalWorkoutActivity.start(WorkoutPickerActivity.this, true, true);

                            finish();
                        } else if (selected == 1) {
                            // Clears the choice and hides continue, so the user must tap a card
                            // again under the new labels before going on.
                            bodyMode = true;
                            selected = -1;
                            buttonContinue.setVisibility(View.GONE);
                            personalUpper.setText(getString(R.string.bodyweightworkoutTestShortName));
                            personalLower.setText(getString(R.string.bodyweightworkoutTestShortDescription));
                            // Both white overlays are shown and both black ones hidden, so neither
                            // card looks selected.
                            opacityUpper.setVisibility(View.VISIBLE);
                            personalUpper.setTextColor(Color.BLACK);
                            personalLower.setTextColor(Color.BLACK);
                            opacityLower.setVisibility(View.VISIBLE);
                            opacityLowerBlack.setVisibility(View.GONE);
                            opacityUpperBlack.setVisibility(View.GONE);
                            bodyUpper.setTextColor(Color.BLACK);
                            bodyLower.setTextColor(Color.BLACK);

                            // With complete results, the lower card lists them as the previous
                            // test. bodyTestPassed has already ruled out the -1 defaults appearing
                            // here.
                            if(bodyTestPassed()){
                                bodyUpper.setText(getString(R.string.bodyweightworkoutOldTestShortName));
                                bodyLower.setText(
                                        getString(R.string.Push_UpsN) + ": " + Preferences.getInt("BW_PUSHUPS", -1) + " " + getString(R.string.Reps) + "\n" +
                                        getString(R.string.wall_sitN) + ": " + Preferences.getInt("BW_WALLSIT", -1) + " " + getString(R.string.SecondsShort2) + "\n" +
                                        getString(R.string.ExerciseName198) + ": " + Preferences.getInt("BW_PLANK", -1) + " " + getString(R.string.SecondsShort2));
                            }
                            else {
                                // Without a complete test only the new-test card stays tappable,
                                // so in the second step selected can only become 0.
                                body.setVisibility(View.GONE);
                            }
                        }
                    //selected body = make next screen
                    }else{


                    // Second step. With complete stored results, selected 1 reuses them and
                    // selected 0 retakes the test. Without them every press goes to the test.
                    if(bodyTestPassed()){
                        if(selected == 1){
                                // The single-workout flow only sets two preference flags and
                                // closes. No plan generation runs on this path.
                                if(isSingleWorkout){
                                    Preferences.putBoolean("BW_SINGLE_PURCHASE",true);
                                    Preferences.putBoolean("SINGLE_PURCHASE_OK",true);
                                    finish();
                                }else {
                                    // With an active subscription, upState is called before a new
                                    // generation date is created, and then BodyGenTask runs.
                                    // Otherwise the promo screen opens. Neither path calls finish
                                    // here.
                                    if (hasSub()) {
                                        Logging.debug("TEST", "Creating next generation date for free PW");
                                        GeneratorMath math = new GeneratorMath(WorkoutPickerActivity.this);
                                        math.upState();
                                        math.createNextGenDate("");

                                        new BodyGenTask(WorkoutPickerActivity.this, true, true).execute();
                                    } else
                                        NewPromoActivity.start(WorkoutPickerActivity.this, "WORKOUT", 2, 0);
                                }
                            //purchase old test
                        }else if(selected == 0){
                            if(isSingleWorkout){
                                BodyTestActivity.start(WorkoutPickerActivity.this,true);
                            }else {
                                BodyTestActivity.start(WorkoutPickerActivity.this);
                            }
                            finish();
                        }
                        //selected old test = finish and redo test
                    }else{
                        if(isSingleWorkout){
                            BodyTestActivity.start(WorkoutPickerActivity.this,true);
                        }else {
                            BodyTestActivity.start(WorkoutPickerActivity.this);
                        }
                        finish();
                        //no old test, navigate to new test
                    }
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logging.debug("TEST","WPA onAct result with code " + resultCode);
        // Only these three result codes are stored (the code itself under BW_PURCHASE_OK) and
        // close the picker. Any other result leaves it open.
        if (resultCode == 11111 || resultCode == 33333 || resultCode == 66666) {
            Preferences.putInt("BW_PURCHASE_OK",resultCode);
            Preferences.putBoolean("BW_SUB_PURCHASED",true);
            finish();
        }
    }

    /**
     * Returns true only when the next-plan date has passed according to GeneratorMath and, in
     * addition, either the generator state is nonzero or the stored subscription end (after
     * decodePassword) is at or after now. A ParseException from either parse gives false.
     */
    private boolean hasSub(){
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        GeneratorMath math = new GeneratorMath(this);
        try {
            Date d1 = format.parse(MainActivity.decodePassword(Preferences.getString("SUBSCRIPTION_VALID_UNTIL")));
            // Formatting and re-parsing now in UTC drops the milliseconds. For example,
            // 12:00:00.700 becomes 12:00:00, so a stored end of 12:00:00 compares equal and still
            // counts as valid.
            Date d2 = format.parse(format.format(new Date()));
            if((math.getState() != 0 || d1.compareTo(d2) >= 0) && math.isNextDatePast(Preferences.getString("NEXT_PW_DATE"))){
                return true;
            }
        } catch (ParseException e) { e.printStackTrace(); }

        return false;
    }

    /**
     * True only if the goal and all three results have been stored. -1 is the default returned for
     * an absent key.
     */
    private boolean bodyTestPassed(){
        return (Preferences.getInt("BW_GOAL",-1) != -1 &&
                Preferences.getInt("BW_PUSHUPS",-1) != -1 &&
                Preferences.getInt("BW_PLANK",-1) != -1 &&
                Preferences.getInt("BW_WALLSIT",-1) != -1 );
    }

}

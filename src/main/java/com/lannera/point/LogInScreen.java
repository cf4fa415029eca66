/*
 * Runs a login and registration screen as a small state machine. Four flags (showingLogin,
 * showingRegister, showingStep2Register, showingForgot) record which form is up, and all false
 * means the start screen with the four main buttons. Button handlers and onBackPressed move
 * between forms by swapping view visibility and starting staggered enter and exit animations,
 * while onStart brings back the main buttons only when no flag is set. Submitting the login form
 * checks the e-mail and password fields, shows a tooltip for the first one that is empty, and
 * otherwise runs LoginTask. LoginTask calls SyncHelper.login on a worker thread behind a progress
 * dialog that cannot be cancelled.
 */
package com.lannera.point;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cengalabs.flatui.FlatButton;
import com.cengalabs.flatui.FlatEditText;

import it.sephiroth.android.library.tooltip.TooltipManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * A support Fragment whose widgets and state flags live only as long as its view. Every handler
 * assumes onCreateView has already filled the fields.
 */
public class LogInScreen extends Fragment {
    /**
     * Filled by findViewById in onCreateView and null before it runs, so no handler or onStart may
     * run earlier.
     */
    private FlatButton facebook, register, login, skip, birthday;
    private TextView result, forgotPassword;
    private FlatEditText name, lastName, eMail, password, confirmPassword;
    /**
     * Set by the one-argument constructor, or taken from getActivity in onCreateView. The last
     * branch of onBackPressed casts it to Activity, so it must be one.
     */
    private Context ctx;
    /**
     * Opened from ctx once per onCreateView.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    private LinearLayout gender;
    /**
     * Each transition sets the flag of the form it opens and clears the one it leaves. The flags
     * are plain fields, so they survive onStop and onStart while the fragment instance lives.
     */
    private boolean showingLogin, showingRegister, showingStep2Register;
    private boolean showingForgot = false;

    /**
     * Keeps the caller's context. When the framework recreates the fragment it uses the
     * no-argument constructor instead, and ctx is filled later.
     */
    public LogInScreen(Context context) {
        ctx = context;
    }

    /**
     * Needed for framework re-instantiation. ctx stays null until onCreateView falls back to the
     * activity.
     */
    public LogInScreen() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.login_screen, container, false);
        // Must run before the preferences lookup below, which needs a non-null context.
        if (ctx == null) ctx = getActivity();
        prefs  = PreferenceManager.getDefaultSharedPreferences(ctx);
        editor = prefs.edit();

        facebook = (FlatButton) view.findViewById(R.id.bLogInFacebook);
        register = (FlatButton) view.findViewById(R.id.bLogInRegister);
        login = (FlatButton) view.findViewById(R.id.bLogInLogin);
        skip = (FlatButton) view.findViewById(R.id.bLogInSkip);
        birthday = (FlatButton) view.findViewById(R.id.bRegisterBirthday);
        result = (TextView) view.findViewById(R.id.tvLoginResult);
        forgotPassword = (TextView) view.findViewById(R.id.tvLoginForgotPassword);

        name = (FlatEditText) view.findViewById(R.id.etRegisterFirstName);
        lastName = (FlatEditText) view.findViewById(R.id.etRegisterLastName);
        eMail = (FlatEditText) view.findViewById(R.id.etRegisterLogin);
        password = (FlatEditText) view.findViewById(R.id.etRegisterPassword);
        confirmPassword = (FlatEditText) view.findViewById(R.id.etRegisterConfirmPassword);
        // Each registration field gets a light grey hint and black text, so hints stay distinct
        // from typed input.
        name.setHintTextColor(Color.parseColor("#d3d3d3"));
        name.setTextColor(Color.BLACK);
        lastName.setHintTextColor(Color.parseColor("#d3d3d3"));
        lastName.setTextColor(Color.BLACK);
        eMail.setHintTextColor(Color.parseColor("#d3d3d3"));
        eMail.setTextColor(Color.BLACK);
        password.setHintTextColor(Color.parseColor("#d3d3d3"));
        password.setTextColor(Color.BLACK);
        confirmPassword.setHintTextColor(Color.parseColor("#d3d3d3"));
        confirmPassword.setTextColor(Color.BLACK);

        // The gender row is only made visible in registration step 2.
        gender = (LinearLayout) view.findViewById(R.id.llRegisterGender);

        // Listeners are wired only after every field above is looked up, because each handler
        // reads those fields directly.
        registerClickCallback();
        setUpTextChangeListener();

        return view;
    }

    /**
     * Attaches a click handler to each button. The register, login, forgot and skip handlers read
     * and change the shared state flags, and the flags decide what the next tap does.
     */
    private void registerClickCallback() {
        facebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String s = MainActivity.encodePassword("123456");
                System.out.println(s);
                System.out.println(MainActivity.decodePassword(s));
            }
        });

        // Opens registration step 1. It hides register and login, reveals e-mail, password and
        // confirm-password with entries staggered at 300, 400 and 500 ms, and sets showingRegister
        // so the next skip tap advances to step 2.
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showingRegister = true;

                Animation fadeOutName = AnimationUtils.loadAnimation(getActivity(), R.anim.log_exit);
                Animation fadeOutEMail = AnimationUtils.loadAnimation(getActivity(), R.anim.log_exit);
                Animation fadeOutPassword = AnimationUtils.loadAnimation(getActivity(), R.anim.log_exit);
                Animation fadeOutLogin = AnimationUtils.loadAnimation(getActivity(), R.anim.log_exit);

                Animation timerEMail = AnimationUtils.loadAnimation(getActivity(), R.anim.log_timer_enter);
                Animation timerPassword = AnimationUtils.loadAnimation(getActivity(), R.anim.log_timer_enter);
                Animation timerConfirmPassword = AnimationUtils.loadAnimation(getActivity(), R.anim.log_timer_enter);

                // Timers
                timerEMail.setDuration(300);
                timerPassword.setDuration(400);
                timerConfirmPassword.setDuration(500);

                // Durations
                fadeOutName.setDuration(240);
                fadeOutEMail.setDuration(340);
                fadeOutPassword.setDuration(440);
                fadeOutLogin.setDuration(540);

                facebook.setText("[LOC] Register with Facebook");

                // Each outgoing view starts its exit animation and is then set GONE, and each
                // incoming view is made VISIBLE before its entry starts. The entries and exits
                // interleave down the layout.
                register.startAnimation(fadeOutName);
                register.setVisibility(View.GONE);

                eMail.setVisibility(View.VISIBLE);
                eMail.startAnimation(timerEMail);

                // Animation variables are named after their slot, not their view. Here
                // fadeOutEMail, at 340 ms, drives the login button.
                login.startAnimation(fadeOutEMail);
                login.setVisibility(View.GONE);

                password.setVisibility(View.VISIBLE);
                password.startAnimation(timerPassword);

                confirmPassword.setVisibility(View.VISIBLE);
                confirmPassword.startAnimation(timerConfirmPassword);

                // The relabelled skip button now means advance. The skip handler sees
                // showingRegister and moves to step 2 instead of leaving the screen.
                skip.setText("[LOC] Next >>");
            }
        });

        // Serves two roles. The first tap from the start screen switches to the login form, and
        // later taps in the login or forgot form validate the input and submit.
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // showingForgot is checked too because the forgot handler clears showingLogin.
                // Without it, tapping Reset password would rerun this view switch instead of
                // submitting.
                if(!showingLogin && !showingForgot) { // Change views
                    showingLogin = true;

                    Animation fadeOutName = AnimationUtils.loadAnimation(getActivity(), R.anim.log_exit);
                    Animation fadeOutEMail = AnimationUtils.loadAnimation(getActivity(), R.anim.log_exit);
                    Animation fadeOutPassword = AnimationUtils.loadAnimation(getActivity(), R.anim.log_exit);
                    Animation fadeOutLogin = AnimationUtils.loadAnimation(getActivity(), R.anim.log_exit);

                    Animation timerEMail = AnimationUtils.loadAnimation(getActivity(), R.anim.log_timer_enter);
                    Animation timerPassword = AnimationUtils.loadAnimation(getActivity(), R.anim.log_timer_enter);
                    Animation timerForgotPassword = AnimationUtils.loadAnimation(getActivity(), R.anim.log_timer_enter);

                    // Timers
                    timerEMail.setDuration(280);
                    timerPassword.setDuration(360);
                    timerForgotPassword.setDuration(440);

                    // Durations
                    fadeOutName.setDuration(240); // very top
                    fadeOutEMail.setDuration(320); // second element
                    fadeOutPassword.setDuration(400); // third element

                    facebook.startAnimation(fadeOutName);
                    facebook.setVisibility(View.GONE);

                    eMail.setVisibility(View.VISIBLE);
                    eMail.startAnimation(timerEMail);

                    register.startAnimation(fadeOutEMail);
                    register.setVisibility(View.GONE);

                    password.setVisibility(View.VISIBLE);
                    password.startAnimation(timerPassword);

                    skip.startAnimation(fadeOutPassword);
                    skip.setVisibility(View.GONE);

                    forgotPassword.setVisibility(View.VISIBLE);
                    forgotPassword.startAnimation(timerForgotPassword);
                }else {
                    // E-mail is checked first, so when both fields are empty only the e-mail
                    // tooltip appears. The password tooltip shows on a later tap once an e-mail is
                    // typed.
                    if (eMail.getText().toString().equals("")) {
                        TooltipManager.getInstance(getActivity()).create(0)
                                .anchor(eMail, TooltipManager.Gravity.BOTTOM)
                                .closePolicy(TooltipManager.ClosePolicy.TouchOutside, 300000)
                                .activateDelay(800)
                                .text("[LOC] Please enter your e-mail")
                                .maxWidth(500)
                                .show();
                    } else if (!showingForgot && password.getText().toString().equals("")) {
                        TooltipManager.getInstance(getActivity()).create(0)
                                .anchor(password, TooltipManager.Gravity.BOTTOM)
                                .closePolicy(TooltipManager.ClosePolicy.TouchOutside, 300000)
                                .activateDelay(800)
                                .text("[LOC] Please enter your password")
                                .maxWidth(500)
                                .show();
                    } else {
                        // A fresh task is built on every submit, since an AsyncTask instance can
                        // be executed only once. The modal, non-cancellable dialog it shows keeps
                        // the user from tapping again while it runs.
                        LoginTask mLoginTask = new LoginTask(getActivity());
                        mLoginTask.execute();
                    }
                }


            }
        });

        // Turns the login form into the reset form by hiding password and this link and
        // relabelling login. It clears showingLogin so LoginTask skips the login branch and so
        // back returns to the login form.
        forgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showingLogin = false;
                showingForgot = true;

                login.setText("[LOC] Reset password");
                password.setVisibility(View.GONE);
                forgotPassword.setVisibility(View.GONE);

            }
        });

        // Does one of three things depending on the flags: leave to MainActivity from the start
        // screen, advance from registration step 1 to step 2, or nothing while step 2 is showing.
        skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no registration form up, opens MainActivity with fixed extras. It finishes
                // the hosting activity so back does not return to this screen.
                if(!showingRegister && !showingStep2Register) {
                    Intent openFirstActivity = new Intent(getActivity(), MainActivity.class);
                    openFirstActivity.putExtra("versionId", 1);
                    openFirstActivity.putExtra("shopId", 0);
                    openFirstActivity.putExtra("passedPackage", "com.pro.fitness.point");
                    startActivity(openFirstActivity);
                    getActivity().finish();
                } else {
                    // Swaps the step 1 fields for name, last name, gender and birthday. Entries at
                    // 240, 320, 400 and 480 ms interleave with exits at 200, 280, 360 and 440 ms.
                    if(showingRegister) { // showing register and pressing just for going to the step 2
                        Animation fadeOutName = AnimationUtils.loadAnimation(getActivity(), R.anim.log_exit);
                        Animation fadeOutEMail = AnimationUtils.loadAnimation(getActivity(), R.anim.log_exit);
                        Animation fadeOutPassword = AnimationUtils.loadAnimation(getActivity(), R.anim.log_exit);
                        Animation fadeOutLogin = AnimationUtils.loadAnimation(getActivity(), R.anim.log_exit);

                        Animation timerLastName = AnimationUtils.loadAnimation(getActivity(), R.anim.log_timer_enter);
                        Animation timerGender = AnimationUtils.loadAnimation(getActivity(), R.anim.log_timer_enter);
                        Animation timerRegister = AnimationUtils.loadAnimation(getActivity(), R.anim.log_timer_enter);
                        Animation timerBirthday = AnimationUtils.loadAnimation(getActivity(), R.anim.log_timer_enter);

                        // Timers
                        timerLastName.setDuration(240);
                        timerGender.setDuration(320);
                        timerRegister.setDuration(400);
                        timerBirthday.setDuration(480);

                        // Durations
                        fadeOutName.setDuration(200); // very top
                        fadeOutEMail.setDuration(280); // second element
                        fadeOutPassword.setDuration(360); // third element
                        fadeOutLogin.setDuration(440);

                        facebook.setText("[LOC] Log in with Facebook");

                        facebook.startAnimation(fadeOutName);
                        facebook.setVisibility(View.GONE);

                        name.setVisibility(View.VISIBLE);
                        name.startAnimation(timerLastName);

                        eMail.startAnimation(fadeOutEMail);
                        eMail.setVisibility(View.GONE);

                        lastName.setVisibility(View.VISIBLE);
                        lastName.startAnimation(timerGender);

                        password.startAnimation(fadeOutPassword);
                        password.setVisibility(View.GONE);

                        gender.setVisibility(View.VISIBLE);
                        gender.startAnimation(timerRegister);

                        confirmPassword.startAnimation(fadeOutLogin);
                        confirmPassword.setVisibility(View.GONE);

                        birthday.setVisibility(View.VISIBLE);
                        birthday.startAnimation(timerBirthday);

                        setUpTextChangeListener();

                        // The flags are flipped after the views change, so step 2 is marked
                        // showing and the text watchers start updating the skip label.
                        showingRegister = false;
                        showingStep2Register = true;

                        // Starts step 2 on Skip because both name fields begin empty. The text
                        // watchers switch the label to Next once something is typed.
                        skip.setText("[LOC] Skip >>");
                    }
                }
            }
        });
    }

    /**
     * setupInterface runs before super.onStart each time the fragment starts, so the main buttons
     * replay their entry animation on every return to the start screen.
     */
    @Override
    public void onStart() {
        setupInterface();
        super.onStart();
    }

    /**
     * Reapplies the button text color selector and reveals facebook, register, login and skip
     * staggered at 300, 400, 500 and 600 ms. It does nothing while any form is open, so a form in
     * progress survives stop and start.
     */
    private void setupInterface() {
        // The four main buttons are shown again only when no other view is showing.
        if(!showingRegister && !showingLogin && !showingForgot && !showingStep2Register) {
            facebook.setTextColor(getResources().getColorStateList(R.color.selector_button_text));
            register.setTextColor(getResources().getColorStateList(R.color.selector_button_text));
            login.setTextColor(getResources().getColorStateList(R.color.selector_button_text));
            skip.setTextColor(getResources().getColorStateList(R.color.selector_button_text));
            // The birthday button gets the same color selector here, even though it stays hidden
            // until registration step 2.
            birthday.setTextColor(getResources().getColorStateList(R.color.selector_button_text));

            Animation timerEMail = AnimationUtils.loadAnimation(getActivity(), R.anim.log_timer_enter);
            Animation timerPassword = AnimationUtils.loadAnimation(getActivity(), R.anim.log_timer_enter);
            Animation timerConfirmPassword = AnimationUtils.loadAnimation(getActivity(), R.anim.log_timer_enter);
            Animation timerForgotPassword = AnimationUtils.loadAnimation(getActivity(), R.anim.log_timer_enter);

            timerEMail.setDuration(300);
            facebook.setVisibility(View.VISIBLE);
            facebook.startAnimation(timerEMail);

            timerPassword.setDuration(400);
            register.setVisibility(View.VISIBLE);
            register.startAnimation(timerPassword);

            timerConfirmPassword.setDuration(500);
            login.setVisibility(View.VISIBLE);
            login.startAnimation(timerConfirmPassword);

            timerForgotPassword.setDuration(600);
            skip.setVisibility(View.VISIBLE);
            skip.startAnimation(timerForgotPassword);
        }
    }

    /**
     * Inner class which will handle the login from the page itself
     */
    private class LoginTask extends AsyncTask {

        /**
         * Built in the constructor from the context passed in, which is the activity. It is shown
         * in onPreExecute and dismissed in onPostExecute, bracketing the background work.
         */
        private ProgressDialog dialog;

        public LoginTask(Context thisCtx) {
            dialog = new ProgressDialog(thisCtx);
        }

        /**
         * Runs on a worker thread and branches on the state flags captured at that moment. Only
         * the login branch acts, using the e-mail and password text typed into the fields.
         */
        @Override
        protected Object doInBackground(Object... strings) {
            // SyncHelper is created per run with the fragment's context.
            SyncHelper mSyncHelper = new SyncHelper(ctx);

            if(showingLogin) { // Log in tab
                int thisReturn = mSyncHelper.login(eMail.getText().toString(), password.getText().toString());
                // login returns 0 for success, which only prints a line, and 1 for rejected
                // credentials, which shows a tooltip. Any other value produces no feedback.
                if(thisReturn == 0) { // Logged in
                    System.out.println("Logged in");
                }else if(thisReturn == 1) { // Not logged in
                    // Tooltips touch views, so they have to be shown on the UI thread
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            TooltipManager.getInstance(getActivity()).create(0)
                                    .anchor(eMail, TooltipManager.Gravity.BOTTOM)
                                    .closePolicy(TooltipManager.ClosePolicy.TouchOutside, 300000)
                                    .activateDelay(800)
                                    .text("[LOC] E-mail or password incorrect")
                                    .maxWidth(500)
                                    .show();
                        }
                    });
                }
            }else if(showingForgot) { // Forgot tab
            }else if( showingRegister) { // Register tab, not the step 2 one
            }

            String accessToken = prefs.getString("ACCESS_TOKEN", "");

            List<NameValuePair> postData = new ArrayList<>();
            postData.add(new BasicNameValuePair("change_passwd[oldPassword]", "OLD_PASSWORD_PLACEHOLDER"));
            postData.add(new BasicNameValuePair("change_passwd[newPassword][first]", "123456"));
            postData.add(new BasicNameValuePair("change_passwd[newPassword][second]", "123456"));

            // Returns null, which onPostExecute passes on to the superclass without using it.
            return null;
        }

        @Override
        protected void onPreExecute() { // Shows the loading dialog, ensuring that the user can't touch the screen, or change properties while loading
            dialog.setMessage("Loading...");
            dialog.setCancelable(false);
            dialog.show();
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Object o) {
            // The isShowing guard avoids dismissing a dialog that is no longer on screen.
            if(dialog.isShowing()) // If it's showing the dialog, dismiss it
                dialog.dismiss();
            super.onPostExecute(o);
        }
    }

    /**
     * The four getters let code outside the fragment read which form is currently showing.
     */
    public boolean getIsShowingRegister() { return showingRegister; }

    public boolean getIsShowingRegisterStep2() { return showingStep2Register; }

    public boolean getIsShowingLogin() { return showingLogin; }

    public boolean getIsShowingForgot() { return showingForgot; }

    /**
     * A plain public method, not a Fragment override, so it only runs when something calls it. It
     * steps back one level, checking register, step 2, login and forgot in that order, and hands
     * the press to the activity only when no form is open.
     */
    public void onBackPressed() {
        // Undoes the register handler. It hides e-mail, password and confirm-password and restores
        // register and login, while facebook was never hidden in this mode.
        if(showingRegister) { // Showing the register screen, so change back
            showingRegister = false;

            Animation fadeOutName = AnimationUtils.loadAnimation(getActivity(), R.anim.log_enter);
            Animation fadeOutEMail = AnimationUtils.loadAnimation(getActivity(), R.anim.log_enter);
            Animation fadeOutPassword = AnimationUtils.loadAnimation(getActivity(), R.anim.log_enter);
            Animation fadeOutLogin = AnimationUtils.loadAnimation(getActivity(), R.anim.log_enter);

            Animation timerFB = AnimationUtils.loadAnimation(getActivity(), R.anim.log_timer_exit);
            Animation timerEMail = AnimationUtils.loadAnimation(getActivity(), R.anim.log_timer_exit);
            Animation timerColLogin = AnimationUtils.loadAnimation(getActivity(), R.anim.log_timer_exit);
            Animation timerPassword = AnimationUtils.loadAnimation(getActivity(), R.anim.log_timer_exit);
            Animation timerRegister = AnimationUtils.loadAnimation(getActivity(), R.anim.log_timer_exit);
            Animation timerColPass = AnimationUtils.loadAnimation(getActivity(), R.anim.log_timer_exit);

            // Timers
            timerFB.setDuration(240);
            timerEMail.setDuration(340);
            timerColLogin.setDuration(440);
            timerPassword.setDuration(520);
            timerRegister.setDuration(540);
            timerColPass.setDuration(560);

            // Durations
            fadeOutName.setDuration(300);
            fadeOutEMail.setDuration(400);
            fadeOutPassword.setDuration(500);
            fadeOutLogin.setDuration(600);

            // Restores the facebook label that the register handler changed.
            facebook.setText("[LOC] Log in with Facebook");

            eMail.startAnimation(timerFB);
            eMail.setVisibility(View.GONE);

            register.setVisibility(View.VISIBLE);
            register.startAnimation(fadeOutName);

            password.startAnimation(timerEMail);
            password.setVisibility(View.GONE);

            login.setVisibility(View.VISIBLE);
            login.startAnimation(fadeOutEMail);

            confirmPassword.setAnimation(timerColLogin);
            confirmPassword.setVisibility(View.GONE);

            // Resets skip from Next back to its start-screen label.
            skip.setText("[LOC] Skip for now");
        } else if(showingStep2Register) { // Showing register second step, change back to the start screen
            showingStep2Register = false;

            Animation fadeOutName = AnimationUtils.loadAnimation(getActivity(), R.anim.log_enter);
            Animation fadeOutEMail = AnimationUtils.loadAnimation(getActivity(), R.anim.log_enter);
            Animation fadeOutPassword = AnimationUtils.loadAnimation(getActivity(), R.anim.log_enter);
            Animation fadeOutLogin = AnimationUtils.loadAnimation(getActivity(), R.anim.log_enter);

            Animation timerFB = AnimationUtils.loadAnimation(getActivity(), R.anim.log_timer_exit);
            Animation timerEMail = AnimationUtils.loadAnimation(getActivity(), R.anim.log_timer_exit);
            Animation timerColLogin = AnimationUtils.loadAnimation(getActivity(), R.anim.log_timer_exit);
            Animation timerPassword = AnimationUtils.loadAnimation(getActivity(), R.anim.log_timer_exit);
            Animation timerRegister = AnimationUtils.loadAnimation(getActivity(), R.anim.log_timer_exit);
            Animation timerColPass = AnimationUtils.loadAnimation(getActivity(), R.anim.log_timer_exit);

            // Timers
            timerFB.setDuration(240);
            timerEMail.setDuration(300);
            timerColLogin.setDuration(380);
            timerPassword.setDuration(520);
            timerRegister.setDuration(460);
            timerColPass.setDuration(560);

            // Durations
            fadeOutName.setDuration(280);
            fadeOutEMail.setDuration(340);
            fadeOutPassword.setDuration(420);
            fadeOutLogin.setDuration(500);

            name.startAnimation(timerFB);
            name.setVisibility(View.GONE);

            facebook.setVisibility(View.VISIBLE);
            facebook.startAnimation(fadeOutName);

            lastName.startAnimation(timerEMail);
            lastName.setVisibility(View.GONE);

            register.setVisibility(View.VISIBLE);
            register.startAnimation(fadeOutEMail);

            gender.setAnimation(timerColLogin);
            gender.setVisibility(View.GONE);

            login.setAnimation(fadeOutPassword);
            login.setVisibility(View.VISIBLE);

            birthday.setAnimation(timerPassword);
            birthday.setVisibility(View.GONE);

            skip.setText("[LOC] Skip for now");
        } else if(showingLogin) { // Showing the login screen, change back
            showingLogin = false;

            TooltipManager.removeInstance(getActivity());

            Animation fadeOutName = AnimationUtils.loadAnimation(getActivity(), R.anim.log_enter);
            Animation fadeOutEMail = AnimationUtils.loadAnimation(getActivity(), R.anim.log_enter);
            Animation fadeOutPassword = AnimationUtils.loadAnimation(getActivity(), R.anim.log_enter);
            Animation fadeOutLogin = AnimationUtils.loadAnimation(getActivity(), R.anim.log_enter);

            Animation timerFB = AnimationUtils.loadAnimation(getActivity(), R.anim.log_timer_exit);
            Animation timerEMail = AnimationUtils.loadAnimation(getActivity(), R.anim.log_timer_exit);
            Animation timerColLogin = AnimationUtils.loadAnimation(getActivity(), R.anim.log_timer_exit);
            Animation timerPassword = AnimationUtils.loadAnimation(getActivity(), R.anim.log_timer_exit);
            Animation timerRegister = AnimationUtils.loadAnimation(getActivity(), R.anim.log_timer_exit);
            Animation timerColPass = AnimationUtils.loadAnimation(getActivity(), R.anim.log_timer_exit);

            // Timers
            timerFB.setDuration(240);
            timerEMail.setDuration(320);
            timerColLogin.setDuration(400);

            // Durations
            fadeOutName.setDuration(280);
            fadeOutEMail.setDuration(360);
            fadeOutPassword.setDuration(440);

            // Login itself is not made visible here because the login handler never hid it. Only
            // facebook, register and skip come back.
            eMail.startAnimation(timerFB);
            eMail.setVisibility(View.GONE);

            facebook.setVisibility(View.VISIBLE);
            facebook.startAnimation(fadeOutName);

            password.startAnimation(timerEMail);
            password.setVisibility(View.GONE);

            register.setVisibility(View.VISIBLE);
            register.startAnimation(fadeOutEMail);

            forgotPassword.setAnimation(timerColLogin);
            forgotPassword.setVisibility(View.GONE);

            skip.setAnimation(fadeOutPassword);
            skip.setVisibility(View.VISIBLE);

            skip.setText("[LOC] Skip for now");
        } else if(showingForgot) { // Showing the forgot screen, change back
            showingForgot = false;
            showingLogin = true;

            login.setText("[LOC] Login");
            password.setVisibility(View.VISIBLE);
            forgotPassword.setVisibility(View.VISIBLE);
        } else { // Showing the non-logged in screen page
            ((Activity) ctx).onBackPressed();
        }
    }

    /**
     * Adds watchers to the first and last name fields. While step 2 is showing, each edit relabels
     * skip from the length of the field just edited.
     */
    private void setUpTextChangeListener() {
        name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                // Only the edited field is checked. For example, typing into name while last name
                // is empty gives Next, and then clearing last name gives Skip even though name
                // still has text.
                if(showingStep2Register) {
                    if(charSequence.length() == 0) {
                        skip.setText("[LOC] Skip >>");
                    }else {
                        skip.setText("[LOC] Next >>");
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // Same rule for last name: empty after the edit gives Skip, anything else gives Next, and
        // only while step 2 is showing.
        lastName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                if(showingStep2Register) {
                    if(charSequence.length() == 0) {
                        skip.setText("[LOC] Skip >>");
                    }else {
                        skip.setText("[LOC] Next >>");
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }
}

/*
 * Runs a sign-in screen that switches between a login panel, a two-step registration, and an
 * email-entry panel, and hands each submission to a background task that is given this fragment.
 * Validation lives in the custom views. This class clears input errors, hides the keyboard, writes
 * flags to shared preferences, logs analytics events and starts the matching task. Both Facebook
 * buttons share one callback manager. A successful Facebook login fetches the Graph profile,
 * stores it in preferences keyed by the user id, and exchanges the token for API tokens in
 * FacebookLoginTask. The state field records the visible panel for onBackPressed, and
 * goToMainActivity closes the flow according to the from argument.
 */
package com.lannera.point.loginscreen;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.lannera.point.MainActivity;
import com.lannera.point.R;
import com.lannera.point.SyncHelper;
import com.lannera.point.loginscreen.model.BirthdayModel;
import com.lannera.point.loginscreen.model.CompleteRegistrationModel;
import com.lannera.point.loginscreen.task.CompleteRegisterTask;
import com.lannera.point.loginscreen.task.EmailTask;
import com.lannera.point.loginscreen.task.ForgotPasswordTask;
import com.lannera.point.loginscreen.task.LoginTask;
import com.lannera.point.loginscreen.task.RegisterTask;
import com.lannera.point.loginscreen.task.SkipTask;
import com.lannera.point.util.KeyboardUtils;
import com.lannera.point.util.Logging;
import com.lannera.point.util.Preferences;
import com.lannera.point.util.SimpleFacebookCallback;
import com.lannera.point.util.TextInputUtils;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginScreenFragment extends Fragment {
    /**
     * Panel views, looked up in onViewCreated. They are null before that, and so are the getters
     * at the end of the class.
     */
    private EnterEmailView emailLayout;
    private RegisterLayoutView registerLayout;
    private RegisterStepTwoView registerSecondLayout;
    private LoginLayoutView loginLayout;
    /**
     * Set only by the birthday dialog. If the user never picks a date it stays null and is passed
     * into CompleteRegistrationModel as null.
     */
    @Nullable
    private BirthdayModel birthdayModel;
    /**
     * Copied from the "from" argument in onViewCreated and compared against SPLASH, LOGIN and
     * REFRESH to decide panel visibility, skip bookkeeping and where goToMainActivity goes.
     */
    public int from;
    private boolean onSuccessCalled;
    /**
     * Updated by showLoginForm, showEmailForm, showRegistrationForm and
     * showRegistrationSecondScreen; read only by onBackPressed.
     */
    public STATE state = STATE.LOGIN;

    /**
     * Preference keys for the prefilled credentials. After a Facebook login USER_LOGIN holds the
     * Facebook user id instead of an email.
     */
    public static final String USER_LOGIN = "USER_LOGIN";
    public static final String USER_PASSWORD = "USER_PASSWORD";
    /**
     * Keys used both for fragment arguments and for the extras passed to MainActivity.
     */
    public static final String VERSION_ID = "versionId";
    public static final String SHOP_ID = "shopId";
    /**
     * App-level login flag. While it is false, onCreate and onStop log out of Facebook.
     */
    public static final String LOGGED_IN = "LOGGED_IN";
    /**
     * Allowed values of the "from" argument.
     */
    public static final int SPLASH = 0;
    public static final int LOGIN = 1;
    public static final int REFRESH = 2;
    private ViewGroup rootContainer;


    /**
     * Default shared preferences. The editor is created once in onViewCreated and reused by
     * processLogin, processEmail and skipForNow, each of which commits synchronously.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;


    /**
     * Created in onActivityCreated; onActivityResult forwards Facebook login results to it.
     */
    private CallbackManager callbackManager;
    private LoginButton facebook;
    private LoginButton facebookRegister;

    /**
     * Builds the argument bundle. The literal "from" key must match the one onViewCreated reads,
     * and every later getArguments() call assumes the fragment was created here.
     */
    public static LoginScreenFragment newInstance(int verID, int shopID, int from) {
        Bundle bundle = new Bundle();
        bundle.putInt(LoginScreenFragment.VERSION_ID, verID);
        bundle.putInt(LoginScreenFragment.SHOP_ID, shopID);
        bundle.putInt("from", from);
        LoginScreenFragment fragment = new LoginScreenFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The SDK is initialized before LoginManager is used on the next lines.
        if (!FacebookSdk.isInitialized()) FacebookSdk.sdkInitialize(getActivity().getApplicationContext());
        // When the app-level flag is not set, any leftover Facebook session is dropped, so a
        // Facebook login starts from a fresh session.
        Boolean logged = Preferences.getBoolean(LOGGED_IN, false);
        if(!logged){
            Logging.debug("FACEBOOK", "Tokens probably expired on startup, logging out of fb");
            LoginManager.getInstance().logOut();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login_screen, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Read here rather than in onCreate. A missing argument bundle would throw at this point.
        from = getArguments().getInt("from");
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        editor = prefs.edit();

        facebook = (LoginButton) view.findViewById(R.id.bLogInFacebook);
        facebookRegister = (LoginButton) view.findViewById(R.id.bLogInFacebookRegister);
        rootContainer = (ViewGroup) view.findViewById(R.id.root_container);
        loginLayout = (LoginLayoutView) view.findViewById(R.id.login_layout);
        emailLayout = (EnterEmailView) view.findViewById(R.id.email_layout);
        registerLayout = (RegisterLayoutView) view.findViewById(R.id.register_layout);
        registerSecondLayout = (RegisterStepTwoView) view.findViewById(R.id.register_second_screen_layout);

        // A refresh login never shows the register panel.
        if (from == REFRESH) {
            registerLayout.setVisibility(View.GONE);
        }

        // The register panel's control opens the registration form, while the login panel's
        // onShowRegistrationClicked control brings the login form back.
        registerLayout.onShowRegistrationScreenClicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRegistrationForm();
            }
        });

        loginLayout.onShowRegistrationClicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoginForm();
            }
        });

        loginLayout.onForgotPasswordClicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showForgotPasswordDialog();
            }
        });
        loginLayout.onLoginClicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                processLogin();
            }
        });
        emailLayout.onLoginClicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                processEmail();
            }
        });
        registerLayout.onRegisterClicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                processRegistration();
            }
        });
        registerSecondLayout.onBirthdayClicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectBirthday();
            }
        });
        registerSecondLayout.onCompleteRegistrationClicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                completeRegister();
            }
        });
        loginLayout.onSkipClicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                skipForNow();
            }
        });
        // Both buttons pass this fragment to logInWithReadPermissions, so the result comes back
        // through this fragment's onActivityResult. Each asks only for public_profile and email.
        facebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginManager.getInstance().logInWithReadPermissions(LoginScreenFragment.this, Arrays.asList("public_profile", "email"));

            }
        });
        facebookRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginManager.getInstance().logInWithReadPermissions(LoginScreenFragment.this, Arrays.asList("public_profile", "email"));

            }
        });
        // The login fields are cleared here, but onActivityCreated runs after onViewCreated, so
        // populateLogin refills the stored credentials afterwards.
        showLoginForm();
    }

    @Override
    public void onStop() {
        // If Facebook login succeeded but the token exchange never set LOGGED_IN, the Facebook
        // session is dropped when the screen stops.
        if(!Preferences.getBoolean(LOGGED_IN)){
            LoginManager.getInstance().logOut();
        }
        super.onStop();
    }

    /**
     * Hides the keyboard first so it does not cover the dialog. The chosen date is kept for
     * completeRegister and shown on the button.
     */
    private void selectBirthday() {
        KeyboardUtils.hideKeyboard(getActivity());
        BirthdayDialog.create(getActivity(), new BirthdayDialog.OnDateSelectedListener() {
            @Override
            public void onDateSelected(BirthdayModel birthdayModel) {
                LoginScreenFragment.this.birthdayModel = birthdayModel;
                registerSecondLayout.updateBirthdayButtonText(birthdayModel.getFormattedBirthday());
            }
        }).show();
    }

    /**
     * The dialog supplies the email as the task parameter. The task also receives the fragment,
     * the activity and both ids.
     */
    public void showForgotPasswordDialog() {
        new ForgotPasswordDialog(getActivity()).setListener(new ForgotPasswordDialog.OnEmailEnteredListener() {
            @Override
            public void onEmailEntered(String email) {
                new ForgotPasswordTask(LoginScreenFragment.this,
                        getActivity(), getArguments().getInt(VERSION_ID), getArguments().getInt(SHOP_ID)).execute(email);
            }
        }).show();
    }

    /**
     * Resets state to LOGIN, so a later back press is passed on to the host.
     */
    private void showLoginForm() {
        state = STATE.LOGIN;
        loginLayout.clearFields();
        loginLayout.showAnimated();
        registerLayout.hideAnimated();
    }

    /**
     * Reached when Facebook gave no email, or the server asked for one. The register panel is
     * hidden at once, and the login panel slides left by its own width and is set to GONE when the
     * animation ends. In state EMAIL a back press is consumed without changing panels.
     */
    private void showEmailForm() {
        registerLayout.setVisibility(View.GONE);
        state = STATE.EMAIL;
        emailLayout.clearFields();
        ViewCompat.animate(loginLayout).translationX(-loginLayout.getWidth()).withEndAction(new Runnable() {
            @Override
            public void run() {
                loginLayout.setVisibility(View.GONE);
            }
        }).start();
        emailLayout.showAnimated();
    }

    private void showRegistrationForm() {
        state = STATE.REGISTER_FIRST_STEP;
        registerLayout.clearFields();
        loginLayout.hideAnimated();
        registerLayout.showAnimated();
    }

    /**
     * Turns on skip mode. While isSkipCompleteRegistration is true, completeRegister goes straight
     * to goToMainActivity without validating or running CompleteRegisterTask. The login panel is
     * slid off-screen as well but not set to GONE.
     */
    public void showRegistrationSecondScreen() {
        registerSecondLayout.setSkipCompleteRegistration(true);
        state = STATE.REGISTER_SECOND_STEP;
        ViewCompat.animate(registerLayout).translationX(-registerLayout.getWidth()).withEndAction(new Runnable() {
            @Override
            public void run() {
                registerLayout.setVisibility(View.GONE);
            }
        }).start();
        ViewCompat.animate(loginLayout).translationX(-loginLayout.getWidth()).start();

        registerSecondLayout.showAnimated();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Preferences.putBoolean(LOGGED_IN, false);
        populateLogin();
        // The callback manager must exist before any result arrives in onActivityResult. Both
        // buttons route success to the same method.
        callbackManager = CallbackManager.Factory.create();
        facebook.setFragment(this);
        facebook.registerCallback(callbackManager, new SimpleFacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                processFacebookRegistration(loginResult);
            }
        });
        facebookRegister.setFragment(this);
        facebookRegister.registerCallback(callbackManager, new SimpleFacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                processFacebookRegistration(loginResult);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * step is used only in the log line. From SPLASH, MainActivity is started with both ids and a
     * fixed package extra, then the host activity finishes. Otherwise the host only finishes,
     * returning to whoever launched it. An exception there, such as a NullPointerException when
     * getActivity() is null after detaching, is swallowed.
     */
    public void goToMainActivity(String step) {
        Logging.debug("GOTOMAIN", "Calling go to main from " + step);
        if(from == SPLASH){
            Bundle args = getArguments();
            Intent intent = new Intent(getActivity(), MainActivity.class);
            intent.putExtra(VERSION_ID, args.getInt(VERSION_ID));
            intent.putExtra(SHOP_ID, args.getInt(SHOP_ID));
            intent.putExtra("passedPackage", "com.std.fitness.point");

            startActivity(intent);
            getActivity().finish();
        } else {
            try {
                getActivity().finish();
            } catch (Exception e){}
        }
    }

    /**
     * One value per panel that can be in front.
     */
    public enum STATE {
        LOGIN, REGISTER_FIRST_STEP, REGISTER_SECOND_STEP, EMAIL
    }

    /**
     * On REFRESH, skip flags are committed. Otherwise LOGIN_COUNT is incremented, for example 0 to
     * 1 on the first skip. The commit finishes before SkipTask starts. The local editor shadows
     * the field.
     */
    private void skipForNow() {
        Bundle args = getArguments();
        Logging.debug("skipForNow", String.format("versionId %s, shopId %s, passedPackage %s",
                args.getInt(VERSION_ID), args.getInt(SHOP_ID), "com.std.fitness.point"));
        if(from == REFRESH){
            editor.putBoolean("REFRESH_SKIPPED", true);
            editor.putBoolean("REFRESH_STARTED", false);
            editor.putBoolean("FROM_GRAPH", true);
            editor.commit();
        } else {
            SharedPreferences.Editor editor = prefs.edit();
            int loginCount = prefs.getInt("LOGIN_COUNT", 0);
            loginCount++;
            editor.putInt("LOGIN_COUNT", loginCount);
            editor.commit();
        }
        new SkipTask(this).execute();
    }

    /**
     * Skipped after a Facebook login, because USER_LOGIN then holds the Facebook user id, which
     * must not be prefilled as an email.
     */
    private void populateLogin() {
        if(!Preferences.getBoolean("LOGGED_IN_WITH_FACEBOOK", false)){
            loginLayout.setEmail(Preferences.getString(USER_LOGIN));
            loginLayout.setPassword(Preferences.getString(USER_PASSWORD));
        }
    }

    /**
     * The entered email is committed under FACEBOOK_EMAIL, together with the refresh flags, before
     * the task starts, so the task can read it from preferences.
     */
    public void processEmail() {
        if (!emailLayout.validateMailOnly()) {
            return;
        }
        Logging.debug("EMAIL", "Start executing");
        KeyboardUtils.hideKeyboard(getActivity());
        editor.putString("FACEBOOK_EMAIL", emailLayout.getEmail()).
                putBoolean("REFRESH_STARTED", false)
                .putBoolean("FROM_GRAPH", true).commit();
        EmailTask task = new EmailTask(this, getArguments().getInt(VERSION_ID),
                getArguments().getInt(SHOP_ID), getActivity());
        task.execute(loginLayout.getEmail(), loginLayout.getPassword());
    }

    /**
     * Clears the email field's error and commits REFRESH_STARTED false and FROM_GRAPH true before
     * the task runs. The analytics event uses method "login".
     */
    private void processLogin() {
        if (!loginLayout.validateFields()) {
            return;
        }
        TextInputUtils.updateTextInputLayoutState(loginLayout.getLoginEmailTextInputLayout(), "", true);
        KeyboardUtils.hideKeyboard(getActivity());
        editor.putBoolean("REFRESH_STARTED", false)
                .putBoolean("FROM_GRAPH", true).commit();
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.METHOD, "login");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LOGIN, params);
        LoginTask task = new LoginTask(this, getArguments().getInt(VERSION_ID),
                getArguments().getInt(SHOP_ID), false);
        task.execute(loginLayout.getEmail(), loginLayout.getPassword());
    }

    /**
     * Clears errors on both fields and logs a sign_up event. The task receives email, password and
     * confirmation in that order.
     */
    private void processRegistration() {
        if (!registerLayout.validateFields()) {
            return;
        }
        TextInputUtils.updateTextInputLayoutState(registerLayout.getRegisterEmailTextInputLayout(), "", true);
        TextInputUtils.updateTextInputLayoutState(registerLayout.getRegisterPasswordTextInputLayout(), "", true);
        KeyboardUtils.hideKeyboard(getActivity());
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.METHOD, "sign_up");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SIGN_UP, params);
        new RegisterTask(this, getArguments().getInt(VERSION_ID),
                getArguments().getInt(SHOP_ID)).execute(registerLayout.getEmail(),
                registerLayout.getPassword(), registerLayout.getPasswordConfirmation());
    }

    /**
     * The skip flag from showRegistrationSecondScreen is checked before validation, so skip mode
     * never validates the second step.
     */
    private void completeRegister() {
        if (registerSecondLayout.isSkipCompleteRegistration()) {
            goToMainActivity("Complete Register");
            return;
        }
        if (!registerSecondLayout.validateFields()) {
            return;
        }
        TextInputUtils.updateTextInputLayoutState(registerSecondLayout.getRegisterFirstNameTextInputLayout(), "", true);
        TextInputUtils.updateTextInputLayoutState(registerSecondLayout.getRegisterLastNameTextInputLayout(), "", true);
        // Gender is read from the view's gender field, and birthdayModel may still be null here.
        new CompleteRegisterTask(this, getArguments().getInt(VERSION_ID),
                getArguments().getInt(SHOP_ID)).execute(new CompleteRegistrationModel.Builder().firstName(registerSecondLayout.getFirstName()).lastName(registerSecondLayout.getLastName()).birthdayModel(birthdayModel).gender(registerSecondLayout.getGender().gender).build());
    }

    /**
     * Public success callback that ends the flow the same way as skipping the second step.
     */
    public void completeRegistrationSuccess() {
        goToMainActivity("completeRegister");
    }

    /**
     * Returns false only in LOGIN, letting the host handle back. REGISTER_FIRST_STEP returns to
     * login. The second registration step and the email panel consume back without changing
     * panels.
     */
    public boolean onBackPressed() {
        Logging.debug("TEST", "CAlling onBAckPressed from LoginFragment with state: " + state);
        switch (state) {
            case LOGIN:
                return false;
            case REGISTER_FIRST_STEP:
                showLoginForm();
                break;
            case REGISTER_SECOND_STEP:
                break;
            case EMAIL:
                break;
        }
        return true;
    }

    /**
     * Checks only for a current Facebook SDK token. It does not look at the app-level LOGGED_IN
     * flag.
     */
    public boolean isLoggedIn() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        return accessToken != null;
    }

    /**
     * Stores the Facebook token, user id and the Facebook-login flag before the Graph call.
     * Single-element arrays let the anonymous callback write email and birthday.
     */
    private void processFacebookRegistration(LoginResult loginResult) {
        Logging.debug("FP_SYNC_FACEBOOK", "Processing successful facebook call");
        Preferences.putString("FACEBOOK_ACCESS_TOKEN", loginResult.getAccessToken().getToken());
        Preferences.putString(USER_LOGIN, loginResult.getAccessToken().getUserId());
        Preferences.putBoolean("LOGGED_IN_WITH_FACEBOOK", true);
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.METHOD, "login");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LOGIN, params);
        final String[] email = {null};
        final String[] birthday = {null};
        GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {
                Logging.debug("LoginScreen", response.toString());
                Logging.debug("GRAPH DATA", String.valueOf(object));
                // On a Graph error only a snackbar is shown, and the user stays on the current
                // panel.
                if (response.getError() != null) {
                    Snackbar.make(getActivity().findViewById(android.R.id.content),
                            getString(R.string.toaster_something_wrong),
                            Snackbar.LENGTH_LONG).show();
                } else {
                    // Each field is read in its own try, so a missing key leaves that value unset
                    // without stopping the others. A missing email leaves email[0] null.
                    try {
                        email[0] = object.getString("email");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        birthday[0] = object.getString("birthday");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        // Profile keys are prefixed with the stored user id. For id 42 the gender
                        // goes under "42_USER_GENDER".
                        Preferences.putString(String.format(
                                "%s_USER_GENDER", Preferences.getString(USER_LOGIN)),
                                object.getString("gender"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        Preferences.putString(String.format(
                                "%s_USER_FIRST_NAME", Preferences.getString(USER_LOGIN)),
                                object.getString("first_name"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        Preferences.putString(String.format(
                                "%s_USER_LAST_NAME", Preferences.getString(USER_LOGIN)),
                                object.getString("last_name"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Looks for a local database file named by USER_LOGIN from the default
                    // preferences, or "" if absent. The email form appears only when there is no
                    // email and no such file. Otherwise the token exchange runs, even with a null
                    // email.
                    File file = getActivity().getDatabasePath(prefs.getString(USER_LOGIN, ""));
                    if (email[0] == null && !file.exists()) {
                        showEmailForm();
                    } else {
                        Preferences.putString("FACEBOOK_EMAIL", email[0]);
                        new FacebookLoginTask().execute();
                    }
                }
            }
        });
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,first_name,last_name,email,gender,birthday");
        request.setParameters(parameters);
        // executeAndWait runs the request on the calling thread, so the callback has finished
        // before this method returns.
        request.executeAndWait();
    }

    /**
     * Exchanges the stored Facebook token and email for API tokens. The result code decides, on
     * the UI thread, whether to enter the app, ask for an email or report an error.
     */
    public class FacebookLoginTask extends AsyncTask<String, Void, Integer> {
        ProgressDialog dialog;
        SyncHelper mHelper;

        @Override
        protected void onPreExecute() {
            // Created on the UI thread because it needs the activity. The non-cancelable dialog
            // blocks input until onPostExecute dismisses it.
            mHelper = new SyncHelper(getActivity(), getArguments().getInt(VERSION_ID),
                    getArguments().getInt(SHOP_ID), "com.std.fitness.point");
            dialog = new ProgressDialog(getActivity(), R.style.ThemeTransparentProgressDialog);
            dialog.setMessage("Loading...");
            dialog.setCancelable(false);
            dialog.show();
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(String... voids) {
            //0 - success
            //1 - email / user exists
            //2 - server error
            JSONObject obj = MainActivity.GET("https://api.fitness-app.example/oauth/v2/token?" +
                    "grant_type=http://grants.fitness-app.example/grants/facebook&client_id=" +
                    "YOUR_CLIENT_ID" + "&client_secret=" + "YOUR_CLIENT_SECRET" +
                    "&facebook_access_token=" + Uri.encode(Preferences.getString("FACEBOOK_ACCESS_TOKEN")) +
                    "&facebook_email=" + Uri.encode(Preferences.getString("FACEBOOK_EMAIL")));
            // MainActivity.GET returning null is treated as a server error (2).
            if (obj != null) {
                // A present error_description means failure: the three email-related codes give 1,
                // and anything else gives 2. A JSONException from its absence is the success path.
                try {
                    String error_description = obj.getString("error_description");
                    if (error_description.equals("error_facebook_email_invalid")) return 1;
                    if (error_description.equals("error_user_similar_email_exists")) return 1;
                    if (error_description.equals("error_no_facebook_email_provided")) return 1;
                    return 2;
                } catch (JSONException e) {
                    // Both tokens are required. If either is missing the result is 2, before any
                    // database or preference change.
                    String access_token = null;
                    try {
                        access_token = obj.getString("access_token");
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    String refresh_token = null;
                    try {
                        refresh_token = obj.getString("refresh_token");
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    try {
                        if (access_token == null || refresh_token == null) {
                            Logging.debug("SYNC_API", "Access or refresh token string is null");
                            return 2;
                        }
                        // Databases are prepared before the tokens are saved and app data is
                        // compiled. Any exception from these steps gives 2.
                        mHelper.manageDatabases(false);
                        Preferences.putString("ACCESS_TOKEN", access_token);
                        Preferences.putString("REFRESH_TOKEN", refresh_token);
                        mHelper.compileAppData();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                        return 2;
                    }
                    return 0;
                }
            } else {
                return 2;
            }
        }

        @Override
        protected void onPostExecute(Integer integer) {
            // Dismissal errors, such as a window already gone, are ignored so the result is still
            // handled.
            if (dialog != null && dialog.isShowing()) {
                try {
                    dialog.dismiss();
                } catch (Exception e) {}
            }

            // Code 0 sets LOGGED_IN before leaving so onStop keeps the Facebook session. Code 1
            // asks for an email. Code 2 logs out of Facebook and hands a message to the helper.
            switch (integer) {
                case 0:
                    Preferences.putBoolean(LOGGED_IN, true);
                    goToMainActivity("facebook with mail");
                    break;
                case 1:
                    showEmailForm();
                    break;
                case 2:
                    //server error
                    LoginManager.getInstance().logOut();
                    mHelper.manageServerError(getString(R.string.toaster_something_wrong));
                    break;
            }

            super.onPostExecute(integer);
        }
    }

    /**
     * Panel accessors for code holding this fragment. They return null before onViewCreated.
     */
    public LoginLayoutView getLoginLayout() {
        return loginLayout;
    }

    public EnterEmailView getEmailLayout() {
        return emailLayout;
    }

    public RegisterLayoutView getRegisterLayout() {
        return registerLayout;
    }

    public RegisterStepTwoView getRegisterSecondLayout() {
        return registerSecondLayout;
    }
}

/*
 * Each test starts the local server through Harness.serve with a token lifetime, then drives the
 * app against it. The app is reached through the login fragment from the splash screen, the login
 * tasks, or SyncHelper directly. After each step Harness.idle runs the queued work. The test then
 * checks Preferences, field errors, toasts, the Snackbar or the next started activity. stop runs
 * after every test; it clears the point.server property and shuts the server down.
 */
package com.lannera.point;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;
import android.database.Cursor;
import android.support.design.widget.CustomTextInputLayout;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.lannera.point.loginscreen.LoginScreenFragment;
import com.lannera.point.loginscreen.model.CompleteRegistrationModel;
import com.lannera.point.loginscreen.task.CompleteRegisterTask;
import com.lannera.point.loginscreen.task.ForgotPasswordTask;
import com.lannera.point.loginscreen.task.LoginTask;
import com.lannera.point.loginscreen.task.RegisterTask;
import com.lannera.point.util.Preferences;

import java.util.Arrays;
import java.util.Set;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import server.AppServer;

/**
 * Login, registration and sync against the replacement server (stubs/server) on a free local port,
 * reached through the point.server setting. Tasks run their background part at once.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountSyncTest {

    /**
     * Every registration here sends this value as both the password and its confirmation. The
     * successful logins rely on the same value.
     */
    private static final String PASSWORD = "secret1";

    private final Context context = RuntimeEnvironment.getApplication();
    private AppServer server;

    /**
     * tokenSeconds is how long the server's access tokens stay valid. 3600 lasts through a whole
     * test, while 1 lets a token expire during the 1.5 s sleep of the refresh test.
     */
    private void start(int tokenSeconds) throws Exception {
        server = Harness.serve(tokenSeconds);
    }

    @After
    public void stop() {
        // Clearing the property matters for the unreachable-server test, which points point.server
        // at a closed port. Without this, the next test would inherit that address.
        System.clearProperty("point.server");
        server.stop();
    }

    private LoginScreenFragment loginScreen() {
        // setup() takes the splash activity through create, start and resume. idle then runs its
        // posted work before the fragment tagged "Login" is looked up.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Harness.idle();
        return (LoginScreenFragment) splash.getSupportFragmentManager().findFragmentByTag("Login");
    }

    /**
     * String.valueOf turns a null error into "null", so comparing a field that has no error fails
     * the assertion instead of throwing.
     */
    private static String error(CustomTextInputLayout layout) {
        return String.valueOf(layout.getError());
    }

    private void register(LoginScreenFragment login, String email) {
        // The password is passed twice, as the password and as its confirmation.
        new RegisterTask(login, 0, 0).execute(email, PASSWORD, PASSWORD);
        Harness.idle();
    }

    @Test
    public void registerThenLogInThroughTheLoginScreen() throws Exception {
        start(3600);
        LoginScreenFragment login = loginScreen();

        register(login, "ann@example.com");
        // A successful first step moves the fragment to REGISTER_SECOND_STEP and stores a
        // non-empty user id.
        assertEquals(LoginScreenFragment.STATE.REGISTER_SECOND_STEP, login.state);
        assertTrue(Preferences.getBoolean("REGISTERED"));
        assertFalse(Preferences.getString("CURRENT_USER_ID").equals(""));

        // A second registration of the address and an empty one are refused by the server.
        register(login, "ann@example.com");
        assertEquals(context.getString(R.string.registration_error_email_exists), error(login.getRegisterLayout().getRegisterEmailTextInputLayout()));
        register(login, "");
        assertEquals(context.getString(R.string.registration_error_email_invalid), error(login.getRegisterLayout().getRegisterEmailTextInputLayout()));

        // A wrong password is reported on the e-mail field, not on the password field.
        new LoginTask(login, 0, 0, false).execute("ann@example.com", "wrong-password");
        Harness.idle();
        assertEquals(context.getString(R.string.login_error_wrong_email_password_combination), error(login.getLoginLayout().getLoginEmailTextInputLayout()));

        // An empty e-mail does not get past the form.
        login.getLoginLayout().setEmail("");
        login.getLoginLayout().setPassword(PASSWORD);
        // Clicking the button goes through the form's own validation. Its blank-address message
        // differs from the invalid-address message the server path gives.
        login.getView().findViewById(R.id.login_button).performClick();
        Harness.idle();
        assertEquals(context.getString(R.string.registration_error_email_blank), error(login.getLoginLayout().getLoginEmailTextInputLayout()));

        // An unknown address is reported as a toast, not as a field error.
        new ForgotPasswordTask(login, login.getActivity(), 0, 0).execute("nobody@example.com");
        Harness.idle();
        assertEquals(context.getString(R.string.forgot_email_error_not_registered), ShadowToast.getTextOfLatestToast());

        new LoginTask(login, 0, 0, false).execute("ann@example.com", PASSWORD);
        Harness.idle();
        assertTrue(Preferences.getBoolean("LOGGED_IN"));
        assertEquals("ann@example.com", Preferences.getString("USER_LOGIN"));
        assertEquals("", Preferences.getString(LoginScreenFragment.USER_PASSWORD)); // the tokens stand in for it
        // getNextStartedActivity returns the intent of the activity the login screen started, here
        // MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(login.getActivity()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anExpiredTokenIsRefreshedAndTheCallRetried() throws Exception {
        // A one-second token lifetime, so the token saved at registration has expired after the
        // 1.5 s sleep.
        start(1);
        LoginScreenFragment login = loginScreen();
        register(login, "bob@example.com");
        String expired = Preferences.getString("ACCESS_TOKEN");
        Thread.sleep(1500);

        // CompleteRegisterTask calls the server with the expired token. It must get a new token
        // and repeat the call, which shows up as a changed ACCESS_TOKEN and a finished login.
        new CompleteRegisterTask(login, 0, 0).execute(new CompleteRegistrationModel.Builder()
                .firstName("Bob").lastName("Stone").gender("male").build());
        Harness.idle();
        assertNotEquals(expired, Preferences.getString("ACCESS_TOKEN"));
        assertTrue(Preferences.getBoolean("LOGGED_IN"));
        assertEquals(MainActivity.class.getName(), shadowOf(login.getActivity()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aWorkoutGoesToASecondDeviceOnlyWithASubscription() throws Exception {
        start(3600);
        String email = "cy@example.com";
        // SyncHelper is used directly, without the login screen, to create and log in the account.
        SyncHelper helper = new SyncHelper(context, 0, 0, "com.std.fitness.point");
        Preferences.putString("USER_LOGIN", email);
        // The registration URL carries an access token, so one is fetched first.
        helper.getAcessToken();
        // These are the step-one form fields, posted as a single request; both register and login
        // are expected to return 0.
        assertEquals(0, helper.register(MainActivity.POST_WITH_PARAMS("https://www.trainerapp.example/api/user/create/email/step1?access_token="
                        + Preferences.getString("ACCESS_TOKEN"), Arrays.asList(
                new BasicNameValuePair("registration_step1[user][email]", email),
                new BasicNameValuePair("registration_step1[user][plainPassword][password]", PASSWORD),
                new BasicNameValuePair("registration_step1[user][plainPassword][confirm]", PASSWORD),
                new BasicNameValuePair("registration_step1[terms]", "true")))));
        assertEquals(0, helper.login(email, PASSWORD, false));

        MainActivity device1 = Harness.startMain();
        DBAdapter db1 = new DBAdapter(device1);
        db1.insertWorkoutWoRow("Push day", "Chest and arms", -1, null, null, true, false);
        // Column 18 of the workout row holds the UUID. It is used to find the workout on the
        // server and on the second device.
        String uuid = db1.getWorkoutRowWithName("'Push day'").getString(18);
        db1.close();
        device1.startSyncTask();
        Harness.idle();
        // Without a subscription the sync uploads nothing, so the account has no objects on the
        // server.
        assertEquals(0, serverObjects().length());

        // After paidSubscription the same sync uploads the workout.
        Harness.paidSubscription();
        device1.startSyncTask();
        Harness.idle();
        assertTrue(serverObjects().toString().contains(uuid));

        // A second device: an empty database for the same account.
        context.deleteDatabase(email);
        Preferences.putInt(email + "_USER_COUNTER", 0);
        Harness.paidSubscription();
        MainActivity device2 = Harness.startMain();
        device2.startSyncTask();
        Harness.idle();
        // The pulled row is found by UUID, and column 2 holds the workout's name.
        Cursor pulled = new DBAdapter(device2).getWorkoutRowWithUUID(uuid);
        assertEquals(1, pulled.getCount());
        assertEquals("Push day", pulled.getString(2));
    }

    /**
     * Facebook's sign-in as the SDK ends it, handing the login button's callback a login (made up: the SDK can't sign
     * in here). The profile request that follows fails here before it connects, as offline (the SDK streams its GET,
     * which the JDK's connection refuses), unless ShadowProfileRequest answers it.
     */
    private static void facebookLogin(LoginScreenFragment login) {
        // The user id "1234" matches the databases named "1234" that some Facebook tests create
        // beforehand.
        AccessToken token = new AccessToken("made-up", login.getString(R.string.facebook_app_id), "1234", null, null, null, null, null, null, null);
        // processFacebookRegistration is private, so it is called by reflection. The LoginResult
        // grants the email permission and declines none.
        ReflectionHelpers.callInstanceMethod(login, "processFacebookRegistration",
                ReflectionHelpers.ClassParameter.from(LoginResult.class, new LoginResult(token, Set.of("email"), Set.of())));
        Harness.idle();
    }

    /** Facebook's answer to the profile request, handed to the request's callback as the SDK hands it; other requests run as they do. */
    @Implements(GraphRequest.class)
    public static class ShadowProfileRequest {
        /**
         * Static, because Robolectric makes a shadow per GraphRequest; each test sets the profile
         * JSON before facebookLogin.
         */
        static String profile;
        @RealObject
        private GraphRequest request;

        @Implementation
        protected GraphResponse executeAndWait() throws JSONException {
            // Only the "me" path is answered here; other requests run the real executeAndWait
            // through the @Direct reflector.
            if (!request.getGraphPath().equals("me")) return reflector(GraphRequestReflector.class, request).executeAndWait();
            // The response carries both the raw string and the parsed JSON. The callback runs
            // synchronously before the method returns.
            GraphResponse response = new GraphResponse(request, null, profile, new JSONObject(profile));
            request.getCallback().onCompleted(response);
            return response;
        }

        @ForType(GraphRequest.class)
        interface GraphRequestReflector {
            @Direct
            GraphResponse executeAndWait();
        }
    }

    @Test
    @Config(shadows = ShadowProfileRequest.class)
    public void facebookLoginWithAnEmail() throws Exception {
        start(3600);
        LoginScreenFragment login = loginScreen();
        // The profile includes an e-mail, so the login finishes without asking for one.
        ShadowProfileRequest.profile = "{\"id\":\"1234\",\"first_name\":\"Dee\",\"email\":\"dee@example.com\"}";
        facebookLogin(login);
        assertTrue(Preferences.getBoolean("LOGGED_IN"));
        assertEquals(MainActivity.class.getName(), shadowOf(login.getActivity()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @Config(shadows = ShadowProfileRequest.class)
    public void facebookLoginWithoutAnEmailAsksForOne() throws Exception {
        start(3600);
        context.openOrCreateDatabase("1234", Context.MODE_PRIVATE, null).close();   // the Facebook user's data from before
        LoginScreenFragment login = loginScreen();
        ShadowProfileRequest.profile = "{\"id\":\"1234\",\"first_name\":\"Dee\"}";
        facebookLogin(login);
        // Without an e-mail in the profile, the fragment switches to the EMAIL state. Entering an
        // address and clicking the button then completes the login.
        assertEquals(LoginScreenFragment.STATE.EMAIL, login.state);
        login.getEmailLayout().getEmailTextInputLayout().getEditText().setText("dee@example.com");
        login.getView().findViewById(R.id.email_login_button).performClick();
        Harness.idle();
        assertTrue(Preferences.getBoolean("LOGGED_IN"));
        assertEquals(MainActivity.class.getName(), shadowOf(login.getActivity()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @Config(shadows = ShadowProfileRequest.class)
    public void aFacebookLoginWithAPlusInTheEmailFindsThatAccount() throws Exception {
        start(3600);
        LoginScreenFragment login = loginScreen();
        // The account is registered with a plus in its address, and a workout is pushed under its
        // token.
        register(login, "dee+fit@example.com");
        MainActivity.POST("https://www.app-server.example/api/v1/sync/toserver?access_token=" + Preferences.getString("ACCESS_TOKEN"),
                new JSONArray("[{\"type\":\"workout\",\"object\":{\"id\":\"w1\",\"name\":\"Push day\"}}]"));
        ShadowProfileRequest.profile = "{\"id\":\"1234\",\"first_name\":\"Dee\",\"email\":\"dee+fit@example.com\"}";
        facebookLogin(login);
        assertTrue(Preferences.getBoolean("LOGGED_IN"));
        // The workout is still listed after the Facebook login. This shows the login reached the
        // existing account rather than creating a new one.
        assertTrue(serverObjects().toString().contains("Push day"));
    }

    @Test
    @Config(shadows = ShadowProfileRequest.class)
    public void anUnreachableServerLeavesTheUserLoggedOutOnTheLoginScreen() throws Exception {
        start(3600);
        context.openOrCreateDatabase("1234", Context.MODE_PRIVATE, null).close();
        LoginScreenFragment login = loginScreen();
        ShadowProfileRequest.profile = "{\"id\":\"1234\",\"first_name\":\"Dee\"}";
        facebookLogin(login);
        // Set only after the Facebook step, so just the e-mail submission and the later LoginTask
        // hit the closed port.
        System.setProperty("point.server", "http://127.0.0.1:1");   // nothing listens there

        login.getEmailLayout().getEmailTextInputLayout().getEditText().setText("dee@example.com");
        login.getView().findViewById(R.id.email_login_button).performClick();
        Harness.idle();
        assertFalse(Preferences.getBoolean("LOGGED_IN"));
        assertEquals(null, shadowOf(login.getActivity()).getNextStartedActivity());
        // The failure is shown on the e-mail field, and no activity is started.
        assertEquals(context.getString(R.string.toaster_something_wrong), error(login.getEmailLayout().getEmailTextInputLayout()));

        new LoginTask(login, 0, 0, false).execute("ann@example.com", PASSWORD);
        Harness.idle();
        // The progress dialog is gone after the failed login.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(Preferences.getBoolean("LOGGED_IN"));
    }

    @Test
    public void aFailedFacebookProfileRequestShowsTheError() throws Exception {
        start(3600);
        LoginScreenFragment login = loginScreen();
        facebookLogin(login);
        assertEquals(context.getString(R.string.toaster_something_wrong),
                ((TextView) login.getActivity().findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString());
        assertFalse(Preferences.getBoolean("LOGGED_IN"));
    }

    /**
     * The objects are read with the current ACCESS_TOKEN. Whichever account holds that token is
     * the one whose objects are returned.
     */
    private static JSONArray serverObjects() throws Exception {
        return MainActivity.GET("https://www.app-server.example/api/v1/sync/fromserver/0/1000?access_token="
                + Preferences.getString("ACCESS_TOKEN")).getJSONArray("objects");
    }
}

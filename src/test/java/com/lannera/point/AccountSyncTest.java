package com.lannera.point;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.support.design.widget.CustomTextInputLayout;

import com.lannera.point.loginscreen.LoginScreenFragment;
import com.lannera.point.loginscreen.model.CompleteRegistrationModel;
import com.lannera.point.loginscreen.task.CompleteRegisterTask;
import com.lannera.point.loginscreen.task.ForgotPasswordTask;
import com.lannera.point.loginscreen.task.LoginTask;
import com.lannera.point.loginscreen.task.RegisterTask;
import com.lannera.point.util.Preferences;

import java.util.Arrays;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import server.AppServer;

/**
 * Login, registration and sync against the replacement server (stubs/server) on a free local port,
 * reached through the point.server setting. Tasks run their background part at once.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountSyncTest {

    private static final String PASSWORD = "secret1";

    private final Context context = RuntimeEnvironment.getApplication();
    private AppServer server;

    private void start(int tokenSeconds) throws Exception {
        server = new AppServer(0, tokenSeconds);
        System.setProperty("point.server", "http://127.0.0.1:" + server.getPort());
        Harness.freshPreferences();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stop() {
        System.clearProperty("point.server");
        server.stop();
    }

    private LoginScreenFragment loginScreen() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Harness.idle();
        return (LoginScreenFragment) splash.getSupportFragmentManager().findFragmentByTag("Login");
    }

    private static String error(CustomTextInputLayout layout) {
        return String.valueOf(layout.getError());
    }

    private void register(LoginScreenFragment login, String email) {
        new RegisterTask(login, 0, 0).execute(email, PASSWORD, PASSWORD);
        Harness.idle();
    }

    @Test
    public void registerThenLogInThroughTheLoginScreen() throws Exception {
        start(3600);
        LoginScreenFragment login = loginScreen();

        register(login, "ann@example.com");
        assertEquals(LoginScreenFragment.STATE.REGISTER_SECOND_STEP, login.state);
        assertTrue(Preferences.getBoolean("REGISTERED"));
        assertFalse(Preferences.getString("CURRENT_USER_ID").equals(""));

        // A second registration of the address and an empty one are refused by the server.
        register(login, "ann@example.com");
        assertEquals(context.getString(R.string.registration_error_email_exists), error(login.getRegisterLayout().getRegisterEmailTextInputLayout()));
        register(login, "");
        assertEquals(context.getString(R.string.registration_error_email_invalid), error(login.getRegisterLayout().getRegisterEmailTextInputLayout()));

        new LoginTask(login, 0, 0, false).execute("ann@example.com", "wrong-password");
        Harness.idle();
        assertEquals(context.getString(R.string.login_error_wrong_email_password_combination), error(login.getLoginLayout().getLoginEmailTextInputLayout()));

        // An empty e-mail does not get past the form.
        login.getLoginLayout().setEmail("");
        login.getLoginLayout().setPassword(PASSWORD);
        login.getView().findViewById(R.id.login_button).performClick();
        Harness.idle();
        assertEquals(context.getString(R.string.registration_error_email_blank), error(login.getLoginLayout().getLoginEmailTextInputLayout()));

        new ForgotPasswordTask(login, login.getActivity(), 0, 0).execute("nobody@example.com");
        Harness.idle();
        assertEquals(context.getString(R.string.forgot_email_error_not_registered), ShadowToast.getTextOfLatestToast());

        new LoginTask(login, 0, 0, false).execute("ann@example.com", PASSWORD);
        Harness.idle();
        assertTrue(Preferences.getBoolean("LOGGED_IN"));
        assertEquals("ann@example.com", Preferences.getString("USER_LOGIN"));
        assertEquals(MainActivity.class.getName(), shadowOf(login.getActivity()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anExpiredTokenIsRefreshedAndTheCallRetried() throws Exception {
        start(1);
        LoginScreenFragment login = loginScreen();
        register(login, "bob@example.com");
        String expired = Preferences.getString("ACCESS_TOKEN");
        Thread.sleep(1500);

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
        SyncHelper helper = new SyncHelper(context, 0, 0, "com.std.fitness.point");
        Preferences.putString("USER_LOGIN", email);
        helper.getAcessToken();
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
        String uuid = db1.getWorkoutRowWithName("'Push day'").getString(18);
        db1.close();
        device1.startSyncTask();
        Harness.idle();
        assertEquals(0, serverObjects().length());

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
        Cursor pulled = new DBAdapter(device2).getWorkoutRowWithUUID(uuid);
        assertEquals(1, pulled.getCount());
        assertEquals("Push day", pulled.getString(2));
    }

    private static JSONArray serverObjects() throws Exception {
        return MainActivity.GET("https://www.app-server.example/api/v1/sync/fromserver/0/1000?access_token="
                + Preferences.getString("ACCESS_TOKEN")).getJSONArray("objects");
    }
}

/*
 * Exercises the app's sync and account code against a local AppServer that Harness.serve starts
 * before each test and the teardown stops. Accounts are created and logged in through SyncHelper.
 * Several tests switch between two accounts on one device by logging in again, and per-account
 * state is read from preferences keyed by the email. The pull test pushes over a thousand changes
 * and rebuilds the database from the server. The deletion test pushes a deletion as another device
 * would. The refresh test breaks the stored refresh token and logs in again through
 * RefreshActivity. The friend tests send a request and follow both sides through their syncs.
 */
package com.lannera.point;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;

import com.lannera.point.loginscreen.LoginScreenFragment;
import com.lannera.point.loginscreen.task.RegisterTask;
import com.lannera.point.util.Preferences;

import java.util.Arrays;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.AppServer;

/**
 * The rules the sync, the token refresh, the second registration step and the friend relations rest on,
 * against the replacement server (stubs/server) reached through the point.server setting.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncRulesTest {

    /**
     * Every test account is registered and logged in with this password; the refresh test types it
     * again because the login screen there starts without it.
     */
    private static final String PASSWORD = "secret1";

    private final Context context = RuntimeEnvironment.getApplication();
    private AppServer server;

    @Before
    public void start() throws Exception {
        // Each test gets its own server. Every test passes 3600 except the refresh test, which
        // restarts with 1.
        server = Harness.serve(3600);
    }

    @After
    public void stop() {
        // Clearing the property leaves no server address behind for a later test.
        System.clearProperty("point.server");
        server.stop();
    }

    @Test
    public void pullPagesPastTheFirstThousandChanges() throws Exception {
        account("cy@example.com");
        Harness.paidSubscription();
        MainActivity main = Harness.startMain();
        String uuid = pushWorkout(main, "Push day");

        // Another device saves the workout a thousand times more: it now stands past the first page.
        JSONObject workout = serverObject(uuid);
        JSONArray edits = new JSONArray();
        // The same object is queued a thousand times, unchanged. Together with the first push, the
        // server then holds at least 1001 changes for the account.
        for (int i = 0; i < 1000; i++) edits.put(workout);
        assertEquals("success", MainActivity.POST("https://www.app-server.example/api/v1/sync/toserver?access_token="
                + Preferences.getString("ACCESS_TOKEN"), edits).getString("status"));

        // This device starts over with an empty database and pulls everything.
        context.deleteDatabase("cy@example.com");
        // With the account's database deleted just above, zeroing its counter makes the next sync
        // pull as a new device would.
        Preferences.putInt("cy@example.com_USER_COUNTER", 0);
        main = Harness.startMain();
        main.startSyncTask();
        Harness.idle();
        Cursor pulled = new DBAdapter(main).getWorkoutRowWithUUID(uuid);
        assertEquals(1, pulled.getCount());
        pulled.close();
        // A counter above 1000 shows the pull went on past a first page of at most a thousand
        // changes instead of stopping there.
        assertTrue(Preferences.getInt("cy@example.com_USER_COUNTER", 0) > 1000);
    }

    @Test
    public void aDeletionPulledFromTheServerRemovesTheLocalRow() throws Exception {
        account("cy@example.com");
        Harness.paidSubscription();
        MainActivity main = Harness.startMain();
        String uuid = pushWorkout(main, "Push day");

        // Another device deletes the workout.
        JSONObject workout = serverObject(uuid);
        // deleted_at takes the value of the object's own updated_at, read from a parsed copy of
        // the object.
        workout.getJSONObject("object").put("deleted_at", new JSONObject(workout.getJSONObject("object").toString()).getString("updated_at"));
        MainActivity.POST("https://www.app-server.example/api/v1/sync/toserver?access_token="
                + Preferences.getString("ACCESS_TOKEN"), new JSONArray().put(workout));

        // This sync pulls the deletion, and afterwards no local row with that uuid may remain.
        main.startSyncTask();
        Harness.idle();
        Cursor local = new DBAdapter(main).getWorkoutRowWithUUID(uuid);
        assertEquals(0, local.getCount());
        local.close();
    }

    @Test
    public void aRefusedRefreshAsksToLogInAgain() throws Exception {
        // stop() is the same teardown @After runs: it clears point.server and stops the first
        // server, so a second one can start in its place.
        stop();
        // Restarted with 1 where the other tests pass 3600; the sleep below lets 1.5 seconds pass
        // before the sync.
        server = Harness.serve(1);
        account("cy@example.com");
        Harness.paidSubscription();
        MainActivity main = Harness.startMain();
        // An arbitrary string replaces the stored refresh token, so the refresh the sync attempts
        // is refused.
        Preferences.putString("REFRESH_TOKEN", "used up on another device");
        Thread.sleep(1500);

        main.startSyncTask();
        Harness.idle();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(RefreshActivity.class.getName(), next.getComponent().getClassName());
        // REFRESH_STARTED is expected to be set while the app waits on the new login, and cleared
        // once that login succeeds.
        assertTrue(Preferences.getBoolean("REFRESH_STARTED"));

        // The login screen there holds the stored login; with the password typed again (it is not
        // stored), one tap logs in again and lets the sync go on.
        RefreshActivity refresh = Robolectric.buildActivity(RefreshActivity.class, next).setup().get();
        Harness.idle();
        LoginScreenFragment login = (LoginScreenFragment) refresh.getSupportFragmentManager().findFragmentByTag("Login");
        assertEquals("cy@example.com", login.getLoginLayout().getEmail());
        login.getLoginLayout().setPassword(PASSWORD);
        // The access token from before the login is kept, to show that the login stores a new one.
        String expired = Preferences.getString("ACCESS_TOKEN");
        login.getView().findViewById(R.id.login_button).performClick();
        Harness.idle();
        assertFalse(Preferences.getBoolean("REFRESH_STARTED"));
        assertFalse(expired.equals(Preferences.getString("ACCESS_TOKEN")));
        assertTrue(refresh.isFinishing());
    }

    @Test
    public void aLastNameTheServerRefusesIsMarkedOnItsField() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Harness.idle();
        LoginScreenFragment login = (LoginScreenFragment) splash.getSupportFragmentManager().findFragmentByTag("Login");
        new RegisterTask(login, 0, 0).execute("dee@example.com", PASSWORD, PASSWORD);
        Harness.idle();
        assertEquals(LoginScreenFragment.STATE.REGISTER_SECOND_STEP, login.state);

        login.getRegisterSecondLayout().getRegisterFirstNameTextInputLayout().getEditText().setText("Dee");
        // new char[300] holds 300 NUL characters, and the replace turns them into 300 x's: a last
        // name long enough for the server to refuse.
        login.getRegisterSecondLayout().getRegisterLastNameTextInputLayout().getEditText().setText(new String(new char[300]).replace('\0', 'x'));
        login.getView().findViewById(R.id.complete_registration_button).performClick();
        Harness.idle();

        // The error lands on the last-name field only. The first-name field keeps no error, and no
        // activity is started.
        assertEquals(context.getString(R.string.registration_error_firstname_too_long),
                String.valueOf(login.getRegisterSecondLayout().getRegisterLastNameTextInputLayout().getError()));
        assertNull(login.getRegisterSecondLayout().getRegisterFirstNameTextInputLayout().getError());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void aRejectedRequestLeavesBothSides() throws Exception {
        account("bob@example.com");
        account("ann@example.com");
        // Logged in as the second account created, the Profile screen sends a friend request to
        // the first.
        request(openProfile(), "bob@example.com");

        login("bob@example.com");
        Friends bob = openProfile();
        // The receiver syncs to fetch the request, then the Profile screen is opened again so the
        // list is built from the synced state.
        bob.mainActivity.startSyncTask();
        Harness.idle();
        bob = openProfile();
        ListView list = bob.getView().findViewById(R.id.lvFriends);
        // Row 1 is built straight from the adapter instead of taken from the laid-out ListView, so
        // the tap does not wait on layout. Its cancel icon rejects the request.
        list.getAdapter().getView(1, null, list).findViewById(R.id.ivFriendsCancel).performClick();
        Harness.idle();
        assertEquals(context.getString(R.string.email_message_request_rejected_subject), ShadowToast.getTextOfLatestToast());
        // The receiver's pending messages must be empty once the rejection goes out.
        assertEquals("[]", Preferences.getString("bob@example.com_PENDING_FRIENDS_MESSAGES"));

        // Ann's next sync drops the request she sent.
        login("ann@example.com");
        Harness.startMain().startSyncTask();
        Harness.idle();
        // The sender sees the rejection only through her own sync, which empties her pending
        // requests.
        assertEquals("[]", Preferences.getString("ann@example.com_PENDING_FRIENDS_REQUESTS"));
    }

    @Test
    public void aRemovedFriendLeavesBothLists() throws Exception {
        account("bob@example.com");
        account("ann@example.com");
        request(openProfile(), "bob@example.com");
        login("bob@example.com");
        Friends bob = openProfile();
        bob.mainActivity.startSyncTask();
        Harness.idle();
        bob = openProfile();
        ListView list = bob.getView().findViewById(R.id.lvFriends);
        // This time the receiver accepts; the sender's sync below must then show exactly one
        // friend.
        list.getAdapter().getView(1, null, list).findViewById(R.id.ivFriendsAccept).performClick();
        Harness.idle();
        login("ann@example.com");
        Harness.startMain().startSyncTask();
        Harness.idle();
        assertEquals(1, new JSONArray(Preferences.getString("ann@example.com_FRIENDS_LIST")).length());

        // Bob removes Ann in the list's edit mode.
        login("bob@example.com");
        bob = openProfile();
        // Choosing the edit item of the options menu puts the friends list in edit mode. There,
        // row 1's cancel icon removes the friend instead of rejecting a request.
        bob.mainActivity.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL,
                shadowOf(bob.mainActivity).getOptionsMenu().findItem(R.id.miFriendsEdit));
        Harness.idle();
        list = bob.getView().findViewById(R.id.lvFriends);
        list.getAdapter().getView(1, null, list).findViewById(R.id.ivFriendsCancel).performClick();
        Harness.idle();
        assertEquals(context.getString(R.string.toaster_relation_removed), ShadowToast.getTextOfLatestToast());
        assertEquals("[]", Preferences.getString("bob@example.com_FRIENDS_LIST"));

        login("ann@example.com");
        Harness.startMain().startSyncTask();
        Harness.idle();
        // The removal reaches the other side only through its sync, which must empty that friends
        // list too.
        assertEquals("[]", Preferences.getString("ann@example.com_FRIENDS_LIST"));
    }

    /** A workout saved on this device and pushed by its sync; its uuid. */
    private static String pushWorkout(MainActivity main, String name) {
        DBAdapter db = new DBAdapter(main);
        db.insertWorkoutWoRow(name, "", -1, null, null, true, false);
        // The name is wrapped in single quotes here, so getWorkoutRowWithName takes an SQL
        // literal, not a plain name. Column 18 of the row is returned as the uuid.
        Cursor c = db.getWorkoutRowWithName("'" + name + "'");
        String uuid = c.getString(18);
        c.close();
        // The sync right after the insert pushes the new workout, so the server has it before a
        // test changes it there.
        main.startSyncTask();
        Harness.idle();
        return uuid;
    }

    /** The stored change the server holds for an object id, as the pull hands it out. */
    private static JSONObject serverObject(String id) throws Exception {
        // The entries of one fromserver request over 0 to 100000 are scanned for the first whose
        // object id matches; with no match the test fails with AssertionError.
        JSONArray objects = MainActivity.GET("https://www.app-server.example/api/v1/sync/fromserver/0/100000?access_token="
                + Preferences.getString("ACCESS_TOKEN")).getJSONArray("objects");
        for (int i = 0; i < objects.length(); i++) {
            if (objects.getJSONObject(i).getJSONObject("object").optString("id").equals(id)) return objects.getJSONObject(i);
        }
        throw new AssertionError("not on the server: " + id);
    }

    private void account(String email) {
        SyncHelper helper = new SyncHelper(context, 0, 0, "com.std.fitness.point");
        Preferences.putString("USER_LOGIN", email);
        // The access token is fetched first because the registration URL carries it.
        helper.getAcessToken();
        // register must return 0 for the step-one form: email, the password twice and accepted
        // terms. The account then ends logged in.
        assertEquals(0, helper.register(MainActivity.POST_WITH_PARAMS("https://www.trainerapp.example/api/user/create/email/step1?access_token="
                + Preferences.getString("ACCESS_TOKEN"), Arrays.asList(
                new BasicNameValuePair("registration_step1[user][email]", email),
                new BasicNameValuePair("registration_step1[user][plainPassword][password]", PASSWORD),
                new BasicNameValuePair("registration_step1[user][plainPassword][confirm]", PASSWORD),
                new BasicNameValuePair("registration_step1[terms]", "true")))));
        login(email);
    }

    /** The user logs in on this device with a paid subscription: the sync runs only with one. */
    private void login(String email) {
        // login must return 0 before LOGGED_IN and the subscription are set.
        assertEquals(0, new SyncHelper(context, 0, 0, "com.std.fitness.point").login(email, PASSWORD, false));
        Preferences.putBoolean("LOGGED_IN", true);
        Harness.paidSubscription();
    }

    /** The add-friend dialog of the Profile screen, filled in and sent. */
    private static void request(Friends from, String email) {
        from.getView().findViewById(R.id.bAddFriend).performClick();
        // The dialog the add button opened is read back as the latest one Robolectric recorded.
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etAddFriendMail)).setText(email);
        dialog.findViewById(R.id.ok_button).performClick();
        Harness.idle();
        // The request-sent toast is the only sign checked that the request went out.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.toaster_request_sent), ShadowToast.getTextOfLatestToast());
    }

    /** The More tab's Profile row as MoreFragment opens it when logged in. */
    private static Friends openProfile() {
        MainActivity main = Harness.startMain();
        main.findViewById(R.id.tab_more).performClick();
        Harness.idle();
        // Pushed under the key "4" with the tag looked up on the next lines; the fragment found is
        // cast to Friends for the friend tests.
        main.pushFragments("4", new Profile(), true, true, "ProfileFragment", main.getString(R.string.profile));
        Harness.idle();
        return (Friends) main.getSupportFragmentManager().findFragmentByTag("ProfileFragment");
    }
}

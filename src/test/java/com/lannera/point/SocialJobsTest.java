/*
 * Drives the social flows end to end. It covers the Facebook login button up to the started
 * FacebookActivity, and friend requests between accounts registered against a local AppServer
 * reached through the point.server system property. It also covers workout sharing from the
 * options menu. Friend tests create accounts with account, open Profile through openProfile, and
 * read results from email-prefixed Preferences keys holding JSON arrays and from the latest toast.
 * The share test expects the free version to be sent to the upgrade screen, and Pro to get a
 * chooser wrapping an image send intent.
 */
package com.lannera.point;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Window;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;

import com.lannera.point.loginscreen.LoginScreenFragment;
import com.lannera.point.util.Preferences;

import java.util.Arrays;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.AppServer;

/**
 * Facebook login up to Facebook's own screen, friend relations on the Profile screen against the
 * replacement server, and sharing a workout up to the share intent.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialJobsTest {

    /**
     * Application context used to build SyncHelper and to look up the expected toast strings.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private AppServer server;

    /**
     * Runs after each test. Only tests that started a server clear point.server and stop the
     * server, which also drops the unreachable address one test sets.
     */
    @After
    public void stop() {
        if (server != null) {
            System.clearProperty("point.server");
            server.stop();
        }
    }

    @Test
    public void facebookButtonOpensFacebookLogin() {
        Harness.freshPreferences();
        // setup runs the splash through create, start and resume. The login fragment is then
        // looked up under its Login tag.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Harness.idle();
        LoginScreenFragment login = (LoginScreenFragment) splash.getSupportFragmentManager().findFragmentByTag("Login");

        login.getView().findViewById(R.id.bLogInFacebook).performClick();
        Harness.idle();

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals("com.facebook.FacebookActivity", next.getComponent().getClassName());
    }

    @Test
    public void friendRequestIsSentAndAcceptedOnTheProfileScreen() throws Exception {
        server = Harness.serve(3600);
        // One helper is used to register both accounts and later to log in as the recipient.
        SyncHelper helper = new SyncHelper(context, 0, 0, "com.std.fitness.point");
        // Registration order matters: the account registered last stays in USER_LOGIN, so the
        // first Profile opens as the requester.
        account(helper, "bob@example.com");
        account(helper, "ann@example.com");

        // Ann asks Bob from the add-friend dialog.
        Friends ann = openProfile();
        ann.getView().findViewById(R.id.bAddFriend).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etAddFriendMail)).setText("bob@example.com");
        dialog.findViewById(R.id.ok_button).performClick();
        Harness.idle();
        // The sent request is kept locally as a JSON array under the sender's email-prefixed
        // PENDING_FRIENDS_REQUESTS key.
        assertEquals(context.getString(R.string.toaster_request_sent), ShadowToast.getTextOfLatestToast());
        JSONArray sent = new JSONArray(Preferences.getString("ann@example.com_PENDING_FRIENDS_REQUESTS"));
        assertEquals("bob@example.com", sent.getJSONObject(0).getString("email"));

        // Bob's sync brings the request; he accepts it.
        assertEquals(0, helper.login("bob@example.com", "secret1", false));
        Harness.paidSubscription();
        Friends bob = openProfile();
        bob.mainActivity.startSyncTask();
        Harness.idle();
        assertEquals("ann@example.com", new JSONArray(Preferences.getString("bob@example.com_PENDING_FRIENDS_MESSAGES")).getJSONObject(0).getString("email"));
        // Profile is opened again so the list is built from the stored messages. Row 1 holds the
        // request and its accept icon.
        bob = openProfile();
        ListView list = bob.getView().findViewById(R.id.lvFriends);
        list.getAdapter().getView(1, null, list).findViewById(R.id.ivFriendsAccept).performClick();
        Harness.idle();

        // Accepting adds the sender to the recipient's FRIENDS_LIST with type friend and empties
        // the pending messages to [].
        JSONObject friend = new JSONArray(Preferences.getString("bob@example.com_FRIENDS_LIST")).getJSONObject(0);
        assertEquals(context.getString(R.string.mail_landing_friend_request_text), ShadowToast.getTextOfLatestToast());
        assertEquals("ann@example.com", friend.getString("email"));
        assertEquals("friend", friend.getString("type"));
        assertEquals("[]", Preferences.getString("bob@example.com_PENDING_FRIENDS_MESSAGES"));
    }

    @Test
    public void aSuggestionPickedInAClosedDialogIsNotSent() throws Exception {
        server = Harness.serve(3600);
        SyncHelper helper = new SyncHelper(context, 0, 0, "com.std.fitness.point");
        account(helper, "bob@example.com");
        account(helper, "cy@example.com");
        account(helper, "ann@example.com");

        // Ann picks Bob from the name search, then closes the dialog with back.
        Friends ann = openProfile();
        ann.getView().findViewById(R.id.bAddFriend).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Typing part of an address fills the field's suggestion adapter from the server search.
        AutoCompleteTextView name = dialog.findViewById(R.id.etAddFriendName);
        name.setText("bob@");
        Harness.idle();
        // onItemClick is called directly with a throwaway ListView carrying the field's adapter,
        // so the listener treats suggestion 0 as picked without any popup.
        ListView suggestions = new ListView(context);
        suggestions.setAdapter(name.getAdapter());
        name.getOnItemClickListener().onItemClick(suggestions, null, 0, 0);
        // cancel closes the dialog as the back key would, without pressing OK.
        dialog.cancel();

        // The next dialog sends to the typed address.
        ann.getView().findViewById(R.id.bAddFriend).performClick();
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etAddFriendMail)).setText("cy@example.com");
        dialog.findViewById(R.id.ok_button).performClick();
        Harness.idle();
        // The first pending request goes to the typed address, so the pick made in the cancelled
        // dialog was not carried over.
        JSONArray sent = new JSONArray(Preferences.getString("ann@example.com_PENDING_FRIENDS_REQUESTS"));
        assertEquals("cy@example.com", sent.getJSONObject(0).getString("email"));
    }

    @Test
    public void searchAndRequestWithoutAConnectionSayItWentWrong() throws Exception {
        server = Harness.serve(3600);
        account(new SyncHelper(context, 0, 0, "com.std.fitness.point"), "ann@example.com");
        Friends ann = openProfile();

        System.setProperty("point.server", "http://127.0.0.1:1"); // nothing listens there
        ann.getView().findViewById(R.id.bAddFriend).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((AutoCompleteTextView) dialog.findViewById(R.id.etAddFriendName)).setText("bob@");
        ((EditText) dialog.findViewById(R.id.etAddFriendMail)).setText("bob@example.com");
        dialog.findViewById(R.id.ok_button).performClick();
        Harness.idle();
        // Both the name search and the request fail to connect, and the user gets the generic
        // failure toast.
        assertEquals(context.getString(R.string.toaster_something_wrong), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void workoutIsSharedAsAnImageInPro() {
        Harness.freshPreferences();
        MainActivity main = Harness.startMain();
        // Standard exercises are inserted first, then a workout with one Chest row holding the
        // values 3 and 10.
        new ExerciseInsertHelper(main).insertStdExercises();
        DBAdapter myDBAdapter = new DBAdapter(main);
        myDBAdapter.insertWorkoutWoRow("Push day", "", -1, null, null, true, false);
        myDBAdapter.insertWorkoutRowFromExercises(null, "Push day", "Chest", 1, "3", "10", -1, 0, null, true);
        main.findViewById(R.id.tab_workout).performClick();
        Harness.idle();
        // The workout's exercise screen is pushed on tab 1, and its options menu carries the share
        // item.
        main.pushFragments("1", WorkoutsExercises.newInstance("Push day"), true, true, "WorkutsExercisesFragment", "Push day");
        Harness.idle();
        while (shadowOf(main).getNextStartedActivity() != null) ;

        // The free version is offered the upgrade instead.
        share(main);
        assertEquals(NewPromoActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Share.jpg goes to the public Pictures folder, which lies in the external storage on a device.
        Harness.picturesOnExternalStorage();
        // With version 1, the same menu item builds the image and starts a chooser.
        MainActivity.setVersionId(1);
        share(main);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpg", send.getType());
        // The image is sent with type image/jpg through the app's FileProvider authority.
        assertEquals("com.std.fitness.point.fileprovider", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());
    }

    private static void share(MainActivity main) {
        // The menu is rebuilt first so it matches the current fragment and version. The share item
        // is then selected as the options panel would select it.
        main.invalidateOptionsMenu();
        Harness.idle();
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, shadowOf(main).getOptionsMenu().findItem(R.id.miWorkoutsExercisesShare));
        Harness.idle();
    }

    private static void account(SyncHelper helper, String email) {
        // USER_LOGIN is set before getAcessToken, and the token it stores under ACCESS_TOKEN is
        // appended to the registration request.
        Preferences.putString("USER_LOGIN", email);
        helper.getAcessToken();
        // The step-one form posts the email, the password twice and accepted terms. register and
        // login must both return 0.
        assertEquals(0, helper.register(MainActivity.POST_WITH_PARAMS("https://www.trainerapp.example/api/user/create/email/step1?access_token="
                + Preferences.getString("ACCESS_TOKEN"), Arrays.asList(
                new BasicNameValuePair("registration_step1[user][email]", email),
                new BasicNameValuePair("registration_step1[user][plainPassword][password]", "secret1"),
                new BasicNameValuePair("registration_step1[user][plainPassword][confirm]", "secret1"),
                new BasicNameValuePair("registration_step1[terms]", "true")))));
        assertEquals(0, helper.login(email, "secret1", false));
        // LOGGED_IN is set by hand so the screens treat this account as signed in.
        Preferences.putBoolean("LOGGED_IN", true);
    }

    /** The More tab's Profile row as MoreFragment opens it when logged in. */
    private static Friends openProfile() {
        // Every call starts a new MainActivity, so the fragment reads Preferences as they are at
        // that moment. The Profile fragment is returned cast to Friends.
        MainActivity main = Harness.startMain();
        main.findViewById(R.id.tab_more).performClick();
        Harness.idle();
        main.pushFragments("4", new Profile(), true, true, "ProfileFragment", main.getString(R.string.profile));
        Harness.idle();
        return (Friends) main.getSupportFragmentManager().findFragmentByTag("ProfileFragment");
    }
}

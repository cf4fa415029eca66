package com.lannera.point;
import android.content.SharedPreferences;
import android.database.Cursor;

import androidx.appcompat.app.AppCompatActivity;
import com.lannera.point.util.Logging;
import com.lannera.point.util.Preferences;
import com.lannera.point.util.SubscriptionHelper;
import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.MessageClient;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements
        DataClient.OnDataChangedListener,
        MessageClient.OnMessageReceivedListener,
        CapabilityClient.OnCapabilityChangedListener {

    private DBAdapter myDBAdapter;

    private SharedPreferences prefs;
    SharedPreferences.Editor editor;

    private SubscriptionHelper mSubHelper;

    SimpleDateFormat syncDateFormat;


    /**
     * Pulls server changes into the local database, reorders the logs touched by that pull, then
     * pushes local objects. Any early return skips the push and leaves the last-sync time
     * unchanged.
     */
    public void pushAllSynclogs() {

        Logging.debug("FP_SYNC", "User counter at the beginning " + prefs.getInt(prefs.getString("USER_LOGIN", "") + "_USER_COUNTER", 0));

        // A zero counter for the current login means nothing has been pulled yet, so this run is
        // flagged as the first sync.
        if (prefs.getInt(prefs.getString("USER_LOGIN", "") + "_USER_COUNTER", 0) == 0) {
            Preferences.putBoolean("FIRST_SYNC", true);
        }

        SyncHelper syncHelper = new SyncHelper(MainActivity.this, getVersionId(), getShopId(), getPassedPackageName());

        myDBAdapter.open();

        Cursor journal = myDBAdapter.getJournal();

        ArrayList<ListViewItem> syncedExercises = new ArrayList<ListViewItem>();

        // While a refresh is running, the sync backs off and releases the adapter and the journal
        // cursor it just opened.
        if (prefs.getBoolean("REFRESH_STARTED", false)) {

            Logging.debug("FP_SYNC", "Refresh started");

            myDBAdapter.close();

            if (journal != null) {
                journal.close();
            }

            return;
        }

        Cursor maxResult = myDBAdapter.getAllExerciseRowsForMax();
        maxResult.moveToFirst();

        long maxCounter = 0;

        while (!maxResult.isAfterLast()) {
            if (maxResult.getLong(1) > maxCounter) {
                maxCounter = maxResult.getLong(1);
            }
            maxResult.moveToNext();
        }

        if (maxResult != null) {
            maxResult.close();
        }

        // Sets the counter passed to every executeSync: one past the highest local value, and
        // never below 10000. For example, 0 becomes 10000, 9999 becomes 19999, and 12000 becomes
        // 12001.
        maxCounter += maxCounter >= 10000 ? 1 : 10000;

        Logging.debug("SYNC_API", "Getting subscriptions and app from server with counter >= local");

        pullAndManageObjectsWithType("app", journal, maxCounter, syncedExercises, syncHelper);

        // The result of the app pull is ignored, but a failed subscription pull ends the whole
        // sync before any other type is pulled.
        if (!pullAndManageObjectsWithType("subscription", journal, maxCounter, syncedExercises, syncHelper)) {

            Logging.debug("TEST", "Sync aborted, finishing task");

            return;
        }

        JSONObject jo;

        Logging.debug("SYNC_API", "Getting everything from server with counter >= local");

        // The pull starts from the counter stored under the current login's key.
        String url = String.format("https://www.sync-api.example/api/v1/sync/fromserver/%s/%s?access_token=%s",
                prefs.getInt(prefs.getString("USER_LOGIN", "") + "_USER_COUNTER", 0),
                1000,
                prefs.getString("ACCESS_TOKEN", "")
        );

        jo = GET(url);

        if (jo != null) {

            try {

                // getString throws when error_description is absent, so the catch block below is
                // the normal path. This branch runs only when the server sent an error.
                String errorMsg = jo.getString("error_description");

                // Only the expired-token message gets a retry. Any other error description skips
                // the pull of all types and carries on to the push checks.
                if (errorMsg.equals("The access token provided has expired.")) {

                    syncHelper.refreshAccessToken();

                    Logging.debug("SYNC_API", "Had to refresh the token on wholeResult");

                    // The URL is rebuilt so the ACCESS_TOKEN preference is read again after the
                    // refresh.
                    url = String.format("https://www.sync-api.example/api/v1/sync/fromserver/%s/%s?access_token=%s",
                            prefs.getInt(prefs.getString("USER_LOGIN", "") + "_USER_COUNTER", 0),
                            1000,
                            prefs.getString("ACCESS_TOKEN", "")
                    );

                    JSONObject newJo = GET(url);

                    buildWholeResult(newJo);

                    JSONObject objectsWithTypeUser = new JSONObject();
                    objectsWithTypeUser = getObjectsWithType(newJo, "user");
                    // Users are applied first. If that sets CHANGE_LANGUAGE, the sync stops here
                    // and the remaining types and the push are skipped.
                    executeSync(objectsWithTypeUser, syncDateFormat, journal, maxCounter, syncedExercises);

                    if (Preferences.getBoolean("CHANGE_LANGUAGE", false)) {
                        return;
                    }

                    JSONObject objectsWithTypeMessage = new JSONObject();
                    objectsWithTypeMessage = getObjectsWithType(newJo, "message");
                    executeSync(objectsWithTypeMessage, syncDateFormat, journal, maxCounter, syncedExercises);

                    JSONObject objectsWithTypeRelation = new JSONObject();
                    objectsWithTypeRelation = getObjectsWithType(newJo, "relation");
                    executeSync(objectsWithTypeRelation, syncDateFormat, journal, maxCounter, syncedExercises);

                    JSONObject objectsWithTypeExercise = new JSONObject();
                    objectsWithTypeExercise = getObjectsWithType(newJo, "exercise");
                    executeSync(objectsWithTypeExercise, syncDateFormat, journal, maxCounter, syncedExercises);

                    JSONObject objectsWithTypeWorkout = new JSONObject();
                    objectsWithTypeWorkout = getObjectsWithType(newJo, "workout");
                    executeSync(objectsWithTypeWorkout, syncDateFormat, journal, maxCounter, syncedExercises);

                    JSONObject objectsWithTypeLog = new JSONObject();
                    objectsWithTypeLog = getObjectsWithType(newJo, "log");
                    executeSync(objectsWithTypeLog, syncDateFormat, journal, maxCounter, syncedExercises);

                    JSONObject objectsWithTypeTracking = new JSONObject();
                    objectsWithTypeTracking = getObjectsWithType(newJo, "tracking");
                    executeSync(objectsWithTypeTracking, syncDateFormat, journal, maxCounter, syncedExercises);


                }
            } catch (JSONException e) {

                Logging.debug("SYNC_API", "No error_message getting all info from server, no refreshing needed");

                buildWholeResult(jo);

                // Same order as the retry path: users first, then the other types.
                JSONObject objectsWithTypeUser = new JSONObject();
                objectsWithTypeUser = getObjectsWithType(jo, "user");
                executeSync(objectsWithTypeUser, syncDateFormat, journal, maxCounter, syncedExercises);

                if (Preferences.getBoolean("CHANGE_LANGUAGE", false)) {
                    return;
                }

                JSONObject objectsWithTypeFirstMessage = new JSONObject();
                objectsWithTypeFirstMessage = getObjectsWithType(jo, "message");
                executeSync(objectsWithTypeFirstMessage, syncDateFormat, journal, maxCounter, syncedExercises);

                JSONObject objectsWithTypeRelation = new JSONObject();
                objectsWithTypeRelation = getObjectsWithType(jo, "relation");
                executeSync(objectsWithTypeRelation, syncDateFormat, journal, maxCounter, syncedExercises);

                JSONObject objectsWithTypeExercise = new JSONObject();
                objectsWithTypeExercise = getObjectsWithType(jo, "exercise");
                executeSync(objectsWithTypeExercise, syncDateFormat, journal, maxCounter, syncedExercises);

                JSONObject objectsWithTypeWorkout = new JSONObject();
                objectsWithTypeWorkout = getObjectsWithType(jo, "workout");
                executeSync(objectsWithTypeWorkout, syncDateFormat, journal, maxCounter, syncedExercises);

                JSONObject objectsWithTypeLog = new JSONObject();
                objectsWithTypeLog = getObjectsWithType(jo, "log");
                executeSync(objectsWithTypeLog, syncDateFormat, journal, maxCounter, syncedExercises);

                JSONObject objectsWithTypeTracking = new JSONObject();
                objectsWithTypeTracking = getObjectsWithType(jo, "tracking");
                executeSync(objectsWithTypeTracking, syncDateFormat, journal, maxCounter, syncedExercises);

                JSONObject objectsWithTypeMessage = new JSONObject();
                objectsWithTypeMessage = getObjectsWithType(jo, "message");
                executeSync(objectsWithTypeMessage, syncDateFormat, journal, maxCounter, syncedExercises);
            }

        } else {
            Logging.debug("FP_SYNC", "Sync whholeResult result is null");
        }


        // The user may have logged out during the pull, so nothing is pushed for a session that is
        // gone.
        if (!Preferences.getBoolean("LOGGED_IN")) {

            Logging.debug("FP_SYNC", "User logged out, finishing sync.");

            return;
        }


        // A set SUB_OBJECT_REMOVED flag skips the subscription check for this one run and is then
        // cleared.
        if (!Preferences.getBoolean("SUB_OBJECT_REMOVED", false)) {

            Logging.debug("FP_SYNC_TEST", "Starting the sub check before pushing");

            // Without a stored purchase record nothing is pushed, even though the pull has already
            // been applied.
            if (Preferences.getString("ORIGINAL_JSON").equals("")) {

                Logging.debug("FP_SYNC", "No sub");

                return;
            }

            String subValidUntilDecoded = decodePassword(Preferences.getString("SUBSCRIPTION_VALID_UNTIL"));
            Date subValidUntilDate = null;
            // If parsing fails, the date stays null and the decision falls to
            // mSubHelper.isActive().
            try {
                subValidUntilDate = syncDateFormat.parse(subValidUntilDecoded);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            try {

                // The current time is formatted and parsed again, so it has the same precision as
                // the stored expiry date it is compared with.
                if (subValidUntilDate != null && SubscriptionHelper.getInstance(MainActivity.this)
                        .validateSubscription("Sync before processing pull", syncDateFormat.parse(syncDateFormat.format(new Date())),
                                subValidUntilDate)) {

                    Logging.debug("FP_SYNC", "Sub active and validated");


                } else if (!mSubHelper.isActive()) {

                    Logging.debug("FP_SYNC", "No sub active");

                    return;
                }

            } catch (ParseException e) {
                e.printStackTrace();
                return;
            }

        } else {

            Preferences.putBoolean("SUB_OBJECT_REMOVED", false);

        }

        ArrayList<ListViewItem> rawLogUpdatedAt = new ArrayList<ListViewItem>();

        Cursor logRows = null;

        for (int i = 0; i < syncedExercises.size(); i++) {

            ListViewItem item = syncedExercises.get(i);

            logRows = myDBAdapter.getAllLogsRowsWithDateAndExnameAndWoName(item.getDate(),
                    item.getExerciseName(), item.getWorkoutName());

            logRows.moveToFirst();

            while (!logRows.isAfterLast()) {
                // Column 1 holds the log id and column 16 holds its updated_at text.
                rawLogUpdatedAt.add(new ListViewItem(logRows.getLong(1), logRows.getString(16)));
                logRows.moveToNext();
            }

            for (int l = 0; l < rawLogUpdatedAt.size(); l++) {
                Logging.debug("LOG_TEST", "Unsorted log #" + l + " with updated_at " + rawLogUpdatedAt.get(l).getText());
            }

            // Sorts oldest first by updated_at. A date that cannot be parsed compares as equal.
            Collections.sort(rawLogUpdatedAt, new Comparator<ListViewItem>() {
                @Override
                public int compare(ListViewItem left, ListViewItem right) {
                    try {
                        return Double.compare(syncDateFormat.parse(left.getText()).getTime(), syncDateFormat.parse(right.getText()).getTime());
                    } catch (ParseException e) {
                        Logging.debug("FP_SYNC_LOG_SORT", "Parsing error when sorting logs after pull");
                        return 0;
                    }
                }
            });

            for (int l = 0; l < rawLogUpdatedAt.size(); l++) {
                Logging.debug("LOG_TEST", "Sorted log #" + l + " with updated_at " + rawLogUpdatedAt.get(l).getText());
            }

            // Each log's order becomes its position in the sorted list, so the oldest log gets 0.
            for (int t = 0; t < rawLogUpdatedAt.size(); t++) {
                myDBAdapter.updateLogOrder("afagagag", rawLogUpdatedAt.get(t).getId(), t);
            }

            myDBAdapter.syncLogOrder(0, item.getWorkoutName(),
                    item.getDate(), item.getExerciseName(), false);
        }

        if (logRows != null) {
            logRows.close();
        }

        Logging.debug("FP_SYNC", "End going through server data");
        Logging.debug("FP_SYNC", "User counter at the end " + prefs.getInt(prefs.getString("USER_LOGIN", "") + "_USER_COUNTER", 0));

        /* FINISHED PULL AND MANAGE */
        /* BEGIN PUSH */

        Logging.debug("SYNC_API", "Trying to push all the sync logs");

        pushAllObjects();

        // The last-sync time is stored per login and is written only after a full pull and push.
        editor.putString(prefs.getString("USER_LOGIN", "") + "_LAST_SYNC",
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date()));

        editor.commit();

        // Clears the UI-block counter once the sync has finished.
        Preferences.putLong("USER_LOGIN_BLOCK_UI_COUNTER", 0);

        Logging.debug("FP_SYNC", "Sync done");
    }

    /**
     * Pushes each object type in a fixed order. Deletions go first, then users, subscriptions and
     * apps, then exercises before the workouts and logs that refer to them, and trackers last.
     */
    private void pushAllObjects() {

        myDBAdapter.open();

        // Only -1 from workout or log changes the flow. Every other result, and every other type's
        // result, is ignored.
        switch (pushObjectsWithType("deleted")) {

            default:
                break;

        }

        switch (pushObjectsWithType("user")) {

            default:
                break;

        }

        switch (pushObjectsWithType("subscription")) {

            default:
                break;
        }

        switch (pushObjectsWithType("app")) {

            default:
                break;

        }

        switch (pushObjectsWithType("exercise_with_image")) {

            default:
                break;
        }


        switch (pushObjectsWithType("exercise")) {

            default:
                break;

        }

        switch (pushObjectsWithType("workout")) {

            default:
                break;

            // -1 restarts the whole push from the first type. The nested call closes the adapter,
            // so this frame returns without closing it a second time.
            case -1:
                Logging.debug("FP_SYNC", "Found invalid exercises in a workout, restarting push");

                pushAllObjects();
                return;
        }

        switch (pushObjectsWithType("log")) {

            default:
                break;

            case -1:
                Logging.debug("FP_SYNC", "Found invalid exercises in a log, restarting push");

                pushAllObjects();
                return;
        }

        switch (pushObjectsWithType("tracker")) {

            default:
                break;
        }

        myDBAdapter.close();

    }
}

/*
 * Pushes handheld state to a paired watch through the Wearable Data Layer. Each send method builds
 * a PutDataMapRequest on a fixed path, fills it from its arguments or from Preferences, marks it
 * urgent and hands it to the data client for the context held by the single shared instance. Most
 * payloads also carry a random UUID entry, so every put changes the item even when the real fields
 * repeat. runAfterSync returns at once unless the WEAR_APP_CONNECTED preference is true; otherwise
 * it sends the exercise list, then the general query list, then the settings. Node selection and a
 * progress-dialog task are private helpers kept beside the data sends.
 */
package com.lannera.point.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.lannera.point.R;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class WearCommunicationHelper {

    private static final String CAPABILITY = "fp_handheld";
    private static WearCommunicationHelper instance;
    //i think this is useless
    private GoogleApiClient mGoogleAppiClient;

    /**
     * Set by updateTranscriptionCapability. It stays null until then, and also when the capability
     * reports no nodes.
     */
    private String transcriptionNodeId = null;
    private static final String MESSAGE_PATH = "/message";
    /**
     * The context from the first getInstance call. Every data-client call and dialog built by the
     * instance uses it.
     */
    private Context context;

    //constructor with context is passed in since it is a singleton
    public WearCommunicationHelper (Context context) {
        this.context = context;
    }

    // static method because it is a singleton. Keeps only one instance of the class in memory
    public static WearCommunicationHelper getInstance(Context context) {
        // Only the first call creates the instance, so the context given on any later call is
        // ignored and the first one is kept for the instance's lifetime.
        if(instance == null) {
            instance = new WearCommunicationHelper(context);
        }

        return instance;
    }

    /**
     * Shows a non-cancelable progress dialog from onPreExecute until onPostExecute dismisses it.
     * doInBackground returns null at once, so the dialog closes as soon as the task completes.
     */
    private class MessageTask extends AsyncTask {

        private String message;
        private Context context;
        private ProgressDialog dialog;

        public MessageTask(Context context, String message) {
            this.context = context;
            this.message = message;
            this.dialog = new ProgressDialog(context, R.style.ThemeTransparentProgressDialog);
        }

        @Override
        protected void onPreExecute() {
            this.dialog.setCancelable(false);
            dialog.show();


            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Object o) {
            // Guarded so a dialog that was already dismissed, or never shown, is not dismissed
            // again.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            super.onPostExecute(o);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return null;

        }
    }

    /**
     * Logs the node count, then stores the id chosen by pickBestNodeId. An empty node set leaves
     * transcriptionNodeId null.
     */
    private void updateTranscriptionCapability(CapabilityInfo capabilityInfo) {
        Set<Node> connectedNodes = capabilityInfo.getNodes();

        if(connectedNodes.isEmpty()) {
            Logging.debug("WEAR_TEST", "No nodes found in update capability");
        } else {
            Logging.debug("WEAR_TEST", "Nodes found: " + connectedNodes.size());
        }

        Logging.debug("WEAR_TEST", "Selecting node: " + pickBestNodeId(connectedNodes));

        transcriptionNodeId = pickBestNodeId(connectedNodes);

        Logging.debug("WEAR_TEST", "Picked node: " + transcriptionNodeId);
    }


    /**
     * Returns the id of the first nearby node in the set's iteration order. If no node is nearby
     * it returns the last node visited, and it returns null for an empty set. For A (not nearby)
     * and B (nearby) it returns B; for A and C, both not nearby, it returns whichever comes last
     * in iteration.
     */
    private String pickBestNodeId(Set<Node> nodes) {
        String bestNodeId = null;
        // Find a nearby node or pick one arbitrarily
        for (Node node : nodes) {

            if(node.isNearby()) {
                Logging.debug("WEAR_TEST", "Node nearby: " + node.getId() + ", " + node.getDisplayName());
                return node.getId();
            }

            bestNodeId = node.getId();
            Logging.debug("WEAR_TEST", "Best leftover node: " + node.getId() + ", " + node.getDisplayName());
        }

        return bestNodeId;
    }


    /**
     * The OK button casts the context to Activity and finishes it, so this dialog needs an
     * Activity context. StyleHelper restyles the dialog only after show() has been called.
     */
    private void showNoNodesDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage("No mobile device connected!")
                .setCancelable(true)
                .setPositiveButton(context.getString(R.string.Ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ((Activity)context).finish();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
        new StyleHelper(context).updateDialogUiTheme(alert);
    }


    /**
     * AsyncTask.execute must be called on the main thread, and MessageTask shows a dialog, so this
     * method is for UI-thread callers.
     */
    public void sendMessage(String message) {
        Logging.debug("WEAR_TEST", "send message method fired");
        new MessageTask(this.context, message).execute();
    }


    public void sendCommand(String command, String iden) {
        Logging.debug("WEAR_TEST", "Sending command: " + iden);
        // The command name becomes the data map key and iden becomes its value. All commands share
        // the /commands path, so each call replaces the item written by the previous one.
        PutDataMapRequest req = PutDataMapRequest.create("/commands");
        req.getDataMap().putString(command, iden);
        PutDataRequest request = req.asPutDataRequest();
        request.setUrgent();
        Wearable.getDataClient(context).putDataItem(request);
    }


    public void sendQueries(String path, String mes) {
        PutDataMapRequest req = PutDataMapRequest.create("/wear_transfer");
        // The preference set is copied into a list because putStringArrayList takes an ArrayList.
        // A set has no defined order, so the list order is arbitrary.
        List<String> queriesList = new ArrayList<>(Preferences.getStringSet("WEAR_TRANSFER"));
        req.getDataMap().putStringArrayList("queries", (ArrayList<String>) queriesList);
        Logging.debug("WEAR_TEST", "Sending " + queriesList.size() + " queries");
        // Logs the byte length of the list's string form in the platform default charset; for
        // example, [a, bc] gives 7.
        Logging.debug("WEAR_TEST", "Queries size:" + queriesList.toString().getBytes().length);

        // A fresh UUID on every send makes the item differ from the last one, so the watch gets a
        // change event even when the query set is unchanged.
        req.getDataMap().putString("wear_dummy", UUID.randomUUID().toString());
        PutDataRequest request = req.asPutDataRequest();
        request.setUrgent();
        Task<DataItem> putTask = Wearable.getDataClient(context).putDataItem(request);
        putTask.addOnSuccessListener(new OnSuccessListener<DataItem>() {
            @Override
            public void onSuccess(DataItem dataItem) {
                Logging.debug("WEAR_TEST", "Success sending queries");
            }
        });
        putTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Logging.debug("WEAR_TEST", "Failure sending queries " + "\n" + e.getLocalizedMessage());
            }
        });
    }


    public void sendWorkoutTimer(long timer) {
        PutDataMapRequest req = PutDataMapRequest.create("/mobile_workout_timer");
        // Apart from this zero check the argument is not used. Any nonzero value sends the current
        // wall-clock time in milliseconds, not the timer passed in.
        if(timer == 0) { //send negative value to indicate that the timers need to be stopped
            req.getDataMap().putLong("mobile_workout_timer", -11111);
            Logging.debug("WEAR_TEST", "Sending timer stop");
        } else {
            req.getDataMap().putLong("mobile_workout_timer", Calendar.getInstance().getTimeInMillis());
            Logging.debug("WEAR_TEST", "Sending timer: " + new Date());
        }
        req.getDataMap().putString("mobile_dummy", UUID.randomUUID().toString());
        PutDataRequest request = req.asPutDataRequest();
        request.setUrgent();
        Wearable.getDataClient(context).putDataItem(request);
    }

    /**
     * Forwards both values unchanged. The log passes timerStart to new Date, which treats it as
     * epoch milliseconds.
     */
    public void sendPauseTimer(long timerStart, long timerRemaining) {
        Logging.debug("WEAR_TEST", "Sending pause timer: " + new Date(timerStart) + ", selected: " + timerRemaining);
        PutDataMapRequest req = PutDataMapRequest.create("/mobile_pause_timer");
        req.getDataMap().putLong("mobile_pause_timer_start", timerStart);
        req.getDataMap().putLong("mobile_pause_timer_selected", timerRemaining);
        req.getDataMap().putString("mobile_dummy", UUID.randomUUID().toString());
        PutDataRequest request = req.asPutDataRequest();
        request.setUrgent();
        Wearable.getDataClient(context).putDataItem(request);
    }


    /**
     * Sends the start time, the remaining milliseconds, the numeric id and the UUID of one
     * exercise's timer as a single item on /exercise_timer_mobile. Unlike the workout timers, it
     * uses the wear_dummy key for its random entry.
     */
    public void sendExerciseTimer(long timerStart, long timerRemaining, String exerciseUuid, long exId) {
        Logging.debug("WEAR_TEST", "Sending exercise timer: " + new Date(timerStart) + ", selected millis: " + timerRemaining);
        PutDataMapRequest req = PutDataMapRequest.create("/exercise_timer_mobile");
        req.getDataMap().putLong("exercise_timer_start", timerStart);
        req.getDataMap().putLong("exercise_timer_selected", timerRemaining);
        req.getDataMap().putLong("exercise_timer_id", exId);
        // The exercise UUID is stored under the "exercise_timer_uuid" key. The watch side has to
        // read it under that exact key.
        req.getDataMap().putString("exercise_timer_uuid", exerciseUuid);
        req.getDataMap().putString("wear_dummy", UUID.randomUUID().toString());
        PutDataRequest request = req.asPutDataRequest();
        request.setUrgent();
        Wearable.getDataClient(context).putDataItem(request);
    }


    public void sendExerciseQueries(String path, String mes) {
        Logging.debug("WEAR_TEST", "Sending queries");
        PutDataMapRequest req = PutDataMapRequest.create("/wear_transfer_exercises");
        List<String> queriesList = new ArrayList<>(Preferences.getStringSet("WEAR_TRANSFER_EXERCISES"));
        Logging.debug("WEAR_TEST", "Sending " + queriesList.size() + " queries");

        // The list is turned into bytes with Java object serialization and sent as an Asset rather
        // than a string array. The receiver must read those bytes back with ObjectInputStream as
        // an ArrayList of strings.
        ByteArrayOutputStream baos=new ByteArrayOutputStream();
        ObjectOutputStream oos= null;
        try {
            oos = new ObjectOutputStream(baos);
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            oos.writeObject(queriesList);
        } catch (IOException e) {
            e.printStackTrace();
        }
        byte[] queriesListAsAssetArray =baos.toByteArray();
        req.getDataMap().putAsset("queries", Asset.createFromBytes(queriesListAsAssetArray));
        req.getDataMap().putString("wear_dummy", UUID.randomUUID().toString());
        PutDataRequest request = req.asPutDataRequest();
        request.setUrgent();
        Task<DataItem> putTask = Wearable.getDataClient(context).putDataItem(request);
        putTask.addOnSuccessListener(new OnSuccessListener<DataItem>() {
            @Override
            public void onSuccess(DataItem dataItem) {
                Logging.debug("WEAR_TEST", "Success sending exercise queries");
            }
        });
        putTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Logging.debug("WEAR_TEST", "Failure sending exercise queries " + "\n" + e.getLocalizedMessage());
            }
        });
    }


    public void sendSettings() {
        // Returns without sending when the watch app is not marked connected or while a sync is
        // running. runAfterSync calls this at its end.
        if(!Preferences.getBoolean("WEAR_APP_CONNECTED")) {
            return;
        }

        if(Preferences.getBoolean("SYNC_RUNNING", false)) {
            return;
        }

        PutDataMapRequest req = PutDataMapRequest.create("/wear_transfer_settings");
        // Keys read with one argument use the Preferences default. The keys with explicit defaults
        // send false for FIT_ENABLED, SETS_DETECT and FULLSCREEN_BREAKTIMER, true for
        // UNITS_CALORIES_KKAL, 61000 ms for LAST_COUNTDOWN_TIME, and empty strings for the
        // subscription fields when unset.
        req.getDataMap().putBoolean("COUNT_CALORIES", Preferences.getBoolean("COUNT_CALORIES"));
        req.getDataMap().putBoolean("AUTO_COUNTDOWN", Preferences.getBoolean("AUTO_COUNTDOWN"));
        req.getDataMap().putBoolean("UNITS_WEIGHT_KG", Preferences.getBoolean("UNITS_WEIGHT_KG"));
        req.getDataMap().putBoolean("UNITS_WEIGHT_LB", Preferences.getBoolean("UNITS_WEIGHT_LB"));
        req.getDataMap().putBoolean("UNITS_WEIGHT_ST", Preferences.getBoolean("UNITS_WEIGHT_ST"));
        req.getDataMap().putBoolean("UNITS_METRIC", Preferences.getBoolean("UNITS_METRIC"));
        req.getDataMap().putBoolean("WORKOUT_OLD_LOGS", Preferences.getBoolean("WORKOUT_OLD_LOGS"));
        req.getDataMap().putBoolean("WORKOUT_REVERSE_LOGS", Preferences.getBoolean("WORKOUT_REVERSE_LOGS"));
        req.getDataMap().putBoolean("DARK_THEME", Preferences.getBoolean("DARK_THEME"));
        req.getDataMap().putBoolean("BREAK_TIME", Preferences.getBoolean("BREAK_TIME"));
        req.getDataMap().putBoolean("FIT_ENABLED", Preferences.getBoolean("FIT_ENABLED", false));
        req.getDataMap().putBoolean("UNITS_DISTANCE_KM", Preferences.getBoolean("UNITS_DISTANCE_KM"));
        req.getDataMap().putBoolean("UNITS_CALORIES_KKAL", Preferences.getBoolean("UNITS_CALORIES_KKAL", true));
        req.getDataMap().putBoolean("SETS_DETECT", Preferences.getBoolean("SETS_DETECT", false));
        req.getDataMap().putBoolean("FULLSCREEN_BREAKTIMER", Preferences.getBoolean("FULLSCREEN_BREAKTIMER", false));
        req.getDataMap().putLong("LAST_COUNTDOWN_TIME", Preferences.getLong("LAST_COUNTDOWN_TIME", 61000L));
        req.getDataMap().putFloat("LAST_WEIGHT", Preferences.getFloat("LAST_WEIGHT"));
        // The language is read from LocaleHelper at send time, not from Preferences.
        String locale = LocaleHelper.getLanguage(context);
        req.getDataMap().putString("locale", locale);
        req.getDataMap().putString("SUBSCRIPTION_VALID_UNTIL", Preferences.getString("SUBSCRIPTION_VALID_UNTIL", ""));
        req.getDataMap().putString("SUBSCRIPTION_TYPE", Preferences.getString("SUBSCRIPTION_TYPE", ""));
        req.getDataMap().putString("wear_dummy", UUID.randomUUID().toString());
        PutDataRequest request = req.asPutDataRequest();
        request.setUrgent();
        Task<DataItem> putTask = Wearable.getDataClient(context).putDataItem(request);
        putTask.addOnCompleteListener(new OnCompleteListener<DataItem>() {
            @Override
            public void onComplete(Task<DataItem> task) {
                // getResult() throws on a failed task; failures are logged by the failure listener
                if (task.isSuccessful()) {
                    Logging.debug("WEAR_TEST", "onResult result:" + task.getResult().toString());
                }
            }
        });
        putTask.addOnSuccessListener(new OnSuccessListener<DataItem>() {
            @Override
            public void onSuccess(DataItem dataItem) {
                Logging.debug("WEAR_TEST", "Success sending data");
            }
        });
        putTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Logging.debug("WEAR_TEST", e.getLocalizedMessage());
            }
        });
    }


    /**
     * Everything that needs to be called after mobile sync
     */
    public void runAfterSync() {
        if(!Preferences.getBoolean("WEAR_APP_CONNECTED")) {
            return;
        }

        // Each list is sent only when its preference set is non-empty. An empty set leaves the
        // watch's earlier item on that path as it was.
        if(!Preferences.getStringSet("WEAR_TRANSFER_EXERCISES").isEmpty()) {
            sendExerciseQueries("", "");
        } else {
            Logging.debug("WEAR_TEST", "After sync: exercises string set empty");
        }

        if(!Preferences.getStringSet("WEAR_TRANSFER").isEmpty()) {
            sendQueries("", "");
        } else {
            Logging.debug("WEAR_TEST", "After sync: general string set empty");
        }
        // Settings go last and are called here whenever the connected check passes. sendSettings
        // still returns early while SYNC_RUNNING is true, so that flag must be cleared before this
        // method runs for the settings to reach the watch.
        sendSettings();
    }

    public void requestWearData() {
        if(!Preferences.getBoolean("WEAR_APP_CONNECTED")) {
            return;
        }

        Logging.debug("WEAR_TEST", "Requesting wear data");
        // A constant value plus a fresh UUID means every call changes the item, so the watch sees
        // each request even when requests repeat.
        PutDataMapRequest req = PutDataMapRequest.create("/wear_request");
        req.getDataMap().putString("wear_request", "wear_request");
        req.getDataMap().putString("wear_dummy", UUID.randomUUID().toString());
        PutDataRequest request = req.asPutDataRequest();
        request.setUrgent();
        Wearable.getDataClient(context).putDataItem(request);
    }
}

package com.lannera.point;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import com.lannera.point.util.ExerciseTimer;
import com.lannera.point.util.FileSender;
import com.lannera.point.util.GoogleFitHelper;
import com.lannera.point.util.Logging;
import com.lannera.point.util.Preferences;
import com.lannera.point.util.WearCommunicationHelper;
import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Stack;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements DataClient.OnDataChangedListener,
        MessageClient.OnMessageReceivedListener,
        CapabilityClient.OnCapabilityChangedListener {

    private Fragment currentFragment;


    private HashMap<String, Stack<Fragment>> mStacks;

    public enum WindowSizeClass {
        COMPACT,
        MEDIUM,
        EXPANDED
    }

    private DBAdapter myDBAdapter;

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        Logging.debug("WEAR_TEST", "onDataChanged: " + dataEvents);

        Logging.debug("WEAR_TEST", "got events");
        Logging.debug("WEAR_TEST", "start going through events");
        for (DataEvent dataEvent : dataEvents) {

            String path = dataEvent.getDataItem().getUri().getPath(); // Get the path in order to compare
            Logging.debug("WEAR_TEST", "Event path: " + path);
            if ("/commands".equals(path)) {//Received a command from the Wear device to send all data from the phone DB
                if (dataEvent.getType() == DataEvent.TYPE_DELETED) {
                    continue;
                }
                DataMapItem dataMapItem = DataMapItem.fromDataItem(dataEvent.getDataItem());
                Logging.debug("WEAR_TEST", "Event DataMap: " + dataMapItem.getDataMap().toString());
                Logging.debug("WEAR_TEST", "Got database send command, initiating transfer");


                FileSender.syncData(this);
            } else if ("/workout_timer".equals(path)) { // This is what changes when the WorkoutTimer starts
                long timer = DataMapItem.fromDataItem(dataEvent.getDataItem()).getDataMap().getLong("workout_timer");
                long delay = Calendar.getInstance().getTimeInMillis() - timer;
                // -11111 marks a stop command from the wear device
                if (timer == -11111) {
                    if (WorkoutTimer.isRunning()) {
                        WorkoutTimer.stop();
                        Logging.debug("WEAR_TEST", "Stopping workout timer with value " + timer);
                    }
                } else {
                    if (!WorkoutTimer.isRunning()) {
                        long resultDelay;

                        Logging.debug("WEAR_TEST", "Time difference due to delay: " + delay);

                        if (delay % 1000 < 200) {
                            resultDelay = delay + 1000;
                        } else if (delay % 1000 > 200 && delay % 1000 < 400) {
                            resultDelay = delay + 800;
                        } else {
                            resultDelay = delay + 600;
                        }
                        WorkoutTimer.launch(0, this, resultDelay);
                        Logging.debug("WEAR_TEST", "Got workout start time: " + timer + ", " + new Date(timer));
                        Logging.debug("WEAR_TEST", "Current date: " + new Date(Calendar.getInstance().getTimeInMillis()));
                        Logging.debug("WEAR_TEST", "Total calculated difference: " + resultDelay);
                    }
                }

            } else if ("/pause_timer".equals(path)) {
                if (!FullScreenBreakTimer.isOpen) {
                    DataMapItem dataMapItem = DataMapItem.fromDataItem(dataEvent.getDataItem());
                    long timer = dataMapItem.getDataMap().getLong("pause_timer_start");
                    long selected = dataMapItem.getDataMap().getLong("pause_timer_selected");
                    if (timer == -11111) {

                        if (Timer.isRunning()) {
                            Logging.debug("WEAR_TEST", "Stopping pause timer with value" + timer);
                            Timer.stop();
                        }


                    } else {
                        if (!Timer.isRunning()) {
                            FullScreenBreakTimer.stopManually = false;
                            long delay = Calendar.getInstance().getTimeInMillis() - timer;
                            long start = selected - delay;


                            Timer.launch(selected, this);
                            //Show full screen wear timer
                            if (mStacks.get("0").lastElement() instanceof LogView) {
                                if (Preferences.getBoolean("FULLSCREEN_BREAKTIMER")) {
                                    FullScreenBreakTimer.start(this, 0, 1472, "workoutName", "");
                                }
                            } else if (mStacks.get("1").lastElement() instanceof LogViewViewPager) {
                                if (Preferences.getBoolean("FULLSCREEN_BREAKTIMER")) {
                                    FullScreenBreakTimer.start(this, 0, 1472, "workoutName", "");
                                }
                            } else if (mStacks.get("2").lastElement() instanceof LogView) {
                                if (Preferences.getBoolean("FULLSCREEN_BREAKTIMER")) {
                                    FullScreenBreakTimer.start(this, 0, 1472, "workoutName", "");
                                }
                            }
                            Logging.debug("WEAR_TEST", "Got pause start time: " + timer + "; " + new Date(timer));
                            Logging.debug("WEAR_TEST", "Current date: " + new Date(Calendar.getInstance().getTimeInMillis()));
                            Logging.debug("WEAR_TEST", "Time difference due to delay: " + delay);
                            Logging.debug("WEAR_TEST", "Time left: " + start);
                        }

                    }

                }
            } else if ("/exercise_timer".equals(path)) {
                if (!FullScreenBreakTimer.isOpen) {
                    DataMapItem dataMapItem = DataMapItem.fromDataItem(dataEvent.getDataItem());
                    long timer = dataMapItem.getDataMap().getLong("exercise_timer_start");
                    long selected = dataMapItem.getDataMap().getLong("exercise_timer_selected");
                    String uuid = dataMapItem.getDataMap().getString("exercise_timer_uuid");
                    ExerciseTimer.setWorkoutId(dataMapItem.getDataMap().getLong("exercise_timer_id"));
                    if (timer == -11111) {
                        Logging.debug("WEAR_TEST", "Got exercise stop value: " + timer);
                        if (ExerciseTimer.isRunning()) {
                            if (FullScreenBreakTimer.isOpen) {
                                FullScreenBreakTimer.stopManually = true;
                            }
                            Logging.debug("WEAR_TEST", "Stopping exercise timer with value" + timer);
                            if (mStacks.get("0").lastElement() instanceof LogView) {
                                if (((LogView) mStacks.get("0").lastElement()).getExerciseUUID().equals(uuid)) {
                                    ((LogView) mStacks.get("0").lastElement()).stopExerciseTimerFromWear();
                                }

                            } else if (mStacks.get("1").lastElement() instanceof LogViewViewPager) {
                                if (getLogPager().getCurrentLogView().getExerciseUUID().equals(uuid)) {
                                    getLogPager().getCurrentLogView().stopExerciseTimerFromWear();
                                }

                            } else if (mStacks.get("2").lastElement() instanceof LogView) {
                                if (((LogView) mStacks.get("2").lastElement()).getExerciseUUID().equals(uuid)) {
                                    ((LogView) mStacks.get("2").lastElement()).stopExerciseTimerFromWear();
                                }
                            } else {
                                ExerciseTimer.stop();
                            }
                        }
                    } else {
                        if (!Timer.isRunning()) {


                            FullScreenBreakTimer.stopManually = false;

                            long delay = Calendar.getInstance().getTimeInMillis();

                            selected = selected * 1000;

                            Logging.debug("WEAR_TEST", "Got exercise start time: " + timer + "; " + new Date(timer));
                            Logging.debug("WEAR_TEST", "Current date: " + new Date(Calendar.getInstance().getTimeInMillis()));
                            Logging.debug("WEAR_TEST", "Time difference due to delay: " + (delay - timer));
                            Logging.debug("WEAR_TEST_BT", "Time left: " + selected);
                            Logging.debug("WEAR_TEST_BT", "Time selected: " + selected / 1000);

                            ExerciseTimer.removeAllDelegates();
                            ExerciseTimer.setStartTime(selected - 1000);
                            ExerciseTimer.setStartedFromWear(true);
                            if (mStacks.get("0").lastElement() instanceof LogView) {
                                if (((LogView) mStacks.get("0").lastElement()).getExerciseUUID().equals(uuid)) {
                                    ExerciseTimer.setDelegate((LogView) mStacks.get("0").lastElement(), this);

                                    ((LogView) mStacks.get("0").lastElement()).startExerciseTimerFromWear(selected, selected / 1000);


                                }

                            }
                            if (mStacks.get("1").lastElement() instanceof LogViewViewPager) {
                                if (getLogPager().getCurrentLogView().getExerciseUUID().equals(uuid)) {
                                    ExerciseTimer.setDelegate(getLogPager().getCurrentLogView(), this);
                                    getLogPager().getCurrentLogView().startExerciseTimerFromWear(selected, selected / 1000);


                                }

                            }
                            if (mStacks.get("2").lastElement() instanceof LogView) {
                                if (((LogView) mStacks.get("2").lastElement()).getExerciseUUID().equals(uuid)) {
                                    ExerciseTimer.setDelegate((LogView) mStacks.get("2").lastElement(), this);
                                    ((LogView) mStacks.get("2").lastElement()).startExerciseTimerFromWear(selected, selected / 1000);

                                }
                            }
                            if (!(mStacks.get("0").lastElement() instanceof LogView) && !(mStacks.get("1").lastElement() instanceof LogViewViewPager) && !(mStacks.get("2").lastElement() instanceof LogView)) {
                                ExerciseTimer.launch(selected, this);
                            }


                        }
                    }
                }

            } else if ("/fit_session".equals(path)) {
                DataMapItem dataMapItem = DataMapItem.fromDataItem(dataEvent.getDataItem());
                ArrayList<String> sessions = dataMapItem.getDataMap().getStringArrayList("fit");
                if (sessions == null) {
                    Logging.debug("WEAR_TEST", "Fit sessions transferred null");
                    continue;
                }
                for (int index = 0; index < sessions.size(); index++) {
                    try {
                        JSONObject object = new JSONObject(sessions.get(index));
                        object = object.getJSONObject("object");
                        long start = object.getLong("start");
                        long end = object.getLong("end");
                        int calories = object.getInt("calories");
                        String nextExerciseName = object.getString("name");
                        Logging.debug("WEAR_TEST", "Got fitness session for workout: " + nextExerciseName);
                        Logging.debug("WEAR_TEST", "Got pause start time: " + start + "; " + new Date(start));
                        Logging.debug("WEAR_TEST", "Got pause end time time: " + end + "; " + new Date(end));
                        Logging.debug("WEAR_TEST", "Got calories: " + calories);

                        if (start != 0 || end != 0) {
                            GoogleFitHelper helper = new GoogleFitHelper(this);
                            helper.uploadTestData(nextExerciseName, new Date(start), new Date(end), calories);
                        }
                    } catch (JSONException e) {

                    }
                }
                Wearable.getDataClient(this).deleteDataItems(dataMapItem.getUri());
            } else if ("/mobile_request".equals(path)) {
                WearCommunicationHelper.getInstance(this).runAfterSync();
            }

            if (dataEvent.getDataItem().getUri().getPath().equals("/ourAppDatabase")) {
                Preferences.putBoolean("WEAR_APP_CONNECTED", true);
            } else if (dataEvent.getDataItem().getUri().getPath().equals("/wear_transfer")) {
                Preferences.putStringSet("WEAR_TRANSFER", new HashSet<>());
            } else if (dataEvent.getDataItem().getUri().getPath().equals("/wear_transfer_exercises")) {
                Preferences.putStringSet("WEAR_TRANSFER_EXERCISES", new HashSet<>());
            }


            if (path.equals("/mobile_transfer")) {
                DataMapItem dataMapItem = DataMapItem.fromDataItem(dataEvent.getDataItem());
                TransferTask transferTask = new TransferTask(this, dataMapItem);
                transferTask.execute();
            } else if (path.equals("/mobile_transfer_settings")) {
                DataMapItem dataMapItem = DataMapItem.fromDataItem(dataEvent.getDataItem());
                Preferences.putLong("LAST_COUNTDOWN_TIME", dataMapItem.getDataMap().getLong("LAST_COUNTDOWN_TIME"));
            }
        }
    }

    private class TransferTask extends AsyncTask {
        DataMapItem item;

        public TransferTask(Context context, DataMapItem item) {
            this.item = item;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object[] objects) {

            ArrayList<String> stringQueries = item.getDataMap().getStringArrayList("queries");
            ArrayList<String> json = item.getDataMap().getStringArrayList("json");
            if (stringQueries == null || stringQueries.isEmpty())
                return null;


            Logging.debug("WEAR_TEST", "Got " + stringQueries.size() + " queries, executing...");

            for (int index = 0; index < stringQueries.size(); index++) {
                try {
                    Cursor cursor;
                    Logging.debug("WEAR_TEST", stringQueries.get(index));
                    cursor = myDBAdapter.open().rawQuery(stringQueries.get(index), null);
                    Logging.debug("WEAR_TEST", "Handled cursor count: " + cursor.getCount());
                    if (cursor.moveToFirst()) {
                        Logging.debug("WEAR_TEST", "handled log row id: " + cursor.getLong(1));
                    }
                    Logging.debug("WEAR_TEST", DatabaseUtils.dumpCursorToString(cursor));


                } catch (Exception e) {
                    Logging.debug("WEAR_TEST", e.getLocalizedMessage());
                }
            }
            if (json != null && !json.isEmpty()) {
                for (int index = 0; index < json.size(); index++) {
                    try {
                        Logging.debug("WEAR_TEST", json.get(index));
                        JSONObject journalRow = new JSONObject(json.get(index));

                        myDBAdapter.insertJournalRow(json.get(index), ((JSONObject) journalRow.get("object")).getString("id"));
                    } catch (JSONException e) {
                        Logging.debug("WEAR_TEST", e.getLocalizedMessage());
                    }
                }
            } else {
                Logging.debug("WEAR_TEST", "Json set is null or empty");
            }

            Wearable.getDataClient(MainActivity.this).deleteDataItems(item.getUri());
            myDBAdapter.close();
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {

            try {
                refreshUIAfterSync();
            } catch (Exception e) {

            }
            startSyncTask();

        }

    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        Logging.debug("WEAR_TEST", "Wear message incoming from " + messageEvent.getSourceNodeId());
        Logging.debug("WEAR_TEST", "Got message from wear: " + new String(messageEvent.getData()));
        if (new String(messageEvent.getData()).equals("send_db")) {
            FileSender.syncData(this);
        }
    }


    @Override
    public void onCapabilityChanged(CapabilityInfo capabilityInfo) {
        Logging.debug("WEAR_TEST", "onCapabilityChanged: " + capabilityInfo);
    }



    class ViewPagerAdapter extends FragmentPagerAdapter {
        final int PAGE_COUNT = 5; // Total number of tabs

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {

            currentFragment = (Fragment) object;

            super.setPrimaryItem(container, position, object);

        }

        @Override
        public Fragment getItem(int position) {
            // Return the corresponding container for each tab
            switch (position) {
                case 0:
                    return new ExercisesContainer();
                case 1:
                    return new WorkoutContainer();
                case 2:
                    return new LogsContainer();
                case 3:
                    return new BodyTrackerContainer();
                case 4:
                    return new MoreContainer();
                default:
                    return null;
            }
        }


        @Override
        public int getCount() {
            // Total number of tabs
            return PAGE_COUNT;
        }
    }


    public void stopScroll() {

    }

    public void doScroll() {

    }



    public static boolean checkIfHuawei() {
        return false;
    }
}

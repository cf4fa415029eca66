package com.lannera.point;
import android.content.SharedPreferences;
import android.database.Cursor;

import androidx.appcompat.app.AppCompatActivity;
import com.lannera.point.util.Logging;
import com.lannera.point.util.TimeBasedHelper;
import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.MessageClient;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives wearable data, message and capability events.
 */
public class MainActivity extends AppCompatActivity
        implements DataClient.OnDataChangedListener,
        MessageClient.OnMessageReceivedListener,
        CapabilityClient.OnCapabilityChangedListener {

    private SharedPreferences prefs;
    SharedPreferences.Editor editor;
    private DBAdapter myDBAdapter;

    /**
     * With checkUUUIDMatch, an existing local workout is updated or deleted; without it, a new
     * workout is inserted from pull data. executeAl controls whether nameAlgorithmWorkouts runs
     * first.
     */
    private void manageWorkoutRow(boolean checkUUUIDMatch, JSONObject order, String server_updated_at, String deleted_at, String exUUID, JSONArray workouts_backsoap, JSONObject jsonWOname, JSONObject logsJourJsonObj, int exId, Date d, boolean executeAl) throws JSONException{		//	First get the date formats set up

        // Server and local updated_at values are both parsed with this pattern.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());


        // The flag is committed synchronously before any row changes.
        editor.putBoolean("WORKOUT_UPDATED", true);
        editor.commit();

        if (checkUUUIDMatch) {
            Cursor curMatch = myDBAdapter.getWorkoutRowWithUUID(exUUID);

            String workout_title = "";
            String local_updated_at = "";
            if (curMatch.moveToFirst()) {
                workout_title = curMatch.getString(2);
                local_updated_at = curMatch.getString(16);
            }
            if(curMatch != null) curMatch.close();

            // Deleted on the server: remove it from the db and from the journal
            if(deleted_at != null) {
                Logging.debug("FP_SYNC", "Deleting workout from db and journal");
                // The local title is read from the matched row and stays empty when no row
                // matched.
                myDBAdapter.deleteWorkout(workout_title, exUUID, deleted_at, false);
                myDBAdapter.deleteJournalRowWithUUID(exUUID);
            } else {
                Logging.debug("FP_SYNC", "Managing workout, updating workout row");
                int order_id = 0;
                //update name here also
                if(executeAl) {
                    try {
                        // Runs before name is read from order below, so any change this call makes
                        // to order's name is picked up.
                        nameAlgorithmWorkouts(order.getString("name"), 1000, workouts_backsoap, jsonWOname, sdf, d, order, logsJourJsonObj, deleted_at, exId);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                String name = "";
                String desc = "";
                JSONArray items = null;
                try {
                    name = order.getString("name");
                    order_id = order.getInt("order_id");
                    items = order.getJSONArray("items");
                } catch(JSONException e) {
                    e.printStackTrace();
                }

                try {
                    desc = order.getString("description");
                } catch(JSONException e) {
                    e.printStackTrace();
                }

                //although the field exists it can be empty
                Date localTime = null;
                Date serverTime = null;
                try {
                    localTime = sdf.parse(local_updated_at);
                    serverTime = sdf.parse(server_updated_at);
                } catch (ParseException e) {
                    e.printStackTrace();
                    Logging.debug("FP_SYNC", "getting updated_at at server-local date comparsion found no value");
                }
                // Server data wins only when strictly newer; equal timestamps keep the local row.
                if(localTime.compareTo(serverTime) < 0) {
                    Logging.debug("FP_SYNC", "Updating workout wo row, server data is younger");
                    myDBAdapter.updateWorkout(workout_title, name, desc, order_id, exUUID, server_updated_at, false);
                    Cursor secondCur = myDBAdapter.getJournalRow(exUUID);
                    if(secondCur.moveToFirst()) {
                        Logging.debug("FP_SYNC", "Updating local workout in journal, server is younger");
                        //Update workout in Journal
                        JSONObject journalRow = new JSONObject(secondCur.getString(2));
                        ((JSONObject) journalRow.get("object")).put("name", name);
                        ((JSONObject) journalRow.get("object")).put("description", desc);
                        ((JSONObject) journalRow.get("object")).put("order_id", order_id);
                        // The pending journal entry takes the server's name, description and order
                        // so a later push does not undo them.
                        myDBAdapter.updateJournalRowWithUUID(exUUID, journalRow.toString());

                        if(secondCur != null) secondCur.close();
                    }
                    // Logs store the workout by name, so a rename has to be carried into them.
                    if(!workout_title.equals(name))
                        myDBAdapter.updateLogsWorkoutName(workout_title, name, "");
                } else {
                    Logging.debug("FP_SYNC", "Local workout data is younger, ignoring server wo data and pushing local");
                    // Later exercise updates use the local workout name when local data is kept.
                    name = workout_title;
                }

                // When the server sends no items, the local exercises are left unchanged.
                if(items != null) {
                    Cursor cur_journal = myDBAdapter.getJournalRow(exUUID);
                    if(cur_journal.moveToFirst()) {
                        try {
                            Logging.debug("FP_SYNC", "Managing workout row found a uuid match, merging objects.");
                            JSONObject journal_ex = new JSONObject(cur_journal.getString(2));
                            JSONArray items_journ = journal_ex.getJSONObject("object").getJSONArray("items");

                            // Server and journal items are merged first, and the journal stores
                            // the merged list, so local item edits survive the pull.
                            items = mergeWorkoutExercises(items, items_journ, exUUID, deleted_at, name, sdf);
                            journal_ex.getJSONObject("object").put("items", items);
                            myDBAdapter.updateJournalRowWithUUID(exUUID, journal_ex.toString());
                        } catch(JSONException je) {
                            Logging.debug("SYNC_ERROR", "Could not get journal exercises");
                        }

                        // true tells the update that a journal entry exists for this workout.
                        manageWorkoutExercisesUpdate(items, sdf, name, true, server_updated_at, deleted_at, exUUID);
                    } else {
                        Logging.debug("FP_SYNC", "Managing workout row found no uuid match for uuid: " + exUUID + ", updating from server data.");
                        manageWorkoutExercisesUpdate(items, sdf, name, false, server_updated_at, deleted_at, exUUID);
                    }
                    if(cur_journal != null) cur_journal.close();
                }
            }
        } else {
            // A workout deleted on the server with no local row has nothing to insert.
            if (deleted_at != null) return;

            Logging.debug("FP_SYNC", "Inserting new workout from pull data");

            // A journal row for this UUID is a local change not yet pushed.
            Cursor curJournal = myDBAdapter.getJournalRow(exUUID);
            if (curJournal.moveToFirst()) {
                Date journ_deleted = null;
                Date serv_updated = null;
                try {
                    JSONObject jsObj = new JSONObject(curJournal.getString(2));

                    journ_deleted = sdf.parse(jsObj.getJSONObject("object").getString("deleted_at"));
                    serv_updated = sdf.parse(server_updated_at);
                } catch (ParseException e) {
                    e.printStackTrace();
                    Logging.debug("FP_SYNC", "getting updated_at at server-local date comparsion found no value");
                } catch(JSONException je) {
                    Logging.debug("FP_SYNC", "JSON Exception getting locla updated at when comparing workout objects");
                }
                // Local deletion is newer than the server data: keep it
                if (journ_deleted.compareTo(serv_updated) > 0) {
                    return;
                }
                // Server data is newer, so the pending local entry is dropped and the server copy
                // is inserted.
                myDBAdapter.deleteJournalRowWithUUID(exUUID);
            }
            if(curJournal != null) curJournal.close();

            /**NAME ALGORITHM*/
            if(executeAl) {
                try {
                    // Runs before name is read from order below, so any change this call makes to
                    // order's name is picked up.
                    nameAlgorithmWorkouts(order.getString("name"), 1000, workouts_backsoap, jsonWOname, sdf, d, order, logsJourJsonObj, deleted_at, exId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            String name = "";
            int order_id = 0;
            try {
                name = order.getString("name");
                order_id = order.getInt("order_id");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            JSONArray items = null;
            try {
                items = order.getJSONArray("items");
            } catch (JSONException e) {

            }

            String desc = "";
            try {
                desc = order.getString("description");
            } catch (JSONException e) {

            }

            // The workout row is inserted before its items, which refer to it by name.
            myDBAdapter.insertWorkoutWoRow(name, desc, order_id, exUUID, server_updated_at, false, false);

            Logging.debug("FP_SYNC", "Inserting new workout exercises from pull data");

            if (items != null) {
                Cursor check = null;
                for (int i = 0; i < items.length(); i++) { // iterates through workout items

                    try {
                        JSONObject jsonObject = items.getJSONObject(i);

                        // Items that are not exercises are stored as plain rows with their label
                        // and order, and the exercise lookup is skipped.
                        if(!jsonObject.getString("type").equals("exercise")) {

                            String workout_item_id = jsonObject.getString("id");
                            int order_id1 = jsonObject.getInt("order_id");
                            String label = "";
                            try {
                                label = jsonObject.getString("label");
                            } catch (JSONException e) {
                                // optional field
                            }
                            myDBAdapter.insertWorkoutRow(name, 1, "", 0, 0, 10,  label, 0, 0, "", workout_item_id, order_id1, server_updated_at, false);
                            continue;
                        }

                        String workout_item_id = jsonObject.getString("id");
                        // The item is still stored when order_id is absent.
                        int order_id1 = 1111; // default when the item has no order_id
                        try {
                            order_id1 = jsonObject.getInt("order_id");
                        } catch (JSONException e) {
                            // optional field
                        }
                        String exercise_id = jsonObject.getString("exercise_id");
                        String target_set = null;
                        try {
                            target_set = (jsonObject.getString("target_set_nr"));
                        } catch (JSONException e) {
                            // optional field
                        }
                        String target_rep = null;
                        try {
                            target_rep = (jsonObject.getString("target_reps_nr"));
                        } catch (JSONException e) {
                            // optional field
                        }
                        int superSet = 0;
                        try {
                            superSet = jsonObject.getString("superset").equals("true") ? 1 : 0;
                        } catch (JSONException e) {
                            // optional field
                        }
                        // Server sends seconds; timed exercises carry "<break>4444<exercise timer>"
                        long lasBreakTimer = 0;
                        try {
                                // If last_breaktimer is missing, this throws before anything is
                                // set, so lasBreakTimer stays 0 and no timer is saved below.
                                Logging.debug("FP_TEST", "Got LB from server  " + jsonObject.getInt("last_breaktimer"));
                                long lastBreaktimerSeconds = jsonObject.getLong("last_breaktimer");
                                String lastBreaktimerInt = String.valueOf(lastBreaktimerSeconds);
                                if (lastBreaktimerInt.contains("4444")) {
                                    String exTimer = TimeBasedHelper.getExerciseTimer(lastBreaktimerInt);
                                    String savedBreaktimerTemp = TimeBasedHelper.getLastBreakTimer(lastBreaktimerInt);
                                    // Seconds become milliseconds plus one second. For example, 30
                                    // becomes 31000; if the helpers return "30" and "60", the
                                    // stored value is 31000444460.
                                    long savedBreaktimerMillis = Long.parseLong(savedBreaktimerTemp) * 1000L + 1000L;
                                    lasBreakTimer = Long.parseLong(savedBreaktimerMillis + "4444" + exTimer);
                                } else {
                                    lasBreakTimer = lastBreaktimerSeconds * 1000L + 1000L;
                                }
                                Logging.debug("FP_TEST", "Putting value in DB: " + lasBreakTimer);
                        } catch (JSONException e) {
                            // no break timer stored for this item
                        }

                        // The exercise is looked up by its UUID. With no match, the item is stored
                        // with an empty name and uid 0.
                        check = myDBAdapter.getExerciseRowWithUUID(exercise_id);
                        String ex_name = "";
                        long uid = 0L;
                        if (check.moveToFirst()) {
                            ex_name = check.getString(3);
                            uid = check.getLong(1);
                        }

                        long foreignKeyConstantId = myDBAdapter.insertWorkoutRowFromExercises(workout_item_id, name, ex_name, uid, target_set, target_rep, order_id1, superSet, server_updated_at, false);
                        // A timer is saved only when the server sent one, keyed by the new workout
                        // row's id.
                        if(lasBreakTimer > 0)
                            myDBAdapter.saveLastBreakTimer(foreignKeyConstantId, lasBreakTimer, "", false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // One cursor per item is closed after that item, whether or not parsing
                    // failed.
                    if(check != null) check.close();
                }
            }
        }
    }



    /**
     * Adds one history entry for a synced log, skipping duplicates already in listItems.
     */
    public void addLogToSort(ArrayList<ListViewItem> listItems, String lastUpdated, String exerciseName, String workoutName
            , String historyGlobal, int globExUpdateLog, String filter, String workout_ids, String exercise_ids) {


        // skip when no counter is stored for the current user
        if(prefs.getInt(prefs.getString("USER_LOGIN", "") + "_USER_COUNTER", 0) == 0)
            return;

        // An entry is added only if a journal log matches this workout, exercise and set_nr.
        Cursor colJournalResults = myDBAdapter.getJournalRowsLogs();
        colJournalResults.moveToFirst();

        boolean storable = false;
        while (colJournalResults.isAfterLast() == false) {

            try {
                JSONObject jsonJourLog = new JSONObject(colJournalResults.getString(2));
                if(((JSONObject)jsonJourLog.get("object")).getString("workout_id").equals(workout_ids) &&
                        ((JSONObject)jsonJourLog.get("object")).getString("exercise_id").equals(exercise_ids) &&
                        globExUpdateLog == ((JSONObject)jsonJourLog.get("object")).getInt("set_nr")) {
                    storable = true;
                }
            } catch (JSONException e) {
                Logging.debug("FP_SYNC", "Failed to parse the journal object in logs sorting");
            }

            colJournalResults.moveToNext();
        }

        if(!storable) {
            return;
        }

        Cursor curLogs;
        try {
            // A StringIndexOutOfBoundsException from the query means there is nothing to add.
            curLogs = myDBAdapter.getAllLogsRowsForSetCheck(lastUpdated, exerciseName, workoutName, globExUpdateLog, filter);
        } catch(java.lang.StringIndexOutOfBoundsException e) {
            return;
        }

        // A query with no rows ends here.
        if(curLogs != null && !curLogs.moveToFirst())
            return;

        for(int i = 0; i < listItems.size(); i++) {
            // One entry per day, exercise and workout; both dates must have at least ten
            // characters for the yyyy-MM-dd part.
            if(lastUpdated.substring(0, 10).equals(listItems.get(i).getDate().substring(0, 10))
                    && exerciseName.equals(listItems.get(i).getExerciseName())
                    && workoutName.equals(listItems.get(i).getWorkoutName()))

                return;
        }

        listItems.add(new ListViewItem(lastUpdated, exerciseName, workoutName, historyGlobal));
    }


    /**
     * Resolves a set_nr clash between an incoming server log and local journal logs for the same
     * workout and exercise, and returns the set_nr to use.
     */
    public int manageLogsOrder(int nr, JSONObject jsonObject, Date serverDateObj, SimpleDateFormat sdf) {

        //Get your journal content
        Cursor cursor = myDBAdapter.getJournal();

        //open JSONObject
        String exId = "";
        String wId = "";
        try {
            exId = jsonObject.getString("exercise_id");
            wId = jsonObject.getString("workout_id");
        } catch(JSONException js) {
            Logging.debug("FP_SYNC", "Could not get server exUUID or woUUID");
        }

        //-> move journal to first
        cursor.moveToFirst();
        // Starts at the server's set_nr and only grows; the final value is the set_nr the server
        // log should be stored with.
        int conflict_set_nr = nr;

        String jourExId = "";
        String jourWoId = "";
        String local_updated_at = "";
        JSONObject journalRow = null;
        //find a log whose nr is like this one: loop through journal
        while(cursor.isAfterLast() == false) {
            try {
                JSONObject journalEntry = new JSONObject(cursor.getString(2));
                // Only journal rows of type log take part in the set_nr check.
                if(!journalEntry.getString("type").equals("log")) {
                    cursor.moveToNext();
                    continue;
                }

                journalRow = journalEntry.getJSONObject("object");
                jourExId = journalRow.getString("exercise_id");

                jourWoId = journalRow.getString("workout_id");
                local_updated_at = journalRow.getString("updated_at");
            } catch(JSONException e) {
                Logging.debug("FP_SYNC", "Could not get journal json string value");
            }

            if(jourExId.equals(exId) && jourWoId.equals(wId)) {
                try {
                    if(conflict_set_nr == journalRow.getInt("set_nr")) {
                        Logging.debug("FP_SYNC", "Found log with the same set_nr. Resolving conflict for nr " + nr);

                        Date journalLocUpdDate = null;
                        try {
                            journalLocUpdDate = sdf.parse(local_updated_at);
                        } catch (ParseException e) {
                            e.printStackTrace();
                            Logging.debug("FP_SYNC", "getting updated_at at server-local date comparsion found no value");
                        }
                        Logging.debug("FP_SYNC", "Server date: " + sdf.format(serverDateObj));
                        Logging.debug("FP_SYNC", "Local date: " + sdf.format(journalLocUpdDate));
                        //local time < server time
                        if(journalLocUpdDate.compareTo(serverDateObj) < 0) {
                            Logging.debug("FP_SYNC", "Log order algorithm discovered that local data is older. Server data is being formatted accordingly");
                            int resolved_set_nr = conflict_set_nr + 1;
                            Logging.debug("FP_SYNC", "Conflict set_nr: " + conflict_set_nr + " , Resolved set_nr: " + resolved_set_nr);
                            try {
                                jsonObject.put("set_nr", resolved_set_nr);
                                JSONObject jsonSet = new JSONObject();
                                jsonSet.put("type", "log");
                                jsonSet.put("object", jsonObject);
                                // The journal row is keyed by the server log's id.
                                myDBAdapter.insertJournalRow(jsonSet.toString(), jsonObject.getString("id"));
                                Logging.debug("SYNc_LOG_ORDER", jsonSet.toString());
                            } catch (JSONException e) {

                            }
                            // Later journal logs are compared against the bumped number, so a
                            // local log already at 4 is checked next.
                            conflict_set_nr = resolved_set_nr;
                        } else {
                            // Server log is older, so it keeps nr, and every local log of the same
                            // workout and exercise at or above it moves up one. For example, with
                            // nr 3, local logs 3 and 4 become 4 and 5.
                            Logging.debug("FP_SYNC", "Log order algorithm discovered that server data is older. Local data is being formatted accordingly");
                            // The shared cursor is rewound and run to its end here, so the outer
                            // scan stops once this branch has shifted the local logs.
                            cursor.moveToFirst();
                            while (cursor.isAfterLast() == false) {
                                try {
                                    JSONObject jsonObject1 = new JSONObject(cursor.getString(2));
                                    JSONObject objUpdated = jsonObject1.getJSONObject("object");
                                    if (!jsonObject1.getString("type").equals("log")) {
                                        cursor.moveToNext();
                                        continue;
                                    }
                                    if(!objUpdated.getString("workout_id").equals(jourWoId)) {
                                        cursor.moveToNext();
                                        continue;
                                    }
                                    if(objUpdated.getString("exercise_id").equals(jourExId) &&
                                            objUpdated.getInt("set_nr") >= conflict_set_nr) {
                                        Logging.debug("FP_SYNC", "Log with the set_nr " + objUpdated.getInt("set_nr") + " has been incremented to " + (objUpdated.getInt("set_nr") + 1));
                                        objUpdated.put("set_nr", objUpdated.getInt("set_nr") + 1);
                                        jsonObject1.put("object", objUpdated);
                                        // Column 3 holds the row UUID, which keys both the journal
                                        // update and the stored log order.
                                        myDBAdapter.updateJournalRowWithUUID(cursor.getString(3), jsonObject1.toString());
                                        myDBAdapter.updateLogOrderWitUUID(cursor.getString(3), objUpdated.getInt("set_nr"));
                                    }
                                } catch (JSONException e) {
                                    // stop shifting at the first unreadable journal row
                                    break;
                                }
                                cursor.moveToNext();
                            }
                        }
                    }
                } catch (JSONException e) {
                    // journal log without a readable set_nr: skip it
                }
            }
            cursor.moveToNext();
        }
        Logging.debug("FP_SYNC", "Returning log set_nr: " + conflict_set_nr);
        return conflict_set_nr;
    }
}

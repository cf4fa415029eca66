package com.lannera.point;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;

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
import java.util.Date;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that also listens for Wear OS data, message and capability events; the methods here
 * page sync data from the server, order workouts and check subscriptions.
 */
public class MainActivity extends AppCompatActivity
        implements  DataClient.OnDataChangedListener,
        MessageClient.OnMessageReceivedListener,
        CapabilityClient.OnCapabilityChangedListener{

    SharedPreferences.Editor editor;
    private SubscriptionHelper mSubHelper;
    private DBAdapter myDBAdapter;
    private SharedPreferences prefs;
    /**
     * Parses valid_until dates, the local subscription date and today's date for comparison.
     */
    SimpleDateFormat syncDateFormat;

    public void addDataToResult(JSONObject wholeResult, JSONArray whleResultObjects, JSONArray sectionData)
    {
        // A failed element is logged and skipped; the rest are still appended.
        for(int i = 0; i < sectionData.length(); i++)
        {
            try {
                whleResultObjects.put(sectionData.get(i));
            } catch (JSONException e) {
                Logging.debug("SYNC_ERROR","Unable to add object to whole result");
            }
        }
        try {
            // Callers pass wholeResult's own objects array, so this re-stores the array that was
            // just appended to.
            wholeResult.put("objects",whleResultObjects);
        } catch (JSONException e) {
            Logging.debug("SYNC_ERROR","Unable to add objects from extras array to whole result");
        }
    }

    public void buildWholeResult(JSONObject result)
    {
        int startingUserCounter = prefs.getInt(prefs.getString("USER_LOGIN","")+"_USER_COUNTER",0);
        Logging.debug("SYNC_TEST","start user counter value "+prefs.getInt(prefs.getString("USER_LOGIN","")+"_USER_COUNTER",0));
        int userServerCounter = 0;
        JSONArray whleResultObjects= null;
        try {
            userServerCounter = result.getInt("userServerCounter");
            whleResultObjects = result.getJSONArray("objects");
        } catch (JSONException e) {
            Logging.debug("SYNC_ERROR","Error getting counter data from server result");
        }
        // The caller's result already holds the first page, so paging starts one page past the
        // stored counter. Example: counter 0 and userServerCounter 2500 fetch offsets 1000 and
        // 2000, then stop once the counter reaches 3000.
        editor.putInt(prefs.getString("USER_LOGIN","")+"_USER_COUNTER",prefs.getInt(prefs.getString("USER_LOGIN","")+"_USER_COUNTER",0)+1000);
        editor.commit();
        Logging.debug("SYNC_TEST","user counter before while loop "+prefs.getInt(prefs.getString("USER_LOGIN","")+"_USER_COUNTER",0));
        // The counter is re-read from prefs on each pass, so editor must write to the same
        // preferences as prefs and commit before the next check.
        while(userServerCounter >= prefs.getInt(prefs.getString("USER_LOGIN","")+"_USER_COUNTER",0))
        {
            Logging.debug("PAG_TEST","user counter "+userServerCounter);
            try {
                whleResultObjects = result.getJSONArray("objects");
            } catch (JSONException e) {
                Logging.debug("SYNC_ERROR","Error getting objects data from server result");
            }
            int offset = prefs.getInt(prefs.getString("USER_LOGIN","")+"_USER_COUNTER",0);
            Logging.debug("SYNC_TEST","offset "+prefs.getInt(prefs.getString("USER_LOGIN","")+"_USER_COUNTER",0));
            Logging.debug("FP_SYNC","Adding data to whole result with offset "+offset);
            JSONObject sectionObject = GET(String.format("https://www.app-server.example/api/v1/sync/fromserver/%s/%s?access_token=%s",prefs.getInt(prefs.getString("USER_LOGIN","")+"_USER_COUNTER",0),1000,prefs.getString("ACCESS_TOKEN","")));
            try {
                addDataToResult(result,whleResultObjects,sectionObject.getJSONArray("objects"));
                Log.e("PAG_TEST","Objecst in result: "+whleResultObjects.length());
            } catch (JSONException e) {
                Logging.debug("SYNC_ERROR","Json error while managing the user counter and endpoint limit");
            }
            editor.putInt(prefs.getString("USER_LOGIN","")+"_USER_COUNTER",offset+1000);
            editor.commit();
            Logging.debug("SYNC_TEST","incrementing user counter after batch pull "+prefs.getInt(prefs.getString("USER_LOGIN","")+"_USER_COUNTER",0));
        }
        // The counter only serves as the paging offset here; it is put back so the stored value is
        // unchanged after the pull.
        editor.putInt(prefs.getString("USER_LOGIN","")+"_USER_COUNTER",startingUserCounter);
        editor.commit();
        Logging.debug("SYNC_TEST","Set offset to start value "+prefs.getInt(prefs.getString("USER_LOGIN","")+"_USER_COUNTER",0));
    }

    // Workout cursor columns: 2 title, 4 order id, 16 updated_at, 18 uuid
    public void manageWorkoutsOrder() {
    Logging.debug("WORKOUT_ORDER","Starting workout order algorithm");
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    int workoutOrderToCheck = -1;
    Cursor cursor = myDBAdapter.getAllWorkouts();
    cursor.moveToFirst();
    // This pass only logs each workout and its order; the cursor is rewound afterwards.
    while(!cursor.isAfterLast())
    {
        Logging.debug("WORKOUTS_IN_DB:","Workout "+cursor.getString(2)+ " with order "+cursor.getInt(4));
        cursor.moveToNext();
    }
    cursor.moveToFirst();
    while(!cursor.isAfterLast()) {
        workoutOrderToCheck = cursor.getInt(4);
        Logging.debug("WORKOUT_ORDER","Checking workout "+cursor.getString(2)+ " with order "+workoutOrderToCheck);
        Cursor checkCursor = myDBAdapter.getWorkoutWithOrderId(workoutOrderToCheck);
        if(checkCursor.moveToFirst())
        {
            // The first row with this order may be the workout itself; only a second row is a real
            // clash, so a lone self-match is skipped.
            if(checkCursor.getString(18).equals(cursor.getString(18)))
            {
                if(checkCursor.isLast() || checkCursor.isAfterLast())
                {
                    Logging.debug("WORKOUT_ORDER","Workout "+checkCursor.getString(2)+" has the same uuid, as checked one, skipping");
                    cursor.moveToNext();
                    continue;
                }
                else {
                    checkCursor.moveToNext();
                }
            }
            Date mainDate = null;
            Date checkDate = null;
            try {
                mainDate = format.parse(cursor.getString(16));
                checkDate = format.parse(checkCursor.getString(16));
            } catch (ParseException e) {
                e.printStackTrace();
                Logging.debug("FP_SYNC","getting updated_at at workout order date comparsion found no value");
            }
            Logging.debug("FP_SYNC","Workout date: "+format.format(mainDate));
            Logging.debug("FP_SYNC","Check workout date: "+format.format(checkDate));
            // The older workout keeps the order id and the newer one moves to order+1; on equal
            // dates the workout under the main cursor is bumped.
            if(mainDate.compareTo(checkDate)<0)
            {
                Logging.debug("WORKOUT_ORDER1","Conflict workout "+cursor.getString(2)+ " is older, conflict workout "+checkCursor.getString(2)+" order will be incremented to "+(workoutOrderToCheck+1));
                try {
                    // Apostrophes are doubled, as in a quoted SQL string literal.
                    myDBAdapter.updateWorkoutOrder(checkCursor.getString(2).replaceAll("'","''"),workoutOrderToCheck+1,false);
                    JSONObject data = myDBAdapter.getAllWorkoutDataForSync(checkCursor.getString(2).replaceAll("'","''"),checkCursor.getString(16),null);
                    // Each reorder is written to the journal together with the workout's sync
                    // data.
                    myDBAdapter.insertJournalRow(data.toString(),data.getJSONObject("object").getString("id"));
                    // After any reorder the cursor is reloaded and the scan restarts, because
                    // bumping to order+1 can clash with another workout; orders cascade upward
                    // until no two workouts share an id.
                    cursor = myDBAdapter.getAllWorkouts();
                    cursor.moveToFirst();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            else {
                Logging.debug("WORKOUT_ORDER2","Conflict workout "+checkCursor.getString(2)+ " is older, conflict workout "+cursor.getString(2)+" order will be incremented to "+(workoutOrderToCheck+1));
                try {
                    myDBAdapter.updateWorkoutOrder(cursor.getString(2).replaceAll("'","''"),workoutOrderToCheck+1,false);
                    JSONObject data = myDBAdapter.getAllWorkoutDataForSync(cursor.getString(2).replaceAll("'","''"),cursor.getString(16),null);
                    myDBAdapter.insertJournalRow(data.toString(),data.getJSONObject("object").getString("id"));
                    cursor = myDBAdapter.getAllWorkouts();
                    cursor.moveToFirst();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            Logging.debug("WORKOUT_ORDER","Conflict resolve attempt, restarting loop and control check");
        }
        cursor.moveToNext();
    }
    Logging.debug("WORKOUT_ORDER","Finished workout order algorithm");
    }



    private JSONObject getObjectsWithType(JSONObject wholeResult, String type)
    {
        JSONObject sObjectsOfTypeObject = new JSONObject();
        JSONArray sObjectsOfTypeArray = new JSONArray();
        try {
            String status = wholeResult.getString("status");
            JSONArray whleResult = wholeResult.getJSONArray("objects");
            // wholeResult is rewritten in place: it keeps only the objects of other types, while
            // matching ones move to the returned object as copies made through a toString round
            // trip.
            wholeResult.put("objects",new JSONArray());
            for(int i = 0; i < whleResult.length(); i++)
            {
                JSONObject sObject = (JSONObject)whleResult.get(i);
                if(type.equals(sObject.getString("type")))
                {
                    sObjectsOfTypeArray.put(new JSONObject(sObject.toString()));
                }
                else
                {
                    wholeResult.getJSONArray("objects").put(sObject);
                }
            }
            sObjectsOfTypeObject.put("status",status);
            sObjectsOfTypeObject.put("userServerCounter",wholeResult.get("userServerCounter"));
            sObjectsOfTypeObject.put("objects",sObjectsOfTypeArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sObjectsOfTypeObject;
    }

    public void buildWholeResultForType(JSONObject result, String type)
    {
        int startingUserCounter = prefs.getInt(prefs.getString("USER_LOGIN","")+"_USER_COUNTER",0);
        int userServerCounter = 0;
        JSONArray whleResultObjects= null;
        try {
            userServerCounter = result.getInt("userServerCounter");
            whleResultObjects = result.getJSONArray("objects");
        } catch (JSONException e) {
            Logging.debug("SYNC_ERROR","Error getting counter data from server result");
        }
        editor.putInt(prefs.getString("USER_LOGIN","")+"_USER_COUNTER",prefs.getInt(prefs.getString("USER_LOGIN","")+"_USER_COUNTER",0)+1000);
        editor.commit();
        // Same paging rule as buildWholeResult, except that the counter is advanced before the
        // request, so each request uses the advanced value.
        while(userServerCounter >= prefs.getInt(prefs.getString("USER_LOGIN","")+"_USER_COUNTER",0))
        {
            Logging.debug("PAG_TEST","user counter "+userServerCounter);
            try {
                whleResultObjects = result.getJSONArray("objects");
            } catch (JSONException e) {
                Logging.debug("SYNC_ERROR","Error getting objects data from server result");
            }
            int offset = prefs.getInt(prefs.getString("USER_LOGIN","")+"_USER_COUNTER",0);
            Logging.debug("FP_SYNC","Adding data to whole result with offset "+offset);
            editor.putInt(prefs.getString("USER_LOGIN","")+"_USER_COUNTER",offset+1000);
            editor.commit();
            JSONObject sectionData = typedGET(String.format("https://www.app-server.example/api/v1/sync/fromserver/%s/%s/%s?access_token=%s",type,prefs.getInt(prefs.getString("USER_LOGIN","")+"_USER_COUNTER",0),1000,prefs.getString("ACCESS_TOKEN","")));
            try {
                addDataToResult(result,whleResultObjects,sectionData.getJSONArray("objects"));
                Log.e("PAG_TEST","Objecst in result: "+whleResultObjects.length());
            } catch (JSONException e) {
                Logging.debug("SYNC_ERROR","Json error while managing the user counter and endpoint limit");
            }
        }
        Logging.debug("TEST",""+prefs.getInt(prefs.getString("USER_LOGIN","")+"_USER_COUNTER",0));
        editor.putInt(prefs.getString("USER_LOGIN","")+"_USER_COUNTER",startingUserCounter);
        editor.commit();
        Logging.debug("FP_SYNC","Set offset to start value");
        Logging.debug("TEST",""+prefs.getInt(prefs.getString("USER_LOGIN","")+"_USER_COUNTER",0));
        editor.putInt(prefs.getString("USER_LOGIN","")+"_USER_COUNTER",startingUserCounter);
        editor.commit();
    }

    public boolean pullAndManageObjectsWithType(String type, Cursor updatesQueueCursor, long updatesQueueLastRow, ArrayList<ListViewItem> userUpdatedAtDates, SyncHelper syncHelper)
    {
        Logging.debug("TEST",""+prefs.getInt(prefs.getString("USER_LOGIN","")+"_USER_COUNTER",0));
        Logging.debug("URL_TEST",String.format("https://www.app-server.example/api/v1/sync/fromserver/%s/%s/%s?access_token=%s",type,0,1000,prefs.getString("ACCESS_TOKEN","")));
        JSONObject sectionData = typedGET(String.format("https://www.app-server.example/api/v1/sync/fromserver/%s/%s/%s?access_token=%s",type,0,1000,prefs.getString("ACCESS_TOKEN","")));
        if(sectionData != null) {
            try {
                // Only this exact expired-token message triggers a refresh; any other
                // error_description falls through and the method returns false.
                if (sectionData.getString("error_description").equals("The access token provided has expired.")) {
                    syncHelper.refreshAccessToken();
                    Logging.debug("SYNC_API","Had to refresh the token on wholeResult");
                    // After the refresh the request is rebuilt with the new ACCESS_TOKEN and the
                    // stored counter as the offset.
                    JSONObject result = GET(String.format("https://www.app-server.example/api/v1/sync/fromserver/%s/%s/%s?access_token=%s", type, prefs.getInt(prefs.getString("USER_LOGIN", "") + "_USER_COUNTER", 0), 1000, prefs.getString("ACCESS_TOKEN", "")));
                    buildWholeResultForType(result,type);
                    if(type.equals("app")) {
                        processAppFromServer(result);
                    }
                    else if(type.equals("subscription"))
                    {
                        return processSubscriptionsFromServer(result);
                    }
                }
            } catch (JSONException e) {
                // Reaching this catch is the normal success path: a response without
                // error_description throws here, and its data is then paged and processed.
                Logging.debug("SYNC_API", "No error_message getting all info from server, no refreshing needed");
                buildWholeResultForType(sectionData,type);
                if(type.equals("app")) {
                    processAppFromServer(sectionData);
                }
                else if(type.equals("subscription"))
                {
                    return processSubscriptionsFromServer(sectionData);
                }
            }
        } else {
            Logging.debug("FP_SYNC", "Sync whholeResult result is null");
        }
        // Reached for a null response, a non-expiry error, and every type other than
        // "subscription"; only subscription pulls report a result.
        return false;
    }

    private void processAppFromServer(JSONObject result)
    {
        try {
            JSONArray appsArray = result.getJSONArray("objects");
            // Only before registration: the first app object is stored as CHECK_APPLICATION_INFO,
            // and an empty array leaves it unchanged.
            if(!Preferences.getBoolean("REGISTERED"))
            {
                if(appsArray.length() != 0) {
                    JSONObject sObject = (JSONObject) appsArray.get(0);
                    Logging.debug("FP_TEST", "Printing sObject in no refresh part");
                    Logging.debug("FP_SYNC", "Results count: " + appsArray.length());
                    Logging.debug("FP_SYNC", sObject.toString());
                    Preferences.putString("CHECK_APPLICATION_INFO",sObject.toString());
                }
            }
        } catch (JSONException e) {
            Logging.debug("FP_SYNC", "Empty app array, most likely web-registered");
        }
    }

    private boolean processSubscriptionsFromServer(JSONObject result)
    {
        Date latestValidUntil =null;
        JSONObject latestSub=null;
        try {
            JSONArray subscriptionsArray = result.getJSONArray("objects");
            for (int i = 0; i < subscriptionsArray.length(); i++) {
                JSONObject sObject = (JSONObject) subscriptionsArray.get(i);
                JSONObject object = sObject.getJSONObject("object");
                Logging.debug("FP_TEST", "Printing sObject in no refresh part");
                Logging.debug("FP_SYNC", "Results count: " + subscriptionsArray.length());
                Logging.debug("FP_SYNC", sObject.toString());
                if(sObject.getString("type").equals("subscription")) {
                    // A trial still active after a purchase is removed
                    if(object.getString("type").equals("premium_trial") && Preferences.getBoolean("REMOVE_TRIAL"))
                    {
                        Logging.debug("FP_SUB_SYNC","Purchased subscription, while trial is active. Deleting trial.");
                        syncTrialRemoval(object);
                        Preferences.putBoolean("REMOVE_TRIAL",false);
                    }
                    // Only premium and premium_trial entries count, and only when
                    // manageSubscription returns false and no sub promo is pending.
                    if((object.getString("type").equals("premium") || object.getString("type").equals("premium_trial")) && manageSubscription(object,syncDateFormat) == false && !Preferences.getBoolean("SHOW_SUB_PROMO",false))
                    {
                        Logging.debug("TEST","Date until for currently processed sub: "+syncDateFormat.parse(object.getString("valid_until")));
                        Date subscirptionValidUntil = syncDateFormat.parse(object.getString("valid_until"));
                        // The first qualifying entry seeds the latest; later ones replace it on a
                        // later or equal valid_until, so ties go to the later entry.
                        if(i == 0)
                        {
                            latestSub = object;
                            latestValidUntil = subscirptionValidUntil;
                        }
                        else if(latestValidUntil == null || subscirptionValidUntil.compareTo(latestValidUntil) >= 0)
                        {
                            latestSub = object;
                            latestValidUntil = subscirptionValidUntil;
                        }
                    }
                }
            }
            Logging.debug("FP_SUB_SYNC","Checking GP or HW for sub update");
            try {
                // latestSub is null when no entry qualified; any exception from the status update
                // is only printed.
                mSubHelper.getSubStatusUpdate(latestSub);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A sub object removed during the status update lets the sync go on
            if(Preferences.getBoolean("SUB_OBJECT_REMOVED",false))
            {
                return true;
            }
            Logging.debug("FP_SYNC_TEST","Starting the sub check before pushing");
            // An empty ORIGINAL_JSON ends the sync with false.
            if(Preferences.getString("ORIGINAL_JSON").equals("")) {
                Logging.debug("FP_SYNC","No sub, aborting the sync process");
                return false;
            }
            Date localSubDate = null;
            try {
                localSubDate = syncDateFormat.parse(decodePassword(Preferences.getString("SUBSCRIPTION_VALID_UNTIL")));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            try {
                Logging.debug("TEST","Befor push");
                Logging.debug("TEST","Local sub: "+syncDateFormat.parse(decodePassword(Preferences.getString("SUBSCRIPTION_VALID_UNTIL"))));
                // Formatting and re-parsing today drops anything syncDateFormat does not hold, so
                // both dates compare at the same precision.
                Logging.debug("TEST","Today: "+syncDateFormat.parse(syncDateFormat.format(new Date())));
                // The stored local date is checked first; the helper's isActive state is the
                // fallback.
                if(localSubDate != null && SubscriptionHelper.getInstance(this).validateSubscription("Sync processing sub from server", syncDateFormat.parse(syncDateFormat.format(new Date())), localSubDate)) {
                    Logging.debug("FP_SYNC", "Sub local active and validated");
                    return true;
                } else if(mSubHelper.isActive())
                {
                    Logging.debug("FP_SYNC", "SubHelper sub active");
                    return true;
                }
                else
                {
                    Logging.debug("FP_SYNC", "No sub active");
                    return false;
                }
            }
            catch (NullPointerException e)
            {
                // Missing local sub data counts as no active sub
            }
        } catch (JSONException e) {
            // Malformed server data counts as no active sub
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return false;
    }
}

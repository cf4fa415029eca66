package com.lannera.point;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Base64;

import androidx.appcompat.app.AppCompatActivity;
import com.lannera.point.util.LocaleHelper;
import com.lannera.point.util.Logging;
import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.MessageClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements DataClient.OnDataChangedListener,
        MessageClient.OnMessageReceivedListener, CapabilityClient.OnCapabilityChangedListener{

    SharedPreferences.Editor editor;
    private SharedPreferences prefs;
    private DBAdapter myDBAdapter;

    /**
     * Static method for all POST requests with post data.
     * Can be used generally, but not dynamically
     */
    public static JSONObject POST_WITH_PARAMS(String url, List<NameValuePair> nameValuePairs) {
        InputStream inputStream;

        BasicHttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
        HttpConnectionParams.setSoTimeout(httpParameters, 30000);
        HttpClient httpclient = new DefaultHttpClient(httpParameters);

        HttpPost httppost = new HttpPost(url);
        JSONObject respJSON = null;

        try {
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            HttpResponse response = httpclient.execute(httppost);
            HttpEntity entity = response.getEntity();
            inputStream = entity.getContent();
            try {
                if(inputStream != null){
                    respJSON = convertInputStreamToString(inputStream);
                }else{
                    Logging.debug("SYNC_API", "InputStream in GET is null");
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        } catch (ClientProtocolException e) {
            Logging.debug("SYNC_API_PWP", e.getLocalizedMessage());
        } catch (IOException e) {
            Logging.debug("SYNC_API_PWP", e.getLocalizedMessage());
        }
        return respJSON;
    }

    /**
     * Sending POST requests with no payload
     */
    public static JSONObject POST_NO_PAYLOAD(String url) {
        InputStream inputStream;

        BasicHttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
        HttpConnectionParams.setSoTimeout(httpParameters, 30000);
        HttpClient httpclient = new DefaultHttpClient(httpParameters);

        HttpPost httppost = new HttpPost(url);
        JSONObject respJSON = null;

        try {
            HttpResponse response = httpclient.execute(httppost);

            HttpEntity entity = response.getEntity();
            inputStream = entity.getContent();
            try {
                if(inputStream != null){
                    respJSON = convertInputStreamToString(inputStream);
                }else{
                    Logging.debug("SYNC_API", "InputStream in GET is null");
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        } catch (ClientProtocolException e) {
            Logging.debug("SYNC_API_PNP", e.getLocalizedMessage());
        } catch (IOException e) {
            Logging.debug("SYNC_API_PNP", e.getLocalizedMessage());
        }
        return respJSON;
    }

    /**
     * Post to the specified url
     */
    public static String testPost(String urlpath, String postdata) {

        try {
            URL url = new URL(urlpath);
            URLConnection urlConn = url.openConnection();

            urlConn.setDoInput(true);
            urlConn.setDoOutput(true);
            urlConn.connect();

            OutputStream os = urlConn.getOutputStream();
            PrintWriter out = new PrintWriter(new OutputStreamWriter(os));

            out.write(postdata);
            out.close();

            InputStream is = urlConn.getInputStream();

            BufferedReader in = new BufferedReader(new InputStreamReader(is));
            StringBuffer stringBuffer = new StringBuffer(); // stores what the server returns
            String line;

            while ((line = in.readLine()) != null) {
                stringBuffer.append(line);
            }

            is.close();

            return stringBuffer.toString();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }


    public static String encodePassword(String password) {
        try {
            DESKeySpec keySpec;
            SecretKey key;
            Cipher ecipher;
            keySpec = new DESKeySpec("REPLACE_WITH_DES_KEY".getBytes("UTF8"));
            key = SecretKeyFactory.getInstance(
                    "DES").generateSecret(keySpec);
            ecipher = Cipher.getInstance("DES");
            ecipher.init(Cipher.ENCRYPT_MODE, key);

            byte[] enc;
            enc = ecipher.doFinal(password.getBytes("UTF8"));
            String res = Base64.encodeToString(enc, Base64.DEFAULT);

            return res;

        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Handling the password decriptions
     */
    public static String decodePassword(String password) {
        try {
            DESKeySpec keySpec = new DESKeySpec("REPLACE_WITH_DES_KEY".getBytes("UTF8"));
            SecretKey key = SecretKeyFactory.getInstance("DES")
                    .generateSecret(keySpec);

            Cipher dcipher;

            dcipher = Cipher.getInstance("DES");
            dcipher.init(Cipher.DECRYPT_MODE, key);

            byte[] dec = dcipher.doFinal(Base64.decode(password.getBytes("UTF8"), Base64.DEFAULT));
            return new String(dec, "UTF-8");

        } catch (InvalidKeyException e) {

        } catch (UnsupportedEncodingException e) {

        } catch (NoSuchAlgorithmException e) {

        } catch (NoSuchPaddingException e) {

        } catch (InvalidKeySpecException e) {

        } catch (IllegalBlockSizeException e) {

        } catch (BadPaddingException e) {

        }
        return "";

    }

    /**
     * Gets the status of the mobile connection data and return respective value
     *
     */
    public String getConType() {

        try {
            TelephonyManager Tel = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
            ConnectivityManager cmGetInfo = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo nwInfo = cmGetInfo.getActiveNetworkInfo();

            if (nwInfo != null) {
                if (nwInfo.isConnected()) {

                    switch (nwInfo.getType()) {
                        case ConnectivityManager.TYPE_WIFI:
                            return "WiFi";
                        default:
                            return "3g";
                    }

                }
            }
        }catch (NullPointerException e){
            Logging.debug("FP_CONNECTION_CHECK", "No connection");
            return "No Connection";
        }
        return "No Connection";
    }

    public void syncAllSettings(){
        JSONObject modelObj = new JSONObject();
        JSONObject objObj = new JSONObject();
        JSONObject objUnits = new JSONObject();
        try {

            objObj.put("locale", LocaleHelper.getLanguage(this));


            if(!prefs.getString(prefs.getString("USER_LOGIN", "") + "_USER_FIRST_NAME", "").equals("")){
                objObj.put("firstname", prefs.getString(prefs.getString("USER_LOGIN", "") + "_USER_FIRST_NAME", ""));
            }

            if(!prefs.getString(prefs.getString("USER_LOGIN", "") + "_USER_LAST_NAME", "").equals("")){
                objObj.put("lastname", prefs.getString(prefs.getString("USER_LOGIN", "") + "_USER_LAST_NAME", ""));
            }

            if(!prefs.getString(prefs.getString("USER_LOGIN", "") + "_USER_GENDER", "").equals("")){
                objObj.put("gender", prefs.getString(prefs.getString("USER_LOGIN", "") + "_USER_GENDER", ""));
            }

            if(!prefs.getString(prefs.getString("USER_LOGIN", "") + "_USER_BIRTHDAY", "").equals("")){
                objObj.put("birthday", prefs.getString(prefs.getString("USER_LOGIN", "") + "_USER_BIRTHDAY", ""));
            }

            if(!prefs.getString(prefs.getString("USER_LOGIN", "") + "_USER_AVATAR", "").equals("")){
                objObj.put("avatar", prefs.getString(prefs.getString("USER_LOGIN", "") + "_USER_AVATAR", ""));
            }

            if(prefs.getBoolean("MONDAY_FIRST", true)){
                objObj.put("first_weekday", "true");
            }else{
                objObj.put("first_weekday", "false");
            }

            if(prefs.getBoolean("COUNT_CALORIES", false)){
                objObj.put("calories", "true");
            }else{
                objObj.put("calories", "false");
            }

            if(prefs.getBoolean("WORKOUT_OLD_LOGS", false)){
                objObj.put("previous_logs", "true");
            }else{
                objObj.put("previous_logs", "false");
            }

            if(prefs.getBoolean("UNITS_DISTANCE_KM", true)){
                objUnits.put("distance", "km");
            }else{
                objUnits.put("distance", "mi");
            }

            if(prefs.getBoolean("UNITS_CALORIES_KKAL", true)){
                objUnits.put("calories", "kcal");
            }else{
                objUnits.put("calories", "kJ");
            }

            if(prefs.getBoolean("UNITS_HEIGHT_CM", true)){
                objUnits.put("height", "cm");
            }else{
                objUnits.put("height", "in");
            }

            if(prefs.getBoolean("UNITS_WEIGHT_KG", true)){
                objUnits.put("weight", "kg");
            }else if(prefs.getBoolean("UNITS_WEIGHT_ST", false)){
                objUnits.put("weight", "st");
            }else if(prefs.getBoolean("UNITS_WEIGHT_LB", false)){
                objUnits.put("weight", "lbs");
            }

            objObj.put("measurement_units", objUnits);

            modelObj.put("type", "user");
            modelObj.put("object", objObj);
        } catch (JSONException jsonException) {
        }

        // Creating a journal entry for sync
        myDBAdapter.open();
        myDBAdapter.insertJournalRow(modelObj.toString(), prefs.getString("SETTINGS_UUID", ""));
        myDBAdapter.close();

        editor.commit();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        editor.putString("SETTINGS_UPDATED_AT", sdf.format(new Date()));

        editor.putBoolean("PREVENT_CALORIES_SWITCHING", false);
        editor.apply();

        // Start the process of syncing with the server right away
        startSyncTask();

    }

    public String nameAlgorithmExercises(String MPN, long conSuffix, JSONArray jsonPullData, JSONObject jsonPullObject, SimpleDateFormat sdf, Date sUpdatedAt, JSONObject json, JSONObject jsonObject, String DateUpdated, int position) {
        Cursor cNewName = null;
        try {
            boolean breakOut;
            Logging.debug("FP_SYNC", "Starting the duplicate name resolve algorythm for exercises");
            String newName = "";

            // Look for a local exercise that already has the incoming name
            Cursor exercise = myDBAdapter.getExerciseRowsWithName(MPN.replaceAll("'", "''"));
            boolean recordExists = exercise.moveToFirst();

            if (recordExists) {
                if (json.getString("id").equals(exercise.getString(14))){
                    Logging.debug("FP_SYNC", "Dup. algorithm found a name with equal UUID, aborting for name " + MPN);
                    return MPN;
                }
                Logging.debug("FP_SYNC", "Found a duplicate exercise name. Resolving conflict");
                Logging.debug("FP_SYNC", "Duplicate alogrithm wil rename local data in accordance to #222");
                Cursor journal = myDBAdapter.getJournalRowsAllExercises();
                breakOut = false;
                Logging.debug("FP_SYNC", "Starting the first loop");

                for (int i = 1; i < conSuffix; i++) {
                    cNewName = myDBAdapter.getExerciseRowsWithName((MPN + "_" + i).replaceAll("'", "''"));
                    boolean dupExists = cNewName.moveToFirst();


                    if (!dupExists) {

                        boolean journalHasName = false;
                        boolean nameAlsoInPullData = false;

                        //We need to check if the suggested name is not already in the local journal, waiting to be sent to the server
                        journal.moveToFirst();
                        while (!journal.isAfterLast()) {
                            JSONObject journalObject = new JSONObject(journal.getString(2));
                            if (journalObject.getJSONObject("object").getString("name").equals((MPN + "_" + i))) {
                                journalHasName = true;
                                Logging.debug("FP_SYNC", "Duplicate alg. suggested a name, that is already in journal: " + MPN + "_" + i);
                                break;
                            }
                            journal.moveToNext();
                            continue;
                        }

                        if (journalHasName == false) {

                            for (int k = 0; k < jsonPullData.length(); k++) {
                                jsonPullObject = (JSONObject) jsonPullData.get(k);
                                JSONObject pullObject = jsonPullObject.getJSONObject("object");
                                if (jsonPullObject.getString("type").equals("exercise") && pullObject.getString("name").equals(MPN + "_" + i)) {
                                    nameAlsoInPullData = true;
                                    break;
                                }
                                nameAlsoInPullData = false;
                            }

                            if (nameAlsoInPullData == true) {
                                Logging.debug("FP_SYNC", "Broken out of loop  beacause suggested name already in the pull data." +
                                        "Name: " + MPN + "_" + i);
                                continue;
                            } else {
                                breakOut = true;
                                newName = MPN + "_" + i;
                                break;
                            }

                        } else {
                            Logging.debug("FP_SYNC", "Broken out of loop because suggested name is already in journal");
                            breakOut = false;
                        }

                    } else {
                        Logging.debug("FP_SYNC", "Suffix " + i + " is already in the DB. Trying or the next one");
                        breakOut = false;
                        continue;
                    }
                }

                if (breakOut == true) {
                    try {
                        Logging.debug("FP_SYNC", "Diplicate name alg. renamed the conflict name to: " + newName);
                        Logging.debug("FP_SYNC", "Name for updating the local db: " + newName);
                        Logging.debug("FP_SYNC", "Name for inserting into the local db(From pull data): " + MPN);

                        //Correct the exersice log in the associated workouts
                        String sTempUUID = null;
                        if (exercise.moveToFirst()) {
                            long eID = exercise.getLong(1);
                            sTempUUID = exercise.getString(14);
                            myDBAdapter.updateExerciseRow(eID, sTempUUID, newName, exercise.getString(3), exercise.getString(4), exercise.getString(5), exercise.getString(6), exercise.getString(7), "no", exercise.getString(9), 0, sdf.format(sUpdatedAt), DateUpdated, false);
                            myDBAdapter.updateLogsExerciseData(exercise.getString(2), newName, exercise.getString(3));
                        }

                        Cursor cjournal2 = myDBAdapter.getJournalRow(sTempUUID);
                        if (cjournal2.moveToFirst()) {
                            Logging.debug("FP_SYNC", "Renamng the exercise in journal");
                            JSONObject journalObject2 = new JSONObject(cjournal2.getString(2));
                            JSONObject eJObj = journalObject2.getJSONObject("object");
                            eJObj.put("name", newName);
                            journalObject2.put("type", "exercise");
                            journalObject2.put("object", eJObj);
                            myDBAdapter.updateJournal(cjournal2.getLong(1), journalObject2.toString());
                        }

                        if (cNewName != null) {
                            cNewName.close();
                        }
                        if (exercise != null) {
                            exercise.close();
                        }
                        if (cjournal2 != null) {
                            cjournal2.close();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return newName;
                    }
                }

                if (journal != null) {
                    journal.close();
                }

            } else {
                Logging.debug("FP_SYNC", "Dup. name alg. did not find any duplicate names in the DB");
            }

        } catch (JSONException e) {
            e.printStackTrace();

        }

        return MPN;
    }

    public String nameAlgorithmWorkouts(String initialStringName, long conSuffix, JSONArray jsonPullData, JSONObject jsonPullObject, SimpleDateFormat sdf, Date sUpdatedAt, JSONObject json, JSONObject jsonObject, String DateUpdated, int position) {
        Cursor cNewName = null;

        try {

            boolean breakOut;
            Logging.debug("FP_SYNC", "Starting the duplicate name resolve algorithm");

            String newName = "";

            // Look for a local workout that already has the incoming name
            Cursor exercise = myDBAdapter.getWorkoutRowWithName("'"+initialStringName.replaceAll("'", "''")+"'");
            boolean recordExists = exercise.moveToFirst();

            if (recordExists) {
                if (json.getString("id").equals(exercise.getString(18))){
                    Logging.debug("FP_SYNC", "Dup. algorithm found a name with equal UUID, aborting for name " + initialStringName);
                    return initialStringName;
                }

                Logging.debug("FP_SYNC", "Found a duplicate workout name: " + initialStringName + ". Resolving conflict");
                Logging.debug("FP_SYNC", "Duplicate alogrithm will rename local data, as per #222");
                Cursor journal = myDBAdapter.getJournalRowsWorkouts();
                breakOut = false;
                Logging.debug("FP_SYNC", "Starting the first loop");

                for (int i = 1; i < conSuffix; i++) {
                    cNewName = myDBAdapter.getWorkoutRowWithName("'"+(initialStringName + "_" + i).replaceAll("'", "''")+"'");
                    boolean dupExists = cNewName.moveToFirst();

                    if (!dupExists) {
                        boolean journalHasName = false;
                        boolean nameAlsoInPullData = false;

                        //We need to check if the suggested name is not already in the local journal, waiting to be sent to the server
                        journal.moveToFirst();
                        while (!journal.isAfterLast()) {
                            JSONObject journalObject = new JSONObject(journal.getString(2));
                            JSONObject journalObjectOb = journalObject.getJSONObject("object");
                            if (journalObjectOb.getString("name").equals((initialStringName + "_" + i))) {
                                journalHasName = true;
                                Logging.debug("FP_SYNC", "Duplicate alg. suggested a name, that is already in journal: " + initialStringName + "_" + i);
                                break;
                            }
                            journal.moveToNext();
                            continue;
                        }

                        if (journalHasName == false) {

                            for (int k = 0; k < jsonPullData.length(); k++) {
                                jsonPullObject = (JSONObject) jsonPullData.get(k);

                                JSONObject pullObject = jsonPullObject.getJSONObject("object");
                                if (jsonPullObject.getString("type").equals("workout") && pullObject.getString("name").equals(initialStringName + "_" + i)) {
                                    nameAlsoInPullData = true;
                                    break;
                                }
                                nameAlsoInPullData = false;
                            }

                            if (nameAlsoInPullData == true) {
                                Logging.debug("FP_SYNC", "Broken out of loop, beacause suggested name already in the pull data." +
                                        "Name: " + initialStringName + "_" + i);

                                continue;
                            } else {
                                breakOut = true;
                                newName = initialStringName + "_" + i;
                                break;
                            }

                        } else {
                            Logging.debug("FP_SYNC", "Broken out of loop, suggested suffix already in journal");
                            breakOut = false;
                        }

                    } else {
                        Logging.debug("FP_SYNC", "Suffix " + i + " is already in the DB. Trying or the next one");
                        breakOut = false;
                        continue;
                    }
                }

                if (breakOut == true) {
                    try {
                        Logging.debug("FP_SYNC", "Diplicate name alg. renamed the conflict name to: " + newName);
                        Logging.debug("FP_SYNC", "Name for updating the local db: " + newName);
                        Logging.debug("FP_SYNC", "Name for inserting into the local db(from pull data): " + initialStringName);

                        // Rename the local workout and its references
                        String sTempUUID = null;
                        if (exercise.moveToFirst()) {
                            sTempUUID = exercise.getString(18);
                            myDBAdapter.updateWorkout(initialStringName, newName, exercise.getString(10), exercise.getInt(4), sTempUUID, exercise.getString(16), false);
                            myDBAdapter.updateWorkoutExercises(initialStringName, newName, "");
                            myDBAdapter.updateLogsWorkoutName(initialStringName, newName, "");
                        }

                        Cursor cjournal2 = myDBAdapter.getJournalRow(sTempUUID);
                        if (cjournal2.moveToFirst()) {
                            Logging.debug("FP_SYNC", "Updating the journal row for the conflict workout with new name");
                            JSONObject journalObject2 = new JSONObject(cjournal2.getString(2));
                            JSONObject eJObj = journalObject2.getJSONObject("object");
                            eJObj.put("name", newName);
                            journalObject2.put("object", eJObj);
                            myDBAdapter.updateJournal(cjournal2.getLong(1), journalObject2.toString());
                        }
                        if (cNewName != null) {
                            cNewName.close();
                        }
                        if (exercise != null) {
                            exercise.close();
                        }
                        if (cjournal2 != null) {
                            cjournal2.close();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return newName;
                    }
                }

                if (journal != null) {
                    journal.close();
                }

            } else {
                Logging.debug("FP_SYNC", "Dup. name alg. did not find any duplicate names in the DB");
            }

        } catch (JSONException e) {
            e.printStackTrace();

        }
        return initialStringName;
    }
}

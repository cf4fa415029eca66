/*
 * Sends the local database file and a set of preference values to the paired wearable as one
 * urgent Wearable data item under "/ourAppDatabase". syncData picks the database name, wraps the
 * file in an Asset and starts the task. onPreExecute builds and connects a GoogleApiClient and
 * logs an analytics event. doInBackground builds and puts the data item. onPostExecute disconnects
 * the client, which only onPreExecute creates, so each instance must go through execute.
 */
package com.lannera.point.util;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import com.lannera.point.DBAdapter;
import com.lannera.point.MainActivity;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import java.io.File;
import java.util.UUID;

public class FileSender extends AsyncTask<Void, Void, Void> {

	private static final String TAG = "AssetsSender";

	private GoogleApiClient mGoogleAppiClient;

	private Context context;

	private Asset asset;
	private Asset prefsAsset;

	public FileSender(Asset asset, Context context) {
		this.asset = asset;
		this.context = context;
	}

	@Override
	protected Void doInBackground(Void... voids) {
		Logging.debug("WEAR_TEST", "Executing background work");

        sendData(asset,prefsAsset);
        
		return null;
	}

	@Override
	protected void onPostExecute(Void aVoid) {
		// Disconnects as soon as the put request has been issued; the task listeners only log the
		// outcome.
		mGoogleAppiClient.disconnect();
	}

	@Override
	protected void onPreExecute() {
		Logging.debug("WEAR_TEST", "Starting send task");

		Logging.debug("WEAR_TEST", "Test calories" + Preferences.getBoolean("UNITS_CALORIES_KKAL", true));

		mGoogleAppiClient = new GoogleApiClient.Builder(context)
				.addApi(Wearable.API)
				.build();


		mGoogleAppiClient.connect();

		Bundle wearRequestSent = new Bundle();
		wearRequestSent.putString("item_id", "WEAR_TRANSFER");
		wearRequestSent.putString("item_name", "WEAR_TRANSFER");
		wearRequestSent.putString("content_type", "transfer");
		// The analytics event is sent only when the context is a MainActivity. A failed cast or
		// any logging error is ignored.
		try {
			MainActivity mainActivity = (MainActivity) context;
			mainActivity.getFirebaseAnalytics().logEvent("WEAR_DB_REQUEST" + mainActivity.getFB_ENDING(), wearRequestSent);
		} catch (Exception ignored) {
		}
	}

	/**
	 * A null database asset logs a message and sends nothing.
	 */
	private void sendData(Asset asset, Asset prefsAsset) {
        if(asset == null){
            Logging.debug("WEAR_TEST", "Asset is null");
            return;
        }

		PutDataMapRequest dataMap = PutDataMapRequest.create("/ourAppDatabase");
		dataMap.getDataMap().putAsset("database", asset);

		// Keys read with a one-argument getter use Preferences' own default. The others pass
		// explicit defaults: false for FIT_ENABLED and SETS_DETECT, true for UNITS_CALORIES_KKAL,
		// 61000 for LAST_COUNTDOWN_TIME, and an empty string for the two subscription keys.
		dataMap.getDataMap().putBoolean("COUNT_CALORIES", Preferences.getBoolean("COUNT_CALORIES"));
		dataMap.getDataMap().putBoolean("AUTO_COUNTDOWN", Preferences.getBoolean("AUTO_COUNTDOWN"));
		dataMap.getDataMap().putBoolean("UNITS_WEIGHT_KG", Preferences.getBoolean("UNITS_WEIGHT_KG"));
		dataMap.getDataMap().putBoolean("UNITS_WEIGHT_LB", Preferences.getBoolean("UNITS_WEIGHT_LB"));
		dataMap.getDataMap().putBoolean("UNITS_WEIGHT_ST", Preferences.getBoolean("UNITS_WEIGHT_ST"));
		dataMap.getDataMap().putBoolean("UNITS_METRIC", Preferences.getBoolean("UNITS_METRIC"));
		dataMap.getDataMap().putBoolean("WORKOUT_OLD_LOGS", Preferences.getBoolean("WORKOUT_OLD_LOGS"));
		dataMap.getDataMap().putBoolean("WORKOUT_REVERSE_LOGS", Preferences.getBoolean("WORKOUT_REVERSE_LOGS"));
		dataMap.getDataMap().putBoolean("DARK_THEME", Preferences.getBoolean("DARK_THEME"));
		dataMap.getDataMap().putBoolean("BREAK_TIME", Preferences.getBoolean("BREAK_TIME"));
		dataMap.getDataMap().putBoolean("FIT_ENABLED", Preferences.getBoolean("FIT_ENABLED", false));
		dataMap.getDataMap().putBoolean("SETS_DETECT", Preferences.getBoolean("SETS_DETECT", false));
		dataMap.getDataMap().putBoolean("UNITS_DISTANCE_KM", Preferences.getBoolean("UNITS_DISTANCE_KM"));
		dataMap.getDataMap().putBoolean("UNITS_CALORIES_KKAL", Preferences.getBoolean("UNITS_CALORIES_KKAL", true));
		Logging.debug("WEAR_TEST", "Calories kcal sent: " + Preferences.getBoolean("UNITS_CALORIES_KKAL", true));
		dataMap.getDataMap().putLong("LAST_COUNTDOWN_TIME", Preferences.getLong("LAST_COUNTDOWN_TIME", 61000));
        dataMap.getDataMap().putFloat("LAST_WEIGHT", Preferences.getFloat("LAST_WEIGHT"));

        String myLocale = LocaleHelper.getLanguage(context);
        dataMap.getDataMap().putString("locale", myLocale);
		dataMap.getDataMap().putString("SUBSCRIPTION_VALID_UNTIL", Preferences.getString("SUBSCRIPTION_VALID_UNTIL", ""));
		dataMap.getDataMap().putString("SUBSCRIPTION_TYPE", Preferences.getString("SUBSCRIPTION_TYPE", ""));
		dataMap.getDataMap().putString("wear_dummy", UUID.randomUUID().toString()); // make sure it's always changing so it gets synced


        PutDataRequest request = dataMap.asPutDataRequest();
		// Urgent requests are delivered without the data layer's usual batching delay.
		request.setUrgent();
		Task<DataItem> dataItemTask =  Wearable.getDataClient(context).putDataItem(request);


		// The three listeners only log; a failure is not retried or reported to the caller.
		dataItemTask.addOnCompleteListener(new OnCompleteListener<DataItem>() {
			@Override
			public void onComplete(Task<DataItem> task) {
				if (task.isSuccessful()) {
					Logging.debug("WEAR_TEST", "onResult result:" + task.getResult().toString());
				}
			}
		});

		dataItemTask.addOnSuccessListener(new OnSuccessListener<DataItem>() {
			@Override
			public void onSuccess(DataItem dataItem) {
				Logging.debug("WEAR_TEST", "Success sending data");
			}
		});

        dataItemTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Logging.debug("WEAR_TEST", "Sending database failed");
                Logging.debug("WEAR_TEST", e.getLocalizedMessage());
            }
        });

	}

    /**
     * Uses the database named by USER_LOGIN when that preference is non-empty, otherwise the
     * adapter's default name.
     */
    public static void syncData(Context context) {
        // sends the database to the wearable device
        String databasePathLocal = DBAdapter.DATABASE_NAME;
        if (!Preferences.getString("USER_LOGIN").equals("")) {
            databasePathLocal = Preferences.getString("USER_LOGIN");
        }

        String databasePath = context.getDatabasePath(databasePathLocal).getPath();

        File database = new File(databasePath);

        // The asset refers to the file by URI, so the database file must exist at this path when
        // the data item is sent.
        Asset databaseAsset = Asset.createFromUri(Uri.fromFile(database));

        new FileSender(databaseAsset, context).execute();
    }
}

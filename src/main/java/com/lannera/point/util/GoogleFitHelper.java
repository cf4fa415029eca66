/*
 * Writes finished workouts to Google Fit through the Google account that holds the activity-write
 * scope. requestOAuthPermission either records FIT_ENABLED at once or starts the consent screen,
 * whose answer comes back under REQUEST_OAUTH. uploadTestData turns one workout's start, end and
 * calories into a raw calories data point inside a weightlifting session, then inserts it in the
 * background. Both methods share only the context and the scope.
 */
package com.lannera.point.util;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.FitnessActivities;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.Session;
import com.google.android.gms.fitness.request.SessionInsertRequest;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Google Fit access: write permission for activity data, and one session per finished workout
 * with its burned calories.
 */
public class GoogleFitHelper {

    // MainActivity.onActivityResult handles this request and stores the answer in FIT_ENABLED.
    private static final int REQUEST_OAUTH = 1331;
    private static final Scope ACTIVITY_WRITE = new Scope("https://www.googleapis.com/auth/fitness.activity.write");

    private Context ctx;

    public GoogleFitHelper(Context ctx) {
        this.ctx = ctx;
    }

    public void requestOAuthPermission() {
        // The account returned here need not hold the scope yet, so hasPermissions decides whether
        // a consent request is needed.
        GoogleSignInAccount account = GoogleSignIn.getAccountForScopes(ctx, ACTIVITY_WRITE);
        if (GoogleSignIn.hasPermissions(account, ACTIVITY_WRITE)) {
            Preferences.putBoolean("FIT_ENABLED", true);
        } else {
            // The cast requires ctx to be an Activity; the user's answer reaches that activity's
            // onActivityResult with request code REQUEST_OAUTH.
            GoogleSignIn.requestPermissions((Activity) ctx, REQUEST_OAUTH, account, ACTIVITY_WRITE);
        }
    }

    public void uploadTestData(String activityName, Date start, Date end, int kcal) {
        DataSource dataSource = new DataSource.Builder()
                .setAppPackageName(ctx)
                .setDataType(DataType.TYPE_CALORIES_EXPENDED)
                .setType(DataSource.TYPE_RAW)
                .build();
        // One data point spans the whole workout interval, so the calories are not spread over
        // time; kcal becomes a float, e.g. 250 gives 250.0.
        DataPoint calories = DataPoint.builder(dataSource)
                .setTimeInterval(start.getTime(), end.getTime(), TimeUnit.MILLISECONDS)
                .setField(Field.FIELD_CALORIES, (float) kcal)
                .build();
        // The identifier is the name plus the start in milliseconds, e.g. "Legs" started at 1000
        // gives "Legs1000", so two workouts with the same name get distinct sessions.
        Session session = new Session.Builder()
                .setName(activityName)
                .setIdentifier(activityName + start.getTime())
                .setActivity(FitnessActivities.WEIGHTLIFTING)
                .setStartTime(start.getTime(), TimeUnit.MILLISECONDS)
                .setEndTime(end.getTime(), TimeUnit.MILLISECONDS)
                .build();
        SessionInsertRequest request = new SessionInsertRequest.Builder()
                .setSession(session)
                .addDataSet(DataSet.builder(dataSource).add(calories).build())
                .build();

        // The insert is asynchronous and the method returns before it ends; the caller gets no
        // result, and the outcome shows up only in the debug log.
        Fitness.getSessionsClient(ctx, GoogleSignIn.getAccountForScopes(ctx, ACTIVITY_WRITE))
                .insertSession(request)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void unused) {
                        Logging.debug("FIT_TEST", "Session inserted: " + activityName);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Logging.debug("FIT_TEST", "Session not inserted: " + e.getMessage());
                    }
                });
    }
}

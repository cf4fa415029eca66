// Stand-in for Google Fit's Fitness (play-services-fitness is not served): Google Fit is not available here.
package com.google.android.gms.fitness;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public class Fitness {

    public static ConfigClient getConfigClient(Activity activity, GoogleSignInAccount account) {
        return new ConfigClient();
    }

    public static SessionsClient getSessionsClient(Context context, GoogleSignInAccount account) {
        return new SessionsClient();
    }
}

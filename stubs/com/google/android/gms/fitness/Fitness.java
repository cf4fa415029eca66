// Stand-in for Google Fit's Fitness (play-services-fitness is not served): Google Fit is not available here.
package com.google.android.gms.fitness;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public class Fitness {

    public static ConfigClient getConfigClient(Activity activity, GoogleSignInAccount account) {
        return new ConfigClient();
    }
}

// Stand-in for the Play ads SDK's MobileAds (no usable version is served): no ad is ever served.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    // there is no ad service to start
    public static void initialize(Context context) {
    }
}

// Stand-in for the Play ads SDK's AdListener (no usable version is served): hears how a banner load ended.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError adError) {
    }
}

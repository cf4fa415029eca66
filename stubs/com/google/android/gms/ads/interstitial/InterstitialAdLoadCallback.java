// Stand-in for the Play ads SDK's InterstitialAdLoadCallback (no usable version is served).
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAdLoadCallback {

    public abstract void onAdLoaded(InterstitialAd interstitialAd);

    public abstract void onAdFailedToLoad(LoadAdError adError);
}

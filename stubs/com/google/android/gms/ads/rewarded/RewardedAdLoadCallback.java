// Stand-in for the Play ads SDK's RewardedAdLoadCallback (no usable version is served).
package com.google.android.gms.ads.rewarded;

import com.google.android.gms.ads.LoadAdError;

public abstract class RewardedAdLoadCallback {

    public abstract void onAdLoaded(RewardedAd rewardedAd);

    public abstract void onAdFailedToLoad(LoadAdError adError);
}

// Stand-in for the Play ads SDK's RewardItem (no usable version is served).
package com.google.android.gms.ads.rewarded;

public interface RewardItem {

    int getAmount();
}

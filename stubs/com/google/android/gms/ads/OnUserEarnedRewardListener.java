// Stand-in for the Play ads SDK's OnUserEarnedRewardListener (no usable version is served).
package com.google.android.gms.ads;

import com.google.android.gms.ads.rewarded.RewardItem;

public interface OnUserEarnedRewardListener {

    void onUserEarnedReward(RewardItem rewardItem);
}

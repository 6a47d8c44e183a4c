// Stand-in for the Google Mobile Ads SDK (not the real SDK): told the reward of a shown ad.
package com.google.android.gms.ads

import com.google.android.gms.ads.rewarded.RewardItem

fun interface OnUserEarnedRewardListener {
    fun onUserEarnedReward(rewardItem: RewardItem)
}

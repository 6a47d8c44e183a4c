// Stand-in for the Google Mobile Ads SDK (not the real SDK): a blank rewarded ad. It loads as
// AdRequest says and shows once, granting a blank reward (type "", amount 0).
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenAd
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.postLoad

class RewardedAd private constructor() {
    private val ad = FullScreenAd()
    var fullScreenContentCallback: FullScreenContentCallback? = null

    fun show(activity: Activity, listener: OnUserEarnedRewardListener) {
        // A fixed blank reward, unlike the real SDK's configured reward.
        ad.show(fullScreenContentCallback) { listener.onUserEarnedReward(RewardItem("", 0)) }
    }

    companion object {
        @JvmStatic
        fun load(context: Context, adUnitId: String, adRequest: AdRequest, callback: RewardedAdLoadCallback) {
            postLoad(adUnitId, { callback.onAdLoaded(RewardedAd()) }, callback::onAdFailedToLoad)
        }
    }
}

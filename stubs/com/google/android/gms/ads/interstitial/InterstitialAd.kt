// Stand-in for the Google Mobile Ads SDK (not the real SDK): a blank interstitial ad. It loads as
// AdRequest says and shows once.
package com.google.android.gms.ads.interstitial

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenAd
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.postLoad

class InterstitialAd private constructor() {
    private val ad = FullScreenAd()
    var fullScreenContentCallback: FullScreenContentCallback? = null

    /**
     * Ignores activity, which the real ad shows its screen in.
     */
    fun show(activity: Activity) {
        ad.show(fullScreenContentCallback) {}
    }

    companion object {
        @JvmStatic
        fun load(context: Context, adUnitId: String, adRequest: AdRequest, callback: InterstitialAdLoadCallback) {
            postLoad(adUnitId, { callback.onAdLoaded(InterstitialAd()) }, callback::onAdFailedToLoad)
        }
    }
}

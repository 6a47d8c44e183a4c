/*
 * Loads and shows one AdMob interstitial per instance. load stores the ad the SDK hands back and
 * answers "adloaded". show takes that ad, empties the slot and shows it full screen, answering
 * "adcompleted" when it is dismissed. Load and show failures both go through RewardedAdsListener's
 * error report. Calling show with nothing stored answers NOT_READY's ordinal.
 */
package com.evdero.admob.interstitial

import androidx.appcompat.app.AppCompatActivity

import com.evdero.admob.enums.AdmobAdState
import com.evdero.admob.rewarded.RewardedAdsListener
import com.evdero.shared.JSCall
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

class InterstitialAdsListener {
    /**
     * Set on load, taken by show, so each loaded ad shows once.
     */
    private var loadedAd: InterstitialAd? = null

    fun load(c: JSCall, adUnitId: String, a: AppCompatActivity) {
        InterstitialAd.load(a, adUnitId, AdRequest.Builder().build(), object : InterstitialAdLoadCallback() {
            override fun onAdLoaded(ad: InterstitialAd) {
                super.onAdLoaded(ad)
                loadedAd = ad
                c.done("event", "adloaded", "result", true)
            }

            override fun onAdFailedToLoad(adError: LoadAdError) {
                super.onAdFailedToLoad(adError)
                RewardedAdsListener(a).reportError(c, adError)
            }
        })
    }

    fun show(c: JSCall, a: AppCompatActivity) {
        val ad = loadedAd
        if (ad == null) {
            c.done("result", AdmobAdState.NOT_READY.ordinal)
            return
        }
        // Emptied before showing, so a second show answers NOT_READY until load runs again.
        loadedAd = null
        // The callback is set before show, so that dismissal and show failures answer this show
        // call rather than the load call.
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                super.onAdDismissedFullScreenContent()
                c.done("event", "adcompleted", "result", true)
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                super.onAdFailedToShowFullScreenContent(adError)
                RewardedAdsListener(a).reportError(c, adError)
            }
        }
        ad.show(a)
    }
}

/*
 * Static entry points that keep at most one InterstitialAdsListener in a shared companion field:
 * init replaces it and starts its load on the UI thread, show passes the call to it, and release
 * drops it so later shows answer NOT_READY.
 */
package com.evdero.admob.interstitial

import androidx.appcompat.app.AppCompatActivity

import com.evdero.admob.enums.AdmobAdState
import com.evdero.shared.JSCall

class GoogleInterstitialAds {

    companion object {
        private var loadedAd: InterstitialAdsListener? = null


        @JvmStatic
        @Suppress("unused")
        fun interstitialInit(c: JSCall, a: AppCompatActivity) {
            // A missing adunitid falls back to the empty string and is passed on unchanged.
            val adUnitId = c.getString("adunitid", "")
            val ad = InterstitialAdsListener()
            // Stored before loading starts, so a show that arrives before the load finishes still
            // reaches this instance.
            loadedAd = ad

            a.runOnUiThread {
                ad.load(c, adUnitId, a)
            }
        }

        @JvmStatic
        @Suppress("unused")
        fun interstitialShow(c: JSCall, a: AppCompatActivity) {
            // Copied to a local so the posted lambda uses the listener seen at check time even if
            // release clears the field meanwhile.
            val ad = loadedAd
            if (ad == null) {
                // Answers with the enum ordinal as a number.
                c.done("result", AdmobAdState.NOT_READY.ordinal)
            } else {
                a.runOnUiThread {
                    ad.show(c, a)
                }
            }
        }

        @JvmStatic
        @Suppress("unused")
        fun interstitialRelease() {
            loadedAd = null
        }
    }

}

/*
 * Static entry points for rewarded video that keep one RewardedAdsListener in a shared companion
 * field: init builds a new one bound to the activity and loads it on the UI thread, and show
 * passes the call on, or answers NOT_READY by ordinal if init never ran.
 */
package com.evdero.admob.rewarded

import androidx.appcompat.app.AppCompatActivity

import com.evdero.admob.enums.AdmobAdState
import com.evdero.shared.JSCall

class GoogleVideoRewardAds{

    companion object {
        private var rewardVideo: RewardedAdsListener? = null


        @JvmStatic
        @Suppress("unused")
        fun rewardVideoInit(c: JSCall, a: AppCompatActivity) {
            val adUnitId = c.getString("adunitid", "")
            // Each init replaces the earlier listener, so later shows reach only the newest
            // instance.
            rewardVideo = RewardedAdsListener(a)


            val listener = rewardVideo
            a.runOnUiThread {
                listener!!.load(a, adUnitId, c)
            }
        }


        @JvmStatic
        @Suppress("unused")
        fun rewardVideoShow(c: JSCall, a: AppCompatActivity) {
            if (rewardVideo == null) {
                c.done("result", AdmobAdState.NOT_READY.ordinal)
            } else {
                // Captured before posting so the UI-thread lambda does not reread the field.
                val listener = rewardVideo
                a.runOnUiThread {
                    listener!!.show(c)
                }
            }
        }

    }
}

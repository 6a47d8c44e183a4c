/*
 * Wraps one Google Mobile Ads rewarded ad and reports its life cycle back through JSCall results.
 * load requests an ad and stores it when it arrives. show attaches a full-screen callback,
 * presents the stored ad and keeps the earned reward. The dismissal callback then builds one
 * result map from that reward and from state. The fields loadedRewardedAd, earnedRewardItem and
 * state are shared between these callbacks, so a load must have delivered an ad before show can
 * present it.
 */
package com.evdero.admob.rewarded

import android.util.Log

import androidx.appcompat.app.AppCompatActivity

import com.evdero.shared.JSCall
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

/**
 * The activity given here is the one show presents on; load takes its own activity argument.
 */
class RewardedAdsListener(private val activity: AppCompatActivity) {
    private val TAG = "FRVR-Admob-rewarded"

    /**
     * Set by a successful load and cleared when the earn callback fires, so a show after a reward
     * needs a fresh load.
     */
    private var loadedRewardedAd: RewardedAd? = null
    /**
     * Holds the reward from the earn callback until dismissal, which reads and clears it so it is
     * reported once.
     */
    private var earnedRewardItem: RewardItem? = null

    /**
     * Set true when a reward is earned and false when showing fails; dismissal sends it as result.
     */
    var state = false
    /**
     * With a null callback this only logs. Otherwise the AdError code picks a named event, for
     * example code 3 gives nofill, and any code without a branch gives event error with the number
     * in the message; result is false in every branch.
     */
    internal fun reportError(callback: JSCall?, adError: AdError) {
        Log.i(TAG, "Reward based video ad failed to load.")
        if (callback == null) {
            return
        }
        val code = adError.code
        when (code) {
            0 -> callback.done("event", "internalerror", "result", false, "message", "Something happened internally; for instance, an invalid response was received from the ad server")
            1 -> callback.done("event", "invalidrequest", "result", false, "message", "The ad request was invalid; for instance, the ad unit ID was incorrect")
            2 -> callback.done("event", "networkerror", "result", false, "message", "The ad request was unsuccessful due to network connectivity")
            3 -> callback.done("event", "nofill", "result", false, "message", "The ad request was successful, but no ad was returned due to lack of ad inventory")
            8 -> callback.done("event", "appidmissing", "result", false, "message", "The ad request was not made due to a missing app ID")
            9 -> callback.done("event", "mediationnofill", "result", false, "message", "The mediation adapter did not fill the ad request")
            else -> callback.done("event", "error", "result", false, "message", "ad failed to load with no specific error. Errorcode: $code")
        }
    }

    /**
     * load ad into memory
     * @param a activity that loads the ad
     * @param adUnitId ad unit id
     * @param c jscall that reports state changes
     */
    fun load(a: AppCompatActivity?, adUnitId: String?, c: JSCall?) {
        // The anonymous callback captures c, so load outcomes go to the JSCall of this load call.
        val adLoadCallback: RewardedAdLoadCallback = object : RewardedAdLoadCallback() {
            override fun onAdLoaded(rewardedAd: RewardedAd) {
                super.onAdLoaded(rewardedAd)
                loadedRewardedAd = rewardedAd
                Log.i(TAG, "Reward based video ad is received.")
                c?.done("event", "adloaded", "result", true)
            }

            override fun onAdFailedToLoad(adError: LoadAdError) {
                super.onAdFailedToLoad(adError)
                // A failure leaves loadedRewardedAd unchanged, so an ad from an earlier load stays
                // showable.
                reportError(c, adError)
            }
        }
        val adRequest = AdRequest.Builder().build()
        // A null activity or ad unit id throws NullPointerException here, before any request is
        // sent.
        RewardedAd.load(a!!, adUnitId!!, adRequest, adLoadCallback)
    }

    fun show(c: JSCall?) {
        if (loadedRewardedAd != null) {
            // Set before show so that show failures and dismissal report through this call's c.
            loadedRewardedAd!!.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    super.onAdFailedToShowFullScreenContent(adError)
                    state = false
                    reportError(c, adError)
                }

                override fun onAdDismissedFullScreenContent() {
                    super.onAdDismissedFullScreenContent()
                    Log.i(TAG, "Reward based video ad is closed.")
                    if (c != null) {
                        // Example: after a reward of type coins and amount 10, the map holds
                        // result true, event adcompleted, type coins and amount 10. Without a
                        // reward, event is overwritten with skipped and no type or amount is
                        // added.
                        val result: HashMap<String, Any> = HashMap<String, Any>()
                        result.put("result", state)
                        result.put("event", "adcompleted")
                        if (earnedRewardItem != null) {
                            result.put("type", earnedRewardItem!!.type)
                            result.put("amount", earnedRewardItem!!.amount)
                            earnedRewardItem = null
                        } else {
                            result.put("event", "skipped")
                        }
                        c.done(result)
                    }
                }
            }
            // The lambda is the earn listener; it stores the reward for the dismissal callback.
            loadedRewardedAd!!.show(activity) { rewardItem ->
                loadedRewardedAd = null
                Log.e(TAG, "Reward received with currency: "
                    + rewardItem.type
                    + ", amount "
                    + rewardItem.amount
                    + ".")
                state = true
                earnedRewardItem = rewardItem
            }
        } else {
            // Here c is asserted non-null, unlike the null-safe branches above, so a null call
            // throws instead of being ignored.
            c!!.done("event", "error", "result", false, "message", "The rewarded ad wasn't loaded yet.")
            Log.d("TAG", "The rewarded ad wasn't loaded yet.")
        }
    }
}

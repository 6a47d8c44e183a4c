/*
 * Shows one AdMob banner at the bottom of a ConstraintLayout frame and shrinks the page's WebView
 * so it ends where the banner begins. bannerInit reads the ad unit id on the calling thread. On
 * the UI thread it then removes any earlier banner, adds a new AdView pinned to the frame's
 * bottom, stores the banner's and the WebView's ids in the companion, reconstrains the WebView and
 * starts the load. bannerHide and the replacement step both go through remove, which finds the
 * banner by its stored id, detaches it and restores the WebView through place.
 */
package com.evdero.admob.banner

import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintLayout.LayoutParams

import com.evdero.admob.rewarded.RewardedAdsListener
import com.evdero.shared.JSCall
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError

class GoogleBannerAds {

    companion object {
        /**
         * Ids of the shown banner and of the WebView above it; views are looked up, not kept.
         */
        private var bannerId = View.NO_ID
        private var webViewId = View.NO_ID

        @JvmStatic
        @Suppress("unused")
        fun bannerInit(c: JSCall, a: AppCompatActivity, frameId: Int, webViewId: Int) {
            val adUnitId = c.getString("adunitid", "")
            a.runOnUiThread {
                remove(a)
                val banner = AdView(a)
                // A generated id lets remove find the banner later and lets the WebView's
                // bottomToTop constraint point at it.
                banner.id = View.generateViewId()
                banner.setAdSize(AdSize.BANNER)
                banner.adUnitId = adUnitId
                banner.adListener = object : AdListener() {
                    override fun onAdLoaded() {
                        super.onAdLoaded()
                        c.done("event", "adloaded", "result", true)
                    }

                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        super.onAdFailedToLoad(adError)
                        RewardedAdsListener(a).reportError(c, adError)
                    }
                }
                val params = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
                params.startToStart = LayoutParams.PARENT_ID
                params.endToEnd = LayoutParams.PARENT_ID
                params.bottomToBottom = LayoutParams.PARENT_ID
                // frameId must name a ConstraintLayout in the activity's layout, since the params
                // built above are ConstraintLayout ones.
                a.findViewById<ConstraintLayout>(frameId).addView(banner, params)
                bannerId = banner.id
                // The qualifier is needed because the parameter shadows the companion field of the
                // same name.
                this.webViewId = webViewId
                // The WebView fills the space from the top down to the banner.
                place(a) {
                    it.height = LayoutParams.MATCH_CONSTRAINT
                    it.topToTop = LayoutParams.PARENT_ID
                    it.bottomToTop = banner.id
                }
                // The load starts only once the banner is attached and constrained; its listener
                // answers c with "adloaded" or reports the error.
                banner.loadAd(AdRequest.Builder().build())
            }
        }

        @JvmStatic
        @Suppress("unused")
        fun bannerHide(c: JSCall, a: AppCompatActivity) {
            a.runOnUiThread {
                // The answer is true when a banner was removed and false when none was found, e.g.
                // before any init.
                c.done("result", remove(a))
            }
        }

        /**
         * Removes the banner and gives the WebView the whole height back; false if none was shown.
         */
        private fun remove(a: AppCompatActivity): Boolean {
            // Before any init bannerId is View.NO_ID, and findViewById returns null for it, so
            // nothing changes.
            val banner = a.findViewById<View>(bannerId) ?: return false
            (banner.parent as ViewGroup).removeView(banner)
            place(a) {
                it.height = LayoutParams.MATCH_PARENT
                it.topToTop = LayoutParams.UNSET
                it.bottomToTop = LayoutParams.UNSET
            }
            return true
        }

        private fun place(a: AppCompatActivity, change: (LayoutParams) -> Unit) {
            // If the WebView is not found, its layout stays as it is.
            val webView = a.findViewById<View>(webViewId) ?: return
            // Changed in place; requestLayout remeasures the WebView, which setLayoutParams does
            // not do on every WebView.
            change(webView.layoutParams as LayoutParams)
            webView.requestLayout()
        }
    }
}

// Stand-in for the Google Mobile Ads SDK (not the real SDK): a banner that is an empty view of its
// ad size. It loads as AdRequest says and tells its adListener.
package com.google.android.gms.ads

import android.content.Context
import android.view.View

class AdView(context: Context) : View(context) {
    private var adSize: AdSize? = null
    var adUnitId = ""
    var adListener: AdListener? = null

    fun setAdSize(adSize: AdSize) {
        this.adSize = adSize
        requestLayout()
    }

    fun loadAd(adRequest: AdRequest) {
        postLoad(adUnitId, { adListener?.onAdLoaded() }, { adListener?.onAdFailedToLoad(it) })
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val density = resources.displayMetrics.density
        setMeasuredDimension(((adSize?.width ?: 0) * density).toInt(), ((adSize?.height ?: 0) * density).toInt())
    }
}

// Stand-in for the Audience Network interstitial (not the real SDK): loads for a non-empty placement
// id, fails for an empty one; a loaded ad shows once and is dismissed. Callbacks on the main looper.
package com.facebook.ads

import android.content.Context
import com.facebook.onMain

interface Ad

class AdError(val errorCode: Int, val errorMessage: String)

interface InterstitialAdListener {
  fun onAdLoaded(ad: Ad)
  fun onError(ad: Ad, adError: AdError)
  fun onInterstitialDismissed(ad: Ad)
}

class InterstitialAd(context: Context, private val placementId: String) : Ad {
  private var listener: InterstitialAdListener? = null
  var isAdLoaded = false
    private set

  fun buildLoadAdConfig() = InterstitialAdLoadConfigBuilder()

  fun loadAd(config: InterstitialLoadAdConfig) {
    val l = config.listener
    listener = l
    onMain {
      if (listener !== l) return@onMain
      if (placementId.isEmpty()) {
        l?.onError(this, AdError(1002, "Invalid placement id"))
      } else {
        isAdLoaded = true
        l?.onAdLoaded(this)
      }
    }
  }

  fun show(): Boolean {
    if (!isAdLoaded) return false
    isAdLoaded = false
    val l = listener
    // The ad is dismissed at once, with no display callback as the library gives.
    onMain { if (listener === l) l?.onInterstitialDismissed(this) }
    return true
  }

  fun destroy() {
    listener = null
    isAdLoaded = false
  }

  class InterstitialAdLoadConfigBuilder {
    private var listener: InterstitialAdListener? = null

    fun withAdListener(listener: InterstitialAdListener) = apply { this.listener = listener }

    fun build() = InterstitialLoadAdConfig(listener)
  }

  class InterstitialLoadAdConfig internal constructor(internal val listener: InterstitialAdListener?)
}

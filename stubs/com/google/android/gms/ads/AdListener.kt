// Stand-in for the Google Mobile Ads SDK (not the real SDK): what a banner tells about its load.
package com.google.android.gms.ads

abstract class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(adError: LoadAdError) {}
}

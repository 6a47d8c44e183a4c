// Stand-in for the Google Mobile Ads SDK (not the real SDK): the answer to a full-screen ad load.
package com.google.android.gms.ads

abstract class AdLoadCallback<T> {
    open fun onAdLoaded(ad: T) {}
    open fun onAdFailedToLoad(adError: LoadAdError) {}
}

// Stand-in for the Google Mobile Ads SDK (not the real SDK): the answer to an interstitial ad load.
package com.google.android.gms.ads.interstitial

import com.google.android.gms.ads.AdLoadCallback

abstract class InterstitialAdLoadCallback : AdLoadCallback<InterstitialAd>()

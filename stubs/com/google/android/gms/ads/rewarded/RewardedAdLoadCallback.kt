// Stand-in for the Google Mobile Ads SDK (not the real SDK): the answer to a rewarded ad load.
package com.google.android.gms.ads.rewarded

import com.google.android.gms.ads.AdLoadCallback

abstract class RewardedAdLoadCallback : AdLoadCallback<RewardedAd>()

// Stand-in for the Google Mobile Ads SDK (not the real SDK): the reward a rewarded ad grants.
package com.google.android.gms.ads.rewarded

class RewardItem(val type: String, val amount: Int)

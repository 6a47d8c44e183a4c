// Stand-in for the Google Mobile Ads SDK (not the real SDK): an ad request. No ad is fetched: a
// request for a non-empty ad unit id loads a blank ad, an empty one fails with code 1 (invalid
// request); either answer is posted to the main looper.
package com.google.android.gms.ads

import android.os.Handler
import android.os.Looper

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

internal fun postLoad(adUnitId: String, loaded: () -> Unit, failed: (LoadAdError) -> Unit) {
    Handler(Looper.getMainLooper()).post {
        if (adUnitId.isEmpty()) failed(LoadAdError(1)) else loaded()
    }
}

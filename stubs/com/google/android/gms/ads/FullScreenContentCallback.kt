// Stand-in for the Google Mobile Ads SDK (not the real SDK): what a full-screen ad tells while it
// shows. A blank ad shows once: showed, then its reward if any, then dismissed; a second show
// fails with code 1.
package com.google.android.gms.ads

/**
 * Lacks onAdClicked and onAdImpression, which the real class has.
 */
abstract class FullScreenContentCallback {
    open fun onAdShowedFullScreenContent() {}
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(adError: AdError) {}
}

internal class FullScreenAd {
    private var shown = false

    fun show(callback: FullScreenContentCallback?, reward: () -> Unit) {
        if (shown) {
            callback?.onAdFailedToShowFullScreenContent(AdError(1))
            return
        }
        shown = true
        callback?.onAdShowedFullScreenContent()
        reward()
        callback?.onAdDismissedFullScreenContent()
    }
}

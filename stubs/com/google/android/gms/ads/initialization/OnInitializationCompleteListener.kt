// Stand-in for the Google Mobile Ads SDK (not the real SDK): told when initialization is complete.
package com.google.android.gms.ads.initialization

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete(initializationStatus: InitializationStatus)
}

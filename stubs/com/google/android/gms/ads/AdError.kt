// Stand-in for the Google Mobile Ads SDK (not the real SDK): an ad error carrying its code.
package com.google.android.gms.ads

open class AdError(val code: Int)

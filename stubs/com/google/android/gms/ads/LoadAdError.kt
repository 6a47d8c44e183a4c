// Stand-in for the Google Mobile Ads SDK (not the real SDK): the error of a failed ad load.
package com.google.android.gms.ads

class LoadAdError(code: Int) : AdError(code)

// Stand-in for the Google Mobile Ads SDK (not the real SDK): the status initialization ends with.
package com.google.android.gms.ads.initialization

/**
 * Has no getAdapterStatusMap, unlike the real interface.
 */
interface InitializationStatus

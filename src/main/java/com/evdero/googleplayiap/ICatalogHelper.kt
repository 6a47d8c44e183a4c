/*
 * Contract for fetching store product details as a string-keyed map, given the call, activity and
 * billing client.
 */
package com.evdero.googleplayiap

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import com.evdero.shared.JSCall

interface ICatalogHelper {
    fun getCatalog(c: JSCall, activity: Activity, billingClient: BillingClient): HashMap<String, ProductDetails>
}

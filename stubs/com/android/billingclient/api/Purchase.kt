// Stand-in for Google Play Billing's Purchase (not the real SDK): reads its fields from the
// purchase's original JSON, which the stand-in store writes and signs.
package com.android.billingclient.api

import org.json.JSONObject

class Purchase internal constructor(val originalJson: String, val signature: String) {
    private val json = JSONObject(originalJson)

    object PurchaseState {
        const val PURCHASED = 1
        const val PENDING = 2
    }

    val products: List<String> get() = listOf(json.getString("productId"))
    val purchaseToken: String get() = json.getString("purchaseToken")
    val purchaseState: Int get() = json.getInt("purchaseState")
    val orderId: String get() = json.getString("orderId")
    val packageName: String get() = json.getString("packageName")
    val purchaseTime: Long get() = json.getLong("purchaseTime")
    val quantity: Int get() = json.getInt("quantity")
    val developerPayload: String get() = json.optString("developerPayload")
}

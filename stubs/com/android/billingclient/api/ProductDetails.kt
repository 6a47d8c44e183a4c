// Stand-in for Google Play Billing's ProductDetails (not the real SDK): a store product as the
// stand-in store reads it from products.json.
package com.android.billingclient.api

class ProductDetails internal constructor(
    val productId: String,
    val productType: String,
    val title: String,
    val name: String,
    val description: String,
    val oneTimePurchaseOfferDetails: OneTimePurchaseOfferDetails?,
) {
    class OneTimePurchaseOfferDetails internal constructor(val formattedPrice: String, val priceAmountMicros: Long, val priceCurrencyCode: String)
}

package com.evdero.googleplayiap

/**
 * Config key is kept as trackingName, with the raw ProductDetails in concreteProduct.
 */
data class IAPMobileStoreCatalogProduct(
    val label: String,
    val description: String,
    val storeId: String,// mobile store id
    val consumable: Boolean,
    val trackingName: String, //the value prop product id
    val priceValue: String,
    val currencyCode: String,
    val concreteProduct: Any?,
)

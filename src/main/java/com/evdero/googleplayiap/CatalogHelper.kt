/*
 * Queries Play Billing for the products listed in a JSCall's iapConfig and answers that call
 * asynchronously with a JSON catalog keyed by the config's own product keys. Each catalog entry's
 * storeId is requested as an INAPP product. A reverse map turns the returned product ids back into
 * catalog keys. The returned map is filled only when the billing callback runs, so it is empty
 * when getCatalog returns.
 */
package com.evdero.googleplayiap

import android.app.Activity
import android.util.Log
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.QueryProductDetailsParams
import com.evdero.shared.JSCall
import com.google.gson.Gson
import org.json.JSONObject

object CatalogHelper  : ICatalogHelper {
    private val gson = Gson()

    private fun getCatalogFromJson(config: JSONObject):HashMap<String, IAPMobileStoreCatalogProduct> {
        // Turns the JSONObject into a map, serializes that to JSON, and parses the result as
        // IAPProviderConfig, keeping only its catalog.
        return gson.fromJson<IAPProviderConfig>(gson.toJson(JSCall.toMap(config)),IAPProviderConfig::class.java).catalog
    }

    fun getGson(): Gson {
        return gson
    }

    override fun getCatalog(c: JSCall, activity: Activity, billingClient: BillingClient): HashMap<String, ProductDetails> {

        val mobileSkuToSku = HashMap<String,String>()
        val skuDetailsHashMap = HashMap<String, ProductDetails>()
        val iapConfig = c.getJSONObject("iapConfig")
        val catalogHashMap = getCatalogFromJson(iapConfig)
        val products = ArrayList<QueryProductDetailsParams.Product>(catalogHashMap.size)
        for((k,v) in catalogHashMap) {
            // Reverse lookup from store id to catalog key. If two entries share a storeId, the
            // later key wins.
            mobileSkuToSku[v.storeId] = k
            products.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(v.storeId)
                .setProductType(BillingClient.ProductType.INAPP)
                .build())
        }
        // Build the query parameters
        val queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
            .setProductList(products)
            .build()

        billingClient.queryProductDetailsAsync(queryProductDetailsParams)
        {
                billingResult:BillingResult,skuDetailsList:MutableList<ProductDetails> ->
            val catalog = HashMap<String, IAPMobileStoreCatalogProduct>()
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                for (skuDetail in skuDetailsList) {
                    val mobileSku = skuDetail.productId
                    // The !! throws if a returned product id is not in the reverse map.
                    val sku = mobileSkuToSku[mobileSku]!!
                    val product = catalogHashMap[sku]
                    val consumable = product?.consumable ?: true
                    // Converts micros to units: 1990000 micros gives 1.99. A product without
                    // one-time offer details is priced 0 with an empty currency code.
                    val priceValue = (skuDetail.oneTimePurchaseOfferDetails?.priceAmountMicros ?: 0L)/1000000f
                    val currencyCode = skuDetail.oneTimePurchaseOfferDetails?.priceCurrencyCode ?: ""
                    val label = skuDetail.name
                    val description = skuDetail.description

                    // String.format uses the default locale, so the separator may be a comma.
                    catalog[sku] = IAPMobileStoreCatalogProduct(label,description, mobileSku,consumable, sku, String.format("%.2f",priceValue),currencyCode, skuDetail)
                    skuDetailsHashMap[skuDetail.productId] = skuDetail
                }
            } else {
                Log.e("CatalogHelper",billingResult.debugMessage)
            }
            // On a non-OK response the call is still answered, with an empty catalog.
            c.done("result", gson.toJson(catalog))
        }
        return skuDetailsHashMap
    }
}

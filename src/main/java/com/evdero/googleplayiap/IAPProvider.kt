/*
 * Connects script calls to Google Play Billing for one-time in-app products. initialize builds one
 * static BillingClient and starts connecting to it. Once setup reports OK, it creates an IAB
 * wrapper, requests the product catalog and settles purchases still held by the store. buyProduct
 * launches the billing flow and parks the caller's JSCall in buyRequestsPerSku under its product
 * id; the purchases listener set up in initialize later matches store results to that call and
 * then acknowledges it, reports it or times it out. Pending tokens and ownership flags are kept in
 * SharedPreferences, and the forwarding entry points do nothing until the IAB wrapper exists.
 */
package com.evdero.googleplayiap

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.evdero.shared.Events
import com.evdero.shared.JSCall
import com.google.common.collect.ImmutableList
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

class IAPProvider {

    companion object {
        /**
         * Delay before scheduleTimeoutFailsafe fails a purchase call that is still open: 90
         * seconds becomes 90000 ms in postDelayed.
         */
        private const val TIMEOUT_IN_SECONDS = 90

        /**
         * Set by initialize and read by configure and the purchases listener; IAB.onDestroy clears
         * the wrapper's own field and the shared iab but does not clear this one.
         */
        private var billingClient: BillingClient? = null
        /**
         * Assigned only when billing setup finishes with OK, so the forwarding methods below stay
         * inert until then and after onDestroy.
         */
        private var iab: IAB? = null

        /**
         * Product details keyed by product id, filled from requestProductData results or replaced
         * wholesale by configure; buyProduct refuses ids absent here, and reportSuccessfulPurchase
         * reports failure for them.
         */
        var skuDetailsForProduct: HashMap<String, ProductDetails> = HashMap()

        /**
         * Returns the value of the first entry in HashMap iteration order, so with several buys
         * outstanding the chosen call is not tied to any product; null when no buy is waiting. The
         * listener uses it only where it has no matching product id.
         */
        private val pendingTransactionCall: JSCall?
            get() = if (IAB.buyRequestsPerSku.isEmpty()) null else IAB.buyRequestsPerSku.entries.iterator().next().value

        /**
         * Must run before the other entry points. c is answered here only when setup fails; on
         * success requestProductData answers it later.
         */
        @JvmStatic
        fun initialize(c: JSCall, a: Activity) {
            billingClient = BillingClient.newBuilder(a)
                .setListener { billingResult, list ->
                    if (list == null) {
                        // With no purchase list there is no product id to match, so the failure
                        // goes to whichever call pendingTransactionCall yields, and no token is
                        // passed because none exists.
                        iab!!.reportPurchaseFailure(billingResult, pendingTransactionCall, billingResult.debugMessage, null)
                        return@setListener
                    }

                    for (purchase in list) {

                        for (productId in purchase.products) {

                            // Links the purchase to the request call
                            // Makes sure this is not a random purchase
                            val purchaseCall = IAB.buyRequestsPerSku[productId]
                            // The token is recorded as pending before any check. The failure paths
                            // remove it again, a success report removes it after answering, and
                            // pending, timed-out or unacknowledged purchases leave it stored for
                            // consumePendingPurchases on a later start.
                            iab!!.registerPendingTransaction(purchase.purchaseToken)
                            if (purchaseCall == null) {
                                // An update for a product that has no stored call still fails some
                                // other waiting call, if any exists, and drops the token just
                                // registered.
                                iab!!.reportPurchaseFailure(billingResult, pendingTransactionCall, "No ongoing purchase could be found", purchase.purchaseToken)
                                // Returning from the listener skips every remaining product and
                                // purchase in this update, not only the current one.
                                return@setListener
                            }


                            if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                                iab!!.reportPurchaseFailure(billingResult, purchaseCall, "No ongoing purchase could be found", purchase.purchaseToken)
                                return@setListener
                            }

                            when (purchase.purchaseState) {
                                Purchase.PurchaseState.PURCHASED -> {
                                    // Handle successful purchase.
                                    //
                                    // Some of the purchases don't need consuming, so we'll just acknowledge them.
                                    IAB.buyRequestsPerSku.remove(productId)
                                    // This is a case-insensitive substring test, so an id such as
                                    // "game.RemoveAds.v2" counts as non-consumable: ownership is
                                    // stored as true and the success report waits for
                                    // acknowledgement. Other products are reported at once and
                                    // stay unconsumed until consumeProduct is called.
                                    if (productId.lowercase(Locale.getDefault()).contains("removeads")) {
                                        iab!!.setOwnership(productId, true)
                                        iab!!.acknowledgePurchase(purchase, purchaseCall)
                                    } else {
                                        iab!!.reportSuccessfulPurchase(purchase, purchaseCall, a)
                                    }
                                }
                                // Nothing is reported and the call stays in buyRequestsPerSku, so
                                // the caller waits for a later update for this product.
                                Purchase.PurchaseState.PENDING -> {
                                    // Handle pending purchase.
                                    Log.d("IAP", "Pending purchase awaiting confirmation.")
                                }
                                else -> {
                                    // Initiate a timer to cancel the ongoing purchase call.
                                    //
                                    // Note that this implementation does not take into account async requests.
                                    // If a player attempts to start another purchase, the timer will be slightly
                                    // off for both of the requests. However, the existing buy request will be
                                    // cancelled regardless. To avoid this scenario, callers should therefore
                                    // deactivate the IAP button while purchases are ongoing.
                                    scheduleTimeoutFailsafe(billingResult, purchaseCall, a)
                                    // As with the earlier returns, any later products in this
                                    // update are not examined.
                                    return@setListener
                                }
                            }
                        }
                    }
                }.enablePendingPurchases().build()

            // Connecting is asynchronous and initialize does not wait for it, so calls made before
            // onBillingSetupFinished find iab null and return without answering their JSCall.
            billingClient!!.startConnection(object : BillingClientStateListener {
                // Both iab and billingClient are left as they are, so later calls still reach the
                // disconnected client.
                override fun onBillingServiceDisconnected() {
                    // app continues to function, but no more billing available.
                }

                override fun onBillingSetupFinished(result: BillingResult) {
                    if (result.responseCode ==  BillingClient.BillingResponseCode.OK) {
                        // Ready to receive billing requests
                        iab = IAB(billingClient, a)
                        requestProductData(c)
                        iab!!.consumePendingPurchases()
                    }
                    else {
                        // On failure iab stays null, which leaves every forwarding entry point
                        // inert.
                        c.done("result", "failure", "message", result.debugMessage)
                    }
                }
            })
        }

        /**
         * Posts a one-shot check to the main looper. After 90 s it fails the call only if the call
         * is still among the values of buyRequestsPerSku, so a call that was completed or removed
         * in the meantime is left alone. The failure report removes the call from the map, so each
         * call fails at most once. The billingResult captured from the original update is the one
         * reported.
         */
        private fun scheduleTimeoutFailsafe(billingResult: BillingResult,
                                            purchaseCall: JSCall,
                                            a: Activity) {
            val mainHandler = Handler(Looper.getMainLooper())
            val myRunnable = Runnable {
                a.runOnUiThread {
                    if (IAB.buyRequestsPerSku.containsValue(purchaseCall)) {
                        Toast.makeText(a, "Purchase failed. Please try again later.", Toast.LENGTH_LONG).show()
                        iab!!.reportPurchaseFailure(billingResult, purchaseCall, "Purchase timed out", null)
                    }
                }
            }
            // 90 * 1000 = 90000 is computed as an Int and then widened to the Long that
            // postDelayed takes.
            mainHandler.postDelayed(myRunnable, (TIMEOUT_IN_SECONDS * 1000).toLong())
        }

        // Replaces the product catalog
        @JvmStatic
        @Throws(JSONException::class)
        fun configure(c: JSCall, a: Activity) {
            // Replaces the whole map and drops any details gathered by requestProductData.
            // billingClient must already be built, so initialize has to run first.
            skuDetailsForProduct = CatalogHelper.getCatalog(c, a, billingClient!!)
        }

        /**
         * Ends the connection through the wrapper and drops it; forwarding calls are then ignored
         * until initialize succeeds again.
         */
        @JvmStatic
        fun onDestroy() {
            if (iab != null) {
                iab!!.onDestroy()
                iab = null
            }
        }

        /**
         * Like the other forwarders below, this answers c only through the wrapper; while iab is
         * null, c gets no reply.
         */
        @JvmStatic
        fun requestProductData(c: JSCall) {
            if (iab != null) {
                iab!!.requestProductData(c)
            }
        }

        @JvmStatic
        fun getPurchases(c: JSCall) {
            if (iab != null) {
                iab!!.getPurchases(c)
            }
        }

        @JvmStatic
        fun buyProduct(c: JSCall) {
            if (iab != null) {
                iab!!.buyProduct(c)
            }
        }

        @JvmStatic
        fun onActivityResult() {
            if (iab != null) {
                iab!!.onActivityResult()
            }
        }

        // Reports whether the given product is owned
        @JvmStatic
        fun hasProduct(c: JSCall) {
            if (iab != null) {
                iab!!.hasProduct(c)
            }
        }

        /**
         * The token and the id both default to the empty string, so a missing key fails here
         * before any store call is made.
         */
        @JvmStatic
        fun consumeProduct(c: JSCall) {
            if (iab != null) {
                val token = c.getString("purchasetoken", "")
                val id = c.getString("id", "")
                if (token == "" || id == "") {
                    c.done("result", "failure", "message", "missing inputs")
                    return
                }
                // The consume listener answers c with a result of success or failure.
                iab!!.consumeProductFromCall(token, id, c)
            }
        }
    }

    /**
     * Wraps the connected client and the activity. Pending tokens and per-product ownership flags
     * go into one SharedPreferences file, so tokens and product ids share a single key space.
     */
    internal class IAB(private var billingClient: BillingClient?, private val a: Activity) {
        private val preferences: SharedPreferences

        init {
            // The file is named after the app's package and opened in private mode.
            preferences = a.getSharedPreferences(a.packageName, Context.MODE_PRIVATE)
        }

        // For in-app purchases we keep track if one of these transactions are being active
        fun registerPendingTransaction(purchaseToken: String?) {
            // The token is stored under itself as the key; hasPendingTransaction checks only that
            // the value is not empty. apply() writes to disk in the background.
            preferences
                    .edit()
                    .putString(purchaseToken, purchaseToken)
                    .apply()
        }

        /**
         * The in-memory preferences change at once, so a hasPendingTransaction call right after
         * this already sees the removal.
         */
        fun removePendingTransaction(purchaseToken: String?) {
            preferences
                    .edit()
                    .remove(purchaseToken)
                    .apply()
        }

        fun hasPendingTransaction(purchaseToken: String?): Boolean {
            // A missing key reads back as the empty string, which makes the result false.
            val pendingTransaction = preferences.getString(purchaseToken, "")
            return pendingTransaction!!.isNotEmpty()
        }

        // Checks the success/failure of the purchase and sends a callback to the game
        // for further handling, if there is any.
        fun reportSuccessfulPurchase(purchase: Purchase, c: JSCall, a: Activity) {
            // Runs on the UI thread. It builds one flat map with keys prefixed item0., item1. and
            // so on, one prefix per product of the purchase, then answers c, and only after that
            // forgets the pending token.
            a.runOnUiThread {
                // Iterate through the products of the purchase
                val properties = HashMap<String, Any>()
                val signature = purchase.signature
                var i = 0
                // i counts every product, including those without details, so indices follow
                // purchase.products. result and message are overwritten for each product, so the
                // last product decides them: for products [a, b] with details only for b, result
                // ends as success and b's keys use index 1.
                for (purchaseSku in purchase.products) {
                    // Only products with known details are reported
                    val productDetails = skuDetailsForProduct[purchaseSku]
                    if (productDetails != null) {
                        // The raw purchase JSON is copied first, so the explicit keys set below
                        // overwrite any same-named key that came from it.
                        iab!!.copyJsonProductInfo(properties, purchase.originalJson, i)
                        properties["message"] = ""
                        properties["result"] = RESPONSE_SUCCESS_CODE
                        properties["count"] = purchase.products.size
                        properties["purchaseToken"] = purchase.purchaseToken
                        properties["signature"] = signature

                        properties["item" + i + ".purchaseState"] = RESPONSE_SUCCESS_CODE
                        properties["item" + i + ".developerPayload"] = purchase.developerPayload
                        properties["item" + i + ".transactionId"] = purchase.orderId
                        properties["item" + i + ".packageName"] = purchase.packageName
                        properties["item" + i + ".productId"] = productDetails.productId
                        properties["item" + i + ".skuDetailsToken"] = purchase.purchaseToken

                        properties["item" + i + ".type"] = BillingClient.ProductType.INAPP
                        // These reads require oneTimePurchaseOfferDetails to be present;
                        // requestProductData only ever queries INAPP products.
                        properties["item" + i + ".price"] = productDetails.oneTimePurchaseOfferDetails!!.formattedPrice
                        properties["item" + i + ".price_amount_micros"] = productDetails.oneTimePurchaseOfferDetails!!.priceAmountMicros
                        properties["item" + i + ".price_currency_code"] = productDetails.oneTimePurchaseOfferDetails!!.priceCurrencyCode
                        properties["item" + i + ".title"] = productDetails.title
                        properties["item" + i + ".orderId"] = purchase.orderId
                        properties["item" + i + ".purchaseTime"] = purchase.purchaseTime
                        properties["item" + i + ".responseCode"] = BillingClient.BillingResponseCode.OK
                        properties["item" + i + ".signature"] = signature
                        properties["item" + i + ".purchaseToken"] = purchase.purchaseToken
                        properties["item" + i + ".count"] = purchase.quantity
                    } else {
                        properties["message"] = "No details for SKU available"
                        properties["result"] = RESPONSE_FAILURE_CODE
                    }
                    i++
                }
                c.done(properties)
                removePendingTransaction(purchase.purchaseToken)
            }
        }

        /**
         * Drops the token when one is given, removes the call from the buy map so the timer and
         * later updates ignore it, then answers c with a failure map whose count is 0.
         */
        fun reportPurchaseFailure(billingResult: BillingResult, c: JSCall?,
                                  cause: String, purchaseToken: String?) {
            if (purchaseToken != null)
                removePendingTransaction(purchaseToken)

            // c can be null when no pending call could be found
            if (c != null) {
                // values.remove takes out a single entry mapped to c.
                buyRequestsPerSku.values.remove(c)
                val properties = HashMap<String, Any>()
                properties["responseCode"] = billingResult.responseCode
                properties["count"] = 0
                properties["result"] = RESPONSE_FAILURE_CODE
                properties["signature"] = ""
                properties["message"] = cause
                c.done(properties)
            } else {
                Log.d("StoreBridge", "No pending transaction call to honour. Moving on.")
            }
        }

        /**
         * Ownership flags share the token preferences and are keyed by product id.
         */
        fun setOwnership(productId: String, status: Boolean) {
            preferences
                    .edit()
                    .putBoolean(productId, status)
                    .apply()
        }

        /**
         * Answers from the local flag without asking the store, so it reflects the last
         * setOwnership, whether set by a purchase, getPurchases or a consume; unknown ids report
         * false.
         */
        fun hasProduct(c: JSCall) {
            val productId = c.getString("productid", "")
            val properties = HashMap<String, Any>()

            properties["result"] = preferences.getBoolean(productId, false)
            c.done(properties)
        }

        fun requestProductData(c: JSCall) {
            val productIds : MutableList<String> = mutableListOf()

            // Reads the keys product0 to product99 and allows gaps, so a call that sets only
            // product0 and product5 yields two ids. "-missing-" marks an absent key and is
            // compared ignoring case.
            for (i in 0..99) {
                val product = c.getString("product" + i, "-missing-")
                if (!product.equals("-missing-", ignoreCase = true)) {
                    productIds.add(product)
                }
            }

            val productList = mutableListOf<QueryProductDetailsParams.Product>()
            for (item in productIds) {
                productList.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(item)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build())
            }


            val queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(productList).build()
            billingClient!!.queryProductDetailsAsync(queryProductDetailsParams
            ) {
                    result, productDetailsList ->

                val properties = HashMap<String, Any>()
                // On OK each returned detail is written as item<i>.* and cached. count is the
                // number actually returned, which can be smaller than the number requested.
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {

                    var i = 0

                    for (productDetails in productDetailsList) {
                        copyProductDetailsInfoForXS(properties, productDetails, i)
                        // The details are kept for later purchases and purchase reports
                        skuDetailsForProduct[productDetails.productId] = productDetails
                        i++
                    }

                    properties["count"] = i
                }  else {
                    // The error reply carries only result, with the debug message folded into it,
                    // and has no count.
                    c.done("result", "error: " + result.debugMessage)
                    return@queryProductDetailsAsync
                }
                properties["result"] = RESPONSE_SUCCESS_CODE
                c.done(properties)
            }
        }

        /**
         * When a one-time offer is missing, price falls back to the Int 0, the micros to 0L and
         * the currency code to an empty string, so every item gets all six keys.
         */
        private fun copyProductDetailsInfoForXS(properties: HashMap<String, Any>, productDetails: ProductDetails, i: Int) {
            properties["item$i.productId"] = productDetails.productId
            properties["item$i.type"] = productDetails.productType
            properties["item$i.price"] = productDetails.oneTimePurchaseOfferDetails?.formattedPrice ?: 0
            properties["item$i.price_amount_micros"] = productDetails.oneTimePurchaseOfferDetails?.priceAmountMicros ?: 0L
            properties["item$i.currencyCode"] = productDetails.oneTimePurchaseOfferDetails?.priceCurrencyCode ?: ""
            properties["item$i.title"] = productDetails.title
        }

        /**
         * Flattens the top-level fields of one JSON object into item<i>.<key>. Strings, booleans
         * and values that fit an Int pass through unchanged; anything else, such as a 13-digit
         * millisecond time parsed as a Long or a nested object, is stored as its string form. A
         * parse error throws before any key is copied.
         */
        private fun copyJsonProductInfo(properties: HashMap<String, Any>, json: String, i: Int) {
            try {
                val obj = JSONObject(json)
                val keys = obj.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    val value = obj.get(key)
                    properties["item$i.$key"] = if (value is String || value is Boolean || value is Int) {
                        value
                    } else {
                        value.toString()
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }

        fun buyProduct(c: JSCall) {
            val productId = c.getString("productid", "")
            // Details must already be cached by requestProductData or configure; an unknown id
            // fails at once.
            val productDetails = skuDetailsForProduct[productId]
            if(productDetails == null) {
                c.done("result", "failed")
                return
            }

            val productDetailsParams =
                ImmutableList.of(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                        // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                        .setProductDetails(productDetails)
                        .build()
                )

            val billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParams)
                .build()


            // This code only says whether the flow started. The real outcome arrives in the
            // purchases listener from initialize, which finds c again through buyRequestsPerSku.
            val responseCode = billingClient!!.launchBillingFlow(a, billingFlowParams).responseCode

            when (responseCode) {
                // The local constant 0 is compared with the library's response code. On OK the
                // call is stored under its product id and replaces any earlier call stored for
                // that id.
                BILLING_RESPONSE_RESULT_OK ->
                    buyRequestsPerSku.put(productId, c)
                else ->
                        c.done("result", "failure", "message","got " + responseCode.toString())
            }
        }

        // Checks to see if there are any responses by the user that
        // should be handled by the game
        fun consumePendingPurchases() {
            // Runs once after setup. For each purchased product, remove-ads ids only get their
            // ownership flag set again. Other products are handled only if their token is still
            // registered as pending: an iapPurchaseRestored event fires, the ownership flag is
            // cleared, the token is removed and the product is consumed with no call to answer.
            billingClient!!.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build()
            ) { result, purchases ->
                if (purchases.isEmpty()) {
                    return@queryPurchasesAsync
                }

                for (purchase in purchases) {
                    if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                        for (productSku in purchase.products) {

                            // Remove-ads products are not consumables, so only
                            // their ownership is set to true.
                            if (productSku.lowercase(Locale.getDefault()).contains("removeads")) {
                                iab!!.setOwnership(productSku, true)
                                continue
                            }

                            if (hasPendingTransaction(purchase.purchaseToken)) {
                                val properties = HashMap<String, Any>()
                                properties["productId"] = productSku
                                properties["id"] = productSku
                                properties["responseCode"] = BillingClient.BillingResponseCode.OK
                                properties["purchaseToken"] = purchase.purchaseToken
                                Events.fireEvent("iapPurchaseRestored", properties)
                                iab!!.setOwnership(productSku, false)
                                removePendingTransaction(purchase.purchaseToken)

                                // We need to consume the product if it's something
                                // that can be consumed.
                                consumeProductFromCall(purchase.purchaseToken, productSku, null)
                            }
                        }
                    }
                }
            }
        }

        fun getPurchases(c: JSCall) {

            val properties = HashMap<String, Any>()

            // properties is filled inside the callback and handed to c once it is complete.
            billingClient!!.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build()
            ) { result, purchases ->
                if (purchases.isEmpty()) {
                    properties["result"] = RESPONSE_SUCCESS_CODE
                    c.done(properties)
                    return@queryPurchasesAsync
                }

                var i = 0
                // count is the number of purchases, while i advances per product, so one purchase
                // with two products yields item0 and item1 under a count of 1.
                properties["count"] = purchases.size
                for (purchase in purchases) {
                    for (productSku in purchase.products) {
                        val signature = purchase.signature
                        copyJsonProductInfo(properties, purchase.originalJson, i)
                        properties["item" + i + ".signature"] = signature
                        properties["item" + i + ".productId"] = productSku
                        // Every returned INAPP purchase sets ownership true for its products,
                        // whatever its purchase state.
                        setOwnership(productSku, true)
                        i++
                    }
                }
                properties["result"] = RESPONSE_SUCCESS_CODE
                c.done(properties)
            }
        }

        /**
         * c is null when the call comes from consumePendingPurchases. The consume runs through the
         * shared iab wrapper's client, and the ownership flag is cleared only when the store
         * reports OK.
         */
        fun consumeProductFromCall(purchaseToken: String, id:String, c:JSCall?) {
            val consumeParams =
                ConsumeParams.newBuilder()
                    .setPurchaseToken(purchaseToken)
                    .build()

            val listener = ConsumeResponseListener { billingResult, purchaseToken ->  // this callback is make sure of the consumeAsync being done
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    // Handle the success of the consume operation.
                    c?.done("result", "success")
                    iab!!.setOwnership(id, false)

                } else {
                    c?.done("result", "failure")
                }
            }

            // The listener answers c with result alone; a failure reply carries no message.
            iab!!.billingClient!!.consumeAsync(consumeParams, listener)
        }


        /**
         * Closes this wrapper's client, then clears its reference and the shared iab; the
         * companion's billingClient field is not cleared here.
         */
        fun onDestroy() {
            billingClient!!.endConnection()
            billingClient = null
            iab = null
        }

        /**
         * Kept as an entry point for callers; purchase results reach this code through the
         * purchases listener instead.
         */
        fun onActivityResult() {
            // Nothing to handle
        }

        /**
         * Used for remove-ads products: the success report waits for acknowledgement. On failure
         * null is passed as the token, so the pending token stays registered.
         */
        fun acknowledgePurchase(purchase: Purchase, c: JSCall) {
            val acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                    .build()

            billingClient!!.acknowledgePurchase(acknowledgePurchaseParams) { billingResult ->

                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    reportSuccessfulPurchase(purchase, c, a)

                } else {
                    // Handle the error.
                    iab!!.reportPurchaseFailure(billingResult, c, billingResult.debugMessage, null)
                }
            }
        }

        companion object {
            /**
             * BILLING_RESPONSE_RESULT_OK is compared with launchBillingFlow's code in buyProduct;
             * the two string constants fill the result key of reply maps.
             */
            const val BILLING_RESPONSE_RESULT_OK = 0
            const val BILLING_RESPONSE_RESULT_USER_CANCELED = 1
            const val BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3
            const val BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4
            const val BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5
            const val BILLING_RESPONSE_RESULT_ERROR = 6
            const val BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7
            const val BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8
            const val RESPONSE_SUCCESS_CODE = "success"
            const val RESPONSE_FAILURE_CODE = "failure"

            /**
             * Open buy calls keyed by product id. buyProduct adds one when the flow starts, and
             * entries are removed on a PURCHASED update or by reportPurchaseFailure. The map is
             * shared through the companion, so one map serves every IAB instance.
             */
            val buyRequestsPerSku = HashMap<String, JSCall>()
        }
    }
}

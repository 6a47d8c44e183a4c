// Stand-in for Google Play Billing (com.android.billingclient), not the real SDK: a local store whose
// products come from products.json beside it. It answers unpaid: a purchase flow ends USER_CANCELED
// unless a test calls payNextPurchaseForTest(). Paid purchases stay owned, per process, until
// consumed. Every callback comes on the main looper.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.security.MessageDigest
import java.text.NumberFormat
import java.util.Base64
import java.util.Currency
import java.util.UUID
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject

class BillingClient private constructor(private val packageName: String, private val listener: PurchasesUpdatedListener) {

    object ProductType {
        const val INAPP = "inapp"
    }

    object BillingResponseCode {
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val USER_CANCELED = 1
        const val ITEM_NOT_OWNED = 8
    }

    class Builder internal constructor(private val context: Context) {
        private var listener: PurchasesUpdatedListener? = null
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        // No purchase here ever waits for payment, so there is nothing to enable.
        fun enablePendingPurchases() = this
        /**
         * Unlike Play Billing, whose build() throws unless enablePendingPurchases() was called,
         * this stub builds without it.
         */
        fun build() = BillingClient(context.packageName, requireNotNull(listener) { "a purchases listener is required" })
    }

    fun startConnection(listener: BillingClientStateListener) {
        live = this
        post { listener.onBillingSetupFinished(ok) }
    }

    fun endConnection() {
        if (live === this) live = null
    }

    fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
        if (live !== this) return post { listener.onProductDetailsResponse(disconnected, mutableListOf()) }
        val found = params.productList.mapNotNull { p -> products[p.productId]?.takeIf { it.productType == p.productType } }
        post { listener.onProductDetailsResponse(ok, found.toMutableList()) }
    }

    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        if (live !== this) return disconnected
        val paid = payNext
        payNext = false
        val productId = params.productDetailsParamsList.first().productDetails.productId
        post {
            if (paid) listener.onPurchasesUpdated(ok, mutableListOf(buy(productId)))
            else listener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED, "The purchase was not paid"), null)
        }
        return ok
    }

    /**
     * Query, consume and acknowledge here answer without checking the connection, whereas Play
     * Billing answers SERVICE_DISCONNECTED once the client is not connected.
     */
    fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) = post {
        listener.onQueryPurchasesResponse(ok, owned.values.filter { products[it.products[0]]?.productType == params.productType }.toMutableList())
    }

    fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) = post {
        listener.onConsumeResponse(if (owned.remove(params.purchaseToken) != null) ok else notOwned, params.purchaseToken)
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) = post {
        listener.onAcknowledgePurchaseResponse(if (params.purchaseToken in owned) ok else notOwned)
    }

    private fun buy(productId: String): Purchase {
        val token = UUID.randomUUID().toString()
        val json = JSONObject()
            .put("orderId", "GPA.%04d-%04d-%04d-%05d".format(Random.nextInt(10000), Random.nextInt(10000), Random.nextInt(10000), Random.nextInt(100000)))
            .put("packageName", packageName)
            .put("productId", productId)
            .put("purchaseTime", System.currentTimeMillis())
            .put("purchaseState", Purchase.PurchaseState.PURCHASED)
            .put("purchaseToken", token)
            .put("quantity", 1)
            .toString()
        // This signature is a Base64 SHA-256 digest of the JSON, not the RSA signature Play
        // Billing gives, so checking it against the app's public key fails.
        val signature = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(json.toByteArray()))
        return Purchase(json, signature).also { owned[token] = it }
    }

    companion object {
        private val ok = BillingResult(BillingResponseCode.OK, "")
        private val disconnected = BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "The billing service is disconnected")
        private val notOwned = BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "The item is not owned")
        private val owned = LinkedHashMap<String, Purchase>()
        private var live: BillingClient? = null
        private var payNext = false

        private val products: Map<String, ProductDetails> by lazy {
            val text = BillingClient::class.java.classLoader!!.getResourceAsStream("com/android/billingclient/api/products.json").bufferedReader().use { it.readText() }
            val array = JSONArray(text)
            (0 until array.length()).map { array.getJSONObject(it) }.associate { o ->
                val micros = o.getLong("priceMicros")
                val currency = o.getString("currency")
                val price = NumberFormat.getCurrencyInstance().apply { this.currency = Currency.getInstance(currency) }.format(micros / 1e6)
                o.getString("id") to ProductDetails(o.getString("id"), ProductType.INAPP, o.getString("title"), o.getString("name"),
                    o.getString("description"), ProductDetails.OneTimePurchaseOfferDetails(price, micros, currency))
            }
        }

        fun newBuilder(context: Context) = Builder(context)

        /** Test only: the next launchBillingFlow is paid. */
        fun payNextPurchaseForTest() {
            payNext = true
        }

        /** Test only: a purchase made in the store, outside the app, reaches the connected client. Answers its token. */
        fun purchaseOutsideAppForTest(productId: String): String {
            val client = live!!
            val purchase = client.buy(productId)
            post { client.listener.onPurchasesUpdated(ok, mutableListOf(purchase)) }
            return purchase.purchaseToken
        }

        /** Test only: the store's billing service drops the connected client, as when the store app is updated. */
        fun disconnectForTest() {
            // Unlike a real service loss, dropping the client here never calls
            // onBillingServiceDisconnected; the client learns of it only from later disconnected
            // answers.
            live = null
        }

        private fun post(work: () -> Unit) {
            Handler(Looper.getMainLooper()).post(work)
        }
    }
}

class BillingResult internal constructor(val responseCode: Int, val debugMessage: String)

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?)
}

fun interface ProductDetailsResponseListener {
    fun onProductDetailsResponse(billingResult: BillingResult, productDetailsList: MutableList<ProductDetails>)
}

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: MutableList<Purchase>)
}

fun interface ConsumeResponseListener {
    fun onConsumeResponse(billingResult: BillingResult, purchaseToken: String)
}

fun interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(billingResult: BillingResult)
}

/*
 * Exercises the in-app billing plugin against the BillingClient's test hooks, which can pay the
 * next purchase, disconnect or record a purchase made outside the app. Helpers initialize with
 * three product ids, buy with payment, collect purchase tokens and build a catalog config. Tests
 * read the flattened answers, where list items appear as "item<n>.<field>" keys beside a "count".
 */
package com.evdero

import android.content.Context
import com.android.billingclient.api.BillingClient
import com.evdero.console.Host
import java.util.Locale
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BillingTest {
  private val host = Host()

  /**
   * Prefixes the plugin's name to the method and waits for its answer.
   */
  private fun call(method: String, vararg params: Pair<String, Any?>) = host.await(host.call("googleinappbilling.$method", *params))

  /**
   * "unknown" checks that ids the store lacks are left out of the answer.
   */
  private fun init() = call("initialize", "product0" to "coins_100", "product1" to "removeads", "product2" to "unknown")

  private fun buyPaid(id: String): JSONObject {
    // Without this, a purchase ends as user canceled, as buyProductUnknownOrUnpaidFails shows.
    BillingClient.payNextPurchaseForTest()
    return call("buyproduct", "productid" to id)
  }

  /**
   * Asserts success, then collects each item's purchaseToken by index up to "count"; optInt reads
   * a missing count as 0.
   */
  private fun tokens(method: String = "getpurchases"): List<String> {
    val a = call(method)
    assertEquals("success", a.getString("result"))
    return (0 until a.optInt("count")).map { a.getString("item$it.purchaseToken") }
  }

  private fun has(id: String) = call("hasproduct", "productid" to id).getBoolean("result")

  /**
   * Builds an iapConfig catalog of four entries keyed by config name, each with a store id and a
   * consumable flag; "not_in_store" matches no store product.
   */
  private fun catalog(): JSONObject {
    val entry = { id: String, consumable: Boolean -> JSONObject().put("storeId", id).put("consumable", consumable) }
    val config = JSONObject().put("catalog", JSONObject()
      .put("coins", entry("coins_100", true)).put("bigcoins", entry("coins_500", true))
      .put("noads", entry("removeads", false)).put("gone", entry("not_in_store", true)))
    // The catalog comes back as a JSON string in "result", so it is parsed again.
    return JSONObject(call("configure", "iapConfig" to config).getString("result"))
  }

  @Test fun initializeAnswersTheStoreDetailsOfTheKnownProducts() {
    val a = init()
    assertEquals("success", a.getString("result"))
    // Only the two ids the store knows are answered; "unknown" is dropped.
    assertEquals(2, a.getInt("count"))
    assertEquals("coins_100", a.getString("item0.productId"))
    assertEquals("$0.99", a.getString("item0.price"))
    assertEquals("removeads", a.getString("item1.productId"))
    assertEquals("Remove Ads (Game)", a.getString("item1.title"))
  }

  @Test fun requestProductData() {
    init()
    val a = call("requestproductdata", "product0" to "coins_500")
    assertEquals(1, a.getInt("count"))
    assertEquals("inapp", a.getString("item0.type"))
    // 3990000 micros is 3.99 in USD.
    assertEquals(3990000L, a.getLong("item0.price_amount_micros"))
    assertEquals("USD", a.getString("item0.currencyCode"))
  }

  @Test fun aDisconnectedStoreAnswersEachCallOnceWithItsFailure() {
    init()
    BillingClient.disconnectForTest()
    // The raw id is kept so that every answer for it can be counted, not just the first.
    val data = host.call("googleinappbilling.requestproductdata", "product0" to "coins_500")
    host.await(data)
    // Exactly one answer, carrying the disconnect error text.
    assertEquals(listOf("error: The billing service is disconnected"), host.answers(data).map { it.getString("result") })
    // A purchase after the disconnect fails with a message that names the response code it got.
    assertEquals("got -1", call("buyproduct", "productid" to "coins_100").getString("message"))
  }

  @Test fun configureAnswersTheCatalogByConfigKey() {
    init()
    val c = catalog()
    // The entry whose store id is unknown to the store is left out.
    assertEquals(setOf("coins", "bigcoins", "noads"), c.keySet())
    val noads = c.getJSONObject("noads")
    assertEquals("Remove Ads", noads.getString("label"))
    assertFalse(noads.getBoolean("consumable"))
    // trackingName repeats the config key, and concreteProduct holds the store's product details.
    assertEquals("noads", noads.getString("trackingName"))
    assertEquals("removeads", noads.getJSONObject("concreteProduct").getString("productId"))
  }

  @Test fun catalogPriceTextIsTheStorePriceWithTwoDecimalsInTheDefaultLocale() {
    init()
    // priceValue has two decimals in the default locale: 0.99 here, and 3,99 under Germany's
    // decimal comma.
    assertEquals("0.99", catalog().getJSONObject("coins").getString("priceValue"))
    val locale = Locale.getDefault()
    Locale.setDefault(Locale.GERMANY)
    try {
      assertEquals("3,99", catalog().getJSONObject("bigcoins").getString("priceValue"))
    } finally {
      // Restores the locale so that other tests see the original one.
      Locale.setDefault(locale)
    }
  }

  @Test fun buyProductPaidAnswersTheItem() {
    init()
    val a = buyPaid("coins_100")
    assertEquals("success", a.getString("result"))
    assertEquals("coins_100", a.getString("item0.productId"))
    assertEquals("$0.99", a.getString("item0.price"))
    // The top-level purchaseToken equals the item's own.
    assertEquals(a.getString("purchaseToken"), a.getString("item0.purchaseToken"))
    assertTrue(a.getString("signature").isNotEmpty())
    assertEquals(1, a.getInt("item0.count"))
  }

  @Test fun buyProductUnknownOrUnpaidFails() {
    init()
    // An id the store lacks answers "failed", while a known id that is not paid answers "failure"
    // with USER_CANCELED.
    assertEquals("failed", call("buyproduct", "productid" to "unknown").getString("result"))
    for (id in listOf("removeads", "coins_100")) {
      val a = call("buyproduct", "productid" to id)
      assertEquals("failure", a.getString("result"))
      assertEquals(BillingClient.BillingResponseCode.USER_CANCELED, a.getInt("responseCode"))
    }
  }

  @Test fun removeAdsIsAcknowledgedOwnedAndRestoredAtInitialize() {
    init()
    val token = buyPaid("removeads").getString("purchaseToken")
    assertTrue(token in tokens())
    // Clears the app's preference file named after the package, so has() can pass only if
    // initialize restores the purchase.
    host.activity.getSharedPreferences(host.activity.packageName, Context.MODE_PRIVATE).edit().clear().commit()
    init()
    assertTrue(has("removeads"))
  }

  @Test fun hasProduct() {
    init()
    // Nothing is bought yet, so coins_500 is not owned.
    assertFalse(has("coins_500"))
    buyPaid("removeads")
    assertTrue(has("removeads"))
  }

  @Test fun consumeProduct() {
    init()
    val token = buyPaid("coins_100").getString("purchaseToken")
    // Consuming needs both the token and the product id.
    val a = call("consumeproduct", "purchasetoken" to token, "id" to "coins_100")
    assertEquals("success", a.getString("result"))
    // A consumed purchase no longer appears in the owned list.
    assertFalse(token in tokens())
  }

  @Test fun consumeFailsWithoutInputsOrForATokenNotOwned() {
    init()
    // Without "id" the call fails with "missing inputs".
    val missing = call("consumeproduct", "purchasetoken" to "t")
    assertEquals("missing inputs", missing.getString("message"))
    val a = call("consumeproduct", "purchasetoken" to "not-a-token", "id" to "coins_100")
    assertEquals("failure", a.getString("result"))
  }

  @Test fun getPurchasesListsOwnedPurchasesAndMarksThemOwned() {
    init()
    val token = buyPaid("coins_100").getString("purchaseToken")
    val a = call("getpurchases")
    // Finds the new purchase by its token rather than by position.
    val i = (0 until a.getInt("count")).first { a.getString("item$it.purchaseToken") == token }
    assertEquals("coins_100", a.getString("item$i.productId"))
    assertTrue(a.getString("item$i.signature").isNotEmpty())
    // Listing purchases also marks them owned for hasproduct.
    assertTrue(has("coins_100"))
  }

  @Test fun restorePurchases() {
    init()
    val token = buyPaid("coins_100").getString("purchaseToken")
    assertTrue(token in tokens("restorepurchases"))
  }

  @Test fun aPurchaseWithNoOngoingCallAnswersNothingAndStaysOwned() {
    init()
    val before = host.results().size
    // A purchase made outside the app arrives while no buy call waits for it.
    val token = BillingClient.purchaseOutsideAppForTest("coins_500")
    host.settle()
    // No answer is sent for it, yet it is listed as owned.
    assertEquals(before, host.results().size)
    assertTrue(token in tokens())
  }
}

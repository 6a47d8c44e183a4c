/*
 * Tests the device-facing plugins under Robolectric: preferences, scheduled notifications and
 * their permission, and the consent overlay driven by tc-event messages. It also covers URL
 * opening and sharing, the country lookup, rating on each channel and the report of a lost WebGL
 * context. Robolectric shadows set up telephony and package data and read the posted
 * notifications, while Host sends the page calls, advances the clock and simulates taps.
 */
package com.evdero

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.telephony.TelephonyManager
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import com.evdero.console.Host
import java.lang.reflect.Proxy
import java.util.Locale
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeviceTest {
  private val host = Host()
  private val app = RuntimeEnvironment.getApplication()
  /**
   * Returns the raw "result" value, so booleans, numbers and strings can be compared directly.
   */
  private fun result(method: String, vararg params: Pair<String, Any?>) = host.await(host.call(method, *params)).get("result")
  /**
   * True while a view with this id is in the activity.
   */
  private fun overlay() = host.activity.findViewById<View>(1021312321) != null
  private fun posted() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
  private fun schedule(code: String, delay: Int) =
    result("androidnotifications.schedulelocalnotification", "code" to code, "message" to "M", "delay" to delay)

  @Test
  fun preferencesRoundTripRemoveAndDefault() {
    // Each type is written and read back under its own key; 1 shl 40 is 1099511627776, beyond Int
    // range, so a 32-bit read would lose it.
    listOf("bool" to true, "float" to 1.5, "int" to (1L shl 40), "string" to "it's").forEach { (type, value) ->
      assertEquals(true, result("preferences.set$type", "key" to type, "value" to value))
      // Compares as text, so 1.5 read back as a Float still matches.
      assertEquals(value.toString(), result("preferences.get$type", "key" to type).toString())
    }
    assertEquals(true, result("preferences.remove", "key" to "string"))
    // A removed key reads as the call's default.
    assertEquals("gone", result("preferences.getstring", "key" to "string", "default" to "gone"))
    // A value of another type reads as the default.
    assertEquals("2.5", result("preferences.getfloat", "key" to "bool", "default" to 2.5).toString())
  }

  @Test
  fun notificationFiresAndItsTapFiresLocalNotification() {
    val listen = host.call("events.listenforevent", "event" to "localNotification")
    // Schedules "daily" 60 seconds ahead.
    assertEquals(true, schedule("daily", 60))
    // At 59 s nothing is posted; by 61 s exactly one notification with message M is.
    host.wait(59_000)
    assertTrue(posted().isEmpty())
    host.wait(2_000)
    assertEquals("M", posted().single().extras.getCharSequence("android.text").toString())
    // Tapping the notification answers the listener with its code.
    host.send(":tap")
    assertEquals("daily", host.await(listen).getString("code"))
    host.send(":pause")
    host.send(":resume")
    // Pausing and resuming do not fire it again, so there is one answer in all.
    assertEquals(1, host.answers(listen).size)
  }

  @Test
  fun unscheduledNotificationsLeaveNothingToFire() {
    schedule("a", 10)
    // After one unschedule and a cancel-all, nothing is posted within 20 s, twice the 10 s delays.
    assertEquals(true, result("androidnotifications.unschedulelocalnotification", "code" to "a"))
    schedule("b", 10)
    schedule("c", 10)
    host.call("androidnotifications.cancelalllocalnotifications")
    host.wait(20_000)
    assertTrue(posted().isEmpty())
  }

  @Test
  fun notificationPermissionIsAsked() {
    val post = Manifest.permission.POST_NOTIFICATIONS
    // Answers the latest permission request intent with the given grant result.
    val answer = { r: Int ->
      shadowOf(host.activity).receiveResult(host.intents.last { it.action == PackageManager.ACTION_REQUEST_PERMISSIONS }, -1,
        Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, arrayOf(post)).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(r)))
    }
    answer(PackageManager.PERMISSION_DENIED) // the prompt the app opens at start
    val id = host.call("androidnotifications.requestnotificationpermission")
    answer(PackageManager.PERMISSION_GRANTED)
    // A grant answers the pending call with true.
    assertEquals(true, host.await(id).get("result"))
    shadowOf(app).grantPermissions(post)
    // Once the permission is held, the call answers true.
    assertEquals(true, result("androidnotifications.requestnotificationpermission"))
  }

  /**
   * Builds a tc-event message with the given eventStatus; its only non-empty field is a publisher
   * restriction that the test later reads back.
   */
  private fun tc(status: String) = """{"cmd":"tc-event","success":true,"tcData":{"cmpId":1,"cmpVersion":1,
"gdprApplies":true,"tcfPolicyVersion":4,"eventStatus":"$status","cmpStatus":"loaded","listenerId":1,"tcString":"CQ",
"isServiceSpecific":true,"useNonStandardStacks":false,"purposeOneTreatment":false,"publisherCC":"DE",
"outOfBand":{"allowedVendors":{},"disclosedVendors":{}},"purpose":{"consents":{},"legitimateInterests":{}},
"vendor":{"consents":{},"legitimateInterests":{}},"specialFeatureOptins":{},"publisher":{"consents":{},
"legitimateInterests":{},"customPurpose":{"consents":{},"legitimateInterests":{}},"restrictions":{"2":{"755":1}}}}}"""

  @Test
  fun consentShowsTheOverlayAndReportsTheChoice() {
    val listen = host.call("events.listenforevent", "event" to "consentChanged")
    // cmpuishown opens the overlay; useractioncomplete closes it and fires consentChanged with the
    // tcData as a JSON string.
    host.send("parent:" + tc("cmpuishown"))
    assertTrue(overlay())
    host.send("parent:" + tc("useractioncomplete"))
    val data = JSONObject(host.await(listen).getString("result"))
    assertEquals(1, data.getJSONObject("publisher").getJSONObject("restrictions").getJSONObject("2").getInt("755"))
    assertFalse(overlay())
  }

  @Test
  fun consentPageErrorReloadsItOnceAndASubResourceErrorKeepsTheOverlay() {
    host.send("parent:" + tc("cmpuishown"))
    val web = host.consentWebView()
    val client = shadowOf(web).webViewClient
    // A proxy request that answers every method with the flag, so its isForMainFrame reports main.
    val request = { main: Boolean ->
      Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, _, _ -> main } as WebResourceRequest
    }
    val notFound = WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null)
    // A sub-resource 404 keeps the overlay and does not reload.
    client.onReceivedHttpError(web, request(false), notFound)
    assertTrue(overlay())
    assertEquals(0, shadowOf(web).reloadInvocations)
    // Two main-frame errors: the first reloads, the second closes the overlay, so the reload count
    // stays 1.
    repeat(2) { client.onReceivedHttpError(web, request(true), notFound) }
    assertFalse(overlay())
    assertEquals(1, shadowOf(web).reloadInvocations)
  }

  @Test
  fun openUrlAndShareLinkStartTheirIntents() {
    val last = { host.intents.last() }
    assertEquals(true, result("android.openurl", "url" to "https://a.t/x"))
    assertEquals(Intent.ACTION_VIEW to Uri.parse("https://a.t/x"), last().action to last().data)
    assertEquals(true, result("android.sharelink", "link" to "https://a.t/y"))
    assertEquals(Intent.ACTION_CHOOSER, last().action)
    val send = last().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
    assertEquals(Intent.ACTION_SEND to "https://a.t/y", send.action to send.getStringExtra(Intent.EXTRA_TEXT))
    // An empty url answers false and starts nothing, so the last intent is still the chooser.
    assertEquals(false, result("android.openurl", "url" to ""))
    assertEquals(Intent.ACTION_CHOOSER, last().action)
    // A car opens it.
    shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_AUTOMOTIVE, true)
    assertEquals(true, result("android.sharelink", "link" to "https://a.t/z"))
    // The last intent carries the link itself as its data.
    assertEquals(Uri.parse("https://a.t/z"), last().data)
  }

  @Test
  fun countryIsTheSimsElseTheLocale() {
    // With no SIM or network country, the locale's country is answered.
    assertEquals(Locale.getDefault().country, result("android.getcountry"))
    shadowOf(app.getSystemService(TelephonyManager::class.java)).setSimCountryIso("fr")
    // The SIM's "fr" is answered, upper-cased.
    assertEquals("FR", result("android.getcountry"))
  }

  @Test
  fun ratingOnEachChannel() {
    // No Play Store: the flow fails.
    assertEquals(false, result("rate.canShowRate"))
    assertEquals(false, result("rate.showRate"))
    // On the samsung channel the rating depends on whether anything resolves the store page.
    host.activity.channel = "samsung"
    assertEquals(false, result("rate.canShowRate"))
    // The same samsungapps URI that the plugin builds from the package name.
    val page = Intent(Intent.ACTION_VIEW, Uri.parse("samsungapps://ProductDetail/" + app.packageName))
    // Registers an activity that resolves the page, so canShowRate turns true.
    shadowOf(app.packageManager).addResolveInfoForIntent(page, ResolveInfo().apply {
      activityInfo = ActivityInfo().apply { packageName = "s"; name = "s.D" }
    })
    assertEquals(true, result("rate.canShowRate"))
    assertEquals(true, result("rate.showRate"))
    assertEquals(page.data, host.intents.last().data)
  }

  @Test
  fun lostContextIsReportedAfterTheRelaunch() {
    val listen = host.call("events.listenforevent", "event" to "trackError")
    host.call("android.handledeath")
    host.send(":pause")
    host.send(":resume")
    // The error is reported once, after the relaunch and a resume, as a trackError carrying the
    // lost-context message.
    host.wait(30_000)
    assertEquals(listOf("WebGL context lost."), host.answers(listen).map { it.getString("message") })
  }
}

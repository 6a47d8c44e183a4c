/*
 * Drives the ad plugins through the page bridge under Robolectric: each test sends a method with
 * parameters through Host, waits for the answer as a JSON object and checks its "event" or
 * "result". The interstitial tests check that one load allows one show and that a release empties
 * it, even when calls come from another thread. The rewarded, banner, configure and advertising-id
 * tests each check their own answers.
 */
package com.evdero

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.evdero.admob.rewarded.GoogleVideoRewardAds
import com.evdero.baseutils.R
import com.evdero.console.Host
import com.google.android.gms.ads.AdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AdsTest {
  private val host = Host()

  /**
   * Sends the call and blocks until its answer is there, returning that answer.
   */
  private fun ask(method: String, vararg params: Pair<String, Any?>) = host.await(host.call(method, *params))

  /**
   * A show with nothing loaded answers result 0.
   */
  private fun notReady(method: String) = assertEquals(0, ask(method).getInt("result"))

  @Test
  fun interstitialShowsOnceUntilReleased() {
    val show = "googlemobileadsinterstitial.interstitialshow"
    // Starts from nothing loaded.
    host.call("googlemobileadsinterstitial.interstitialrelease")
    notReady(show)
    assertEquals("adloaded", ask("googlemobileadsinterstitial.interstitialinit", "adunitid" to "unit").getString("event"))
    assertEquals("adcompleted", ask(show).getString("event"))
    // The ad was used by the show before, so this show finds nothing.
    notReady(show)
    ask("googlemobileadsinterstitial.interstitialinit", "adunitid" to "unit")
    // A release after a load also leaves nothing to show.
    host.call("googlemobileadsinterstitial.interstitialrelease")
    notReady(show)
  }

  @Test
  fun interstitialCallsFromTheBridgeThreadOutliveARelease() {
    // The page calls on a WebView thread, so a release can come before the UI work of a call runs.
    val bridge = shadowOf(host.webView).getJavascriptInterface("androidwrapper")
    // postMessage is invoked by reflection, as the page would, from a thread of its own.
    val post = bridge.javaClass.getMethod("postMessage", String::class.java).apply { isAccessible = true }
    fun fromBridge(vararg calls: String) {
      // Each message carries its own "_callback", so the answers can be told apart later.
      Thread { calls.forEach { post.invoke(bridge, "json1:{\"_method\":\"googlemobileadsinterstitial.interstitial$it\",\"adunitid\":\"unit\",\"_callback\":\"$it\"}") } }
        .apply { start(); join() }
      // Lets the UI work posted from the bridge thread run before anything is checked.
      host.settle()
    }
    val answer = { callback: String -> host.results().single { it.opt("_callback") == callback } }
    // The release follows the init at once, yet the init still answers adloaded.
    fromBridge("init", "release")
    assertEquals("adloaded", answer("init").getString("event"))
    ask("googlemobileadsinterstitial.interstitialinit", "adunitid" to "unit")
    // Likewise, a show followed at once by a release still completes.
    fromBridge("show", "release")
    assertEquals("adcompleted", answer("show").getString("event"))
  }

  @Test
  fun rewardedShowAnswersTheRewardOnce() {
    // Clears the static rewardVideo field so that no ad from an earlier test is loaded.
    GoogleVideoRewardAds::class.java.getDeclaredField("rewardVideo").apply { isAccessible = true }.set(null, null)
    notReady("googlemobileadsreward.rewardshow")
    ask("googlemobileadsreward.rewardinit", "adunitid" to "unit")
    val done = ask("googlemobileadsreward.rewardshow")
    assertEquals("adcompleted", done.getString("event"))
    assertEquals(true, done.getBoolean("result"))
    // The reward answered here has an empty type and amount 0.
    assertEquals("", done.getString("type"))
    assertEquals(0, done.getInt("amount"))
    // A forced show with nothing loaded answers an error event.
    assertEquals("error", ask("googlemobileadsreward.rewardshowforce").getString("event"))
  }

  @Test
  fun emptyAdUnitIdIsAnInvalidRequest() {
    // Each of the three ad kinds rejects an empty unit id in the same way.
    for (init in listOf("googlemobileadsinterstitial.interstitialinit", "googlemobileadsreward.rewardinit", "googlemobileadsbanner.configure")) {
      val failed = ask(init, "adunitid" to "")
      assertEquals(init, "invalidrequest", failed.getString("event"))
      assertEquals(false, failed.getBoolean("result"))
    }
    // A failed init leaves no interstitial to show.
    notReady("googlemobileadsinterstitial.interstitialshow")
  }

  @Test
  fun bannerSitsUnderTheWebViewUntilHidden() {
    val frame = host.activity.findViewById<ConstraintLayout>(R.id.frame)
    val banners = { (0 until frame.childCount).map { frame.getChildAt(it) }.filterIsInstance<AdView>() }
    ask("googlemobileadsbanner.configure", "adunitid" to "unit")
    assertEquals("adloaded", ask("googlemobileadsbanner.configure", "adunitid" to "unit").getString("event"))
    // Waits for layout so that the banner has measured bounds.
    host.wait(100)
    val banner: View = banners().single()
    assertTrue(banner.height > 0)
    // The banner fills the gap from the WebView's bottom to the frame's bottom.
    assertEquals(banner.top, host.webView.bottom)
    assertEquals(frame.height, banner.bottom)

    assertEquals(true, ask("googlemobileadsbanner.hide").getBoolean("result"))
    host.wait(100)
    // Hiding removes the banner and lets the WebView reach the frame's bottom again.
    assertEquals(emptyList<View>(), banners())
    assertEquals(frame.height, host.webView.bottom)
    // A second hide has nothing to remove and answers false.
    assertEquals(false, ask("googlemobileadsbanner.hide").getBoolean("result"))
  }

  @Test
  fun configureAnswersWhenReady() {
    assertEquals(true, ask("googlemobileadsreward.configure").getBoolean("result"))
    assertEquals(true, ask("googlemobileadsinterstitial.configure").getBoolean("result"))
  }

  @Test
  fun getIdfaAnswersWithoutPlayServices() {
    // Without Play services the id request fails, and the message names that exception.
    val answer = ask("googleads.getidfa")
    assertEquals(false, answer.getBoolean("result"))
    assertTrue(answer.getString("message").contains("GooglePlayServicesNotAvailableException"))
  }
}

/*
 * Checks the bridge between the page and the app. It covers the local server that serves the page,
 * the JSON message format with its callback ids, and events from the activity lifecycle and the
 * back key. It also checks bridge-driven actions: showing the game, the back-press dialog,
 * relaunch after a lost context and handing a payload to the page.
 */
package com.evdero

import android.view.View
import com.evdero.baseutils.BaseActivity
import com.evdero.baseutils.R
import com.evdero.console.Host
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BridgeTest {
  private val host = Host()

  /**
   * Swaps the page path of the loaded URL for another path on the same local server.
   */
  private fun get(path: String): HttpURLConnection =
    URL(host.url!!.substringBefore("/index.html") + path).openConnection() as HttpURLConnection

  @Test
  fun servesThePageAndLoadsItWithItsQuery() {
    // The page is loaded from a local server on any port, and its query carries the locale, store
    // and device flags.
    assertTrue(host.url!!.matches(Regex("http://127\\.0\\.0\\.1:\\d+/index\\.html\\?locale=en&browserType=&androidStore=google&aaos=&isChromeOSDevice=false")))
    val page = get("/index.html")
    assertEquals(200, page.responseCode)
    assertEquals("text/html", page.contentType)
    assertTrue(page.inputStream.reader().readText().contains("androidwrapper.postMessage"))
    // A file the server lacks answers 404.
    assertEquals(404, get("/missing.js").responseCode)
  }

  @Test
  fun answersACallWithItsCallbackAndKeepsQuotes() {
    // An apostrophe, a backslash and double quotes must come back unchanged.
    val value = "it's a \\ \"test\""
    val id = host.call("preferences.getstring", "key" to "absent", "default" to value)
    assertEquals(value, host.await(id).getString("result"))

    val before = host.results().size
    // A message with no method, and one that is not valid JSON, produce no answer.
    host.send("json1:{\"_callback\":99}")
    host.send("json1:{not json")
    assertEquals(before, host.results().size)
  }

  @Test
  fun eventsReachTheirListeners() {
    val ids = listOf("onStart", "onPause", "onBackPressed").associateWith { host.call("events.listenforevent", "event" to it) }
    // Pausing, stopping and starting the activity, then a back key, fire the three events.
    host.controller.pause().stop().start()
    host.send(":back")
    ids.forEach { (event, id) -> assertEquals(event, host.await(id).getString("event")) }
    // The back key only fires the event; the activity stays open.
    assertTrue(!host.activity.isFinishing)
  }

  @Test
  fun firstInstallIsTrueOnce() {
    assertTrue(host.await(host.call("android.firstInstall")).getBoolean("result"))
    // Only the first call answers true.
    assertTrue(!host.await(host.call("android.firstInstall")).getBoolean("result"))
  }

  @Test
  fun showGameAfterResizeRevealsTheGame() {
    val web = host.webView
    // The WebView stays hidden until the page asks to show the game.
    assertEquals(View.INVISIBLE, web.visibility)
    host.call("showgame")
    assertEquals(View.VISIBLE, web.visibility)
    // Showing the game also removes the image view.
    assertNull(host.activity.findViewById(R.id.imageView))
  }

  @Test
  fun backPressModalCancelsOrCloses() {
    val modal = arrayOf("type" to "ShowModal", "titleTxt" to "Quit?", "confirmTxt" to "Yes", "cancelTxt" to "No")
    val id = host.call("android.dobackpress", *modal)
    assertTrue(host.shown().contains("dialog: Quit?: "))
    host.send(":press negative")
    // The negative button answers PlayerCancel, and the positive one below finishes the activity.
    assertEquals("PlayerCancel", host.await(id).getString("playerAction"))

    host.call("android.dobackpress", *modal)
    host.send(":press positive")
    assertTrue(host.activity.isFinishing)
  }

  @Test
  fun handleDeathRelaunchesWithTheReason() {
    val first = host.activity
    host.call("android.handledeath")
    assertTrue(first.isFinishing)
    assertNotSame(first, host.activity)
    assertEquals(first.javaClass, host.activity.javaClass)
    // The new activity's launch intent carries the reason under CRASH_REASON.
    assertEquals("WebGL context lost.", host.intents.last { it.component?.packageName == first.packageName }.getStringExtra(BaseActivity.CRASH_REASON))
  }

  @Test
  fun payloadReachesThePageOnceAfterResize() {
    // The page listens for onPayload and a payload is set while Host is set up; it must reach the
    // page exactly once.
    val payloadHost = Host {
      it.gotMessage("json1:{\"_method\":\"events.listenforevent\",\"event\":\"onPayload\",\"_callback\":\"payload\"}")
      it.setFBPayload(mapOf("entry" to "shared"))
    }
    payloadHost.wait(1000)
    val answers = payloadHost.results().filter { it.opt("_callback") == "payload" }
    assertEquals(1, answers.size)
    assertEquals("shared", answers[0].getString("entry"))
    // Once delivered, the payload is cleared from the activity.
    assertNull(payloadHost.activity.getFBPayload())
  }
}

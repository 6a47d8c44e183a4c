/*
 * Drives the Facebook bridge through a console Host. Each test names a bridge method with its
 * parameters, waits for the JSON answer and checks its fields. The codes and messages expected
 * here are the ones the stub Facebook SDK produces, such as 190 for no token and "Invalid link".
 * Stub state such as the current access token is process-wide, so tests that need a known start
 * reset it first.
 */
package com.evdero

import android.content.pm.PackageInfo
import com.evdero.admob.enums.AdmobAdState
import com.evdero.console.Host
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class FacebookTest {
  private val host = Host()
  /**
   * Interstitial show answers its result as a number, so it is compared against this ordinal of
   * AdmobAdState.NOT_READY.
   */
  private val notReady = AdmobAdState.NOT_READY.ordinal

  /**
   * Sends one call and waits for its answer object; every check below reads fields from that JSON.
   */
  private fun ask(method: String, vararg params: Pair<String, Any?>) = host.await(host.call(method, *params))

  @Test
  fun loginGivesATokenUntilLogout() {
    val login = ask("facebook.login")
    assertTrue(login.getBoolean("result"))
    val user = login.getString("userid")
    assertTrue(ask("facebook.tokenavailable").getBoolean("result"))
    assertEquals(login.getString("token"), ask("facebook.getauthtoken").getString("result"))
    assertEquals(user, ask("facebook.getFbAccountUserIdForAppId").getString("result"))
    val me = ask("facebook.graphapi", "path" to "me", "params" to JSONObject().put("fields", "id"))
    // The stub Graph API answers only the user's own node and only its id, so reading "me" must
    // give back the id that login reported.
    assertEquals(user, me.getJSONObject("response").getString("id"))

    val logout = host.call("facebook.logout")
    // Logout answers nothing, so its call is checked through answers, which stays empty, instead
    // of being awaited.
    assertTrue(host.answers(logout).isEmpty())
    assertFalse(ask("facebook.tokenavailable").getBoolean("result"))
    assertFalse(ask("facebook.getauthtoken").getBoolean("result"))
  }

  @Test
  fun graphApiAnswersTheError() {
    // The current token is process-wide, so logging out first keeps the no-token case from
    // depending on which tests ran before.
    host.call("facebook.logout")
    val noToken = ask("facebook.graphapi", "path" to "me")
    assertFalse(noToken.getBoolean("result"))
    assertEquals(190, noToken.getInt("code"))
    val badMethod = ask("facebook.graphapi", "path" to "me", "method" to "fetch")
    // The method name reaches the error upper-cased, so "fetch" is reported as FETCH.
    assertEquals("Unknown method FETCH", badMethod.getString("error"))
  }

  @Test
  fun shareLinkCompletesOrFailsForNoLink() {
    assertTrue(ask("facebook.sharelink", "link" to "https://example.com/game").getBoolean("result"))
    val failed = ask("facebook.sharelink")
    assertFalse(failed.getBoolean("result"))
    assertTrue(failed.getString("message").startsWith("Invalid link"))
  }

  @Test
  fun eventLogRecordsNameValueAndParams() {
    val params = JSONObject().put("level", 3).put("mode", "easy")
    assertTrue(ask("facebookevents.log", "name" to "level_up", "value" to 2.5, "params" to params).getBoolean("result"))
    // Keys come out sorted and the int 3 shows as 3.0, so numeric params reach the Bundle as
    // doubles.
    assertEquals("level_up 2.5 {level=3.0, mode=easy}", ShadowLog.getLogsForTag("AppEvents").last().msg)
    assertFalse(ask("facebookevents.log", "value" to 1).getBoolean("result"))
    // A call with no name fails without logging anything. The count stays at the one line above
    // because Robolectric clears ShadowLog for each test.
    assertEquals(1, ShadowLog.getLogsForTag("AppEvents").size)
  }

  @Test
  fun interstitialLoadsShowsOnceAndReleases() {
    assertEquals("adloaded", ask("facebook.interstitialinit", "placementid" to "123_456").getString("event"))
    assertEquals("adcompleted", ask("facebook.interstitialshow").getString("event"))
    // The stub ad shows only once, so a second show without a new load answers NOT_READY.
    assertEquals(notReady, ask("facebook.interstitialshow").getInt("result"))
    assertTrue(ask("facebook.interstitialrelease").getBoolean("result"))
    assertEquals(notReady, ask("facebook.interstitialshow").getInt("result"))
  }

  @Test
  fun interstitialShowBeforeInitOrAfterAFailedLoad() {
    // Releasing first means no ad is loaded, whatever ran before.
    host.call("facebook.interstitialrelease")
    assertEquals(notReady, ask("facebook.interstitialshow").getInt("result"))
    val failed = ask("facebook.interstitialinit", "placementid" to "")
    assertEquals("error", failed.getString("event"))
    assertFalse(failed.getBoolean("result"))
    assertEquals(notReady, ask("facebook.interstitialshow").getInt("result"))
  }

  @Test
  fun appAvailableWhenTheFacebookAppIsInstalled() {
    assertFalse(ask("facebook.facebookAppAvailable").getBoolean("result"))
    // Robolectric's package manager starts without the Facebook app, as the check above shows;
    // installing that package name changes the answer.
    shadowOf(host.activity.packageManager).installPackage(PackageInfo().apply { packageName = "com.facebook.katana" })
    assertTrue(ask("facebook.facebookAppAvailable").getBoolean("result"))
  }
}

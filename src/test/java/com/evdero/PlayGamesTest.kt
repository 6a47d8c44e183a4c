/*
 * Checks the Play Games bridge through a console Host by awaiting each call's boolean result and
 * inspecting the intents the host records as started. Showing a leaderboard starts an intent that
 * names the board and carries its scores as a long array, which is how a submitted score is read
 * back. GooglePlay keeps its activity and sign-in state in static fields, which the last test
 * clears.
 */
package com.evdero

import com.evdero.baseutils.GooglePlay
import com.evdero.console.Host
import com.google.android.gms.games.LeaderboardsClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlayGamesTest {
  private val host = Host()

  private fun result(method: String, vararg params: Pair<String, Any?>) =
    host.await(host.call(method, *params)).getBoolean("result")

  /**
   * Shows the board, then reads the scores from the intent that showing it started.
   */
  private fun shownScores(board: String): List<Long> {
    assertTrue(result("googleplaygames.showleaderboard", "leaderboardid" to board))
    return host.intents.last().getLongArrayExtra(LeaderboardsClient.EXTRA_SCORES)!!.toList()
  }

  @Test
  fun initializeAnswersSignedIn() {
    assertTrue(result("googleplay.initialize"))
  }

  @Test
  fun aSubmittedScoreLandsOnItsLeaderboard() {
    assertTrue(result("googleplay.initialize"))
    assertTrue(result("googleplaygames.submitscore", "leaderboardid" to "landing", "score" to 4321))
    assertTrue(4321L in shownScores("landing"))
    // Scores are kept per leaderboard id, so the same score is absent from another board.
    assertFalse(4321L in shownScores("other"))
  }

  @Test
  fun showLeaderboardStartsTheLeaderboardIntent() {
    assertTrue(result("googleplay.initialize"))
    assertTrue(result("googleplaygames.showleaderboard", "leaderboardid" to "top"))
    val intent = host.intents.last()
    assertEquals(LeaderboardsClient.SHOW_LEADERBOARD, intent.action)
    assertEquals("top", intent.getStringExtra(LeaderboardsClient.EXTRA_LEADERBOARD_ID))
  }

  @Test
  fun beforeInitializeSubmitAndShowAnswerFalse() {
    // Earlier tests may have initialized GooglePlay, so its static state is cleared to reach the
    // not-yet-initialized case.
    GooglePlay.activity = null
    GooglePlay.signedIn = false
    val started = host.intents.size
    assertFalse(result("googleplaygames.submitscore", "leaderboardid" to "early", "score" to 7))
    assertFalse(result("googleplaygames.showleaderboard", "leaderboardid" to "early"))
    // Neither refused call may start an intent.
    assertEquals(started, host.intents.size)
  }
}

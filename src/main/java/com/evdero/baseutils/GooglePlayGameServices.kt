/*
 * Answers the page's leaderboard calls for the player signed in through GooglePlay: submitScore
 * sends a score, showLeaderboard opens the leaderboard screen, and each answers "result".
 */
package com.evdero.baseutils

import android.app.Activity
import com.evdero.shared.JSCall
import com.google.android.gms.games.PlayGames

/** Leaderboards of the player GooglePlay signed in. */
object GooglePlayGameServices {
  private const val RC_LEADERBOARD_UI = 9004

  fun submitScore(c: JSCall) {
    val a = GooglePlay.activity
    // With no activity or no sign-in, answers false and submits nothing; otherwise answers true
    // without waiting for the submit.
    if (a == null || !GooglePlay.signedIn) return c.done("result", false)
    PlayGames.getLeaderboardsClient(a).submitScore(c.getString("leaderboardid", ""), c.getLong("score", 0))
    c.done("result", true)
  }

  fun showLeaderboard(c: JSCall, a: Activity) {
    if (!GooglePlay.signedIn) return c.done("result", false)
    // Answers only once the intent task ends; a failed task opens nothing.
    PlayGames.getLeaderboardsClient(a).getLeaderboardIntent(c.getString("leaderboardid", "")).addOnCompleteListener { t ->
      if (t.isSuccessful) a.startActivityForResult(t.result, RC_LEADERBOARD_UI)
      c.done("result", t.isSuccessful)
    }
  }
}

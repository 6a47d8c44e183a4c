// Stand-in for Google Play Games Services v2 (not the real SDK): keeps the signed-in local player's
// scores for each leaderboard; the leaderboard screen is an Intent naming the leaderboard and
// carrying the scores it shows.
package com.google.android.gms.games

import android.content.Intent
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class LeaderboardsClient {
    fun submitScore(leaderboardId: String, score: Long) {
        // Keeps every score, where a real leaderboard keeps each player's best.
        if (GamesSignInClient.signedIn) scores.getOrPut(leaderboardId) { ArrayList() }.add(score)
    }

    fun getLeaderboardIntent(leaderboardId: String): Task<Intent> =
        Tasks.forResult(
            Intent(SHOW_LEADERBOARD).putExtra(EXTRA_LEADERBOARD_ID, leaderboardId)
                .putExtra(EXTRA_SCORES, scores[leaderboardId]?.toLongArray() ?: LongArray(0))
        )

    companion object {
        const val SHOW_LEADERBOARD = "com.google.android.gms.games.SHOW_LEADERBOARD"
        const val EXTRA_LEADERBOARD_ID = "leaderboardId"
        const val EXTRA_SCORES = "scores"
        private val scores = HashMap<String, MutableList<Long>>()
    }
}

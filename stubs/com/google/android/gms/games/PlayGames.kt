// Stand-in for Google Play Games Services v2 (not the real SDK): hands out the local sign-in and
// leaderboard clients.
package com.google.android.gms.games

import android.app.Activity

object PlayGames {
    @JvmStatic
    fun getGamesSignInClient(activity: Activity) = GamesSignInClient()

    @JvmStatic
    fun getLeaderboardsClient(activity: Activity) = LeaderboardsClient()
}

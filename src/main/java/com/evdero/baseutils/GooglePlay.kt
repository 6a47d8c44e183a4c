/*
 * Starts Play Games and keeps the sign-in state in signedIn, which other classes in the package
 * read. initialize first checks sign-in silently and falls back to the interactive signIn only
 * when that check fails or reports not authenticated, then answers the call with the outcome.
 * onStart refreshes signedIn with another silent check.
 */
package com.evdero.baseutils

import android.app.Activity
import com.evdero.shared.JSCall
import com.google.android.gms.games.PlayGames
import com.google.android.gms.games.PlayGamesSdk

/** Play Games sign-in. Holds the activity that GooglePlayGameServices submits scores with. */
object GooglePlay {
  internal var activity: Activity? = null
  internal var signedIn = false

  fun initialize(c: JSCall, a: Activity) {
    activity = a
    PlayGamesSdk.initialize(a)
    val client = PlayGames.getGamesSignInClient(a)
    client.isAuthenticated().continueWithTask { t ->
      if (t.isSuccessful && t.result.isAuthenticated) t else client.signIn()
    }.addOnCompleteListener { t ->
      signedIn = t.isSuccessful && t.result.isAuthenticated
      c.done("result", signedIn)
    }
  }

  /** Re-checks the sign-in silently; does nothing before initialize. */
  fun onStart() {
    val a = activity ?: return
    PlayGames.getGamesSignInClient(a).isAuthenticated().addOnCompleteListener { t ->
      signedIn = t.isSuccessful && t.result.isAuthenticated
    }
  }

  fun onStop() {}
}

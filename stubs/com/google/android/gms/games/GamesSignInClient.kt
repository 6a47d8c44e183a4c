// Stand-in for Google Play Games Services v2 (not the real SDK): signs in one local player once the
// SDK is set up; the sign-in lasts, as on a device.
package com.google.android.gms.games

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class GamesSignInClient {
    fun isAuthenticated(): Task<AuthenticationResult> =
        Tasks.forResult(AuthenticationResult(PlayGamesSdk.ready && signedIn))

    fun signIn(): Task<AuthenticationResult> {
        if (!PlayGamesSdk.ready) return Tasks.forException(IllegalStateException("PlayGamesSdk.initialize was not called"))
        // Signs in with no sign-in screen, unlike the real client.
        signedIn = true
        return isAuthenticated()
    }

    companion object {
        internal var signedIn = false
    }
}

class AuthenticationResult(val isAuthenticated: Boolean)

// Stand-in for Google Play Games Services v2 (not the real SDK): sets the SDK up on this device, so
// that the local player can sign in. Nothing leaves the machine.
package com.google.android.gms.games

import android.content.Context

object PlayGamesSdk {
    internal var ready = false

    @JvmStatic
    fun initialize(context: Context) {
        ready = true
    }
}

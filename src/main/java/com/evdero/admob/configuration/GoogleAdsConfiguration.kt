package com.evdero.admob.configuration

import androidx.appcompat.app.AppCompatActivity

import com.evdero.shared.JSCall
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.identifier.AdvertisingIdClient

class GoogleAdsConfiguration {

    companion object {
        /**
         * configure reads and changes these only on the UI thread.
         */
        private var ready = false
        /**
         * Calls that came while the SDK was initializing; they are answered when it is ready.
         */
        private val waiting = ArrayList<JSCall>()

        @JvmStatic
        @Suppress("unused")
        fun configure(c: JSCall, a: AppCompatActivity) {
            a.runOnUiThread {
                if (ready) {
                    c.done("result", true)
                } else {
                    waiting.add(c)
                    // Only the first waiting call starts initialization; later calls just join the
                    // list.
                    if (waiting.size == 1) {
                        MobileAds.initialize(a.applicationContext) {
                            // ready is set before the answers go out, and the list is cleared, so
                            // a later configure answers at once.
                            ready = true
                            waiting.forEach { it.done("result", true) }
                            waiting.clear()
                        }
                    }
                }
            }
        }

        /**
         * Answers the advertising id, read on a worker thread since the client blocks; any error
         * answers "result" false with its message.
         */
        @JvmStatic
        @Suppress("unused")
        fun getIDFA(c: JSCall, a: AppCompatActivity) {
            // The application context keeps the thread from holding the activity.
            val context = a.applicationContext
            Thread {
                try {
                    val info = AdvertisingIdClient.getAdvertisingIdInfo(context)
                    // Answers the keys "idfa" and "limitadtracking" alongside "result" true.
                    c.done("result", true, "idfa", info.id, "limitadtracking", info.isLimitAdTrackingEnabled)
                } catch (e: Exception) {
                    c.done("result", false, "message", e.toString())
                }
            }.start()
        }
    }
}

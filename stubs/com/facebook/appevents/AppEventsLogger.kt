// Stand-in for the Facebook SDK app events (not the real SDK): records each event in the Android
// log under the tag "AppEvents" instead of sending it. Nothing leaves the machine.
package com.facebook.appevents

import android.content.Context
import android.os.Bundle
import android.util.Log

class AppEventsLogger private constructor() {
  fun logEvent(eventName: String, valueToSum: Double, parameters: Bundle) {
    val params = parameters.keySet().sorted().joinToString { "$it=${parameters.get(it)}" }
    Log.i("AppEvents", "$eventName $valueToSum {$params}")
  }

  companion object {
    @JvmStatic fun newLogger(context: Context) = AppEventsLogger()
  }
}

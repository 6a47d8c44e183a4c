package com.evdero.baseutils

import android.app.Activity
import android.os.Bundle
import com.evdero.shared.JSCall
import com.facebook.appevents.AppEventsLogger

/** The page's Facebook app events. */
object FacebookEvent {
  /** Logs the call's event "name" with its "value" and "params" (an object of strings and numbers). */
  fun logCustomEvent(c: JSCall, activity: Activity) {
    val name = c.getString("name", "")
    // An empty or missing name answers false and logs nothing.
    if (name.isEmpty()) return c.done("result", false, "message", "No event name")
    val params = Bundle()
    val json = c.getJSONObject("params")
    json.keys().forEach { key ->
      when (val v = json.get(key)) {
        is Number -> params.putDouble(key, v.toDouble())
        else -> params.putString(key, v.toString())
      }
    }
    // value defaults to 0.0 when the call has none.
    AppEventsLogger.newLogger(activity).logEvent(name, c.getDouble("value", 0.0), params)
    c.done("result", true)
  }
}

package com.evdero.shared

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Events from the app to the page. The page registers with "events.listenforevent" and the name
 * of an event; each time that event fires, every call that listens for it is answered with
 * "event" set to the name and the event's data beside it.
 */
object Events {
  /**
   * Calls can register from one thread while another fires; the copy-on-write list lets fireEvent
   * iterate while a call is added.
   */
  private val listeners = ConcurrentHashMap<String, CopyOnWriteArrayList<JSCall>>()

  @JvmStatic
  fun listenForEvent(c: JSCall) {
    // A listening call is never removed and is answered again at each firing; a call without
    // "event" listens under "".
    listeners.getOrPut(c.getString("event", "")) { CopyOnWriteArrayList() }.add(c)
  }

  @JvmStatic
  fun fireEvent(name: String, data: Map<String, Any?>?) {
    // A copy keeps the caller's map unchanged; "event" overwrites any data key of the same name.
    val result = LinkedHashMap<String, Any?>(data ?: emptyMap())
    result["event"] = name
    listeners[name]?.forEach { it.done(result) }
  }
}

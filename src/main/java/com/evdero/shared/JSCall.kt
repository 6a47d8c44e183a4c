package com.evdero.shared

import org.json.JSONArray
import org.json.JSONObject

/**
 * One call from the page: its method, the payload it sent and the way back to it. Each done(…)
 * answers the page once more through the callback.
 */
class JSCall(
  val method: String,
  private val payload: Map<String, Any?>,
  private val callback: (Map<String, Any?>) -> Unit
) {

  /**
   * JSON null reads as absent, so every getter falls back to its default.
   */
  private fun value(key: String): Any? = payload[key].takeIf { it != JSONObject.NULL }

  fun getString(key: String, def: String): String = value(key)?.toString() ?: def

  fun getLong(key: String, def: Long): Long {
    val v = value(key)
    // Numbers convert directly, and 4.9 truncates to 4; text is parsed, so "42" gives 42 but "4.2"
    // gives the default.
    return (v as? Number)?.toLong() ?: v?.toString()?.toLongOrNull() ?: def
  }

  fun getDouble(key: String, def: Double): Double {
    val v = value(key)
    return (v as? Number)?.toDouble() ?: v?.toString()?.toDoubleOrNull() ?: def
  }

  /** A missing key or a value that is not an object reads as an empty object. */
  fun getJSONObject(key: String): JSONObject = value(key) as? JSONObject ?: JSONObject()

  /** Answers with alternating keys and values: done("result", true, "message", "…"). */
  fun done(vararg keysAndValues: Any?) {
    val result = LinkedHashMap<String, Any?>()
    // Pairs are read in order; a trailing key without a value is dropped: done("a", 1, "b")
    // answers {a=1}, and done() answers an empty map.
    for (i in 0 until keysAndValues.size - 1 step 2) {
      result[keysAndValues[i].toString()] = keysAndValues[i + 1]
    }
    done(result)
  }

  fun done(result: Map<String, Any?>) {
    // Nothing limits the answers, so each done reaches the page again.
    callback(result)
  }

  companion object {
    /** Turns a JSON object into plain maps and lists, all the way down. */
    @JvmStatic
    fun toMap(json: JSONObject): Map<String, Any?> = json.keys().asSequence().associateWith { plain(json.get(it)) }

    private fun plain(value: Any?): Any? = when (value) {
      is JSONObject -> toMap(value)
      is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
      // Nested JSON nulls become null, so the plain maps never hold JSONObject.NULL.
      JSONObject.NULL -> null
      else -> value
    }
  }
}

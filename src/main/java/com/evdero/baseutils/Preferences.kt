package com.evdero.baseutils

import android.content.Context
import android.content.SharedPreferences
import com.evdero.shared.JSCall

/**
 * The page's key-value store ("preferences.*"): each call names "key", a get answers the stored
 * value or the call's "default" as "result", a set ("value") and a remove answer once written.
 */
object Preferences {
  /**
   * Set by init; any get or set before it throws UninitializedPropertyAccessException.
   */
  private lateinit var prefs: SharedPreferences

  @JvmStatic
  fun init(context: Context) {
    // The application context lets the store outlive the activity that called init.
    prefs = context.applicationContext.getSharedPreferences("preferences", Context.MODE_PRIVATE)
  }

  private fun key(c: JSCall) = c.getString("key", "")

  /** A value stored under another type reads as the default. */
  private fun <T> get(c: JSCall, default: T, read: (String, T) -> T) {
    // SharedPreferences throws ClassCastException when the key holds another type; getfloat on a
    // key set by setbool answers the default, e.g. 2.5.
    c.done("result", try { read(key(c), default) } catch (e: ClassCastException) { default })
  }

  private fun set(c: JSCall, write: SharedPreferences.Editor.(String) -> Unit) {
    val editor = prefs.edit()
    editor.write(key(c))
    // commit writes synchronously, so "result" reports whether this write succeeded.
    c.done("result", editor.commit())
  }

  /**
   * Only the text "true" in any case reads as true; any other "default" reads false.
   */
  @JvmStatic fun getBool(c: JSCall) = get(c, c.getString("default", "false").toBoolean(), prefs::getBoolean)
  /**
   * The page's double narrows to a float: 1.5 stays exact, but longer fractions lose digits.
   */
  @JvmStatic fun getFloat(c: JSCall) = get(c, c.getDouble("default", 0.0).toFloat(), prefs::getFloat)
  @JvmStatic fun getLong(c: JSCall) = get(c, c.getLong("default", 0), prefs::getLong)
  /**
   * A stored null falls back to the default, so "result" is never null.
   */
  @JvmStatic fun getString(c: JSCall) = get(c, c.getString("default", "")) { k, d -> prefs.getString(k, d) ?: d }

  /**
   * As with getBool, only "true" in any case stores true.
   */
  @JvmStatic fun setBool(c: JSCall) = set(c) { putBoolean(it, c.getString("value", "false").toBoolean()) }
  @JvmStatic fun setFloat(c: JSCall) = set(c) { putFloat(it, c.getDouble("value", 0.0).toFloat()) }
  @JvmStatic fun setLong(c: JSCall) = set(c) { putLong(it, c.getLong("value", 0)) }
  @JvmStatic fun setString(c: JSCall) = set(c) { putString(it, c.getString("value", "")) }
  @JvmStatic fun remove(c: JSCall) = set(c) { remove(it) }
}

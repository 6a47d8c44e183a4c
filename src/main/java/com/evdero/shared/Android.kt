package com.evdero.shared

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.telephony.TelephonyManager
import android.util.Log
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import java.util.Locale

/** Device helpers the page calls through "android.*" (and the non-Google store's rating). */
object Android {
  private const val TAG = "Wrapper"

  /** Logs the error and hands it to the page's error tracking as the "trackError" event. */
  @JvmStatic
  fun trackError(message: String) {
    Log.e(TAG, message)
    // Every call listening for "trackError" is answered once per error.
    Events.fireEvent("trackError", mapOf("message" to message))
  }

  /** Hides the system bars as an immersive game does; a car ("car") keeps them. */
  @JvmStatic
  fun hideSystemUI(activity: Activity, aaos: String) {
    if (aaos == "car") return
    val decorView = activity.window.decorView
    // API 30 and up hide the bars through the insets controller; older versions use the deprecated
    // flags.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      // With no controller the bars stay as they are.
      decorView.windowInsetsController?.let {
        // A swipe shows the bars for a moment, then they hide again.
        it.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        it.hide(WindowInsets.Type.systemBars())
      }
    } else {
      // The sticky flag rehides the bars after a swipe; the layout flags keep the content full
      // screen, so it does not resize when the bars show.
      @Suppress("DEPRECATION")
      decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
        View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
        View.SYSTEM_UI_FLAG_FULLSCREEN
    }
  }

  /** Answers the SIM's country, else the network's, else the locale's, upper case. */
  @JvmStatic
  fun getCountry(c: JSCall, a: Activity) {
    // Without telephony all three sources are tried in order; null and empty values are skipped,
    // e.g. SIM "fr" answers "FR", and if none has a value the answer is "".
    val tm = a.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
    val country = listOf(tm?.simCountryIso, tm?.networkCountryIso, Locale.getDefault().country)
      .firstOrNull { !it.isNullOrEmpty() } ?: ""
    // Locale.ROOT keeps upper-casing the same on every device locale.
    c.done("result", country.uppercase(Locale.ROOT))
  }

  /** Opens "url" (or a share call's "link") with the system; answers whether it could. */
  @JvmStatic
  fun openURL(c: JSCall, a: Activity) {
    // "url" wins; a share call without "url" falls back to its "link".
    val url = c.getString("url", c.getString("link", ""))
    // An empty URL answers false without starting anything.
    c.done("result", url.isNotEmpty() && start(a, Intent(Intent.ACTION_VIEW, Uri.parse(url))))
  }

  /** Shares "link" through the system share sheet; answers whether the sheet opened. */
  @JvmStatic
  fun shareLink(c: JSCall, a: Activity) {
    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, c.getString("link", ""))
    // False only when start fails; the chooser itself is what gets started.
    c.done("result", start(a, Intent.createChooser(send, null)))
  }

  @JvmStatic
  fun canShowRate(c: JSCall, a: Activity) {
    // This only checks that a handler exists; nothing is started.
    c.done("result", storePage(a).resolveActivity(a.packageManager) != null)
  }

  @JvmStatic
  fun showRate(c: JSCall, a: Activity) {
    val page = storePage(a)
    // When nothing resolves the page, false is answered and no start is tried.
    c.done("result", page.resolveActivity(a.packageManager) != null && start(a, page))
  }

  /** This app's page in the other store (the one BaseActivity reports as "samsung"). */
  private fun storePage(a: Activity) =
    Intent(Intent.ACTION_VIEW, Uri.parse("samsungapps://ProductDetail/" + a.packageName))

  /**
   * Any failure to start is logged and answered as false, never thrown to the page.
   */
  private fun start(a: Activity, intent: Intent): Boolean =
    try {
      a.startActivity(intent)
      true
    } catch (e: Exception) {
      Log.w(TAG, "cannot start $intent", e)
      false
    }
}

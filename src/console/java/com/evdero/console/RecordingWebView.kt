package com.evdero.console

import android.webkit.ValueCallback
import android.webkit.WebView
import java.util.concurrent.ConcurrentLinkedQueue
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/** Keeps every script that the app evaluates in any WebView, in order (robolectric.properties). */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
  @Implementation
  override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
    super.evaluateJavascript(script, callback)
    scripts.add(script)
  }

  companion object {
    @JvmField
    val scripts = ConcurrentLinkedQueue<String>()
  }
}

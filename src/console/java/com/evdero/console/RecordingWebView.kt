package com.evdero.console

import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebView
import java.util.concurrent.ConcurrentLinkedQueue
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

/**
 * The WebView as this host plays it (robolectric.properties): it keeps every script that the app
 * evaluates in any WebView, in order, and takes the size its layout gives it, as on a device.
 */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
  @RealObject
  private lateinit var view: WebView

  /**
   * Every evaluated script is recorded, after the shadow's own handling.
   */
  @Implementation
  override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
    super.evaluateJavascript(script, callback)
    scripts.add(script)
  }

  /**
   * Calls View's own setFrame, so layout gives the WebView its real bounds.
   */
  @Implementation
  protected fun setFrame(left: Int, top: Int, right: Int, bottom: Int): Boolean =
    reflector(ViewFrame::class.java, view).setFrame(left, top, right, bottom)

  @ForType(View::class)
  private interface ViewFrame {
    @Direct
    fun setFrame(left: Int, top: Int, right: Int, bottom: Int): Boolean
  }

  companion object {
    /**
     * The queue is shared by all WebViews and hosts, and stays whole when scripts are added from
     * other threads.
     */
    @JvmField
    val scripts = ConcurrentLinkedQueue<String>()
  }
}

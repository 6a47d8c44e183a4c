package com.evdero.baseutils

import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Tells the activity when the game page has finished loading.
 */
class FRVRWebViewClient(private val activity: BaseActivity) : WebViewClient() {
  /**
   * Runs on every finished load, so onPageLoaded may be called more than once.
   */
  override fun onPageFinished(view: WebView, url: String) {
    activity.onPageLoaded()
  }
}

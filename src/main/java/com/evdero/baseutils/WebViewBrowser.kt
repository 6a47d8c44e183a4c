/*
 * Wraps the activity's WebView as a BaseBrowser. Page loads and script evaluation are posted to
 * the UI thread. Strings that page scripts pass to androidwrapper.postMessage are forwarded to the
 * activity's gotMessage. A finished page load calls onPageLoaded, and console output is logged.
 * The view, pause and resume calls pass straight to the WebView.
 */
package com.evdero.baseutils

import android.util.Log
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient

class WebViewBrowser(private val activity: BaseActivity) : BaseBrowser() {
    internal  val browser: WebView = activity.findViewById(R.id.fullscreen_content_web)

    private inner class JavaScriptInterface(val activity: BaseActivity) {
        // This annotation exposes postMessage to page JavaScript. WebView calls it on a background
        // thread, not the UI thread.
        @JavascriptInterface
        fun postMessage(message:String) {
            activity.gotMessage(message)
        }
    }

    init {
        browser.webViewClient = FRVRWebViewClient(activity)
        browser.addJavascriptInterface(JavaScriptInterface(activity), "androidwrapper")
        browser.webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
                Log.d(
                    "WebView", consoleMessage.message() + " -- From line "
                            + consoleMessage.lineNumber() + " of "
                            + consoleMessage.sourceId()
                )
                return super.onConsoleMessage(consoleMessage)
            }
        }

        browser.webViewClient = object : WebViewClient() {

            override fun onPageFinished(view: WebView, url: String) {
                activity.onPageLoaded()
            }
        }
        val settings = browser.settings
        // The bridge and evaluateJavascript both need JavaScript enabled.
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.databaseEnabled = true
    }

    override fun loadUrl(url: String) {
        // WebView must be driven from the UI thread. From another thread, this returns before the
        // load starts.
        activity.runOnUiThread {
            browser.loadUrl(url)
        }
    }


    override fun executeJavascript(javascript:String) {
        activity.runOnUiThread {
            // The null callback discards the script's result.
            browser.evaluateJavascript(javascript, null)
        }
    }

    override fun getView(): View {
        return browser
    }
    override fun onPause() {
        browser.onPause()
    }

    override fun onResume() {
        browser.onResume()
    }

}

/*
 * Hosts a consent web page in a WebView and turns its JavaScript messages into Kotlin callbacks.
 * The init block first enables JavaScript and cookies, registers a JSConsentMessage bridge as
 * "parent", installs ConsentPageWebClient, and only then loads the page, so the first messages and
 * errors reach their handlers. Page events become onShowRequested or onConsentResponse calls.
 * Results from request come back asynchronously through the bridge as a "consentData" event.
 * Main-frame load failures go to onError, and the first one triggers a single reload.
 */
package com.evdero.baseutils

import android.content.Context
import android.net.http.SslError
import android.os.Build
import android.util.Log
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.evdero.shared.Events

class ConsentWebView(
    context: Context,
    onShowRequested: () -> Unit,
    onConsentResponse: ((ConsentTrigger, Consent) -> Unit)?,
    val onError: (String) -> Unit,
    pageUrl: String = "https://evdero.com/gdpr/cookiepro.html"
) : WebView(context) {
    /**
     * Kept as a field so the registered bridge object stays reachable for the lifetime of the
     * view.
     */
    private val consentMessage: JSConsentMessage
    private val consentPageWebClient: ConsentPageWebClient
    /**
     * Set by the first main-frame error; once true, later errors are only reported and do not
     * reload.
     */
    private var reloaded = false

    init {
        settings.javaScriptEnabled = true
        webViewClient = WebViewClient()

        // setAcceptThirdPartyCookies exists only from Lollipop on, so older API levels keep the
        // default cookie policy.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
        }

        consentMessage = JSConsentMessage(onShowRequested, onConsentResponse, onError)
        // The consent page posts its messages to the "parent" object
        addJavascriptInterface(consentMessage, "parent")
        // forceShow is false, so onPageFinished never toggles the info display here. The first
        // load error of the page reloads it once; a sub-resource that fails is no page error.
        consentPageWebClient = ConsentPageWebClient(false) {
            onError(it)
            Log.e("ConsentWebview", "consentPageWebClient onerror $it")
            if (!reloaded) {
                reloaded = true
                reload()
            }
        }
        webViewClient = consentPageWebClient
        loadUrl(pageUrl)
    }


    /**
     * Asks the page to toggle its info display; the script's return value is only printed.
     */
    fun forceShowContent() {
        evaluateJavascript(
            "window.OneTrust.ToggleInfoDisplay()",
            { s ->
                print("evaluateJavascript $s")
            }
        )

    }

    /**
     * Only command and version reach the script; command is quoted and version is inserted raw,
     * e.g. "getTCData" with "2" gives window.__tcfapi("getTCData", 2, ...). The page's data does
     * not come back in the printed return value but later through requestCallback.
     */
    fun request(command: String, parameter: String, version: String, callId: String) {
        evaluateJavascript(
            "window.__tcfapi(\"$command\", $version, function(tcData, success){ parent.requestCallback(success, JSON.stringify(tcData)); })",
            { s ->
                print("evaluateJavascript $s")
            }
        )
    }

    private class JSConsentMessage(
        var requestShow: () -> Unit,
        var onConsentResponse: ((ConsentTrigger, Consent) -> Unit)?,
        var onError: ((String) -> Unit)? = null
    ) {

        /**
         * Called from page JavaScript on a WebView background thread; tcData is forwarded as an
         * unparsed JSON string.
         */
        @JavascriptInterface
        fun requestCallback(success: Boolean, tcData: String) {
            Events.fireEvent(
                "consentData", mapOf<String, Any>(
                    "result" to success,
                    "tcdata" to tcData
                )
            )
        }

        @JavascriptInterface
        fun postMessage(json: String, listeners: String): Boolean {
            try {
                val consent = ConsentParser.parse(json)
                if (consent.success && consent.cmd == "tc-event")
                    when (val status = consent.tcData.eventStatus) {
                        "cmpuishown" -> requestShow()
                        "tcloaded", "useractioncomplete" ->
                            if (onConsentResponse != null)
                                // The property is a var, so it cannot be smart-cast after the null
                                // check.
                                onConsentResponse!!(
                                    if (status == "tcloaded") ConsentTrigger.LOAD
                                    else ConsentTrigger.USER,
                                    consent
                                )
                    }

            } catch (e: Exception) {
                val msg = e.message ?: "No error message"
                Log.e("ConsentWebview", "error $msg")
                if (onError != null) onError!!(msg)
            }

            return true
        }
    }

    private class ConsentPageWebClient(
        var forceShow: Boolean,
        var onError: (String) -> Unit
    ) : WebViewClient() {
        override fun onPageFinished(view: WebView, url: String) {
            if (forceShow)
                view.evaluateJavascript("window.OneTrust.ToggleInfoDisplay()", null)

        }

        override fun onReceivedError(
            view: WebView?,
            request: WebResourceRequest?,
            error: WebResourceError?
        ) {
            // A null error appends the text "null" to the message.
            val errormsg = StringBuilder().append("OnReceivedError. Error loading page ").append(
                if (error == null) null
                else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) error.description.toString()
                    else TODO("VERSION.SDK_INT < M")
                }
            ).toString()
            Log.e("ConsentWebview", "onReceivedError $errormsg")
            // A null request counts as the main frame, so only sub-resource failures are just
            // logged.
            if (request?.isForMainFrame != false) onError(errormsg)

            super.onReceivedError(view, request, error)
        }

        override fun onReceivedHttpError(
            view: WebView?,
            request: WebResourceRequest?,
            errorResponse: WebResourceResponse?
        ) {
            val errormsg = StringBuilder().append("onReceivedHttpError. status code ").append(
                if (errorResponse == null) null else {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
                        errorResponse.statusCode.toString()
                    else TODO("VERSION.SDK_INT < LOLLIPOP")
                }
            ).toString()
            Log.e("ConsentWebview", "onReceivedHttpError $errormsg")
            // The same main-frame rule applies to HTTP status errors.
            if (request?.isForMainFrame != false) onError(errormsg)
            super.onReceivedHttpError(view, request, errorResponse)
        }

        override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
            val errormsg = StringBuilder().append("onReceivedSslError. Error ").append(error?.toString()).toString()
            Log.e("ConsentWebview", "onReceivedSslError $errormsg")
            // SSL errors are reported for any resource. The super call keeps the default handling,
            // which cancels the load.
            onError(errormsg)
            super.onReceivedSslError(view, handler, error)
        }
    }
}

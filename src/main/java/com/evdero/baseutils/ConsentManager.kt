/*
 * Hosts a ConsentWebView inside a transparent full-size overlay frame that is attached to the
 * activity's container only while the consent UI is shown. The web view calls back to request
 * display, to report a consent change, or to report an error. A consent change fires a
 * consentChanged event carrying the TcData JSON and then hides the overlay, and an error hides it
 * too. Show and hide both run on the UI thread, and isPresented keeps the frame from being added
 * twice.
 */
package com.evdero.baseutils

import android.graphics.Color
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import com.evdero.shared.Events

class ConsentManager(private val activity: AppCompatActivity, containerViewID: Int)  {

    // region declarations

    private var webView: ConsentWebView? = null
    /**
     * Looked up once at construction, so the container must already be in the activity's layout
     * when ConsentManager is built.
     */
    private val containerView: ConstraintLayout = activity.findViewById(containerViewID)
    private var isPresented = false
    private var isLoaded = false
    private val frame = ConstraintLayout(activity)
    private val contentViewId = 1021312321

    // endregion

    // region layout

    private fun webviewLayoutParams(): ConstraintLayout.LayoutParams {
        val width = ConstraintLayout.LayoutParams.WRAP_CONTENT
        // Pinning both top and bottom to the parent with MATCH_CONSTRAINT makes the web view fill
        // the frame's height, while the wrapped width is centred horizontally.
        val height = ConstraintLayout.LayoutParams.MATCH_CONSTRAINT
        val params = ConstraintLayout.LayoutParams(width, height)
        params.startToStart = ConstraintSet.PARENT_ID
        params.endToEnd = ConstraintSet.PARENT_ID
        params.topToTop = ConstraintSet.PARENT_ID
        params.bottomToBottom = ConstraintSet.PARENT_ID
        return params
    }

    // endregion

    // region events. hide, show, etc.

    val hideConsent = {
        activity.runOnUiThread {
            isPresented = false
            frame.visibility = View.INVISIBLE
            // Removing the frame lets a later show request add it again.
            containerView.removeView(frame)
        }
    }

    private val onConsentChanged: (ConsentTrigger, Consent) -> Unit = { _, consent ->
        isLoaded = true
        val rawValue = mapOf("result" to consent.tcData.toJSON())
        Events.fireEvent("consentChanged",rawValue)
        this.hideConsent()
    }

    private val onError: (String) -> Unit = { _ ->
        hideConsent()
    }

    private val onShowRequested: () -> Unit = {
        activity.runOnUiThread {
            // Without this guard, a second addView would fail because the frame already has a
            // parent.
            if (!isPresented) {
                isPresented = true
                containerView.addView(frame)
                frame.visibility = View.VISIBLE
            }
        }
    }

    init {
        frame.id = contentViewId

        webView = ConsentWebView(
                activity,
                this.onShowRequested,
                this.onConsentChanged,
                this.onError
        )
        frame.setBackgroundColor(Color.TRANSPARENT)
        webView?.setBackgroundColor(Color.TRANSPARENT)
        webView?.id = View.generateViewId()
        webView?.layoutParams = webviewLayoutParams()

        // The overlay covers the whole container.
        frame.layoutParams = ConstraintLayout.LayoutParams(
            ConstraintLayout.LayoutParams.MATCH_PARENT,
            ConstraintLayout.LayoutParams.MATCH_PARENT
        )
        // Stays hidden until the web view requests display.
        frame.visibility = View.INVISIBLE

        frame.addView(webView)
    }

    fun show() {
        webView?.forceShowContent()
    }

    fun request(command: String, parameter: String, version: String, callId: String) {
        webView?.request(command, parameter, version, callId)
    }
    // endregion
}

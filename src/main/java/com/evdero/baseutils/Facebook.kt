/*
 * Wraps the Facebook SDK for the page's calls, each method answering its JSCall through done.
 * Login and sharing register on one shared CallbackManager, so the host must forward
 * onActivityResult here for those answers to arrive. callback turns a cancel or an error into a
 * false result. Token calls read only the current unexpired token. One Audience Network
 * interstitial is held at a time: init replaces it, show records its call in showCall so that
 * dismissal can answer it, and release destroys it.
 */
package com.evdero.baseutils

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.evdero.admob.enums.AdmobAdState
import com.evdero.shared.JSCall
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.GraphRequest
import com.facebook.HttpMethod
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.InterstitialAd
import com.facebook.ads.InterstitialAdListener
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.facebook.share.Sharer
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.widget.ShareDialog

/** The page's Facebook calls: sign-in, Graph API, link sharing and Audience Network interstitials. */
object Facebook {
  /**
   * Package name whose presence facebookAppAvailable reports.
   */
  private const val APP_PACKAGE = "com.facebook.katana"
  private val callbackManager = CallbackManager.Factory.create()
  private var interstitial: InterstitialAd? = null
  /** The show call that the shown interstitial answers when it is dismissed. */
  private var showCall: JSCall? = null

  /** The current token, or null when signed out or expired. */
  private val token: AccessToken? get() = AccessToken.getCurrentAccessToken()?.takeIf { !it.isExpired }

  fun init(app: Application): Boolean {
    // The app id comes from resources and is set before sdkInitialize; the result is whatever the
    // SDK then reports as initialized.
    FacebookSdk.setApplicationId(app.getString(R.string.facebook_app_id))
    FacebookSdk.sdkInitialize(app)
    return FacebookSdk.isInitialized()
  }

  fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    callbackManager.onActivityResult(requestCode, resultCode, data)
  }

  /** Answers false when cancelled or failed; [success] answers the rest. */
  private fun <T> callback(c: JSCall, success: (T) -> Unit) = object : FacebookCallback<T> {
    override fun onSuccess(result: T) = success(result)
    override fun onCancel() = c.done("result", false)
    override fun onError(error: FacebookException) = c.done("result", false, "message", error.message)
  }

  fun checkExpressLogin(c: JSCall, activity: Activity) {
    c.done("result", token != null)
  }

  fun login(c: JSCall, activity: Activity) {
    val manager = LoginManager.getInstance()
    // The result reaches this callback through callbackManager, once the activity forwards
    // onActivityResult.
    manager.registerCallback(callbackManager, callback<LoginResult>(c) {
      c.done("result", true, "token", it.accessToken.token, "userid", it.accessToken.userId)
    })
    // Login starts UI, so it is posted to the UI thread.
    activity.runOnUiThread { manager.logInWithReadPermissions(activity, listOf("public_profile")) }
  }

  fun facebookAppAvailable(c: JSCall, activity: Activity) {
    val installed = try {
      activity.packageManager.getPackageInfo(APP_PACKAGE, 0)
      true
    } catch (e: PackageManager.NameNotFoundException) {
      false
    }
    c.done("result", installed)
  }

  fun logout() {
    LoginManager.getInstance().logOut()
  }

  fun getAuthToken(c: JSCall) {
    // Answers the token string, or false when signed out or expired.
    c.done("result", token?.token ?: false)
  }

  fun getFbAccountUserIdForAppId(c: JSCall) {
    c.done("result", token?.userId ?: false)
  }

  /** Calls the Graph API with the call's "path", "params" (an object) and "method" (GET by default). */
  fun graphAPI(c: JSCall) {
    val name = c.getString("method", "GET").uppercase()
    // Names are matched after uppercasing, so "post" becomes POST; a name that is not an
    // HttpMethod constant answers false with an error.
    val method = HttpMethod.values().firstOrNull { it.name == name }
      ?: return c.done("result", false, "error", "Unknown method $name")
    val params = Bundle()
    val json = c.getJSONObject("params")
    // Every value is sent as a string: a number 5 becomes "5", and a nested object becomes its
    // JSON text.
    json.keys().forEach { params.putString(it, json.get(it).toString()) }
    // The request runs asynchronously; its callback answers either the error's message and code or
    // the response JSON.
    GraphRequest(AccessToken.getCurrentAccessToken(), c.getString("path", ""), params, method) { response ->
      val error = response.error
      if (error != null) {
        c.done("result", false, "error", error.errorMessage, "code", error.errorCode)
      } else {
        c.done("result", true, "response", response.jsonObject)
      }
    }.executeAsync()
  }

  fun shareLink(c: JSCall, activity: Activity) {
    val content = ShareLinkContent.Builder().setContentUrl(Uri.parse(c.getString("link", ""))).build()
    activity.runOnUiThread {
      val dialog = ShareDialog(activity)
      dialog.registerCallback(callbackManager, callback<Sharer.Result>(c) { c.done("result", true) })
      dialog.show(content)
    }
  }

  /** Loads an interstitial for the call's "placementid", replacing any earlier one. */
  fun interstitialInit(c: JSCall, activity: Activity) {
    // The earlier ad is destroyed before the new one takes the field.
    interstitial?.destroy()
    val ad = InterstitialAd(activity, c.getString("placementid", ""))
    interstitial = ad
    val listener = object : InterstitialAdListener {
      // Load events answer the init call c, while dismissal below answers the show call.
      override fun onAdLoaded(ad: Ad) = c.done("event", "adloaded", "result", true)

      override fun onError(ad: Ad, adError: AdError) {
        c.done("event", "error", "result", false, "message", adError.errorMessage, "code", adError.errorCode)
      }

      override fun onInterstitialDismissed(ad: Ad) {
        // showCall is cleared after answering, so a later dismissal cannot answer the same call
        // twice.
        showCall?.done("event", "adcompleted", "result", true)
        showCall = null
      }
    }
    activity.runOnUiThread { ad.loadAd(ad.buildLoadAdConfig().withAdListener(listener).build()) }
  }

  fun interstitialShow(c: JSCall) {
    val ad = interstitial
    // The ad is captured before posting; the loaded check and show run on the main thread.
    Handler(Looper.getMainLooper()).post {
      // Before init, after release or with no ad loaded, answer NOT_READY as the Google ads do.
      if (ad != null && ad.isAdLoaded) {
        showCall = c
        ad.show()
      } else {
        c.done("result", AdmobAdState.NOT_READY.ordinal)
      }
    }
  }

  fun interstitialRelease(c: JSCall) {
    interstitial?.destroy()
    // After release, interstitialShow answers NOT_READY until init runs again.
    interstitial = null
    c.done("result", true)
  }
}

/*
 * Hosts an HTML game in a web view that loads pages from a small HTTP server on the loopback
 * address, and routes the page's messages to native services. onCreate sets up the window, reads
 * the port and bridge resources, starts the WebServer on the first free port from portNumber
 * upward, and then calls browserReady to create the browser and load index.html with query
 * parameters. A polling runnable on the main looper watches the browser view's size. The loading
 * image is removed only after both that size change and the page's showgame call have happened,
 * and the polling stops then. Page messages arrive in gotMessage as "json1:" JSON and are turned
 * into a JSCall for processJavascriptMessage. Results go back to the page by evaluating callResult
 * on the bridge object, and lifecycle hooks forward pause, resume, start and back events to the
 * page through Events.
 */
package com.evdero.baseutils

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.evdero.admob.banner.GoogleBannerAds
import com.evdero.admob.configuration.GoogleAdsConfiguration
import com.evdero.admob.interstitial.GoogleInterstitialAds
import com.evdero.admob.rewarded.GoogleVideoRewardAds
import com.evdero.googleplayiap.IAPProvider
import com.evdero.shared.Android
import com.evdero.shared.Events
import com.evdero.shared.JSCall
import fi.iki.elonen.NanoHTTPD
import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.net.ServerSocket
import java.util.HashMap
import org.json.JSONException
import org.json.JSONObject

/**
 * Subclasses provide channel. The value "google_play" selects Google rating and the "google" store
 * parameter; any other value gives "samsung" and the Android rating calls.
 */
abstract class BaseActivity : AppCompatActivity(), GameDelegate {

  abstract var channel: String
  var browser: BaseBrowser? = null
  /**
   * Default starting port, used unless the frvr_game_port string parses as an Int. onCreate then
   * raises it past any port that cannot be bound.
   */
  var portNumber = 19842
  /**
   * Held from setFBPayload until the first detected size change, when the poll fires it as
   * onPayload and clears it. Null means nothing is pending.
   */
  var pendingFBPayloadForWebView: Map<String, Any>? = null
  /**
   * Gates most facebook.* calls; when it is false they answer result=false instead.
   */
  var isFbAvailable = false

  var consentManager: ConsentManager? = null

  var timerHandler: Handler? = null
  var timerRunnable: Runnable? = null

  /**
   * showBrowser reveals the page only when both flags are true. resizeHappened also keeps onResume
   * from restarting the poll.
   */
  var resizeHappened = false
  var showGameHappened = false
  /**
   * Empty means results are sent to the page through Host. onCreate sets the only value that
   * replaces it.
   */
  var sdkBridge = ""

  /**
   * Size baseline captured in browserReady; both stay -1 until then.
   */
  var initialWebWidth = -1
  var initialWebHeight = -1

  private val requestPermissionLauncher =
    registerForActivityResult(ActivityResultContracts.RequestPermission()) {
      // The result is ignored.
    }

  /**
   * Requests POST_NOTIFICATIONS only on API 33 and above, where it is a runtime permission, and
   * only when it has not been granted yet.
   */
  private fun askNotificationPermission() {
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU &&
      ContextCompat.checkSelfPermission(
        this,
        Manifest.permission.POST_NOTIFICATIONS
      ) !=
      PackageManager.PERMISSION_GRANTED
    ) {
      requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_base)

    askNotificationPermission()

    val decorView = window.decorView
    supportActionBar?.hide()

    // On API 31 and above the insets controller is used. Older versions clear the deprecated flags
    // and let the frame fit system windows instead.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
      // Hide the system bars.
      val controller = decorView.windowInsetsController

      if (controller != null) {
        controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_DEFAULT)
        controller.hide(WindowInsets.Type.systemBars())
      }
      // Keep the content below the top system bar inset
      findViewById<View>(R.id.frame).setOnApplyWindowInsetsListener { view, insets ->
        val top = insets.getInsets(WindowInsets.Type.systemBars()).top
        view.setPadding(view.paddingLeft, top, view.paddingRight, view.paddingBottom)
        insets
      }
    } else {
      @Suppress("DEPRECATION")
      decorView.systemUiVisibility = 0

      val layout = findViewById<View>(R.id.frame)
      layout.fitsSystemWindows = true
    }

    consentManager = ConsentManager(this, R.id.frame)

    val portString = getString(R.string.frvr_game_port)
    if (isNumeric(portString)) {
      portNumber = portString.toInt()
    }

    // The bridge resource is accepted only when it equals this exact expression. Any other value
    // leaves sdkBridge empty, so results go to Host.
    if (getString(R.string.frvr_sdk_bridge) == "window.FRVR.channel.getBootstrapper().nativeBridge") {
      sdkBridge = getString(R.string.frvr_sdk_bridge)
    }

    // An empty id leaves Facebook uninitialized and isFbAvailable false. With an id, an init
    // failure is reported as an error and the flag is still set.
    val fbId = getString(R.string.facebook_app_id)
    if (fbId.isNotEmpty()) {
      if (!Facebook.init(application)) {
        Android.trackError("Failed to initialize Facebook")
      }
      isFbAvailable = true
    }

    Preferences.init(this)

    // Probes upward one port at a time. For example, if 19842 and 19843 are taken, the server
    // starts on 19844, and browserReady puts that same number in the URL.
    while (!isLocalPortFree(portNumber)) {
      portNumber++
    }

    val myServer = WebServer(applicationContext, portNumber)
    // A start failure is only printed, and onCreate carries on.
    try {
      myServer.start()
    } catch (ioe: IOException) {
      ioe.printStackTrace()
    }

    // The handler and runnable must exist before browserReady runs, because it posts the runnable
    // at once to start polling.
    timerHandler = Handler(mainLooper)
    // Polls every 100 ms until the browser view's size differs from the baseline, then stops
    // rescheduling itself. For example, a 0 x 0 baseline and a laid-out 1080 x 1920 view count as
    // a resize on the next tick.
    timerRunnable = object : Runnable {
      override fun run() {
        val contentWidth = browser?.view?.width ?: 0 // Determine current content width
        val contentHeight = browser?.view?.height ?: 0 // Determine current content height

        // Check for resize:
        if ((initialWebWidth != contentWidth) || (initialWebHeight != contentHeight)) {
          // Resize event here
          resizeHappened = true
          showBrowser()
          // The pending payload goes out at this first resize and is then cleared, so it is sent
          // once.
          if (pendingFBPayloadForWebView != null) {
            Events.fireEvent("onPayload", pendingFBPayloadForWebView)
            pendingFBPayloadForWebView = null
          }
        } else {
          timerHandler!!.postDelayed(this, 100)
        }
      }
    }

    browserReady()
  }

  override fun onPause() {
    super.onPause()

    // Removing the callbacks and nulling the handler lets onResume tell that it must restart the
    // poll.
    if (timerHandler != null) {
      timerHandler!!.removeCallbacks(timerRunnable!!)
      timerHandler = null
    }

    browser?.onPause()
    Events.fireEvent("onPause", null)
  }

  override fun onResume() {
    super.onResume()

    // Restarts polling only while no resize has been seen and showBrowser has not cleared the
    // runnable.
    if (!resizeHappened && (timerRunnable != null) && (timerHandler == null)) {
      timerHandler = Handler(mainLooper)
      timerHandler!!.postDelayed(timerRunnable!!, 0)
    }

    browser?.onResume()

    // Check if the app was just opened from a local notification
    val ncode = intent.getStringExtra("ncode")
    if (ncode != null) {
      // Taken off the intent so a later resume does not report it again
      intent.removeExtra("ncode")
      // Fire local event here
      val eventMap = HashMap<String, Any>()
      eventMap["code"] = ncode
      Events.fireEvent("localNotification", eventMap)
    }

    // Check if the app was just opened to show a crash
    val crash = intent.getStringExtra(CRASH_REASON)
    // The reason is set by android.handledeath before it restarts this activity. It is removed
    // here so later resumes skip it, and it is reported 30 seconds later on the main looper.
    if (crash != null) {
      intent.removeExtra(CRASH_REASON)
      val handler = Handler(Looper.getMainLooper())
      handler.postDelayed(
        {
          Android.trackError(crash)
        },
        30000
      )
    }
  }

  override fun onStart() {
    super.onStart()

    GooglePlay.onStart()

    Events.fireEvent("onStart", null)
  }

  override fun onStop() {
    super.onStop()

    GooglePlay.onStop()
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)

    // Results reach the Facebook wrapper only when a Facebook app id was configured in onCreate.
    if (isFbAvailable) {
      Facebook.onActivityResult(requestCode, resultCode, data)
    }
  }

  /**
   * These GameDelegate hooks let other code stage the payload that the poll delivers as onPayload.
   * initFBPayload starts an empty one.
   */
  override fun initFBPayload() {
    pendingFBPayloadForWebView = HashMap()
  }

  override fun setFBPayload(map: Map<String, Any>) {
    pendingFBPayloadForWebView = map
  }

  override fun hasResizeHappenned(): Boolean {
    return resizeHappened
  }

  override fun getFBPayload(): Map<String, Any>? {
    return pendingFBPayloadForWebView
  }

  override fun invalidadeFBPayload() {
    pendingFBPayloadForWebView = null
  }

  /**
   * super is not called, so back does not finish the activity by itself. The page gets
   * onBackPressed and may answer with android.dobackpress.
   */
  override fun onBackPressed() {
    Events.fireEvent("onBackPressed", null)
  }

  override fun onWindowFocusChanged(hasFocus: Boolean) {
    super.onWindowFocusChanged(hasFocus)
    // Hides the system UI again each time the window regains focus, passing the automotive marker
    // from isAAOS.
    if (hasFocus) {
      Android.hideSystemUI(this, isAAOS())
    }
  }

  /**
   * True only if the whole string parses as an Int. For example, "8080" gives true, while "80a" or
   * an out-of-range "99999999999" give false.
   */
  private fun isNumeric(text: String?): Boolean {
    try {
      text!!.toInt()
      return true
    } catch (e: NumberFormatException) {}
    return false
  }

  /**
   * Creates the browser, records its size baseline, starts the poll and loads the game page from
   * the local server.
   */
  private fun browserReady() {
    browser = WebViewBrowser(this)

    // Use the smallest dimension between the two for each to
    // calculate the increase in size
    initialWebWidth = browser!!.view.width.coerceAtMost(201)
    // Like the width above, each baseline is capped at 201, so a laid-out view larger than 201 in
    // either dimension always differs from the baseline and ends the poll.
    initialWebHeight = browser!!.view.height.coerceAtMost(201)

    if (timerHandler != null && timerRunnable != null) {
      timerHandler!!.postDelayed(timerRunnable!!, 0)
    }

    val locale = getString(R.string.jsLocale)
    val sharedPrefs = getPreferences(Context.MODE_PRIVATE)
    // browserType is read from this activity's own preferences and is empty when it was never
    // stored.
    val browserType = sharedPrefs.getString("browserType", "")
    val androidStore = if (channel == "google_play") {
      "google"
    } else {
      "samsung"
    }

    browser!!.loadUrl(
      "http://127.0.0.1:" + portNumber + "/index.html?" +
        "locale=" + locale + "&" +
        "browserType=" + browserType + "&" +
        "androidStore=" + androidStore + "&" +
        "aaos=" + isAAOS() + "&" +
        "isChromeOSDevice=" + isChromeOSDevice()
    )
  }

  /** Called by the WebView's client when the game page has finished loading. */
  open fun onPageLoaded() {
    android.util.Log.d(TAG, "Page loaded")
  }

  /**
   * Expects "gateway:payload"; only the json1 gateway is handled, and text without a colon is
   * dropped. The split is at the first colon, so colons inside the JSON stay in the payload.
   */
  open fun gotMessage(message: String) {
    val pos = message.indexOf(":")
    if (pos == -1) return

    val webPayloadGateway = message.substring(0, pos)
    val jsonPayloadString = message.substring(pos + 1)

    when (webPayloadGateway) {
      "json1" -> {
        // First, decode this back into a map.
        val payload: MutableMap<String, Any?> = HashMap()
        var jsonObject: JSONObject? = null

        // Invalid JSON is swallowed and leaves the payload empty, so no call is made.
        try {
          jsonObject = JSONObject(jsonPayloadString)
        } catch (e: Exception) {}

        if (jsonObject != null) {
          for (key in jsonObject.keys()) {
            // These values are polymorphic (object), unlike the above.
            try {
              payload[key] = jsonObject.get(key)
            } catch (e: JSONException) {}
          }
        }

        // Got our payload, do the call
        if (payload["_method"] is String) {
          // A call is dispatched only when _method is a string. The whole payload, including
          // _method and _callback, becomes the JSCall's arguments.
          processJavascriptMessage(
            JSCall(
              payload["_method"] as String,
              payload
            ) { result ->
              val callback = payload["_callback"]
              val resultJson = JSONObject()

              try {
                resultJson.put("_callback", callback)
              } catch (e: JSONException) {}

              for (key in result.keys) {
                try {
                  resultJson.put(key, result[key])
                } catch (e: JSONException) {
                  // Ignore this.
                }
              }

              var bridge = "Host"
              if (sdkBridge.isNotEmpty()) {
                bridge = sdkBridge
              }
              var string = resultJson.toString()
              // Backslashes are doubled before quotes are escaped, so the backslashes added for
              // quotes are not doubled again. Together the two steps keep the JSON intact inside a
              // single-quoted JavaScript string; for example, {"n":"it's"} becomes {"n":"it\'s"}.
              string = string.replace("\\", "\\\\")
              string = string.replace("'", "\\'")
              // Example with no bridge set:
              // Host.callResult('json1:{"_callback":3,"result":true}').
              val evalStr = "$bridge.callResult('json1:$string')"
              browser?.executeJavascript(evalStr)
            }
          )
        }
      }
    }
  }

  /**
   * Routes a call by its exact method name; names that are not listed are ignored and get no
   * reply. Gated Facebook calls answer result=false when Facebook is unavailable.
   */
  open fun processJavascriptMessage(c: JSCall) {
    when (c.method) {
      "googleplay.initialize" -> GooglePlay.initialize(c, this)

      "facebook.tokenavailable" -> if (isFbAvailable) {
        Facebook.checkExpressLogin(c, this)
      } else {
        c.done("result", false)
      }

      "facebook.login" -> if (isFbAvailable) {
        Facebook.login(c, this)
      } else {
        c.done("result", false)
      }

      "facebook.facebookAppAvailable" -> if (isFbAvailable) {
        Facebook.facebookAppAvailable(c, this)
      } else {
        c.done("result", false)
      }

      "facebook.logout" -> if (isFbAvailable) {
        Facebook.logout()
      } else {
        c.done("result", false)
      }

      "facebook.getauthtoken" -> if (isFbAvailable) {
        Facebook.getAuthToken(c)
      } else {
        c.done("result", false)
      }
      "facebook.graphapi" -> Facebook.graphAPI(c)

      "facebook.sharelink" -> if (isFbAvailable) {
        Facebook.shareLink(c, this)
      } else {
        c.done("result", false)
      }

      "facebook.getFbAccountUserIdForAppId" -> Facebook.getFbAccountUserIdForAppId(c)

      "consent.show" -> {
        // Consent work goes through runOnUiThread, so it runs on the main thread whichever thread
        // delivered the call.
        runOnUiThread {
          consentManager!!.show()
        }
      }

      "consent.request" -> {
        val command = c.getString("command", "")
        val parameter = c.getString("parameter", "")
        // version defaults to 2 and is passed on as text, for example "2".
        val version = c.getLong("version", 2).toString()
        val callId = c.getString("callId", "")
        runOnUiThread {
          consentManager!!.request(command, parameter, version, callId)
        }
      }

      "androidnotifications.schedulelocalnotification" -> AndroidNotifications.scheduleLocalNotification(c, this)
      "androidnotifications.unschedulelocalnotification" -> AndroidNotifications.cancelLocalNotification(c, this)
      "androidnotifications.cancelalllocalnotifications" -> AndroidNotifications.cancelAllLocalNotifications(this)
      "androidnotifications.requestnotificationpermission" -> AndroidNotifications.requestPermissions(c, this)

      "googleads.configure", "googlemobileadsinterstitial.interstitialinit" -> {
        GoogleInterstitialAds.interstitialInit(c, this)
      }

      "googlemobileadsinterstitial.interstitialshow" -> {
        GoogleInterstitialAds.interstitialShow(c, this)
      }

      "googlemobileadsinterstitial.interstitialrelease" -> {
        GoogleInterstitialAds.interstitialRelease()
      }

      "googlemobileadsinterstitial.configure" -> {
        GoogleAdsConfiguration.configure(c, this)
      }

      "googlemobileadsinterstitial.getidfa" -> {
        GoogleAdsConfiguration.getIDFA(c, this)
      }

      "googlemobileadsbanner.configure" -> {
        GoogleBannerAds.bannerInit(c, this, R.id.frame, R.id.fullscreen_content_web)
      }

      "googlemobileadsbanner.hide" -> {
        GoogleBannerAds.bannerHide(c, this)
      }

      "googlemobileadsreward.configure" -> {
        GoogleAdsConfiguration.configure(c, this)
      }

      "googlemobileadsreward.rewardinit" -> {
        GoogleVideoRewardAds.rewardVideoInit(c, this)
      }

      "googlemobileadsreward.rewardshow" -> {
        GoogleVideoRewardAds.rewardVideoShow(c, this)
      }

      "googlemobileadsreward.rewardshowforce" -> {
        GoogleVideoRewardAds.rewardVideoShow(c, this)
      }

      "googleads.getidfa" -> {
        GoogleAdsConfiguration.getIDFA(c, this)
      }

      "facebook.interstitialinit" -> if (isFbAvailable) {
        Facebook.interstitialInit(c, this)
      } else {
        c.done("result", false)
      }

      "facebook.interstitialshow" -> if (isFbAvailable) {
        Facebook.interstitialShow(c)
      } else {
        c.done("result", false)
      }

      "facebook.interstitialrelease" -> if (isFbAvailable) {
        Facebook.interstitialRelease(c)
      } else {
        c.done("result", false)
      }

      "android.dobackpress" -> {
        doBackPress(c)
      }

      "showgame" -> {
        showGame()
      }

      "android.getcountry" -> Android.getCountry(c, this)

      "android.switchbrowser" -> {
        // Ignored
      }

      "android.firstInstall" -> {
        isFirstInstall(c)
      }

      "android.openurl" -> Android.openURL(c, this)

      "android.sharelink" ->
        if (isAAOS() == "car" && channel == "google_play") {
          // On automotive devices in the google_play channel, a share request opens the URL
          // instead of sharing it.
          Android.openURL(c, this)
        } else {
          Android.shareLink(c, this)
        }

      "android.handledeath" -> {
        // Restarts this same activity class with a crash reason and finishes the current instance.
        // The new instance reports the reason from onResume.
        val intent = Intent(this, this::class.java)
        intent.putExtra(CRASH_REASON, "WebGL context lost.")
        startActivity(intent)
        finish()
      }

      "preferences.getbool" -> Preferences.getBool(c)
      "preferences.getfloat" -> Preferences.getFloat(c)
      "preferences.getint" -> Preferences.getLong(c)
      "preferences.getstring" -> Preferences.getString(c)

      "preferences.setbool" -> Preferences.setBool(c)
      "preferences.setfloat" -> Preferences.setFloat(c)
      "preferences.setint" -> Preferences.setLong(c)
      "preferences.setstring" -> Preferences.setString(c)
      "preferences.remove" -> Preferences.remove(c)

      "events.listenforevent" -> Events.listenForEvent(c)

      "facebookevents.log" -> if (isFbAvailable) {
        FacebookEvent.logCustomEvent(c, this)
      } else {
        c.done("result", false)
      }

      "rate.canShowRate" -> {
        if (channel == "google_play") {
          GoogleRateGamePlugin.initialize(c, this)
        } else {
          Android.canShowRate(c, this)
        }
      }

      "rate.showRate" -> {
        if (channel == "google_play") {
          GoogleRateGamePlugin.show(c, this)
        } else {
          Android.showRate(c, this)
        }
      }

      "googleplaygames.submitscore" -> GooglePlayGameServices.submitScore(c)
      "googleplaygames.showleaderboard" -> GooglePlayGameServices.showLeaderboard(c, this)

      "googleinappbilling.initialize" -> IAPProvider.initialize(c, this)
      "googleinappbilling.hasproduct" -> IAPProvider.hasProduct(c)
      "googleinappbilling.requestproductdata" -> IAPProvider.requestProductData(c)
      "googleinappbilling.buyproduct" -> IAPProvider.buyProduct(c)
      "googleinappbilling.consumeproduct" -> IAPProvider.consumeProduct(c)
      "googleinappbilling.getpurchases" -> IAPProvider.getPurchases(c)
      "googleinappbilling.restorepurchases" -> IAPProvider.getPurchases(c)
      "googleinappbilling.configure" -> IAPProvider.configure(c, this)
    }
  }

  /**
   * The stored flag reads true when it is absent. So the first call answers true and stores false,
   * and every later call answers false.
   */
  private fun isFirstInstall(c: JSCall) {
    val sharedPref = getPreferences(Context.MODE_PRIVATE)
    if (!sharedPref.getBoolean(NOT_FIRST_RUN, true)) {
      c.done("result", false)
    } else {
      sharedPref.edit().putBoolean(NOT_FIRST_RUN, false).apply()
      c.done("result", true)
    }
  }

  /**
   * The "ShowModal" type shows a confirm dialog: confirm finishes the activity, while the cancel
   * button or dismissing the dialog answers playerAction=PlayerCancel. Any other type finishes the
   * activity without asking.
   */
  private fun doBackPress(c: JSCall) {
    if (c.getString("type", "") == "ShowModal") {
      val titleTxt = c.getString("titleTxt", "")
      val msgTxt = c.getString("msgTxt", "")
      val confirmTxt = c.getString("confirmTxt", "")
      val cancelTxt = c.getString("cancelTxt", "")
      val builder = AlertDialog.Builder(this@BaseActivity)
      builder.setTitle(titleTxt)
        .setMessage(msgTxt)
      builder.setPositiveButton(confirmTxt) { _: DialogInterface, _: Int ->
        closeApp()
      }
      builder.setNegativeButton(cancelTxt) { _: DialogInterface, _: Int ->
        c.done("playerAction", "PlayerCancel")
      }
      builder.setOnCancelListener {
        c.done("playerAction", "PlayerCancel")
      }
      builder.create().show()
    } else {
      closeApp()
      closeApp()
    }
  }

  /**
   * finish is posted with runOnUiThread, so it runs on the main thread wherever closeApp is called
   * from.
   */
  private fun closeApp() {
    runOnUiThread {
      finish()
    }
  }

  private fun showGame() {
    showGameHappened = true
    showBrowser()
  }

  /**
   * Called both by showGame and by the poll on resize, so whichever happens second reveals the
   * page. Nulling the timer fields keeps onResume from restarting the poll.
   */
  private fun showBrowser() {
    if (showGameHappened && resizeHappened) {
      timerHandler = null
      timerRunnable = null

      runOnUiThread {
        browser?.view?.visibility = View.VISIBLE

        val frameLayout = findViewById<ConstraintLayout>(R.id.frame)
        // The loading image is removed only if both views are still found, so a second call does
        // nothing.
        val loadingScreen: View? = findViewById(R.id.imageView)
        if (frameLayout != null && loadingScreen != null) {
          frameLayout.removeView(loadingScreen)
        }
      }
    }
  }

  /**
   * Returns "car" on devices reporting the automotive feature (checked from API 23), otherwise an
   * empty string. The value is sent as the aaos URL parameter and also selects the share routing.
   */
  private fun isAAOS(): String {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      val pm = this@BaseActivity.packageManager
      if (pm.hasSystemFeature(PackageManager.FEATURE_AUTOMOTIVE)) {
        return "car"
      }
    }
    return ""
  }

  /**
   * Binds a ServerSocket and closes it straight away; a bind failure means the port is taken.
   */
  private fun isLocalPortFree(port: Int): Boolean {
    try {
      ServerSocket(port).close()
      return true
    } catch (e: IOException) {
      return false
    }
  }

  /**
   * Serves files from the app's assets, using the request path directly as the asset name.
   */
  private class WebServer(val context: Context, port: Int) : NanoHTTPD(port) {
    private val mimeTypes: MutableMap<String, String> = HashMap()

    init {
      mimeTypes[".html"] = "text/html"
      mimeTypes[".htm"] = "text/html"
      mimeTypes[".svg"] = "image/svg+xml"
      mimeTypes[".js"] = "text/javascript"
      mimeTypes[".png"] = "image/png"
      mimeTypes[".gif"] = "image/gif"
      mimeTypes[".jpg"] = "image/jpg"
      mimeTypes[".jpeg"] = "image/jpeg"
      mimeTypes[".mp3"] = "audio/mpeg3"
      mimeTypes[".css"] = "text/css"
      mimeTypes[".glb"] = "text/text"
      mimeTypes[".txt"] = "text/text"
      mimeTypes[".ttf"] = "application/octet-stream"
      mimeTypes[".wasm"] = "application/wasm"
    }

    /**
     * For example, "/" becomes "index.html" with text/html, and "/js/app.js" becomes "js/app.js"
     * with text/javascript. An unknown or missing extension gets text/text, and the extension is
     * taken from the last dot in the whole path.
     */
    override fun serve(session: IHTTPSession): Response {
      val defaultType = "text/text"
      var uri = session.uri

      if (uri.endsWith("/")) {
        uri += "index.html"
      }
      uri = uri.substring(1) // remove first slash

      val pos = uri.lastIndexOf(".")
      val ext = if (pos != -1) uri.substring(pos) else ""
      val type = mimeTypes[ext] ?: defaultType
      var fileData: ByteArray = ByteArray(0)
      try {
        // Reads the asset in 16 KB chunks until read returns -1, then answers with a fixed-length
        // body of all the bytes.
        context.assets.open(uri).use { fs ->
          val buffer = ByteArray(0x4000)
          var read: Int = 0
          // Normal loop aborts on -1, we're fine.
          val byteArrays = ByteArrayOutputStream()
          while ((fs.read(buffer, 0, buffer.size)).also { read = it } > -1) {
            byteArrays.write(buffer, 0, read)
          }
          byteArrays.flush()
          fileData = byteArrays.toByteArray()
        }
      } catch (fnfe: FileNotFoundException) {
        // A missing asset answers 404 with an empty body. Any other read error is printed and
        // falls through to a 200 carrying fileData as it stands, which is empty unless the read
        // finished.
        return newFixedLengthResponse(Response.Status.NOT_FOUND, type, fileData.inputStream(), 0)
      } catch (ioe: IOException) {
        ioe.printStackTrace()
      }
      return newFixedLengthResponse(Response.Status.OK, type, fileData.inputStream(), fileData.size.toLong())
    }
  }

  companion object {
    @JvmStatic
    fun isChromeOSDevice(): Boolean {
      // Matches Build.DEVICE as a whole against the pattern, so a name ending in "_cheets" or
      // starting with "cheets_" gives true.
      return Build.DEVICE != null && Build.DEVICE.matches(Regex(".+_cheets|cheets_.+"))
    }

    /**
     * NOT_FIRST_RUN is the preference key for isFirstInstall, TAG is the log tag, and CRASH_REASON
     * is the intent extra carried by a crash restart.
     */
    const val NOT_FIRST_RUN = "notFirstRun"
    const val TAG = "Wrapper"
    const val CRASH_REASON = "crash-reason"
  }
}

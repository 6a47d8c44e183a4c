package com.evdero.console

import android.app.AlarmManager
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.webkit.WebView
import com.evdero.baseutils.BaseActivity
import com.evdero.baseutils.MainActivity
import com.evdero.baseutils.R
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.Shadows.shadowOf

/**
 * Plays the Android host's part under Robolectric: starts the launcher activity, hands it what the
 * page sends, runs its clock and alarms, opens a tapped notification, starts the app's own
 * activities that it asks for, and tells what the app showed. Used by the console and the tests.
 */
class Host(private val onCreated: (BaseActivity) -> Unit = {}) {
  private val app = RuntimeEnvironment.getApplication()
  // scripts is shared by every host, so this host counts only the scripts that came after it
  // began.
  private val seen = RecordingWebView.scripts.size
  private var scriptsShown = seen
  private var intentsShown = 0
  private var notificationsShown = 0
  // Dialogs and toasts from earlier hosts are not shown again.
  private var dialogsShown = ShadowDialog.getShownDialogs().size
  private var toastsShown = ShadowToast.shownToastCount()

  /** Every activity intent the app started, oldest first. */
  val intents = ArrayList<Intent>()
  // intents is declared above this, so settle (which launch runs) finds it set.
  var controller: ActivityController<out BaseActivity> = launch(null)
    private set
  val activity: BaseActivity get() = controller.get()
  val webView: WebView get() = activity.findViewById(R.id.fullscreen_content_web)

  // Starts the activity class named by the intent's component, or MainActivity when there is no
  // intent.
  private fun launch(intent: Intent?): ActivityController<out BaseActivity> {
    @Suppress("UNCHECKED_CAST")
    val type = (intent?.component?.let { Class.forName(it.className) } ?: MainActivity::class.java) as Class<BaseActivity>
    // The activity gets its own copy of the intent, as on a device.
    val c = Robolectric.buildActivity(type, intent?.let { Intent(it) }).create()
    // onCreated sees the activity after create and before start, so a test can change it before it
    // runs.
    onCreated(c.get())
    c.start().postCreate(null).resume().visible()
    // The first second of the app's life, as on a device: its first layout and resize poll run.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    settle()
    return c
  }

  /** The URL that the game's WebView loaded. */
  val url: String? get() = shadowOf(webView).lastLoadedUrl

  /** Plays one console line: a page message, a consent page message or a host command. */
  fun send(line: String) {
    // The word is the text before the first space. The arg is the rest, trimmed, or empty when
    // there is no space. For example, ":wait 500" gives ":wait" and "500".
    val word = line.substringBefore(' ')
    val arg = line.substringAfter(' ', "").trim()
    when {
      // The whole line, "json1:" prefix included, goes to the game page's interface.
      line.startsWith("json1:") -> post(shadowOf(webView).getJavascriptInterface("androidwrapper"), line)
      // The prefix is dropped, and the second postMessage argument is always empty.
      line.startsWith("parent:") -> post(consentInterface(), line.removePrefix("parent:"), "")
      word == ":back" -> activity.onBackPressed()
      word == ":pause" -> controller.pause()
      word == ":resume" -> controller.resume()
      // A missing or non-numeric arg throws, and the console prints it as an error.
      word == ":wait" -> wait(arg.toLong())
      word == ":tap" -> tap()
      word == ":press" -> press(arg)
      else -> throw IllegalArgumentException("unknown line: $line")
    }
    // Settling after every line runs posted work and started activities before shown() reads them.
    settle()
  }

  private fun post(target: Any, vararg args: String) {
    // Takes the first public method named postMessage; first throws if there is none.
    val m = target.javaClass.methods.first { it.name == "postMessage" }
    m.isAccessible = true
    m.invoke(target, *args)
  }

  /** The consent page's web view. */
  fun consentWebView(): WebView {
    val field = activity.consentManager!!.javaClass.getDeclaredField("webView")
    field.isAccessible = true
    return field.get(activity.consentManager) as WebView
  }

  /** The consent page's "parent" interface. */
  fun consentInterface(): Any = shadowOf(consentWebView()).getJavascriptInterface("parent")

  /** Sends a page call with a fresh "_callback" and answers that number. */
  fun call(method: String, vararg params: Pair<String, Any?>): Int {
    val id = nextCallback.getAndIncrement()
    // The params come after "_method" and "_callback" in the map sum, so a param with either key
    // replaces them.
    val json = JSONObject(mapOf("_method" to method, "_callback" to id) + params)
    send("json1:$json")
    return id
  }

  /** What the app answered to a callback so far, oldest first. */
  fun answers(callback: Int): List<JSONObject> =
    results().filter { it.opt("_callback") == callback }

  /** Waits, on the real clock, up to five seconds for the first answer to a callback. */
  fun await(callback: Int): JSONObject {
    // Uses the real clock, since answers made on other threads do not follow the looper's clock.
    val end = System.currentTimeMillis() + 5000
    while (answers(callback).isEmpty() && System.currentTimeMillis() < end) {
      Thread.sleep(10)
      settle()
    }
    // Throws NoSuchElementException when no answer came within the five seconds.
    return answers(callback).first()
  }

  /** Every "callResult" answer evaluated in a WebView since this host began. */
  fun results(): List<JSONObject> =
    RecordingWebView.scripts.drop(seen).filter { it.contains(".callResult('json1:") }
      .map { JSONObject(unquote(it.substringAfter(".callResult('json1:").removeSuffix("')"))) }

  companion object {
    /** Callback numbers stay unique across hosts, since listeners of earlier pages stay registered. */
    private val nextCallback = AtomicInteger(1)
  }

  // Drops each backslash and keeps the character after it. For example, \' becomes ' and \\
  // becomes \. A lone trailing backslash is kept.
  private fun unquote(s: String): String {
    val out = StringBuilder()
    var i = 0
    while (i < s.length) {
      if (s[i] == '\\' && i + 1 < s.length) i++
      out.append(s[i++])
    }
    return out.toString()
  }

  /** Advances the clock, running posted work and the alarms that come due. */
  @JvmName("advance") // Object.wait(long) holds the plain name
  fun wait(ms: Long) {
    // Posted work due within ms runs first; the alarms are checked afterwards against the advanced
    // clocks.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
    for (alarm in alarms.scheduledAlarms) {
      // RTC alarms are due by the wall clock; all other types are due by elapsed realtime.
      val now = if (alarm.type == AlarmManager.RTC || alarm.type == AlarmManager.RTC_WAKEUP) System.currentTimeMillis() else SystemClock.elapsedRealtime()
      if (alarm.triggerAtTime <= now) {
        // Cancelled before it is sent, so a later wait does not fire the same alarm again.
        app.getSystemService(AlarmManager::class.java).cancel(alarm.operation)
        alarm.operation?.send()
      }
    }
    settle()
  }

  private fun notifications(): List<Notification> =
    shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

  /** Opens the newest notification as a tap would. */
  private fun tap() {
    // Does nothing when there is no notification or the newest one has no content intent.
    notifications().maxByOrNull { it.`when` }?.contentIntent?.send()
  }

  private fun press(which: String) {
    // Throws if the latest dialog is not an AlertDialog. Any word other than "positive" presses
    // the negative button.
    val dialog = ShadowDialog.getLatestDialog() as AlertDialog
    dialog.getButton(if (which == "positive") AlertDialog.BUTTON_POSITIVE else AlertDialog.BUTTON_NEGATIVE).performClick()
  }

  /** Runs the work posted to the main thread, and starts the app's own activities it asked for. */
  fun settle() {
    // Every started intent is recorded. Only intents for this app's own package replace the
    // current activity.
    shadowOf(Looper.getMainLooper()).idle()
    while (true) {
      val intent = shadowOf(app).nextStartedActivity ?: break
      intents.add(intent)
      if (intent.component?.packageName == app.packageName) {
        // The old activity is destroyed only when it is finishing; otherwise it is stopped and
        // stays as if in the back stack.
        if (activity.isFinishing) controller.pause().stop().destroy() else controller.pause().stop()
        controller = launch(intent)
      }
    }
  }

  /** What the app showed since the last call, one thing a line. */
  fun shown(): List<String> {
    val lines = ArrayList<String>()
    // A snapshot, so the count stored below matches the scripts listed even if more are added
    // meanwhile.
    val scripts = RecordingWebView.scripts.toList()
    scripts.drop(scriptsShown).forEach { lines.add("js: $it") }
    scriptsShown = scripts.size
    intents.drop(intentsShown).forEach { lines.add("intent: ${it.toUri(0)}") }
    intentsShown = intents.size
    val posted = notifications()
    posted.drop(notificationsShown).forEach {
      lines.add("notification: ${it.extras.getCharSequence(Notification.EXTRA_TITLE)}: ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}")
    }
    notificationsShown = posted.size
    val dialogs = ShadowDialog.getShownDialogs()
    dialogs.drop(dialogsShown).forEach {
      lines.add(if (it is AlertDialog) "dialog: ${shadowOf(it).title}: ${shadowOf(it).message}" else "dialog: $it")
    }
    dialogsShown = dialogs.size
    // When several toasts came since the last call, only the newest one's text is listed.
    if (ShadowToast.shownToastCount() > toastsShown) lines.add("toast: ${ShadowToast.getTextOfLatestToast()}")
    toastsShown = ShadowToast.shownToastCount()
    return lines
  }
}

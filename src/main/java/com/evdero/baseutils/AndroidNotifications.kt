/*
 * Schedules local notifications with AlarmManager and posts them when the alarms fire. Scheduling
 * arms an elapsed-realtime wakeup alarm with the code, title and message as extras. It also adds
 * the code to a shared-preferences set, so cancelAllLocalNotifications can find every armed alarm.
 * An alarm's PendingIntent is keyed by the code's hashCode and a fixed action, so a cancel built
 * without extras still matches it. requestPermissions covers the runtime notification permission,
 * registering a one-shot result launcher.
 */
package com.evdero.baseutils

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.evdero.shared.JSCall

/**
 * Local notifications: an alarm per "code" fires LocalNotificationReceiver after "delay" seconds,
 * which posts "title"/"message"; tapping it opens the launcher activity with the "ncode" extra.
 */
object AndroidNotifications {
  private const val CODES = "codes"
  /**
   * Gives each permission request its own registry key.
   */
  private var requests = 0

  private fun codes(context: Context) = context.getSharedPreferences("localNotifications", Context.MODE_PRIVATE)

  /**
   * PendingIntent matching ignores extras, so a cancel built from the default intent finds the
   * alarm scheduled with extras. FLAG_UPDATE_CURRENT makes a reschedule under the same code
   * replace the old extras.
   */
  private fun alarm(context: Context, code: String, intent: Intent = Intent(context, LocalNotificationReceiver::class.java)) =
    PendingIntent.getBroadcast(context, code.hashCode(), intent.setAction(LocalNotificationReceiver.ACTION), PendingIntent.FLAG_UPDATE_CURRENT or LocalNotificationReceiver.IMMUTABLE)

  @JvmStatic
  fun scheduleLocalNotification(c: JSCall, activity: Activity) {
    val code = c.getString("code", "")
    val intent = Intent(activity, LocalNotificationReceiver::class.java)
      .putExtra("ncode", code)
      .putExtra("title", c.getString("title", ""))
      .putExtra("message", c.getString("message", ""))
    // "delay" is in seconds on the elapsed-realtime clock, which keeps counting during sleep; for
    // example, a delay of 60 fires 60000 ms after now.
    val at = SystemClock.elapsedRealtime() + c.getLong("delay", 0) * 1000
    (activity.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
      .set(AlarmManager.ELAPSED_REALTIME_WAKEUP, at, alarm(activity, code, intent))
    val prefs = codes(activity)
    // A new set is stored rather than the returned one being changed. Scheduling a code twice
    // keeps a single entry.
    prefs.edit().putStringSet(CODES, prefs.getStringSet(CODES, emptySet())!! + code).apply()
    c.done("result", true)
  }

  @JvmStatic
  fun cancelLocalNotification(c: JSCall, activity: Activity) {
    val code = c.getString("code", "")
    (activity.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(alarm(activity, code))
    val prefs = codes(activity)
    // Cancelling a code that was never scheduled leaves the set as it was and still answers true.
    prefs.edit().putStringSet(CODES, prefs.getStringSet(CODES, emptySet())!! - code).apply()
    c.done("result", true)
  }

  @JvmStatic
  fun cancelAllLocalNotifications(activity: Activity) {
    val alarms = activity.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    val prefs = codes(activity)
    // Only codes recorded by scheduleLocalNotification are cancelled; the whole set is then
    // dropped.
    prefs.getStringSet(CODES, emptySet())!!.forEach { alarms.cancel(alarm(activity, it)) }
    prefs.edit().remove(CODES).apply()
  }

  /** Asks for POST_NOTIFICATIONS where the system needs it (API 33+); answers whether granted. */
  @JvmStatic
  fun requestPermissions(c: JSCall, activity: ComponentActivity) {
    val permission = Manifest.permission.POST_NOTIFICATIONS
    if (Build.VERSION.SDK_INT < 33 || ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
      c.done("result", true)
      return
    }
    activity.runOnUiThread {
      var launcher: ActivityResultLauncher<String>? = null
      // The launcher refers to itself from its own callback, so it can unregister after its one
      // result; hence the nullable var.
      launcher = activity.activityResultRegistry.register("notifications" + requests++, ActivityResultContracts.RequestPermission()) {
        launcher?.unregister()
        c.done("result", it)
      }
      launcher.launch(permission)
    }
  }
}

/** Fires when a scheduled local notification comes due (declared in the manifest). */
class LocalNotificationReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    // A missing extra falls back so the same hash-based ids are still used below.
    val code = intent.getStringExtra("ncode") ?: ""
    val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // Channels exist only from API 26; creating an existing channel again leaves its importance
    // unchanged.
    if (Build.VERSION.SDK_INT >= 26) {
      manager.createNotificationChannel(NotificationChannel(CHANNEL, "Notifications", NotificationManager.IMPORTANCE_DEFAULT))
    }
    // Without a launch intent for the package, nothing is posted.
    val open = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return
    // NEW_TASK lets the activity start outside an existing task. CLEAR_TOP brings back the running
    // launcher instance rather than stacking a new one.
    open.putExtra("ncode", code).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
    val notification = NotificationCompat.Builder(context, CHANNEL)
      .setSmallIcon(android.R.drawable.ic_dialog_info)
      .setContentTitle(intent.getStringExtra("title"))
      .setContentText(intent.getStringExtra("message"))
      .setAutoCancel(true)
      .setContentIntent(PendingIntent.getActivity(context, code.hashCode(), open, PendingIntent.FLAG_UPDATE_CURRENT or IMMUTABLE))
      .build()
    // The notification id is the code's hash, so a second firing for the same code replaces the
    // shown one.
    manager.notify(code.hashCode(), notification)
  }

  companion object {
    const val ACTION = "com.evdero.baseutils.LOCAL_NOTIFICATION"
    const val CHANNEL = "local"
    /**
     * FLAG_IMMUTABLE exists only from API 23; below that no mutability flag is added.
     */
    val IMMUTABLE = if (Build.VERSION.SDK_INT >= 23) PendingIntent.FLAG_IMMUTABLE else 0
  }
}

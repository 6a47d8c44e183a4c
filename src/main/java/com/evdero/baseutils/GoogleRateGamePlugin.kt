package com.evdero.baseutils

import android.app.Activity
import android.util.Log
import com.evdero.shared.JSCall
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManagerFactory

/**
 * In-app review on the google_play channel: initialize requests a review flow and keeps it, show
 * launches the kept one. Each answers "result" once the library's task ends; a failure is false.
 */
object GoogleRateGamePlugin {
  private var reviewInfo: ReviewInfo? = null

  @JvmStatic
  fun initialize(c: JSCall, activity: Activity) {
    try {
      // A failed request also clears a flow kept by an earlier initialize, so a later show answers
      // false instead of reusing it.
      ReviewManagerFactory.create(activity).requestReviewFlow().addOnCompleteListener { task ->
        reviewInfo = if (task.isSuccessful) task.result else null
        if (!task.isSuccessful) Log.w(BaseActivity.TAG, "review flow unavailable", task.exception)
        c.done("result", reviewInfo != null)
      }
    } catch (e: Exception) {
      Log.w(BaseActivity.TAG, "review flow unavailable", e)
      reviewInfo = null
      c.done("result", false)
    }
  }

  @JvmStatic
  fun show(c: JSCall, activity: Activity) {
    val info = reviewInfo
    // A show before a successful initialize answers false without calling the library.
    if (info == null) {
      c.done("result", false)
      return
    }
    try {
      // The kept flow is not cleared here, so a second show launches the same one again.
      ReviewManagerFactory.create(activity).launchReviewFlow(activity, info).addOnCompleteListener { task ->
        c.done("result", task.isSuccessful)
      }
    } catch (e: Exception) {
      Log.w(BaseActivity.TAG, "review flow failed", e)
      c.done("result", false)
    }
  }
}

// Stand-in for the Facebook SDK share dialog (not the real SDK): an http(s) link is shared at once,
// any other link fails; the callback comes on the main looper. Nothing leaves the machine.
package com.facebook.share.widget

import android.app.Activity
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.onMain
import com.facebook.share.Sharer
import com.facebook.share.model.ShareLinkContent

class ShareDialog(activity: Activity) {
  private var callback: FacebookCallback<Sharer.Result>? = null

  fun registerCallback(callbackManager: CallbackManager, callback: FacebookCallback<Sharer.Result>) {
    this.callback = callback
  }

  fun show(content: ShareLinkContent) {
    val url = content.contentUrl
    // Without a callback, show does nothing here; the library still shows its dialog.
    val callback = callback ?: return
    onMain {
      if (url?.scheme == "http" || url?.scheme == "https") {
        callback.onSuccess(Sharer.Result())
      } else {
        callback.onError(FacebookException("Invalid link: $url"))
      }
    }
  }
}

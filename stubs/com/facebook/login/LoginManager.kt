// Stand-in for the Facebook SDK login (not the real SDK): signs in one local user with a generated
// token, current until logOut, through the callback manager on the main looper.
package com.facebook.login

import android.app.Activity
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.onMain
import java.util.Date
import java.util.UUID
import kotlin.random.Random

class LoginResult(val accessToken: AccessToken)

class LoginManager private constructor() {
  private var callbackManager: CallbackManager? = null

  fun registerCallback(callbackManager: CallbackManager, callback: FacebookCallback<LoginResult>) {
    this.callbackManager = callbackManager
    callbackManager.register(REQUEST_CODE) { resultCode, _ ->
      if (resultCode == Activity.RESULT_OK) {
        val token = AccessToken("EAA" + UUID.randomUUID().toString().replace("-", ""), userId, Date(System.currentTimeMillis() + 60L * 86400000))
        AccessToken.setCurrentAccessToken(token)
        callback.onSuccess(LoginResult(token))
      } else {
        callback.onCancel()
      }
    }
  }

  fun logInWithReadPermissions(activity: Activity, permissions: Collection<String>) {
    val manager = callbackManager
    // The activity and permissions are ignored; login always succeeds here, with no dialog.
    onMain { manager?.onActivityResult(REQUEST_CODE, Activity.RESULT_OK, null) }
  }

  fun logOut() {
    AccessToken.setCurrentAccessToken(null)
  }

  companion object {
    private const val REQUEST_CODE = 0xface
    private val userId = (100000000000000L + Random.nextLong(900000000000000L)).toString()
    private val instance = LoginManager()

    @JvmStatic fun getInstance() = instance
  }
}

// Stand-in for the Facebook SDK core (not the real SDK): the local user's token and the result
// callbacks live in this process; the Graph API answers only that user's own node, on the main
// looper. Nothing leaves the machine.
package com.facebook

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import java.util.Date
import org.json.JSONObject

internal fun onMain(block: () -> Unit) {
  Handler(Looper.getMainLooper()).post(block)
}

object FacebookSdk {
  private var applicationId: String? = null
  private var initialized = false

  @JvmStatic fun setApplicationId(id: String) { applicationId = id }

  /**
   * With no application id set, this stub just stays uninitialized, whereas the Facebook SDK reads
   * the id from the manifest and throws a FacebookException if it finds none.
   */
  @JvmStatic fun sdkInitialize(context: Context) { initialized = !applicationId.isNullOrEmpty() }

  @JvmStatic fun isInitialized() = initialized
}

class FacebookException(message: String?) : RuntimeException(message)

interface FacebookCallback<RESULT> {
  fun onSuccess(result: RESULT)
  fun onCancel()
  fun onError(error: FacebookException)
}

class AccessToken(val token: String, val userId: String, private val expires: Date) {
  val isExpired: Boolean get() = Date().after(expires)

  companion object {
    private var current: AccessToken? = null

    @JvmStatic fun getCurrentAccessToken() = current

    @JvmStatic fun setCurrentAccessToken(token: AccessToken?) { current = token }
  }
}

class CallbackManager private constructor() {
  private val callbacks = HashMap<Int, (Int, Intent?) -> Unit>()

  internal fun register(requestCode: Int, callback: (Int, Intent?) -> Unit) {
    callbacks[requestCode] = callback
  }

  fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
    val callback = callbacks[requestCode] ?: return false
    callback(resultCode, data)
    return true
  }

  object Factory {
    @JvmStatic fun create() = CallbackManager()
  }
}

enum class HttpMethod { GET, POST, DELETE }

class FacebookRequestError(val errorCode: Int, val errorMessage: String)

class GraphResponse(val jsonObject: JSONObject?, val error: FacebookRequestError?)

class GraphRequest(
  private val accessToken: AccessToken?,
  private val graphPath: String,
  private val parameters: Bundle,
  private val httpMethod: HttpMethod,
  private val callback: Callback
) {
  fun interface Callback {
    fun onCompleted(response: GraphResponse)
  }

  fun executeAsync() {
    val response = respond()
    onMain { callback.onCompleted(response) }
  }

  /** The user's node ("me" or its id) holds only its id and is read-only. */
  private fun respond(): GraphResponse {
    // Only the current token passes here, while the Graph API accepts any valid token.
    val token = accessToken?.takeIf { !it.isExpired && it === AccessToken.getCurrentAccessToken() }
      ?: return fail(190, "An active access token must be used")
    val path = graphPath.trim('/')
    if (path != "me" && path != token.userId) return fail(803, "Unknown path: $graphPath")
    if (httpMethod != HttpMethod.GET) return fail(100, "Unsupported $httpMethod request")
    parameters.getString("fields")?.split(',')?.map { it.trim() }?.firstOrNull { it != "id" }
      ?.let { return fail(100, "Nonexisting field ($it)") }
    return GraphResponse(JSONObject().put("id", token.userId), null)
  }

  private fun fail(code: Int, message: String) = GraphResponse(null, FacebookRequestError(code, message))
}

package com.evdero.baseutils

/**
 * The payload the game receives as "onPayload" once its view has been resized.
 */
interface GameDelegate {
  fun initFBPayload()
  fun setFBPayload(map: Map<String, Any>)
  fun hasResizeHappenned(): Boolean
  fun getFBPayload(): Map<String, Any>?
  fun invalidadeFBPayload()
}

/*
 * Runs BaseActivity with its channel set to "google_play".
 */
package com.evdero.baseutils

class MainActivity : BaseActivity() {
  override var channel = "google_play"
}

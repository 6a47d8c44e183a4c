package com.evdero.console

import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app's start on this machine: Robolectric is the Android host. Launches the launcher
 * activity, prints the URL its WebView loaded, then plays each line of standard input (see the
 * README) and prints what the app showed.
 */
@RunWith(RobolectricTestRunner::class)
class Console {
  @Test
  fun run() {
    val host = Host()
    println("loaded: ${host.url}")
    host.shown().forEach(::println)
    while (true) {
      // readLine answers null at the end of input, which ends the run; blank lines are skipped.
      val line = readLine() ?: break
      if (line.isBlank()) continue
      try {
        host.send(line)
      } catch (e: Exception) {
        // Errors raised through reflection arrive wrapped, so the cause is printed when there is
        // one.
        println("error: ${e.cause ?: e}")
      }
      host.shown().forEach(::println)
    }
  }
}

fun main() {
  // Runs the class through JUnit so that Robolectric sets up the Android host. The exit status is
  // 1 if any test failed.
  val result = JUnitCore.runClasses(Console::class.java)
  result.failures.forEach { println(it.trace) }
  exitProcess(if (result.wasSuccessful()) 0 else 1)
}

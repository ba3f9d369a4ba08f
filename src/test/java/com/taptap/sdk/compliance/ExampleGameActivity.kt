/*
 * Starts a local compliance server inside the activity's onCreate, seeds it and initialises
 * TapTapCompliance against it, then records each callback as "code message". The Robolectric test
 * builds the activity and waits until PASSED is among the recorded entries.
 */
package com.taptap.sdk.compliance

import android.app.Activity
import android.os.Bundle

import com.taptap.sdk.server.ComplianceServer

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The example: a game that checks its player at start-up, against the server stand-in. */
class ExampleGameActivity : Activity() {
  val messages = mutableListOf<String>()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val server = ComplianceServer().start()
    server.configs["example-client"] = ComplianceServer.Config(enable = true)
    // The key matches the id passed to startupWithTapTap, and at age 30 the server never counts
    // down this user's play time.
    server.users["player-1"] = ComplianceServer.User(age = 30) // a verified adult
    TapTapCompliance.init(this, "example-client", server.url)
    TapTapCompliance.registerComplianceCallback { code, message ->
      println("$code $message")
      messages += "$code $message"
    }
    TapTapCompliance.startupWithTapTap(this, "player-1")
  }
}

@RunWith(RobolectricTestRunner::class)
class ExampleGameTest {
  @Test
  fun verifiedAdultIsLetIn() {
    val game = Robolectric.buildActivity(ExampleGameActivity::class.java).setup().get()
    waitFor { PASSED in game.messages }
  }
}

/*
 * Holds the in-memory state of a compliance session and drives play-time reporting. UserModel
 * keeps the bound user and TapLoginModel reads the TapTap sign-in. PlayLogModel posts played
 * seconds and stores the remaining time on the bound user. TimingModel repeats that report every
 * minute on the main looper while timing is on.
 */
package com.taptap.sdk.compliance.model

import android.os.Handler
import android.os.Looper

import com.taptap.sdk.compliance.api.ComplianceHttp
import com.taptap.sdk.compliance.api.field
import com.taptap.sdk.compliance.bean.CheckPlayResult
import com.taptap.sdk.compliance.bean.IdentityVerifyState
import com.taptap.sdk.compliance.internal.TapComplianceInternal
import com.taptap.sdk.compliance.internal.TapComplianceSettings
import com.taptap.sdk.compliance.internal.TapError
import com.taptap.sdk.compliance.internal.logInfo
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.extensions.generateSessionId
import com.taptap.sdk.login.TapTapAccount
import com.taptap.sdk.login.TapTapLogin

internal object UserModel {
  /** [ageLimit] and [isAdult] come from the user's anti-addiction config, [remainTime] in seconds. */
  class User(val userId: String, val accessToken: String) {
    var ageLimit = -1
    var isAdult = false
    var remainTime = 0
  }

  var currentUser: User? = null

  fun updateIdentifyState(state: IdentityVerifyState) {
    // Replaces the whole user, so age data and remaining time fall back to their defaults until
    // later answers fill them.
    currentUser = User(TapComplianceInternal.userId, state.accessToken)
  }

  fun unbindUser() {
    currentUser = null
  }
}

internal object TapLoginModel {
  val isTapLoggedIn get() = TapTapLogin.account != null

  /** Whether [account], or else the signed-in one, holds an access token. */
  fun checkAccessTokenLocally(account: TapTapAccount?) =
    !(account ?: TapTapLogin.account)?.accessToken.isNullOrEmpty()
}

internal object PlayLogModel {
  var sessionId = ""

  /**
   * Reporting zero seconds asks for the remaining time without counting any play.
   */
  fun checkUserState(callback: TapTapCallback<CheckPlayResult>) = report(0, callback)

  /** Reports [seconds] played; the server answers the time left, which the bound user takes. */
  fun report(seconds: Int, callback: TapTapCallback<CheckPlayResult>) =
    ComplianceHttp.post("play", mapOf("session" to sessionId, "seconds" to "$seconds"), callback) {
      CheckPlayResult(it.field("remainTime")!!.toInt(), it.field("title")!!, it.field("description")!!)
        .also { result -> UserModel.currentUser?.remainTime = result.remainTime }
    }
}

internal object TimingModel {
  private const val REPORT_INTERVAL_SECONDS = 60

  var isTiming = false

  private val handler = Handler(Looper.getMainLooper())

  private val report = object : Runnable {
    override fun run() {
      // Posting the next run before the request keeps the one-minute rhythm whether or not an
      // answer arrives.
      handler.postDelayed(this, REPORT_INTERVAL_SECONDS * 1000L)
      PlayLogModel.report(
        REPORT_INTERVAL_SECONDS,
        object : TapTapCallback<CheckPlayResult> {
          override fun onSuccess(result: CheckPlayResult) {
            // isTiming is checked because unbind may have run while the request was in flight. An
            // answer of 0 or less, for example -30 seconds, stops timing and sends code 1030 with
            // the rounded-up minutes.
            if (isTiming && result.remainTime <= 0) {
              unbind()
              TapComplianceInternal.notifyMessageInternal(
                1030,
                TapComplianceSettings.generateAlertMessage(result.remainTime, result.title, result.description),
              )
            }
          }

          override fun onFail(error: TapError) {
            logInfo("play report fail=$error")
          }
        },
      )
    }
  }

  /** Starts a play session, reported every [REPORT_INTERVAL_SECONDS]. */
  fun bind() {
    // Each bind gets a fresh session id, which every play report of that session sends.
    PlayLogModel.sessionId = generateSessionId()
    isTiming = true
    handler.postDelayed(report, REPORT_INTERVAL_SECONDS * 1000L)
  }

  fun unbind() {
    isTiming = false
    // Removing the pending runnable ends the loop, since each run posts the next one.
    handler.removeCallbacks(report)
  }
}

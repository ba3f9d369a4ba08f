/*
 * Gathers helpers the compliance flow shares: the TapError type carried by failed calls, an info
 * log, a builder for one-button alert dialogs, per-user token caching next to the current
 * real-name config, and event logging through OpenLogService.
 */
package com.taptap.sdk.compliance.internal

import android.app.Activity
import android.app.AlertDialog
import android.util.Log

import com.taptap.sdk.common.services.OpenLogService
import com.taptap.sdk.compliance.bean.RealNameConfig
import com.taptap.sdk.kit.internal.utils.KVUtil
import com.taptap.sdk.servicemanager.utils.ServiceManagerComponent

/**
 * Its code is an HTTP status, or -1 for any other failure that ComplianceHttp catches.
 */
class TapError(val code: Int, message: String) : Exception(message)

internal fun logInfo(message: String) {
  Log.i("TapCompliance", message)
}

internal class AlertDialogSpec {
  class ButtonSpec {
    var text = ""
  }

  var title = ""
  var message = ""
  val positive = ButtonSpec()

  fun positiveButton(block: ButtonSpec.() -> Unit) = positive.block()
}

/**
 * The positive button has no listener, so clicking it only closes the dialog, as AlertDialog
 * buttons do.
 */
internal fun Activity.showAlertDialog(block: AlertDialogSpec.() -> Unit) {
  val spec = AlertDialogSpec().apply(block)
  AlertDialog.Builder(this).setTitle(spec.title).setMessage(spec.message)
    .setPositiveButton(spec.positive.text, null).show()
}

internal object TapComplianceSettings {
  var realNameConfig: RealNameConfig? = null

  private fun tokenKey(userId: String) = "access_token_v2_$userId"

  /** The v2 token cached for the current user identity, or empty. */
  val cachedAccessTokenV2 get() = KVUtil.getString(tokenKey(TapComplianceInternal.userId))

  /**
   * Keyed by TapComplianceInternal.userId at call time, so the identity has to be set before
   * caching.
   */
  fun cacheAccessTokenV2(token: String) = KVUtil.putString(tokenKey(TapComplianceInternal.userId), token)

  fun clearAllCachedToken(userId: String) = KVUtil.putString(tokenKey(userId), null)

  /**
   * Minutes left are rounded up: 61 seconds give 2 minutes and 60 give 1, while -30 gives 0
   * because integer division truncates toward zero.
   */
  fun generateAlertMessage(remainTime: Int, title: String, description: String): Map<String, Any> =
    mapOf("title" to title, "description" to "$description（剩余 ${(remainTime + 59) / 60} 分钟）")
}

internal object ComplianceTracker {
  private val openLogService: OpenLogService by ServiceManagerComponent.inject<OpenLogService>()

  fun trackStart(action: String, sessionId: String) = track(action, "start", sessionId, emptyMap())

  fun trackSuccess(action: String, sessionId: String, params: Map<String, String>) =
    track(action, "success", sessionId, params)

  fun trackFail(action: String, sessionId: String, params: Map<String, String>, code: Int, message: String) =
    track(action, "fail", sessionId, params + mapOf("error_code" to "$code", "error_msg" to message))

  fun trackCancel(action: String, sessionId: String, params: Map<String, String>) =
    track(action, "cancel", sessionId, params)

  /**
   * Names events "compliance_<action>_<event>", so trackStart("startup", id) logs
   * compliance_startup_start; session_id is added last and replaces any key of the same name in
   * params.
   */
  private fun track(action: String, event: String, sessionId: String, params: Map<String, String>) =
    openLogService.logEvent("compliance_${action}_$event", params + ("session_id" to sessionId))
}

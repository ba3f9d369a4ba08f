/*
 * Gives a game its entry points to the compliance checks. init stores the client id, region and
 * two display switches on TapComplianceInternal, points ComplianceHttp at the server, and sets up
 * key-value storage and activity tracking; every other member hands straight over to
 * TapComplianceInternal. Requests are built from what init stored, so init comes before
 * startupWithTapTap, the payment calls or any read of the user's state. Results reach the game as
 * a code and a message through the registered TapTapComplianceCallback instances.
 */
package com.taptap.sdk.compliance

import android.app.Activity
import android.content.Context

import com.taptap.sdk.base.utils.lifecycle.TapActivityLifecycleTracker
import com.taptap.sdk.compliance.api.ComplianceHttp
import com.taptap.sdk.compliance.bean.CheckPaymentResult
import com.taptap.sdk.compliance.internal.TapComplianceInternal
import com.taptap.sdk.initializer.api.model.RegionType
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.utils.KVUtil

import kotlinx.serialization.json.JsonElement

/**
 * Receives each result as a numeric code and a message; the tests record them as "code message",
 * such as "500 check success".
 */
fun interface TapTapComplianceCallback {
  fun onComplianceResult(code: Int, message: String)
}

fun interface HealthReminderCallback {
  fun onClick()
}

/**
 * What a game calls. [serverUrl] is the compliance server's base address.
 */
object TapTapCompliance {
  fun init(
    context: Context,
    clientId: String,
    serverUrl: String,
    regionType: RegionType = RegionType.CN,
    showSwitchAccount: Boolean = false,
    withUserAgeInfo: Boolean = true,
  ) {
    TapComplianceInternal.clientId = clientId
    TapComplianceInternal.regionType = regionType
    TapComplianceInternal.showSwitchAccount = showSwitchAccount
    TapComplianceInternal.withUserAgeInfo = withUserAgeInfo
    // Each request URL is this value with a path such as pay/check appended directly, so serverUrl
    // has to end where a path can follow.
    ComplianceHttp.baseUrl = serverUrl
    KVUtil.init(context)
    TapActivityLifecycleTracker.init(context)
  }

  fun registerComplianceCallback(callback: TapTapComplianceCallback) =
    TapComplianceInternal.registerComplianceCallback(callback)

  fun unregisterComplianceCallback(callback: TapTapComplianceCallback) =
    TapComplianceInternal.unregisterComplianceCallback(callback)

  fun startupWithTapTap(activity: Activity, userIdentity: String) =
    TapComplianceInternal.startupWithTapTap(activity, userIdentity)

  fun checkPayment(activity: Activity, amount: Int, callback: TapTapCallback<CheckPaymentResult>? = null) =
    TapComplianceInternal.checkPayment(activity, amount, callback)

  fun submitPayment(amount: Int, callback: TapTapCallback<JsonElement>? = null) =
    TapComplianceInternal.submitPayment(amount, callback)

  fun unbindUser() = TapComplianceInternal.unbindUser()

  fun getUserAgeRange() = TapComplianceInternal.getUserAgeRange()

  fun getRemainingTime() = TapComplianceInternal.getRemainingTime()

  val currentAccessToken get() = TapComplianceInternal.currentAccessToken
}

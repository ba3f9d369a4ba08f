/*
 * Talks to the compliance server. Every request goes through ComplianceHttp.post, which sends a
 * form on a new background thread and hands the parsed answer to a TapTapCallback on the main
 * thread. The config, identity, payment and play calls differ only in their path, extra form
 * fields and how they turn the JSON answer into a result. Some parsers also store what they read,
 * either in TapComplianceSettings or on the bound UserModel user. Any failure, whether from the
 * network, a non-200 status or a parser, ends in the callback's onFail.
 */
package com.taptap.sdk.compliance.api

import com.taptap.sdk.compliance.bean.CheckPaymentResult
import com.taptap.sdk.compliance.bean.IdentityVerifyState
import com.taptap.sdk.compliance.bean.RealNameConfig
import com.taptap.sdk.compliance.extensions.runOnMain
import com.taptap.sdk.compliance.internal.TapComplianceInternal
import com.taptap.sdk.compliance.internal.TapComplianceSettings
import com.taptap.sdk.compliance.internal.TapError
import com.taptap.sdk.compliance.model.UserModel
import com.taptap.sdk.initializer.api.model.RegionType
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.login.TapTapLogin

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

import kotlin.concurrent.thread

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

internal object ComplianceHttp {
  var baseUrl = ""

  /**
   * Posts [params], with the client, user and token, to [path] off the main thread; [parse] reads
   * the JSON answer on the main thread, where the callback runs.
   */
  fun <T> post(
    path: String,
    params: Map<String, String?>,
    callback: TapTapCallback<T>,
    parse: (JsonElement) -> T,
  ) = thread {
    // Client, user and token go with every request; because map plus lets the right side win, a
    // key in params replaces the default, as verifyManually's "user" does.
    val form = mapOf(
      "client" to TapComplianceInternal.clientId,
      "user" to TapComplianceInternal.userId,
      "token" to TapComplianceInternal.currentAccessToken,
    ) + params
    val answer = runCatching {
      val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
      connection.doOutput = true
      connection.outputStream.use { output ->
        output.write(form.entries.joinToString("&") { "${it.key}=${URLEncoder.encode(it.value.orEmpty(), "UTF-8")}" }.toByteArray())
      }
      // A status other than 200, such as 500, becomes TapError(500, status message) and skips
      // parsing.
      if (connection.responseCode != 200) throw TapError(connection.responseCode, connection.responseMessage)
      Json.parseToJsonElement(connection.inputStream.reader().readText())
    }
    runOnMain {
      // mapCatching turns a parser's exception, such as a !! on an absent field, into a failure;
      // an error that is not already a TapError reaches onFail as code -1 with the exception's
      // text.
      answer.mapCatching(parse).fold(callback::onSuccess) {
        callback.onFail(it as? TapError ?: TapError(-1, it.toString()))
      }
    }
  }
}

/**
 * Null when the key is absent or holds JSON null; an answer that is not an object makes jsonObject
 * throw, which post reports as code -1.
 */
internal fun JsonElement.field(key: String) = jsonObject[key]?.jsonPrimitive?.contentOrNull

internal fun JsonElement.toVerifyState() = IdentityVerifyState(field("state")!!, field("token")!!)

internal object ConfigApi {
  fun fetchRealNameConfig(callback: TapTapCallback<RealNameConfig?>) =
    ComplianceHttp.post("config", emptyMap(), callback) { json ->
      TapComplianceSettings.realNameConfig = if (json is JsonNull) {
        null
      } else {
        // Flags count as on only for the exact text "true"; a region name that RegionType does not
        // know makes valueOf throw and fails the fetch.
        RealNameConfig(json.field("enable") == "true", RegionType.valueOf(json.field("region")!!), json.field("manual") == "true")
      }
      TapComplianceSettings.realNameConfig
    }

  /** Fills the bound user's age data. */
  fun fetchUserAntiConfig(callback: TapTapCallback<Any?>) =
    ComplianceHttp.post("anti", emptyMap(), callback) { json ->
      UserModel.currentUser?.apply {
        // A missing or non-numeric ageLimit throws and fails the call; with no bound user, apply
        // is skipped and the result is null.
        ageLimit = json.field("ageLimit")!!.toInt()
        isAdult = json.field("isAdult") == "true"
      }
    }
}

internal object IdentityVerifyApi {
  fun requestIdentityVerifyInfoRemotely(callback: TapTapCallback<IdentityVerifyState?>) =
    ComplianceHttp.post("verify", emptyMap(), callback) { it.toVerifyState() }

  /** Exchanges [tapToken], or the signed-in TapTap account's token, for an access token. */
  fun getTokenWithTapToken(tapToken: String?, callback: TapTapCallback<IdentityVerifyState?>) =
    ComplianceHttp.post("tap", mapOf("tapToken" to (tapToken ?: TapTapLogin.account?.accessToken)), callback) {
      it.toVerifyState()
    }

  fun verifyManually(userId: String, name: String, idNumber: String, callback: TapTapCallback<IdentityVerifyState?>) =
    ComplianceHttp.post("manual", mapOf("user" to userId, "name" to name, "idNumber" to idNumber), callback) {
      it.toVerifyState()
    }
}

internal object PaymentApi {
  fun checkPayment(amount: Int, callback: TapTapCallback<CheckPaymentResult>) =
    ComplianceHttp.post("pay/check", mapOf("amount" to "$amount"), callback) {
      // A missing button text fails the check, while title and description may be absent.
      CheckPaymentResult(it.field("allow") == "true", it.field("title"), it.field("description"), it.field("button")!!)
    }

  fun submitPayment(amount: Int, callback: TapTapCallback<JsonElement>) =
    ComplianceHttp.post("pay/submit", mapOf("amount" to "$amount"), callback) { it }
}

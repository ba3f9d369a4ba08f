/*
 * Runs the anti-addiction startup check for a game session and reports the outcome to registered
 * TapTapComplianceCallback listeners. startupWithTapTap fetches the real-name config and then gets
 * an access token from a cache, a local OAuth token, the server or an authorization dialog.
 * bindUser stores that token, loads the user's anti-addiction config and asks PlayLogModel whether
 * play is allowed. Results pass through notifyMessageInternal, which updates the shared flags
 * isRunning and canPlay, records tracking events and hands codes to dispatchComplianceMessage for
 * delivery on the main thread. While a user is bound, a lifecycle callback starts and stops
 * TimingModel as the app moves between foreground and background.
 */
package com.taptap.sdk.compliance.internal

import android.app.Activity

import com.taptap.sdk.base.utils.lifecycle.TapActivityLifecycleTracker
import com.taptap.sdk.common.services.OpenLogService
import com.taptap.sdk.compliance.HealthReminderCallback
import com.taptap.sdk.compliance.TapTapComplianceCallback
import com.taptap.sdk.compliance.api.ConfigApi
import com.taptap.sdk.compliance.api.IdentityVerifyApi
import com.taptap.sdk.compliance.api.PaymentApi
import com.taptap.sdk.compliance.bean.CheckPaymentResult
import com.taptap.sdk.compliance.bean.CheckPlayResult
import com.taptap.sdk.compliance.bean.IdentityVerifyState
import com.taptap.sdk.compliance.bean.RealNameConfig
import com.taptap.sdk.compliance.extensions.runOnMain
import com.taptap.sdk.compliance.model.PlayLogModel
import com.taptap.sdk.compliance.model.TapLoginModel
import com.taptap.sdk.compliance.model.TimingModel
import com.taptap.sdk.compliance.model.UserModel
import com.taptap.sdk.compliance.widget.ComplianceUIHelper
import com.taptap.sdk.compliance.widget.dialog.HealthReminderDialog
import com.taptap.sdk.compliance.widget.dialog.RealNameVerifyDialog
import com.taptap.sdk.compliance.widget.dialog.TapAuthorizationDialog
import com.taptap.sdk.initializer.api.model.RegionType
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.extensions.generateSessionId
import com.taptap.sdk.kit.internal.utils.KVUtil
import com.taptap.sdk.servicemanager.utils.ServiceManagerComponent

import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList

import kotlinx.serialization.json.JsonElement

/**
 * A process-wide singleton, so every field below is shared by all callers and all checks.
 */
internal object TapComplianceInternal {
  /**
   * A copy-on-write list lets dispatchComplianceMessage iterate a snapshot, so a listener may
   * unregister itself during a callback without breaking the loop.
   */
  private val complianceCallbacks = CopyOnWriteArrayList<TapTapComplianceCallback>()

  /**
   * Synchronized so the contains-then-add pair is atomic, and two threads registering the same
   * callback cannot both add it.
   */
  @Synchronized
  fun registerComplianceCallback(callback: TapTapComplianceCallback) {
    if (callback !in complianceCallbacks) {
      complianceCallbacks.add(callback)
    }
  }

  /**
   * Not synchronized; removing an object that is not present leaves the list unchanged.
   */
  fun unregisterComplianceCallback(callback: TapTapComplianceCallback) {
    complianceCallbacks.remove(callback)
  }

  /**
   * Selects the verify method reported to ComplianceTracker: true gives "manual_verify", false
   * gives "fast_verify". goTapFastAuth resets it to false.
   */
  private var isManuallyVerify: Boolean = false

  private var isFirstUseTapRealName = false

  /**
   * Created lazily as one instance, so the unregister calls in unbindUser and
   * unbindUserWithoutNotification remove the same object that bindUser registered.
   */
  private val appLifecycleCallback by lazy {
    AppLifecycleCallback(
      onAppForegrounded = {
        logInfo("app tapLogin changed to foreground")
        enterGame()
      },
      onAppBackgrounded = {
        logInfo("app tapLogin changed to background")
        leaveGame()
      },
      getForegroundActivity = {
        if (isRunning) {
          // The game activity is exposed as the foreground activity only while a startup check is
          // running.
          gameActivity?.get()
        } else {
          null
        }
      }
    )
  }
  /**
   * Held weakly so the singleton does not keep a finished activity alive; the dialog code reads it
   * with get() and does nothing once it has been cleared.
   */
  private var gameActivity: WeakReference<Activity?>? = null

  /**
   * Volatile so a value cleared inside an asynchronous callback is seen by the next
   * startupWithTapTap call on another thread.
   */
  @Volatile
  private var isRunning = false

  /**
   * Set by handleLoginSuccess for minors; noticeGamePlayable sends the deferred 500 only while it
   * is true and then clears it, so the release happens once.
   */
  private var noticeGameCanPlay = false

  var showSwitchAccount: Boolean = false

  var withUserAgeInfo = true

  /**
   * Gates timing in enterGame and leaveGame. Only a 500 message sets it to true; unbinding and the
   * 1000, 1001, 1100 and 1200 messages set it to false.
   */
  private var canPlay = false

  var clientId: String = ""

  var userId: String = ""

  var regionType: RegionType = RegionType.CN

  /**
   * The type of the reminder dialog last shown, used to skip re-showing an identical dialog that
   * is still visible. -1 matches no type until the first dialog is shown.
   */
  private var currentRemindType = -1

  /**
   * A new id for each startup, tying its start event to the success, fail or cancel event that
   * notifyMessageInternal later records.
   */
  private var currentSessionId = ""

  private val openLogService: OpenLogService by ServiceManagerComponent.inject<OpenLogService>()

  /**
   * Called when the app comes to the foreground and after a successful check. The isTiming test
   * stops a second bind when both events happen.
   */
  private fun enterGame() {
    logInfo("enterGame: current user=${UserModel.currentUser}, is timing=${TimingModel.isTiming}, can play=$canPlay")
    if (UserModel.currentUser != null && !TimingModel.isTiming && canPlay) {
      TimingModel.bind()
    }
  }

  /**
   * Unlike enterGame, this does not test isTiming, so it calls unbind even when timing is not
   * running.
   */
  private fun leaveGame() {
    logInfo("leaveGame: current user=${UserModel.currentUser}, is timing=${TimingModel.isTiming}, can play=$canPlay")
    if (UserModel.currentUser != null && canPlay) {
      TimingModel.unbind()
    }
  }

  /**
   * Entry point of a check. It returns at once without any callback if a check is already running.
   */
  fun startupWithTapTap(
    activity: Activity,
    userIdentity: String,
  ) {
    // Only one startup check runs at a time. isRunning is cleared by the messages that end a
    // check: 500, 1001, 1030, 1050, 1095, 1100, 1200 and 9002.
    if (isRunning) {
      logInfo("try startup failed, cause another check is running")
      return
    }
    isRunning = true
    // Generated before any network call so that every tracking event of this run shares the id.
    currentSessionId = generateSessionId()
    ComplianceTracker.trackStart("startup", currentSessionId)
    gameActivity = WeakReference(activity)
    // 开启防沉迷检测
    logInfo("startup check anti-addiction")
    userId = userIdentity
    ComplianceUIHelper.showLoading(activity)
    // A null or disabled config, or a user already adult, ends the check with 500. Otherwise
    // checkUserIdentification runs. A config failure ends the check with 1200.
    ConfigApi.fetchRealNameConfig(
      object : TapTapCallback<RealNameConfig?> {
        override fun onSuccess(result: RealNameConfig?) {
          logInfo("fetch real name config success=$result")
          ComplianceUIHelper.dismissLoading()
          // Release happens here without binding a user, so currentUser stays null and
          // handleLoginSuccess dispatches 500 at once.
          if (result == null || !result.enable) {
            logInfo("user config, dont have real name result or real name close")
            notifyMessageInternal(
              500,
              mapOf("msg" to "is not ${regionType} user, not enable real name, use current user age limit")
            )
            return
          }
          if (isAdult()) {
            logInfo("user is adult, no need check again")
            notifyMessageInternal(
              500,
              mapOf("msg" to "is adult user")
            )
            return
          }
          // Whether or not the config's region equals regionType, a user who is not adult goes on
          // to checkUserIdentification.
          when (result.regionType) {
            regionType -> {
              if (isAdult()) {
                // if is adult with current supplier info, no need to check again
                logInfo("user is ${regionType}, already check adult")
                notifyMessageInternal(500)
              } else {
                checkUserIdentification(activity)
              }
            }

            else -> {
              // excluded, need check current age info
              logInfo(
                "user is not excluded region, need check current age"
              )
              checkUserIdentification(activity)
            }
          }
        }

        // Loading is not dismissed here, because notifyMessageInternal dismisses it on the main
        // thread after it handles any code.
        override fun onFail(error: TapError) {
          logInfo("fetch real name config fail=$error")
          notifyMessageInternal(1200, mapOf("msg" to "fetch real name config fail, use default result, please to retry with manual"))
        }
      },
    )
  }

  /**
   * If no user is bound the method returns without calling the callback, so a caller waiting on it
   * gets no result.
   */
  fun checkPayment(
    activity: Activity,
    amount: Int,
    callback: TapTapCallback<CheckPaymentResult>? = null,
  ) {
    if (UserModel.currentUser == null) {
      return
    }

    PaymentApi.checkPayment(
      amount,
      object : TapTapCallback<CheckPaymentResult> {
        override fun onSuccess(result: CheckPaymentResult) {
          // The callback receives the result in both branches. A refused payment also shows an
          // alert, and missing text falls back to "No Title" and "No Description".
          if (result.isAllow) {
            callback?.onSuccess(result)
          } else {
            callback?.onSuccess(result)
            activity.showAlertDialog {
              title = result.title ?: "No Title"
              message = result.description ?: "No Description"
              positiveButton {
                text = result.button
              }
            }
          }
        }

        override fun onFail(error: TapError) {
          callback?.onFail(error)
        }
      },
    )
  }

  /**
   * Like checkPayment, it silently does nothing when no user is bound, and it passes the server
   * result or error through unchanged.
   */
  fun submitPayment(
    amount: Int,
    callback: TapTapCallback<JsonElement>? = null,
  ) {
    if (UserModel.currentUser == null) {
      return
    }
    PaymentApi.submitPayment(
      amount,
      object : TapTapCallback<JsonElement> {
        override fun onSuccess(result: JsonElement) {
          callback?.onSuccess(result)
        }

        override fun onFail(error: TapError) {
          callback?.onFail(error)
        }
      },
    )
  }

  /**
   * Tries token sources from cheapest to most expensive: a cached v2 token is treated as already
   * passed and goes straight to bindUser; a local OAuth token is exchanged remotely; otherwise the
   * server is asked.
   */
  private fun checkUserIdentification(activity: Activity) {
    val cachedToken = TapComplianceSettings.cachedAccessTokenV2
    if (cachedToken.isNotEmpty()) {
      logInfo("continue with cached access token v2")
      handleVerifyResult(activity, IdentityVerifyState("pass", cachedToken))
    } else {
      if (TapLoginModel.checkAccessTokenLocally(null)) {
        logInfo("has local oauth access token")
        verifyWithTapToken(activity)
      } else {
        logInfo("no local access token, fetch from server")
        verifyFromServer(activity)
      }
    }
  }

  /**
   * A null result and a network failure are handled alike: both fall back to the authorization
   * dialog through handleVerifyError.
   */
  private fun verifyFromServer(activity: Activity) {
    IdentityVerifyApi.requestIdentityVerifyInfoRemotely(
      object : TapTapCallback<IdentityVerifyState?> {
        override fun onSuccess(result: IdentityVerifyState?) {
          if (result == null) {
            handleVerifyError(activity)
          } else {
            handleVerifyResult(activity, result)
          }
        }

        override fun onFail(error: TapError) {
          handleVerifyError(activity)
        }
      },
    )
  }

  /**
   * Same handling as verifyFromServer, but the remote call is given the local OAuth token path
   * instead.
   */
  private fun verifyWithTapToken(activity: Activity) {
    IdentityVerifyApi.getTokenWithTapToken(
      null,
      object : TapTapCallback<IdentityVerifyState?> {
        override fun onSuccess(result: IdentityVerifyState?) {
          if (result == null) {
            handleVerifyError(activity)
          } else {
            handleVerifyResult(activity, result)
          }
        }

        override fun onFail(error: TapError) {
          handleVerifyError(activity)
        }
      },
    )
  }

  /**
   * Any state other than "pass" or "waiting", including an unexpected string, opens the
   * authorization dialog.
   */
  private fun handleVerifyResult(
    activity: Activity,
    verifyState: IdentityVerifyState,
  ) {
    logInfo("handle verify result: result=$verifyState")
    when (verifyState.verifyState) {
      "pass" -> {
        bindUser(verifyState.accessToken)
      }

      "waiting" -> {
        // A pending verification shows reminder type 1002, whose button closes the game task. No
        // message is sent, so isRunning stays true.
        showReminderDialog(1002) {
          gameActivity?.get()?.finishAndRemoveTask()
        }
      }

      else -> {
        goTapFastAuth(activity)
      }
    }
  }

  /**
   * Always posts to the main thread, so listeners run on the UI thread whatever thread reported
   * the result. Codes with no branch here, such as 1002, reach no listener.
   */
  private fun dispatchComplianceMessage(
    code: Int,
    extra: Map<String, Any>? = null,
  ) = runOnMain {
    logInfo("dispatch compliance message code=$code extra=$extra")
    // Each branch sends a fixed text except 1200; for example bindUser's
    // notifyMessageInternal(1200) has no extra, so listeners get "unknown error".
    when (code) {
      500 -> {
        complianceCallbacks.forEach { callback ->
          callback.onComplianceResult(500, "check success")
        }
      }
      5003 -> {
        complianceCallbacks.forEach { callback ->
          callback.onComplianceResult(5003, "has remain time")
        }
      }
      1000 -> {
        complianceCallbacks.forEach { callback ->
          callback.onComplianceResult(1000, "user need re-authorize")
        }
      }

      1001 -> {
        complianceCallbacks.forEach { callback ->
          callback.onComplianceResult(1001, "user switch account")
        }
      }

      1100 -> {
        complianceCallbacks.forEach { callback ->
          callback.onComplianceResult(1100, "user cancel the verify")
        }
      }

      1200 -> {
        complianceCallbacks.forEach { callback ->
          callback.onComplianceResult(
            1200,
            extra?.get("msg") as? String ?: "unknown error",
          )
        }
      }

      1030 -> {
        complianceCallbacks.forEach { callback ->
          callback.onComplianceResult(
            1030,
            "no remain time and user is logout-minor",
          )
        }
      }

      1050 -> {
        complianceCallbacks.forEach { callback ->
          callback.onComplianceResult(
            1050,
            "no remain time and user is child",
          )
        }
      }

      1095 -> {
        complianceCallbacks.forEach { callback ->
          callback.onComplianceResult(
            1095,
            "no remain time and user is guest",
          )
        }
      }

      9002 -> {
        complianceCallbacks.forEach { callback ->
          callback.onComplianceResult(
            9002,
            "user cancel double check realname",
          )
        }
      }
    }
  }

  /**
   * Every verify failure leads to the authorization dialog, so the user can retry there.
   */
  private fun handleVerifyError(activity: Activity) {
    logInfo("handle verify error")
    goTapFastAuth(activity)
  }

  /**
   * The dialog's callback loops: an empty token goes through handleVerifyError back into this
   * method and shows the dialog again, and a token is handled as a passed verification.
   */
  private fun goTapFastAuth(activity: Activity) {
    logInfo("go tap fast auth")
    isManuallyVerify = false
    // Treated as logged in only when a TapTap login exists but no local access token is present.
    val isTapLoggedIn = TapLoginModel.isTapLoggedIn && !TapLoginModel.checkAccessTokenLocally(null)
    val isManualCertification = TapComplianceSettings.realNameConfig?.manualAuthEnable == true
    val dialog = TapAuthorizationDialog.newInstance(
      isTapLoggedIn,
      isManualCertification
    ) { accessToken ->
      if (accessToken.isNullOrEmpty()) {
        handleVerifyError(activity)
      } else {
        handleVerifyResult(activity, IdentityVerifyState("pass", accessToken))
      }
    }
    // Shown on the activity's platform fragment manager under a fixed tag.
    if (!dialog.isAdded) {
      dialog.show(activity.fragmentManager, "TapAuthorizationDialog")
    }
  }

  /**
   * Looks up the existing reminder by tag and replaces it unless it already shows the same
   * remindType. It does nothing if the game activity is gone.
   */
  private fun showReminderDialog(
    remindType: Int,
    title: String = "",
    desc: String = "",
    negativeText: String = "",
    positiveText: String = "",
    reminderHealthCallback: HealthReminderCallback? = null,
  ) {
    val activity = gameActivity?.get() ?: return
    val existedDialog =
      activity.fragmentManager.findFragmentByTag("HealthReminderDialog")
        as? HealthReminderDialog
    // Example: two 1030 results in a row give remindType 1003 both times; the second call returns
    // here while the first dialog is visible.
    if (currentRemindType == remindType && existedDialog != null && existedDialog.isVisible) return

    currentRemindType = remindType
    // Dismissed with state loss allowed so that replacing the dialog cannot throw when the
    // activity has already saved its state.
    existedDialog?.dismissAllowingStateLoss()

    val dialog =
      HealthReminderDialog.newInstance(
        remindType,
        title,
        desc,
        positiveText,
        negativeText,
        reminderHealthCallback,
      )
    if (!dialog.isAdded) {
      dialog.show(activity.fragmentManager, "HealthReminderDialog")
    }
  }

  /**
   * An empty token ends the check as a user cancel (1100); any other token binds the user.
   */
  private fun showRealNameDialog(activity: Activity) {
    val dialog = RealNameVerifyDialog.newInstance(userId) { accessToken ->
      if (accessToken.isNullOrEmpty()) {
        notifyMessageInternal(1100)
      } else {
        bindUser(accessToken)
      }
    }
    if (!dialog.isAdded) {
      dialog.show(activity.fragmentManager, "RealNameVerifyDialog")
    }
  }

  private fun showUnderReviewDialog(activity: Activity) {
    val dialog = HealthReminderDialog.newInstance(1002) {
      gameActivity?.get()?.finishAndRemoveTask()
    }
    if (!dialog.isAdded) {
      dialog.show(activity.fragmentManager, "UnderReviewDialog")
    }
  }

  /**
   * Public entry used by the startup chain and by the dialogs; the optional callback receives
   * either the play-check result or the first error.
   */
  fun bindUser(
    accessToken: String,
    bindCallback: TapTapCallback<Any?>? = null,
  ) {
    // 重登录唯一id变化不会触发登出，直接绑定用户
    unbindUserWithoutNotification()
    // The token is stored in UserModel and cached as the v2 token before the config call, so a
    // later startup takes the cached-token path even if this call fails.
    val verifyState = IdentityVerifyState("pass", accessToken)
    UserModel.updateIdentifyState(verifyState)
    TapComplianceSettings.cacheAccessTokenV2(accessToken)
    fetchUserAntiConfig(
      verifyState,
      object : TapTapCallback<IdentityVerifyState> {
        override fun onSuccess(result: IdentityVerifyState) {
          // Registered only after the user config loads, so foreground and background events drive
          // timing only for a bound user.
          TapActivityLifecycleTracker.registerActivityLifecycleCallbacks(appLifecycleCallback)
          checkPlayable(bindCallback)
        }

        override fun onFail(error: TapError) {
          bindCallback?.onFail(error)
          notifyMessageInternal(1200)
        }
      },
    )
  }

  /**
   * The play-check result goes to handleUnlimitedAge before the bind callback, so compliance
   * messages are sent before the caller is told.
   */
  private fun checkPlayable(bindCallback: TapTapCallback<Any?>?) {
    PlayLogModel.checkUserState(
      object : TapTapCallback<CheckPlayResult> {
        override fun onSuccess(result: CheckPlayResult) {
          handleUnlimitedAge(result)
          bindCallback?.onSuccess(result)
        }

        override fun onFail(error: TapError) {
          bindCallback?.onFail(error)
          // As when the user config fails: ends the check with 1200, so it may start again.
          notifyMessageInternal(1200)
        }
      },
    )
  }

  /**
   * The server's config result is discarded; on success the caller gets back the verify state it
   * passed in.
   */
  private fun fetchUserAntiConfig(
    verifyState: IdentityVerifyState,
    callback: TapTapCallback<IdentityVerifyState>,
  ) {
    ConfigApi.fetchUserAntiConfig(
      object : TapTapCallback<Any?> {
        override fun onSuccess(result: Any?) {
          callback.onSuccess(verifyState)
        }

        override fun onFail(error: TapError) {
          callback.onFail(error)
        }
      },
    )
  }

  /**
   * Listeners get 1000 before any state is cleared. The user's cached tokens are removed so the
   * next startup cannot reuse them.
   */
  fun unbindUser() {
    // 退出消息
    notifyMessageInternal(1000)
    val userId = UserModel.currentUser?.userId
    if (userId != null) {
      TapComplianceSettings.clearAllCachedToken(userId)
    }
    UserModel.unbindUser()
    TimingModel.unbind()
    canPlay = false
    TapActivityLifecycleTracker.unregisterActivityLifecycleCallbacks(appLifecycleCallback)
  }

  /**
   * Resets the same state as unbindUser but sends no message and keeps cached tokens; bindUser and
   * switchAccount use it.
   */
  private fun unbindUserWithoutNotification() {
    UserModel.unbindUser()
    TimingModel.unbind()
    canPlay = false
    TapActivityLifecycleTracker.unregisterActivityLifecycleCallbacks(appLifecycleCallback)
  }

  /**
   * Central state machine for check results. Each code updates flags, tracking and listeners, and
   * unknown codes fall through to the final loading dismissal.
   */
  fun notifyMessageInternal(
    type: Int,
    extra: Map<String, Any>? = null,
  ) {
    // Missing or non-string entries become empty strings, which later reach the reminder dialog as
    // title and description.
    val title = extra?.get("title") as? String ?: ""
    val description = extra?.get("description") as? String ?: ""
    val verifyMethod = if (isManuallyVerify) "manual_verify" else "fast_verify"
    when (type) {
      // Clears userId and the play-log session id before sendDurationExtra, so the duration
      // parameters become empty values. isRunning is left unchanged.
      1000 -> {
        canPlay = false
        userId = ""
        PlayLogModel.sessionId = ""
        sendDurationExtra()
        dispatchComplianceMessage(1000)
      }

      1001 -> {
        isRunning = false
        canPlay = false
        sendDurationExtra()
        dispatchComplianceMessage(1001)
      }

      1030, 1050, 1095 -> {
        isRunning = false
        handleRemindType(type, extra, title, description)
        ComplianceTracker.trackSuccess(
          "startup",
          currentSessionId,
          mapOf("identity_verify_type" to verifyMethod)
        )
      }

      500 -> {
        canPlay = true
        isRunning = false
        handleLoginSuccess()
        ComplianceTracker.trackSuccess(
          "startup",
          currentSessionId,
          mapOf("identity_verify_type" to verifyMethod)
        )
      }

      1100 -> {
        canPlay = false
        isRunning = false
        dispatchComplianceMessage(1100)
        ComplianceTracker.trackSuccess(
          "startup",
          currentSessionId,
          mapOf("identity_verify_type" to verifyMethod)
        )
      }

      1200 -> {
        canPlay = false
        isRunning = false
        dispatchComplianceMessage(1200, extra)
        ComplianceTracker.trackFail(
          "startup",
          currentSessionId,
          mapOf("identity_verify_type" to verifyMethod),
          type,
          "invalid client or network error",
        )
      }

      // 9001 goes through unbindUser, which sends 1000 in turn.
      9001 -> unbindUser()
      9002 -> {
        isRunning = false
        ComplianceTracker.trackCancel(
          "startup",
          currentSessionId,
          mapOf("identity_verify_type" to verifyMethod),
        )
        dispatchComplianceMessage(9002)
      }
    }
    // Runs for every code, known or not, so any path that ends in a message clears the loading
    // indicator.
    runOnMain {
      ComplianceUIHelper.dismissLoading()
    }
  }

  /**
   * Maps each result to a dialog: 1030 becomes type 1003 and 1050 type 1001; 1095 and anything
   * else become 1004.
   */
  private fun handleRemindType(
    type: Int,
    extra: Map<String, Any>?,
    title: String,
    description: String,
  ) {
    val remindType =
      when (type) {
        1030 -> 1003
        1050 -> 1001
        else -> 1004
      }
    // 1030 and 1050 are passed to listeners and get an "exit game" button. 1095 is not dispatched
    // here and gets an "enter game" button.
    val positiveText =
      if (type != 1095) {
        dispatchComplianceMessage(type, extra)
        "退出游戏"
      } else {
        "进入游戏"
      }
    // Only 1095 has a button action, which releases the game through noticeGamePlayable. The other
    // codes also set canPlay to false as a side effect of this expression.
    val positiveCallback =
      if (type == 1095) {
        HealthReminderCallback { noticeGamePlayable() }
      } else {
        canPlay = false
        null
      }
    showReminderDialog(
      remindType,
      title,
      description,
      positiveText = positiveText,
      reminderHealthCallback = positiveCallback,
    )
  }

  /**
   * Called from the 1095 reminder button. If handleLoginSuccess armed the flag, it sends 500,
   * updates the duration parameters and starts timing.
   */
  private fun noticeGamePlayable() {
    if (noticeGameCanPlay) {
      dispatchComplianceMessage(500)
      sendDurationExtra()
      enterGame()
      noticeGameCanPlay = false
    }
  }

  private fun handleLoginSuccess() {
    // Adults, and checks that bind no user (real name off), are released at once. Minors only
    // arm noticeGameCanPlay and wait for the 1095 reminder button.
    if (isAdult() || UserModel.currentUser == null) {
      dispatchComplianceMessage(500)
      sendDurationExtra()
      enterGame()
    } else {
      noticeGameCanPlay = true
    }
    // The tip is shown once for each user id; the flag is stored in KVUtil under that id.
    val userId = UserModel.currentUser?.userId ?: return
    val isTipsShown = KVUtil.getBoolean(userId)
    if (!isTipsShown) {
      runOnMain {
        gameActivity?.get()?.let { ComplianceUIHelper.showTip(it) }
      }
      KVUtil.putBoolean(userId, true)
    }
  }

  /**
   * Changes account without sending 1000 or clearing cached tokens; listeners get 1001 only.
   */
  fun switchAccount() {
    unbindUserWithoutNotification()
    notifyMessageInternal(1001)
  }

  val currentAccessToken get() = UserModel.currentUser?.accessToken ?: ""

  /**
   * Returns -1 when age info is turned off, when no user is bound, or when ageLimit is 100 or 110.
   * For example ageLimit 8 returns 8 and ageLimit 100 returns -1.
   */
  fun getUserAgeRange(): Int {
    if (!withUserAgeInfo) return -1
    val user = UserModel.currentUser
    return if (user?.ageLimit == 100 || user?.ageLimit == 110) {
      -1
    } else {
      user?.ageLimit ?: -1
    }
  }

  val currentAgeLimit get() = getUserAgeRange()

  /**
   * A missing user counts as not adult.
   */
  private fun isAdult(): Boolean {
    return UserModel.currentUser?.isAdult == true
  }

  /**
   * With no bound user this reports 0.
   */
  fun getRemainingTime(): Int = UserModel.currentUser?.remainTime ?: 0

  /**
   * Sends the current userId and PlayLogModel.sessionId, so after 1000 has cleared both, empty
   * strings are sent.
   */
  private fun sendDurationExtra() {
    openLogService.setExtraAppDurationParams(
      mapOf(
        "anti_addict_user_identifier" to userId,
        "anti_addict_session_id" to PlayLogModel.sessionId,
      ),
    )
  }

  /**
   * A missing or non-adult user goes through the time rules. An adult always gets 500.
   */
  private fun handleUnlimitedAge(result: CheckPlayResult) {
    val user = UserModel.currentUser
    // Example: remainTime 0 sends 1030 and shows reminder 1003 with an exit button. remainTime 30
    // sends 500, which arms noticeGameCanPlay for a minor, and then 1095.
    if (user == null || !user.isAdult) {
      // 非成年用户需要进行时长处理
      if (result.remainTime <= 0) {
        // 没有剩余时长，无论如何都需要提示游戏中断事件
        notifyMessageInternal(
          1030, TapComplianceSettings.generateAlertMessage(
            result.remainTime, result.title, result.description
          )
        )
      } else {
        // 还有时长，需要下发游戏可玩事件以及可用时长变化
        notifyMessageInternal(
          500
        )
        // The 1095 reminder's "enter game" button sends the deferred 500 to listeners through
        // noticeGamePlayable.
        notifyMessageInternal(
          1095, TapComplianceSettings.generateAlertMessage(
            result.remainTime, result.title, result.description
          ))
      }
    } else {
      notifyMessageInternal(500)
    }
  }
}

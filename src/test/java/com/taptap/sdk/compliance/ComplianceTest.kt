/*
 * Exercises the compliance SDK end to end under Robolectric against a ComplianceServer that each
 * test sets up with users, configs, TapTap accounts and failing paths. ComplianceTest records
 * every callback result as "code message" and drives dialogs by tag and button text. It waits by
 * idling the main looper, since answers arrive there from request threads. The subclasses cover
 * startup outcomes, the authorization and real-name dialogs, minute-by-minute play reporting,
 * payment limits, and account unbinding or switching.
 */
package com.taptap.sdk.compliance

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import com.taptap.sdk.common.services.OpenLogService
import com.taptap.sdk.compliance.bean.CheckPaymentResult
import com.taptap.sdk.compliance.internal.TapComplianceInternal
import com.taptap.sdk.compliance.internal.TapError
import com.taptap.sdk.compliance.model.TimingModel
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.login.TapTapAccount
import com.taptap.sdk.login.TapTapLogin
import com.taptap.sdk.server.ComplianceServer
import com.taptap.sdk.server.ComplianceServer.User
import com.taptap.sdk.servicemanager.utils.ServiceManagerComponent

import java.time.Duration

import kotlinx.serialization.json.JsonElement

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

const val PASSED = "500 check success"
const val NO_TIME = "1030 no remain time and user is logout-minor"

/**
 * Tries up to 500 times, running due main-looper tasks each time and sleeping 10 ms in between, so
 * a condition gets roughly five seconds plus task time before the test fails.
 */
fun waitFor(condition: () -> Boolean) {
  repeat(500) {
    shadowOf(Looper.getMainLooper()).idle()
    if (condition()) return
    Thread.sleep(10)
  }
  fail("timed out")
}

@RunWith(RobolectricTestRunner::class)
abstract class ComplianceTest {
  /**
   * JUnit makes a new instance for each test, so each test gets its own server.
   */
  val server = ComplianceServer().start()
  val messages = mutableListOf<String>()
  val callback = TapTapComplianceCallback { code, message -> messages += "$code $message" }
  /**
   * Its events and durationParams let tests check what was logged.
   */
  val openLog = ServiceManagerComponent.services[OpenLogService::class.java] as OpenLogService
  lateinit var game: ActivityController<Activity>
  val activity: Activity get() = game.get()

  @Before
  fun setUp() {
    game = Robolectric.buildActivity(Activity::class.java).setup()
    // Every test starts with a config for the client that allows manual verification;
    // showSwitchAccount makes dialogs offer the switch button.
    server.configs["client"] = ComplianceServer.Config(true, manual = true)
    TapTapCompliance.init(activity, "client", server.url, showSwitchAccount = true)
    TapComplianceInternal.switchAccount() // ends what an earlier test left running
    // Tests that need a signed-in TapTap account set one themselves.
    TapTapLogin.account = null
    TapTapCompliance.registerComplianceCallback(callback)
  }

  @After
  fun tearDown() = server.stop()

  fun start(identity: String, expected: String) {
    TapTapCompliance.startupWithTapTap(activity, identity)
    waitFor { expected in messages }
  }

  /**
   * Waits only until a dialog with the given tag is attached, not for any message.
   */
  fun startUntil(identity: String, tag: String) {
    TapTapCompliance.startupWithTapTap(activity, identity)
    waitFor { activity.fragmentManager.findFragmentByTag(tag) != null }
  }

  /**
   * Casting every child to TextView works for column layouts, whose buttons and edit fields are
   * TextView subclasses.
   */
  fun views(tag: String): List<TextView> {
    shadowOf(Looper.getMainLooper()).idle()
    val root = activity.fragmentManager.findFragmentByTag(tag).view as ViewGroup
    return (0 until root.childCount).map { root.getChildAt(it) as TextView }
  }

  fun click(tag: String, label: String) {
    // Matches by visible text; idling afterwards runs whatever the click posted.
    views(tag).first { it.text == label }.performClick()
    shadowOf(Looper.getMainLooper()).idle()
  }

  /**
   * Turns a callback API into a Result by waiting until either method has fired.
   */
  fun <T> call(request: (TapTapCallback<T>) -> Unit): Result<T> {
    var answer: Result<T>? = null
    request(object : TapTapCallback<T> {
      override fun onSuccess(result: T) {
        answer = Result.success(result)
      }

      override fun onFail(error: TapError) {
        answer = Result.failure(error)
      }
    })
    waitFor { answer != null }
    return answer!!
  }
}

class StartupTest : ComplianceTest() {
  @Test
  fun adultPassesOnceWithTipThenByCachedToken() {
    server.users["adult"] = User(30)
    TapTapCompliance.startupWithTapTap(activity, "adult") // refused: one check runs
    start("adult", PASSED)
    assertEquals("已完成实名认证，请合理安排游戏时间", ShadowToast.getTextOfLatestToast())
    // Start and success of the same startup share one session_id.
    val events = openLog.events.takeLast(2)
    assertEquals(listOf("compliance_startup_start", "compliance_startup_success"), events.map { it.first })
    assertEquals(events[0].second["session_id"], events[1].second["session_id"])
    assertEquals("adult", openLog.durationParams["anti_addict_user_identifier"])

    TapComplianceInternal.switchAccount()
    messages.clear()
    server.users["adult"]!!.state = "none" // the server would not pass it now
    start("adult", PASSED)
    // The count stays at one toast, because the pass through the cached token shows no second tip.
    assertEquals(1, ShadowToast.shownToastCount())
  }

  @Test
  fun missingOrDisabledConfigPassesWithoutIdentityCheck() {
    // With no config for the client, as with a disabled one, startup passes without the
    // authorization dialog.
    server.configs.clear()
    start("stranger", PASSED)
    messages.clear()
    server.configs["client"] = ComplianceServer.Config(false)
    start("stranger", PASSED)
    assertNull(activity.fragmentManager.findFragmentByTag("TapAuthorizationDialog"))
  }

  @Test
  fun failedConfigFetchGives1200AndClosesLoading() {
    server.stop()
    start("adult", "1200 fetch real name config fail, use default result, please to retry with manual")
    // The loading dialog opened for the fetch must be closed again.
    assertFalse(ShadowDialog.getLatestDialog().isShowing)
  }

  @Test
  fun failedPlayCheckGives1200AndMayStartAgain() {
    server.users["teen"] = User(12)
    // Requests to play fail, so the first check ends in code 1200; clearing the failure lets a
    // second startup reach the reminder.
    server.failing += "play"
    start("teen", "1200 unknown error")
    server.failing.clear()
    startUntil("teen", "HealthReminderDialog")
  }

  @Test
  fun waitingUserGetsReminderThatEndsTheTask() {
    server.users["waiting"] = User(20, "waiting")
    startUntil("waiting", "HealthReminderDialog")
    click("HealthReminderDialog", "确定")
    // Pressing the reminder's button for a user whose verification is pending finishes the
    // activity.
    assertTrue(activity.isFinishing)
  }

  @Test
  fun minorWithTimeIsReleasedByTheReminderButton() {
    server.users["teen"] = User(12)
    startUntil("teen", "HealthReminderDialog")
    // A minor with time left gets no result until the reminder's button releases them.
    assertEquals(emptyList<String>(), messages)
    click("HealthReminderDialog", "进入游戏")
    assertEquals(listOf(PASSED), messages)
  }

  @Test
  fun minorWithoutTimeGets1030AndMayStartAgain() {
    server.users["kid"] = User(10, remain = 0)
    // With no time left, every startup gives 1030 again, and the reminder's exit button ends the
    // task.
    start("kid", NO_TIME)
    messages.clear()
    start("kid", NO_TIME)
    click("HealthReminderDialog", "退出游戏")
    assertTrue(activity.isFinishing)
  }

  @Test
  fun signedInTapTapAccountIsExchanged() {
    TapTapLogin.account = TapTapAccount("tap-token")
    // The server knows this TapTap token, so exchanging it passes startup without any dialog.
    server.tapAccounts["tap-token"] = 25
    start("newcomer", PASSED)
  }
}

class DialogTest : ComplianceTest() {
  @Test
  fun authorizationCancelsOrAuthorizesWithTapTap() {
    startUntil("newcomer", "TapAuthorizationDialog")
    click("TapAuthorizationDialog", "取消")
    // Cancelling gives 9002 and logs a cancel event for the startup action.
    assertEquals(listOf("9002 user cancel double check realname"), messages)
    assertEquals("compliance_startup_cancel", openLog.events.last().first)

    startUntil("newcomer", "TapAuthorizationDialog")
    TapTapLogin.account = TapTapAccount("tap-token") // as the player's sign-in sets it
    server.tapAccounts["tap-token"] = 25
    // The button sends no token of its own, so the account set just before is the one exchanged.
    click("TapAuthorizationDialog", "使用 TapTap 授权")
    waitFor { PASSED in messages }
  }

  @Test
  fun realNameFormNeedsBothFieldsThenBinds() {
    startUntil("newcomer", "TapAuthorizationDialog")
    click("TapAuthorizationDialog", "手动实名认证")
    // Submitting empty fields only shows a toast and keeps the form open.
    click("RealNameVerifyDialog", "提交")
    assertEquals("请填写姓名和身份证号", ShadowToast.getTextOfLatestToast())
    val fields = views("RealNameVerifyDialog").filterIsInstance<EditText>()
    fields[0].setText("张三")
    fields[1].setText("110101199001011234")
    click("RealNameVerifyDialog", "提交")
    waitFor { PASSED in messages }
    assertEquals(18, TapTapCompliance.getUserAgeRange())
  }
}

class TimingTest : ComplianceTest() {
  /**
   * Advances the main looper's clock, running the delayed play reports that fall due in that span.
   */
  private fun playFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

  @Test
  fun minorPlaysUntilTimeRunsOut() {
    server.users["teen"] = User(12, remain = 150)
    startUntil("teen", "HealthReminderDialog")
    click("HealthReminderDialog", "进入游戏")
    // Starting from 150 seconds, each 60-second report leaves 90, then 30.
    for (left in listOf(90, 30)) {
      playFor(60)
      waitFor { TapTapCompliance.getRemainingTime() == left }
    }
    // The third report would leave -30, so timing stops and code 1030 arrives.
    playFor(60)
    waitFor { NO_TIME in messages }
    assertFalse(TimingModel.isTiming)
  }

  @Test
  fun backgroundStopsReports() {
    server.users["teen"] = User(12, remain = 150)
    startUntil("teen", "HealthReminderDialog")
    click("HealthReminderDialog", "进入游戏")
    // Stopping the only activity backgrounds the app, so no reports reach the server for 180
    // seconds and its remaining time stays 150; starting the activity again resumes timing.
    game.pause().stop()
    playFor(180)
    assertEquals(150, server.users["teen"]!!.remain)
    game.start()
    assertTrue(TimingModel.isTiming)
  }
}

class PaymentTest : ComplianceTest() {
  private fun check(amount: Int) =
    call<CheckPaymentResult> { TapTapCompliance.checkPayment(activity, amount, it) }

  private fun alertTexts() = ShadowAlertDialog.getLatestAlertDialog().let {
    listOf(shadowOf(it).title, shadowOf(it).message, it.getButton(AlertDialog.BUTTON_POSITIVE).text).map(Any::toString)
  }

  @Test
  fun minorPaysWithinLimitsThenIsRefused() {
    server.users["teen"] = User(14)
    startUntil("teen", "HealthReminderDialog")
    // 5000 is allowed at first, but after four submitted payments of 5000 even 100 is refused.
    assertTrue(check(5000).getOrThrow().isAllow)
    repeat(4) { call<JsonElement> { TapTapCompliance.submitPayment(5000, it) } }
    assertFalse(check(100).getOrThrow().isAllow)
    // The refusal is shown as an alert whose title, message and button text the test checks.
    assertEquals(listOf("充值限制", "根据国家规定，本次充值超出您的限额", "我知道了"), alertTexts())
  }

  @Test
  fun refusalWithoutTextsShowsFallbacksAndFailureReachesOnFail() {
    // With no refusal texts from the server, the alert falls back to "No Title" and "No
    // Description".
    server.refusalTitle = null
    server.refusalDescription = null
    server.users["child"] = User(6)
    startUntil("child", "HealthReminderDialog")
    assertFalse(check(100).getOrThrow().isAllow)
    assertEquals(listOf("No Title", "No Description", "我知道了"), alertTexts())
    // A stopped server makes the check fail through onFail rather than throwing.
    server.stop()
    assertTrue(check(100).isFailure)
  }
}

class AccountTest : ComplianceTest() {
  @Test
  fun unbindResetsWhatTheGameReads() {
    TapTapCompliance.registerComplianceCallback(callback) // a second time: still delivered once
    TapTapCompliance.registerComplianceCallback(object : TapTapComplianceCallback { // leaves when notified
      override fun onComplianceResult(code: Int, message: String) = TapTapCompliance.unregisterComplianceCallback(this)
    })
    server.users["teen"] = User(17)
    startUntil("teen", "HealthReminderDialog")
    // The game can read the age range, the remaining seconds and a token as soon as the reminder
    // shows.
    assertEquals(16, TapTapCompliance.getUserAgeRange())
    assertEquals(3600, TapTapCompliance.getRemainingTime())
    assertTrue(TapTapCompliance.currentAccessToken.isNotEmpty())

    TapTapCompliance.unbindUser()
    // A single 1000 entry shows that the callback registered twice was called only once.
    assertEquals(listOf("1000 user need re-authorize"), messages)
    // Unbinding resets the readable state to an age range of -1, 0 remaining, and an empty token
    // and logged identifier.
    assertEquals(listOf(-1, 0), listOf(TapTapCompliance.getUserAgeRange(), TapTapCompliance.getRemainingTime()))
    assertEquals("", TapTapCompliance.currentAccessToken)
    assertEquals("", openLog.durationParams["anti_addict_user_identifier"])

    TapTapCompliance.unregisterComplianceCallback(callback)
    server.users["teen"]!!.state = "none" // so a cached token alone would pass
    startUntil("teen", "TapAuthorizationDialog")
    click("TapAuthorizationDialog", "取消")
    // The cancel's 9002 is not recorded because the callback was unregistered.
    assertEquals(1, messages.size)
  }

  @Test
  fun switchAccountEndsTheCheckForANewOne() {
    startUntil("newcomer", "TapAuthorizationDialog")
    // Switching reports 1001 and ends the running check, so a different identity can start at
    // once.
    click("TapAuthorizationDialog", "切换账号")
    assertEquals(listOf("1001 user switch account"), messages)
    server.users["adult"] = User(30)
    start("adult", PASSED)
  }
}

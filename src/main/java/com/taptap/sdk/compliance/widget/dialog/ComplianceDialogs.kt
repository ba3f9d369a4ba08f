/*
 * Defines the three fragments of the startup flow. HealthReminderDialog shows a reminder whose
 * texts fall back on defaults chosen by reminder type. TapAuthorizationDialog offers TapTap
 * authorization, manual verification, cancel and account switching, and RealNameVerifyDialog
 * collects a name and an ID number. The last two report a verified access token, or null, through
 * a (String?) -> Unit callback, which the authorization dialog passes on to the manual form.
 */
package com.taptap.sdk.compliance.widget.dialog

import android.app.DialogFragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText

import com.taptap.sdk.compliance.HealthReminderCallback
import com.taptap.sdk.compliance.api.IdentityVerifyApi
import com.taptap.sdk.compliance.bean.IdentityVerifyState
import com.taptap.sdk.compliance.internal.TapComplianceInternal
import com.taptap.sdk.compliance.internal.TapError
import com.taptap.sdk.compliance.widget.ComplianceUIHelper
import com.taptap.sdk.compliance.widget.button
import com.taptap.sdk.compliance.widget.column
import com.taptap.sdk.compliance.widget.switchAccountButton
import com.taptap.sdk.compliance.widget.text
import com.taptap.sdk.kit.internal.callback.TapTapCallback

/** Hands the access token of a verify result to [callback], or null on failure. */
private fun tokenCallback(callback: (String?) -> Unit) = object : TapTapCallback<IdentityVerifyState?> {
  // Only the token is passed on; any failure, whatever its code, becomes null.
  override fun onSuccess(result: IdentityVerifyState?) = callback(result?.accessToken)

  override fun onFail(error: TapError) = callback(null)
}

internal class HealthReminderDialog : DialogFragment() {
  private var remindType = 0
  private var title = ""
  private var desc = ""
  private var positiveText = ""
  private var negativeText = ""
  private var callback: HealthReminderCallback? = null

  companion object {
    fun newInstance(
      remindType: Int,
      title: String = "",
      desc: String = "",
      positiveText: String = "",
      negativeText: String = "",
      callback: HealthReminderCallback? = null,
    ) = HealthReminderDialog().also {
      it.remindType = remindType
      it.title = title
      it.desc = desc
      it.positiveText = positiveText
      it.negativeText = negativeText
      it.callback = callback
    }
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, state: Bundle?): View {
    // Types 1002 and 1004 each have their own default description, and every other type shares a
    // third; 1002 also has its own default title.
    val defaultDesc = when (remindType) {
      1002 -> "您的实名信息正在审核中，请耐心等待"
      1004 -> "您今日还有剩余游戏时长，请合理安排游戏时间"
      else -> "您今日的游戏时长已用完，请注意休息"
    }
    return column(
      text(title.ifEmpty { if (remindType == 1002) "实名认证审核中" else "健康游戏提示" }),
      text(desc.ifEmpty { defaultDesc }),
      button(positiveText.ifEmpty { if (callback == null) "退出游戏" else "确定" }) {
        dismiss()
        // onClick returns Unit and never null, so the elvis branch runs only when no callback was
        // given; the button then reads "退出游戏" and ends the task.
        callback?.onClick() ?: activity.finishAndRemoveTask()
      },
      switchAccountButton(negativeText),
    )
  }
}

internal class TapAuthorizationDialog : DialogFragment() {
  private var isTapLoggedIn = false
  private var isManualCertification = false
  private var callback: (String?) -> Unit = {}

  companion object {
    fun newInstance(isTapLoggedIn: Boolean, isManualCertification: Boolean, callback: (String?) -> Unit) =
      TapAuthorizationDialog().also {
        it.isTapLoggedIn = isTapLoggedIn
        it.isManualCertification = isManualCertification
        it.callback = callback
      }
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, state: Bundle?): View = column(
    text("根据国家相关规定，游戏需要完成实名认证"),
    text(if (isTapLoggedIn) "TapTap 授权已失效，请重新授权" else "授权 TapTap 账号的实名信息即可完成认证"),
    button("使用 TapTap 授权") {
      dismiss()
      // A null token makes the request use the TapTap account signed in at click time.
      IdentityVerifyApi.getTokenWithTapToken(null, tokenCallback(callback))
    },
    if (isManualCertification) {
      button("手动实名认证") {
        dismiss()
        // The form gets the same callback, so a manual result reaches whoever opened this dialog.
        RealNameVerifyDialog.newInstance(TapComplianceInternal.userId, callback)
          .show(fragmentManager, "RealNameVerifyDialog")
      }
    } else {
      null
    },
    button("取消") {
      dismiss()
      // Cancelling reports code 9002 to the registered callbacks instead of calling callback.
      TapComplianceInternal.notifyMessageInternal(9002)
    },
    switchAccountButton(),
  )
}

internal class RealNameVerifyDialog : DialogFragment() {
  private var userId = ""
  private var callback: (String?) -> Unit = {}

  companion object {
    fun newInstance(userId: String, callback: (String?) -> Unit) = RealNameVerifyDialog().also {
      it.userId = userId
      it.callback = callback
    }
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, state: Bundle?): View {
    val name = EditText(activity).apply { hint = "姓名" }
    val idNumber = EditText(activity).apply { hint = "身份证号" }
    return column(
      text("请填写您的实名信息"),
      name,
      idNumber,
      button("提交") {
        // Blank fields stop the submit with a toast and keep the form open.
        if (name.text.isBlank() || idNumber.text.isBlank()) {
          ComplianceUIHelper.toast(activity, "请填写姓名和身份证号")
        } else {
          IdentityVerifyApi.verifyManually(userId, "${name.text}", "${idNumber.text}", tokenCallback { token ->
            if (token == null) {
              // On failure the form stays open so the player can correct the entries.
              ComplianceUIHelper.toast(activity, "实名认证失败，请检查填写的信息")
            } else {
              dismiss()
              callback(token)
            }
          })
        }
      },
      button("取消") {
        dismiss()
        // Cancel hands the callback null, the same value a failed authorization gives.
        callback(null)
      },
    )
  }
}

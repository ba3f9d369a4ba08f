/*
 * Builds the SDK's UI pieces: a single tracked loading dialog and toasts. It also gives dialog
 * fragments helpers to assemble their content in code as a vertical column of texts and buttons,
 * including a switch-account button that appears only when init turned it on.
 */
package com.taptap.sdk.compliance.widget

import android.app.Activity
import android.app.DialogFragment
import android.app.ProgressDialog
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.taptap.sdk.compliance.internal.TapComplianceInternal

internal object ComplianceUIHelper {
  private var loading: ProgressDialog? = null

  fun showLoading(activity: Activity) {
    // Only one loading dialog is tracked, so any earlier one is closed before a new one replaces
    // it.
    dismissLoading()
    loading = ProgressDialog.show(activity, null, "加载中…")
  }

  fun dismissLoading() {
    loading?.dismiss()
    loading = null
  }

  fun showTip(activity: Activity) = toast(activity, "已完成实名认证，请合理安排游戏时间")

  fun toast(activity: Activity, text: String) = Toast.makeText(activity, text, Toast.LENGTH_SHORT).show()
}

/** A dialog's content: [views] in a column, nulls left out. It cannot be cancelled. */
internal fun DialogFragment.column(vararg views: View?): View {
  isCancelable = false
  return LinearLayout(activity).apply {
    orientation = LinearLayout.VERTICAL
    setPadding(48, 48, 48, 48)
    // Dropping nulls lets callers pass optional buttons inline.
    views.filterNotNull().forEach(::addView)
  }
}

internal fun DialogFragment.text(value: String) = TextView(activity).apply { text = value }

internal fun DialogFragment.button(label: String, onClick: () -> Unit) =
  Button(activity).apply {
    text = label
    setOnClickListener { onClick() }
  }

/** While switching accounts is on, a button that dismisses the dialog and switches. */
internal fun DialogFragment.switchAccountButton(label: String = "") =
  if (TapComplianceInternal.showSwitchAccount) {
    // An empty label falls back to the default text.
    button(label.ifEmpty { "切换账号" }) {
      dismiss()
      TapComplianceInternal.switchAccount()
    }
  } else {
    null
  }

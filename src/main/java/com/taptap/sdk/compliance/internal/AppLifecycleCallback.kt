package com.taptap.sdk.compliance.internal

import android.app.Activity
import android.app.Application
import android.os.Bundle

/** Tells when the game's first activity starts and its last one stops. */
internal class AppLifecycleCallback(
  private val onAppForegrounded: () -> Unit,
  private val onAppBackgrounded: () -> Unit,
  getForegroundActivity: () -> Activity?,
) : Application.ActivityLifecycleCallbacks {
  // The activity of a running startup check has started before this listens.
  private var startedCount = if (getForegroundActivity() == null) 0 else 1

  override fun onActivityStarted(activity: Activity) {
    if (startedCount++ == 0) onAppForegrounded()
  }

  override fun onActivityStopped(activity: Activity) {
    startedCount = maxOf(startedCount - 1, 0)
    if (startedCount == 0) onAppBackgrounded()
  }

  override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit

  override fun onActivityResumed(activity: Activity) = Unit

  override fun onActivityPaused(activity: Activity) = Unit

  override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

  override fun onActivityDestroyed(activity: Activity) = Unit
}

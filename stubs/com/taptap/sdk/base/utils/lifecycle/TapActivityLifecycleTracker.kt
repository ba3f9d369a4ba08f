// Stand-in for the SDK's activity lifecycle tracker: registers callbacks with the Application.
package com.taptap.sdk.base.utils.lifecycle

import android.app.Application
import android.content.Context

object TapActivityLifecycleTracker {
  private lateinit var application: Application

  fun init(context: Context) {
    application = context.applicationContext as Application
  }

  fun registerActivityLifecycleCallbacks(callback: Application.ActivityLifecycleCallbacks) =
    application.registerActivityLifecycleCallbacks(callback)

  fun unregisterActivityLifecycleCallbacks(callback: Application.ActivityLifecycleCallbacks) =
    application.unregisterActivityLifecycleCallbacks(callback)
}

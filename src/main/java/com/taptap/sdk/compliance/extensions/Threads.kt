package com.taptap.sdk.compliance.extensions

import android.os.Handler
import android.os.Looper

/** Runs [block] at once on the main thread, else posts it there. */
internal fun runOnMain(block: () -> Unit) {
  if (Looper.myLooper() == Looper.getMainLooper()) block() else Handler(Looper.getMainLooper()).post(block)
}

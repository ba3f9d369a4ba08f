// Stand-in for the SDK's open-log service: keeps and logs what it is handed.
package com.taptap.sdk.common.services

import android.util.Log

class OpenLogService {
  var durationParams = mapOf<String, String>()
  val events = mutableListOf<Pair<String, Map<String, String>>>()

  fun setExtraAppDurationParams(params: Map<String, String>) {
    durationParams = params
    Log.i("OpenLog", "duration params $params")
  }

  fun logEvent(name: String, params: Map<String, String>) {
    events += name to params
    Log.i("OpenLog", "$name $params")
  }
}

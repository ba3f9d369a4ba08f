// Stand-in for the SDK kit's key-value store, over SharedPreferences.
package com.taptap.sdk.kit.internal.utils

import android.content.Context
import android.content.SharedPreferences

object KVUtil {
  private lateinit var preferences: SharedPreferences

  fun init(context: Context) {
    preferences = context.getSharedPreferences("tap_kv", Context.MODE_PRIVATE)
  }

  fun getBoolean(key: String) = preferences.getBoolean(key, false)

  fun putBoolean(key: String, value: Boolean) = preferences.edit().putBoolean(key, value).apply()

  fun getString(key: String) = preferences.getString(key, null).orEmpty()

  /** A null value removes the key. */
  fun putString(key: String, value: String?) = preferences.edit().putString(key, value).apply()
}

// Stand-in for the SDK kit's result callback.
package com.taptap.sdk.kit.internal.callback

import com.taptap.sdk.compliance.internal.TapError

interface TapTapCallback<T> {
  fun onSuccess(result: T)

  fun onFail(error: TapError)
}

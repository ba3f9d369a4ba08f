// Stand-in for the sign-in module: holds the signed-in TapTap account, as a user's sign-in sets it.
package com.taptap.sdk.login

class TapTapAccount(val accessToken: String?)

object TapTapLogin {
  var account: TapTapAccount? = null
}

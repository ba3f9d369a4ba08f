/*
 * Holds the results parsed from server answers as immutable data classes compared by value.
 */
package com.taptap.sdk.compliance.bean

import com.taptap.sdk.initializer.api.model.RegionType

data class RealNameConfig(val enable: Boolean, val regionType: RegionType, val manualAuthEnable: Boolean)

data class IdentityVerifyState(val verifyState: String, val accessToken: String)

/** [remainTime] is in seconds. */
data class CheckPlayResult(val remainTime: Int, val title: String, val description: String)

/**
 * Title and description are nullable because the payment parser allows them to be absent.
 */
data class CheckPaymentResult(val isAllow: Boolean, val title: String?, val description: String?, val button: String)

// Stand-in for the SDK initializer's region type.
package com.taptap.sdk.initializer.api.model

enum class RegionType { CN, IO }

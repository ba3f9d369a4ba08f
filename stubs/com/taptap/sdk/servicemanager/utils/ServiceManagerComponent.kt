// Stand-in for the SDK's service manager: hands out the registered implementation of a type.
package com.taptap.sdk.servicemanager.utils

import com.taptap.sdk.common.services.OpenLogService

object ServiceManagerComponent {
  val services = mutableMapOf<Class<*>, Any>(OpenLogService::class.java to OpenLogService())

  inline fun <reified T : Any> inject() = lazy { T::class.java.cast(services[T::class.java]) }
}

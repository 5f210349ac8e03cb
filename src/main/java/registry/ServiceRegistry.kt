/*
 * Keys each service by its exact runtime class, so registering another object of that class
 * replaces the earlier one.
 */
package registry

import java.util.concurrent.ConcurrentHashMap

/** The app's services, one per class, registered in Application.onCreate. */
class ServiceRegistry private constructor() {
  private val services = ConcurrentHashMap<Class<*>, Any>()

  fun register(service: Any) {
    services[service.javaClass] = service
  }

  companion object {
    private val instance = ServiceRegistry()

    fun getInstance(): ServiceRegistry = instance
  }
}

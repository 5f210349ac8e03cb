/*
 * Exposes AppIntegrityModule to React Native, built fresh per createNativeModules call.
 */
package device

import com.ixnebex.AppIntegrity.AppIntegrityModule
import com.ixnebex.ModulePackage

class DevicePackage : ModulePackage(::AppIntegrityModule)

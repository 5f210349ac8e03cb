/*
 * Exposes NuvioNetworkModule to React Native, built fresh per createNativeModules call.
 */
package extensions

import com.ixnebex.ModulePackage
import com.ixnebex.nuvio.NuvioNetworkModule

class ExtensionsPackage : ModulePackage(::NuvioNetworkModule)

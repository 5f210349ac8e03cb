/*
 * Exposes CloudStreamModule to React Native, built fresh per createNativeModules call.
 */
package com.ixnebex.cloudstream

import com.ixnebex.ModulePackage

class CloudstreamPackage : ModulePackage(::CloudStreamModule)

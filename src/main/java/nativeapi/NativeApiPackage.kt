package nativeapi

import com.ixnebex.ModulePackage

/** Registered by MainApplication; it holds no native module yet. */
class NativeApiPackage : ModulePackage()

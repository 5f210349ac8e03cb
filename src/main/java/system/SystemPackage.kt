package system

import com.ixnebex.ModulePackage

/** Registered by MainApplication; it holds no native module yet. */
class SystemPackage : ModulePackage()

package bridge

import com.ixnebex.ModulePackage

/** Registered by MainApplication; it holds no native module yet. */
class BridgePackage : ModulePackage()

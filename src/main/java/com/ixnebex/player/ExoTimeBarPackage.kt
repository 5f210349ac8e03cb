/*
 * Registers ExoTimeBarManager as the only view manager, with no native modules, so React Native
 * can create the time bar view.
 */
package com.ixnebex.player

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/** Registers the raw Android view required for Media3-owned timeline rendering. */
class ExoTimeBarPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> = emptyList()

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
    listOf(ExoTimeBarManager())
}

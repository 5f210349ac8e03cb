/*
 * Subclasses pass module constructor references as factories. Every createNativeModules call runs
 * each factory once, in order, with the given context, so each call yields fresh module instances.
 * A package with no factories yields an empty list.
 */
package com.ixnebex

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/** A package that hands on one native module per factory and no views. */
open class ModulePackage(private vararg val modules: (ReactApplicationContext) -> NativeModule) : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    modules.map { it(reactContext) }

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
    emptyList()
}

/*
 * Each read of packages builds a new list of new package instances in a fixed order, with the main
 * package first.
 */
package com.facebook.react

import com.facebook.react.shell.MainReactPackage
import org.devio.rn.splashscreen.SplashScreenReactPackage

/** What autolinking generates: React Native's main package and each linked npm package. */
class PackageList(private val host: ReactNativeHost) {
  val packages: ArrayList<ReactPackage>
    get() = arrayListOf(MainReactPackage(), SplashScreenReactPackage())
}

/*
 * Sets up the React Native host: the autolinked package list plus ten app-specific packages, the
 * JS entry module "index", Hermes on, and developer support and the new architecture off. onCreate
 * registers a CloudstreamService with the ServiceRegistry, installs a callback that builds media
 * sources through PlaybackSourceFactory, and then initializes SoLoader. reactHost is built from
 * this same reactNativeHost instance.
 */
package com.ixnebex

import android.app.Application
import android.net.Uri
import androidx.media3.exoplayer.source.MediaSource
import bridge.BridgePackage
import com.brentvatne.exoplayer.t_2
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactHost
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader
import com.ixnebex.cloudstream.CloudstreamPackage
import com.ixnebex.cloudstream.CloudstreamService
import com.ixnebex.player.ExoTimeBarPackage
import com.ixnebex.player.PlayerWindowPackage
import device.DevicePackage
import extensions.ExtensionsPackage
import media.MediaPackage
import media.PlaybackSourceFactory
import nativeapi.NativeApiPackage
import registry.ServiceRegistry
import system.SystemPackage
import utils.UtilsPackage

class MainApplication : Application(), ReactApplication {

  override val reactNativeHost: ReactNativeHost =
    object : DefaultReactNativeHost(this) {
      override fun getPackages(): List<ReactPackage> =
        PackageList(this).packages.apply {
          add(BridgePackage())
          add(NativeApiPackage())
          add(SystemPackage())
          add(DevicePackage())
          add(ExoTimeBarPackage())
          add(PlayerWindowPackage())
          add(MediaPackage())
          add(UtilsPackage())
          add(ExtensionsPackage())
          add(CloudstreamPackage())
        }

      override fun getJSMainModuleName(): String = "index"

      override fun getUseDeveloperSupport(): Boolean = false

      override val isNewArchEnabled: Boolean = false
      override val isHermesEnabled: Boolean = true
    }

  /**
   * getDefaultReactHost is called on each access, always with the one reactNativeHost created when
   * the application is constructed.
   */
  override val reactHost: ReactHost
    get() = DefaultReactHost.getDefaultReactHost(applicationContext, reactNativeHost)

  override fun onCreate() {
    super.onCreate()
    ServiceRegistry.getInstance().register(CloudstreamService(this))
    // Assigns a lambda that holds this application and passes each URI to createMediaSource.
    t_2.a = { uri -> this.createMediaSource(uri) }
    SoLoader.init(this, OpenSourceMergedSoMapping)
  }

  /**
   * Each call builds a new MediaSource for the given URI.
   */
  private fun createMediaSource(uri: Uri): MediaSource = PlaybackSourceFactory.get(this).create(uri)
}

// Stand-in for the CloudStream extension API, which no registry serves: only the members that
// this app calls and those an extension calls to register itself.
package com.lagradost.cloudstream3.plugins

import android.content.Context
import android.content.res.Resources
import com.lagradost.cloudstream3.APIHolder
import com.lagradost.cloudstream3.MainAPI
import com.lagradost.cloudstream3.utils.ExtractorApi
import com.lagradost.cloudstream3.utils.extractorApis

/** An extension's entry class; its load registers the extension's providers and extractors. */
abstract class BasePlugin {
  /** The path of the extension file this plugin was loaded from. */
  var filename: String? = null

  open fun load() {}

  /**
   * Unlike CloudStream, which also sets the provider's sourcePlugin to filename, this only adds
   * the provider to the lists.
   */
  fun registerMainAPI(element: MainAPI) {
    synchronized(APIHolder.allProviders) { APIHolder.allProviders.add(element) }
    APIHolder.addPluginMapping(element)
  }

  fun registerExtractorAPI(element: ExtractorApi) {
    element.sourcePlugin = filename
    extractorApis.add(element)
  }
}

abstract class Plugin : BasePlugin() {
  /** Opens the extension's settings screen, when it has one. */
  var openSettings: ((Context) -> Unit)? = null
  var resources: Resources? = null

  open fun load(context: Context) = load()
}

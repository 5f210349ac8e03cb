/*
 * Lets JS switch the player window in or out of immersive mode through a promise that settles once
 * MainActivity has handled the change.
 */
package com.ixnebex.player

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.ixnebex.MainActivity

class PlayerWindowModule(
  reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = "PlayerWindow"

  @ReactMethod
  fun setFullscreen(fullscreen: Boolean, promise: Promise) {
    // The activity is touched on the UI thread. The promise rejects with NO_ACTIVITY when no
    // MainActivity is current, and with FULLSCREEN_FAILED when setImmersive throws.
    reactApplicationContext.runOnUiQueueThread {
      val activity = currentActivity as? MainActivity
      if (activity == null) {
        promise.reject("NO_ACTIVITY", "Player window is unavailable")
        return@runOnUiQueueThread
      }

      try {
        activity.setImmersive(fullscreen)
        promise.resolve(null)
      } catch (error: Exception) {
        promise.reject("FULLSCREEN_FAILED", error)
      }
    }
  }
}

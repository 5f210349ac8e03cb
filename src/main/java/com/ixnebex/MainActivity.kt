/*
 * Hosts the React Native root component "ixnebex" and manages an optional immersive mode that
 * hides the status and navigation bars. setImmersive saves the current bar behavior and
 * navigation-bar contrast when immersive mode turns on, then either hides the bars through
 * applyImmersive or restores the saved values. applyImmersive runs again from onResume, on focus
 * gain, on configuration changes and on leaving picture-in-picture, so the bars are hidden again
 * after each of these events, but it does nothing unless the flag is set. configureWindow, called
 * from both paths and from onCreate, lets content draw edge to edge and into display cutouts.
 */
package com.ixnebex

import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import org.devio.rn.splashscreen.SplashScreen

class MainActivity : ReactActivity() {

  /**
   * Every re-hide path, including the pre-Android 11 visibility listener, checks this flag before
   * hiding the bars.
   */
  private var immersiveEnabled = false
  private var savedNavBarContrast: Boolean = true
  // System bars behavior to restore when immersive mode is turned off
  private var savedBarsBehavior: Int = WindowInsetsControllerCompat.BEHAVIOR_DEFAULT
  /**
   * A single shared instance lets removeCallbacks cancel a pending delayed re-hide before a new
   * one is posted.
   */
  private val immersiveRunnable = Runnable { applyImmersive() }

  override fun getMainComponentName(): String = "ixnebex"

  override fun createReactActivityDelegate(): ReactActivityDelegate =
    DefaultReactActivityDelegate(this, mainComponentName, DefaultNewArchitectureEntryPoint.fabricEnabled)

  override fun setImmersive(enabled: Boolean) {
    val controller = WindowCompat.getInsetsController(window, window.decorView)
    // Values are saved only when the flag goes from false to true, so a second setImmersive(true)
    // call does not overwrite them with the immersive settings.
    if (enabled && !immersiveEnabled) {
      savedBarsBehavior = controller.systemBarsBehavior
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        savedNavBarContrast = window.isNavigationBarContrastEnforced
      }
    }
    immersiveEnabled = enabled

    // Drops any pending delayed re-hide, so turning immersive mode off is not undone 1.8 seconds
    // later.
    window.decorView.removeCallbacks(immersiveRunnable)

    // Below Android 11, the listener re-hides the bars 1800 ms after the navigation bar becomes
    // visible, and passing null when disabling removes it.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
      @Suppress("DEPRECATION")
      window.decorView.setOnSystemUiVisibilityChangeListener(
        if (enabled) View.OnSystemUiVisibilityChangeListener { visibility ->
          if (immersiveEnabled && (visibility and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
            window.decorView.removeCallbacks(immersiveRunnable)
            window.decorView.postDelayed(immersiveRunnable, 1800)
          }
        } else null
      )
    }

    configureWindow()
    if (enabled) {
      applyImmersive()
      return
    }

    controller.systemBarsBehavior = savedBarsBehavior
    controller.show(WindowInsetsCompat.Type.systemBars())
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      window.isNavigationBarContrastEnforced = savedNavBarContrast
    }
    ViewCompat.requestApplyInsets(window.decorView)
  }

  private fun applyImmersive() {
    // Returns early when immersive mode is off or the activity is in picture-in-picture, and the
    // picture-in-picture exit callback calls it again.
    if (!immersiveEnabled || isInPictureInPictureMode) return
    configureWindow()
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      window.isNavigationBarContrastEnforced = false
    }
    val controller = WindowCompat.getInsetsController(window, window.decorView)
    // With this behavior, an edge swipe shows the hidden bars only briefly before they hide again.
    controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    controller.hide(WindowInsetsCompat.Type.systemBars())
    ViewCompat.requestApplyInsets(window.decorView)
  }

  private fun configureWindow() {
    WindowCompat.setDecorFitsSystemWindows(window, false)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      val lp = window.attributes
      // Android 11 and later use ALWAYS, Android 9 and 10 use SHORT_EDGES, and older versions skip
      // the cutout setting entirely.
      lp.layoutInDisplayCutoutMode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
      else
        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
      // The modified attributes are assigned back so that the window applies the new cutout mode.
      window.attributes = lp
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    SplashScreen.show(this, true)
    super.onCreate(savedInstanceState)
    configureWindow()
  }

  override fun onResume() {
    super.onResume()
    applyImmersive()
  }

  override fun onWindowFocusChanged(hasFocus: Boolean) {
    super.onWindowFocusChanged(hasFocus)
    if (hasFocus) applyImmersive()
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    applyImmersive()
  }

  override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
    super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
    if (!isInPictureInPictureMode) applyImmersive()
  }
}

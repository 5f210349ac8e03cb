/*
 * Checks the PlayerWindow module's fullscreen call and MainActivity's immersive handling on the
 * window of JsHost's activity, reading results back through the insets controller and the window
 * attributes. setFullscreen returns the text HostPromise settles with, so "resolve: null" means
 * the promise was resolved with null.
 */
package com.ixnebex.player

import android.content.res.Configuration
import android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat.BEHAVIOR_DEFAULT
import androidx.core.view.WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
import com.ixnebex.host.JsHost
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlayerWindowTest {
  private val host = JsHost.start()
  private val window = host.activity.window
  private val controller = WindowCompat.getInsetsController(window, window.decorView)

  private fun setFullscreen(on: Boolean) = host.call("PlayerWindow", "setFullscreen", JSONArray().put(on))

  private fun immersive() = controller.systemBarsBehavior == BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE

  @Test
  fun fullscreenHidesBarsAndOffRestoresWhatWasSavedWhenTurnedOn() {
    // Starting from non-fullscreen values means that turning fullscreen off must visibly restore
    // them.
    controller.systemBarsBehavior = BEHAVIOR_DEFAULT
    window.isNavigationBarContrastEnforced = true
    assertEquals("resolve: null", setFullscreen(true))
    assertEquals(BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, controller.systemBarsBehavior)
    assertFalse(window.isNavigationBarContrastEnforced)
    assertEquals(LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS, window.attributes.layoutInDisplayCutoutMode)
    // A repeated enable keeps the values saved by the first.
    setFullscreen(true)
    assertEquals("resolve: null", setFullscreen(false))
    assertEquals(BEHAVIOR_DEFAULT, controller.systemBarsBehavior)
    assertTrue(window.isNavigationBarContrastEnforced)
  }

  @Test
  fun immersiveIsReappliedWhileOnAndOutsidePictureInPicture() {
    val activity = host.activity
    activity.setImmersive(true)
    // Each reset to the default before a trigger shows whether that trigger reapplies transient
    // bars.
    controller.systemBarsBehavior = BEHAVIOR_DEFAULT
    activity.onWindowFocusChanged(true)
    assertTrue(immersive())
    controller.systemBarsBehavior = BEHAVIOR_DEFAULT
    activity.onConfigurationChanged(Configuration(activity.resources.configuration))
    assertTrue(immersive())

    // In picture-in-picture the same focus change must leave the default behavior in place.
    activity.enterPictureInPictureMode()
    controller.systemBarsBehavior = BEHAVIOR_DEFAULT
    activity.onWindowFocusChanged(true)
    assertFalse(immersive())

    activity.setImmersive(false)
    // Leaving picture-in-picture with immersive off must not reapply it either.
    activity.onPictureInPictureModeChanged(false, Configuration())
    assertFalse(immersive())
  }

  @Test
  fun rejectsWithoutMainActivity() {
    // Once the React context's host is destroyed, the module must reject instead of changing a
    // window.
    host.context.onHostDestroy()
    assertEquals("reject NO_ACTIVITY: Player window is unavailable", setFullscreen(true))
  }
}

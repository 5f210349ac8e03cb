/*
 * Starts the whole app under Robolectric and checks its start-up wiring: the custom Application, a
 * resumed activity showing the splash dialog, every named native module, the time-bar view and the
 * media source hook.
 */
package com.ixnebex

import android.net.Uri
import androidx.lifecycle.Lifecycle
import androidx.media3.exoplayer.dash.DashMediaSource
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import com.brentvatne.exoplayer.t_2
import com.ixnebex.host.JsHost
import com.ixnebex.player.ExoTimeBar
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  @Test
  fun startsWithSplashAndHandsOnEveryModuleAndView() {
    val host = JsHost.start()
    assertTrue(host.activity.application is MainApplication)
    assertEquals(Lifecycle.State.RESUMED, host.activity.lifecycle.currentState)
    assertTrue(ShadowDialog.getLatestDialog().isShowing)
    for (name in listOf("AppIntegrity", "NuvioNetwork", "NxCloudStream", "PlayerWindow", "SplashScreen")) {
      // Each module must report the same name it is looked up by.
      assertEquals(name, host.module(name).name)
    }
    assertTrue(host.view("NXExoTimeBar", JSONObject()) is ExoTimeBar)
  }

  @Test
  fun mediaSourceHookBuildsANewSourceOfTheUrisType() {
    JsHost.start()
    // The non-null assertion fails the test if start-up left the hook unset.
    val create = t_2.a!!
    assertTrue(create(Uri.parse("https://cdn.test/live.m3u8")) is HlsMediaSource)
    assertTrue(create(Uri.parse("https://cdn.test/movie.mpd")) is DashMediaSource)
    val uri = Uri.parse("https://cdn.test/movie.mp4")
    assertTrue(create(uri) is ProgressiveMediaSource)
    // The same URI passed twice still gives two distinct sources.
    assertNotSame(create(uri), create(uri))
  }
}

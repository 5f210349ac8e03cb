/*
 * Drives the NXExoTimeBar view through JsHost as React Native's JS would. Props go in through
 * ExoTimeBarManager, while key, touch and window-focus calls go straight to the view, and whatever
 * it sends to JS is read back as text. Every test starts from a bar of 120 seconds at position 30
 * with 60 buffered, laid out 1000 pixels wide by JsHost.
 */
package com.ixnebex.player

import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import com.facebook.react.uimanager.ViewManager
import com.ixnebex.host.JsHost
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExoTimeBarTest {
  /**
   * JUnit builds a new instance for each test, so each test gets its own app and bar.
   */
  private val host = JsHost.start()
  private val bar = host.view("NXExoTimeBar", JSONObject("""{"duration":120,"playbackPosition":30,"bufferedPosition":60}""")) as ExoTimeBar

  private fun props(json: String) {
    @Suppress("UNCHECKED_CAST")
    host.setProps(ExoTimeBarManager() as ViewManager<View, *>, bar, JSONObject(json))
  }

  private fun key(action: Int, code: Int = KeyEvent.KEYCODE_DPAD_RIGHT, downTime: Long = 1, repeat: Int = 0) =
    KeyEvent(downTime, downTime, action, code, repeat)

  /**
   * Strips the receiveEvent wrapper and view tag 1, then clears the list, so each call returns
   * only the events sent since the last one.
   */
  private fun sent(): List<String> = host.events.map { it.removePrefix("receiveEvent(1, ").removeSuffix(")") }.also { host.events.clear() }

  @Test
  fun dpadScrubSendsStartAndStopInSeconds() {
    props("""{"focusRequest":1}""")
    assertTrue(bar.isFocused)
    // Focusing can send events of its own, so clearing here leaves only the scrub pair to compare.
    host.events.clear()
    assertTrue(bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, key(KeyEvent.ACTION_DOWN)))
    assertTrue(bar.onKeyUp(KeyEvent.KEYCODE_DPAD_RIGHT, key(KeyEvent.ACTION_UP)))
    // The expected 40.0 is one 10-second step to the right of the starting 30.
    assertEquals(
      listOf("topScrubStart, {canceled=false, focused=true, position=40.0}", "topScrubStop, {canceled=false, focused=true, position=40.0}"),
      sent(),
    )
  }

  @Test
  fun noDurationOrNoInteractionDisablesTheBar() {
    props("""{"duration":0}""")
    assertFalse(bar.isEnabled || bar.isFocusable)
    props("""{"duration":120,"interactionEnabled":false,"focusRequest":2}""")
    assertFalse(bar.isEnabled || bar.isFocused)
    assertFalse(bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, key(KeyEvent.ACTION_DOWN)))
    // A negative duration keeps the bar disabled even with interaction turned back on.
    props("""{"interactionEnabled":true,"duration":-5}""")
    assertFalse(bar.isEnabled)
    assertTrue(sent().none { it.startsWith("topScrub") })
  }

  @Test
  fun repeatsOfAnUntrackedPressAreSwallowed() {
    bar.requestFocus()
    host.events.clear()
    // A repeat with no tracked down before it is consumed, yet it starts no scrub and sends
    // nothing.
    assertTrue(bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, key(KeyEvent.ACTION_DOWN, repeat = 3)))
    assertEquals(emptyList<String>(), sent())
  }

  @Test
  fun touchScrubSendsEventsAndLosingWindowFocusCancelsIt() {
    val now = SystemClock.uptimeMillis()
    for ((action, x) in listOf(MotionEvent.ACTION_DOWN to 100f, MotionEvent.ACTION_MOVE to 500f)) {
      bar.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 25f, 0))
    }
    assertEquals(listOf("topScrubStart", "topScrubMove"), sent().map { it.substringBefore(",") }.distinct())
    bar.onWindowFocusChanged(false)
    // The expected 60.0 matches the last x, 500 of the 1000 pixels, times 120 seconds.
    assertEquals("topScrubStop, {canceled=true, focused=false, position=60.0}", sent().first())
    assertTrue(bar.isEnabled && !bar.scrubbing)
  }
}

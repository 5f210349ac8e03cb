/*
 * Wraps a Media3 DefaultTimeBar as a React Native view. JS sets duration, playback and buffered
 * positions in seconds; these are converted to milliseconds, clamped to the duration and passed to
 * the base bar. The base bar's scrub callbacks and focus changes go back to JS as events, with
 * positions in seconds. The base bar draws the bar and handles touch and D-pad scrubbing. This
 * class tracks the held arrow key so stray repeats are swallowed and releasing the key ends the
 * scrub. Enabled and focusable state is recomputed from interactionEnabled and a positive
 * duration, and losing window focus or detaching cancels any scrub in progress.
 */
package com.ixnebex.player

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.MotionEvent

import androidx.media3.ui.DefaultTimeBar
import androidx.media3.ui.TimeBar

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.events.NativeGestureUtil
import com.facebook.react.uimanager.events.RCTEventEmitter

/**
 * Thin wrapper around Media3's focusable timeline.
 *
 * Draw and scrub rendering are owned by DefaultTimeBar. This file only maps its
 * callbacks to JS events and normalizes millisecond units to React seconds.
 */
class ExoTimeBar
@JvmOverloads
constructor(
  context: Context,
  attrs: AttributeSet? = null,
) : DefaultTimeBar(context, attrs) {

  // Last values from JS, in milliseconds, kept unclamped so a later, longer duration can show a
  // position that was clipped; for example, position 90000 with duration 60000 shows 60000 until
  // the duration grows.
  private var duration: Long = 0
  private var position: Long = 0
  private var bufferedPosition: Long = 0
  // True between the base bar's scrub start and stop callbacks; while it is set, JS position
  // updates are stored but not shown, so they don't fight the user's drag.
  var scrubbing = false
  // Set only when the base bar consumed an ACTION_DOWN, so a native gesture end is reported only
  // for a gesture whose start was reported.
  private var touching = false
  // Arrow key and down time of the tracked press; KEYCODE_UNKNOWN means none, and it is reset on
  // blur, on disable and on cancel.
  private var pendingKeyCode = KeyEvent.KEYCODE_UNKNOWN
  private var keyDownTime: Long = 0
  private var interactionEnabled = true

  init {
    isFocusable = true
    setKeyTimeIncrement(KEY_TIME_INCREMENT_MS)
    contentDescription = "Playback position"

    setUnplayedColor(Color.parseColor("#606060"))
    setBufferedColor(Color.parseColor("#bdbdbd"))
    setPlayedColor(Color.parseColor("#ffb535"))
    setScrubberColor(Color.parseColor("#ffe324"))

    // setDefaultFocusHighlightEnabled exists only from API 26.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      setDefaultFocusHighlightEnabled(false)
    }

    // Clearing the tracked key on blur makes the later key-up fall through to the base class, and
    // onKeyDown swallows that press's remaining repeats. The focus event fires on both gain and
    // loss; JS reads which one from its focused field.
    setOnFocusChangeListener { _, hasFocus ->
      if (!hasFocus) {
        pendingKeyCode = KeyEvent.KEYCODE_UNKNOWN
      }
      emitTimeBarEvent(EVENT_FOCUS, 0, false)
    }

    addListener(
      object : TimeBar.OnScrubListener {
        override fun onScrubStart(
          timeBar: TimeBar,
          position: Long,
        ) {
          scrubbing = true
          emitTimeBarEvent(EVENT_SCRUB_START, position, false)
        }

        override fun onScrubMove(
          timeBar: TimeBar,
          position: Long,
        ) {
          emitTimeBarEvent(EVENT_SCRUB_MOVE, position, false)
        }

        override fun onScrubStop(
          timeBar: TimeBar,
          position: Long,
          canceled: Boolean,
        ) {
          scrubbing = false
          // On cancel this code sets no position; on commit the bar shows the scrubbed position
          // until JS sends the next playback position.
          if (!canceled) {
            setPosition(position)
          }
          emitTimeBarEvent(EVENT_SCRUB_STOP, position, canceled)
        }
      },
    )
  }

  // The base duration is set first so the re-clamped position and buffered values fit it; a zero
  // duration then disables the bar.
  fun setDurationSeconds(value: Double) {
    duration = secondsToMillis(value)
    setDuration(duration)
    if (!scrubbing) {
      setPosition(position.coerceAtMost(duration))
    }
    setBufferedPosition(bufferedPosition.coerceAtMost(duration))
    updateEnabledState()
  }

  fun setPositionSeconds(value: Double) {
    position = secondsToMillis(value)
    if (!scrubbing) {
      setPosition(position.coerceAtMost(duration))
    }
  }

  fun setBufferedSeconds(value: Double) {
    bufferedPosition = secondsToMillis(value)
    setBufferedPosition(bufferedPosition.coerceAtMost(duration))
  }

  fun setInteractionEnabled(value: Boolean) {
    interactionEnabled = value
    updateEnabledState()
  }

  override fun onKeyDown(
    keyCode: Int,
    event: KeyEvent,
  ): Boolean {
    // Only the arrow keys are tracked; other keys go straight to the base class.
    if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
      if (!isEnabled) {
        return false
      }

      // Swallow repeats that do not belong to the press tracked here. Other
      // keys keep the normal repeat handling.
      if (event.repeatCount > 0 && (pendingKeyCode != keyCode || keyDownTime != event.downTime)) {
        // For example, if focus is lost mid-hold and regained, pendingKeyCode is UNKNOWN, so
        // repeats still arriving from that hold return here and start no new scrub.
        return true
      }

      // A fresh press (repeatCount 0) always becomes the tracked press, replacing any older one.
      pendingKeyCode = keyCode
      keyDownTime = event.downTime
    }

    return super.onKeyDown(keyCode, event)
  }

  override fun onKeyUp(
    keyCode: Int,
    event: KeyEvent,
  ): Boolean {
    // Returning true keeps the tracked key's key-up from reaching the base class; if that press
    // did not start a scrub, nothing else happens.
    if (keyCode == pendingKeyCode) {
      pendingKeyCode = KeyEvent.KEYCODE_UNKNOWN

      if (scrubbing) {
        // Finish the key scrub by feeding DPAD_CENTER to the base class.
        if (event.isCanceled) {
          cancelScrubbing()
        } else {
          super.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER))
        }
      }
      return true
    }

    return super.onKeyUp(keyCode, event)
  }

  override fun onTouchEvent(event: MotionEvent): Boolean {
    // The base class handles the touch first, and whether it consumed the touch decides whether
    // React Native is told a native gesture started.
    val consumed = super.onTouchEvent(event)
    if (event.actionMasked == MotionEvent.ACTION_DOWN && consumed) {
      touching = true
      NativeGestureUtil.notifyNativeGestureStarted(this, event)
    } else if (touching &&
      (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL)
    ) {
      touching = false
      NativeGestureUtil.notifyNativeGestureEnded(this, event)
    }
    return consumed
  }

  override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
    // Losing window focus mid-scrub cancels it, so the bar is not left scrubbing.
    if (!hasWindowFocus) {
      cancelScrubbing()
    }
    super.onWindowFocusChanged(hasWindowFocus)
  }

  override fun onDetachedFromWindow() {
    cancelScrubbing()
    super.onDetachedFromWindow()
  }

  // Relies on the base bar ending an active scrub as canceled when it is disabled;
  // updateEnabledState then restores isEnabled from interactionEnabled and the duration.
  private fun cancelScrubbing() {
    pendingKeyCode = KeyEvent.KEYCODE_UNKNOWN
    if (scrubbing) {
      isEnabled = false
      updateEnabledState()
    }
  }

  // Converts the millisecond position to seconds (12345 becomes 12.345) and sends the event to JS
  // under this view's id; focused carries the current focus state.
  private fun emitTimeBarEvent(
    eventName: String,
    position: Long,
    canceled: Boolean,
  ) {
    val event: WritableMap =
      Arguments.createMap().apply {
        putDouble("position", position / 1_000.0)
        putBoolean("canceled", canceled)
        putBoolean("focused", isFocused)
      }

    (context as ThemedReactContext)
      .getJSModule(RCTEventEmitter::class.java)
      .receiveEvent(id, eventName, event)
  }

  private fun updateEnabledState() {
    // A zero duration, as before media loads or after invalid input, disables the bar even when
    // interaction is allowed; disabling also drops focus and the tracked key.
    isEnabled = interactionEnabled && duration > 0L
    isFocusable = isEnabled
    if (!isEnabled) {
      pendingKeyCode = KeyEvent.KEYCODE_UNKNOWN
      clearFocus()
    }
  }

  private companion object {
    /**
     * D-pad step per key event: 10 seconds.
     */
    const val KEY_TIME_INCREMENT_MS = 10_000L

    /**
     * These names must match the keys exported by ExoTimeBarManager.
     */
    const val EVENT_SCRUB_START = "topScrubStart"
    const val EVENT_SCRUB_MOVE = "topScrubMove"
    const val EVENT_SCRUB_STOP = "topScrubStop"
    const val EVENT_FOCUS = "topTimeBarFocus"

    /**
     * Non-finite, zero or negative seconds become 0; fractions below a millisecond are truncated,
     * so 1.2345 gives 1234.
     */
    fun secondsToMillis(value: Double): Long = if (value.isFinite() && value > 0.0) (value * 1_000.0).toLong() else 0L
  }
}

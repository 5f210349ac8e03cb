/*
 * Exposes ExoTimeBar to React Native as NXExoTimeBar, passing JS props in seconds to its setters
 * and exporting its four direct events under their JS handler names.
 */
package com.ixnebex.player

import com.facebook.react.uimanager.annotations.ReactProp
import com.ixnebex.R

import android.view.LayoutInflater

import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext

class ExoTimeBarManager : SimpleViewManager<ExoTimeBar>() {

  override fun getName(): String = "NXExoTimeBar"

  override fun createViewInstance(reactContext: ThemedReactContext): ExoTimeBar {
    val layoutInflater = LayoutInflater.from(reactContext)
    // Inflated with no parent, so no layout params are attached; the cast requires the layout root
    // to be an ExoTimeBar.
    return layoutInflater.inflate(R.layout.exo_time_bar, null, false) as ExoTimeBar
  }

  override fun onDropViewInstance(view: ExoTimeBar) {
    // Disabling before the drop clears focus and any tracked key on the departing view.
    view.setInteractionEnabled(false)
    super.onDropViewInstance(view)
  }

  @ReactProp(name = "duration")
  fun setDuration(
    view: ExoTimeBar,
    seconds: Double,
  ) {
    view.setDurationSeconds(seconds)
  }

  @ReactProp(name = "playbackPosition")
  fun setPosition(
    view: ExoTimeBar,
    seconds: Double,
  ) {
    view.setPositionSeconds(seconds)
  }

  @ReactProp(name = "bufferedPosition")
  fun setBuffered(
    view: ExoTimeBar,
    seconds: Double,
  ) {
    view.setBufferedSeconds(seconds)
  }

  @ReactProp(name = "focusRequest")
  fun requestFocus(
    view: ExoTimeBar,
    request: Double,
  ) {
    // Any positive finite value asks for focus, so JS can send a new number each time to repeat
    // the request; the request is ignored while the bar is disabled.
    if (request.isFinite() && request > 0.0 && view.isEnabled && view.isFocusable) {
      view.requestFocus()
    }
  }

  @ReactProp(name = "interactionEnabled", defaultBoolean = true)
  fun setInteraction(
    view: ExoTimeBar,
    enabled: Boolean,
  ) {
    view.setInteractionEnabled(enabled)
  }

  override fun getExportedCustomDirectEventTypeConstants(): MutableMap<String, Any> =
    mutableMapOf(
      "topScrubStart" to mapOf("registrationName" to "onScrubStart"),
      "topScrubMove" to mapOf("registrationName" to "onScrubMove"),
      "topScrubStop" to mapOf("registrationName" to "onScrubStop"),
      "topTimeBarFocus" to mapOf("registrationName" to "onTimeBarFocus"),
    )
}

// The README's start: runs the app under Robolectric and plays JS for one call, given as
// -Dcall=Module.method -Dargs='[json arguments]', or -Dcall=ViewName -Dargs='{props}' for a view,
// which is then pressed once with D-pad right. It prints what the promise settles with and each event.
package com.ixnebex.host

import android.view.KeyEvent
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Start {
  @Test
  fun start() {
    val host = JsHost.start()
    val call = System.getProperty("call", "AppIntegrity.getIsDebuggable")
    val args = System.getProperty("args", "").ifBlank { null }
    if ('.' in call) {
      println(host.call(call.substringBefore('.'), call.substringAfter('.'), JSONArray(args ?: "[]")))
    } else {
      val view = host.view(call, JSONObject(args ?: "{}"))
      view.requestFocus()
      view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
      view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT))
    }
  }
}

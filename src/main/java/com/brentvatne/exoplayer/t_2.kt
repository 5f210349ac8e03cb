/*
 * One global, mutable function slot, null until assigned; @JvmField makes it a plain static field
 * that Java callers read directly.
 */
package com.brentvatne.exoplayer

import android.net.Uri
import androidx.media3.exoplayer.source.MediaSource

/** The hook the player calls to build the MediaSource for a URI. MainApplication sets it. */
@Suppress("ClassName")
object t_2 {
  @JvmField
  var a: ((Uri) -> MediaSource)? = null
}

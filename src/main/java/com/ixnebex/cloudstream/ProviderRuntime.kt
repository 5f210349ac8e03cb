/*
 * Gives the calling thread a Looper but skips threads that already have one, since Looper.prepare
 * throws on a second call.
 */
package com.ixnebex.cloudstream

import android.os.Looper

/** Readies the worker thread that runs extension code. */
object ProviderRuntime {
  fun prepare() {
    // Extension code creates Handlers, which need a Looper on their thread.
    if (Looper.myLooper() == null) Looper.prepare()
  }
}

/*
 * Bridges an extension's fragment-based settings screen to a suspending call on the main thread. A
 * lifecycle callback collects every fragment attached after registration and resumes the coroutine
 * when the last of them is destroyed. The callback is unregistered on each exit: completion,
 * nothing opened, a failing opener or cancellation.
 */
package com.ixnebex.cloudstream

import android.content.Context
import android.content.res.Resources
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

object SettingsDialogs {
  /**
   * Runs an extension's settings screen on the main thread and suspends until every fragment it
   * opened is closed. Returns true then, or false when it opened none. The extension's fragments
   * read its [resources] themselves.
   */
  suspend fun show(activity: FragmentActivity, openSettings: (Context) -> Unit, name: String, resources: Resources?): Boolean =
    withContext(Dispatchers.Main) {
      val manager = activity.supportFragmentManager
      suspendCancellableCoroutine { continuation ->
        val opened = mutableSetOf<Fragment>()
        val callbacks = object : FragmentManager.FragmentLifecycleCallbacks() {
          override fun onFragmentAttached(fm: FragmentManager, f: Fragment, context: Context) {
            opened += f
          }

          override fun onFragmentDestroyed(fm: FragmentManager, f: Fragment) {
            // Fragments attached before registration are not in the set, so their destruction is
            // ignored. Resuming only when the set is empty also waits out nested dialogs.
            if (opened.remove(f) && opened.isEmpty()) {
              manager.unregisterFragmentLifecycleCallbacks(this)
              continuation.resume(true)
            }
          }
        }
        // True registers the callback recursively, so child fragments that the settings screen
        // adds are tracked as well.
        manager.registerFragmentLifecycleCallbacks(callbacks, true)
        continuation.invokeOnCancellation { activity.runOnUiThread { manager.unregisterFragmentLifecycleCallbacks(callbacks) } }
        try {
          openSettings(activity)
          // Runs the opener's queued transactions now, so its fragments are attached before the
          // emptiness check below decides the result.
          manager.executePendingTransactions()
        } catch (error: Exception) {
          manager.unregisterFragmentLifecycleCallbacks(callbacks)
          throw IllegalStateException("The settings of $name could not be opened.", error)
        }
        if (opened.isEmpty()) {
          manager.unregisterFragmentLifecycleCallbacks(callbacks)
          continuation.resume(false)
        }
      }
    }
}

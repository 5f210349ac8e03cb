// Stand-in for the CloudStream extension API, which no registry serves: only the members that
// this app calls and those an extension calls to register itself.
package com.lagradost.api

import android.content.Context
import java.lang.ref.WeakReference

/** The application context that extension code reaches. */
var context: WeakReference<Context>? = null
  private set

fun setContext(context: WeakReference<Context>) {
  com.lagradost.api.context = context
}

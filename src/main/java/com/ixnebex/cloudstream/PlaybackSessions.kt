/*
 * Each session gets a random UUID id. The concurrent map lets requestContext and release run on
 * different threads. Release drops every session of one owner at once and leaves other owners'
 * sessions in place.
 */
package com.ixnebex.cloudstream

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import okhttp3.Interceptor

/** Interceptors of links handed to the player, each kept under an id until its owner is released. */
object PlaybackSessions {
  private class Session(val owner: String, val interceptor: Interceptor)

  private val sessions = ConcurrentHashMap<String, Session>()

  /** Keeps [interceptor] for the player and returns its id. */
  fun requestContext(owner: String, interceptor: Interceptor): String =
    UUID.randomUUID().toString().also { sessions[it] = Session(owner, interceptor) }

  fun release(owner: String) {
    sessions.values.removeIf { it.owner == owner }
  }
}

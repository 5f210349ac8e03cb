/*
 * The single instance is built lazily with double-checked locking on the companion, and the
 * Volatile field makes a finished instance visible to other threads.
 */
package media

import android.content.Context
import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource

/** One per application: builds a new MediaSource for each URI (progressive, HLS or DASH by its type). */
class PlaybackSourceFactory private constructor(context: Context) {
  private val factory = DefaultMediaSourceFactory(context)

  fun create(uri: Uri): MediaSource = factory.createMediaSource(MediaItem.fromUri(uri))

  companion object {
    @Volatile private var instance: PlaybackSourceFactory? = null

    fun get(context: Context): PlaybackSourceFactory =
      instance ?: synchronized(this) {
        // The second check stops two racing callers from each building a factory; keeping only the
        // application context avoids holding whichever Activity called first.
        instance ?: PlaybackSourceFactory(context.applicationContext).also { instance = it }
      }
  }
}

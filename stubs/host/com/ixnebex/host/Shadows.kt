// Stand-in for React Native's native libraries, which can't load on the JVM: Robolectric shadows
// that let SoLoader start and give Arguments' maps a Java backing. Part of the host, not the app.
package com.ixnebex.host

import android.content.Context
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.soloader.ApplicationSoSource
import com.facebook.soloader.SoLoader
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(SoLoader::class)
class ShadowSoLoader {
  companion object {
    /**
     * Reports every library as loaded without loading anything, whereas SoLoader loads the native
     * library or throws.
     */
    @JvmStatic @Implementation
    fun loadLibrary(shortName: String): Boolean = true
  }
}

/** Robolectric leaves nativeLibraryDir null; SoLoader gets an empty folder instead. */
@Implements(ApplicationSoSource::class)
class ShadowApplicationSoSource {
  companion object {
    @JvmStatic @Implementation
    fun getNativeLibDirFromContext(context: Context): File = File(context.cacheDir, "lib").apply { mkdirs() }
  }
}

@Implements(Arguments::class)
class ShadowArguments {
  companion object {
    @JvmStatic @Implementation
    fun createMap(): WritableMap = JavaOnlyMap()

    @JvmStatic @Implementation
    fun createArray(): WritableArray = JavaOnlyArray()
  }
}

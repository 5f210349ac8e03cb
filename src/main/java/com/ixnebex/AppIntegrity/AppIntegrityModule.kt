/*
 * Exposes to JavaScript, as a React Native module named AppIntegrity, four promise-based queries
 * about the running app's own package: a SHA-256 of its installed APK file, a SHA-256 of its
 * signing certificate, its installer package name, and whether it is built debuggable. Each method
 * reads from the application context's PackageManager or ApplicationInfo, resolves with a plain
 * string or boolean, and turns any exception into a rejection with its own error code. The methods
 * share no mutable state, so they can be called in any order.
 */
package com.ixnebex.AppIntegrity

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

class AppIntegrityModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

  private val appContext: Context = reactContext.applicationContext

  override fun getName(): String = "AppIntegrity"

  @ReactMethod
  fun getApkSha256(promise: Promise) {
    try {
      val pm = appContext.packageManager
      val pi = pm.getPackageInfo(appContext.packageName, 0)
      // A null applicationInfo and a null sourceDir both become an empty path, so either case ends
      // in the rejection on the next line.
      val apkPath = pi.applicationInfo?.sourceDir ?: ""
      if (apkPath.isEmpty()) return promise.reject("APK_SHA_ERROR", "APK path is null")

      val digest = MessageDigest.getInstance("SHA-256")
      // Reads the file in 8 KB chunks, so the whole APK is never held in memory, and use closes
      // the stream even if a read throws.
      FileInputStream(File(apkPath)).use { fis ->
        val buf = ByteArray(8192)
        var n = fis.read(buf)
        // read returns -1 at end of file, which ends the loop.
        while (n > 0) {
          digest.update(buf, 0, n)
          n = fis.read(buf)
        }
      }
      // Each byte becomes two lowercase hex digits (0x0A gives "0a", -1 gives "ff"), so the
      // 32-byte digest always yields 64 characters.
      val sha = digest.digest().joinToString("") { "%02x".format(it) }
      promise.resolve(sha)
    } catch (e: Exception) {
      promise.reject("APK_SHA_ERROR", e.message)
    }
  }

  @ReactMethod
  fun getSigningSha256(promise: Promise) {
    try {
      val pm = appContext.packageManager
      // Before Android 9 only GET_SIGNATURES fills the legacy signatures field read below.
      @Suppress("DEPRECATION")
      val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES
      val pkgInfo = pm.getPackageInfo(appContext.packageName, flags)
      val signatures: Array<Signature>? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        pkgInfo.signingInfo?.apkContentsSigners
      } else {
        @Suppress("DEPRECATION")
        pkgInfo.signatures
      }
      if (signatures.isNullOrEmpty()) return promise.reject("NO_SIGNATURE", "No signatures found")

      // Only the first signer's certificate is hashed, so with several signers the rest do not
      // affect the result.
      val certBytes = signatures[0].toByteArray()
      val digest = MessageDigest.getInstance("SHA-256").digest(certBytes)
      val sha = digest.joinToString("") { "%02x".format(it) }
      promise.resolve(sha)
    } catch (e: Exception) {
      promise.reject("SIGNING_SHA_ERROR", e.message)
    }
  }

  @ReactMethod
  fun getInstaller(promise: Promise) {
    try {
      val pm = appContext.packageManager
      @Suppress("DEPRECATION")
      val installer: String? = pm.getInstallerPackageName(appContext.packageName)
      // A null installer name resolves as the string "unknown" instead of null or a rejection.
      promise.resolve(installer ?: "unknown")
    } catch (e: Exception) {
      promise.reject("INSTALLER_ERROR", e.message)
    }
  }

  @ReactMethod
  fun getIsDebuggable(promise: Promise) {
    try {
      // A missing applicationInfo counts as flags 0 and so as not debuggable, and the mask test is
      // true only when FLAG_DEBUGGABLE is set.
      val isDebug = ((appContext.applicationInfo?.flags ?: 0) and ApplicationInfo.FLAG_DEBUGGABLE) != 0
      promise.resolve(isDebug)
    } catch (e: Exception) {
      promise.reject("DEBUGGABLE_ERROR", e.message)
    }
  }
}

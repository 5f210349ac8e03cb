/*
 * Drives the AppIntegrity module through JsHost after installing this app's package record in
 * Robolectric's package manager, then checks the resolve or reject text of each promise. One test
 * supplies an APK file, two signers, an installer and the debuggable flag. The other removes the
 * path and the signers to reach the error replies.
 */
package com.ixnebex.AppIntegrity

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import com.ixnebex.host.JsHost
import java.io.File
import java.security.MessageDigest
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow

@RunWith(RobolectricTestRunner::class)
class AppIntegrityTest {
  private val host = JsHost.start()
  private val app = host.activity.application
  /**
   * The first signer's bytes; the expected signing hash is SHA-256 over exactly these.
   */
  private val certificate = byteArrayOf(0x30, 0x03, 0x02, 0x01, 0x07)

  private fun call(method: String) = host.call("AppIntegrity", method, JSONArray())

  /**
   * Lowercase hex with two digits per byte, so a 32-byte digest gives 64 characters.
   */
  private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

  /** Installs this app's package as a device's package manager would hold it. */
  private fun install(sourceDir: String?, signers: Array<Signature>, debuggable: Boolean) {
    shadowOf(app.packageManager).installPackage(PackageInfo().apply {
      packageName = app.packageName
      applicationInfo = ApplicationInfo().apply { packageName = app.packageName; this.sourceDir = sourceDir }
      // Robolectric creates the SigningInfo, and its shadow holds the signers passed in.
      signingInfo = Shadow.newInstanceOf(SigningInfo::class.java).also { shadowOf(it).setSignatures(signers) }
    })
    // The debuggable flag goes on the running app's own ApplicationInfo, not on the installed
    // record built above.
    app.applicationInfo.flags = if (debuggable) ApplicationInfo.FLAG_DEBUGGABLE else 0
  }

  @Test
  fun reportsApkHashSignerInstallerAndDebuggable() {
    // Writes 20,000 bytes whose values come from their index, wrapping every 256; the test then
    // hashes this same file.
    val apk = File(app.cacheDir, "base.apk").apply { writeBytes(ByteArray(20_000) { it.toByte() }) }
    // There are two signers, yet only the first one's hash is expected.
    install(apk.path, arrayOf(Signature(certificate), Signature(byteArrayOf(1))), debuggable = true)
    app.packageManager.setInstallerPackageName(app.packageName, "com.android.vending")
    assertEquals("resolve: ${sha256(apk.readBytes())}", call("getApkSha256"))
    assertEquals("resolve: ${sha256(certificate)}", call("getSigningSha256"))
    assertEquals("resolve: com.android.vending", call("getInstaller"))
    assertEquals("resolve: true", call("getIsDebuggable"))
  }

  @Test
  fun rejectsWithoutApkPathOrSigner() {
    install(null, emptyArray(), debuggable = false)
    assertEquals("reject APK_SHA_ERROR: APK path is null", call("getApkSha256"))
    assertEquals("reject NO_SIGNATURE: No signatures found", call("getSigningSha256"))
    assertEquals("resolve: unknown", call("getInstaller"))
    assertEquals("resolve: false", call("getIsDebuggable"))
  }
}

/*
 * Tests the NuvioNetwork module through JsHost against a local server that logs each request's
 * method, content type, user agent, X-Key header and body. It covers the response shape, default
 * and caller headers, redirects, refusals, size limits, connection failure and cancelling by
 * owner.
 */
package com.ixnebex.nuvio

import android.util.Base64
import com.ixnebex.host.JsHost
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.CountDownLatch
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NuvioNetworkTest {
  private val host = JsHost.start()
  private val seen = mutableListOf<String>()
  /**
   * Holds /slow requests open until it is counted down, either in a test or in stop.
   */
  private val release = CountDownLatch(1)
  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
    createContext("/") { exchange ->
      val headers = exchange.requestHeaders
      // Handlers run on pool threads, so the log takes its own lock.
      synchronized(seen) {
        seen += "${exchange.requestMethod} ${headers.getFirst("Content-Type")} ${headers.getFirst("User-Agent")} ${headers.getFirst("X-Key")} " +
          exchange.requestBody.readBytes().decodeToString()
      }
      when (exchange.requestURI.path) {
        "/moved" -> exchange.responseHeaders.add("Location", "/").also { exchange.sendResponseHeaders(302, -1) }
        "/slow" -> release.await().also { exchange.sendResponseHeaders(200, -1) }
        else -> {
          exchange.responseHeaders.add("X-Multi", "1")
          exchange.responseHeaders.add("X-Multi", "2")
          exchange.sendResponseHeaders(201, 5)
          exchange.responseBody.write("hello".toByteArray())
        }
      }
      exchange.close()
    }
    // A cached pool lets three /slow requests block at the same time without stalling the others.
    executor = java.util.concurrent.Executors.newCachedThreadPool()
    start()
  }
  private val base = "http://127.0.0.1:${server.address.port}"

  @After
  fun stop() {
    release.countDown()
    server.stop(0)
  }

  private fun request(owner: String, url: String, options: String) =
    host.call("NuvioNetwork", "request", JSONArray().put(owner).put(url).put(options))

  private fun response(result: String) = JSONObject(result.removePrefix("resolve: "))

  @Test
  fun librariesResolveTheBundledScript() {
    // The expected value is the asset's text, read here from the same file.
    assertEquals("resolve: " + host.activity.assets.open("nuvio-libraries.js").reader().readText(), host.call("NuvioNetwork", "libraries", JSONArray()))
  }

  @Test
  fun sendsTheRequestAndResolvesTheResponse() {
    val posted = response(request("p", "$base/", """{"method":"post","body":"a=1","headers":{"Host":"evil","X-Key":"k","Content-Type":"text/plain"}}"""))
    assertEquals(201, posted.getInt("status"))
    assertEquals("$base/", posted.getString("url"))
    assertFalse(posted.getBoolean("redirected"))
    assertEquals("hello", String(Base64.decode(posted.getString("bodyBase64"), Base64.DEFAULT)))
    // Repeated response headers are joined with a comma and a space under a lower-case name.
    assertEquals("1, 2", posted.getJSONObject("headers").getString("x-multi"))
    // Following the 302 sets redirected, and the caller's lower-case user-agent replaces the
    // default.
    val moved = response(request("p", "$base/moved", """{"headers":{"user-agent":"UA"}}"""))
    assertEquals(true, moved.getBoolean("redirected"))
    request("p", "$base/", """{"method":"PUT"}""")
    // The POST keeps the caller's Content-Type and gets the default user agent. The redirect logs
    // two GETs, and a PUT with no body gets a form content type.
    assertEquals(
      listOf(
        "POST text/plain Mozilla/5.0 (Linux; Android 12) AppleWebKit/537.36 Chrome/120.0.0.0 Mobile Safari/537.36 k a=1",
        "GET null UA null ", "GET null UA null ",
        "PUT application/x-www-form-urlencoded Mozilla/5.0 (Linux; Android 12) AppleWebKit/537.36 Chrome/120.0.0.0 Mobile Safari/537.36 null ",
      ),
      seen,
    )
  }

  @Test
  fun rejectsWhatItRefusesAndFailures() {
    assertEquals("reject NUVIO_REQUEST: Only HTTP and HTTPS are supported.", request("p", "ftp://127.0.0.1/", "{}"))
    assertEquals("reject NUVIO_REQUEST: Unsupported HTTP method.", request("p", "$base/", """{"method":"TRACE"}"""))
    // One character past 2 MiB, 2,097,153 in all, which is refused as too large.
    val body = JSONObject().put("method", "POST").put("body", "x".repeat(2 * 1024 * 1024 + 1)).toString()
    assertEquals("reject NUVIO_REQUEST: Plugin request is too large.", request("p", "$base/", body))
    // maxBytes 3 is under the 5-byte hello body, so the response is refused.
    assertEquals("reject NUVIO_RESPONSE: Provider response exceeds the supported size.", request("p", "$base/", """{"maxBytes":3}"""))
    // Binds a port and then frees it, leaving nothing listening there.
    val closedPort = ServerSocket(0).use { it.localPort }
    assertEquals("reject NUVIO_NETWORK: Provider connection failed.", request("p", "http://127.0.0.1:$closedPort/", "{}"))
  }

  @Test
  fun cancelStopsTheOwnersCallsOnly() {
    val module = host.module("NuvioNetwork") as NuvioNetworkModule
    val promises = listOf("tab", "tab:2", "tabs").associateWith { JsHost.HostPromise().also { p -> module.request(it, "$base/slow", "{}", p) } }
    // Waits until all three requests have reached the server before cancelling.
    while (synchronized(seen) { seen.size } < 3) Thread.sleep(5)
    // cancel(tab) rejects tab and tab:2 but not tabs: the owner tab plus a colon suffix matches,
    // while a longer name does not.
    module.cancel("tab")
    assertEquals("reject NUVIO_NETWORK: Provider request cancelled.", host.await(promises.getValue("tab").result))
    assertEquals("reject NUVIO_NETWORK: Provider request cancelled.", host.await(promises.getValue("tab:2").result))
    // Releasing the latch lets tabs finish with status 200.
    release.countDown()
    assertEquals(200, response(host.await(promises.getValue("tabs").result)).getInt("status"))
  }
}

/*
 * Exposes a React Native module named "NuvioNetwork" through which JavaScript plugins send HTTP
 * requests on one shared OkHttp client and load a bundled script asset. request checks the options
 * JSON, builds and enqueues an OkHttp call, and records the call against its owner string. It
 * answers with a JSON string giving the status, final URL, redirect flag, joined headers and the
 * body as Base64. cancel stops tracked calls by owner or owner prefix, and invalidate cancels them
 * all and empties the connection pool when the module is torn down.
 */
package com.ixnebex.nuvio

import android.util.Base64
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Dispatcher
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

class NuvioNetworkModule(private val context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
    /**
     * Maps each in-flight call to its owner tag. Entries are removed in onFailure or in the
     * finally block of onResponse, and the map's size is the limit checked in request.
     */
    private val calls = ConcurrentHashMap<Call, String>()
    /**
     * Connect timeout is 15 s, read timeout 30 s and the whole call 45 s. The dispatcher runs at
     * most 8 calls at once and 4 per host; further calls wait in its queue.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .callTimeout(45, TimeUnit.SECONDS)
        .dispatcher(Dispatcher().apply {
            maxRequests = 8
            maxRequestsPerHost = 4
        })
        .build()

    override fun getName(): String = "NuvioNetwork"

    override fun invalidate() {
        // Each cancelled call reaches onFailure, which rejects its promise with "Provider request
        // cancelled."
        calls.keys.forEach(Call::cancel)
        calls.clear()
        client.connectionPool.evictAll()
        super.invalidate()
    }

    @ReactMethod
    fun libraries(promise: Promise) {
        try {
            // Reads the whole asset as text. Any failure, such as a missing asset, rejects with
            // NUVIO_ASSETS.
            promise.resolve(context.assets.open("nuvio-libraries.js").bufferedReader().use { it.readText() })
        } catch (exception: Exception) {
            promise.reject("NUVIO_ASSETS", "Rebuild Velbrook to install the Nuvio runtime.", exception)
        }
    }

    @ReactMethod
    fun request(owner: String, url: String, options: String, promise: Promise) {
        try {
            // Up to 16 calls can be tracked, so those beyond the dispatcher's 8 wait queued but
            // still count here.
            require(calls.size < 16) { "Too many plugin requests. Try again shortly." }
            require(url.length <= 16_384 && url.matches(Regex("(?i)^https?://.*"))) { "Only HTTP and HTTPS are supported." }
            val payload = JSONObject(options)
            // The method defaults to GET and is upper-cased, so "post" is accepted as POST.
            val requestMethod = payload.optString("method", "GET").uppercase()
            require(requestMethod in setOf("GET", "HEAD", "POST", "PUT", "PATCH", "DELETE", "OPTIONS")) { "Unsupported HTTP method." }
            val inputHeaders = payload.optJSONObject("headers") ?: JSONObject()
            val builder = Request.Builder().url(url)
            for (key in inputHeaders.keys()) {
                // These four names are dropped case-insensitively and left to OkHttp. header()
                // replaces an earlier value, so names differing only in case keep the last one.
                if (key.lowercase() !in setOf("host", "content-length", "connection", "accept-encoding")) {
                    builder.header(key, inputHeaders.getString(key))
                }
            }
            val body = payload.optString("body", "")
            // The 2 MiB limit counts UTF-8 bytes, so 1,000,000 three-byte characters (about 3 MB)
            // are rejected.
            require(body.toByteArray(Charsets.UTF_8).size <= 2 * 1024 * 1024) { "Plugin request is too large." }
            if (inputHeaders.keys().asSequence().none { it.equals("user-agent", ignoreCase = true) }) {
                builder.header("User-Agent", "Mozilla/5.0 (Linux; Android 12) AppleWebKit/537.36 Chrome/120.0.0.0 Mobile Safari/537.36")
            }
            // The Content-Type comes from the supplied headers, or falls back to form-urlencoded.
            // A value that cannot be parsed gives a null media type.
            val contentType = inputHeaders.keys().asSequence()
                .firstOrNull { it.equals("content-type", ignoreCase = true) }
                ?.let(inputHeaders::getString)
                ?: "application/x-www-form-urlencoded"
            // GET and HEAD are sent with no body. Every other method always gets one, which is
            // empty when no body was given.
            val requestBody = if (requestMethod == "GET" || requestMethod == "HEAD") null else body.toByteArray(Charsets.UTF_8).toRequestBody(contentType.toMediaTypeOrNull())
            builder.method(requestMethod, requestBody)
            val call = client.newCall(builder.build())
            // The call is registered before enqueueing so cancel can reach it at once.
            calls[call] = owner
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, exception: IOException) {
                    calls.remove(call)
                    promise.reject("NUVIO_NETWORK", if (call.isCanceled()) "Provider request cancelled." else "Provider connection failed.", exception)
                }

                override fun onResponse(call: Call, response: Response) {
                    try {
                        response.use { completed ->
                            val maxBytes = payload.optInt("maxBytes", 4 * 1024 * 1024).coerceIn(1, 4 * 1024 * 1024)
                            val output = ByteArrayOutputStream()
                            val stream = completed.body?.byteStream()
                            stream?.use { input ->
                                val buffer = ByteArray(8 * 1024)
                                while (true) {
                                    val read = input.read(buffer)
                                    if (read == -1) break
                                    // The check runs before writing, so a body of exactly maxBytes
                                    // passes while one more byte throws, and the catch below turns
                                    // that into a NUVIO_RESPONSE rejection.
                                    if (output.size() + read > maxBytes) throw IllegalArgumentException("Provider response exceeds the supported size.")
                                    output.write(buffer, 0, read)
                                }
                            }
                            val headers = linkedMapOf<String, String>()
                            // OkHttp's toMultimap lower-cases header names, and repeated headers
                            // are joined with ", ".
                            completed.headers.toMultimap().forEach { (key, values) -> headers[key] = values.joinToString(", ") }
                            promise.resolve(JSONObject().apply {
                                put("status", completed.code)
                                put("statusText", completed.message)
                                put("url", completed.request.url.toString())
                                // This is true whenever OkHttp followed at least one earlier
                                // response, such as a redirect.
                                put("redirected", completed.priorResponse != null)
                                put("bodyBase64", Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP))
                                put("headers", JSONObject(headers))
                            }.toString())
                        }
                    } catch (exception: Exception) {
                        promise.reject("NUVIO_RESPONSE", exception.message, exception)
                    } finally {
                        // Tracking ends here whether the promise was resolved or rejected.
                        calls.remove(call)
                    }
                }
            })
        } catch (exception: Exception) {
            // Failures before enqueueing, such as bad JSON, a malformed URL or a failed limit
            // check, reject here.
            promise.reject("NUVIO_REQUEST", exception.message, exception)
        }
    }

    @ReactMethod
    fun cancel(owner: String) {
        // cancel("p1") stops "p1" and "p1:search" but not "p10". A call cancelled while its body
        // is being read fails in onResponse and rejects with NUVIO_RESPONSE.
        calls.forEach { (call, requestOwner) ->
            if (requestOwner == owner || requestOwner.startsWith("$owner:")) call.cancel()
        }
    }
}

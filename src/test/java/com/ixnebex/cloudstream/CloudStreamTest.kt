/*
 * Runs the NxCloudStream module end to end under Robolectric. A local HTTP server serves each
 * extension as a zip whose manifest names a plugin class from TestExtension. The tests send JSON
 * requests naming a method, a provider id and the extension URL through JsHost. The answers are
 * the host's resolve or reject strings, compared as exact JSON or exact messages.
 */
package com.ixnebex.cloudstream

import androidx.fragment.app.DialogFragment
import com.ixnebex.host.JsHost
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class CloudStreamTest {
  private val host = JsHost.start()
  /**
   * Taken from the started host so that tests can call request and cancel directly with ids they
   * choose.
   */
  private val module = host.module("NxCloudStream") as CloudStreamModule

  /** Serves /Name.cs3 as an extension whose plugin class is Name; /plain.cs3 holds no classes.dex. */
  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
    // Builds the zip on every request. The path without its slash and .cs3 is the plugin, so
    // /TestPlugin.cs3 names com.ixnebex.cloudstream.TestPlugin.
    createContext("/") { exchange ->
      val plugin = exchange.requestURI.path.removePrefix("/").removeSuffix(".cs3")
      val bytes = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { zip ->
          if (plugin != "plain") zip.putNextEntry(ZipEntry("classes.dex")).also { zip.write(byteArrayOf(0)) }
          // Only the plain path leaves out classes.dex, which is the case install rejects as not
          // an extension.
          zip.putNextEntry(ZipEntry("manifest.json"))
          zip.write("""{"pluginClassName":"com.ixnebex.cloudstream.$plugin"}""".toByteArray())
        }
      }.toByteArray()
      // The missing path answers 404 with -1, meaning no body, so install's message can quote the
      // status.
      if (plugin == "missing") exchange.sendResponseHeaders(404, -1) else exchange.sendResponseHeaders(200, bytes.size.toLong())
      exchange.responseBody.write(bytes)
      exchange.close()
    }
    start()
  }
  /**
   * The provider id that install reports for TestProvider: class, name and mainUrl joined by
   * colons.
   */
  private val apiId = "com.ixnebex.cloudstream.TestProvider:Test:https://site.test"
  private var ids = 0

  @After
  fun stop() = server.stop(0)

  /**
   * Fills in apiId and extension only when the fields lack them, so a test can override either
   * one.
   */
  private fun json(method: String, fields: String, plugin: String): String {
    val request = JSONObject(fields).put("method", method)
    if (!request.has("apiId")) request.put("apiId", apiId)
    if (!request.has("extension")) request.put("extension", JSONObject().put("url", "http://127.0.0.1:${server.address.port}/$plugin.cs3").put("version", "1"))
    return request.toString()
  }

  /**
   * Strips only the resolve prefix, so results parse as JSON while rejections keep their full
   * text.
   */
  private fun request(method: String, fields: String = "{}", plugin: String = "TestPlugin") =
    host.call("NxCloudStream", "request", JSONArray().put("${++ids}").put(json(method, fields, plugin))).removePrefix("resolve: ")

  private fun requestLater(id: String, method: String, fields: String = "{}", plugin: String = "TestPlugin") =
    JsHost.HostPromise().also { module.request(id, json(method, fields, plugin), it) }

  private fun error(message: String) = "reject CLOUDSTREAM_ERROR: $message"

  @Test
  fun installListsProvidersWithClonesAndCapabilities() {
    // One clone of the test provider; the padded name checks that Mine comes back trimmed.
    val clone = """{"extension":{"url":"http://127.0.0.1:${server.address.port}/TestPlugin.cs3","version":"1","siteClones":[
      {"id":"site:mine","baseApiId":"$apiId","name":" Mine ","mainUrl":"https://mine.test"}]}}"""
    val providers = JSONArray(request("install", clone))
    assertEquals(
      """{"id":"${apiId.replace("/", "\\/")}","name":"Test","language":"en","requiresSiteClone":false,"hasSettings":false,"types":["movie","series"],""" +
        """"syncIds":["imdb"],"pages":[{"name":"Popular","data":"popular","horizontal":false}]}""",
      providers.getJSONObject(0).toString(),
    )
    assertEquals("site:mine $apiId Mine", providers.getJSONObject(1).run { "${get("id")} ${get("baseApiId")} ${get("name")}" })
    assertEquals("https://mine.test/2", JSONObject(request("search", JSONObject(clone).put("apiId", "site:mine").put("query", "q").put("page", 2).toString()))
      .getJSONArray("items").getJSONObject(0).getString("url"))
    assertEquals("""{"hasSettings":false}""", request("capabilities"))
  }

  @Test
  fun searchAndCatalogSections() {
    assertEquals("""{"items":[{"name":"T2","url":"https:\/\/site.test\/2","type":"movie"}],"hasNext":true}""", request("search", """{"query":"q","page":2}"""))
    val catalog = JSONObject(request("catalog"))
    // The main page sends two New lists and one empty list. The items keep each url once, in
    // first-seen order, which gives 1, 2, 3.
    assertEquals(listOf(1, 2, 3).map { "https://site.test/$it" }, catalog.getJSONArray("items").let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("url") } })
    // Section ids are JSON arrays of name and list index, which keeps the two New lists apart; the
    // empty list gets no section.
    assertEquals(listOf("[\"New\",0]", "[\"New\",1]"), catalog.getJSONArray("sections").let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("id") } })
    val section = JSONObject(request("catalog", JSONObject().put("section", "[\"New\",1]").toString())).getJSONArray("sections")
    assertEquals("""[{"id":"[\"New\",1]","name":"New","items":[{"name":"T2","url":"https:\/\/site.test\/2","type":"movie","horizontal":false},""" +
      """{"name":"T3","url":"https:\/\/site.test\/3","type":"movie","horizontal":false}]}]""", section.toString())
    assertEquals(error("This provider has no browsing catalogs. Use Search."), request("catalog", """{"catalog":3}"""))
  }

  @Test
  fun resolveChecksTheIdentifier() {
    // The imdb id tt42 goes through getLoadUrl and gives mainUrl/Imdb/tt42.
    assertEquals("""{"url":"https:\/\/site.test\/Imdb\/tt42"}""", request("resolve", """{"syncType":"imdb","syncId":"tt42"}"""))
    assertEquals(error("Invalid content identifier."), request("resolve", """{"syncType":"IMDB","syncId":"42"}"""))
    assertEquals(error("Unsupported identifier type."), request("resolve", """{"syncType":"anilist","syncId":"42"}"""))
    assertEquals(error("This provider does not support the selected identifier."), request("resolve", """{"syncType":"tmdb","syncId":"42"}"""))
  }

  @Test
  fun detailsOfMovieSeriesAndAnime() {
    val movie = JSONObject(request("details", """{"url":"https://site.test/movie"}"""))
    // A Score of 4.0 out of 5 is expected as rating 8, and a movie has no episodes.
    assertEquals("M movie 8 0", movie.run { "${get("name")} ${get("type")} ${get("rating")} ${getJSONArray("episodes").length()}" })
    val series = JSONObject(request("details", """{"url":"https://site.test/series"}""")).getJSONArray("episodes")
    // The second series episode is e2 in season 1 and is numbered 2, though it was built without a
    // number.
    assertEquals("series e2 1 2", "series ${series.getJSONObject(1).get("data")} ${series.getJSONObject(1).get("season")} ${series.getJSONObject(1).get("episode")}")
    val anime = JSONObject(request("details", """{"url":"https://site.test/anime"}""")).getJSONArray("episodes")
    // Anime episodes are listed per dub status and carry that status, with Dubbed first in the
    // expected output.
    assertEquals("Dubbed dub1 Subbed sub1", (0..1).joinToString(" ") { anime.getJSONObject(it).run { "${get("dub")} ${get("data")}" } })
    assertEquals(error("Provider could not load this title."), request("details", """{"url":"https://site.test/gone"}"""))
  }

  @Test
  fun streamsKeepPlayableLinksWithTheirContext() {
    // loadLinks emits four links; the torrent and magnet links are dropped, leaving HLS and then
    // DASH.
    val links = JSONArray(request("streams", """{"url":"https://site.test/movie"}"""))
    assertEquals(2, links.length())
    val hls = links.getJSONObject(0)
    // The HLS link's referer becomes a header, and its interceptor earns it a requestContext id.
    assertEquals("https://cdn.test/m.m3u8 m3u8 https://site.test/ true", hls.run { "${get("url")} ${get("type")} ${getJSONObject("headers").get("referer")} ${get("requestContext") is String}" })
    assertEquals("""[{"url":"https:\/\/cdn.test\/m.vtt","lang":"en"}]""", hls.getJSONArray("subtitles").toString())
    val drm = links.getJSONObject(1)
    // The DASH link has no interceptor, so it has no requestContext, and it carries DrmSupport's
    // clear-key object.
    assertEquals("""mpd false {"type":"clearkey","licenseServer":null,"keyIds":["k1"],"keys":["v1"]}""", drm.run { "${get("type")} ${has("requestContext")} ${get("drm")}" })
    // episodeIndex 1 picks e2, whose data names the stream; a null index with dub Dubbed picks
    // dub1.
    assertEquals("https://cdn.test/e2.m3u8", JSONArray(request("streams", """{"url":"https://site.test/series","episodeIndex":1}""")).getJSONObject(0).get("url"))
    assertEquals("https://cdn.test/dub1.m3u8", JSONArray(request("streams", """{"url":"https://site.test/anime","episodeIndex":null,"dub":"Dubbed"}""")).getJSONObject(0).get("url"))
    assertEquals(error("The requested episode is not available on this provider."), request("streams", """{"url":"https://site.test/series","episodeIndex":null,"episode":3}"""))
  }

  @Test
  fun settingsOpenOnTheActivityAndACompletedOneReloadsTheExtension() {
    // loads is static, so the count is reset to zero here.
    SettingsPlugin.loads = 0
    assertEquals("""{"hasSettings":true}""", request("capabilities", plugin = "SettingsPlugin"))
    val settings = requestLater("s", "settings", plugin = "SettingsPlugin")
    val fragments = host.activity.supportFragmentManager
    // Pumps the main looper until the dialog fragment is attached, pausing between passes so the
    // module can post its work.
    while (fragments.findFragmentByTag("settings") == null) ShadowLooper.idleMainLooper().also { Thread.sleep(5) }
    // The request is still pending, because SettingsDialogs waits until every opened fragment is
    // destroyed.
    assertTrue(!settings.result.isDone)
    (fragments.findFragmentByTag("settings") as DialogFragment).dismiss()
    assertEquals("""resolve: {"opened":true,"completed":true}""", host.await(settings.result))
    request("capabilities", plugin = "SettingsPlugin")
    // The completed settings screen made the next request load the plugin again, which gives two
    // loads.
    assertEquals(2, SettingsPlugin.loads)
    assertEquals(error("This extension has no settings screen."), request("settings"))
  }

  @Test
  fun aBusyIdIsRefusedAndCancelRejects() {
    // A wait query suspends in the provider until it is cancelled, which keeps the id w busy.
    val waiting = requestLater("w", "search", """{"query":"wait"}""")
    assertEquals("reject CLOUDSTREAM_BUSY: Provider queue is full. Please try again.", host.await(requestLater("w", "capabilities").result))
    Thread.sleep(200)
    module.cancel("w")
    assertEquals("reject CLOUDSTREAM_CANCELLED: Provider request cancelled.", host.await(waiting.result))
  }

  @Test
  fun extensionsThatCannotBeLoadedAndUnknownProvidersAreRejected() {
    // Each load failure has its own message: a bad scheme, an HTTP status, an archive without
    // classes.dex, a plugin that registers nothing, and an apiId the extension no longer provides.
    assertEquals(error("Extension URL must use HTTP or HTTPS."), request("install", """{"extension":{"url":"ftp://127.0.0.1/x.cs3","version":"1"}}"""))
    assertEquals(error("Extension download failed (HTTP 404)."), request("install", plugin = "missing"))
    assertEquals(error("Not a CloudStream extension."), request("install", plugin = "plain"))
    assertEquals(error("This extension did not register any providers, extractors or settings."), request("install", plugin = "EmptyPlugin"))
    assertEquals(error("Provider changed. Update this extension in NxBox."), request("search", """{"apiId":"other","query":"q"}"""))
  }
}

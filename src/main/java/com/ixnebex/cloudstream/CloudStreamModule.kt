/*
 * Bridges React Native calls to CloudStream extension plugins. Each request arrives as JSON with a
 * caller-chosen id and runs as a coroutine on a two-thread pool. Its promise settles exactly once,
 * whether the request finishes, fails or is cancelled. Every request first loads the extension: it
 * downloads and caches the archive if needed, dex-loads the plugin class and records which MainAPI
 * providers that plugin added to the global APIHolder registry. The method field then selects
 * capabilities, settings, install metadata or a provider call (search, catalog, resolve, details,
 * streams), and the result is returned as a JSON string. Loaded extensions are cached by a hash of
 * URL and version under a mutex, and are removed from the global registries when they are
 * replaced, reconfigured or when the module is invalidated.
 */
package com.ixnebex.cloudstream

import android.content.res.AssetManager
import android.content.res.Resources
import androidx.fragment.app.FragmentActivity
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.lagradost.api.setContext
import com.lagradost.cloudstream3.APIHolder
import com.lagradost.cloudstream3.AnimeLoadResponse
import com.lagradost.cloudstream3.CloudStreamApp
import com.lagradost.cloudstream3.CommonActivity
import com.lagradost.cloudstream3.Episode
import com.lagradost.cloudstream3.LiveStreamLoadResponse
import com.lagradost.cloudstream3.LoadResponse
import com.lagradost.cloudstream3.MainAPI
import com.lagradost.cloudstream3.MainPageRequest
import com.lagradost.cloudstream3.MovieLoadResponse
import com.lagradost.cloudstream3.SearchResponse
import com.lagradost.cloudstream3.SubtitleFile
import com.lagradost.cloudstream3.TvSeriesLoadResponse
import com.lagradost.cloudstream3.TvType
import com.lagradost.cloudstream3.plugins.BasePlugin
import com.lagradost.cloudstream3.plugins.Plugin
import com.lagradost.cloudstream3.utils.ExtractorLink
import com.lagradost.cloudstream3.utils.extractorApis
import dalvik.system.DexClassLoader
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.lang.ref.WeakReference
import java.security.MessageDigest
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.zip.ZipFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import org.mozilla.javascript.ContextFactory

class CloudStreamModule(private val context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
  /**
   * Two worker threads bound how many requests execute at once. Further launched jobs wait for a
   * free thread.
   */
  private val dispatcher = Executors.newFixedThreadPool(2).asCoroutineDispatcher()
  private val scope = CoroutineScope(SupervisorJob() + dispatcher)
  /**
   * Maps caller-supplied request ids to running jobs so cancel can find them. The completion
   * handler removes an entry only while it still maps to the same job.
   */
  private val jobs = ConcurrentHashMap<String, Job>()
  /**
   * Serializes loading, replacing and settings-driven eviction of extensions, so concurrent
   * requests for one key never dex-load it twice.
   */
  private val lock = Mutex()
  /**
   * Keyed by the SHA-256 hex of the extension URL plus cacheVersion, or version when cacheVersion
   * is absent.
   */
  private val loaded = ConcurrentHashMap<String, Loaded>()
  private val http = OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).callTimeout(45, TimeUnit.SECONDS).build()
  /**
   * Downloaded archives are kept here as <key>.cs3 and reused whenever the file already exists.
   */
  private val directory = File(context.filesDir, "cloudstream-extensions").also(File::mkdirs)

  override fun getName() = "NxCloudStream"

  /**
   * The cancelled job's completion handler rejects the promise with CLOUDSTREAM_CANCELLED unless
   * it has already settled. Unknown ids do nothing.
   */
  @ReactMethod fun cancel(id: String) { jobs[id]?.cancel() }

  @ReactMethod
  fun request(id: String, json: String, promise: Promise) {
    // Refuses a payload over 1,048,576 characters, a seventh concurrent job, or an id that is
    // still tracked.
    if (json.length > 1_048_576 || jobs.size >= 6 || jobs.containsKey(id)) {
      promise.reject("CLOUDSTREAM_BUSY", "Provider queue is full. Please try again.")
      return
    }
    // The job body and the completion handler both race on this flag, so exactly one of them
    // resolves or rejects the promise.
    val settled = AtomicBoolean(false)
    // Started lazily so the job is in jobs and has its completion handler before it can run. A job
    // that finished before registration would leave a stale entry that jobs.remove(id, job) had
    // already missed.
    val job = scope.launch(start = CoroutineStart.LAZY) {
      val result = runCatching { execute(JSONObject(json)) }
      // A cancelled job skips this block and leaves the rejection to the completion handler.
      if (currentCoroutineContext().isActive && settled.compareAndSet(false, true)) {
        result.onSuccess { promise.resolve(it.toString()) }
          .onFailure { promise.reject("CLOUDSTREAM_ERROR", it.localizedMessage ?: "Provider request failed.") }
      }
    }
    jobs[id] = job
    // Runs on normal completion, failure and cancellation alike.
    job.invokeOnCompletion {
      jobs.remove(id, job)
      if (!settled.get()) promise.reject("CLOUDSTREAM_CANCELLED", "Provider request cancelled.")
    }
    job.start()
  }

  /**
   * Loads the extension first, then dispatches on method. Only install passes refreshSettings, so
   * a plugin marked settingsDirty is reloaded there.
   */
  private suspend fun execute(request: JSONObject): Any {
    val extension = request.getJSONObject("extension")
    val loadedExtension = load(extension, request.optString("method") == "install")
    if (request.optString("method") == "capabilities") {
      // Reports only whether the plugin is a Plugin with a non-null openSettings.
      return JSONObject().put("hasSettings", (loadedExtension.plugin as? Plugin)?.openSettings != null)
    }
    if (request.getString("method") == "settings") {
      val openSettings = (loadedExtension.plugin as? Plugin)?.openSettings ?: throw IllegalStateException("This extension has no settings screen.")
      val activity = context.currentActivity ?: throw IllegalStateException("Open this extension from NxBox to change its settings.")
      // A FragmentActivity gets the dialog and its completion result. Any other activity runs
      // openSettings on the main thread, where completion cannot be observed, so it reports false.
      val configured = if (activity is FragmentActivity) {
        SettingsDialogs.show(activity, openSettings, extension.optString("name", "Extension"), (loadedExtension.plugin as? Plugin)?.resources)
      } else {
        withContext(Dispatchers.Main) { openSettings(activity) }
        false
      }
      // Acts only if this same instance is still cached. A completed configuration evicts and
      // unregisters it so the next request reloads it with the new settings. Otherwise it is
      // marked dirty so the next install reloads it.
      return JSONObject().put("opened", true).put("completed", configured).also {
        lock.withLock {
          val key = key(request.getJSONObject("extension"))
          if (loaded[key] === loadedExtension) {
            if (configured) {
              loaded.remove(key)
              unregister(loadedExtension)
            } else {
              loadedExtension.settingsDirty = true
            }
          }
        }
      }
    }
    val apis = loadedExtension.apis
    val sites = loadedExtension.sites
    val playbackOwner = loadedExtension.playbackOwner
    // Each clone carries its own id, MainAPI, base provider id and mutex, held in the
    // per-extension registry built from the plain apis and the extension JSON.
    val clones = sites.loadClones(apis, request.getJSONObject("extension"))
    // Install lists plain providers first (baseApiId null), then clones. requiresSiteClone flags
    // the class checked by name whose mainUrl does not split into three comma parts. A provider
    // with a main page but no declared pages is offered one "Home" page with empty data. Sync ids
    // are limited to imdb and tmdb.
    if (request.getString("method") == "install") return JSONArray(((apis.map { Triple(apiId(it), it, null) }) +
      clones.map { Triple(it.id, it.api, it.baseApiId) }).map { (id, provider, baseApiId) ->
      JSONObject().put("id", id).put("baseApiId", baseApiId).put("name", provider.name).put("language", provider.lang)
        .put("requiresSiteClone", provider.javaClass.name == "com.xtreamiptv.XtreamIPTV" && provider.mainUrl.split(',').size != 3)
        .put("hasSettings", (loadedExtension.plugin as? Plugin)?.openSettings != null)
        .put("types", JSONArray(provider.supportedTypes.map(::mediaType).distinct()))
        .put("syncIds", JSONArray(provider.supportedSyncNames.map { it.name.lowercase() }.filter { it == "imdb" || it == "tmdb" }))
        .put("pages", JSONArray(if (provider.hasMainPage) provider.mainPage.map { JSONObject().put("name", it.name).put("data", it.data).put("horizontal", it.horizontalImages) }.ifEmpty { listOf(JSONObject().put("name", "Home").put("data", "").put("horizontal", false)) } else emptyList()))
    })
    // Clone ids are checked before plain ids, and calls into one clone run one at a time under its
    // mutex.
    val configured = clones.firstOrNull { it.id == request.getString("apiId") }
    if (configured != null) return configured.mutex.withLock { executeApi(configured.api, request, configured, playbackOwner) }
    // apiId joins class name, name and mainUrl, so a provider whose name or URL changed after
    // install no longer matches.
    val plain = apis.firstOrNull { apiId(it) == request.getString("apiId") }
      ?: throw IllegalStateException("Provider changed. Update this extension in NxBox.")
    return executeApi(plain, request, null, playbackOwner)
  }

  private suspend fun executeApi(api: MainAPI, request: JSONObject, site: SiteCloneRegistry.Site?, playbackOwner: String): Any {
    // For the class checked by name, mainUrl must have exactly three non-empty comma-separated
    // parts: "a,b,c" passes, while "a,,c" and "a,b" are rejected.
    if (api.javaClass.name == "com.xtreamiptv.XtreamIPTV") {
      val parts = api.mainUrl.split(',')
      if (parts.size != 3 || parts.any { it.length <= 0 }) throw IllegalArgumentException("Open this extension in NxBox and use Clone site to enter your IPTV server, username and password.")
    }
    // On a clone whose catalog has not been fetched yet, streams first loads page 1 of the home
    // catalog once and then marks it ready.
    if (api.javaClass.name == "com.xtreamiptv.XtreamIPTV" && site?.catalogReady == false && request.getString("method") == "streams") {
      api.getMainPage(1, MainPageRequest("Home", "", false))
      site.catalogReady = true
    }

    return when (request.getString("method")) {
      "search" -> api.search(request.getString("query"), request.optInt("page", 1)).let {
        // Results are capped at 500. A null response yields an empty list with hasNext false.
        JSONObject().put("items", JSONArray(it?.items?.take(500)?.map(::searchItem) ?: emptyList<JSONObject>())).put("hasNext", it?.hasNext == true)
      }
      "catalog" -> {
        val index = request.optInt("catalog", 0)
        val page = api.mainPage.getOrNull(index)
        // A missing page index is allowed only at index 0 on a provider that has a main page but
        // declares none, matching the synthetic "Home" page from install.
        if (page == null && (!api.hasMainPage || api.mainPage.isNotEmpty() || index != 0)) throw IllegalArgumentException("This provider has no browsing catalogs. Use Search.")
        api.getMainPage(request.optInt("page", 1), MainPageRequest(page?.name ?: "Home", page?.data ?: "", page?.horizontalImages ?: false)).also { site?.catalogReady = true }.let { home ->
          val selected = request.optString("section", "")
          // Splits 500 items across the non-empty sections among the first 100. For example, 3
          // such sections get 166 each. A selected section may take all 500. coerceAtLeast(1)
          // avoids dividing by zero when every section is empty.
          val perSectionLimit = home?.items?.take(100).orEmpty().count { it.list.isNotEmpty() }.coerceAtLeast(1).let { if (selected.isNotEmpty()) 500 else (500 / it) }
          // Items still allowed across all sections.
          var remaining = 500
          val sectionItems = home?.items.orEmpty().take(100).mapIndexedNotNull { index, section ->
            val id = JSONArray().put(section.name).put(home?.items.orEmpty().take(index).count { it.name == section.name }).toString()
            if (selected.isNotEmpty() && selected != id) return@mapIndexedNotNull null
            // Deduplicates by URL within the section, and takes at most min(remaining,
            // perSectionLimit) so the total never exceeds 500. Sections that end up empty are
            // dropped.
            section.list.distinctBy { it.url }.take(minOf(remaining, perSectionLimit)).map {
              searchItem(it).put("horizontal", section.isHorizontalImages || page?.horizontalImages == true)
            }.also { remaining -= it.size }.takeIf { it.isNotEmpty() }?.let {
              JSONObject().put("id", id).put("name", section.name).put("items", JSONArray(it))
            }
          }
          // The flat item list merges all sections and keeps the first occurrence of each URL.
          JSONObject().put("items", JSONArray(sectionItems.flatMap { section -> (0 until section.getJSONArray("items").length()).map { section.getJSONArray("items").getJSONObject(it) } }.distinctBy { it.optString("url") }))
            .put("sections", JSONArray(sectionItems))
            .put("hasNext", home?.hasNext == true)
        }
      }
      "resolve" -> {
        // The requested type is matched case-insensitively against the provider's sync names, and
        // only imdb and tmdb are accepted.
        val type = api.supportedSyncNames.firstOrNull { it.name.equals(request.getString("syncType"), true) }
          ?: throw IllegalStateException("This provider does not support the selected identifier.")
        if (!type.name.equals("imdb", true) && !type.name.equals("tmdb", true)) throw IllegalArgumentException("Unsupported identifier type.")
        val value = request.getString("syncId")
        // An imdb id must be "tt" followed by digits, such as tt123. A tmdb id must be digits
        // only, such as 550.
        if (!(if (type.name.equals("imdb", true)) value.matches("tt\\d+".toRegex()) else value.matches("\\d+".toRegex()))) throw IllegalArgumentException("Invalid content identifier.")
        JSONObject().put("url", api.getLoadUrl(type, value) ?: throw IllegalStateException("This provider could not match the selected identifier."))
      }
      "details" -> {
        api.load(request.getString("url"))?.let(::details) ?: throw IllegalStateException("Provider could not load this title.")
      }
      "streams" -> {
        // When data is supplied, load is skipped, so content stays null and isLive later reports
        // false.
        val content = if (request.has("data")) null else api.load(request.getString("url"))
        val data = when {
          request.has("data") -> request.getString("data")
          content is MovieLoadResponse -> content.dataUrl
          content is LiveStreamLoadResponse -> content.dataUrl
          content != null -> {
            // episodeIndex indexes the flattened list (anime dub groups in ordinal order).
            // Otherwise the first episode matching season, episode number and, when given, dub
            // wins. A missing season counts as 1 and a missing number as its position plus one.
            val episodes = episodes(content)
            ((if (!request.isNull("episodeIndex")) episodes.getOrNull(request.getInt("episodeIndex")) else null)
              ?: episodes.withIndex().firstOrNull { (index, item) ->
                val episode = item.second
            (episode.season ?: 1) == request.optInt("season", 1) &&
                (episode.episode ?: index + 1) == request.optInt("episode", 1) &&
                (request.isNull("dub") || (item.first ?: "") == request.optString("dub"))
          }?.value)
            ?.second
            ?.data
            ?: throw IllegalStateException("The requested episode is not available on this provider.")
          }
          else -> throw IllegalStateException("Title is unavailable.")
        }
        // Synchronized lists let loadLinks callbacks append from any thread. At most 100 subtitles
        // and 200 links with HTTP or HTTPS URLs are kept, and link types named with TORRENT or
        // MAGNET are skipped.
        val subtitles = Collections.synchronizedList(mutableListOf<SubtitleFile>())
        val links = Collections.synchronizedList(mutableListOf<ExtractorLink>())
        api.loadLinks(data, false, { subtitle -> if (subtitles.size < 100 && subtitle.url.httpUrl()) subtitles.add(subtitle) }) { link -> if (links.size < 200 && link.url.httpUrl() && !link.type.name.contains("TORRENT") && !link.type.name.contains("MAGNET")) links.add(link) }
        // Iteration holds the list lock because a synchronized list guards only single calls, not
        // traversal.
        val sharedSubtitles = synchronized(subtitles) {
          JSONArray(subtitles.distinctBy { it.url }.map { JSONObject().put("url", it.url).put("lang", it.lang) })
        }
        synchronized(links) {
          JSONArray(links.distinctBy { it.url }.map { link ->
            val interceptor = api.getVideoInterceptor(link)
            JSONObject().put("url", link.url).put("name", link.name).put("quality", link.quality)
              .put("requestContext", interceptor?.let { PlaybackSessions.requestContext(playbackOwner, it) })
              .put("type", when { link.isM3u8 -> "m3u8"; link.isDash -> "mpd"; else -> JSONObject.NULL })
              .put("headers", JSONObject(link.allHeaders))
              .put("subtitles", sharedSubtitles)
              .put("drm", DrmSupport.drmFor(link))
              .put("isLive", content is LiveStreamLoadResponse || content?.type == TvType.Live)
              .put("audioTracks", JSONArray(link.audioTracks?.filter { it.url.httpUrl() }?.take(8)?.map { JSONObject().put("url", it.url).put("headers", JSONObject(it.headers ?: emptyMap<String, String>())) } ?: emptyList<JSONObject>()))
           })
        }
      }
      else -> throw IllegalStateException("Unsupported CloudStream operation.")
    }
  }

  override fun invalidate() {
    // Jobs are cancelled before extensions leave the global registries and before the thread pool
    // is closed.
    scope.cancel()
    loaded.values.forEach(::unregister)
    loaded.clear()
    dispatcher.close()
    super.invalidate()
  }

  private suspend fun load(extension: JSONObject, refreshSettings: Boolean = false): Loaded = lock.withLock {
    val key = key(extension)
    // A cached instance is reused unless refreshSettings is set and it is settingsDirty. In that
    // case it is unregistered and loaded again.
    loaded[key]?.let { if (!refreshSettings) return@withLock it; if (!it.settingsDirty) return@withLock it; unregister(it); loaded.remove(key) }
    // Caps the number of simultaneously loaded extensions at 64.
    if (loaded.size >= 64) throw IllegalArgumentException("Too many extensions are loaded. Disable unused extensions and restart the app.")
    val app = context.applicationContext
    // Points the library's global context holders at this app before any plugin code runs.
    setContext(WeakReference(app))
    CloudStreamApp.attach(context)
    CommonActivity.attach(context)
    ProviderRuntime.prepare()
    // Installs the Rhino global context factory only once, since a global factory can be set only
    // once per process.
    if (!ContextFactory.hasExplicitGlobal()) ContextFactory.initGlobal(object : ContextFactory() {
      // Scripts run in interpreted mode.
      override fun makeContext(): org.mozilla.javascript.Context = super.makeContext().apply { optimizationLevel = -1 }
    })
    val file = File(directory, "$key.cs3")
    if (!file.exists()) {
      val url = extension.getString("url")
      if (!url.httpUrl()) throw IllegalArgumentException("Extension URL must use HTTP or HTTPS.")
      // Downloads go to a .part file that must be a zip holding classes.dex and manifest.json
      // before it is renamed. The finally block deletes leftovers after a failure, and deletes
      // nothing after a successful rename.
      val temporary = File(directory, "$key.part")
      try {
        temporary.delete()
        // runInterruptible lets coroutine cancellation interrupt the blocking network and file IO.
        runInterruptible(Dispatchers.IO) {
          http.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) throw IllegalStateException("Extension download failed (HTTP ${response.code}).")
            val body = checkNotNull(response.body)
            // Rejects a declared length over 32 MiB early. An unknown length (-1) passes, and the
            // running total below enforces the same limit.
            if (body.contentLength() > 32L * 1024 * 1024) throw IllegalArgumentException("Extension is too large.")
            body.byteStream().use { input ->
              temporary.outputStream().use { output ->
                // The file is made read-only while the already open stream still writes to it.
                if (!temporary.setReadOnly()) throw IllegalStateException("Could not protect the extension file.")
                var total = 0
                val buffer = ByteArray(8 * 1024)
                while (true) {
                  val count = input.read(buffer)
                  if (count < 0) break
                  total += count
                  if (total > 32 * 1024 * 1024) throw IllegalArgumentException("Extension is too large.")
                  output.write(buffer, 0, count)
                }
                // Flushes the data to disk before the rename publishes the file.
                output.fd.sync()
              }
            }
          }
        }
        // A cancellation during the download stops here, before the archive is kept.
        currentCoroutineContext().ensureActive()
        ZipFile(temporary).use { if (it.getEntry("classes.dex") == null || it.getEntry("manifest.json") == null) throw IllegalArgumentException("Not a CloudStream extension.") }
        if (!temporary.renameTo(file)) throw IllegalStateException("Could not save the extension.")
      } finally {
        temporary.delete()
      }
    }
    // The manifest is read with a 64 KiB cap.
    val manifest = ZipFile(file).use { archive ->
      archive.getEntry("manifest.json")?.let { archive.getInputStream(it).use { input -> JSONObject(String(input.bounded(64 * 1024), Charsets.UTF_8)) } }
        ?: throw IllegalStateException("Extension manifest is missing.")
    }
    // The app class loader is the parent, so plugin code resolves CloudStream library classes from
    // the app.
    val loader = DexClassLoader(file.path, context.codeCacheDir.path, null, context.classLoader)
    // Snapshot of registered providers. Whatever appears after plugin.load belongs to this
    // extension.
    val before = synchronized(APIHolder.allProviders) { APIHolder.allProviders.toSet() }
    try {
      val plugin = loader.loadClass(manifest.getString("pluginClassName"))
        .getDeclaredConstructor().newInstance() as? BasePlugin ?: throw IllegalStateException("This extension requires an unsupported CloudStream runtime.")
      plugin.filename = file.path
      if (plugin is Plugin) {
        if (manifest.optBoolean("requiresResources")) {
          // Builds Resources through reflection on AssetManager.addAssetPath pointed at the
          // archive itself.
          plugin.resources = Resources(AssetManager::class.java.getDeclaredConstructor().newInstance().also { assets ->
            AssetManager::class.java.getMethod("addAssetPath", String::class.java).invoke(assets, file.path)
          }, context.resources.displayMetrics, context.resources.configuration)
        }
        // Passes the current activity when there is one, else the application context.
        plugin.load(context.currentActivity ?: context)
      } else plugin.load()
      val apis = synchronized(APIHolder.allProviders) { APIHolder.allProviders.filterNot { before.contains(it) } }
      // An extension must contribute providers, extractors tagged with its file path, or a
      // settings screen.
      if (apis.isEmpty() && extractorApis.none { it.sourcePlugin == file.path } && (plugin as? Plugin)?.openSettings == null) {
        throw IllegalArgumentException("This extension did not register any providers, extractors or settings.")
      }
      apis.forEach(MainAPI::init)
      currentCoroutineContext().ensureActive()
      // Releases earlier loads of the same URL under a different key, such as an older version.
      loaded.filterValues { it.url == extension.getString("url") }.forEach { (existingKey, existing) ->
        // Registries are global, so older loads of the same extension are released first.
        unregister(existing)
        loaded.remove(existingKey)
      }
      Loaded(extension.getString("url"), plugin, apis, loader).also { loaded[key] = it }
    } catch (error: Throwable) {
      // On any failure, including cancellation, removes providers added since the snapshot and
      // extractors from this file before rethrowing.
      synchronized(APIHolder.allProviders) {
        APIHolder.allProviders.filterNot { before.contains(it) }.forEach(APIHolder::removePluginMapping)
        APIHolder.allProviders.removeAll { !before.contains(it) }
      }
      extractorApis.removeAll { it.sourcePlugin == file.path }
      throw error
    }
  }

  /**
   * Releases playback contexts and site clones, then removes this extension's providers and
   * extractors from the global registries. Extractors are matched by the plugin's file path.
   */
  private fun unregister(extension: Loaded) {
    PlaybackSessions.release(extension.playbackOwner)
    extension.sites.clearAll()
    synchronized(APIHolder.allProviders) {
      extension.apis.forEach(APIHolder::removePluginMapping)
      APIHolder.allProviders.removeAll(extension.apis.toSet())
    }
    extractorApis.removeAll { it.sourcePlugin == extension.plugin.filename }
  }

  private fun apiId(api: MainAPI) = "${api.javaClass.name}:${api.name}:${api.mainUrl}"
  /**
   * Any type outside the series group, including null, counts as a movie.
   */
  private fun mediaType(type: TvType?) = when (type) { TvType.TvSeries, TvType.Anime, TvType.Cartoon, TvType.AsianDrama, TvType.OVA -> "series"; else -> "movie" }
  private fun searchItem(item: SearchResponse) = JSONObject().put("name", item.name).put("url", item.url).put("poster", item.posterUrl).put("type", mediaType(item.type))
  /**
   * Prefers cacheVersion over version, so "url:2" and "url:3" produce different 64-character hex
   * keys and separate cached files.
   */
  private fun key(extension: JSONObject) = "${extension.getString("url")}:${extension.optString("cacheVersion", extension.getString("version"))}".hash()
  private fun String.hash() = MessageDigest.getInstance("SHA-256").digest(toByteArray()).joinToString("") { "%02x".format(it) }
  private fun String.httpUrl() = startsWith("https://") || startsWith("http://")

  /**
   * Throws as soon as the total would pass the limit: with a 65,536 limit, 60,000 bytes read plus
   * another 8,192 fails.
   */
  private fun InputStream.bounded(limit: Int): ByteArray {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(8 * 1024)
    var total = 0
    while (true) {
      val count = read(buffer)
      if (count < 0) break
      if (total + count > limit) throw IllegalArgumentException("Extension exceeds the supported size limit.")
      total += count
      output.write(buffer, 0, count)
    }
    return output.toByteArray()
  }

  private fun details(response: LoadResponse): JSONObject {
    // At most 5,000 episodes are returned. A missing number falls back to the position in the
    // flattened list plus one, matching the streams lookup.
    val episodes = episodes(response).take(5_000).mapIndexed { index, (dub, episode) ->
      JSONObject().put("name", episode.name).put("season", episode.season ?: 1)
        .put("episode", episode.episode ?: index + 1).put("data", episode.data).put("dub", dub)
        .put("poster", episode.posterUrl).put("description", episode.description)
        .put("runtime", episode.runTime).put("date", episode.date)
    }
    return JSONObject().put("name", response.name).put("url", response.url)
      .put("poster", response.posterUrl).put("background", response.backgroundPosterUrl)
      .put("description", response.plot).put("year", response.year)
      .put("runtime", response.duration).put("type", loadType(response))
      .put("isLive", response is LiveStreamLoadResponse || response.type == TvType.Live)
      .put("genres", JSONArray(response.tags ?: emptyList<String>()))
      .put("rating", response.score?.toDouble(10)).put("episodes", JSONArray(episodes))
  }

  /**
   * TV series episodes carry a null dub. Anime groups are sorted by dub enum ordinal and tagged
   * with the enum name.
   */
  private fun episodes(response: LoadResponse): List<Pair<String?, Episode>> = when (response) {
    is TvSeriesLoadResponse -> response.episodes.map { null to it }
    is AnimeLoadResponse -> response.episodes.entries.sortedBy { it.key.ordinal }.flatMap { entry -> entry.value.map { entry.key.name to it } }
    else -> emptyList()
  }

  private fun loadType(response: LoadResponse) = when (response) {
    is TvSeriesLoadResponse, is AnimeLoadResponse -> "series"
    else -> "movie"
  }

  /**
   * Each load gets a fresh playbackOwner UUID. settingsDirty is only changed while holding lock.
   */
  private data class Loaded(
    val url: String,
    val plugin: BasePlugin,
    val apis: List<MainAPI>,
    val loader: ClassLoader,
    val sites: SiteCloneRegistry = SiteCloneRegistry(),
    var settingsDirty: Boolean = false,
    val playbackOwner: String = UUID.randomUUID().toString(),
  )
}

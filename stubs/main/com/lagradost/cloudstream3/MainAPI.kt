// Stand-in for the CloudStream extension API, which no registry serves: only the members that
// this app calls and those an extension calls to register itself.
package com.lagradost.cloudstream3

import android.content.Context
import com.lagradost.cloudstream3.utils.ExtractorLink
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import okhttp3.Interceptor

enum class TvType { Movie, TvSeries, Anime, Cartoon, AsianDrama, OVA, Live }

enum class DubStatus { Dubbed, Subbed }

enum class SyncIdName { Anilist, Imdb, Tmdb }

/** A provider of one site. Extensions subclass it and register it from their plugin. */
abstract class MainAPI {
  open var name = "NONE"
  open var mainUrl = "NONE"
  open var lang = "en"
  open val supportedTypes: Set<TvType> = setOf(TvType.Movie)
  open val supportedSyncNames: Set<SyncIdName> = emptySet()
  open val hasMainPage = false
  open val mainPage: List<MainPageData> = emptyList()

  open fun init() {}

  /**
   * Returns null when not overridden, whereas CloudStream's default throws NotImplementedError.
   */
  open suspend fun getMainPage(page: Int, request: MainPageRequest): HomePageResponse? = null

  open suspend fun search(query: String, page: Int): SearchResponseList? = null

  open suspend fun getLoadUrl(name: SyncIdName, id: String): String? = null

  /**
   * Returns null when not overridden, whereas CloudStream's default load throws
   * NotImplementedError.
   */
  open suspend fun load(url: String): LoadResponse? = null

  /**
   * Returns false when not overridden, whereas CloudStream's default loadLinks throws
   * NotImplementedError.
   */
  open suspend fun loadLinks(
    data: String,
    isCasting: Boolean,
    subtitleCallback: (SubtitleFile) -> Unit,
    callback: (ExtractorLink) -> Unit,
  ): Boolean = false

  open fun getVideoInterceptor(extractorLink: ExtractorLink): Interceptor? = null
}

object APIHolder {
  val allProviders: MutableList<MainAPI> = Collections.synchronizedList(mutableListOf())
  private val pluginMapping = ConcurrentHashMap<String, MainAPI>()

  fun addPluginMapping(plugin: MainAPI) {
    pluginMapping[plugin.name] = plugin
  }

  fun removePluginMapping(plugin: MainAPI) {
    pluginMapping.remove(plugin.name, plugin)
  }
}

object CloudStreamApp {
  var context: Context? = null
    private set

  fun attach(context: Context) {
    this.context = context
  }
}

object CommonActivity {
  var context: Context? = null
    private set

  fun attach(context: Context) {
    this.context = context
  }
}

data class MainPageData(val name: String, val data: String, val horizontalImages: Boolean = false)

data class MainPageRequest(val name: String, val data: String, val horizontalImages: Boolean)

class HomePageList(val name: String, val list: List<SearchResponse>, val isHorizontalImages: Boolean = false)

class HomePageResponse(val items: List<HomePageList>, val hasNext: Boolean = false)

class SearchResponse(val name: String, val url: String, val type: TvType? = null, val posterUrl: String? = null)

class SearchResponseList(val items: List<SearchResponse>, val hasNext: Boolean = false)

class SubtitleFile(val lang: String, val url: String)

/** A rating of [value] out of [max]. */
class Score(private val value: Double, private val max: Int) {
  fun toDouble(outOf: Int): Double = value * outOf / max
}

class Episode(
  val data: String,
  val name: String? = null,
  val season: Int? = null,
  val episode: Int? = null,
  val posterUrl: String? = null,
  val description: String? = null,
  val runTime: Int? = null,
  val date: Long? = null,
)

open class LoadResponse(val name: String, val url: String, val type: TvType) {
  var posterUrl: String? = null
  var backgroundPosterUrl: String? = null
  var plot: String? = null
  var year: Int? = null
  var duration: Int? = null
  var tags: List<String>? = null
  var score: Score? = null
}

class MovieLoadResponse(name: String, url: String, type: TvType, val dataUrl: String) : LoadResponse(name, url, type)

class LiveStreamLoadResponse(name: String, url: String, val dataUrl: String) : LoadResponse(name, url, TvType.Live)

class TvSeriesLoadResponse(name: String, url: String, type: TvType, val episodes: List<Episode>) :
  LoadResponse(name, url, type)

class AnimeLoadResponse(name: String, url: String, type: TvType, val episodes: Map<DubStatus, List<Episode>>) :
  LoadResponse(name, url, type)

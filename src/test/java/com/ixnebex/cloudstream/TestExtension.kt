/*
 * Test plugins and one provider that answers from fixed data. TestProvider echoes the search page,
 * returns overlapping main-page lists, switches load on the url's last segment and sends one link
 * of each kind from loadLinks. SettingsPlugin counts its loads and opens a dialog fragment as its
 * settings screen.
 */
package com.ixnebex.cloudstream

import android.content.Context
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.media3.common.C
import com.lagradost.cloudstream3.AnimeLoadResponse
import com.lagradost.cloudstream3.DubStatus
import com.lagradost.cloudstream3.Episode
import com.lagradost.cloudstream3.HomePageList
import com.lagradost.cloudstream3.HomePageResponse
import com.lagradost.cloudstream3.LoadResponse
import com.lagradost.cloudstream3.MainAPI
import com.lagradost.cloudstream3.MainPageData
import com.lagradost.cloudstream3.MainPageRequest
import com.lagradost.cloudstream3.MovieLoadResponse
import com.lagradost.cloudstream3.Score
import com.lagradost.cloudstream3.SearchResponse
import com.lagradost.cloudstream3.SearchResponseList
import com.lagradost.cloudstream3.SubtitleFile
import com.lagradost.cloudstream3.SyncIdName
import com.lagradost.cloudstream3.TvSeriesLoadResponse
import com.lagradost.cloudstream3.TvType
import com.lagradost.cloudstream3.plugins.Plugin
import com.lagradost.cloudstream3.utils.DrmExtractorLink
import com.lagradost.cloudstream3.utils.ExtractorLink
import com.lagradost.cloudstream3.utils.ExtractorLinkType
import kotlinx.coroutines.awaitCancellation
import okhttp3.Interceptor

/** Extensions the tests serve: each .cs3 names one of these plugin classes. */
class TestPlugin : Plugin() {
  /**
   * Registers one TestProvider, the provider that tests address by apiId.
   */
  override fun load(context: Context) = registerMainAPI(TestProvider())
}

/**
 * Registers nothing, which is the case install rejects.
 */
class EmptyPlugin : Plugin()

class SettingsPlugin : Plugin() {
  override fun load(context: Context) {
    loads++
    registerMainAPI(TestProvider())
    // The opener receives the activity; the settings tag lets the test find and dismiss the
    // dialog.
    openSettings = { DialogFragment().show((it as FragmentActivity).supportFragmentManager, "settings") }
  }

  companion object {
    /**
     * Static, so it survives across tests until it is reset.
     */
    var loads = 0
  }
}

class TestProvider : MainAPI() {
  override var name = "Test"
  override var mainUrl = "https://site.test"
  override val supportedTypes = setOf(TvType.Movie, TvType.Anime)
  override val supportedSyncNames = setOf(SyncIdName.Imdb, SyncIdName.Anilist)
  override val hasMainPage = true
  override val mainPage = listOf(MainPageData("Popular", "popular"))

  /**
   * Item n is named Tn with url mainUrl/n, so a clone's mainUrl changes the urls.
   */
  private fun item(n: Int) = SearchResponse("T$n", "$mainUrl/$n", TvType.Movie)

  override suspend fun search(query: String, page: Int): SearchResponseList {
    // awaitCancellation never returns normally, so a wait query stays pending until it is
    // cancelled.
    if (query == "wait") awaitCancellation()
    return SearchResponseList(listOf(item(page)), hasNext = true)
  }

  /**
   * Items 1 and 2 repeat across the lists and the None list is empty, giving duplicates and an
   * empty section.
   */
  override suspend fun getMainPage(page: Int, request: MainPageRequest) = HomePageResponse(
    listOf(HomePageList("New", listOf(item(1), item(2), item(1))), HomePageList("New", listOf(item(2), item(3))), HomePageList("None", emptyList())),
  )

  override suspend fun getLoadUrl(name: SyncIdName, id: String) = "$mainUrl/${name.name}/$id"

  /**
   * A last segment it does not know returns null, which is the not-found case.
   */
  override suspend fun load(url: String): LoadResponse? = when (url.substringAfterLast('/')) {
    "movie" -> MovieLoadResponse("M", url, TvType.Movie, "m").apply { score = Score(4.0, 5) }
    "series" -> TvSeriesLoadResponse("S", url, TvType.TvSeries, listOf(Episode("e1", season = 1), Episode("e2", season = 1)))
    "anime" -> AnimeLoadResponse("A", url, TvType.Anime, mapOf(DubStatus.Subbed to listOf(Episode("sub1")), DubStatus.Dubbed to listOf(Episode("dub1"))))
    else -> null
  }

  /**
   * Sends an https subtitle and a file subtitle, then HLS, clear-key DASH, torrent and magnet
   * links, each built from data.
   */
  override suspend fun loadLinks(data: String, isCasting: Boolean, subtitleCallback: (SubtitleFile) -> Unit, callback: (ExtractorLink) -> Unit): Boolean {
    subtitleCallback(SubtitleFile("en", "https://cdn.test/$data.vtt"))
    subtitleCallback(SubtitleFile("xx", "file:///$data.vtt"))
    callback(ExtractorLink("HLS", "https://cdn.test/$data.m3u8", "https://site.test/", 720, ExtractorLinkType.M3U8))
    callback(DrmExtractorLink("DRM", "https://cdn.test/$data.mpd", "", 1080, ExtractorLinkType.DASH, C.CLEARKEY_UUID, kid = "k1", key = "v1"))
    callback(ExtractorLink("Torrent", "https://cdn.test/$data.torrent", "", 0, ExtractorLinkType.TORRENT))
    callback(ExtractorLink("Magnet", "magnet:?xt=$data", "", 0, ExtractorLinkType.MAGNET))
    return true
  }

  /**
   * Only M3U8 links get a pass-through interceptor, so only they get a playback session.
   */
  override fun getVideoInterceptor(extractorLink: ExtractorLink) =
    if (extractorLink.isM3u8) Interceptor { it.proceed(it.request()) } else null
}

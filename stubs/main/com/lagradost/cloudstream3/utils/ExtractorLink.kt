// Stand-in for the CloudStream extension API, which no registry serves: only the members that
// this app calls and those an extension calls to register itself.
package com.lagradost.cloudstream3.utils

import java.util.Collections
import java.util.UUID

enum class ExtractorLinkType { VIDEO, M3U8, DASH, TORRENT, MAGNET }

class AudioFile(val url: String, val headers: Map<String, String>? = null)

open class ExtractorLink(
  val name: String,
  val url: String,
  val referer: String,
  val quality: Int,
  val type: ExtractorLinkType = ExtractorLinkType.VIDEO,
  val headers: Map<String, String> = emptyMap(),
  val audioTracks: List<AudioFile>? = null,
) {
  val isM3u8 get() = type == ExtractorLinkType.M3U8
  val isDash get() = type == ExtractorLinkType.DASH
  val allHeaders: Map<String, String>
    get() = if (referer.isBlank()) headers else headers + ("referer" to referer)
}

/** A link whose media is encrypted: [uuid] is the DRM scheme, [kid] and [key] the clear key. */
class DrmExtractorLink(
  name: String,
  url: String,
  referer: String,
  quality: Int,
  type: ExtractorLinkType,
  val uuid: UUID,
  val licenseUrl: String? = null,
  val kid: String? = null,
  val key: String? = null,
) : ExtractorLink(name, url, referer, quality, type)

/** An extractor an extension registers; [sourcePlugin] is the extension file it came from. */
abstract class ExtractorApi {
  var sourcePlugin: String? = null
}

val extractorApis: MutableList<ExtractorApi> = Collections.synchronizedList(mutableListOf())

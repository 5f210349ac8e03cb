/*
 * Picks the type string from the link's scheme UUID; a scheme the when does not name makes the
 * function return early from inside it.
 */
package com.ixnebex.cloudstream

import androidx.media3.common.C
import com.lagradost.cloudstream3.utils.DrmExtractorLink
import com.lagradost.cloudstream3.utils.ExtractorLink
import org.json.JSONArray
import org.json.JSONObject

object DrmSupport {
  /** The player's DRM settings for [link], or JSON null when it carries no DRM of a known scheme. */
  fun drmFor(link: ExtractorLink): Any {
    if (link !is DrmExtractorLink) return JSONObject.NULL
    val type = when (link.uuid) {
      C.CLEARKEY_UUID -> "clearkey"
      C.WIDEVINE_UUID -> "widevine"
      C.PLAYREADY_UUID -> "playready"
      else -> return JSONObject.NULL
    }
    // JSONObject.NULL keeps licenseServer present as null, because putting a plain null would
    // remove the key instead.
    return JSONObject().put("type", type).put("licenseServer", link.licenseUrl ?: JSONObject.NULL).apply {
      // listOfNotNull turns a missing kid or key into an empty array; kid k1 and key v1 give [k1]
      // and [v1].
      if (type == "clearkey") put("keyIds", JSONArray(listOfNotNull(link.kid))).put("keys", JSONArray(listOfNotNull(link.key)))
    }
  }
}

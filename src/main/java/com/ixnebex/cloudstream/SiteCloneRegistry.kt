/*
 * Builds provider copies that run an existing MainAPI class under a new name and address, from the
 * "siteClones" array of an extension's JSON. loadClones checks every definition and keeps an
 * existing Site when its base provider, name and address are unchanged. Otherwise it creates a
 * fresh instance of the base provider's class by reflection and runs init() on it. It then
 * replaces the whole map in one step. Any provider that leaves the map is unregistered through
 * APIHolder under the allProviders lock, and both public methods are synchronized on the registry,
 * so loads and clears never interleave.
 */
package com.ixnebex.cloudstream

import com.lagradost.cloudstream3.APIHolder
import com.lagradost.cloudstream3.MainAPI
import java.net.URI
import kotlinx.coroutines.sync.Mutex
import org.json.JSONArray
import org.json.JSONObject

class SiteCloneRegistry {
    /**
     * A reused Site is the same object, so its mutex and catalogReady state carry over across
     * reloads; a rebuilt one starts unlocked and not ready.
     */
    data class Site(
        val id: String,
        val baseApiId: String,
        val name: String,
        val mainUrl: String,
        val api: MainAPI,
        val mutex: Mutex = Mutex(),
        var catalogReady: Boolean = false
    )

    /**
     * Keyed by site id and kept in insertion order, so loadClones returns sites in definition
     * order.
     */
    private val sites = linkedMapOf<String, Site>()

    private fun unregisterApi(api: MainAPI) {
        synchronized(APIHolder.allProviders) {
            APIHolder.removePluginMapping(api)
        }
    }

    @Synchronized
    fun clearAll() {
        sites.values.forEach { unregisterApi(it.api) }
        sites.clear()
    }

    @Synchronized
    fun loadClones(apis: List<MainAPI>, extension: JSONObject): List<Site> {
        val definitions = extension.optJSONArray("siteClones") ?: JSONArray()
        // A missing "siteClones" becomes an empty array, so every current site is unregistered and
        // an empty list is returned.
        require(definitions.length() <= 8) { "An extension supports up to eight cloned sites." }
        // New entries are collected here so the live map stays untouched until every definition
        // has passed.
        val next = linkedMapOf<String, Site>()

        try {
            for (index in 0 until definitions.length()) {
                val definition = definitions.getJSONObject(index)
                val siteId = definition.getString("id")
                val baseApiId = definition.getString("baseApiId")
                val siteName = definition.getString("name").trim()
                val mainUrl = definition.getString("mainUrl")
                // A repeated id within the same array fails because next already holds it;
                // "site:my_site" passes, while "site:" or a space in the id fails.
                require(siteId.matches(Regex("site:[a-zA-Z0-9_-]{1,80}")) && siteId !in next) { "Invalid cloned site configuration." }
                require(siteName.isNotEmpty() && siteName.length <= 80) { "Invalid cloned site configuration." }
                require(mainUrl.length <= 8_192 && mainUrl.none { it == '\u0000' || it == '\r' || it == '\n' }) { "Invalid cloned site configuration." }
                // Only the text before the first comma is checked as a URL, but the full string is
                // stored as mainUrl.
                val parsed = URI(mainUrl.substringBefore(','))
                require(parsed.scheme in listOf("http", "https") && parsed.host != null && parsed.userInfo == null) { "Enter an HTTP or HTTPS site address." }
                // The base provider must match on its class, name and mainUrl together, so a
                // change to any of them makes the whole load fail.
                val base = apis.firstOrNull { "${it.javaClass.name}:${it.name}:${it.mainUrl}" == baseApiId }
                    ?: error("The original provider changed. Edit or remove its cloned site before updating.")
                // A site is reused only if all three values match. Otherwise a new instance is
                // built, and the old one is unregistered at the swap below.
                val current = sites[siteId]?.takeIf { it.baseApiId == baseApiId && it.name == siteName && it.mainUrl == mainUrl }
                val site = current ?: run {
                    val api = try {
                        // This needs a public no-argument constructor on the base provider's
                        // class.
                        base.javaClass.getDeclaredConstructor().newInstance()
                    } catch (_: ReflectiveOperationException) {
                        error("This provider cannot be cloned. Use its extension settings instead.")
                    }
                    api.name = siteName
                    api.mainUrl = mainUrl
                    api.lang = base.lang
                    try {
                        api.init()
                    } catch (throwable: Throwable) {
                        // init() may have registered plugin mappings before failing.
                        unregisterApi(api)
                        throw throwable
                    }
                    Site(siteId, baseApiId, siteName, mainUrl, api)
                }
                next[siteId] = site
            }
        } catch (throwable: Throwable) {
            // On failure, only instances created during this call are unregistered, compared by
            // identity. Reused sites and the live map are left as they were.
            next.values.filter { sites[it.id] !== it }.forEach { unregisterApi(it.api) }
            throw throwable
        }

        // After success, old instances that were not reused (by identity) are unregistered before
        // the swap.
        sites.values.filter { next[it.id] !== it }.forEach { unregisterApi(it.api) }
        sites.clear()
        sites.putAll(next)
        return next.values.toList()
    }
}

/*
 * Tests SiteCloneRegistry.loadClones directly against one TestProvider. Clone entries that are
 * unchanged keep their built objects, and changed ones are rebuilt. Any invalid list throws, and
 * the clones loaded before it stay in use.
 */
package com.ixnebex.cloudstream

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SiteCloneRegistryTest {
  private val registry = SiteCloneRegistry()
  private val apis = listOf(TestProvider())
  private val baseApiId = "com.ixnebex.cloudstream.TestProvider:Test:https://site.test"

  private fun site(id: String, url: String, name: String = "Site", base: String = baseApiId) =
    JSONObject().put("id", id).put("baseApiId", base).put("name", name).put("mainUrl", url)

  private fun load(vararg sites: JSONObject) = registry.loadClones(apis, JSONObject().put("siteClones", JSONArray(sites.toList())))

  /**
   * Returns the thrown message so each case can check the exact text.
   */
  private fun rejected(vararg sites: JSONObject): String? = assertThrows(Exception::class.java) { load(*sites) }.message

  @Test
  fun unchangedSitesAreReusedAndChangedOnesRebuilt() {
    // A mainUrl containing commas is kept whole, as the next line checks.
    val first = load(site("site:a", "https://a.test"), site("site:b", "https://b.test,user,pass"))
    assertEquals("Site https://b.test,user,pass en", first[1].api.run { "$name $mainUrl $lang" })
    val second = load(site("site:a", "https://a.test"), site("site:b", "https://b2.test"))
    // The same id, base and url give the identical entry object; a changed url builds a new
    // provider.
    assertSame(first[0], second[0])
    assertNotSame(first[1].api, second[1].api)
    // Leaving site:b out of the list removes it.
    assertEquals(listOf("site:a"), load(site("site:a", "https://a.test")).map { it.id })
  }

  @Test
  fun aRejectedListLeavesTheCurrentSites() {
    val current = load(site("site:a", "https://a.test"))
    // The rejected cases are duplicate ids, an id without the site: prefix, a blank name, a
    // non-HTTP address, an unknown base and nine sites.
    assertEquals("Invalid cloned site configuration.", rejected(site("site:b", "https://b.test"), site("site:b", "https://c.test")))
    assertEquals("Invalid cloned site configuration.", rejected(site("a", "https://a.test")))
    assertEquals("Invalid cloned site configuration.", rejected(site("site:a", "https://a.test", name = " ")))
    assertEquals("Enter an HTTP or HTTPS site address.", rejected(site("site:a", "ftp://a.test")))
    assertEquals("The original provider changed. Edit or remove its cloned site before updating.", rejected(site("site:a", "https://a.test", base = "gone")))
    assertEquals("An extension supports up to eight cloned sites.", rejected(*Array(9) { site("site:$it", "https://a.test") }))
    // After all those failures, the entry from the first load is still the one reused.
    assertSame(current[0], load(site("site:a", "https://a.test"))[0])
  }
}

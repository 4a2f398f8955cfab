/*
 * Robolectric tests of the brand safety checker against one key set: an English and a German
 * keyword plus one blocked domain. They cover which item fields and linked titles are scanned,
 * language and domain matching, a verdict cache tied to the ad instance, and traces that start
 * only when tracking is configured. They also cover a batch check run off the main thread and the
 * rules for posts placed next to ads, inside groups and in item sequences.
 */
package ads

import flipboard.gui.section.Group
import flipboard.model.Ad
import flipboard.model.BrandSafetyKeys
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testutil.*
import v9.c_2
import java.util.concurrent.TimeUnit.MILLISECONDS

@RunWith(RobolectricTestRunner::class)
class BrandSafetyTest {
    private val keys = BrandSafetyKeys(JSONObject("""{"keywords":{"en":["war"],"de":["krieg"]},"domains":["bad.example"]}"""))
    private val c = BrandSafetyChecker
    private fun item(json: String) = FeedItem(JSONObject(json))
    private fun safe(json: String) = c.isBrandSafe(item(json), Ad(JSONObject()), keys)
    private fun ad(id: String) = item("""{"id":"$id","adHolder":{"ad":{},"brandSafetyKeys":{"keywords":{"en":["war"]}}}}""")
    private fun group(vararg items: FeedItem) = Group(items.toList(), Group.PageType.REGULAR)
    private fun trackTraces() = FlipboardManager.instance.sharedPreferences.edit().putBoolean("config_brand_safety_tracking", true).commit()

    @Test
    fun keywordDomainLanguageIdAndCacheRules() {
        // Any one of these fields makes an item unsafe, and matching ignores case: "War" hits the
        // keyword "war".
        for (f in listOf("title", "plainText", "excerpt", "sourceURL", "authorDisplayName", "caption"))
            assertFalse(f, safe("""{"id":"1","$f":"a War"}"""))
        // The test expects a keyword after 150 filler words to be missed in the title but found in
        // a related topic's title.
        val far = "x ".repeat(150) + "war"
        assertTrue(safe("""{"id":"1","title":"$far"}"""))
        assertFalse(safe("""{"id":"1","relatedTopics":[{"remoteId":"r","title":"$far"}]}"""))
        // Section-link titles count for profile links but not for topic links.
        assertFalse(safe("""{"id":"1","sectionLinks":[{"remoteId":"r","title":"war","feedType":"profile"}]}"""))
        assertTrue(safe("""{"id":"1","sectionLinks":[{"remoteId":"r","title":"war","feedType":"topic"}]}"""))
        // Domains match as suffixes in any case, and the host of the source URL is checked too.
        assertFalse(safe("""{"id":"1","sourceDomain":"news.BAD.example"}"""))
        assertFalse(safe("""{"id":"1","language":"fr","sourceURL":"https://BAD.EXAMPLE/a"}"""))
        // With language "de,en" the German list applies but the English one does not: "war" passes
        // and "Krieg" fails.
        assertTrue(safe("""{"id":"1","language":"de,en","title":"war"}"""))
        assertFalse(safe("""{"id":"1","language":"de,en","title":"Krieg"}"""))
        // Whole words only, so "warfare" does not match.
        assertTrue(safe("""{"id":"1","title":"warfare"}"""))
        // An item without an id is judged unsafe.
        assertFalse(safe("""{"title":"calm"}"""))
        val ad = Ad(JSONObject())
        // The verdict is cached per item and ad: after the title turns calm, the same ad still
        // gets false, while a new ad instance rescans and passes.
        val cached = item("""{"id":"c","title":"war"}""")
        assertFalse(c.isBrandSafe(cached, ad, keys))
        cached.title = "calm"
        assertFalse(c.isBrandSafe(cached, ad, keys))
        assertTrue(c.isBrandSafe(cached, Ad(JSONObject()), keys))
    }

    @Test
    fun traceRunsOnlyWhenConfigured() {
        // Clears recorded traces so this test sees only its own.
        c_2.started.clear()
        safe("""{"id":"1","title":"war"}""")
        assertTrue(c_2.started.isEmpty())
        // Once tracking is enabled, exactly one stopped checkIsBrandSafe trace records one
        // unsafe-content hit.
        trackTraces()
        safe("""{"id":"1","title":"war"}""")
        val trace = c_2.started.single()
        assertEquals(mapOf("item_unsafe_content" to 1L), trace.metrics)
        assertTrue(trace.name == "checkIsBrandSafe" && trace.stopped)
    }

    @Test
    fun checkItemsRunsOffMainAndFailsWhenAnyIsUnsafe() {
        trackTraces()
        // Builds one item per title and subscribes a test observer to the batch check.
        fun check(vararg titles: String) = c.checkItemsBrandSafe(titles.map { item("""{"id":"$it","title":"$it"}""") }, Ad(JSONObject()), keys).test()
        c_2.started.clear()
        val ok = check("calm", "quiet")
        // Polls for up to five seconds (500 × 10 ms) for both traces, since the batch runs off the
        // main thread.
        repeat(500) { if (c_2.started.size < 2) Thread.sleep(10) }
        assertEquals(2, c_2.started.size)
        val bad = check("calm", "war")
        // Waits on the main looper until both streams end; a single unsafe item fails its whole
        // batch with IllegalArgumentException.
        awaitMain { ok.await(1, MILLISECONDS) && bad.await(1, MILLISECONDS) }
        ok.assertComplete()
        bad.assertError(IllegalArgumentException::class.java)
    }

    @Test
    fun precedingAdAndGroupChecks() {
        val post = item("""{"id":"p","title":"war"}""")
        // A post next to an ad passes with no group, or with a group whose ad has no keys. A group
        // holding an ad with keywords makes it fail.
        assertTrue(c.isBrandSafeForPrecedingAd(post, null))
        assertTrue(c.isBrandSafeForPrecedingAd(post, group(item("""{"id":"q"}"""))))
        assertTrue(c.isBrandSafeForPrecedingAd(post, group(item("""{"id":"r","adHolder":{"ad":{}}}"""))))
        assertFalse(c.isBrandSafeForPrecedingAd(post, group(item("""{"id":"q"}"""), ad("a1"))))
        // For an ad, a missing or empty group passes, but an unsafe post in the group fails it; a
        // post checked against its own group passes.
        assertTrue(c.isBrandSafeForGroup(ad("a2"), null))
        assertTrue(c.isBrandSafeForGroup(post, group(post)))
        assertTrue(c.isBrandSafeForGroup(ad("a3"), group()))
        assertFalse(c.isBrandSafeForGroup(ad("a4"), group(item("""{"id":"q"}"""), post)))
        // The sequence filter drops the ad between two unsafe posts. It also drops a group
        // containing an unsafe item, while keeping an ad whose earlier neighbor is safe.
        fun f(vararg i: FeedItem) = i.asSequence().filterBrandSafeItems(emptyList()).map { it.id }.toList()
        assertEquals(listOf("p", "p"), f(post, ad("a5"), post))
        assertEquals(listOf("q", "a6"), f(item("""{"id":"q"}"""), ad("a6"), item("""{"id":"g","type":"group","items":[{"id":"p","title":"war"}]}""")))
    }
}

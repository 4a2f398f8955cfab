/*
 * Robolectric tests of the preroll video ad tag builder. Each case puts settings in shared
 * preferences, then builds a tag URI from a topic section, a feed item, an optional ad and
 * optional brand-safety keys, and reads back five query parameters. The cases cover a fully filled
 * tag, a missing or unparsable base tag, opt-out flags, the duration buckets, and the ads loader's
 * language and listeners.
 */
package ads

import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import com.google.ads.interactivemedia.v3.api.AdEvent
import flipboard.model.Ad
import flipboard.model.BrandSafetyKeys
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class ImaAdTagBuilderTest {
    private val tag = "config_preroll_video_ad_tag"
    private val params = listOf("cust_params", "description_url", "iu", "us_privacy", "npa")
    /**
     * Booleans are stored as booleans and every other value as its string form.
     */
    private fun set(vararg kv: Pair<String, Any>) = FlipboardManager.instance.sharedPreferences.edit()
        .apply { kv.forEach { (k, v) -> if (v is Boolean) putBoolean(k, v) else putString(k, "$v") } }.commit()
    private fun build(meta: String, item: String, ad: String?, keys: BrandSafetyKeys? = null) = ImaAdTagBuilder.buildPrerollAdUri(
        Section("s/1", "S", "topic").apply { update(JSONObject("""{"meta":$meta}""")) }, FeedItem(JSONObject(item)), ad?.let { Ad(JSONObject(it)) }, keys)
    /**
     * Returns the parameters in the order of params; a null build fails here.
     */
    private fun query(meta: String, item: String, ad: String?, keys: BrandSafetyKeys? = null) = build(meta, item, ad, keys)!!.let { u -> params.map { u.getQueryParameter(it) } }
    private val hints = """"adHints":[{"type":"gam","targeting":{"topic":"tech"}}]"""

    @Test
    fun prerollTagCarriesItemAdSectionAndPrivacyParams() {
        set(tag to "https://a.x/ads?iu=/1/old&description_url=%5Bplaceholder%5D&cust_params=pos%3D9%26kw%3Da%3Db%26",
            "pref_key_flcpm_override" to "9.99", "pref_key_ad_unit_override" to "/6499/v", "IABUSPrivacy_String" to "1YNN", "IABTCF_TCString" to "CO1")
        // cust_params keeps the base kw value, resets pos to 0, and appends item, section, ad and
        // brand-safety fields. The overrides replace the ad unit and the 2.50 ad price, and
        // description_url becomes the item's source URL.
        assertEquals(listOf("pos=0&kw=a=b&publisher_id=pub-9&video_duration=s&section_id=s/1&topics=hw,ai&FLCPM=9.99&vastCDNKey=cdn&flint_bidder=b1&flint_ad_id=ad-7&video=1&topic=tech&bs_domains=b.x,w.x",
            "https://n.x/a", "/6499/v", "1YNN", "1"), query("{$hints}",
            """{"partnerId":"pub-9","duration":90,"sourceURL":"https://n.x/a","relatedTopics":[{"remoteId":"r","title":"hw"},{"remoteId":"t","title":"ai"}]}""",
            """{"type":"vast","flcpm":"2.50","flint_bidder":"b1","flint_ad_id":"ad-7","item":{"vastCDNKey":"cdn"}}""",
            BrandSafetyKeys(JSONObject("""{"domains":["b.x","w.x"]}"""))))
    }

    @Test
    fun prerollTagBranches() {
        // Returns null when no base tag is configured; the unparsable one below also gives null.
        assertNull(build("{}", "{}", null))
        set(tag to "not a url")
        // Next, a blank TCF string leaves npa out, and the description_url placeholder stays
        // because the item has no source URL.
        assertNull(build("{}", "{}", null))
        set(tag to "https://a.x/ads?iu=/1/old&description_url=%5Bplaceholder%5D", "IABTCF_TCString" to " ", "pref_key_tpg_opt_out" to true)
        // The section opt-out flag and the third-party opt-out preference each add their own
        // field, and no flint fields appear without them on the ad.
        assertEquals(listOf("video_duration=xs&section_id=s/1&topics=&FLCPM=2.50&pos=0&video=1&section_opt_out=1&tpg_opt_out=1", "[placeholder]", "/1/old", null, null),
            query("""{"adTargetingOptOut":true,$hints}""", "{}", """{"type":"vast","flcpm":"2.50"}"""))
        // An ad without the vast type sends no FLCPM.
        assertEquals("video_duration=xs&section_id=s/1&topics=&pos=0&video=1&tpg_opt_out=1", query("{}", "{}", """{"flcpm":"2.50"}""")[0])
        // 60 seconds or less is xs, 61 is s, 181 is m, 421 is l, 721 to 1199 is xl, and 1200 or a
        // negative value is lf. The bucket is read as the text between the first "n=" and the next
        // "&".
        for ((d, b) in listOf(60 to "xs", 61 to "s", 181 to "m", 421 to "l", 721 to "xl", 1199 to "xl", 1200 to "lf", -1 to "lf"))
            assertEquals("$d", b, query("{}", """{"duration":$d}""", null)[0]!!.substringAfter("n=").substringBefore("&"))
    }

    @Test
    fun adsLoaderHoldsLanguageAndListeners() {
        // The locale is switched only around creating the loader, which must take the German
        // language, and is restored in finally.
        val old = Locale.getDefault()
        Locale.setDefault(Locale.GERMANY)
        val events = AdEvent.AdEventListener {}
        val errors = AdErrorEvent.AdErrorListener {}
        val loader = try { ImaAdTagBuilder.createAdsLoader(RuntimeEnvironment.getApplication(), events, errors) } finally { Locale.setDefault(old) }
        assertEquals("de", loader.settings!!.language)
        assertSame(events, loader.eventListener)
        assertSame(errors, loader.errorListener)
    }
}

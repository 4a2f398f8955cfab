package flipboard.model

import org.json.JSONObject
import java.util.regex.Pattern

/** A link to a section: a topic, a profile, a subsection. */
class ValidSectionLink(json: JSONObject) {
    val remoteId: String = json.getString("remoteId")
    val title: String? = json.str("title")
    val feedType: String? = json.str("feedType")
}

class Ad(json: JSONObject) {
    val type: String? = json.str("type")
    val flcpm: String? = json.str("flcpm")
    val flint_bidder: String? = json.str("flint_bidder")
    val flint_ad_id: String? = json.str("flint_ad_id")
    /** The video item of a VAST ad. */
    val item: FeedItem? = json.optJSONObject("item")?.let(::FeedItem)

    fun isVast() = type == "vast"
}

class AdHolder(json: JSONObject) {
    val ad = Ad(json.getJSONObject("ad"))
    val brandSafetyKeys: BrandSafetyKeys? = json.optJSONObject("brandSafetyKeys")?.let(::BrandSafetyKeys)
}

/** Keywords per language and domains that an ad must not appear next to. */
class BrandSafetyKeys(json: JSONObject) {
    private val keywords = json.optJSONObject("keywords")?.let { k -> k.keys().asSequence().associateWith { k.getJSONArray(it).strings() } }.orEmpty()
    private val domains = json.optJSONArray("domains").strings()

    /** Whole words of the language's keywords, any case; null when it has none. */
    fun getRegexForLanguage(language: String): Pattern? = keywords[language]?.takeIf { it.isNotEmpty() }
        ?.let { words -> Pattern.compile(words.joinToString("|", "\\b(", ")\\b") { Pattern.quote(it) }, Pattern.CASE_INSENSITIVE) }

    fun getDomains() = domains
}

class AdHint(json: JSONObject) {
    val type: String? = json.str("type")
    val unit_id: String? = json.str("unit_id")
    val targeting: Map<String, String> = json.optJSONObject("targeting")?.let { t -> t.keys().asSequence().associateWith { t.getString(it) } }.orEmpty()
}

class Metric(json: JSONObject) {
    val type: String = json.getString("type")
    val value: Long = json.optLong("value")
    val displayName: String? = json.str("displayName")
}

/** A service the app talks to; only the app's own one is configured. */
class ConfigService(val id: String) {
    fun singularShareItemString() = "share"
}

/** An item as the section screen shows it. */
open class ValidItem<T>(val legacyItem: T) {
    companion object {
        fun of(item: FeedItem): ValidItem<FeedItem> {
            val link = item.sectionLinks?.firstOrNull()
            return when {
                item.type == "sectionLink" && link != null -> SectionLinkItem(item, link)
                item.type == "audio" -> AudioItem(item)
                item.type == "franchise" -> FranchiseItem(item)
                else -> ValidItem(item)
            }
        }
    }
}

class SectionLinkItem<T>(legacyItem: T, val link: ValidSectionLink) : ValidItem<T>(legacyItem)

class AudioItem<T>(legacyItem: T) : ValidItem<T>(legacyItem)

class FranchiseItem<T : Any>(legacyItem: T) : ValidItem<T>(legacyItem) {
    val title: String? get() = (legacyItem as? FeedItem)?.title
}

/*
 * Turns the content server's JSON for a feed item, its section and its image into objects whose
 * fields are all read once, in the constructors. Each field takes the value of one key of the JSON
 * object, and nested objects and arrays are built the same way, so a group's items are FeedItems
 * of their own. The item also keeps a list of observers: callers add or remove them and call
 * notifyCommentaryChanged when the item's likes or comments change.
 */
package flipboard.model

import org.json.JSONArray
import org.json.JSONObject

/**
 * isNull is true both for a missing key and for a JSON null, so both give null here instead of
 * text.
 */
internal fun JSONObject.str(name: String): String? = if (isNull(name)) null else optString(name)

/**
 * A null array, which optJSONArray gives for a missing key or a non-array value, maps to an empty
 * list; every element must be an object, or getJSONObject throws.
 */
internal fun <T> JSONArray?.mapObjects(map: (JSONObject) -> T): List<T> =
    if (this == null) emptyList() else (0 until length()).map { map(getJSONObject(it)) }

/**
 * Arrays of strings follow the same rule: a missing array gives an empty list.
 */
internal fun JSONArray?.strings(): List<String> = if (this == null) emptyList() else (0 until length()).map { getString(it) }

/** One item of a feed as the content server sends it. */
class FeedItem(json: JSONObject = JSONObject()) {
    /** Told when the item's likes or comments change. */
    interface CommentaryChangedObserver {
        fun onCommentaryChanged(item: FeedItem)
    }

    @JvmField var id: String? = json.str("id")
    @JvmField var type: String? = json.str("type")
    @JvmField var title: String? = json.str("title")
    @JvmField var language: String? = json.str("language")
    @JvmField var plainText: String? = json.str("plainText")
    @JvmField var strippedExcerptText: String? = json.str("excerpt")
    @JvmField var sourceURL: String? = json.str("sourceURL")
    @JvmField var sourceDomain: String? = json.str("sourceDomain")
    @JvmField var authorDisplayName: String? = json.str("authorDisplayName")
    @JvmField var captionText: String? = json.str("caption")
    /**
     * With no key the service is "flipboard"; canShare compares it with a ConfigService's id.
     */
    @JvmField var service: String = json.optString("service", "flipboard")
    @JvmField var urls: List<String>? = json.optJSONArray("urls")?.strings()
    /**
     * Never null: a missing array gives an empty list, while sectionLinks and items stay null.
     */
    @JvmField var relatedTopics: List<ValidSectionLink> = json.optJSONArray("relatedTopics").mapObjects(::ValidSectionLink)
    @JvmField var sectionLinks: List<ValidSectionLink>? = json.optJSONArray("sectionLinks")?.mapObjects(::ValidSectionLink)
    @JvmField var authorSectionLink: ValidSectionLink? = json.optJSONObject("authorSectionLink")?.let(::ValidSectionLink)
    @JvmField var topicSectionLink: ValidSectionLink? = json.optJSONObject("topicSectionLink")?.let(::ValidSectionLink)
    @JvmField var optOutSectionLink: ValidSectionLink? = json.optJSONObject("optOutSectionLink")?.let(::ValidSectionLink)
    @JvmField var section: FeedSection? = json.optJSONObject("section")?.let(::FeedSection)
    /**
     * A group's items are parsed into FeedItems here; primaryItem and selfAndItems read them.
     */
    @JvmField var items: List<FeedItem>? = json.optJSONArray("items")?.mapObjects(::FeedItem)
    @JvmField var adHolder: AdHolder? = json.optJSONObject("adHolder")?.let(::AdHolder)
    /** The ad this item shows, when it is a sponsored item. */
    @JvmField var flintAd: Ad? = adHolder?.ad
    @JvmField var isLiked = json.optBoolean("isLiked")
    @JvmField var isRead = json.optBoolean("isRead")
    /**
     * canRead and canUnread default to true when the key is missing; the other flags default to
     * false.
     */
    @JvmField var canRead = json.optBoolean("canRead", true)
    @JvmField var canUnread = json.optBoolean("canUnread", true)
    @JvmField var canReply = json.optBoolean("canReply")
    @JvmField var canMute = json.optBoolean("canMute")
    /**
     * The default reads sourceURL, which is declared above and is therefore already set here. With
     * no key, an item with a sourceURL gives true and one without gives false.
     */
    @JvmField var canShareLink = json.optBoolean("canShareLink", sourceURL != null)
    private val canShare = json.optBoolean("canShare", true)
    private val partnerId = json.str("partnerId")
    private val duration = json.optLong("duration")
    private val vastCDNKey = json.str("vastCDNKey")
    private val sponsoredStoryboard = json.optBoolean("sponsoredStoryboard")
    /** An action the item offers, such as a sign-up page. */
    @JvmField var actionURL: String? = json.optJSONObject("action")?.str("url")
    private val observers = mutableListOf<CommentaryChangedObserver>()

    val isGroup get() = type == "group"
    /** What muting the item mutes, and the key the section screen drops muted items by: the author, else the domain. */
    val muteSource: String? get() = authorDisplayName ?: sourceDomain
    /**
     * For a group with items [a, b] this gives a; with no items, or an empty list, it gives the
     * item itself.
     */
    val primaryItem: FeedItem get() = items?.firstOrNull() ?: this
    /** The item and the items it holds: what a group's row stands for. */
    val selfAndItems: List<FeedItem> get() = listOf(this) + items.orEmpty()
    /** A group is liked through its primary item; other items through themselves. */
    val itemForFlipboardLike: FeedItem? get() = primaryItem.takeIf { it.id != null }

    /**
     * Both must hold: the server allows sharing (true when the key is missing) and the service's
     * id equals the item's service. For example, an item with no keys and
     * ConfigService("flipboard") gives true.
     */
    fun canShare(service: ConfigService) = canShare && service.id == this.service
    fun isSponsoredStoryboard() = sponsoredStoryboard
    fun getPartnerID() = partnerId
    fun getDuration() = duration
    fun getSourceURL() = sourceURL
    fun getVastCDNKey() = vastCDNKey
    /**
     * Related topics without a title are dropped.
     */
    fun getRelatedTopicTags() = relatedTopics.mapNotNull { it.title }

    fun addObserver(observer: CommentaryChangedObserver) {
        // Adding an observer twice is ignored, so it is told once per change.
        if (observer !in observers) observers += observer
    }

    fun removeObserver(observer: CommentaryChangedObserver) {
        observers -= observer
    }

    /**
     * Iterating over a copy lets an observer remove itself from inside onCommentaryChanged without
     * breaking the loop.
     */
    fun notifyCommentaryChanged() = observers.toList().forEach { it.onCommentaryChanged(this) }
}

class FeedSection(json: JSONObject) {
    /**
     * getString throws when remoteid is missing, and that fails the parse of the whole enclosing
     * item.
     */
    val remoteid: String = json.getString("remoteid")
    val feedType: String? = json.str("feedType")
    val title: String? = json.str("title")
    val service: String = json.optString("service", "flipboard")
    val image: Image? = json.optJSONObject("image")?.let(::Image)
}

class Image(json: JSONObject) {
    val originalURL: String? = json.str("originalURL")
}

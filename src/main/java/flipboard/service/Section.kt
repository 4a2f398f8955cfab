/*
 * Holds a feed's identity and meta data and the items of its last load. update replaces them from
 * a content-server answer and then calls onUpdated. The Meta flags default to false, and the ad
 * hints to null, when the server leaves them out.
 */
package flipboard.service

import flipboard.model.AdHint
import flipboard.model.FeedItem
import flipboard.model.Metric
import flipboard.model.ValidSectionLink
import flipboard.model.mapObjects
import flipboard.model.str
import org.json.JSONObject
import io.reactivex.rxjava3.core.Observable
import rx.OptionalValue

/** A feed: its meta data from the content server and the items last loaded. */
class Section(@JvmField val remoteId: String, var title: String?, var feedType: String?, val service: String = "flipboard") {
    class Meta(json: JSONObject = JSONObject()) {
        @JvmField val adHints: List<AdHint>? = json.optJSONArray("adHints")?.mapObjects(::AdHint)
        val dynamicFeed = json.optBoolean("dynamicFeed")
        val magazineTarget: String? = json.str("magazineTarget")
        val followable = json.optBoolean("followable")
        val personalizable = json.optBoolean("personalizable")
        val muteSupported = json.optBoolean("muteSupported")
        val adTargetingOptOut = json.optBoolean("adTargetingOptOut")
        val headerView = json.optBoolean("headerView")
        fun getAdHints() = adHints
    }

    @JvmField var meta = Meta()
    var items: List<FeedItem> = emptyList()
    var metrics: List<Metric> = emptyList()
    var subsections: List<ValidSectionLink> = emptyList()
    /** Told each time the section is loaded. */
    var onUpdated: (() -> Unit)? = null

    val sectionId get() = remoteId
    val isMagazine get() = feedType == "magazine"
    val isCover get() = feedType == "cover"
    val isCollection get() = feedType == "collection"
    val isFollowing get() = feedType == "following"
    val isPodcast get() = feedType == "podcast"
    val isTopic get() = feedType == "topic"

    /**
     * An empty id reads as null here, so Navigator.openMagazines stops; sectionId and sectionKey
     * return the id unchanged.
     */
    fun remoteId(): String? = remoteId.ifEmpty { null }
    fun getMeta() = meta
    fun sectionKey() = remoteId
    fun hasHeaderView() = meta.headerView
    fun isFollowable(user: User) = meta.followable
    fun isPersonalizable() = meta.personalizable
    fun isAdTargetingOptOut() = meta.adTargetingOptOut
    fun isMuteSupported() = meta.muteSupported
    /**
     * Emits one value: the first metric of that type, with null passed to OptionalValue when none
     * matches.
     */
    fun getMetric(type: String) = Observable.just(OptionalValue(metrics.firstOrNull { it.type == type }))

    /** Takes the section and its items from the content server's answer. */
    fun update(json: JSONObject) {
        // The title and feed type keep their old values when the answer lacks them. The meta,
        // metrics, subsections and items are always replaced, and a missing one becomes empty.
        title = json.str("title") ?: title
        feedType = json.str("feedType") ?: feedType
        meta = Meta(json.optJSONObject("meta") ?: JSONObject())
        metrics = json.optJSONArray("metrics").mapObjects(::Metric)
        subsections = json.optJSONArray("subsections").mapObjects(::ValidSectionLink)
        items = json.optJSONArray("items").mapObjects(::FeedItem)
        // This runs after every field is set, so the listener sees the new state.
        onUpdated?.invoke()
    }
}

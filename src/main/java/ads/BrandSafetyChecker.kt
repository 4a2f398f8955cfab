/*
 * Decides whether feed items may appear next to an ad by matching their text against a
 * per-language keyword pattern and their source against blocked domains. isBrandSafe returns a
 * result cached by item id and ad, or else runs isItemBrandSafe and stores the outcome. The group
 * helpers take the ad and keys from the item or from the preceding group, and pass the item when
 * any of these is missing.
 */
package ads

import android.os.SystemClock

import extensions.applySchedulers

import flipboard.gui.section.Group
import flipboard.model.Ad
import flipboard.model.BrandSafetyKeys
import flipboard.model.FeedItem
import flipboard.service.getConfigSetting

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable

import java.util.regex.Pattern

import v9.c_2

object BrandSafetyChecker {
    private val logger = Logger.create("brand safety")

    /**
     * Maps an item id to the result computed for each ad.
     */
    private val resultCache = HashMap<String, Map<Ad, Boolean>>()

    @Synchronized
    private fun cacheResult(itemId: String, ad: Ad, result: Boolean) {
        resultCache[itemId] = resultCache[itemId].orEmpty() + mapOf(ad to result)
    }

    /**
     * Checks the item's strings, each limited to 300 characters, for brand unsafe keywords
     * and its source domain and URL for blocked domains.
     */
    private fun isItemBrandSafe(item: FeedItem, keys: BrandSafetyKeys): Boolean {
        // This is only created when the config flag is on; when it is null, every metric and stop
        // call below is skipped.
        val trace = if (getConfigSetting().enableBrandSafetyPerformanceTracking) c_2.e("checkIsBrandSafe") else null
        val start = SystemClock.elapsedRealtime()

        // Uses the first entry of a comma-separated language list, so "fr,en" gives "fr"; a
        // missing language falls back to "en".
        val csvLang = item.language?.split(",")?.firstOrNull() ?: "en"
        val pattern = keys.getRegexForLanguage(csvLang)

        for (str in collectStringsToCheck(item)) {
            // With no pattern for the language, every string counts as no match, so only the
            // domain check can reject the item.
            val res = pattern?.let { findUnsafeKeyword(str, it) } ?: NoMatchResult()
            if (res is MatchFound) {
                logger.d { "Brand unsafe keyword:  \"${res.value}\" in item, type \"${item.type}\" title or id \"${item.title ?: item.id}\"" }
                logger.d { "checkIsBrandSafe took ${SystemClock.elapsedRealtime() - start} ms for item, type \"${item.type}\" title or id \"${item.title ?: item.id}\"" }
                trace?.incrementMetric("item_unsafe_content", 1)
                trace?.stop()
                return false
            }
        }
        // Items from blocked domains (as defined in BrandSafetyKeys) are treated as unsafe
        keys.getDomains().forEach { domain ->
            listOf(item.sourceDomain, item.sourceURL).forEach {
                // The test is a case-insensitive substring match, so domain "abc" matches a source
                // of "xABCy".
                if (it?.contains(domain, ignoreCase = true) == true) {
                    logger.d { "Brand unsafe domain: $domain in item ${item.title}" }
                    logger.d { "checkIsBrandSafe took ${SystemClock.elapsedRealtime() - start} ms for item, type \"${item.type}\" title or id \"${item.title ?: item.id}\"" }
                    trace?.incrementMetric("item_unsafe_domain", 1)
                    trace?.stop()
                    return false
                }
            }
        }
        logger.d { "checkIsBrandSafe took ${SystemClock.elapsedRealtime() - start} ms for item, type \"${item.type}\" title or id \"${item.title ?: item.id}\"" }
        trace?.incrementMetric("item_safe", 1)
        trace?.stop()
        return true
    }

    @Synchronized
    private fun getCachedResult(itemId: String, ad: Ad): Boolean? {
        return resultCache[itemId]?.get(ad)
    }

    /**
     * Only the item's own fields are cut to their first 300 characters; related topic titles and
     * profile link titles are checked in full.
     */
    private fun collectStringsToCheck(item: FeedItem): List<String> =
        item.relatedTopics.mapNotNull { it.title } +
        item.sectionLinks?.filter { it.feedType == "profile" }
            ?.mapNotNull { it.title }.orEmpty() +
        listOfNotNull(
            item.title,
            item.plainText,
            item.strippedExcerptText,
            item.sourceURL,
            item.authorDisplayName,
            item.captionText,
        ).map { it.take(300) }

    private fun findUnsafeKeyword(str: String, pattern: Pattern): MatchResult {
        val matcher = pattern.matcher(str)
        return if (matcher.find()) {
            MatchFound(value = matcher.group())
        } else {
            NoMatchResult()
        }
    }

    private fun checkItemOrThrow(ad: Ad, keys: BrandSafetyKeys, item: FeedItem) {
        if (!isBrandSafe(item, ad, keys)) {
            throw IllegalArgumentException("Blacklisted string has been found")
        }
    }

    fun isBrandSafe(item: FeedItem, ad: Ad, keys: BrandSafetyKeys): Boolean {
        // Items without an id are treated as unsafe and are never cached.
        val id = item.id ?: return false
        getCachedResult(id, ad)?.let { return it }
        // Locking on the item and checking the cache again means concurrent calls for the same
        // item and ad run the full check only once.
        synchronized(item) {
            getCachedResult(id, ad)?.let { return it }
            return isItemBrandSafe(item, keys).also {
                cacheResult(id, ad, it)
            }
        }
    }


    /**
     * Each item is checked on the shared schedulers. The merged Completable errors on the first
     * unsafe item and completes at once for an empty list.
     */
    fun checkItemsBrandSafe(items: List<FeedItem>, ad: Ad, keys: BrandSafetyKeys) = items
        .map { Observable.just(it).doOnNext { item -> checkItemOrThrow(ad, keys, item) }.applySchedulers().ignoreElements() }
        .let { Completable.merge(it) }

    fun isBrandSafeForPrecedingAd(item: FeedItem, precedingGroup: Group?): Boolean {
        if (precedingGroup == null)
            return true

        // The ad comes from the first preceding item with a flintAd; with no such item, or no
        // keys, the item passes.
        val adForGroup = precedingGroup.items.firstOrNull { it.flintAd != null }
            ?: return true

        val ad = adForGroup.flintAd
            ?: return true

        val keys = adForGroup.adHolder?.brandSafetyKeys
            ?: return true
        return BrandSafetyChecker.isBrandSafe(item, ad, keys)
    }

    fun isBrandSafeForGroup(item: FeedItem, precedingGroup: Group?): Boolean {
        // Always pass items if this is the first group in the section, posts items would pass brand safety check.
        if (precedingGroup == null) {
            return true
        }
        val ad = item.flintAd
            ?: return true
        val keys = item.adHolder?.brandSafetyKeys
            ?: return true
        // Here the item is itself the ad, and it passes only if every preceding item is safe next
        // to it; an empty group passes.
        return precedingGroup.items.all { BrandSafetyChecker.isBrandSafe(it, ad, keys) }
    }
}

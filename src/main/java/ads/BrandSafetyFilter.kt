package ads

import flipboard.gui.section.Group
import flipboard.model.FeedItem

/**
 * The buffer and the last sponsored item live in this closure, so a second pass over the returned
 * sequence reuses their state.
 */
fun Sequence<FeedItem>.filterBrandSafeItems(precedingGroups: List<Group>): Sequence<FeedItem> {
    val bufferedItems = ArrayList<FeedItem>()
    var lastSponsoredItem: FeedItem? = null
    // Null when no REGULAR group precedes, and then the first two filters pass every item.
    val lastRegularGroupBeforeGroup = precedingGroups.lastOrNull { group -> group.pageType == Group.PageType.REGULAR }
    return this
            // Drop ads that are not brand safe next to the items of the last regular preceding group.
            .filter {
                BrandSafetyChecker.isBrandSafeForGroup(it, lastRegularGroupBeforeGroup)
            }
            // Drop items (or groups with any such item) that are not brand safe next to the preceding group's ad.
            .filter { item ->
                if (item.isGroup) item.items?.all { BrandSafetyChecker.isBrandSafeForPrecedingAd(it, lastRegularGroupBeforeGroup) } == true
                else BrandSafetyChecker.isBrandSafeForPrecedingAd(item, lastRegularGroupBeforeGroup)
            }
            // Filter sponsored posts
            .filter {
                val ad = it.adHolder
                val currentKeys = ad?.brandSafetyKeys
                when {
                    // Filter adjacent ad based on the buffered post items.
                    ad != null && currentKeys != null -> bufferedItems.all { item ->
                        BrandSafetyChecker.isBrandSafe(item, ad.ad, currentKeys)
                    }
                    else -> {
                        // Filter organic post based on the previous Ad set
                        val previousKeys = lastSponsoredItem?.adHolder?.brandSafetyKeys
                        // An item counts as sponsored by its keys, but this check also needs
                        // flintAd. Without it the post passes.
                        val previousAd = lastSponsoredItem?.flintAd
                        // Without a previous ad the post passes.
                        if (previousAd != null && previousKeys != null) it.selfAndItems.all { item -> BrandSafetyChecker.isBrandSafe(item, previousAd, previousKeys) } else true
                    }
                }
            }
            // Buffer organic post items (a group's with it) between ads that are shown.
            .onEach {
                // This runs after the last filter, so only shown items are buffered and only a
                // shown ad becomes the previous ad.
                if (it.adHolder?.brandSafetyKeys != null) {
                    lastSponsoredItem = it
                    bufferedItems.clear()
                } else bufferedItems.addAll(it.selfAndItems)
            }
}

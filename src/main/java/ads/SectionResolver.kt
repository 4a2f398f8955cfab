package ads

import flipboard.model.FeedItem
import flipboard.service.FlipboardManager

object SectionResolver {
    /**
     * Finds or creates a Section from a FeedItem's FeedSection.
     * Returns null if the provided FeedItem has no FeedSection.
     */
    fun FeedItem.toSection() = section?.let { feedSection ->
        FlipboardManager.instance.user.findOrCreateSection(
            feedSection.remoteid,
            feedSection.feedType,
            feedSection.title,
            feedSection.service,
            feedSection.image?.originalURL,
            false
        )
    }
}

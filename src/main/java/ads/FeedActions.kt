/*
 * Entry points for opening and liking items and sections from the feeds. An item is opened through
 * ItemOpener when a section is known, and straight on the detail screen when it is not. Sections
 * open through SectionLauncher. Likes go to SocialHelper.
 */
package ads

import android.view.View
import flipboard.activities.DetailActivity
import flipboard.activities.FlipboardActivity
import flipboard.gui.section.ItemOpener
import flipboard.gui.section.SectionLauncher
import flipboard.model.FeedItem
import flipboard.model.ValidItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import util.SocialHelper

/** Opening and liking items and sections from the feeds. */
object FeedActions {
    /** Opens the item as the section screen does: a section link its section, others the detail screen. */
    fun openItem(activity: FlipboardActivity, sourceView: View?, section: Section?, item: FeedItem, navFrom: String, sourceUrl: String?, contentView: View?,
                 themeAttr: Int = 0, isFromStoryboardCarousel: Boolean = false, filter: UsageEvent.Filter? = null) {
        // ItemOpener is always given index 0 and showComments false here.
        if (section != null) ItemOpener.open(ValidItem.of(item), section, 0, activity, false, sourceView, navFrom, isFromStoryboardCarousel, filter)
        else openDetail(activity, item, null, navFrom, filter, isFromStoryboardCarousel)
    }

    fun openItemInLayout(item: FeedItem, section: Section, activity: FlipboardActivity, navFrom: String, showComments: Boolean) =
        openDetail(activity, item, section, navFrom, null)

    /**
     * DetailActivity looks the item up again from the ids in this intent. Without a section it
     * loads the item's source URL instead.
     */
    fun openDetail(activity: FlipboardActivity, item: FeedItem, section: Section?, navFrom: String, filter: UsageEvent.Filter?, isFromStoryboardCarousel: Boolean = false) =
        activity.startActivity(DetailActivity.createIntent(activity, item, section, navFrom))

    fun open(activity: FlipboardActivity, section: Section, navFrom: String, themeAttr: Int) = openSection(activity, section, navFrom)

    fun openSection(activity: FlipboardActivity, section: Section, navFrom: String) = SectionLauncher.forSection(section).open(activity, navFrom)

    /**
     * The like is toggled, so calling this twice returns the item to its earlier state.
     */
    fun like(activity: FlipboardActivity, section: Section, item: FeedItem, itemForLikes: FeedItem, navFrom: String, itemView: View?,
             isFromStoryboardCarousel: Boolean = false, filter: UsageEvent.Filter? = null) =
        SocialHelper.toggleLike(activity, section, item, itemForLikes, navFrom, null)
}

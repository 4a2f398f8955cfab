/*
 * Section-screen helpers. SectionLauncher starts a LaunchActivity for a section id. ItemOpener
 * sends section links to their section and other items to the detail screen. OverflowMenus builds
 * an item's action sheet, and SectionOverflowMenu builds a section's sheet from its tabs, follow,
 * share and refresh rows. Group holds one page of items, and SectionStyle counts how often the
 * section's items were opened.
 */
package flipboard.gui.section

import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.View
import actions.followRow
import actions.refreshRow
import actions.shareRow
import actions.showActionSheet
import ads.BriefingLauncher
import ads.FeedActions
import ads.SectionItemActions
import app.R
import flipboard.activities.FlipboardActivity
import flipboard.activities.LaunchActivity
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.model.Metric
import flipboard.model.SectionLinkItem
import flipboard.model.ValidItem
import flipboard.model.ValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import util.SocialHelper
import java.text.NumberFormat

/** A page of items on the section screen. */
class Group(val items: List<FeedItem>, val pageType: PageType) {
    enum class PageType { REGULAR, AD }
}

/** How often the section's items were opened. */
class SectionStyle {
    var count = 0
}

/** Opens a section screen. */
class SectionLauncher private constructor(private val remoteId: String) {
    /**
     * prepareIntent is applied last, so it can overwrite any extra set here.
     */
    fun open(context: Context, navFrom: String, entryPoint: String? = null, sourceURL: String? = null, filter: UsageEvent.Filter? = null, prepareIntent: Intent.() -> Unit = {}) {
        context.startActivity(LaunchActivity.createIntent(context, navFrom).putExtra("section_id", remoteId)
            .putExtra("entry_point", entryPoint).putExtra("source_url", sourceURL).apply(prepareIntent))
    }

    companion object {
        /**
         * Returns the companion itself, so launchers can be built through it.
         */
        val builder get() = this
        /**
         * Only the link's remoteId is used to build the launcher.
         */
        fun forLink(link: ValidSectionLink, ad: Ad? = null, section: Section? = null) = SectionLauncher(link.remoteId)
        fun forRemoteId(remoteId: String) = SectionLauncher(remoteId)
        fun forSection(section: Section) = SectionLauncher(section.remoteId)
    }
}

object ItemOpener {
    /** A section link opens its section, any other item the detail screen. */
    fun open(item: ValidItem<FeedItem>, section: Section, index: Int, activity: FlipboardActivity, showComments: Boolean, itemView: View?, navFrom: String,
             isFromStoryboardCarousel: Boolean = false, filter: UsageEvent.Filter? = null) {
        if (item is SectionLinkItem) BriefingLauncher.openSectionLink(activity, item.link, true, navFrom)
        else FeedActions.openDetail(activity, item.legacyItem, section, navFrom, filter, isFromStoryboardCarousel)
    }
}

/** Keeps the last opened article, to look for similar ones. */
class SimilarArticleHandler {
    var lastOpened: FeedItem? = null
        private set

    fun onArticleOpened(item: FeedItem) {
        lastOpened = item
        Log.i("similar", "opened ${item.id}")
    }
}

object SectionViewUtils {
    fun formatMetric(context: Context, metric: Metric) =
        NumberFormat.getIntegerInstance().format(metric.value) + " " + (metric.displayName ?: metric.type)
}

object OverflowMenus {
    /** An item's menu: share, flip, like, mute and hide. */
    fun show(activity: FlipboardActivity, anchor: View, item: FeedItem, section: Section, itemView: View, contentView: View, themeAttr: Int,
             isCreator: Boolean, showComments: Boolean, isSourceAMagazine: Boolean, showMute: Boolean,
             isFromStoryboardCarousel: Boolean = false, filter: UsageEvent.Filter? = null) {
        val navFrom = "overflow_menu"
        val rows = mutableListOf<Pair<String, () -> Unit>>(
            activity.getString(R.string.share) to { SocialHelper.shareItem(activity, section, item, navFrom) },
            activity.getString(R.string.toolbar_flip_title) to { SocialHelper.flipItem(activity, activity.flipSource(), section, item, navFrom, null) },
            activity.getString(R.string.like) to { SocialHelper.toggleLike(activity, section, item, item.primaryItem, navFrom, null) },
        )
        // The mute row appears only when muting is allowed and the item has a mute source.
        if (showMute && item.muteSource != null) {
            // The title is computed once and used both as the row label and for the options.
            val muteTitle = SectionItemActions.getMuteTitle(activity, item, section, navFrom)
            rows += muteTitle to { SectionItemActions.showMuteOptions(activity, item, section, muteTitle, navFrom) }
        }
        // Hide is always the last row.
        rows += activity.getString(R.string.hide) to { SectionItemActions.hideItem(activity, item, section, navFrom) }
        showActionSheet(activity, item.title, rows)
    }
}

/** A section's menu: its subsections, follow, share and refresh. */
class SectionOverflowMenu(private val activity: FlipboardActivity, private val section: Section, private val variant: Section?,
                          private val tabs: List<ValidSectionLink>?, private val onSelect: ((ValidSectionLink) -> Unit)?) {
    fun show() {
        // Tabs become rows only when onSelect is set; with no onSelect every tab is filtered out.
        // Unit makes each lambda match the row action type.
        val rows = tabs.orEmpty().filter { onSelect != null }.map { link -> link.title.orEmpty() to { onSelect?.invoke(link); Unit } }.toMutableList()
        if (section.isFollowable(FlipboardManager.instance.user)) rows += followRow(activity, section)
        // Share and refresh act on the variant when one is given, while follow always uses the
        // section itself.
        rows += shareRow(activity, variant ?: section, "section_overflow")
        rows += refreshRow(activity, variant ?: section)
        showActionSheet(activity, section.title, rows)
    }
}

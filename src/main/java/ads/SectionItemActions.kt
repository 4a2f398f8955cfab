/*
 * Collects the actions a section screen can trigger and forwards each one to the shared helpers
 * with this screen's activity, section, theme attribute and nav context filled in. Those actions
 * include opening items, subsections, layouts, covers and URLs, liking, overflow and section
 * menus, metric taps, audio toggling, muting and hiding. Most item actions also pass
 * isFromStoryboardCarousel, which is true only when navFromItem is a sponsored storyboard, along
 * with the filter field. Opening items and sections also records marks in the optional
 * SectionSyncState. The companion helpers change a Section directly and then call its onUpdated
 * callback so the screen redraws.
 */
package ads

import android.content.Intent
import android.net.Uri
import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.activities.MuteActivity
import flipboard.gui.SectionPopupMenu
import flipboard.gui.section.ItemOpener
import flipboard.gui.section.OverflowMenus
import flipboard.gui.section.SectionLauncher
import flipboard.gui.section.SimilarArticleHandler
import flipboard.io.SectionLoader
import flipboard.model.AudioItem
import flipboard.model.FeedItem
import flipboard.model.FranchiseItem
import flipboard.model.SectionLinkItem
import flipboard.model.ValidItem
import flipboard.model.ValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionService
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.Navigator
import callbacks.RefreshCallback
import resources.R
import followers.FollowerView
import actions.LayoutOpener
import actions.MagazineActions
import actions.SectionDialogs
import actions.SectionMenus
import actions.showActionSheet
import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * Navigation, action, and utility methods.
 */
class SectionItemActions(
    private val activity: FlipboardActivity,
    private val parentSection: Section?,
    private val section: Section,
    private val onUserSelectedSubsection: ((ValidSectionLink) -> Unit)? = null,
    private val model: SectionSyncState?,
    private val navFromItem: FeedItem?,
    private val contentView: View,
    private val notifyMutedSourcesChanged: (() -> Unit)?,
    private val navContext: String,
    val similarArticleHandler: SimilarArticleHandler?
) {
    /**
     * The usage filter handed to the open, like, overflow, subsection, detail and audio calls in
     * this class.
     */
    private var filter: UsageEvent.Filter? = null

    /**
     * Request refresh.
     */
    fun refreshSection() {
        // fromUserAction = true marks the refresh as user-triggered rather than automatic.
        SectionService.refresh(section, fromUserAction = true)
    }

    fun openLayoutItem(item: FeedItem) {
        FeedActions.openItemInLayout(item, section, activity, "layout_item", false)
    }

    fun openLayout() {
        LayoutOpener.open(activity, section, "layout")
    }

    fun openMagazineCover() {
        Navigator.openCover(activity, section.sectionKey(), "magazine_cover")
    }

    fun openItemInSection(item: FeedItem, itemView: View) {
        FeedActions.openItem(
            activity, itemView, section, item, navContext, null, contentView, R.attr.sectionTheme,
            isFromStoryboardCarousel = navFromItem?.isSponsoredStoryboard() ?: false,
            filter = filter
        )
    }

    fun openSectionDetails(navFrom: String) {
        FeedActions.open(activity, section, navFrom, R.attr.sectionTheme)
    }


    /**
     * Launch an item.
     */
    fun openSectionItem(item: ValidItem<FeedItem>, itemView: View, navFrom: String) {
        // The ?. chain skips the count bump when there is no model, no style map or no entry for
        // this section. Section links leave sectionFlags untouched, while every other item type
        // marks this section as opened.
        model?.sectionStyles?.get(section)?.count += 1
        if (item !is SectionLinkItem) {
            model?.sectionFlags?.put(section, true)
        }
        ItemOpener.open(
            item,
            section,
            0,
            activity = activity,
            showComments = false,
            itemView = itemView,
            navFrom = navFrom,
            isFromStoryboardCarousel = navFromItem?.isSponsoredStoryboard() ?: false,
            filter = filter
        )

        // The handler is told about the opened article only after ItemOpener has been called, and
        // it receives the legacy FeedItem.
        similarArticleHandler?.onArticleOpened(item.legacyItem)
    }


    /**
     * Like an item.
     */
    fun likeItem(item: FeedItem, itemForLikes: FeedItem, itemView: View) {
        FeedActions.like(activity, section, item, itemForLikes, navContext, itemView,
            isFromStoryboardCarousel = navFromItem?.isSponsoredStoryboard() ?: false,
            filter = filter)
    }

    /**
     * navFrom defaults to the screen's navContext when the caller gives none.
     */
    fun openSubsection(link: ValidSectionLink, navFrom: String = navContext) {
        SectionLauncher.builder.forLink(link)
            .open(activity, navFrom, filter = filter)
    }

    fun openMuteSources() {
        // onMuteResult ignores the request and result codes, so the listener fires even when the
        // user cancels the mute screen.
        activity.startActivityForResult(Intent(activity, MuteActivity::class.java), 23423) { requestCode, resultCode, data ->
            onMuteResult(requestCode, resultCode, data)
        }
    }

    private fun onMuteResult(requestCode: Int, resultCode: Int, data: Intent?) {
        notifyMutedSourcesChanged?.invoke()
    }

    /**
     * Metric types not listed below are ignored. For package and video metrics, the remoteId is
     * embedded after an encoded path; for example, remoteId "abc" gives
     * "flipboard/list%2Fpackage%2Fabc". A missing remoteId returns without opening anything.
     */
    fun onMetricClicked(metricType: String) {
        when (metricType) {
            "packageCount" -> {
                val packageId = section.remoteId() ?: return
                SectionLauncher.builder.forRemoteId("flipboard/list%2Fpackage%2F$packageId")
                    .open(activity, "profile")
            }

            "magazineCount" -> {
                Navigator.openMagazines(activity, section, "profile")
            }

            "videos" -> {
                val userID = section.remoteId() ?: return
                SectionLauncher.builder.forRemoteId(
                    "flipboard/list%2Fvideos%2F$userID"
                )
                    .open(activity, "profile")
            }

            "follower" -> {
                val bottomSheetDialog = BottomSheetDialog(activity)
                // The ?: return inside the argument exits before show(), so a section without a
                // remoteId shows no dialog even though the dialog object was already built.
                bottomSheetDialog.setContentView(FollowerView(activity, section.remoteId() ?: return, section.feedType).createView())
                bottomSheetDialog.show()
            }

            "favorite" -> {
                // Unlike the other metrics, favorites passes remoteId through even when it is
                // null.
                Navigator.openFavorites(activity, section.remoteId(), "profile")
            }
        }
    }

    fun showOptOut(groupItem: FranchiseItem<FeedItem>) {
        val optOutTitle = groupItem.title
        val optOutSectionLink = groupItem.legacyItem.optOutSectionLink
        // The opt-out dialog appears only when both the title and the opt-out link exist;
        // otherwise the call does nothing.
        if (optOutTitle != null && optOutSectionLink != null) {
            SectionDialogs.showOptOut(
                activity, section, groupItem.legacyItem, optOutSectionLink, optOutTitle
            )
        }
    }

    /**
     * Show an item overflow menu.
     */
    fun showOverflowMenu(
        item: FeedItem,
        overflowButton: View,
        itemView: View,
        showComments: Boolean,
        isCreator: Boolean,
        isSourceAMagazine: Boolean
    ) {
        OverflowMenus.show(
            activity, overflowButton, item, section, itemView, contentView, R.attr.sectionTheme,
            isCreator, showComments, isSourceAMagazine, true,
            isFromStoryboardCarousel = navFromItem?.isSponsoredStoryboard() ?: false,
            filter = filter)
    }

    fun toggleAudio(audioItem: AudioItem<FeedItem>) {
        val audioController = FlipboardManager.instance.audioController
        // Toggles playback: an item that is already playing is paused, and any other item starts
        // playing in this section.
        if (audioController.isPlaying(audioItem)) {
            audioController.pause()
        } else {
            audioController.play(audioItem, section, filter)
        }
    }

    fun showSectionMenu(anchorView: View, navFrom: String) {
        val usageEventMethod = UsageEvent.MethodEventData.overflow_menu
        // This local shadows the property, so the menu is built for the parent section when one
        // was given. The checks run in order: dynamic feed, magazine, cover, then collection,
        // following or podcast. A section matching none of them gets no menu.
        val section = parentSection ?: section
        if (section.meta.dynamicFeed) {
            val popup = SectionPopupMenu(activity, anchorView)
            popup.addItem(R.string.sections_menu) {
                // The single popup entry reloads the section through SectionLoader, with a
                // RefreshCallback as the listener.
                val loader = SectionLoader.instance.loadSection(section)
                loader.execute(
                    RefreshCallback()
                )
            }
            popup.show()
        } else if (section.isMagazine) {
            val magazine = FlipboardManager.instance.user.findMagazine(section.meta.magazineTarget)
            MagazineActions.openMagazineMenu(activity, section, magazine, usageEventMethod, navFrom)
        } else if (section.isCover) {
            SectionDialogs.showCover(activity, section, UsageEvent.MethodEventData.cover, navFrom)
        } else if (section.isCollection || section.isFollowing || section.isPodcast) {
            SectionMenus.launch(activity, section, UsageEvent.MethodEventData.cover, navFrom)
        }
    }

    fun openItemDetail(item: FeedItem) {
        FeedActions.openDetail(
            activity, item, section, navContext,
            filter,
            isFromStoryboardCarousel = navFromItem?.isSponsoredStoryboard() ?: false
        )
    }

    fun openSection(navFrom: String) {
        // The section is marked as opened before navigation starts, the same flag that
        // openSectionItem sets for non-link items.
        model?.sectionFlags?.put(section, true)
        FeedActions.openSection(activity, section, navFrom)
    }

    fun selectSubsection(subsection: ValidSectionLink) {
        onUserSelectedSubsection?.invoke(subsection)
    }

    fun openUrl(url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        activity.startActivity(intent)
    }

    /** Muting and hiding items, for the toolbar and the menus. */
    companion object {
        /**
         * A null muteSource is formatted as an empty string, so the title always contains the
         * action text.
         */
        fun getMuteTitle(activity: FlipboardActivity, item: FeedItem, section: Section, navFrom: String): String =
            activity.getString(R.string.action_mute_source, item.muteSource.orEmpty())

        /** Offers muting the item's source; muting it drops its items from the section screen. */
        fun showMuteOptions(activity: FlipboardActivity, item: FeedItem, section: Section, muteTitle: String, navFrom: String) {
            // Items without a mute source show no sheet. The sheet's single entry mutes the source
            // for the user and then asks the section to redraw.
            val source = item.muteSource ?: return
            showActionSheet(activity, item.title, listOf(muteTitle to {
                FlipboardManager.instance.user.setMuted(source, true)
                section.onUpdated?.invoke()
            }))
        }

        fun hideItem(activity: FlipboardActivity, item: FeedItem, section: Section, navFrom: String) {
            // Keeps only entries whose selfAndItems lack the item, so a whole group is dropped
            // when any member matches. For example, a group whose selfAndItems is [group, a, item]
            // is removed along with item.
            section.items = section.items.filter { item !in it.selfAndItems }
            section.onUpdated?.invoke()
        }
    }
}

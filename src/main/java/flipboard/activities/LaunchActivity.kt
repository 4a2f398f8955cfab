/*
 * The launcher and section screen. onCreate picks the section id (from the intent, then the last
 * deep link, then cover stories), builds SectionItemActions around syncState, wires the toolbar
 * menu to those actions, covers the content with a busy view and starts a refresh. onResume makes
 * this screen the section's update target. Each update runs showSection, which removes the busy
 * view, rebuilds the header and metric rows, and then lists the items. showItems drops muted
 * items, pages the rest in fives, filters each page for brand safety, and adds one row per item
 * with tap and long-press actions.
 */
package flipboard.activities

import ads.BusyFrameLayout
import ads.SectionItemActions
import ads.SectionSyncState
import ads.filterBrandSafeItems
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import app.R
import deeplink.DeepLinkData
import flipboard.gui.actionbar.FLToolbar
import flipboard.gui.section.Group
import flipboard.gui.section.SectionLauncher
import flipboard.gui.section.SectionStyle
import flipboard.gui.section.SectionViewUtils
import flipboard.gui.section.SimilarArticleHandler
import flipboard.model.AudioItem
import flipboard.model.FeedItem
import flipboard.model.FranchiseItem
import flipboard.model.ValidItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionService
import actions.showActionSheet
import ui.topicspace.TopicHeaderView

/** The launcher and section screen: the section from the intent, else the deep link's, else cover stories. */
class LaunchActivity : FlipboardActivity() {
    /**
     * Set in onCreate before anything reads it.
     */
    lateinit var section: Section
    lateinit var actions: SectionItemActions
    private lateinit var toolbar: FLToolbar
    private lateinit var itemsView: LinearLayout
    private lateinit var content: FrameLayout
    private var navFrom = "section"
    /**
     * State shared with SectionItemActions. isActive turns false once the screen is finishing, and
     * title is read from the section each time.
     */
    val syncState = object : SectionSyncState {
        override val isActive get() = !isFinishing
        override val title get() = section.title.orEmpty()
        // showSection writes the section's entry here, so onResume can tell whether the section
        // has been shown before.
        override val sectionNames = mutableMapOf<Section, String>()
        override val sectionStyles = mutableMapOf<Section, SectionStyle>()
        override val sectionFlags = mutableMapOf<Section, Boolean>()
        override fun setEnabled(enabled: Boolean) {
            itemsView.isEnabled = enabled
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_section)
        toolbar = findViewById(R.id.toolbar)
        itemsView = findViewById(R.id.section_items)
        navFrom = intent.getStringExtra("nav_from") ?: navFrom
        // The order is: the intent's section, then the last deep link's section, then cover
        // stories.
        val remoteId = intent.getStringExtra("section_id") ?: DeepLinkData.sectionId ?: "flipboard/coverstories"
        section = FlipboardManager.instance.user.findOrCreateSection(remoteId, null, null, "flipboard", null, false)
        content = findViewById(R.id.section_content)
        // The subsection callback below sets parent_id, so a subsection's screen gets its parent
        // here.
        val parent = intent.getStringExtra("parent_id")?.let { FlipboardManager.instance.user.findSectionById(it) }
        // A selected subsection opens nested in this section, which gives it its menu.
        actions = SectionItemActions(this, parent, section, { SectionLauncher.forLink(it).open(this, navFrom) { putExtra("parent_id", section.remoteId) } }, syncState, null, content,
            { showItems() }, navFrom, SimilarArticleHandler())
        // Gives the section a default style before its first update.
        syncState.sectionStyles[section] = SectionStyle()
        toolbar.inflateMenu(R.menu.toolbar_section)
        // Returning false leaves unknown menu items to other handlers; true marks the item as
        // handled.
        toolbar.addMenuListener { item ->
            when (item.itemId) {
                R.id.item_refresh -> actions.refreshSection()
                R.id.item_section_details -> actions.openSectionDetails(navFrom)
                R.id.item_layout -> actions.openLayout()
                R.id.item_cover -> actions.openMagazineCover()
                R.id.item_muted_sources -> actions.openMuteSources()
                R.id.item_section_menu -> actions.showSectionMenu(toolbar, navFrom)
                else -> return@addMenuListener false
            }
            true
        }
        toolbar.getLoadingIndicator().visibility = View.VISIBLE
        // This busy overlay covers the content until showSection removes it.
        content.addView(BusyFrameLayout(this), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // The refreshed data reaches the screen through onUpdated, which onResume installs.
        SectionService.refresh(section, false)
    }

    /** The section tells one screen, the one in front; it may have changed while this one was behind. */
    override fun onResume() {
        super.onResume()
        // Assigning the callback replaces any earlier one, so only the screen resumed last is
        // redrawn. The isDestroyed check skips updates that arrive after this screen has gone.
        section.onUpdated = { if (!isDestroyed) showSection() }
        // The screen redraws only if it was shown before, to pick up changes made while it was
        // behind.
        if (section in syncState.sectionNames) showSection()
    }

    private fun showSection() {
        (0 until content.childCount).map { content.getChildAt(it) }.filterIsInstance<BusyFrameLayout>().forEach { content.removeView(it) }
        toolbar.getLoadingIndicator().visibility = View.GONE
        toolbar.title = section.title
        syncState.sectionNames[section] = section.title.orEmpty()
        if (section.isFollowable(FlipboardManager.instance.user)) toolbar.setFollowSection(section, navFrom)
        val header = findViewById<ViewGroup>(R.id.section_header_container)
        // Clearing the header first keeps repeated updates from stacking header views.
        header.removeAllViews()
        if (section.isTopic) {
            header.addView(TopicHeaderView(this).apply {
                // An empty subsection list is passed as null.
                bind(section, null, navFrom, section.subsections.ifEmpty { null }, null) { actions.selectSubsection(it) }
            })
        } else if (section.hasHeaderView()) {
            toolbar.showHeaderView(section, navFrom)
        }
        section.metrics.forEach { metric ->
            header.addView(row(SectionViewUtils.formatMetric(this, metric)) { actions.onMetricClicked(metric.type) })
        }
        showItems()
    }

    /** Pages of five items, each filtered for brand safety against the pages before it. */
    fun showItems() {
        itemsView.removeAllViews()
        val muted = FlipboardManager.instance.user.mutedAuthors
        val groups = mutableListOf<Group>()
        // An item is dropped when it or any of its children has a muted source. chunked(5) splits
        // 12 items into pages of 5, 5 and 2. Each page is filtered against the groups built so
        // far, so a page can end up shorter than five.
        section.items.filter { item -> item.selfAndItems.none { it.muteSource in muted } }.chunked(5).forEach { page ->
            groups += Group(page.asSequence().filterBrandSafeItems(groups).toList(), Group.PageType.REGULAR)
        }
        groups.flatMap { it.items }.forEach { item ->
            val title = if (item.isGroup) item.items.orEmpty().mapNotNull { it.title }.joinToString(" | ") else item.title.orEmpty()
            itemsView.addView(row(title, item) { view -> onItemClicked(item, view) }.apply {
                // Returning true consumes the long press, so the tap action does not also run.
                setOnLongClickListener { view -> showItemActions(item.primaryItem, view); true }
            })
        }
    }

    /**
     * The row is inflated without being attached and is added by the caller. Its tag holds the
     * item, or null for metric rows.
     */
    private fun row(text: String, item: FeedItem? = null, onClick: (View) -> Unit): TextView =
        (layoutInflater.inflate(R.layout.item_row, itemsView, false) as TextView).apply {
            this.text = text
            tag = item
            setOnClickListener(onClick)
        }

    private fun onItemClicked(item: FeedItem, view: View) {
        // The choice depends on the validated type of the primary item: audio toggles playback, a
        // franchise shows its opt-out, and anything else opens.
        when (val validItem = ValidItem.of(item.primaryItem)) {
            is AudioItem -> actions.toggleAudio(validItem)
            is FranchiseItem -> actions.showOptOut(validItem)
            else -> actions.openSectionItem(validItem, view, navFrom)
        }
    }

    private fun showItemActions(item: FeedItem, view: View) {
        showActionSheet(this, item.title, listOf(
            getString(R.string.like) to { actions.likeItem(item, item.primaryItem, view) },
            getString(R.string.action_open_in_section) to { actions.openItemInSection(item, view) },
            getString(R.string.action_open_layout) to { actions.openLayoutItem(item) },
            getString(R.string.action_details) to { actions.openItemDetail(item) },
            getString(R.string.more) to { actions.showOverflowMenu(item, view, view, false, false, false) },
        ))
    }

    companion object {
        /**
         * An intent started from a context that is not an Activity needs NEW_TASK, or
         * startActivity throws.
         */
        fun createIntent(context: Context, navFrom: String): Intent = Intent(context, LaunchActivity::class.java).putExtra("nav_from", navFrom)
            .apply { if (context !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
    }
}

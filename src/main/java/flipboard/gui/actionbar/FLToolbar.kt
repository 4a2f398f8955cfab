/*
 * Builds a themed app toolbar that adds optional child views (follow button, centered title, busy
 * indicator, personalize button, up label, back button, feed header) and can draw a divider line
 * along its bottom. Construction first wraps the context in one of three themes, then reads the
 * layout attributes, then init wires navigation, adds the views picked by a feature bit mask and
 * applies colors, so every color choice depends on attributes read earlier. All menu clicks go
 * through one internal listener that walks a list of registered listeners, newest first, and stops
 * at the first that returns true. The feed-item and web-page update methods clear and reinflate
 * the menu, remove the items that do not apply, register a click handler and tint the remaining
 * icons.
 */
package flipboard.gui.actionbar

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.Log
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.content.res.ResourcesCompat
import androidx.core.widget.TextViewCompat

import app.R

import com.google.android.gms.ads.MobileAds

import flipboard.gui.FLBusyView
import flipboard.gui.FLTextView
import flipboard.gui.FollowButton
import flipboard.gui.ServiceStrings
import flipboard.gui.item.WebDetailView
import ads.SectionItemActions
import flipboard.gui.section.SectionLauncher
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.preference.FLPreferenceActivity
import flipboard.service.ApiClient
import flipboard.service.AppManager
import flipboard.service.AppPreferences
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

import header.FeedHeaderBuilder

import personalize.LayoutHandler
import personalize.PersonalizeSheet

import toolbox.DrawableUtils
import toolbox.ResourceUtils
import toolbox.StringUtils
import toolbox.ValueDelegate

import usage.UsageEvents

import util.AdHelper
import util.AppLauncher
import util.AppLogger
import util.ItemActionChecker
import util.ItemActionLauncher
import util.ReaderMode
import util.ServiceIcons
import util.SocialHelper
import util.UpNavigationLabels
import util.activity

/**
 * A Toolbar with an optional title, navigation, follow button, personalize button, busy indicator
 * and item action menu.
 */
class FLToolbar constructor(context: Context, attrs: AttributeSet) : Toolbar(createThemedContext(context, attrs, 0), attrs) {
    /**
     * Present only when the follow feature bit is set and follow is not hidden app-wide; the
     * setters that touch it do nothing while it is null.
     */
    private var followButton: FollowButton? = null
    /**
     * Inflated only for feature bit 8; setupPersonalizeButton attaches its click handler and makes
     * it visible, hidePersonalize hides it.
     */
    private var personalizeButton: ImageView? = null
    /**
     * Created by the first showHeaderView call and reused by later calls, which only make it
     * visible again.
     */
    private var headerView: TextView? = null
    /**
     * Exists only with feature bit 1; getTitle and setTitle go through it, so without it the title
     * reads as null and writes are dropped.
     */
    private var titleView: FLTextView? = null
    /**
     * Set for feature bit 4 and cleared again by addBackButton; getLoadingIndicator throws while
     * it is null.
     */
    private var loadingIndicator: FLBusyView? = null
    /**
     * Holds the up label or an inflated custom layout; replaceTitleView removes the previous one
     * before adding the next, so only one is tracked at a time.
     */
    private var customTitleView: View? = null
    /**
     * Target of the reader-mode menu item; while it is null, a reader-mode tap only sets the
     * tapped flag.
     */
    private var detailView: WebDetailView? = null
    /**
     * Set by a reader-mode tap; only the public setter can clear it again.
     */
    private var readerModeTappedAtLeastOnce: Boolean = false
    /**
     * Holds the observer built by the latest updateMenuForFeedItem call; each call replaces it.
     */
    private var commentaryObserver: FeedItem.CommentaryChangedObserver? = null
    private var navigationEnabled: Boolean = false
    private var upEnabled: Boolean = false
    /**
     * Selects white icons and the inverted title and divider colors; it takes precedence over
     * colored wherever both are checked.
     */
    private var inverted = false
    private var colored = false
    private var titleText: String? = null

    /**
     * -1 means no text appearance was given; the title then gets the default color, size, font and
     * auto-size, and applyColors may recolor it.
     */
    private var titleStyleResId = -1

    /**
     * Bit mask from the features attribute: 1 title, 2 follow button, 4 busy view, 8 personalize
     * button. For example 5 adds only the title and the busy view.
     */
    private var featureFlags: Int = 0

    private var dividerEnabled = false
    private var dividerColor: Int = 0
    private var dividerHeight = resources.getDimensionPixelSize(R.dimen.toolbar_divider_height)
    /**
     * Default inset from resources; the dividerInset attribute can override it in readAttributes.
     */
    private var dividerInset = getContext().resources.getDimensionPixelSize(R.dimen.toolbar_divider_inset)

    /**
     * Sent as an extra on the home intent when the up label is tapped; only configureNavigation
     * sets it.
     */
    private var usagePartnerId: String? = null

    /**
     * busyViewSize is read through this delegate; addOptionalViews uses that one value for both
     * width and height of the busy view.
     */
    private val busyViewSizeDelegate = ValueDelegate(BusyViewSizeDelegate(this))
    private var busyViewSize: Int by busyViewSizeDelegate

    /**
     * Newest listener first, because addMenuListener inserts at index 0.
     */
    private val menuItemClickListeners = mutableListOf<OnMenuItemClickListener>()
    /**
     * The only listener ever handed to the base Toolbar; the overridden setOnMenuItemClickListener
     * ignores every other one.
     */
    private val menuItemClickListener: OnMenuItemClickListener = OnMenuItemClickListener { item -> dispatchMenuItemToListeners(item) }
    /**
     * Its color is set in invalidateDivider and it is used only by dispatchDraw.
     */
    private val dividerPaint = Paint()

    /**
     * Attributes must be read before init so that the flags, colors and title text are in place
     * when the child views are built.
     */
    init {
        readAttributes(attrs)
        init()
    }

    private fun dispatchMenuItemToListeners(item: MenuItem): Boolean {
        // The first listener that handles the item stops the dispatch
        var handled = false
        for (listener in menuItemClickListeners) {
            handled = listener.onMenuItemClick(item)
            if (handled) {
                break
            }
        }
        // False when the list is empty or no listener returned true, leaving the click unhandled.
        return handled
    }

    /**
     * Each attribute falls back to the field's current value, so a missing attribute keeps the
     * default declared above.
     */
    private fun readAttributes(attrs: AttributeSet) {
        val a = context.obtainStyledAttributes(attrs, R.styleable.FLToolbar, 0, 0)
        navigationEnabled = a.getBoolean(R.styleable.FLToolbar_navigationEnabled, navigationEnabled)
        upEnabled = a.getBoolean(R.styleable.FLToolbar_upEnabled, upEnabled)
        // Either the theme attribute or the layout attribute turns inversion on; a layout value of
        // false cannot turn off a theme value of true.
        inverted = ResourceUtils.getBoolean(context, R.attr.toolbarInverted, false) || a.getBoolean(R.styleable.FLToolbar_inverted, isInverted())
        colored = a.getBoolean(R.styleable.FLToolbar_colored, colored)
        titleText = a.getString(R.styleable.FLToolbar_title) ?: titleText
        featureFlags = a.getInt(R.styleable.FLToolbar_features, featureFlags)
        // The setter also copies dividerColor into the paint; the color read on the next line
        // reaches the paint only when applyColors calls invalidateDivider later.
        setDividerEnabled(a.getBoolean(R.styleable.FLToolbar_dividerEnabled, getDividerEnabled()))
        // The default color depends on inverted, which is already set two lines above.
        dividerColor = a.getColor(R.styleable.FLToolbar_dividerColor, getDefaultDividerColor())
        dividerInset = a.getDimensionPixelSize(R.styleable.FLToolbar_dividerInset, dividerInset)
        // A style id here takes over the title's look in addOptionalViews and stops applyColors
        // from recoloring it.
        titleStyleResId = a.getResourceId(R.styleable.FLToolbar_titleTextAppearance, -1)
        a.recycle()
    }


    /**
     * Removes the previous custom view first, so repeated calls never leave two custom title views
     * attached.
     */
    private fun replaceTitleView(view: View, layoutParams: ViewGroup.LayoutParams) {
        clearTitleView()
        customTitleView = view
        addView(view, layoutParams)
    }

    private fun clearTitleView() {
        customTitleView?.let { removeView(it) }
        customTitleView = null
    }

    /**
     * Used only as the fallback when the layout gives no dividerColor.
     */
    private fun getDefaultDividerColor(): Int {
        return ResourceUtils.getColor(context, if (inverted) R.color.toolbar_divider_inverted else R.color.toolbar_divider)
    }

    fun isReaderModeTapped(): Boolean {
        return readerModeTappedAtLeastOnce
    }

    private fun hasBusyView(): Boolean {
        return loadingIndicator != null
    }

    /**
     * Does nothing when the current menu has no item with this id.
     */
    fun setMenuItemTitle(id: Int, title: String) {
        val item = menu.findItem(id)
        item?.title = title
    }

    /**
     * Acts only when the visibility actually changes; an item being shown is re-tinted with the
     * current scheme, except a checked like item, which keeps its liked color.
     */
    fun setMenuItemVisible(id: Int, visible: Boolean) {
        val item = menu.findItem(id)
        if (item != null && item.isVisible != visible) {
            item.isVisible = visible
            if (visible && (item.itemId != likeItemId || !item.isChecked)) {
                val icon = item.icon
                if (icon != null) {
                    // Inverted wins over colored; when both are false the icon is black.
                    val color = if (inverted) Color.WHITE else if (colored) ResourceUtils.getColor(context, R.color.toolbar_icon_colored) else Color.BLACK
                    item.icon = DrawableUtils.tint(icon, color)
                }
            }
        }
    }

    /**
     * The action mode is applied even when the visibility is already as requested, in which case
     * setMenuItemVisible does nothing further.
     */
    fun setMenuItemVisibleWithAction(id: Int, visible: Boolean, showAsAction: Int) {
        val item = menu.findItem(id)
        item?.setShowAsAction(showAsAction)
        setMenuItemVisible(id, visible)
    }

    /**
     * Ignored when no follow button was added; otherwise binds it to the section's remote id and
     * shows it.
     */
    fun setFollowSection(section: Section, navFrom: String) {
        followButton?.let { followButton ->
            followButton.section = section
            followButton.feedId = section.remoteId
            followButton.from = navFrom
            followButton.visibility = View.VISIBLE
        }
    }

    /**
     * Drops the like item entirely, then forces every remaining item into the overflow menu; used
     * whenever the up label occupies the title slot.
     */
    private fun showMenuItemsInOverflow() {
        menu.removeItem(likeItemId)
        val size = menu.size()
        for (i in 0 until size) {
            val item = menu.getItem(i)
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        }
    }

    /**
     * No effect when the current menu has no reader-mode item; otherwise pins it as an
     * always-visible action and enables it.
     */
    fun enableReaderModeItem() {
        menu.findItem(readerModeItemId)?.let {
            it.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            it.isEnabled = true
        }
    }

    /**
     * Same color rule as setMenuItemVisible, also applied to the overflow icon; runs after each
     * menu inflation so newly added icons match the scheme.
     */
    fun tintMenuIcons() {
        val color = if (inverted) Color.WHITE else if (colored) ResourceUtils.getColor(context, R.color.toolbar_icon_colored) else Color.BLACK
        val size = menu.size()
        for (i in 0 until size) {
            val item = menu.getItem(i)
            // A checked like item keeps its liked color
            if (item.itemId != likeItemId || !item.isChecked) {
                val icon = item.icon
                if (icon != null) {
                    item.icon = DrawableUtils.tint(icon, color)
                }
            }
        }
        val overflowIcon = overflowIcon
        if (overflowIcon != null) {
            setOverflowIcon(DrawableUtils.tint(overflowIcon, color))
        }
    }

    /**
     * The paint takes the current dividerColor, and the redraw lets dispatchDraw paint it.
     */
    private fun invalidateDivider() {
        dividerPaint.color = dividerColor
        invalidate()
    }

    fun hasNavigation(): Boolean {
        return navigationEnabled
    }

    /**
     * Reapplies the scheme to views created earlier; the title keeps a style's color when
     * titleTextAppearance was given.
     */
    private fun applyColors() {
        followButton?.setInverted(inverted)

        val color = ResourceUtils.getColor(context, if (inverted) R.color.toolbar_title_inverted else R.color.toolbar_title)
        if (titleStyleResId == -1) titleView?.setTextColor(color)
        personalizeButton?.imageTintList = ColorStateList.valueOf(color)
        if (dividerEnabled) invalidateDivider()
    }

    /**
     * Order matters: the internal dispatcher is installed before any listener is added, navigation
     * may add the up label, optional views are then created and finally colored. The base handler
     * registered last here sits at the end of the list, so any listener added later runs before
     * it.
     */
    fun init() {
        setOnMenuItemClickListener(menuItemClickListener)
        setupNavigation()
        addOptionalViews()
        applyColors()

        addMenuListener { toolbarMenuItem -> handleToolbarMenuItem(toolbarMenuItem) }
    }

    /**
     * Handles home, search and settings and returns false for every other id so the dispatch moves
     * on.
     */
    private fun handleToolbarMenuItem(
            toolbarMenuItem: MenuItem): Boolean {
        when (toolbarMenuItem.itemId) {
            android.R.id.home -> activity.navigateUp()
            R.id.item_search -> activity.openSearch(null, null)
            R.id.item_settings -> FLPreferenceActivity.start(context)
            else -> return false
        }
        return true
    }

    /**
     * Reads each feature bit separately; views are added in the order follow, busy, title,
     * personalize, and each is kept in its field for the later setters.
     */
    private fun addOptionalViews() {
        val shouldShowFollow = (featureFlags and 2) == 2
        val shouldShowTitle = (featureFlags and 1) == 1
        val shouldShowBusyButton = (featureFlags and 4) == 4
        val shouldShowPersonalize = (featureFlags and 8) == 8

        // The busy view uses the start content inset as its top and bottom margin.
        val spacing = contentInsetStart

        if (shouldShowFollow && !AppManager.get().isFollowHidden()) {
            val followButton = FollowButton(
                activity
            )
            followButton.setInverted(isInverted())
            val layoutParams = LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END or Gravity.CENTER_VERTICAL)
            layoutParams.marginEnd = resources.getDimensionPixelSize(R.dimen.toolbar_follow_margin_end)
            addView(followButton, layoutParams)
            this.followButton = followButton
        }

        if (shouldShowBusyButton) {
            val busyView = FLBusyView(
                activity
            )
            // Starts gone; callers obtain it through getLoadingIndicator to show it.
            busyView.visibility = View.GONE
            busyView.id = R.id.toolbar_busy_view
            val layoutParams = LayoutParams(
                    busyViewSize, busyViewSize, Gravity.START or Gravity.CENTER_VERTICAL)
            layoutParams.setMargins(0, spacing, 0, spacing)
            addView(busyView, layoutParams)
            loadingIndicator = busyView
        }

        if (shouldShowTitle) {
            val titleView = FLTextView(context)
            // A given text appearance replaces all of the default color, size, line limit, font
            // and auto-size settings below.
            if (titleStyleResId != -1) {
                TextViewCompat.setTextAppearance(titleView, titleStyleResId)
            } else {
                titleView.setTextColor(ResourceUtils.getColor(context, if (isInverted()) R.color.toolbar_title_inverted else R.color.toolbar_title))
                titleView.updateTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(R.dimen.toolbar_title_text_size))
                titleView.maxLines = 2
                // The font is not loaded in the layout editor preview.
                if (!isInEditMode) {
                    titleView.typeface = ResourcesCompat.getFont(context, R.font.toolbar_title)
                }
                // Auto-sizes from the minimum to the full title size in 1 px steps.
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(titleView, resources.getDimensionPixelSize(R.dimen.toolbar_title_min_text_size), resources.getDimensionPixelSize(R.dimen.toolbar_title_text_size), 1, TypedValue.COMPLEX_UNIT_PX)
            }
            val layoutParams = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER)
            addView(titleView, layoutParams)
            this.titleView = titleView
            // Applies the title read from the attributes now that titleView exists; setTitle drops
            // text while titleView is null.
            setTitle(titleText)
        }

        if (shouldShowPersonalize) {
            // Inflated against this toolbar without attaching; addView below attaches it with
            // explicit end-aligned params.
            val button = LayoutInflater.from(context).inflate(R.layout.toolbar_personalize_button, this, false) as ImageView
            personalizeButton = button
            val layoutParams = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER_VERTICAL or Gravity.END)
            addView(button, layoutParams)
        }
    }

    /**
     * Runs from init and again from configureNavigation, so it both sets and clears the navigation
     * icon. With up enabled, the up label replaces any custom title view and menu items move to
     * the overflow; without it, the logo is cleared.
     */
    private fun setupNavigation() {
        val hasNavigation = hasNavigation()
        if (hasNavigation) {
            // The up arrow is white when inverted and black otherwise; colored does not affect it.
            navigationIcon = DrawableUtils.tint(ResourceUtils.getDrawable(context, R.drawable.ic_toolbar_up), if (inverted) Color.WHITE else Color.BLACK)
            setNavigationContentDescription(R.string.toolbar_navigate_up)
            setNavigationOnClickListener { onNavigationClick(it) }
        } else {
            navigationIcon = null
        }
        if (upEnabled) {
            val upView = LayoutInflater.from(context).inflate(R.layout.toolbar_up_view, this, false)
            val textView = upView.findViewById<FLTextView>(R.id.toolbar_up_text)

            // The label text comes from UpNavigationLabels for this context, and its color follows
            // inverted just like the arrow.
            textView.text = UpNavigationLabels.getLabel(context)

            textView.setTextColor(if (!inverted) Color.BLACK else Color.WHITE)

            upView.setOnClickListener { v -> onUpClick(v) }
            replaceTitleView(upView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
            showMenuItemsInOverflow()
        } else {
            logo = null
        }
    }

    private fun onNavigationClick(view: View) {
        activity.navigateUp()
    }

    /**
     * When AppManager reports isBriefingPlus, the other app is opened with its own exit animation
     * and this activity finishes; otherwise the home screen opens with the partner id as an extra,
     * which may be null.
     */
    private fun onUpClick(view: View) {
        if (AppManager.get().isBriefingPlus()) {
            AppLauncher.openApp(context, "single_item_back", "briefing_plus_read_more_on_flipboard")
            activity.overridePendingTransition(R.anim.briefing_back_enter, R.anim.briefing_back_exit)
            activity.finish()
        } else {
            val intent = activity.createHomeIntent("single_item_back")
            intent.putExtra("usage_partner_id", usagePartnerId)
            activity.startHome(intent)
        }
    }

    fun isInverted() = inverted

    /**
     * Enables the reader-mode item in whatever menu is current before storing the view that the
     * item toggles.
     */
    fun setWebDetailView(detailView: WebDetailView) {
        enableReaderModeItem()
        this.detailView = detailView
    }

    /**
     * Stores the new flags and reruns setupNavigation so the icon, the up label and the overflow
     * placement match them.
     */
    fun configureNavigation(navigationEnabled: Boolean, upEnabled: Boolean, usagePartnerId: String?) {
        this.navigationEnabled = navigationEnabled
        this.upEnabled = upEnabled
        this.usagePartnerId = usagePartnerId
        setupNavigation()
    }

    /**
     * Rebuilds the menu from the item-detail resource, removes each item whose condition fails,
     * adds one listener for this item's actions and tints the icons. Every call adds another
     * listener at the front of the list, so the newest registration handles shared ids first.
     */
    fun updateMenuForFeedItem(
        section: Section,
        feedItem: FeedItem,
        isMoreButtonEnabled: Boolean,
        isCommentEnabled: Boolean,
        rootItem: FeedItem,
        navFrom: String,
        isCanDismiss: Boolean
    ) {
        val service = AppManager.get().findConfigService("flipboard")
        // The observer gets the toolbar and the service; it is kept in commentaryObserver and
        // passed to the like state listener below.
        val observer = ToolbarCommentaryObserver(this, service)
        commentaryObserver = observer
        // Sharing and liking require both the user's share permission and the more button being
        // enabled.
        val canShare = AppManager.get().currentUser().canShare() && isMoreButtonEnabled
        menu.clear()
        activity.menuInflater.inflate(R.menu.toolbar_item_detail, menu)
        // The single-share item takes its title and icon from the service.
        if (canShare && rootItem.canShare(service)) {
            menu.findItem(singleShareItemId).setTitle(StringUtils.toTitle(service.singularShareItemString())).setIcon(ServiceIcons.shareIcon(service))
        } else {
            menu.removeItem(singleShareItemId)
        }
        if (!rootItem.canShareLink) {
            menu.removeItem(shareLinkItemId)
        }
        // The like item is kept only when sharing is allowed, the item offers a like target and
        // the user is not like-blocked; its checked state mirrors the current liked state.
        val likeItem = feedItem.itemForFlipboardLike
        val canLike = !AppManager.get().currentUser().isLikeBlocked()
        if (canShare && likeItem != null && canLike) {
            val liked = likeItem.isLiked
            menu.findItem(likeItemId).setTitle(StringUtils.toTitle(ServiceStrings.likeTitle(activity, service)))
                .setIcon(getLikeIcon(service, liked))
                .isChecked = liked

            // Each call registers a further attach-state listener carrying the like target and
            // observer.
            addOnAttachStateChangeListener(FlipboardLikeStateListener(likeItem, observer))
        } else {
            menu.removeItem(likeItemId)
        }
        // The reply condition checks the primary item of feedItem, while most other checks use
        // rootItem.
        if (feedItem.primaryItem.canReply && isCommentEnabled) {
            menu.findItem(replyItemId)
                .setIcon(ServiceIcons.replyIcon(service))
        } else {
            menu.removeItem(replyItemId)
        }

        if (ReaderMode.isAvailable()) {
            menu.findItem(readerModeItemId)
                .setIcon(R.drawable.ic_reader_mode)
        } else {
            menu.removeItem(readerModeItemId)
        }

        // The flip item needs canShareLink, the same flag that controls the share-link item above.
        if (rootItem.canShareLink) {
            menu.findItem(shareItemId)
                .setTitle(StringUtils.toTitle(resources.getString(R.string.toolbar_flip_title)))
        } else {
            menu.removeItem(shareItemId)
        }
        if (!ItemActionChecker.isAvailable(rootItem)) {
            menu.removeItem(actionItemId)
        }
        // Prefers the first entry of urls and falls back to sourceURL only when that is null. For
        // example urls = [""] gives "", so view-on-web is removed even when sourceURL is set.
        var sourceUrl = rootItem.urls?.firstOrNull()
        if (sourceUrl == null) {
            sourceUrl = rootItem.sourceURL
        }
        if (sourceUrl == null || sourceUrl.isBlank()) {
            menu.removeItem(viewOnWebItemId)
        }
        // Mark-unread stays only when the item can be read, can be unread and is currently read.
        if (!rootItem.canRead || !rootItem.canUnread || !rootItem.isRead) {
            menu.removeItem(markUnreadItemId)
        }
        if (!isCanDismiss) {
            menu.removeItem(hideItemId)
        }
        // && binds tighter than ||: mute goes when dismissal is off, or when the item cannot mute
        // and either mute is disabled app-wide or the section lacks mute support. For example
        // isCanDismiss true, canMute false, mute enabled and supported keeps it.
        if (!isCanDismiss || !rootItem.canMute && (!AppManager.get().isMuteEnabled() || !section.isMuteSupported())) {
            menu.removeItem(muteItemId)
        }
        // May append the ad debug item to the freshly inflated menu.
        updateAdDebugMenu(section)

        addMenuListener { menuItem ->
            when (menuItem.itemId) {
                singleShareItemId -> {
                    SocialHelper.shareItem(activity, section, rootItem, navFrom)
                }

                shareLinkItemId -> {
                    SocialHelper.shareLink(activity, rootItem, section, navFrom)
                }

                // likeItem is captured from this call, so a tap acts on the like target seen when
                // the menu was built.
                likeItemId -> {
                    if (likeItem != null) {
                        SocialHelper.toggleLike(activity, section, rootItem, likeItem, navFrom, this@FLToolbar)
                    }
                }

                replyItemId -> {
                    SocialHelper.reply(feedItem, section, activity, "detail_button", false)
                }

                shareItemId -> {
                    // The author section link is preferred, with the topic link as fallback; only
                    // its title is passed on.
                    val authorSectionLink = rootItem.authorSectionLink ?: rootItem.topicSectionLink
                    SocialHelper.flipItem(
                        activity,
                        activity.flipSource(),
                        section,
                        rootItem,
                        if (isMoreButtonEnabled) "detail" else "social_card",
                        authorSectionLink?.title
                    )
                }

                // The tapped flag is set even when no detail view is attached; the toggle and its
                // usage event need one.
                readerModeItemId -> {
                    readerModeTappedAtLeastOnce = true
                    val detailView = detailView
                    if (detailView != null) {
                        detailView.toggleReaderMode()
                        UsageEvents.createItemEvent(
                            UsageEvent.EventCategory.general,
                            UsageEvent.EventAction.tap_action,
                            section,
                            feedItem,
                            feedItem.service
                        )
                            .set(UsageEvent.CommonEventData.nav_from, navFrom)
                            .set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.reader_mode)
                            .submit()
                    }
                }

                actionItemId -> {
                    ItemActionLauncher.open(activity, rootItem, section)
                }

                viewOnWebItemId -> {
                    SocialHelper.openOnWeb(activity, rootItem)
                    UsageEvents.createItemEvent(
                        UsageEvent.EventCategory.item,
                        UsageEvent.EventAction.tap_view_on_web,
                        section,
                        rootItem,
                        rootItem.service
                    )
                        .set(UsageEvent.CommonEventData.nav_from, navFrom)
                        .submit()
                }

                muteItemId -> {
                    val muteTitle = SectionItemActions.getMuteTitle(activity, rootItem, section, navFrom)
                    SectionItemActions.showMuteOptions(activity, rootItem, section, muteTitle, navFrom)
                }

                hideItemId -> {
                    SectionItemActions.hideItem(activity, rootItem, section, navFrom)
                }

                markUnreadItemId -> {
                    // The local flag is cleared before the server call. A failure is logged and
                    // restores it.
                    rootItem.isRead = false
                    // Reverts the local flag on failure; both outcomes are logged only when main
                    // logging is enabled.
                    val callback = object : ApiClient.Callback<Map<String, Any>> {
                        override fun onFailure(message: String) {
                            rootItem.isRead = true
                            if (AppLogger.main.isEnabled()) {
                                Log.w(AppLogger.tag(), "failed to mark unread item: " + rootItem.id)
                            }
                        }

                        override fun onSuccess(result: Map<String, Any>) {
                            if (AppLogger.main.isEnabled()) {
                                Log.i(AppLogger.tag(), "successfully mark unread item: " + rootItem.id)
                            }
                        }
                    }
                    val manager = AppManager.get()
                    // Sends the item in a one-element list together with the section's remote id.
                    manager.apiClient().markUnread(manager.currentUser(), section.remoteId, listOf(rootItem), callback)
                }

                else -> return@addMenuListener false
            }

            true
        }
        // The new items are tinted first; with up enabled they are then pushed to the overflow
        // again and like is removed, as setupNavigation did for the previous menu.
        tintMenuIcons()
        if (upEnabled) showMenuItemsInOverflow()
    }

    /**
     * Web pages get a smaller menu; both actions read the page's URL at tap time rather than when
     * the menu is built.
     */
    fun updateMenuForWebDetail(webDetailView: WebDetailView, section: Section?, navFrom: String) {
        menu.clear()
        activity.menuInflater.inflate(R.menu.toolbar_web_detail, menu)
        updateAdDebugMenu()
        addMenuListener { item ->
            when (item.itemId) {
                shareItemId -> {
                    UsageEvents.createFlipEvent(section?.sectionId, navFrom).submit()
                    val currentUrl = webDetailView.currentUrl
                    SocialHelper.flipUrl(activity, currentUrl, section, navFrom)
                }
                shareLinkItemId -> {
                    // A bare FeedItem carrying only the URL lets shareLink be reused without a
                    // section.
                    val feedItem = FeedItem()
                    feedItem.sourceURL = webDetailView.currentUrl
                    SocialHelper.shareLink(activity, feedItem, null, navFrom)
                }
                else -> return@addMenuListener false
            }
            return@addMenuListener true
        }
        tintMenuIcons()
    }

    /**
     * The divider is drawn after the children so it lies on top of them.
     */
    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        if (dividerEnabled) {
            // Bottom edge sits at the bottom padding; the scroll offsets keep it in the visible
            // area. Example: height 168, paddingBottom 0, dividerHeight 2, no scroll gives y from
            // 166 to 168.
            val yPos = (scrollY + height - paddingBottom - dividerHeight).toFloat()
            // Spans the width minus the inset on each side: width 1080 with inset 16 gives x from
            // 16 to 1064.
            canvas.drawRect(
                (scrollX + dividerInset).toFloat(), yPos, (width + scrollX - dividerInset).toFloat(), yPos + dividerHeight,
                dividerPaint
            )
        }
    }

    /**
     * Add a header with information about the given feed
     */
    fun showHeaderView(section: Section, navFrom: String) {
        // Only the first call builds the header, so later calls keep the section and navFrom of
        // that first build.
        if (headerView == null) {
            val header = FeedHeaderBuilder(activity, section, navFrom).build()
            headerView = header
            val lp = LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT,
                (if (AppManager.get().isRtl()) Gravity.END else Gravity.START) or Gravity.CENTER_VERTICAL
            )
            addView(header, lp)
        }
        headerView?.visibility = View.VISIBLE
    }

    /**
     * Appends the ad debug item only when the section's ad hints yield an ad unit id and the debug
     * preference is on; with no section, as in updateMenuForWebDetail, nothing is added.
     */
    fun updateAdDebugMenu(section: Section? = null) {
        val unitId = section?.meta?.adHints?.let { AdHelper.findAdUnit(it) }?.unit_id
        if (unitId != null && AppPreferences.getSharedPreferences().getBoolean("pref_key_enable_dfp_debug_menu_in_toolbar", false)) {
            // Goes through the overridden inflateMenu, so the appended item is tinted too.
            inflateMenu(R.menu.toolbar_ad_debug)
            addMenuListener { menuItem ->
                if (menuItem.itemId == R.id.item_ad_debug) {
                    // Initializes the ads library right before opening its debug menu for this
                    // unit id.
                    MobileAds.initialize(activity)
                    MobileAds.openDebugMenu(activity, unitId)
                    return@addMenuListener true
                }

                return@addMenuListener false
            }
        }
    }

    fun getDividerEnabled() = dividerEnabled

    /**
     * Throws when no busy view exists, either because feature bit 4 was not set or because
     * addBackButton removed it.
     */
    fun getLoadingIndicator(): FLBusyView {
        if (!hasBusyView()) {
            throw RuntimeException("No FLBusyView in this FLToolbar")
        }
        return loadingIndicator!!
    }

    /**
     * Looks up a descendant with the reader-mode item id; returns null when none is in the
     * hierarchy.
     */
    fun getReaderModeIconView(): View? {
        return findViewById(R.id.item_reader_mode)
    }

    /**
     * The base Toolbar's own title is bypassed; the title lives only in titleView.
     */
    override fun getTitle(): CharSequence? {
        return titleView?.text
    }

    override fun getSubtitle(): CharSequence? {
        return null
    }

    /**
     * Resolves the string and routes it through the CharSequence overload.
     */
    override fun setTitle(resId: Int) {
        title = resources.getString(resId)
    }

    override fun setTitle(title: CharSequence?) {
        titleView?.text = title
    }

    override fun setSubtitle(resId: Int) {
        // Do nothing to ensure that the subtitle is never shown
    }

    override fun setSubtitle(subtitle: CharSequence) {
        // Do nothing to ensure that the subtitle is never shown
    }

    /**
     * Subtitle colors are ignored like the subtitle itself.
     */
    override fun setSubtitleTextColor(color: Int) {
    }

    /**
     * Title appearance comes only from the titleTextAppearance attribute read at construction.
     */
    override fun setTitleTextAppearance(context: Context, id: Int) {
        // Intentionally empty
    }

    override fun setSubtitleTextAppearance(context: Context, id: Int) {
        // Intentionally empty
    }

    /**
     * The built-in title view wins over a custom one; null when neither exists.
     */
    fun getTitleView(): View? {
        return titleView ?: customTitleView
    }

    /**
     * Added with no group and no order, after the items already in the menu.
     */
    fun addMenuItem(itemId: Int, title: CharSequence): MenuItem {
        return menu.add(Menu.NONE, itemId, Menu.NONE, title)
    }

    /**
     * Inserted at the front, so the newest listener gets the first chance to handle a click.
     */
    fun addMenuListener(listener: OnMenuItemClickListener) {
        menuItemClickListeners.add(0, listener)
    }

    /**
     * Turns off auto-sizing for the title, if there is one.
     */
    fun resetTitleSize() {
        titleView?.let { TextViewCompat.setAutoSizeTextTypeWithDefaults(it, TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE) }
    }

    /**
     * Inserts a back button at index 0, points both it and the navigation icon to the origin
     * section, and removes the busy view, after which getLoadingIndicator throws.
     */
    fun addBackButton(originSection: Section, from: String, title: String?) {
        val layoutResId = if (inverted) R.layout.toolbar_back_button_inverted else R.layout.toolbar_back_button
        val backButton: Button = activity.layoutInflater.inflate(layoutResId, this, false) as Button

        backButton.maxLines = 1
        // Shrinks the label from 14 to 11 dp in 1 dp steps.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(backButton, 11, 14, 1, TypedValue.COMPLEX_UNIT_DIP)
        // The caller's title wins; the origin section's title is used only when it is null.
        backButton.text = if (title == null) originSection.title else title
        // Vertical padding is zeroed while the horizontal padding from the layout is kept.
        backButton.setPadding(backButton.paddingLeft, 0, backButton.paddingRight, 0)
        addView(
            backButton, 0,
            LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.START or Gravity.CENTER_VERTICAL)
        )
        val backClicker = View.OnClickListener { openOriginSection(originSection, from) }
        backButton.setOnClickListener(backClicker)
        setNavigationOnClickListener(backClicker)
        if (hasBusyView()) {
            removeView(loadingIndicator)
            loadingIndicator = null
        }
    }

    /**
     * Opens the origin section, swaps in its transition animation and finishes the current
     * activity.
     */
    private fun openOriginSection(originSection: Section, from: String) {
        SectionLauncher.forSection(originSection).open(context, from) { }
        activity.overridePendingTransition(R.anim.origin_section_enter, R.anim.origin_section_exit)
        activity.finish()
    }

    /**
     * The liked color wins over the scheme; otherwise the same inverted, colored, black order as
     * the other icons.
     */
    private fun getLikeIconColor(isLiked: Boolean): Int {
        return if (isLiked) {
            ResourceUtils.getColor(context, R.color.toolbar_liked)
        } else if (inverted) {
            Color.WHITE
        } else if (colored) {
            ResourceUtils.getColor(context, R.color.toolbar_icon_colored)
        } else {
            Color.BLACK
        }
    }

    /**
     * Gets the appropriately colored like icon for the active color scheme.
     */
    fun getLikeIcon(service: ConfigService, isLiked: Boolean): Drawable {
        val likeIconColor = getLikeIconColor(isLiked)
        // mutate gives this drawable its own state, so tinting it leaves other users of the same
        // resource unchanged.
        val drawable = ResourcesCompat.getDrawable(resources, ServiceIcons.likeIconRes(service, isLiked), null)!!.mutate()
        DrawableUtils.tint(drawable, likeIconColor)
        return drawable
    }

    /**
     * Replaces the title view with the given layout resource.
     * @param layoutResId The layout resource to be inflated as a view.
     */
    fun setCustomTitleView(layoutResId: Int) {
        // Inflated against this toolbar without attaching, then attached as the custom title with
        // full-height centered params.
        val view = LayoutInflater.from(context).inflate(layoutResId, this, false)
        replaceTitleView(view, defaultTitleLayoutParams)
    }

    /**
     * Also pushes the current color into the paint and redraws, so the change shows at once.
     */
    fun setDividerEnabled(dividerEnabled: Boolean) {
        this.dividerEnabled = dividerEnabled
        invalidateDivider()
    }

    fun setFollowButtonVisibility(visibility: Int) {
        followButton?.visibility = visibility
    }

    /**
     * Only stores the flag; views already colored change only when later code such as
     * tintMenuIcons or setMenuItemVisible reads it again.
     */
    fun setInverted(inverted: Boolean) {
        this.inverted = inverted
    }

    override fun setOnMenuItemClickListener(listener: OnMenuItemClickListener) {
        // Only the internal dispatcher is installed; other listeners go through addMenuListener
        if (listener === menuItemClickListener) {
            super.setOnMenuItemClickListener(listener)
        }
    }

    fun setReaderModeTappedAtLeastOnce(readerModeTappedAtLeastOnce: Boolean) {
        this.readerModeTappedAtLeastOnce = readerModeTappedAtLeastOnce
    }

    /**
     * Every inflated menu, including appended ones, is tinted right away.
     */
    override fun inflateMenu(resId: Int) {
        super.inflateMenu(resId)
        tintMenuIcons()
    }

    /**
     * Shows the personalize button, which opens the personalize options for the given section.
     */
    fun setupPersonalizeButton(section: Section) {
        // No effect when feature bit 8 was not set.
        personalizeButton?.let { button ->
            button.setOnClickListener { onPersonalizeClick(button, section) }
            button.visibility = View.VISIBLE
        }
    }

    private fun onPersonalizeClick(button: ImageView, section: Section) {
        // The sheet's result is passed to LayoutHandler along with the same section and source
        // label.
        PersonalizeSheet.show(button.activity, section, UsageEvent.MethodEventData.cover, "layout_nav_bar") { changed ->
            LayoutHandler.onLayoutSelected(button.activity, section, "layout_nav_bar", changed)
        }
    }

    /**
     * Hides the feed header.
     */
    fun hideFeedHeader() {
        headerView?.visibility = View.GONE
    }

    /**
     * Hides the personalize button.
     */
    fun hidePersonalize() {
        personalizeButton?.visibility = View.GONE
    }

    companion object {

        fun getLikeItemId() = likeItemId

        /**
         * Full-height, centered params used for custom title views.
         */
        private val defaultTitleLayoutParams = Toolbar.LayoutParams(Toolbar.LayoutParams.WRAP_CONTENT, Toolbar.LayoutParams.MATCH_PARENT, Gravity.CENTER)

        private val likeItemId = R.id.item_like
        private val replyItemId = R.id.item_reply
        private val singleShareItemId = R.id.item_single_share
        private val shareLinkItemId = R.id.item_share_link
        private val shareItemId = R.id.item_flip
        private val readerModeItemId = R.id.item_reader_mode
        /**
         * Exposed as a static field, while the other item ids stay private.
         */
        @JvmField
        val actionItemId = R.id.item_action
        private val viewOnWebItemId = R.id.item_view_on_web
        private val muteItemId = R.id.item_mute
        private val hideItemId = R.id.item_hide
        private val markUnreadItemId = R.id.item_mark_unread

        /**
         * Runs before the superclass constructor, so it reads the attributes directly instead of
         * using instance state.
         */
        private fun createThemedContext(
            context: Context,
            attrs: AttributeSet?,
            defStyleAttr: Int
        ): Context {
            val array = context.obtainStyledAttributes(attrs, R.styleable.FLToolbar, defStyleAttr, 0)
            val inverted = array.getBoolean(R.styleable.FLToolbar_inverted, false)
            val colored = array.getBoolean(R.styleable.FLToolbar_colored, false)
            array.recycle()

            // Colored wins over inverted: with both set, the colored theme is chosen.
            val wrapper = if (colored) R.style.FLToolbarTheme_Colored else if (inverted) R.style.FLToolbarTheme_Inverted else R.style.FLToolbarTheme

            return ContextThemeWrapper(context, wrapper)
        }
    }
}

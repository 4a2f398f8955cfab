/*
 * Shows the header of a topic section: a tag-style title, a follower count, a follow or
 * personalize button, an overflow menu and an optional row of subsection tabs. The constructor
 * inflates the layout, caches the child views and subscribes to FollowingChanged events from the
 * user event bus, delivered on the main thread. bind must run before the header is useful. It
 * records the shown section, which incoming events are matched against, and fills in the views and
 * click handlers.
 */
package ui.topicspace

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import app.R

import extensions.observeOnMainThread
import extensions.setTextOrGone

import feature.PersonalizeHelper
import feature.PersonalizeSheet

import flipboard.gui.FollowButton
import flipboard.gui.section.SectionOverflowMenu
import flipboard.gui.section.SectionViewUtils
import flipboard.model.Metric
import flipboard.model.ValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.FollowingChanged
import flipboard.service.Section
import flipboard.service.User
import flipboard.space.TopicSpaceSubsectionsBar
import flipboard.toolbox.usage.UsageEvent

import nav.SubsectionTabs

import rx.OptionalValue
import rx.SimpleObserver

import ads.bindTo
import ads.findActivity
import ads.formatAsTag

/** Header for topic section. Shows sub section navigation tabs. */
class TopicHeaderView(context: Context) : ConstraintLayout(context) {
    /**
     * bind sets this to the subsection when one is given, else to the parent section; it stays
     * null until bind runs.
     */
    private var section: Section? = null
    private val tagView: TextView
    private val followerCountView: TextView
    private val followButton: FollowButton
    private val personalizeButton: View
    private val overflowButton: View
    private val subsectionsBar: TopicSpaceSubsectionsBar

    init {
        LayoutInflater.from(context).inflate(R.layout.topic_header, this)
        findViewById<View>(R.id.topic_header_back_button).setOnClickListener { onBackClicked(it) }
        tagView = findViewById(R.id.topic_header_tag)
        followerCountView = findViewById(R.id.topic_header_follower_count)
        followButton = findViewById(R.id.topic_header_follow_button)
        personalizeButton = findViewById(R.id.topic_header_personalize_button)
        overflowButton = findViewById(R.id.topic_header_overflow_button)
        subsectionsBar = findViewById(R.id.topic_header_subsections_bar)

        // The filter runs before the cast, so the cast only sees FollowingChanged items. The
        // stream passes through bindTo(this) before switching to the main thread, where each event
        // may refresh the buttons.
        User.eventBus.events()
                .filter(FollowingChangedFilter)
                .map(FollowingChangedCaster)
                .bindTo(this)
                .observeOnMainThread()
                .doOnNext { onFollowingChanged(it) }
                .subscribe(SimpleObserver())
    }

    private fun onBackClicked(view: View) {
        findActivity().onBackPressed()
    }

    private fun onFollowingChanged(followingChanged: FollowingChanged) {
        // Sections are matched by remote id rather than by identity, so an updated copy of the
        // shown section still triggers a refresh.
        if (section?.remoteId == followingChanged.section.remoteId) {
            refreshFollowState(followingChanged.section)
        }
    }

    fun bind(section: Section, subsection: Section?, from: String, tabs: List<ValidSectionLink>?, navListener: SubsectionTabs.Listener?, onSelectDeprecated: ((ValidSectionLink) -> Unit)?) {
        // Title, follower count and buttons describe the subsection when one is given. The
        // overflow menu receives both sections, and the subsection bar uses the parent.
        val sectionForHeader = subsection ?: section
        this.section = sectionForHeader

        tagView.text = sectionForHeader.title?.formatAsTag()
        // A missing follower metric becomes empty text, which is then handed to setTextOrGone.
        sectionForHeader.getMetric("follower")
                .map { metricText(it) }
                .observeOnMainThread()
                .subscribe { showFollowerCount(it) }

        followButton.from = from

        personalizeButton.setOnClickListener { onPersonalizeClicked(sectionForHeader, it) }
        refreshFollowState(sectionForHeader)
        overflowButton.setOnClickListener { onOverflowClicked(section, subsection, tabs, onSelectDeprecated, it) }

        subsectionsBar.setHeaderViewVisible(section.hasHeaderView())
        // Tabs appear only when both the tab list and the selection callback are given;
        // navListener alone does not turn the bar on.
        if (tabs != null && onSelectDeprecated != null) {
            subsectionsBar.setSubsectionBarVisible(true)
            subsectionsBar.setSubsections(tabs, section.remoteId, navListener) { onSelectDeprecated(it) }
        } else {
            subsectionsBar.setSubsectionBarVisible(false)
        }
    }

    private fun metricText(item: OptionalValue<Metric>): String {
        // Returns an empty string when the optional holds no metric.
        return item.value?.let { SectionViewUtils.formatMetric(context, it) } ?: ""
    }

    private fun showFollowerCount(text: String) {
        followerCountView.setTextOrGone(text)
    }

    private fun onPersonalizeClicked(section: Section, view: View) {
        PersonalizeSheet.show(findActivity(), section, UsageEvent.MethodEventData.personalize, "layout_nav_bar") { changed ->
            PersonalizeHelper.onPersonalizeDone(findActivity(), section, "layout_nav_bar", changed)
        }
    }

    private fun onOverflowClicked(section: Section, variant: Section?, tabs: List<ValidSectionLink>?, onSelectDeprecated: ((ValidSectionLink) -> Unit)?, view: View) {
        SectionOverflowMenu(findActivity(), section, variant, tabs, onSelectDeprecated).show()
    }

    private fun refreshFollowState(section: Section) {
        val user = FlipboardManager.instance.user
        // isFollowed is true when the section is followable for this user and the user is not
        // restricted; when it is false, both buttons are hidden.
        val isFollowed = section.isFollowable(user) && !user.isRestricted()
        // At most one of the two buttons shows. Personalize appears for a personalizable section
        // and a non-anonymous user; follow appears otherwise. For example, an anonymous user on a
        // personalizable section sees follow.
        personalizeButton.visibility = if (isFollowed && section.isPersonalizable() && !user.isAnonymous()) VISIBLE else GONE
        followButton.visibility = if (isFollowed && (!section.isPersonalizable() || user.isAnonymous())) VISIBLE else GONE
        if (followButton.visibility == VISIBLE) {
            // Uses the user's own copy of the section, found by remote id, and falls back to the
            // passed section.
            val updatedSection = user.findSectionById(section.remoteId) ?: section
            followButton.section = updatedSection
            followButton.feedId = updatedSection.remoteId
        }
    }
}

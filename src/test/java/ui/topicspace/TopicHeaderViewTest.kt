/*
 * Checks TopicHeaderView on topic sections: the busy spinner's size and tint, the header's texts
 * and buttons once the section loads, and how a bound header reacts to personalize taps and to
 * events posted on User.eventBus. The first test runs through LaunchActivity and the content
 * server. The second binds a header to a hand-made Section.
 */
package ui.topicspace

import ads.BusyFrameLayout
import android.content.Intent
import android.graphics.*
import android.os.Looper
import android.view.*
import android.widget.*
import app.R
import flipboard.activities.LaunchActivity
import flipboard.service.*
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import testutil.*

@RunWith(RobolectricTestRunner::class)
class TopicHeaderViewTest {
    val tech = "flipboard/topic%2Ftechnology"
    fun open(id: String = tech) = Robolectric.buildActivity(LaunchActivity::class.java, Intent().putExtra("section_id", id)).setup().get()
    fun View.vis(id: Int) = findViewById<View>(id).visibility

    @Test
    fun headerAndBusyOnSectionScreen() {
        val server = startContentServer()
        // The server's handler locks on the server object too, so holding that lock during setup
        // keeps any answer from arriving. That lets the busy view be inspected before content
        // loads.
        val a = synchronized(server) { open() }
        // The second child of section_content is the busy overlay, and its first child is the
        // progress bar.
        val bar = (a.findViewById<ViewGroup>(R.id.section_content).getChildAt(1) as BusyFrameLayout).getChildAt(0) as ProgressBar
        val lp = bar.layoutParams as FrameLayout.LayoutParams
        val size = a.resources.getDimensionPixelSize(R.dimen.busy_view_size)
        assertEquals(listOf(size, size, Gravity.CENTER), listOf(lp.width, lp.height, lp.gravity))
        assertEquals(PorterDuffColorFilter(a.getColor(R.color.busy_color), PorterDuff.Mode.SRC_IN), bar.indeterminateDrawable.current.colorFilter)
        val h = a.findViewById<ViewGroup>(R.id.section_header_container)
        awaitMain { h.findViewById<View>(R.id.topic_header_tag) != null }
        assertEquals(listOf("#technology", "1,200 Followers", "Follow", "Sections", "AI", "Gadgets"), visibleTexts(h.getChildAt(0)))
        actions.follow(a.section, true)
        // Following updates the header's button and one other view on screen, so two Following
        // texts are awaited.
        awaitMain { visibleTexts(a.window.decorView).count { it == "Following" } == 2 }
        h.findViewById<View>(R.id.topic_header_overflow_button).performClick()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        (h.findViewById<ViewGroup>(R.id.topic_header_subsections_bar).getChildAt(1) as ViewGroup).getChildAt(0).performClick()
        assertEquals("flipboard/topic%2Fai", shadowOf(a).nextStartedActivity.getStringExtra("section_id"))
        h.findViewById<View>(R.id.topic_header_back_button).performClick()
        assertTrue(a.isFinishing)
        assertTrue(h.getChildAt(1).top > 0)
        val g = open("flipboard/topic%2Fgadgets").findViewById<ViewGroup>(R.id.section_content)
        awaitMain { g.childCount == 1 }
    }

    @Test
    fun personalizeAndFollowEventsById() {
        startContentServer()
        val prefs = FlipboardManager.instance.sharedPreferences
        prefs.edit().putString("user_name", "Mia").commit()
        val s = Section(tech, "My Topic", "topic").apply { meta = Section.Meta(JSONObject("{followable:true,personalizable:true}")) }
        val h = TopicHeaderView(open())
        h.bind(s, null, "t", emptyList(), null, null)
        // The section title My Topic shows up as the tag #mytopic.
        assertEquals(listOf("#mytopic"), visibleTexts(h))
        assertEquals(View.GONE, h.vis(R.id.topic_header_follow_button))
        var reloaded = false
        s.onUpdated = { reloaded = true }
        h.findViewById<View>(R.id.topic_header_personalize_button).performClick()
        (ShadowDialog.getLatestDialog().findViewById<View>(R.id.action_list_item_title).parent.parent as View).performClick()
        awaitMain { reloaded }
        prefs.edit().remove("user_name").commit()
        // A String event and a FollowingChanged event for a different section leave the header as
        // it was, so personalize stays visible.
        User.eventBus.post("other")
        User.eventBus.post(FollowingChanged(Section("flipboard/topic%2Fai", "AI", "topic")))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, h.vis(R.id.topic_header_personalize_button))
        // Only the event naming the bound section changes the buttons: follow becomes visible and
        // personalize is hidden.
        User.eventBus.post(FollowingChanged(s))
        awaitMain { h.vis(R.id.topic_header_follow_button) == View.VISIBLE }
        assertEquals(View.GONE, h.vis(R.id.topic_header_personalize_button))
    }
}

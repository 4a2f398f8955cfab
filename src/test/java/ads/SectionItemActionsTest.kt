/*
 * Robolectric tests of the launch screen's section actions against a local content server. Each
 * test opens a section by id and waits for section names to load. It then taps rows, long-presses
 * items into action sheets, or fires toolbar menu items, and reads the started intent's extras to
 * see what would open. The tests cover item taps, audio play and pause, liking across refreshes,
 * sheet rows, hiding and muting, profile metrics and followers, the opt-out dialog, section menus
 * for each feed type, and turning an item into a section.
 */
package ads

import android.app.Activity
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import ads.SectionResolver.toSection
import androidx.appcompat.widget.Toolbar
import app.R
import flipboard.activities.LaunchActivity
import flipboard.activities.MuteActivity
import flipboard.service.FlipboardManager
import flipboard.model.AudioItem
import flipboard.model.FeedItem
import flipboard.service.Section
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import org.robolectric.shadows.util.DataSource
import testutil.awaitMain
import testutil.startContentServer
import testutil.visibleTexts

@RunWith(RobolectricTestRunner::class)
class SectionItemActionsTest {
    /**
     * Each test instance gets its own server, which is stopped after the test.
     */
    val server = startContentServer()
    val cover = "flipboard/coverstories"
    val park = "City opens a new riverside park"
    val group = "Markets rise for a third day | Bond yields fall"
    @After fun down() = server.stop()

    lateinit var screen: ActivityController<LaunchActivity>
    /**
     * Keeps the controller in screen so a test can pause and later resume the first screen after
     * opening a second one.
     */
    fun start(id: String, extra: Intent.() -> Unit = {}) = Robolectric.buildActivity(LaunchActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), LaunchActivity::class.java).putExtra("section_id", id).apply(extra)).also { screen = it }.setup().get()
    fun launch(id: String, extra: Intent.() -> Unit = {}) = start(id, extra).also { a -> awaitMain { a.syncState.sectionNames.isNotEmpty() } }
    /**
     * Flattens the view tree in pre-order, root first.
     */
    fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    fun find(v: View, t: String) = views(v).firstOrNull { it is TextView && it.text.toString() == t }
    /**
     * Climbs to the nearest clickable ancestor, then by default idles the main looper so posted
     * work finishes before the asserts; idle=false leaves a pending load visible.
     */
    fun tap(root: View, t: String, long: Boolean = false, idle: Boolean = true) {
        var v = find(root, t)!!
        while (!v.hasOnClickListeners()) v = v.parent as View
        if (long) v.performLongClick() else v.performClick()
        if (idle) idle()
    }
    fun items(a: Activity) = a.findViewById<View>(R.id.section_items)
    fun sheet() = ShadowDialog.getLatestDialog().window!!.decorView
    fun rows() = views(sheet()).filter { it.id == R.id.action_list_item_title }.map { (it as TextView).text.toString() }
    fun menu(a: Activity, id: Int) = a.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(id, 0)
    /**
     * Reads a string extra from the next started intent, section_id unless another name is given.
     */
    fun next(a: Activity, extra: String = "section_id") = shadowOf(a).nextStartedActivity.getStringExtra(extra)
    fun dialogs() = ShadowDialog.getShownDialogs().size
    fun user() = FlipboardManager.instance.user
    fun idle() = shadowOf(android.os.Looper.getMainLooper()).idle()

    @Test
    fun tapsOpenItemsPlayAudioAndLike() {
        val a = launch(cover)
        val style = a.syncState.sectionStyles[a.section]!!
        // Opening a section link raises the style count to 1 without flagging the section.
        tap(items(a), "Explore Technology")
        assertEquals("flipboard/topic%2Ftechnology", next(a))
        assertEquals(1, style.count)
        assertNull(a.syncState.sectionFlags[a.section])
        // Opening an article raises the count to 2, flags the section and records c1 as the last
        // article opened.
        tap(items(a), park)
        assertEquals("c1", next(a, "item_id"))
        assertEquals(2, style.count)
        assertEquals(true, a.syncState.sectionFlags[a.section])
        assertEquals("c1", a.actions.similarArticleHandler!!.lastOpened!!.id)
        val audio = FlipboardManager.instance.audioController
        // Successive taps play, pause and play again, leaving the shadow player started on the
        // episode URL.
        tap(items(a), "Morning news podcast")
        assertTrue(audio.playing)
        tap(items(a), "Morning news podcast")
        assertFalse(audio.playing)
        tap(items(a), "Morning news podcast")
        val p = shadowOf(audio.player)
        assertEquals(listOf(ShadowMediaPlayer.State.STARTED, DataSource.toDataSource("https://audio.example.com/morning.mp3")), listOf(p.state, p.dataSource))
        // Playing another item ends the earlier player.
        audio.play(AudioItem(FeedItem()), a.section, null)
        assertEquals(ShadowMediaPlayer.State.END, p.state)
        // A group row opens its first item, g1a.
        tap(items(a), group)
        assertEquals("g1a", next(a, "item_id"))
        // Likes and then unlikes the first item from its sheet. After each refresh the new item
        // object must carry the same state.
        for (liked in listOf(true, false)) {
            val c1 = a.section.items[0]
            tap(items(a), park, long = true)
            tap(sheet(), "Like")
            awaitMain { c1.isLiked == liked }
            menu(a, R.id.item_refresh)
            awaitMain { a.section.items[0] !== c1 }
            assertEquals(liked, a.section.items[0].isLiked)
        }
    }

    @Test
    fun sheetAndToolbarRowsOpenWhatTheyName() {
        val a = launch(cover)
        // Each of these three sheet rows opens the group's first item.
        for (row in listOf("Open in section", "Open in layout", "Details")) {
            tap(items(a), group, long = true)
            tap(sheet(), row)
            assertEquals("g1a", next(a, "item_id"))
        }
        menu(a, R.id.item_section_details)
        assertEquals(cover, next(a))
        menu(a, R.id.item_layout)
        assertTrue(shadowOf(a).nextStartedActivity.getBooleanExtra("layout", false))
        // The cover entry opens the cover form of the section id, with %2F after "cover".
        menu(a, R.id.item_cover)
        assertEquals("flipboard/cover%2F$cover", next(a))
        // The test expects opening the id "x" to start the cover section and leave the section
        // flagged.
        a.actions.openSection("x")
        assertEquals(cover, next(a))
        assertEquals(true, a.syncState.sectionFlags[a.section])
        a.actions.openUrl("https://x.example/a")
        assertEquals("https://x.example/a", shadowOf(a).nextStartedActivity.dataString)
        // Pauses the first screen, hides the podcast from a second screen, and resumes the first,
        // which must drop the podcast as well.
        val behind = screen.pause()
        val b = launch(cover)
        tap(items(b), "Morning news podcast", long = true)
        tap(sheet(), "More")
        assertEquals(listOf("Share", "Flip", "Like", "Hide"), rows())
        tap(sheet(), "Hide")
        behind.resume()
        assertNull(find(items(a), "Morning news podcast"))
        a.section.items[0].authorDisplayName = null
        tap(items(a), park, long = true)
        tap(sheet(), "More")
        tap(sheet(), "Mute news.example.com")
        tap(sheet(), "Mute news.example.com")
        // Muting the domain hides both the park article and the group.
        assertNull(find(items(a), park) ?: find(items(a), group))
        menu(a, R.id.item_muted_sources)
        val mute = shadowOf(a).nextStartedActivity
        assertEquals(MuteActivity::class.java.name, mute.component!!.className)
        // After unmuting through the user, returning from the mute screen, even canceled, brings
        // the article back.
        user().setMuted("news.example.com", false)
        shadowOf(a).receiveResult(mute, Activity.RESULT_CANCELED, null)
        assertNotNull(find(items(a), park))
        tap(items(a), group, long = true)
        tap(sheet(), "More")
        // The group's sheet offers to mute its own domain.
        assertEquals(listOf("Share", "Flip", "Like", "Mute money.example.com", "Hide"), rows())
        tap(sheet(), "Hide")
        assertNull(find(items(a), group))
    }

    @Test
    fun profileMetricsOpenListsAndFollowers() {
        val prof = "flipboard/user%2F42"
        val p = launch(prof)
        val header = p.findViewById<View>(R.id.section_header_container)
        // Not idling keeps the followers sheet busy for the next check; the two names appear once
        // the main looper runs.
        tap(header, "2 Followers", idle = false)
        assertTrue(views(sheet()).any { it is BusyFrameLayout })
        awaitMain { visibleTexts(sheet()) == listOf("Ana Ruiz", "Ben Okoro") }
        // Metric taps open list sections whose ids embed the list kind and the profile id. Metrics
        // that have no header text are fired through onMetricClicked.
        for ((m, list) in listOf("1 Stories" to "package", "1 Magazines" to "magazines", "videos" to "videos", "favorite" to "favorites")) {
            if (find(header, m) != null) tap(header, m) else p.actions.onMetricClicked(m)
            assertEquals("flipboard/list%2F$list%2F$prof", next(p))
        }
        // A screen started with an empty section id ignores every metric: no activity starts and
        // no dialog appears.
        val none = start("")
        val n = dialogs()
        listOf("packageCount", "videos", "magazineCount", "favorite", "follower").forEach { none.actions.onMetricClicked(it) }
        assertNull(shadowOf(none).nextStartedActivity)
        assertEquals(n, dialogs())
    }

    @Test
    fun optOutNeedsTitleAndLink() {
        val a = launch(cover)
        // The dialog's message is the opt-out link's title, and confirming opens that link's
        // section.
        tap(items(a), "Local elections")
        val d = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Politics", shadowOf(d).message)
        d.getButton(BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("flipboard/topic%2Fpolitics", next(a))
        // With the link removed, the same tap shows no dialog.
        a.section.items.first { it.id == "f1" }.optOutSectionLink = null
        val n = dialogs()
        tap(items(a), "Local elections")
        assertEquals(n, dialogs())
    }

    @Test
    fun sectionMenuFollowsTheType() {
        val c = launch(cover)
        // The cover's menu offers Refresh and Share, and Refresh refills the emptied items.
        menu(c, R.id.item_section_menu)
        assertEquals(listOf("Refresh", "Share"), rows())
        c.section.items = emptyList()
        tap(sheet(), "Refresh")
        awaitMain { c.section.items.isNotEmpty() }
        val dyn = launch("flipboard/magazine%2Fdaily")
        // A dynamic magazine shows a popup menu instead; the entry with id 0 sets the dynamic-feed
        // flag on a reset meta.
        menu(dyn, R.id.item_section_menu)
        dyn.section.meta = Section.Meta()
        ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(0, 0)
        awaitMain { dyn.section.meta.dynamicFeed }
        val mag = launch("flipboard/magazine%2Ftrips")
        menu(mag, R.id.item_section_menu)
        // Open cover opens the cover form of the magazine's id.
        tap(sheet(), "Open cover")
        assertEquals("flipboard/cover%2Fflipboard/magazine%2Ftrips", next(mag))
        val pod = launch("flipboard/podcast%2Fmorning")
        menu(pod, R.id.item_section_menu)
        // A podcast offers Follow, which makes the user follow it.
        assertEquals(listOf("Refresh", "Follow"), rows())
        tap(sheet(), "Follow")
        awaitMain { user().isFollowing(pod.section.remoteId) }
        val topic = launch("flipboard/topic%2Ftechnology")
        val n = dialogs()
        // A topic shows no menu dialog, and tapping its AI subsection passes the topic as
        // parent_id.
        menu(topic, R.id.item_section_menu)
        assertEquals(n, dialogs())
        tap(topic.findViewById(R.id.section_header_container), "AI")
        assertEquals(topic.section.remoteId, next(topic, "parent_id"))
        // With the followed podcast as parent, the AI topic's menu offers Unfollow.
        menu(launch("flipboard/topic%2Fai") { putExtra("parent_id", pod.section.remoteId) }, R.id.item_section_menu)
        assertEquals(listOf("Refresh", "Unfollow"), rows())
    }

    @Test
    fun itemToSection() {
        val items = launch(cover).section.items
        // The first item maps to a topic section, and a second call returns the same instance; the
        // second item maps to none.
        val local = items[0].toSection()!!
        assertEquals("topic", local.feedType)
        assertSame(local, items[0].toSection())
        assertNull(items[1].toSection())
    }
}

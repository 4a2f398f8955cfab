/*
 * Drives FLToolbar inside LaunchActivity and DetailActivity against a content server that is
 * started before each test and stopped after it. The private helpers build activities from string
 * extras, wait for section items, read the menu as resource entry names without the item_ prefix,
 * tap items and return the next started intent, and write the preferences that switch menu rules.
 * Several tests open a section before building a detail screen for one of its items.
 */
package flipboard.gui.actionbar

import android.app.Activity
import android.content.Intent
import android.graphics.Paint
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import app.R
import com.google.android.gms.ads.MobileAds
import contentserver.ContentServer
import flipboard.activities.DetailActivity
import flipboard.activities.LaunchActivity
import flipboard.gui.item.WebDetailView
import flipboard.service.FlipboardManager
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import testutil.awaitMain
import testutil.startContentServer
import testutil.visibleTexts

/**
 * Section ids passed as the section_id extra. TECH carries its inner slash percent-encoded as %2F.
 */
private const val COVER = "flipboard/coverstories"
private const val TECH = "flipboard/topic%2Ftechnology"

@RunWith(RobolectricTestRunner::class)
class FLToolbarTest {
    lateinit var server: ContentServer
    @Before fun up() { server = startContentServer() }
    @After fun down() = server.stop()

    private fun <T : Activity> start(c: Class<T>, vararg e: Pair<String, String>) =
        Robolectric.buildActivity(c, Intent().apply { e.forEach { putExtra(it.first, it.second) } }).setup().get()
    /**
     * Returns only after the section's items are loaded, so callers can index section.items right
     * away.
     */
    private fun section(id: String) = start(LaunchActivity::class.java, "section_id" to id).also { a -> awaitMain { a.section.items.isNotEmpty() } }
    private fun detail(s: String, i: String) = start(DetailActivity::class.java, "section_id" to s, "item_id" to i)
    private val Activity.bar get() = findViewById<FLToolbar>(R.id.toolbar)
    /**
     * Keeps the menu's order and turns each item id into its resource entry name, so item_like
     * reads as like.
     */
    private fun FLToolbar.ids() = (0 until menu.size()).map { resources.getResourceEntryName(menu.getItem(it).itemId).removePrefix("item_") }
    /**
     * The result of performIdentifierAction is ignored. Callers check the intent the tap started,
     * which is null if nothing was started.
     */
    private fun Activity.tap(id: Int): Intent? = bar.menu.performIdentifierAction(id, 0).let { shadowOf(this).nextStartedActivity }
    /**
     * The text is read from the intent nested under EXTRA_INTENT, which is how a chooser intent
     * carries its target.
     */
    private fun Intent.shared() = getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)
    /**
     * Waits rather than checks, because awaitMain keeps idling the main looper until a matching
     * log line appears or the timeout throws.
     */
    private fun logged(tag: String, msg: String) = awaitMain { ShadowLog.getLogsForTag(tag).any { msg in it.msg } }
    private fun prefs(k: String, v: Any) = FlipboardManager.instance.sharedPreferences.edit().apply {
        if (v is String) putString(k, v) else putBoolean(k, v as Boolean) }.commit()
    private fun bar(a: Activity, vararg attrs: Pair<Int, String>) =
        FLToolbar(a, Robolectric.buildAttributeSet().apply { attrs.forEach { addAttribute(it.first, it.second) } }.build())
    /**
     * Reads the private dividerPaint field by reflection, so renaming that field breaks these
     * tests.
     */
    private fun FLToolbar.divider() = (javaClass.getDeclaredField("dividerPaint").apply { isAccessible = true }.get(this) as Paint).color

    @Test
    fun detailMenuItemsDoTheirActions() {
        val s = section(COVER)
        s.findViewById<ViewGroup>(R.id.section_items).getChildAt(0).performClick()
        val d = Robolectric.buildActivity(DetailActivity::class.java, shadowOf(s).nextStartedActivity).setup().get()
        val item = s.section.items[0]
        assertEquals(listOf("single_share", "share_link", "like", "reply", "reader_mode", "flip", "action", "view_on_web", "mark_unread", "hide", "mute"), d.bar.ids())
        for (id in listOf(R.id.item_single_share, R.id.item_share_link, R.id.item_reply, R.id.item_flip))
            assertTrue(d.tap(id)!!.shared()!!.contains("https://news.example.com/park"))
        assertEquals("https://news.example.com/park/newsletter", d.tap(R.id.item_action)!!.getStringExtra("url"))
        assertEquals(Uri.parse("https://news.example.com/park"), d.tap(R.id.item_view_on_web)!!.data)
        logged("usage", "tap_view_on_web item")
        d.tap(R.id.item_reader_mode)
        assertTrue(d.findViewById<WebDetailView>(R.id.web_detail).readerMode)
        d.tap(R.id.item_like)
        // isLiked is awaited because it turns true only after the main looper has run. The menu's
        // checked state is read only after that.
        awaitMain { item.isLiked }
        assertTrue(d.bar.menu.findItem(R.id.item_like).isChecked)
        d.tap(R.id.item_mark_unread)
        assertFalse(item.isRead)
        logged("reader", "successfully mark unread item: c1")
        d.tap(R.id.item_mute)
        assertTrue("Mute Mia Lane" in visibleTexts(ShadowDialog.getLatestDialog().window!!.decorView))
        d.tap(R.id.item_hide)
        assertFalse(item in s.section.items)
    }

    @Test
    fun menuKeepsOnlyWhatItsRulesAllow() {
        val c1 = section(COVER).section.items[0]
        // c2 has no reply, action or mark_unread items, while c1 shows all three, so those items
        // depend on the item's own data.
        assertEquals(listOf("single_share", "share_link", "like", "reader_mode", "flip", "view_on_web", "hide", "mute"), detail(COVER, "c2").bar.ids())
        section(TECH)
        // Set before the detail activity is built, so its menu already holds ad_debug.
        prefs("pref_key_enable_dfp_debug_menu_in_toolbar", true)
        val t = detail(TECH, "t1")
        assertEquals(listOf("single_share", "share_link", "like", "reader_mode", "flip", "view_on_web", "hide", "ad_debug"), t.bar.ids())
        t.tap(R.id.item_ad_debug)
        // The MobileAds stub only records the ad unit id it is handed, and that record is what is
        // asserted here.
        assertEquals("/6499/example/tech", MobileAds.debugMenuAdUnitId)
        prefs("user_restricted", true)
        prefs("config_reader_mode", false)
        // With a restricted user and reader mode turned off, only hide and mute remain for g1.
        assertEquals(listOf("hide", "mute"), detail(COVER, "g1").bar.ids())
        // Points the app at port 1 on localhost, where no server is expected. The unread request
        // then fails, and c1 stays read.
        prefs("pref_key_content_base_url", "http://127.0.0.1:1/")
        detail(COVER, "c1").tap(R.id.item_mark_unread)
        logged("reader", "failed to mark unread item: c1")
        assertTrue(c1.isRead)
    }

    @Test
    fun webDetailMenuSharesTheCurrentUrl() {
        // A url extra instead of section and item ids gives the web-detail menu, which has only
        // flip and share_link.
        val w = start(DetailActivity::class.java, "url" to "https://x.example/a")
        assertEquals(listOf("flip", "share_link"), w.bar.ids())
        for (id in listOf(R.id.item_flip, R.id.item_share_link)) assertEquals("https://x.example/a", w.tap(id)!!.shared())
    }

    @Test
    fun attributesSetFeaturesColoursAndDivider() {
        val a = section(COVER)
        val inv = bar(a, R.attr.inverted to "true", R.attr.features to "15", R.attr.title to "Hi", R.attr.dividerEnabled to "true")
        val title = inv.getTitleView() as TextView
        assertEquals("Hi", title.text)
        assertEquals(a.getColor(R.color.toolbar_title_inverted), title.currentTextColor)
        assertSame(ResourcesCompat.getFont(a, R.font.toolbar_title), title.typeface)
        assertEquals(a.getColor(R.color.toolbar_divider_inverted), inv.divider())
        assertNotNull(inv.getLoadingIndicator())
        // The first ImageView child starts GONE. After setupPersonalizeButton, clicking it opens a
        // dialog that offers Compact layout.
        val p = (0 until inv.childCount).map { inv.getChildAt(it) }.first { it is ImageView }
        assertEquals(View.GONE, p.visibility)
        inv.setupPersonalizeButton(a.section)
        p.performClick()
        assertTrue("Compact layout" in visibleTexts(ShadowDialog.getLatestDialog().window!!.decorView))
        val col = bar(a, R.attr.colored to "true", R.attr.features to "3", R.attr.dividerEnabled to "true", R.attr.dividerColor to "#FFFFFFFF",
            R.attr.titleTextAppearance to "@style/TextAppearance.AppCompat.Large")
        // dividerColor #FFFFFFFF overrides the colour scheme and reads back as the int -1.
        assertEquals(-1, col.divider())
        assertEquals(22f, (col.getTitleView() as TextView).textSize)
        // The bar built with features 15 returns a loading indicator, but this one was built with
        // 3, and asking it for one throws.
        assertThrows(RuntimeException::class.java) { col.getLoadingIndicator() }
        col.setFollowSection(section(TECH).section, "x")
        col.showHeaderView(a.section, "x")
        col.showHeaderView(section(TECH).section, "x")
        assertEquals(listOf("Follow", "Cover Stories"), visibleTexts(col))
    }

    @Test
    fun navigationUpViewAndBackButton() {
        val s = section(COVER)
        assertEquals(Intent.ACTION_WEB_SEARCH, s.tap(R.id.item_search)!!.action)
        assertEquals("flipboard.preference.FLPreferenceActivity", s.tap(R.id.item_settings)!!.component!!.className)
        val d = detail(COVER, "c1")
        (0 until d.bar.childCount).map { d.bar.getChildAt(it) }.first { it is ImageButton }.performClick()
        assertEquals(LaunchActivity::class.java.name, shadowOf(d).nextStartedActivity.component!!.className)
        assertTrue(d.isFinishing)
        // Taps the up control once with briefing off and once with it on. With briefing off, the
        // started intent carries partner id p1; with it on, the intent targets the
        // com.android.vending package.
        for (briefing in listOf(false, true)) {
            prefs("pref_key_briefing_enabled", briefing)
            val u = detail(COVER, "c1")
            u.bar.configureNavigation(true, true, "p1")
            (u.findViewById<View>(R.id.toolbar_up_text).parent as View).performClick()
            val i = shadowOf(u).nextStartedActivity
            assertEquals(if (briefing) "com.android.vending" else "p1", if (briefing) i.`package` else i.getStringExtra("usage_partner_id"))
            assertTrue(u.isFinishing)
        }
        logged("usage", "open_flipboard general {target_id=play_store, nav_from=single_item_back}")
        // After addBackButton, the bar's first child is the back control. Clicking it opens the
        // TECH section it was given and finishes s.
        s.bar.addBackButton(section(TECH).section, "back", null)
        assertThrows(RuntimeException::class.java) { s.bar.getLoadingIndicator() }
        s.bar.getChildAt(0).performClick()
        assertEquals(TECH, shadowOf(s).nextStartedActivity.getStringExtra("section_id"))
        assertTrue(s.isFinishing)
    }
}

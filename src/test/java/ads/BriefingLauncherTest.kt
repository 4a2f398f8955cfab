/*
 * Robolectric tests of the hand-offs to the briefing companion app. With briefing on and the app
 * installed, section links, sharing and the toolbar's back entry all start the companion package.
 * When the app is missing, the launcher calls open the store listing, and with briefing off the
 * launch, link and share calls stay inside this app. Each test ends by comparing the full list of
 * open_flipboard usage log lines.
 */
package ads

import android.content.Intent
import android.content.pm.PackageInfo
import android.view.*
import android.widget.TextView
import app.R
import flipboard.activities.DetailActivity
import flipboard.activities.LaunchActivity
import flipboard.gui.actionbar.FLToolbar
import flipboard.gui.item.WebDetailView
import flipboard.service.FlipboardManager
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import testutil.*

@RunWith(RobolectricTestRunner::class)
class BriefingLauncherTest {
    lateinit var a: LaunchActivity

    // Starts the content server and turns briefing on, then builds the launch screen. It
    // optionally registers the companion package with the shadow package manager and waits for
    // section names to load.
    fun start(installed: Boolean) {
        startContentServer()
        briefing(true)
        a = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        if (installed) shadowOf(a.packageManager).installPackage(PackageInfo().apply { packageName = "flipboard.app" })
        awaitMain { a.syncState.sectionNames.isNotEmpty() }
    }

    fun briefing(on: Boolean) = FlipboardManager.instance.sharedPreferences.edit().putBoolean("pref_key_briefing_enabled", on).commit()

    // Searches the view tree depth-first for the first text view whose text equals t.
    fun find(v: View, t: String): View? = if (v is TextView && v.text == t) v
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), t) } }

    fun tap(t: String, root: View = ShadowDialog.getLatestDialog().window!!.decorView) {
        var v = find(root, t)!!
        // Climbs from the matched text to the nearest ancestor with a click listener, since the
        // rows take clicks on a container.
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick()
    }

    fun next() = shadowOf(a).nextStartedActivity

    // Each argument is a target id and a nav_from value separated by one space. For example,
    // "play_store n" becomes {target_id=play_store, nav_from=n}.
    fun events(vararg e: String) = assertEquals(e.map { "open_flipboard general {target_id=${it.replace(" ", ", nav_from=")}}" },
        ShadowLog.getLogsForTag("usage").map { it.msg })

    @Test
    fun briefingPlusFromScreens() {
        start(true)
        val items = a.findViewById<ViewGroup>(R.id.section_items)
        tap("Explore Technology", items)
        var i = next()
        // The section link opens as a showSection URI aimed at the installed package.
        assertEquals("flipboard://showSection/flipboard/topic%2Ftechnology flipboard.app", "${i.data} ${i.`package`}")
        // Long-pressing the first row opens its sheet, and then More leads to Share.
        items.getChildAt(0).performLongClick()
        tap("More")
        tap("Share")
        i = next()
        assertEquals("flipboard.app/flipboard.activities.ShareActivityAlias https://news.example.com/park",
            "${i.component!!.flattenToString()} ${i.getStringExtra(Intent.EXTRA_TEXT)}")
        val tb = a.findViewById<FLToolbar>(R.id.toolbar)
        tb.configureNavigation(false, true, null)
        tap("Back to News Reader", tb)
        assertEquals("flipboard.activities.LaunchActivityAlias", next().component!!.className)
        // Going back hands off to the companion's launch alias and finishes this screen.
        assertTrue(a.isFinishing)
        events("flipboard section", "flipboard overflow_menu", "flipboard single_item_back")
    }

    @Test
    fun notInstalledOrOff() {
        start(false)
        // The direct launcher calls below use the first section-link item's first link and the
        // section's first item.
        val link = a.section.items.first { it.type == "sectionLink" }.sectionLinks!![0]
        val item = a.section.items[0]
        BriefingLauncher.launchBriefing(a, "n", "c")
        var i = next()
        // Without the package, launching opens the store app's listing, and the referrer names the
        // campaign.
        assertEquals("com.android.vending flipboard.app utm_source=briefing&utm_medium=briefing_plus&utm_campaign=c",
            "${i.`package`} ${i.data!!.getQueryParameter("id")} ${i.data!!.getQueryParameter("referrer")}")
        tap("Explore Technology", a.findViewById(R.id.section_items))
        i = next()
        // A tapped section link stays in this app, carrying the section id and the launched-from
        // extra set to true.
        assertEquals("${link.remoteId} true", "${i.getStringExtra("section_id")} ${i.getBooleanExtra("extra_launched_from_samsung", false)}")
        BriefingLauncher.openSectionLink(a, link, false, "n")
        BriefingLauncher.shareItem(a, item, null, null, "n", "c")
        // With briefing on but the app missing, opening a link and sharing both go to the store
        // app.
        assertEquals(setOf("com.android.vending"), setOf(next().`package`, next().`package`))
        briefing(false)
        BriefingLauncher.launchBriefing(a, "off", "c")
        i = next()
        // With briefing off, launching reopens this app's launch screen and carries nav_from.
        assertEquals("${LaunchActivity::class.java.name} off", "${i.component!!.className} ${i.getStringExtra("nav_from")}")
        BriefingLauncher.openSectionLink(a, link, false, "n")
        assertEquals(link.remoteId, next().getStringExtra("section_id"))
        BriefingLauncher.shareItem(a, item, null, null, "n", "c")
        // Sharing with briefing off opens the detail screen: its toolbar shows the item title and
        // its web view loads the source URL.
        val d = Robolectric.buildActivity(DetailActivity::class.java, next()).setup().get()
        assertEquals("${item.title} ${item.sourceURL}", "${d.findViewById<FLToolbar>(R.id.toolbar).title} ${d.findViewById<WebDetailView>(R.id.web_detail).currentUrl}")
        // The three store hand-offs each log play_store and the briefing-off launch logs briefing;
        // the in-app paths log nothing.
        events("play_store n", "play_store n", "play_store n", "briefing off")
    }
}

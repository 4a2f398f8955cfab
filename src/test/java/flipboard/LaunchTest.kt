/*
 * Starts LaunchActivity from a copy of the launch intent that the package manager reports for the
 * app, so it relies on the manifest declaring a launcher entry. Views are read only after
 * awaitMain sees section items, because those arrive from the content server on the main looper.
 */
package flipboard

import android.content.Intent
import org.robolectric.RuntimeEnvironment
import app.R
import flipboard.activities.LaunchActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import testutil.awaitMain
import testutil.startContentServer
import testutil.visibleTexts

/** The README's start command runs this: the app from its manifest, the launcher's screen printed, unsafe items next to the ad dropped. */
@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun launcherShowsTheSampleSection() {
        val server = startContentServer()
        val app = RuntimeEnvironment.getApplication()
        // The !! fails here when the package has no launcher intent.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(LaunchActivity::class.java, Intent(launch)).setup().get()
        val items = activity.findViewById<android.view.ViewGroup>(R.id.section_items)
        awaitMain { items.childCount > 0 }
        val toolbar = visibleTexts(activity.findViewById(R.id.toolbar))
        val header = visibleTexts(activity.findViewById(R.id.section_header_container))
        val titles = visibleTexts(items)
        println("toolbar: $toolbar\nheader: $header\nitems:\n" + titles.joinToString("\n") { "  $it" })
        assertEquals(listOf("Cover Stories"), toolbar)
        // take(2) pins only the first two items, the second being the sponsored one. The next
        // check scans every title for the words crash and gossip.
        assertEquals(listOf("City opens a new riverside park", "Sponsored: summer train tickets"), titles.take(2))
        assertFalse(titles.any { "crash" in it || "gossip" in it })
        server.stop()
    }
}

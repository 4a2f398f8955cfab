/*
 * Robolectric tests of the Adjust tracking glue. The SDK's internal handler is reached by
 * reflection, attribution answers are fed straight into it, and each outcome is read from the
 * usage log. One test checks that the user id and the app's foreground state reach the SDK. The
 * other walks deferred deep links for a new user and then an existing one, checking the stored
 * promotion id, the deep-linked section and the tracker fields.
 */
package ads

import android.net.Uri
import com.adjust.sdk.*
import deeplink.DeepLinkData
import flipboard.activities.LaunchActivity
import flipboard.service.FlipboardManager
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import testutil.awaitMain
import testutil.startContentServer

@RunWith(RobolectricTestRunner::class)
class AdjustTrackerTest {
    // The SDK's own handler, which the attribution server's answers reach.
    private val sdk get() = Adjust.getDefaultInstance().let { i -> i.javaClass.getDeclaredField("activityHandler").apply { isAccessible = true }.get(i) as ActivityHandler }
    private val prefs get() = FlipboardManager.instance.sharedPreferences

    /**
     * Feeds one attribution answer to the SDK and waits on the main looper for a new usage log
     * line. It checks that no activity was started and returns that line.
     */
    private fun deliver(link: String, attr: AdjustAttribution? = null): String {
        val n = ShadowLog.getLogsForTag("usage").size
        sdk.launchAttributionResponseTasks(AttributionResponseData().apply { attribution = attr; deeplink = Uri.parse(link) })
        awaitMain { ShadowLog.getLogsForTag("usage").size > n }
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
        return ShadowLog.getLogsForTag("usage").last().msg
    }

    /**
     * Clears the deep-linked section so a value set in one test does not reach the next.
     */
    @After
    fun reset() { DeepLinkData.sectionId = null }

    @Test
    fun startHandsUidAndLifecycleToSdk() {
        // Waits until the user's uid shows up among the SDK's session callback parameters.
        awaitMain { sdk.sessionParameters.callbackParameters?.get("uid") == FlipboardManager.instance.user.uid }
        val state = ActivityHandler::class.java.getDeclaredField("internalState").apply { isAccessible = true }.get(sdk) as ActivityHandler.InternalState
        val launch = Robolectric.buildActivity(LaunchActivity::class.java).setup()
        assertFalse(state.isInBackground)
        launch.pause()
        assertTrue(state.isInBackground)
    }

    @Test
    fun deferredDeepLinkAndAttribution() {
        val server = startContentServer()
        AdjustTracker.token = null
        assertEquals("enter general {type=adjust_deep_link, url=fl://x?from=promotion&promotion_id=p1, method=new_user, nav_from=promotion}", deliver("fl://x?from=promotion&promotion_id=p1"))
        assertEquals("p1", prefs.getString("install_promotion_id", null))
        assertNull(DeepLinkData.sectionId)
        val attr = AdjustAttribution().apply { trackerToken = "tt"; campaign = "c"; adgroup = "g" }
        assertTrue(deliver("fl://x?from=home", attr).contains("url=fl://x?from=home&adjust_t=tt,"))
        assertEquals("flipboard/coverstories", DeepLinkData.sectionId)
        AdjustTracker.token = null
        // A stored user name switches the logged method from new_user to existing_user.
        prefs.edit().putString("user_name", "Ann").commit()
        // The section id comes out decoded once, with %252F becoming %2F, while the url keeps its
        // original encoding and gains the tracker token.
        assertEquals("enter general {type=adjust_deep_link, url=fl://x?section_id=flipboard/topic%252Ftechnology&refer_url=r&adjust_t=tt, method=existing_user, section_id=flipboard/topic%2Ftechnology, refer_url=r}",
            deliver("fl://x?section_id=flipboard/topic%252Ftechnology&refer_url=r", attr))
        prefs.edit().clear().commit()
        assertEquals(listOf("tt", "c", "g"), listOf(AdjustTracker.token, AdjustTracker.adCampaign, AdjustTracker.adGroup))
        // A freshly created launch screen opens the deep-linked section.
        assertEquals("flipboard/topic%2Ftechnology", Robolectric.buildActivity(LaunchActivity::class.java).create().get().section.remoteId)
        server.stop()
    }
}

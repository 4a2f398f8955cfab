/*
 * Checks how UserEngagement counts detail views and app launches and decides from config values in
 * the shared preferences whether the user is happy. Both tests share one preferences object, and
 * the second rewrites thresholds step by step, so each assertion depends on what the earlier lines
 * left there.
 */
package ads

import android.view.ViewGroup
import app.R
import flipboard.activities.DetailActivity
import flipboard.activities.LaunchActivity
import flipboard.service.FlipboardManager
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testutil.awaitMain
import testutil.startContentServer

@RunWith(RobolectricTestRunner::class)
class UserEngagementTest {
    private val prefs get() = FlipboardManager.instance.sharedPreferences
    /**
     * The !! makes a test fail with a NullPointerException if no launch has been stored under this
     * key yet.
     */
    private val launches get() = prefs.getStringSet("active_user_key_app_launches", null)!!

    @Test
    fun openingDetailCountsView() {
        val server = startContentServer()
        val launch = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        val items = launch.findViewById<ViewGroup>(R.id.section_items)
        awaitMain { items.childCount > 0 }
        items.getChildAt(0).performClick()
        Robolectric.buildActivity(DetailActivity::class.java, shadowOf(launch).nextStartedActivity).setup()
        assertEquals(1, prefs.getInt("happy_user_key_detail_views_since_last_crash", 0))
        server.stop()
    }

    @Test
    fun launchesArePrunedAndHappyUserFollowsConfig() {
        val start = launches.single().toLong()
        // Eight days of milliseconds before the single stored launch. recordAppLaunch later drops
        // this entry but keeps start and the new launch, which gives a size of 2.
        val old = (start - 8 * 86400000L).toString()
        prefs.edit().putStringSet("active_user_key_app_launches", setOf("$start", old)).putInt("config_happy_user_min_days_since_crash", 0)
            .putInt("config_happy_user_min_detail_views", 1).putBoolean("config_happy_user_own_locale", true).putInt("config_active_user_min_launches", 3).commit()
        assertFalse(UserEngagement.isHappyUser())
        assertTrue(prefs.getLong("happy_user_key_last_crash", 0) >= start)
        UserEngagement.incrementDetailViews()
        assertFalse(UserEngagement.isHappyUser())
        prefs.edit().putString("pref_key_locale", "de").commit()
        assertFalse(UserEngagement.isHappyUser())
        UserEngagement.recordAppLaunch()
        assertEquals(2, launches.size)
        assertFalse(old in launches)
        // Pruning leaves two launches, so lowering the minimum to 2 is the step that makes
        // isHappyUser true.
        prefs.edit().putInt("config_active_user_min_launches", 2).commit()
        assertTrue(UserEngagement.isHappyUser())
        // The last crash time is at or after start, so it is less than a day old, and requiring
        // one day turns the result back to false.
        prefs.edit().putInt("config_happy_user_min_days_since_crash", 1).commit()
        assertFalse(UserEngagement.isHappyUser())
    }
}

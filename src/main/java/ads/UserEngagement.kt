/*
 * Keeps crash time, detail views and app launches in shared preferences and compares them with
 * config thresholds to decide whether the user counts as happy. recordCrash resets the crash time
 * and the view count, while incrementDetailViews and recordAppLaunch feed the other counters.
 * isHappyUser reads all of them. A separate in-memory flag is set and then consumed once.
 */
package ads

import android.annotation.SuppressLint
import android.text.format.DateUtils

import extensions.getStringSet

import flipboard.service.FlipboardManager
import flipboard.service.getConfigSetting
import flipboard.service.getPreferences

object UserEngagement {
    private var crashFlag = false

    @JvmStatic
    @Synchronized
    fun consumePendingFlag(): Boolean {
        // Reading and clearing under the same lock means only one caller sees a given true.
        val flag = crashFlag
        crashFlag = false
        return flag
    }

    @JvmStatic
    @Synchronized
    fun setPendingFlag(crash: Boolean) {
        this.crashFlag = crash
    }

    private val numActiveLaunches: Int
        get() = getPreferences().getStringSet("active_user_key_app_launches")?.size ?: 0

    @JvmStatic
    fun isHappyUser(): Boolean {
        val sharedPreferences = FlipboardManager.instance.sharedPreferences
        val config = getConfigSetting()

        var lastCrash = sharedPreferences.getLong("happy_user_key_last_crash", 0)
        // When no crash is stored, the first call records the current time as the last crash, so
        // the crash-age test starts counting from then.
        if (lastCrash == 0L) {
            lastCrash = System.currentTimeMillis()
            FlipboardManager.instance.sharedPreferences.edit()
                    .putLong("happy_user_key_last_crash", lastCrash)
                    .apply()
        }

        // All four conditions must hold; with a minimum of 7 days, the last crash must be at least
        // 7 × 86,400,000 = 604,800,000 ms ago.
        return (System.currentTimeMillis() - lastCrash) >= (config.happyUserMinimumDaysSinceLastCrash * DateUtils.DAY_IN_MILLIS)
                && sharedPreferences.getInt("happy_user_key_detail_views_since_last_crash", 0) >= config.happyUserMinimumDetailViewsSinceLastCrash
                && (!config.happyUserHasOwnLocale || LocaleHelper.hasOwnLocale())
                && numActiveLaunches >= config.activeUserMinimumAppUsesLastPeriod
    }

    @JvmStatic
    fun recordAppLaunch() {
        val appLaunchTimes = getPreferences().getStringSet("active_user_key_app_launches")
        val config = getConfigSetting()

        // Launch times are stored as strings; keep only those inside the configured period.
        val updatedAppLaunchTimes = (appLaunchTimes ?: setOf())
                .map { it.toLong() }
                .filter {
                    (System.currentTimeMillis() - it) < (config.activeUserMinimumAppUsesPeriod * DateUtils.DAY_IN_MILLIS)
                }
                .map { it.toString() }
                .toMutableSet()

        // Because these are kept in a set, two launches in the same millisecond collapse into one
        // entry.
        updatedAppLaunchTimes.add(System.currentTimeMillis().toString())

        FlipboardManager.instance.sharedPreferences.edit()
                .putStringSet("active_user_key_app_launches", updatedAppLaunchTimes)
                .apply()
    }

    @JvmStatic
    @SuppressLint("CommitPrefEdits")
    fun recordCrash() {
        // commit writes synchronously, unlike the apply calls elsewhere; removing the view count
        // restarts it at zero.
        FlipboardManager.instance.sharedPreferences.edit()
                .putLong("happy_user_key_last_crash", System.currentTimeMillis())
                .remove("happy_user_key_detail_views_since_last_crash")
                .commit()
    }

    @JvmStatic
    fun incrementDetailViews() {
        FlipboardManager.instance.sharedPreferences.edit()
                .putInt("happy_user_key_detail_views_since_last_crash", FlipboardManager.instance.sharedPreferences.getInt("happy_user_key_detail_views_since_last_crash", 0) + 1)
                .apply()
    }
}

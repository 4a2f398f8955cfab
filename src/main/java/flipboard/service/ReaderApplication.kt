/*
 * Sets up the process on start. The manager is assigned first because getPreferences, used for the
 * tracker token on the next line, reads it. The token falls back to the resource string, then the
 * launch is recorded and a crash handler is installed that records the crash and sets the pending
 * flag.
 */
package flipboard.service

import ads.AdjustTracker
import ads.CrashInfoAttachments
import ads.UserEngagement
import android.app.Application
import crashes.Crashes

/** The app's start: manager, attribution, launch count and crash reporting. */
open class ReaderApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        FlipboardManager.instance = FlipboardManager(this)
        AdjustTracker.initialize(this, getPreferences().getString("pref_key_adjust_app_token", null) ?: getString(app.R.string.adjust_app_token))
        UserEngagement.recordAppLaunch()
        Crashes.install(this, listOf(CrashInfoAttachments())) {
            UserEngagement.recordCrash()
            UserEngagement.setPendingFlag(true)
        }
    }
}

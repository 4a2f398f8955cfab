/*
 * Calls the app's default uncaught-exception handler directly and checks what it leaves behind. It
 * sets a one-shot crash flag, resets the detail-view counter, and writes an additional_info.txt
 * whose text is compared in full.
 */
package ads

import flipboard.service.FlipboardManager
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CrashReportTest {
    @Test
    fun uncaughtExceptionWritesInfoAndRecordsCrash() {
        val fm = FlipboardManager.instance
        UserEngagement.incrementDetailViews()
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), RuntimeException("boom"))
        assertTrue(UserEngagement.consumePendingFlag())
        // Reading the flag clears it, so a second read is false.
        assertFalse(UserEngagement.consumePendingFlag())
        assertEquals(0, fm.sharedPreferences.getInt("happy_user_key_detail_views_since_last_crash", 0))
        val info = fm.context.filesDir.walk().single { it.name == "additional_info.txt" }.readText()
        // The regex swaps the crash time, any number of two or more digits, for T so the text
        // compares exactly.
        assertEquals("""Additional Info: 

appVersion: 1.0
systemInfo: ${fm.systemInfo}
displayInfo: ${fm.displayInfo}

crashInfo: last crash at T

userInfo: uid=${fm.user.uid} name=null briefing=false""", info.replace(Regex("at [1-9]\\d+"), "at T"))
    }
}

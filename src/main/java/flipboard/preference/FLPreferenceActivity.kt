/*
 * Builds the settings screen in code: a vertical list with one check box for each pair of title
 * and preference key. Each box starts from the stored value, false when unset, and stores the new
 * value as soon as it is ticked, so the screen needs no save step.
 */
package flipboard.preference

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.CheckBox
import android.widget.LinearLayout
import app.R
import flipboard.activities.FlipboardActivity
import flipboard.service.FlipboardManager

/** The app's settings: each box is one preference. */
class FLPreferenceActivity : FlipboardActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = FlipboardManager.instance.sharedPreferences
        val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        listOf(
            R.string.pref_briefing to "pref_key_briefing_enabled",
            R.string.pref_ad_debug to "pref_key_enable_dfp_debug_menu_in_toolbar",
        ).forEach { (title, key) ->
            list.addView(CheckBox(this).apply {
                setText(title)
                isChecked = prefs.getBoolean(key, false)
                // apply changes the stored value in memory at once and writes it to disk in the
                // background.
                setOnCheckedChangeListener { _, checked -> prefs.edit().putBoolean(key, checked).apply() }
            })
        }
        setContentView(list)
    }

    companion object {
        fun start(context: Context) = context.startActivity(Intent(context, FLPreferenceActivity::class.java))
    }
}

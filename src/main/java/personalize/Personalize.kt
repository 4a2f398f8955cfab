/*
 * Shows an action sheet with two layouts for a section and stores the pick in shared preferences
 * under a key made from the section's remote id. It then tells the caller whether the pick differs
 * from the stored layout. The layout handler reloads the section only when it did.
 */
package personalize

import actions.showActionSheet
import app.R
import flipboard.activities.FlipboardActivity
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionService
import flipboard.toolbox.usage.UsageEvent

/** Lets the user pick the section's layout; tells whether it changed. */
object PersonalizeSheet {
    fun show(activity: FlipboardActivity, section: Section, method: UsageEvent.MethodEventData, navFrom: String, onDone: (Boolean) -> Unit) {
        val prefs = FlipboardManager.instance.sharedPreferences
        val key = "layout_" + section.remoteId
        showActionSheet(activity, section.title, listOf("compact" to R.string.layout_compact, "full" to R.string.layout_full).map { (layout, title) ->
            activity.getString(title) to {
                // A section with no stored layout counts as full, so picking full the first time
                // reports no change.
                val changed = prefs.getString(key, "full") != layout
                prefs.edit().putString(key, layout).apply()
                onDone(changed)
            }
        })
    }
}

object LayoutHandler {
    /** A changed layout reloads the section. */
    fun onLayoutSelected(activity: FlipboardActivity, section: Section, navFrom: String, changed: Boolean) {
        if (changed) SectionService.refresh(section, true)
    }
}

/*
 * Builds bottom-sheet menus of labelled actions for sections and magazines, and the follow call
 * that some of those rows use. Row builders return label-and-action pairs. showActionSheet turns
 * each pair into a row whose tap closes the sheet and then runs the action. follow asks the API
 * client to change the follow state. On success it records the server's answer on the user and
 * then runs the caller's callback; a failure is only logged. The menu objects at the end combine
 * these rows for the magazine, cover and section menus.
 */
package actions

import android.app.AlertDialog
import android.util.Log
import android.widget.LinearLayout
import ads.ActionListItemHolder
import app.R
import com.google.android.material.bottomsheet.BottomSheetDialog
import flipboard.activities.FlipboardActivity
import flipboard.gui.section.SectionLauncher
import flipboard.model.FeedItem
import flipboard.model.ValidSectionLink
import flipboard.service.ApiClient
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionService
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.Navigator
import util.SocialHelper

/** A bottom sheet of action rows; a tap runs the row's action and closes the sheet. */
fun showActionSheet(activity: FlipboardActivity, title: String?, rows: List<Pair<String, () -> Unit>>): BottomSheetDialog {
    // The dialog is created before the rows so that each row's click listener can close it.
    val dialog = BottomSheetDialog(activity)
    val list = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    rows.forEach { (text, action) ->
        val holder = ActionListItemHolder(list)
        holder.titleView.text = text
        // Every row shows the same sheet title as its description text.
        holder.descriptionView.text = title
        holder.itemView.setOnClickListener {
            // The sheet is dismissed before the action runs, so an action that opens a screen or
            // another sheet does not leave this one showing underneath.
            dialog.dismiss()
            action()
        }
        list.addView(holder.itemView)
    }
    dialog.setContentView(list)
    // The sheet is already showing when it is returned; the caller can keep the dialog to dismiss
    // it later.
    dialog.show()
    return dialog
}

/** Follows or unfollows the section on the content server, then tells the app. */
fun follow(section: Section, follow: Boolean, onDone: () -> Unit = {}) {
    val user = FlipboardManager.instance.user
    FlipboardManager.instance.apiClient().follow(user, section.remoteId, follow, object : ApiClient.Callback<Boolean> {
        override fun onSuccess(result: Boolean) {
            // This stores the boolean the server returned, not the requested value, so the user's
            // follow state matches what the server reports.
            user.setFollowing(section, result)
            onDone()
        }

        // onDone is not called on failure, so a caller that refreshes its display from onDone
        // keeps showing the old state.
        override fun onFailure(message: String) {
            Log.w("follow", "follow ${section.remoteId} failed: $message")
        }
    })
}

internal fun refreshRow(activity: FlipboardActivity, section: Section) = activity.getString(R.string.sections_menu) to { SectionService.refresh(section, true) }

internal fun shareRow(activity: FlipboardActivity, section: Section, navFrom: String) =
    activity.getString(R.string.share) to { SocialHelper.shareSection(activity, section, navFrom) }

internal fun followRow(activity: FlipboardActivity, section: Section): Pair<String, () -> Unit> {
    // The direction is captured when the row is built. If the user does not follow the section
    // now, follow is true: the row reads "follow" and its tap calls follow(section, true).
    val follow = !FlipboardManager.instance.user.isFollowing(section.remoteId)
    return activity.getString(if (follow) R.string.follow else R.string.unfollow) to { follow(section, follow) }
}

object LayoutOpener {
    /** Opens the section screen for the section's layout. */
    fun open(activity: FlipboardActivity, section: Section, navFrom: String) =
        SectionLauncher.forSection(section).open(activity, navFrom) { putExtra("layout", true) }
}

object MagazineActions {
    fun openMagazineMenu(activity: FlipboardActivity, section: Section, magazine: Section?, method: UsageEvent.MethodEventData, navFrom: String) {
        // When a magazine is given, every row acts on the magazine; otherwise the rows act on the
        // section.
        val target = magazine ?: section
        showActionSheet(activity, target.title, listOf(
            activity.getString(R.string.action_open_cover) to { Navigator.openCover(activity, target.sectionKey(), navFrom) },
            shareRow(activity, target, navFrom),
            followRow(activity, target),
        ))
    }
}

object SectionDialogs {
    /** Offers the opt-out link of a franchise, and hiding the franchise. */
    fun showOptOut(activity: FlipboardActivity, section: Section, item: FeedItem, link: ValidSectionLink, title: String) {
        // The positive button opens the link's section with "opt_out" as its source. The negative
        // button hides the item.
        AlertDialog.Builder(activity).setTitle(title).setMessage(link.title)
            .setPositiveButton(R.string.action_open) { _, _ -> SectionLauncher.forLink(link).open(activity, "opt_out") }
            .setNegativeButton(R.string.hide) { _, _ -> ads.SectionItemActions.hideItem(activity, item, section, "opt_out") }
            .show()
    }

    fun showCover(activity: FlipboardActivity, section: Section, method: UsageEvent.MethodEventData, navFrom: String) {
        showActionSheet(activity, section.title, listOf(refreshRow(activity, section), shareRow(activity, section, navFrom)))
    }
}

object SectionMenus {
    fun launch(activity: FlipboardActivity, section: Section, method: UsageEvent.MethodEventData, navFrom: String) {
        showActionSheet(activity, section.title, listOf(refreshRow(activity, section), followRow(activity, section)))
    }
}

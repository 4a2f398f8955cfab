/*
 * Shared views: a busy spinner, a text view with integer sizes, a follow button, and a popup menu
 * with per-item actions. FollowButton stays hidden until made visible. Its label comes from the
 * user's follow state for feedId, and it redraws on setting feedId, after its own follow call
 * succeeds, and on each follow-change event while it is attached.
 */
package flipboard.gui

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.PopupMenu
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import ads.bindTo
import app.R
import extensions.observeOnMainThread
import flipboard.model.ConfigService
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User
import ui.topicspace.FollowingChangedFilter

/** The app's indeterminate busy spinner. */
class FLBusyView(context: Context, attrs: AttributeSet? = null) : ProgressBar(context, attrs) {
    init {
        isIndeterminate = true
    }
}

class FLTextView(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {
    /**
     * The integer size is applied as a float in the given unit.
     */
    fun updateTextSize(unit: Int, size: Int) = setTextSize(unit, size.toFloat())
}

/** Follows or unfollows its section on the content server and tells the app. */
class FollowButton(context: Context, attrs: AttributeSet? = null) : AppCompatButton(context, attrs) {
    var section: Section? = null
    var feedId: String? = null
        set(value) {
            field = value
            // The label updates as soon as a feed id is set.
            refresh()
        }
    var from: String? = null
    private var inverted = false

    /** Hidden until it is given a section to follow; shows each follow change made anywhere in the app. */
    init {
        visibility = View.GONE
        setOnClickListener { toggle() }
        // bindTo ends the subscription once the button leaves the window. Labels update on the
        // main thread.
        User.eventBus.events().filter(FollowingChangedFilter).bindTo(this).observeOnMainThread().subscribe { refresh() }
    }

    fun setInverted(inverted: Boolean) {
        this.inverted = inverted
        // Inverting changes only the text color: white when inverted, black otherwise.
        setTextColor(if (inverted) Color.WHITE else Color.BLACK)
    }

    /**
     * A null feedId reads as not following.
     */
    private fun isFollowing() = feedId?.let { FlipboardManager.instance.user.isFollowing(it) } == true

    fun refresh() = setText(if (isFollowing()) R.string.following else R.string.follow)

    private fun toggle() {
        // Without a section the tap does nothing. The follow state is read through feedId, but the
        // call is made for section.
        val section = section ?: return
        // The label is refreshed only after the server confirms; on failure the old text stays.
        actions.follow(section, !isFollowing()) { refresh() }
    }
}

object ServiceStrings {
    /**
     * Returns the same like string for every service.
     */
    fun likeTitle(context: Context, service: ConfigService): String = context.getString(R.string.like)
}

/** A popup menu of string-titled items, each with its action. */
class SectionPopupMenu(activity: Activity, anchor: View) {
    private val popup = PopupMenu(activity, anchor)

    fun addItem(titleRes: Int, onClick: () -> Unit) = apply {
        // The listener returns true to mark the click handled, and apply returns this menu so
        // calls can be chained.
        popup.menu.add(titleRes).setOnMenuItemClickListener { onClick(); true }
    }

    fun show() = popup.show()
}

/*
 * A vertical layout with a header label above a row of tappable subsection labels. setSubsections
 * rebuilds the row on each call and marks as selected the tab whose remote id equals currentId.
 * The visibility setters use GONE, so hidden parts take no space.
 */
package flipboard.space

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.R
import flipboard.model.ValidSectionLink
import nav.SubsectionTabs

/** A topic's header label and a row of its subsections. */
class TopicSpaceSubsectionsBar(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private val headerView = TextView(context).apply { setText(R.string.subsections_header) }
    private val tabsView = LinearLayout(context)

    init {
        orientation = VERTICAL
        addView(headerView)
        addView(tabsView)
    }

    fun setHeaderViewVisible(visible: Boolean) {
        headerView.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun setSubsectionBarVisible(visible: Boolean) {
        tabsView.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun setSubsections(tabs: List<ValidSectionLink>, currentId: String, listener: SubsectionTabs.Listener?, onSelect: (ValidSectionLink) -> Unit) {
        // Clearing first keeps repeated calls from piling up tabs.
        tabsView.removeAllViews()
        tabs.forEach { link ->
            tabsView.addView(TextView(context).apply {
                text = link.title
                isSelected = link.remoteId == currentId
                // These values are pixels, not dp.
                setPadding(16, 8, 16, 8)
                setOnClickListener {
                    // The listener is told first, then onSelect; both get the tapped link.
                    listener?.onSubsectionSelected(link)
                    onSelect(link)
                }
            })
        }
    }
}

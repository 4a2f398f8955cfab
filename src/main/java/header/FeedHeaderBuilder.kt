/*
 * Makes a single text view that shows the section title, if it has one, followed by each metric
 * formatted by the section view utilities, all joined with a middle dot.
 */
package header

import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.gui.section.SectionViewUtils
import flipboard.service.Section

/** A header naming the feed and its metrics. */
class FeedHeaderBuilder(private val activity: FlipboardActivity, private val section: Section, private val navFrom: String) {
    fun build() = TextView(activity).apply {
        text = (listOfNotNull(section.title) + section.metrics.map { SectionViewUtils.formatMetric(activity, it) }).joinToString(" · ")
    }
}

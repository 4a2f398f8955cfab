/*
 * A frame layout whose only child is a centred busy spinner, sized square from busy_view_size and
 * tinted with busy_color.
 */
package ads

import android.content.Context
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ProgressBar
import extensions.ColorFilters
import flipboard.gui.FLBusyView
import resources.R

class BusyFrameLayout(context: Context) : FrameLayout(context) {
    init {
        val progressBar: ProgressBar = FLBusyView(context)
        val sizeInPixels = progressBar.resources.getDimensionPixelSize(R.dimen.busy_view_size)
        val layoutParams = FrameLayout.LayoutParams(sizeInPixels, sizeInPixels, Gravity.CENTER)
        progressBar.layoutParams = layoutParams
        // The tint goes on the indeterminate drawable, which an indeterminate progress bar draws
        // while spinning.
        progressBar.indeterminateDrawable.colorFilter = ColorFilters.create(progressBar.context, R.color.busy_color)
        addView(progressBar)
    }
}

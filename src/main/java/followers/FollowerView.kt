/*
 * Fills a frame with a busy indicator at once, then asks the API client for a profile's followers
 * and swaps the indicator for a vertical list with one text row per follower. A failed request
 * shows its message as the only row instead.
 */
package followers

import ads.BusyFrameLayout
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.service.ApiClient
import flipboard.service.FlipboardManager

/** A profile's followers from the content server, busy while they load. */
class FollowerView(private val activity: FlipboardActivity, private val remoteId: String, private val feedType: String?) {
    fun createView(): FrameLayout {
        val view = FrameLayout(activity)
        view.addView(BusyFrameLayout(activity))
        FlipboardManager.instance.apiClient().followers(remoteId, object : ApiClient.Callback<List<String>> {
            override fun onSuccess(result: List<String>) = show(view, result)
            override fun onFailure(message: String) = show(view, listOf(message))
        })
        return view
    }

    private fun show(view: FrameLayout, lines: List<String>) {
        // Clears the busy indicator first, so the frame ends up with the list as its only child.
        view.removeAllViews()
        view.addView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            lines.forEach { addView(TextView(activity).apply { text = it }) }
        })
    }
}

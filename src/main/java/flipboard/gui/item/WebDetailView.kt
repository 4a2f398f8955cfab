/*
 * Shows an item's page in a WebView, and can switch to a reader view built from the item's own
 * text. show resets reader mode and loads the source URL. Toggling swaps between the generated
 * HTML and the source page.
 */
package flipboard.gui.item

import android.content.Context
import android.text.Html
import android.util.AttributeSet
import android.webkit.WebView
import android.widget.FrameLayout
import flipboard.model.FeedItem

/** Shows an item's page, or its text alone in reader mode. */
class WebDetailView(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    val webView = WebView(context).also { addView(it) }
    private var item: FeedItem? = null
    var readerMode = false
        private set
    /**
     * Null until the web view has a page.
     */
    val currentUrl: String? get() = webView.url

    fun load(url: String) = webView.loadUrl(url)

    fun show(item: FeedItem) {
        this.item = item
        readerMode = false
        load(item.sourceURL.orEmpty())
    }

    fun toggleReaderMode() {
        // After load alone no item is set, so the toggle does nothing.
        val item = item ?: return
        readerMode = !readerMode
        if (readerMode) {
            // Plain text is used first, with the stripped excerpt as a fallback. Escaping makes
            // the item's text render as text rather than markup.
            val text = Html.escapeHtml(item.plainText ?: item.strippedExcerptText.orEmpty())
            // Using the source URL as the base lets relative links resolve against the original
            // page.
            webView.loadDataWithBaseURL(item.sourceURL, "<h1>${Html.escapeHtml(item.title.orEmpty())}</h1><p>$text</p>", "text/html", "UTF-8", item.sourceURL)
        } else {
            load(item.sourceURL.orEmpty())
        }
    }
}

/*
 * Shows a feed item or a plain URL in a web view under the toolbar. createIntent packs ids, the
 * URL and the title as extras. onCreate looks the section up among the user's sections, and then
 * the item among that section's items and their children. When both are found, the item is shown
 * with the item menu. Otherwise the URL from the intent is loaded with the web menu under the
 * title from the intent.
 */
package flipboard.activities

import ads.UserEngagement
import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.R
import flipboard.gui.actionbar.FLToolbar
import flipboard.gui.item.WebDetailView
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section

/** The item detail screen: the item in a web view under a toolbar with the item's actions; a plain web page (under the item's title, if one is given) without a section. */
class DetailActivity : FlipboardActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detail)
        val toolbar = findViewById<FLToolbar>(R.id.toolbar)
        val webDetail = findViewById<WebDetailView>(R.id.web_detail)
        // Falls back to "detail" as the source when the intent gives none.
        val navFrom = intent.getStringExtra("nav_from") ?: "detail"
        val section = intent.getStringExtra("section_id")?.let { FlipboardManager.instance.user.findSectionById(it) }
        val itemId = intent.getStringExtra("item_id")
        // selfAndItems lets the search reach items inside groups. A null item id matches nothing,
        // so the fallback branch runs.
        val item = section?.items?.flatMap { it.selfAndItems }?.firstOrNull { itemId != null && it.id == itemId }
        if (section != null && item != null) {
            // A detail view is counted only when the item was found.
            UserEngagement.incrementDetailViews()
            toolbar.title = item.title
            webDetail.show(item)
            toolbar.updateMenuForFeedItem(section, item, true, true, item, navFrom, true)
        } else {
            toolbar.title = intent.getStringExtra("title")
            // A missing URL extra loads an empty string.
            webDetail.load(intent.getStringExtra("url").orEmpty())
            toolbar.updateMenuForWebDetail(webDetail, section, navFrom)
        }
        toolbar.setWebDetailView(webDetail)
    }

    companion object {
        /**
         * The URL and title are also packed, so the page can still be shown if the section or item
         * cannot be found later.
         */
        fun createIntent(context: Context, item: FeedItem, section: Section?, navFrom: String): Intent = Intent(context, DetailActivity::class.java)
            .putExtra("item_id", item.id).putExtra("section_id", section?.remoteId).putExtra("nav_from", navFrom)
            .putExtra("url", item.sourceURL).putExtra("title", item.title)

        /**
         * This intent has no item id, so onCreate always takes the URL branch. It also has no
         * title, so the toolbar title is null.
         */
        fun createIntent(context: Context, url: String, section: Section?, navFrom: String): Intent = Intent(context, DetailActivity::class.java)
            .putExtra("url", url).putExtra("section_id", section?.remoteId).putExtra("nav_from", navFrom)
    }
}

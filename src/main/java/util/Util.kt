/*
 * Groups app-wide helpers: a logging tag, the hand-off to the briefing app, ad-hint lookup, config
 * and item checks, icon and label resources, and the social actions. Sharing, flipping and
 * replying all end in one private method that wraps a plain-text send intent in a system chooser.
 * Liking instead goes through the content server and updates the item from the server's answer.
 * Flipping submits its usage event before the chooser opens.
 */
package util

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.View
import ads.BriefingLauncher
import ads.findActivity
import app.R
import flipboard.activities.DetailActivity
import flipboard.activities.FlipboardActivity
import flipboard.gui.actionbar.FLToolbar
import flipboard.model.AdHint
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.service.ApiClient
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.getConfigSetting
import usage.UsageEvents

val View.activity: FlipboardActivity get() = findActivity()

object AppLogger {
    val main = this
    // True only when the platform log allows this tag at info level.
    fun isEnabled() = Log.isLoggable(tag(), Log.INFO)
    fun tag() = "reader"
}

object AppLauncher {
    fun openApp(context: Context, navFrom: String, campaign: String) = BriefingLauncher.launchBriefing(context, navFrom, campaign)
}

object AdHelper {
    /**
     * Picks the first hint that names an ad unit; null if none does or the list is empty.
     */
    fun findAdUnit(hints: List<AdHint>) = hints.firstOrNull { it.unit_id != null }
}

object ReaderMode {
    fun isAvailable() = getConfigSetting().readerModeEnabled
}

object ItemActionChecker {
    fun isAvailable(item: FeedItem) = item.actionURL != null
}

object ItemActionLauncher {
    /** Opens the item's action page in the web detail screen. */
    fun open(activity: FlipboardActivity, item: FeedItem, section: Section) =
        activity.startActivity(DetailActivity.createIntent(activity, item.actionURL.orEmpty(), section, "item_action"))
}

object ServiceIcons {
    fun likeIconRes(service: ConfigService, liked: Boolean) = if (liked) R.drawable.ic_liked else R.drawable.ic_like
    fun shareIcon(service: ConfigService) = R.drawable.ic_share
    fun replyIcon(service: ConfigService) = R.drawable.ic_reply
}

object UpNavigationLabels {
    /**
     * Fills the up label's format argument with the app name, so two string resources make up the
     * label.
     */
    fun getLabel(context: Context): String = context.getString(R.string.toolbar_up_label, context.getString(R.string.app_name))
}

/** Sharing, flipping, liking and replying through the system's share sheet and the content server. */
object SocialHelper {
    /**
     * Every share path ends here: a text/plain send intent with the text and an optional subject,
     * shown in a chooser titled by the given string resource.
     */
    private fun share(context: Context, chooserTitle: Int, text: String?, subject: String? = null) = context.startActivity(Intent.createChooser(
        Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text).putExtra(Intent.EXTRA_SUBJECT, subject), context.getString(chooserTitle)))

    /**
     * With briefing enabled the item goes to the briefing app. Otherwise the shared text is the
     * title and the source link on separate lines, leaving out whichever is null.
     */
    fun shareItem(activity: FlipboardActivity, section: Section?, item: FeedItem, navFrom: String) =
        if (FlipboardManager.instance.user.isBriefingEnabled()) BriefingLauncher.shareItem(activity, item, null, null, navFrom, "briefing_plus_share")
        else share(activity, R.string.share, listOfNotNull(item.title, item.sourceURL).joinToString("\n"), item.title)

    fun shareLink(activity: FlipboardActivity, item: FeedItem, section: Section?, navFrom: String) = share(activity, R.string.share_link, item.sourceURL)

    fun shareSection(activity: FlipboardActivity, section: Section, navFrom: String) =
        share(activity, R.string.share, "flipboard://showSection/${section.remoteId}", section.title)

    fun flipUrl(activity: FlipboardActivity, url: String?, section: Section?, navFrom: String) = share(activity, R.string.toolbar_flip_title, url)

    fun flipItem(activity: FlipboardActivity, flipSource: String, section: Section, item: FeedItem, navFrom: String, authorTitle: String?) {
        UsageEvents.createFlipEvent(section.remoteId, navFrom).submit()
        // A given author title replaces the item title as the subject.
        share(activity, R.string.toolbar_flip_title, item.sourceURL, authorTitle ?: item.title)
    }

    /**
     * A null item title becomes empty text inside the reply subject format.
     */
    fun reply(item: FeedItem, section: Section, activity: FlipboardActivity, navFrom: String, showKeyboard: Boolean) =
        share(activity, R.string.reply, item.sourceURL, activity.getString(R.string.reply_subject, item.title.orEmpty()))

    /**
     * Prefers the item's first listed URL and falls back to its source URL.
     */
    fun openOnWeb(activity: FlipboardActivity, item: FeedItem) =
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(item.urls?.firstOrNull() ?: item.sourceURL)))

    /** Likes or unlikes on the content server; the item and its observers follow the answer. */
    fun toggleLike(activity: FlipboardActivity, section: Section, item: FeedItem, likeItem: FeedItem, navFrom: String, toolbar: FLToolbar?) {
        val manager = FlipboardManager.instance
        // Requests the opposite of the current liked state. On success it sets the flag from the
        // server's answer rather than from the request, then notifies commentary observers. A
        // failure is only logged and leaves the item unchanged.
        manager.apiClient().like(manager.user, likeItem, !likeItem.isLiked, object : ApiClient.Callback<Boolean> {
            override fun onSuccess(result: Boolean) {
                likeItem.isLiked = result
                likeItem.notifyCommentaryChanged()
            }

            override fun onFailure(message: String) {
                Log.w(AppLogger.tag(), "like failed for ${likeItem.id}: $message")
            }
        })
    }
}

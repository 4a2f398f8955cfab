/*
 * Sends the user to one of three places: this app's own screens, the installed "flipboard.app"
 * package, or that package's Play Store page. Each public entry point (launching, opening a
 * section link, sharing an item) first checks whether briefing is enabled for the user and then
 * whether the package is installed. It then starts one activity and, on every path except the
 * in-app section fallback, records an open_flipboard usage event through logOpenEvent with the
 * chosen target. The store intent is built in one helper, so every caller gets the same referrer
 * format and differs only by campaign.
 */
package ads

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import extensions.PackageUtils
import flipboard.activities.FlipboardActivity
import flipboard.activities.LaunchActivity
import flipboard.gui.section.SectionLauncher
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.model.ValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import resources.R

object BriefingLauncher {
    /**
     * Builds a view intent for the store details page of "flipboard.app". Example: campaign "x"
     * gives referrer "utm_source=briefing&utm_medium=briefing_plus&utm_campaign=x".
     */
    private fun buildPlayStoreIntent(campaign: String): Intent {
        val intent = Intent(Intent.ACTION_VIEW)
        val uri = Uri.parse("https://play.google.com/store/apps/details").buildUpon()
        uri.appendQueryParameter("id", "flipboard.app")
        val referrerParams = mapOf(
            "utm_source" to "briefing",
            "utm_medium" to "briefing_plus",
            "utm_campaign" to campaign
        )
        // The pairs are joined with & before appending, so the whole referrer travels as one
        // encoded query value instead of as separate parameters of the store URL; mapOf keeps
        // insertion order, so the order is fixed.
        uri.appendQueryParameter("referrer", referrerParams.map { "${it.key}=${it.value}" }.joinToString("&"))
        intent.data = uri.build()
        // Limits resolution to the Play Store app rather than letting any browser or store handle
        // the URL.
        intent.setPackage("com.android.vending")
        // NEW_TASK lets a non-activity Context start this intent, and CLEAR_TASK replaces any
        // existing task of the target app.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        return intent
    }

    /**
     * Launches this app when briefing is not enabled for the user, otherwise launches Flipboard.
     * If Flipboard is not installed, refer to the play store.
     */
    @JvmStatic
    fun launchBriefing(context: Context, navFrom: String, campaign: String) {
        val intent: Intent
        val target: UsageEvent.TargetId
        // Briefing disabled goes to this app's launch screen. Briefing enabled with Flipboard
        // installed goes to Flipboard's launcher alias. Briefing enabled without Flipboard goes to
        // the store.
        if (!FlipboardManager.instance.user.isBriefingEnabled()) {
            intent = LaunchActivity.createIntent(context, navFrom)
            target = UsageEvent.TargetId.briefing
        } else if (PackageUtils.isInstalled(context.packageManager, "flipboard.app")) {
            intent = Intent()
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            intent.setClassName("flipboard.app", "flipboard.activities.LaunchActivityAlias")
            target = UsageEvent.TargetId.flipboard
        } else {
            // Refer to play store since Flipboard isn't installed
            intent = buildPlayStoreIntent(campaign)
            target = UsageEvent.TargetId.play_store
        }
        // The event is logged only after startActivity returns, so a launch that throws records
        // nothing.
        context.startActivity(intent)
        logOpenEvent(target, navFrom)
    }

    @JvmStatic
    fun openSectionLink(
        activity: Activity,
        sectionLink: ValidSectionLink,
        useSectionFallback: Boolean,
        navFrom: String,
        entryPoint: String? = null,
        sourceURL: String? = null,
        ad: Ad? = null,
        section: Section? = null,
        campaign: String = "briefing_plus_unknown"
    ) {
        // When briefing is disabled, the link always opens in-app whatever useSectionFallback
        // says. The flag is consulted only when briefing is enabled and Flipboard is missing,
        // where it chooses between the in-app section and the store.
        if (FlipboardManager.instance.user.isBriefingEnabled()) {
            if (PackageUtils.isInstalled(activity.packageManager, "flipboard.app")) {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                // The deep link carries the section's remoteId in its path, and setPackage keeps
                // other apps from handling the flipboard scheme.
                intent.data = Uri.parse("flipboard://showSection/${sectionLink.remoteId}")
                intent.setPackage("flipboard.app")
                activity.startActivity(intent)
                logOpenEvent(UsageEvent.TargetId.flipboard, navFrom)
            } else {
                if (useSectionFallback) {
                    openSectionFallback(sectionLink, ad, section, activity, navFrom, entryPoint, sourceURL)
                } else {
                    activity.startActivity(buildPlayStoreIntent(campaign))
                    logOpenEvent(UsageEvent.TargetId.play_store, navFrom)
                }
            }
        } else {
            openSectionFallback(sectionLink, ad, section, activity, navFrom, entryPoint, sourceURL)
        }
    }

    /**
     * Opens the link inside this app through SectionLauncher, adding the
     * extra_launched_from_samsung flag to the launch intent. It then calls
     * overridePendingTransition, which must follow the start it is meant to animate.
     */
    @JvmStatic
    private fun openSectionFallback(
        sectionLink: ValidSectionLink,
        ad: Ad?,
        section: Section?,
        activity: Activity,
        navFrom: String,
        entryPoint: String?,
        sourceURL: String?
    ) {
        val sectionLauncher =
            SectionLauncher.builder.forLink(sectionLink, ad, section)
        sectionLauncher.open(
            activity,
            navFrom,
            entryPoint,
            sourceURL,
            prepareIntent = {
                putExtra("extra_launched_from_samsung", true)
            }
        )
        activity.overridePendingTransition(R.anim.enter, R.anim.exit)
    }

    /**
     * Every routed open is reported as an open_flipboard event in the general category, with the
     * destination as target_id and the caller's nav_from.
     */
    private fun logOpenEvent(target: UsageEvent.TargetId, navFrom: String) {
        val usageEvent = UsageEvent.create(UsageEvent.EventAction.open_flipboard, UsageEvent.EventCategory.general)
        usageEvent.set(UsageEvent.CommonEventData.target_id, target)
        usageEvent.set(UsageEvent.CommonEventData.nav_from, navFrom)
        usageEvent.submit()
    }

    fun shareItem(
        activity: FlipboardActivity,
        item: FeedItem,
        sourceView: View?,
        contentView: View?,
        navFrom: String,
        campaign: String
    ) {
        // When briefing is enabled, the item's sourceURL is sent as plain text to Flipboard's
        // share alias, or the store opens if Flipboard is missing. Otherwise the item opens in-app
        // with no section.
        if (FlipboardManager.instance.user.isBriefingEnabled()) {
            val intent: Intent
            val target: UsageEvent.TargetId
            if (PackageUtils.isInstalled(activity.packageManager, "flipboard.app")) {
                intent = Intent(Intent.ACTION_SEND)
                intent.putExtra(Intent.EXTRA_TEXT, item.sourceURL)
                intent.type = "text/plain"
                intent.setClassName("flipboard.app", "flipboard.activities.ShareActivityAlias")
                target = UsageEvent.TargetId.flipboard
            } else {
                intent = buildPlayStoreIntent(campaign)
                target = UsageEvent.TargetId.play_store
            }
            activity.startActivity(intent)
            logOpenEvent(target, navFrom)
        } else {
            FeedActions.openItem(activity, sourceView, null, item, navFrom, null, contentView)
        }
    }
}

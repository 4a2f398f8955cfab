/*
 * Connects the Adjust attribution SDK to the app and turns its deep link and attribution callbacks
 * into stored state and a usage event. initialize starts the SDK with a production config, tags
 * the session with the current user's uid and then forwards activity resume and pause to it.
 * Attribution changes are persisted. handleDeeplink appends the stored or freshly fetched tracker
 * token to the link, reports the link, and publishes its query values through DeepLinkData and
 * shared preferences.
 */
package ads

import android.app.Activity
import android.app.Application
import android.net.Uri
import android.os.Bundle

import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustAttribution
import com.adjust.sdk.AdjustConfig

import deeplink.DeepLinkData

import extensions.stringPreference

import flipboard.service.FlipboardManager
import flipboard.service.persistentPrefs
import flipboard.service.sharedPrefs
import flipboard.toolbox.usage.UsageEvent

object AdjustTracker {
    /**
     * These values live in persistent preferences, so the last known tracker token outlives the
     * process; onAttributionChanged writes it, and so does handleDeeplink when it first fetches
     * one.
     */
    var token by persistentPrefs().stringPreference("adjust_token")
    var adCampaign by persistentPrefs().stringPreference("adjust_ad_campaign")
    var adGroup by persistentPrefs().stringPreference("adjust_ad_group")

    fun setUniqueId(udid: String) {
        Adjust.addSessionCallbackParameter("unique_id", udid)
    }

    fun setSessionUid(uid: String) {
        Adjust.addSessionCallbackParameter("uid", uid)
    }

    /**
     * Expects FlipboardManager.instance.user to exist, because its uid is read right after the SDK
     * starts. The activity callbacks are registered last, so only lifecycle events after this call
     * reach the SDK.
     */
    @JvmStatic
    fun initialize(application: Application, appToken: String) {
        // Adjust config
        val environment = AdjustConfig.ENVIRONMENT_PRODUCTION

        val config = AdjustConfig(application, appToken, environment)

        // Deep link handling
        config.setOnDeeplinkResponseListener { handleDeeplink(false, it) }

        // Store attribution values
        config.setOnAttributionChangedListener { onAttributionChanged(it) }

        // Adjust initialization
        Adjust.onCreate(config)

        // Set UID on Adjust session
        val uid = FlipboardManager.instance.user.uid
        setSessionUid(uid)

        // Send pause/resume events
        application.registerActivityLifecycleCallbacks(AdjustActivityCallbacks())
    }

    /**
     * Only resume and pause are forwarded to Adjust; every other lifecycle callback does nothing.
     */
    private class AdjustActivityCallbacks : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, bundle: Bundle?) {}
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityResumed(activity: Activity) {
            Adjust.onResume()
        }

        override fun onActivityPaused(activity: Activity) {
            Adjust.onPause()

        }

        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }

    // Process deep link to handle existing vs. new user
    private fun handleDeeplink(launchDeeplink: Boolean, uri: Uri): Boolean {
        // Ad adjust token to deep link link
        var uri = uri
        // With a stored token, adjust_t is appended directly. Otherwise the SDK's current
        // attribution is asked, and a token found there is persisted before being appended, so
        // later links skip the lookup. Example: a link with from=home and a stored token abc gains
        // adjust_t=abc after from. If neither source has a token, the link is left unchanged.
        if (token != null) {
            uri = uri.buildUpon().appendQueryParameter("adjust_t", token).build()
        } else {
            val trackerToken = Adjust.getAttribution()?.trackerToken
            if (trackerToken != null) {
                token = trackerToken
                uri = uri.buildUpon().appendQueryParameter("adjust_t", token).build()
            }
        }

        // Extract data
        val nav_from = uri.getQueryParameter("from")
        val section_id = uri.getQueryParameter("section_id")
        val refer_url = uri.getQueryParameter("refer_url")

        // Check if user is a new user or existing user
        val userState = currentUserState()
        // Any user state other than 3 counts as a new user.
        val isNewUser = userState != 3
        val user =
                if (isNewUser) {
                    UsageEvent.MethodEventData.new_user
                } else {
                    UsageEvent.MethodEventData.existing_user
                }

        // Submit deep link event
        val event =
                UsageEvent.create(
                                UsageEvent.EventAction.enter,
                                UsageEvent.EventCategory.general
                        )
                        .set(
                                UsageEvent.CommonEventData.type,
                                UsageEvent.EventDataType.adjust_deep_link
                        )
                        .set(UsageEvent.CommonEventData.url, uri.toString())
                        .set(UsageEvent.CommonEventData.method, user)

        // Only query values that are present are added to the event; absent ones are left out
        // rather than sent as null.
        if (nav_from != null) {
            event.set(UsageEvent.CommonEventData.nav_from, nav_from)
        }
        if (section_id != null) {
            event.set(UsageEvent.CommonEventData.section_id, section_id)
        }
        if (refer_url != null) {
            event.set(UsageEvent.CommonEventData.refer_url, refer_url)
        }
        event.submit()

        // Store deep link data
        DeepLinkData.navFrom = nav_from
        // A link with from=home and no section_id falls back to the cover stories section id; any
        // other missing section_id stays null.
        DeepLinkData.sectionId = if (section_id == null && nav_from == "home") "flipboard/coverstories" else section_id
        DeepLinkData.url = uri.toString()
        DeepLinkData.referUrl = refer_url

        // Handle promotion_id
        val promotion_id = uri.getQueryParameter("promotion_id")
        // The id is saved only for a promotion link that carries one; otherwise any previously
        // saved id is kept.
        if (nav_from == "promotion" && promotion_id != null) {
            sharedPrefs().edit().putString("install_promotion_id", promotion_id).apply()
        }

        return launchDeeplink
    }

    // Extract attribution data from Adjust API
    private fun onAttributionChanged(attribution: AdjustAttribution) {
        // Each attribution change overwrites all three stored values with the new attribution's
        // fields.
        token = attribution.trackerToken
        adCampaign = attribution.campaign
        adGroup = attribution.adgroup
    }
}

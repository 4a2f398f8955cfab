/*
 * Turns the configured preroll video ad tag into a per-item request URI and creates the IMA ads
 * loader. buildPrerollAdUri parses the tag and copies its existing cust_params into an
 * insertion-ordered map. It then adds item, section, ad and targeting values and writes the map
 * back as one cust_params value. Finally it adjusts description_url, iu and us_privacy. Later
 * writes to the map replace earlier ones, so targeting values win over ad and item values, which
 * in turn win over the tag's own.
 */
package ads

import android.content.Context
import android.net.Uri

import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory

import extensions.nullIfBlank

import feature.AdTargeting
import feature.BrandSafetyKeys

import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.AdSettings
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.appConfig

import java.util.Locale

import n5.c_2

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

import privacy.ConsentManager
import privacy.UsPrivacy

object ImaAdTagBuilder {

    private val imaLogger = Logger.create("ima_video_helper")

    // Add/return any other key-value pairs from original GAM tag.
    fun buildPrerollAdUri(
            section: Section,
            feedItem: FeedItem,
            ad: Ad?,
            brandSafetyTargetingKeys: BrandSafetyKeys?
    ): Uri? {
        if (imaLogger.isEnabled) {
            imaLogger.d("Preroll video tag [before]: ${appConfig().getPrerollVideoAdTag()}")
        }

        // No tag is built when the configured preroll tag is missing or not a URL.
        val adTagUrl = appConfig().getPrerollVideoAdTag()?.toHttpUrlOrNull() ?: return null
        val adTagUrlBuilder = adTagUrl.newBuilder()
        val newCustParams = mutableMapOf<String, String>()
        val custParams = adTagUrl.queryParameter("cust_params").nullIfBlank()
        if (custParams != null) {
            // Splits "a=1&b=2" into a→1 and b→2. The limit of 2 keeps any further '=' in the
            // value, so "k=x=y" maps k to "x=y". Pieces without '=' are dropped, and a repeated
            // key keeps its last value.
            for (keyVal in custParams.split("&")) {
                val splitKeyVal = keyVal.split("=", limit = 2)
                if (splitKeyVal.size == 2) newCustParams[splitKeyVal[0]] = splitKeyVal[1]
            }
        }

        val publisherId = feedItem.getPartnerID()
        if (publisherId != null) {
            newCustParams["publisher_id"] = publisherId
        }

        newCustParams["video_duration"] = durationBucket(feedItem.getDuration())
        newCustParams["section_id"] = section.remoteId

        val topics = feedItem.getRelatedTopicTags()
        // An item with no topic tags still gets a topics key, with an empty value.
        newCustParams["topics"] = topics.joinToString(separator = ",")

        // For VAST ads, use the configured FLCPM if set, otherwise the one from the Ad object
        if (ad?.isVast() == true) {
            // When neither value is set, no FLCPM is written, so an FLCPM already in the tag's
            // cust_params survives.
            val vastCPM = AdSettings.flcpmOverride() ?: ad.flcpm
            if (vastCPM != null) {
                newCustParams["FLCPM"] = vastCPM
            }
            val vastCDNKey = ad.item?.getVastCDNKey()
            if (vastCDNKey != null) {
                newCustParams["vastCDNKey"] = vastCDNKey
            }
        }

        if (ad?.flint_bidder != null) {
            newCustParams["flint_bidder"] = ad.flint_bidder
        }
        if (ad?.flint_ad_id != null) {
            newCustParams["flint_ad_id"] = ad.flint_ad_id
        }

        val section_opt_out = section.isAdTargetingOptOut()
        val tpgOptedOut = FlipboardManager.instance.isTpgOptedOut()
        val adHints = section.getMeta().getAdHints()
        val gamHints = if (adHints == null) null else toGamHints(adHints)
        // A section without ad hints passes null hints; the brand safety keys are passed through
        // as given.
        val cp_targeting_params =
                AdTargeting.buildTargeting(
                        section_opt_out,
                        tpgOptedOut,
                        0,
                        true,
                        gamHints,
                        brandSafetyTargetingKeys
                )
        // Collection values are flattened to comma-joined text, e.g. [a, b] becomes "a,b"; other
        // values use toString. These writes come last, so a targeting key replaces any same-named
        // key set above.
        for ((key, value) in cp_targeting_params) {
            when (value) {
                is Collection<*> -> newCustParams[key] = value.joinToString(separator = ",")
                else -> newCustParams[key] = value.toString()
            }
        }

        // Write the merged custom params back into the tag
        adTagUrlBuilder.setQueryParameter(
                "cust_params",
                newCustParams.entries.joinToString(separator = "&") { "${it.key}=${it.value}" }
        )

        val description_value = adTagUrl.queryParameter("description_url")
        // description_url is replaced only when it is exactly "[placeholder]"; if the item has no
        // source URL, the placeholder is written back unchanged.
        if (description_value == "[placeholder]") {
            val sourceUrl = feedItem.getSourceURL()
            adTagUrlBuilder.setQueryParameter("description_url", sourceUrl ?: description_value)
        }

        // Override the ad unit if one is configured
        val iu_value = AdSettings.adUnitOverride()
        if (iu_value != null) {
            adTagUrlBuilder.setQueryParameter("iu", iu_value)
        }

        // us_privacy is set only when a privacy string exists, and then it replaces any value
        // already in the tag.
        val privacyString = UsPrivacy.usPrivacyString()
        if (privacyString != null) {
            adTagUrlBuilder.setQueryParameter("us_privacy", privacyString)
        }

        val consentString = ConsentManager.consentString()
        if (consentString?.isNotBlank() == true) {
            adTagUrlBuilder.setQueryParameter("npa", "1")
        }

        if (imaLogger.isEnabled) {
            imaLogger.d("Preroll video tag [after] : $adTagUrlBuilder")
        }
        // The OkHttp builder's string form is parsed again into an Android Uri for the IMA
        // request.
        return Uri.parse(adTagUrlBuilder.toString())
    }

    /**
     * The only IMA setting configured here is the language, taken from the default locale's
     * language code, e.g. "en"; both listeners are passed on as given.
     */
    fun createAdsLoader(
            context: Context,
            listener: AdEvent.AdEventListener,
            errorListener: AdErrorEvent.AdErrorListener
    ): c_2 {
        val imaSdkFactory = ImaSdkFactory.getInstance()
        val imaSdkSettings = imaSdkFactory.createImaSdkSettings()
        val locale = Locale.getDefault()
        imaSdkSettings.setLanguage(locale.language)

        val loaderBuilder = c_2.b_2(context)
        loaderBuilder.d(imaSdkSettings)
        loaderBuilder.c(listener)
        loaderBuilder.b(errorListener)
        return loaderBuilder.a()
    }

    /**
     * Maps a duration onto a size label using inclusive ranges: 45 gives "xs", 300 gives "m", 1199
     * gives "xl" and 1200 gives "lf". Negative values match no range, so they also give "lf".
     */
    private fun durationBucket(duration: Long): String {
        return when (duration) {
            in 0..60 -> "xs"
            in 61..180 -> "s"
            in 181..420 -> "m"
            in 421..720 -> "l"
            in 721..1199 -> "xl"
            else -> "lf"
        }
    }
}

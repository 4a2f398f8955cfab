/*
 * Builds the key-value targeting map for an ad request, and passes the end of personalization on
 * to the layout handler.
 */
package feature

typealias BrandSafetyKeys = flipboard.model.BrandSafetyKeys

typealias PersonalizeSheet = personalize.PersonalizeSheet

object AdTargeting {
    /** Ad request targeting: position, video, opt-outs, the section's GAM hints and the ad's blocked domains. */
    fun buildTargeting(sectionOptOut: Boolean, tpgOptedOut: Boolean, position: Int, isVideo: Boolean, gamHints: Map<String, String>?, keys: BrandSafetyKeys?): Map<String, Any> {
        // A linked map keeps insertion order, so "pos" and "video" come first. A GAM hint with the
        // same key overwrites them.
        val targeting = linkedMapOf<String, Any>("pos" to position, "video" to if (isVideo) 1 else 0)
        // A section opt-out replaces the hints. For example, sectionOptOut true with hints {a=b}
        // gives {pos, video, section_opt_out=1}.
        if (sectionOptOut) targeting["section_opt_out"] = 1 else gamHints?.let { targeting.putAll(it) }
        if (tpgOptedOut) targeting["tpg_opt_out"] = 1
        // An empty or missing domain list adds no "bs_domains" key.
        keys?.getDomains()?.takeIf { it.isNotEmpty() }?.let { targeting["bs_domains"] = it }
        return targeting
    }
}

object PersonalizeHelper {
    fun onPersonalizeDone(activity: flipboard.activities.FlipboardActivity, section: flipboard.service.Section, navFrom: String, changed: Boolean) =
        personalize.LayoutHandler.onLayoutSelected(activity, section, navFrom, changed)
}

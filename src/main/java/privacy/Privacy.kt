package privacy

import flipboard.service.getPreferences

/** The IAB TCF consent string that a consent dialog stored, if any. */
object ConsentManager {
    fun consentString(): String? = getPreferences().getString("IABTCF_TCString", null)
}

/** The IAB US privacy string that the privacy settings stored, if any. */
object UsPrivacy {
    fun usPrivacyString(): String? = getPreferences().getString("IABUSPrivacy_String", null)
}

/*
 * Holds the app-wide state that is built once at start: the default shared preferences, the User
 * read from them, package info, the content-server client and the audio player. Everything reaches
 * it through the static instance, which must be assigned before any top-level helper here is
 * called, since each of them goes through it. Settings are read from preferences on each call, so
 * a changed value takes effect without restarting. AppConfig wraps the same preferences with a
 * default for each value.
 */
package flipboard.service

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.os.Build
import android.preference.PreferenceManager
import android.view.View
import androidx.core.text.TextUtilsCompat
import flipboard.model.ConfigService
import java.util.Locale

typealias AppManager = FlipboardManager

/** The app's one manager: user, settings, content server client and player. */
class FlipboardManager(val context: Context) {
    val sharedPreferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
    val user = User(sharedPreferences)
    val appInfo: PackageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
    val systemInfo get() = "Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT}), ${Build.MANUFACTURER} ${Build.MODEL}"
    val displayInfo get() = context.resources.displayMetrics.let { "${it.widthPixels}x${it.heightPixels} @${it.densityDpi}dpi" }
    /**
     * Shows 0 when no crash time has been stored.
     */
    val crashInfo get() = "last crash at ${sharedPreferences.getLong("happy_user_key_last_crash", 0)}"
    val audioController = AudioController()
    /**
     * The lambda reads the setting on each request, so changing pref_key_content_base_url
     * redirects the next call; when the setting is unset, requests go to the local address.
     */
    private val apiClient = ApiClient { sharedPreferences.getString("pref_key_content_base_url", null) ?: "http://localhost:8080/" }
    private val configService = ConfigService("flipboard")

    fun apiClient() = apiClient
    fun currentUser() = user
    /**
     * Only a matching id returns the stored service; any other id gets a new ConfigService each
     * call, so "other" gives one whose id is "other".
     */
    fun findConfigService(id: String) = configService.takeIf { it.id == id } ?: ConfigService(id)
    fun isTpgOptedOut() = sharedPreferences.getBoolean("pref_key_tpg_opt_out", false)
    fun isFollowHidden() = sharedPreferences.getBoolean("pref_key_hide_follow", false)
    fun isBriefingPlus() = user.isBriefingEnabled()
    /**
     * Muting is on by default, unlike the other flags here.
     */
    fun isMuteEnabled() = sharedPreferences.getBoolean("pref_key_mute_enabled", true)
    fun isRtl() = TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL

    companion object {
        /**
         * Reading this before ReaderApplication.onCreate assigns it throws
         * UninitializedPropertyAccessException.
         */
        lateinit var instance: FlipboardManager

        @JvmStatic
        fun get() = instance
    }
}

object AppPreferences {
    fun getSharedPreferences() = FlipboardManager.instance.sharedPreferences
}

fun getPreferences() = AppPreferences.getSharedPreferences()

fun sharedPrefs() = AppPreferences.getSharedPreferences()

/** Kept apart from the default preferences, so it outlives their clearing. */
fun persistentPrefs(): SharedPreferences = FlipboardManager.instance.context.getSharedPreferences("persistent", Context.MODE_PRIVATE)

/** The app's configuration; each value is a setting with its default. */
class AppConfig(private val prefs: SharedPreferences) {
    // Each getter reads the preference again on every access, falling back to the default shown.
    val enableBrandSafetyPerformanceTracking get() = prefs.getBoolean("config_brand_safety_tracking", false)
    val happyUserMinimumDaysSinceLastCrash get() = prefs.getInt("config_happy_user_min_days_since_crash", 7)
    val happyUserMinimumDetailViewsSinceLastCrash get() = prefs.getInt("config_happy_user_min_detail_views", 5)
    val happyUserHasOwnLocale get() = prefs.getBoolean("config_happy_user_own_locale", false)
    val activeUserMinimumAppUsesLastPeriod get() = prefs.getInt("config_active_user_min_launches", 3)
    val activeUserMinimumAppUsesPeriod get() = prefs.getInt("config_active_user_period_days", 7)
    val readerModeEnabled get() = prefs.getBoolean("config_reader_mode", true)
    fun getPrerollVideoAdTag(): String? = prefs.getString("config_preroll_video_ad_tag", null)
}

/**
 * Each call builds a new AppConfig over the same preferences.
 */
fun getConfigSetting() = AppConfig(getPreferences())

fun appConfig() = getConfigSetting()

object AdSettings {
    fun flcpmOverride(): String? = getPreferences().getString("pref_key_flcpm_override", null)
    fun adUnitOverride(): String? = getPreferences().getString("pref_key_ad_unit_override", null)
}

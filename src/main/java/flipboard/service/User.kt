/*
 * Keeps the device user's identity and choices in shared preferences, and keeps sections in
 * memory, one per remote id. The uid is created once and stored. Follows and mutes are string sets
 * that are rewritten whole on each change. Each follow change is posted on the shared event bus as
 * FollowingChanged.
 */
package flipboard.service

import android.content.SharedPreferences
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject
import java.util.UUID

class FollowingChanged(val section: Section)

/** The app's events, such as follow changes, for whoever listens. */
class EventBus {
    /**
     * Serializing lets posts from several threads be delivered one at a time; only subscribers
     * present at the time of a post get the event.
     */
    private val subject = PublishSubject.create<Any>().toSerialized()
    fun events(): Observable<Any> = subject
    fun post(event: Any) = subject.onNext(event)
}

/** The user of this device; its settings live in the default preferences. */
class User(private val prefs: SharedPreferences) {
    /**
     * On first run a random UUID is stored, and later runs read the same one back.
     */
    val uid: String = prefs.getString("user_uid", null) ?: UUID.randomUUID().toString().also { prefs.edit().putString("user_uid", it).apply() }
    private val sections = mutableMapOf<String, Section>()

    val name: String? get() = prefs.getString("user_name", null)
    val userInfo get() = "uid=$uid name=$name briefing=${isBriefingEnabled()}"
    val followedIds: Set<String> get() = prefs.getStringSet("user_follows", null).orEmpty()
    val mutedAuthors: Set<String> get() = prefs.getStringSet("user_muted_authors", null).orEmpty()

    /**
     * The user counts as anonymous while no name is stored.
     */
    fun isAnonymous() = name == null
    fun isRestricted() = prefs.getBoolean("user_restricted", false)
    fun isLikeBlocked() = prefs.getBoolean("user_like_blocked", false)
    fun isBriefingEnabled() = prefs.getBoolean("pref_key_briefing_enabled", false)
    fun canShare() = !isRestricted()
    fun isFollowing(remoteId: String) = remoteId in followedIds

    fun setFollowing(section: Section, follow: Boolean) {
        // A new set is built, because the set that getStringSet returns must not be modified;
        // follows {a} plus b store {a, b}.
        prefs.edit().putStringSet("user_follows", if (follow) followedIds + section.remoteId else followedIds - section.remoteId).apply()
        eventBus.post(FollowingChanged(section))
    }

    fun setMuted(author: String, muted: Boolean) {
        prefs.edit().putStringSet("user_muted_authors", if (muted) mutedAuthors + author else mutedAuthors - author).apply()
    }

    fun findSectionById(remoteId: String): Section? = sections[remoteId]

    /**
     * An existing section is returned unchanged, and the title, feed type and service are used
     * only when creating one, so every caller shares one Section per id.
     */
    fun findOrCreateSection(remoteId: String, feedType: String?, title: String?, service: String, imageUrl: String?, isFollowed: Boolean) =
        sections.getOrPut(remoteId) { Section(remoteId, title, feedType, service) }

    /** The magazine section a magazine's cover points at. */
    fun findMagazine(target: String?) = target?.let { findOrCreateSection(it, "magazine", null, "flipboard", null, false) }

    companion object {
        val eventBus = EventBus()
    }
}

package flipboard.toolbox.usage

import android.util.Log

/** A usage event; submit writes it to the log under the "usage" tag, one line each. */
class UsageEvent private constructor(val action: EventAction, val category: EventCategory) {
    enum class EventAction { enter, open_flipboard, tap_action, tap_view_on_web, flip }
    enum class EventCategory { general, item }
    enum class CommonEventData { type, url, method, nav_from, section_id, refer_url, target_id, item_id, service }
    enum class EventDataType { adjust_deep_link, reader_mode }
    enum class MethodEventData { new_user, existing_user, overflow_menu, cover, personalize }
    enum class TargetId { briefing, flipboard, play_store }

    /** Values added to every event submitted through a screen that has one. */
    class Filter(val values: Map<CommonEventData, Any?>)

    val values = LinkedHashMap<CommonEventData, Any?>()

    fun set(key: CommonEventData, value: Any?) = apply { values[key] = value }

    fun submit() {
        Log.i("usage", "$action $category $values")
    }

    companion object {
        @JvmStatic
        fun create(action: EventAction, category: EventCategory) = UsageEvent(action, category)
    }
}

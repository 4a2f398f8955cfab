/*
 * Wraps Android's Log under a tag built from the name, with spaces turned into underscores and the
 * result cut to 23 characters. The lambda form builds its message only when debug logging is
 * enabled for that tag.
 */
package ads

import android.util.Log

/** Debug logging under one tag per logger. */
class Logger private constructor(name: String) {
    private val tag = name.replace(' ', '_').take(23)

    val isEnabled: Boolean
        get() = Log.isLoggable(tag, Log.DEBUG)

    fun d(message: String) {
        Log.d(tag, message)
    }

    fun d(message: () -> String) {
        if (isEnabled) d(message())
    }

    companion object {
        fun create(name: String) = Logger(name)
    }
}

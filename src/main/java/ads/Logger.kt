package ads

import android.util.Log

/** Debug logging under one tag per logger. */
class Logger private constructor(private val name: String) {
    val isEnabled: Boolean
        get() = Log.isLoggable(name.replace(' ', '_').take(23), Log.DEBUG)

    fun d(message: String) {
        Log.d(name, message)
    }

    fun d(message: () -> String) {
        if (isEnabled) d(message())
    }

    companion object {
        fun create(name: String) = Logger(name)
    }
}

// Plain stand-in for an obfuscated IMA ads-loader of outside code: it keeps what its builder is given.
package n5

import android.content.Context
import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings

class c_2(val context: Context, val settings: ImaSdkSettings?, val eventListener: AdEvent.AdEventListener?, val errorListener: AdErrorEvent.AdErrorListener?) {
    class b_2(private val context: Context) {
        private var settings: ImaSdkSettings? = null
        private var eventListener: AdEvent.AdEventListener? = null
        private var errorListener: AdErrorEvent.AdErrorListener? = null
        fun d(settings: ImaSdkSettings) = apply { this.settings = settings }
        fun c(listener: AdEvent.AdEventListener) = apply { eventListener = listener }
        fun b(listener: AdErrorEvent.AdErrorListener) = apply { errorListener = listener }
        fun a() = c_2(context, settings, eventListener, errorListener)
    }
}

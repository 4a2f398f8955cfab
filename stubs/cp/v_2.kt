// Stand-in for an obfuscated URL class of outside code; it hands on to OkHttp's HttpUrl.
package cp

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

class v_2(private val url: HttpUrl) {
    class Builder(private val builder: HttpUrl.Builder) {
        fun C(name: String, value: String?) = apply { builder.setQueryParameter(name, value) }
        override fun toString() = builder.build().toString()
    }

    fun k() = Builder(url.newBuilder())
    fun q(name: String) = url.queryParameter(name)

    companion object l {
        fun f(url: String?) = url?.toHttpUrlOrNull()?.let(::v_2)
    }
}

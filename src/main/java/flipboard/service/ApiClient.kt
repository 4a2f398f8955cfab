/*
 * Sends requests to the content server and hands back parsed answers. The private call builds the
 * URL from the current base URL, a path and query parameters, and enqueues the request on OkHttp.
 * It parses the JSON reply with a function that each public method passes in, and posts either the
 * result or an error message to the callback on the main looper. The public methods differ only in
 * HTTP method, path, parameters and parse function.
 */
package flipboard.service

import android.os.Handler
import android.os.Looper
import flipboard.model.FeedItem
import okhttp3.Call
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

/** Talks to the content server at the base URL that a setting gives; answers arrive on the main thread. */
class ApiClient(private val baseUrl: () -> String) {
    interface Callback<T> {
        fun onSuccess(result: T)
        fun onFailure(message: String)
    }

    private val client = OkHttpClient()
    private val main = Handler(Looper.getMainLooper())

    fun loadSection(remoteId: String, callback: Callback<JSONObject>) = call("GET", "section", mapOf("id" to remoteId), callback) { it }

    /**
     * Items without an id are dropped, and the rest are joined by commas: ids a, null, c give
     * "a,c".
     */
    fun markUnread(user: User, sectionId: String, items: List<FeedItem>, callback: Callback<Map<String, Any>>) =
        call("POST", "unread", mapOf("user" to user.uid, "section" to sectionId, "items" to items.mapNotNull { it.id }.joinToString(",")), callback) { json ->
            json.keys().asSequence().associateWith { json.get(it) }
        }

    fun like(user: User, item: FeedItem, liked: Boolean, callback: Callback<Boolean>) =
        call("POST", "like", mapOf("user" to user.uid, "id" to item.id.orEmpty(), "liked" to liked.toString()), callback) { it.getBoolean("liked") }

    fun follow(user: User, remoteId: String, follow: Boolean, callback: Callback<Boolean>) =
        call("POST", "follow", mapOf("user" to user.uid, "id" to remoteId, "follow" to follow.toString()), callback) { it.getBoolean("followed") }

    fun followers(remoteId: String, callback: Callback<List<String>>) = call("GET", "followers", mapOf("id" to remoteId), callback) { json ->
        json.getJSONArray("followers").let { a -> (0 until a.length()).map { a.getString(it) } }
    }

    private fun <T> call(method: String, path: String, params: Map<String, String>, callback: Callback<T>, parse: (JSONObject) -> T) {
        val url = (baseUrl().trimEnd('/') + "/" + path).toHttpUrl().newBuilder()
        params.forEach { (key, value) -> url.addQueryParameter(key, value) }
        // OkHttp requires a body for POST and forbids one for GET, so POST gets an empty body and
        // GET gets none.
        val request = Request.Builder().url(url.build()).method(method, if (method == "POST") ByteArray(0).toRequestBody() else null).build()
        client.newCall(request).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: Call, e: IOException) {
                main.post { callback.onFailure(e.toString()) }
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response. runCatching turns a non-2xx status and any parse error
                // into a failure: a 404 with body x gives "HTTP 404: x".
                val result = response.use { r ->
                    runCatching {
                        val body = r.body?.string().orEmpty()
                        if (r.isSuccessful) parse(JSONObject(body)) else throw IOException("HTTP ${r.code}: $body")
                    }
                }
                // Callbacks run on the main thread, so they may touch views.
                main.post { result.fold({ callback.onSuccess(it) }, { callback.onFailure(it.message ?: it.toString()) }) }
            }
        })
    }
}

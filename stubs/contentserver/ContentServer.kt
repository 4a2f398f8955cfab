// Stand-in for the app's content server (it cannot be had): a JDK HttpServer on 127.0.0.1 that
// keeps sections, items, likes, read state, follows and followers in memory, seeded from a JSON
// file ({"sections": [section with "items"], "followers": {remoteId: [names]}}), and answers only
// the calls that ApiClient makes.
package contentserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder

class ContentServer(seed: JSONObject) {
    private val sections = LinkedHashMap<String, JSONObject>()
    private val followers = HashMap<String, MutableList<String>>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val baseUrl get() = "http://127.0.0.1:${server.address.port}/"

    init {
        seed.getJSONArray("sections").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }.forEach { sections[it.getString("remoteId")] = it }
        seed.optJSONObject("followers")?.let { f -> f.keys().forEach { id -> followers[id] = f.getJSONArray(id).let { a -> (0 until a.length()).map { a.getString(it) }.toMutableList() } } }
        server.createContext("/") { exchange -> synchronized(this) { answer(exchange) } }
        server.start()
    }

    private fun answer(exchange: HttpExchange) {
        val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val id = query["id"].orEmpty()
        val result: JSONObject? = when (exchange.requestURI.path) {
            "/section" -> sections[id]
            "/like" -> items(id).onEach { it.put("isLiked", query["liked"] == "true") }.firstOrNull()?.let { JSONObject().put("liked", it.getBoolean("isLiked")) }
            "/unread" -> sections[query["section"]]?.let { section ->
                val ids = query["items"].orEmpty().split(",")
                items(section).filter { it.optString("id") in ids }.onEach { it.put("isRead", false) }
                JSONObject().put("unread", JSONArray(ids))
            }
            "/follow" -> sections[id]?.let { section ->
                val names = followers.getOrPut(id) { mutableListOf() }
                val before = names.size
                val user = query["user"].orEmpty()
                if (query["follow"] == "true") { if (user !in names) names += user } else names -= user
                section.optJSONArray("metrics")?.let { m -> (0 until m.length()).map { m.getJSONObject(it) }.filter { it.optString("type") == "follower" }.forEach { it.put("value", it.optLong("value") + names.size - before) } }
                JSONObject().put("followed", user in names)
            }
            "/followers" -> sections[id]?.let { JSONObject().put("followers", JSONArray(followers[id].orEmpty())) }
            else -> null
        }
        val body = (result ?: JSONObject().put("error", "not found")).toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(if (result == null) 404 else 200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    private fun items(section: JSONObject): List<JSONObject> = section.optJSONArray("items")?.let { a ->
        (0 until a.length()).map { a.getJSONObject(it) }.flatMap { listOf(it) + items(it) }
    }.orEmpty()

    private fun items(id: String) = sections.values.flatMap { items(it) }.filter { it.optString("id") == id }

    fun stop() = server.stop(0)

    companion object {
        fun start(seedFile: File) = ContentServer(JSONObject(seedFile.readText()))
    }
}

package flipboard.io

import flipboard.service.ApiClient
import flipboard.service.FlipboardManager
import flipboard.service.Section
import org.json.JSONObject

/** Loads sections from the content server into the user's sections. */
class SectionLoader {
    inner class Load(private val section: Section) {
        fun execute(callback: ApiClient.Callback<Section>) {
            FlipboardManager.instance.apiClient().loadSection(section.remoteId, object : ApiClient.Callback<JSONObject> {
                override fun onSuccess(result: JSONObject) {
                    section.update(result)
                    callback.onSuccess(section)
                }

                override fun onFailure(message: String) {
                    // The screen stops waiting and shows what the section holds.
                    section.onUpdated?.invoke()
                    callback.onFailure(message)
                }
            })
        }
    }

    fun loadSection(section: Section) = Load(section)

    companion object {
        val instance = SectionLoader()
    }
}

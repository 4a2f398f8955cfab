package callbacks

import android.util.Log
import flipboard.service.ApiClient
import flipboard.service.Section

/** Logs how a section refresh ended; the section itself tells its screen. */
class RefreshCallback : ApiClient.Callback<Section> {
    override fun onSuccess(result: Section) {
        Log.i("refresh", "refreshed ${result.remoteId}: ${result.items.size} items")
    }

    override fun onFailure(message: String) {
        Log.w("refresh", "refresh failed: $message")
    }
}

/*
 * Base screen that runs result callbacks by request code and handles up and home navigation. Up
 * returns home when the screen is the task's root and otherwise finishes. Home is a LaunchActivity
 * intent with CLEAR_TOP, started just before this screen finishes.
 */
package flipboard.activities

import android.app.SearchManager
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity

/** Base of the app's screens: results through callbacks, up and home navigation. */
open class FlipboardActivity : AppCompatActivity() {
    /**
     * Callbacks are keyed by request code. A second request with the same code replaces the first
     * request's callback.
     */
    private val resultCallbacks = mutableMapOf<Int, (Int, Int, Intent?) -> Unit>()

    fun startActivityForResult(intent: Intent, requestCode: Int, onResult: (requestCode: Int, resultCode: Int, data: Intent?) -> Unit) {
        resultCallbacks[requestCode] = onResult
        @Suppress("DEPRECATION")
        startActivityForResult(intent, requestCode)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
        // The callback is removed as it runs, so it fires once. A result with no registered
        // callback is ignored.
        resultCallbacks.remove(requestCode)?.invoke(requestCode, resultCode, data)
    }

    /** Back to the screen below, or home when this is the task's root. */
    fun navigateUp() {
        if (isTaskRoot) startHome(createHomeIntent("up")) else finish()
    }

    fun openSearch(query: String?, navFrom: String?) {
        // A null query is sent as an empty string.
        startActivity(Intent(Intent.ACTION_WEB_SEARCH).putExtra(SearchManager.QUERY, query.orEmpty()).putExtra("nav_from", navFrom))
    }

    fun flipSource() = javaClass.simpleName

    /**
     * CLEAR_TOP brings back a LaunchActivity already in the task and closes the screens above it.
     */
    fun createHomeIntent(navFrom: String): Intent = LaunchActivity.createIntent(this, navFrom).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

    fun startHome(intent: Intent) {
        startActivity(intent)
        finish()
    }
}

package testutil

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import contentserver.ContentServer
import flipboard.service.FlipboardManager
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.File

/** Starts the content-server stand-in on the sample data and points the app's setting at it. */
fun startContentServer(seed: File = File("stubs/contentserver/sample.json")): ContentServer {
    org.robolectric.RuntimeEnvironment.getApplication()
    return ContentServer.start(seed).also {
        FlipboardManager.instance.sharedPreferences.edit().putString("pref_key_content_base_url", it.baseUrl).commit()
    }
}

/** Runs the main looper until the condition holds (answers from the server arrive there). */
fun awaitMain(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
    }
}

/** The texts a person sees in the view tree, in order. */
fun visibleTexts(view: View): List<String> = when {
    view.visibility != View.VISIBLE -> emptyList()
    view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotEmpty() })
    view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
    else -> emptyList()
}

/** The app as a device installs it: INTERNET, a normal permission, is granted before its start; the player finds media at every URL. */
class DeviceApp : flipboard.service.ReaderApplication() {
    override fun onCreate() {
        shadowOf(this).grantPermissions(android.Manifest.permission.INTERNET)
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(900_000, 0) }
        super.onCreate()
    }
}

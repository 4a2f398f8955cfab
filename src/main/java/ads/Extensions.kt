package ads

import android.content.ContextWrapper
import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.model.AdHint
import flipboard.service.FlipboardManager
import io.reactivex.rxjava3.core.Observable
import java.util.Locale

/** 3 is an existing (signed-in) user, 1 a new anonymous one. */
fun currentUserState(): Int = if (FlipboardManager.instance.user.isAnonymous()) 1 else 3

/** Key-value pairs of the section's GAM ad hints. */
fun toGamHints(adHints: List<AdHint>): Map<String, String> =
    adHints.filter { it.type == "gam" }.flatMap { it.targeting.entries }.associate { it.key to it.value }

/** Stops the stream once the view leaves the window. */
fun <T : Any> Observable<T>.bindTo(view: View): Observable<T> = takeUntil(Observable.create { emitter ->
    val listener = object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) {}
        override fun onViewDetachedFromWindow(v: View) = emitter.onNext(Unit)
    }
    view.addOnAttachStateChangeListener(listener)
    emitter.setCancellable { view.removeOnAttachStateChangeListener(listener) }
})

fun View.findActivity(): FlipboardActivity {
    var context = context
    while (context !is FlipboardActivity) context = (context as ContextWrapper).baseContext
    return context
}

fun String.formatAsTag() = "#" + replace(" ", "").lowercase(Locale.getDefault())

object LocaleHelper {
    /** True when the user picked a locale in the app's settings. */
    fun hasOwnLocale() = FlipboardManager.instance.sharedPreferences.getString("pref_key_locale", null) != null
}

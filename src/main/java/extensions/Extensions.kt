/*
 * Kotlin extensions for preference properties, Rx threading and text views, plus helpers for
 * checking installed packages and building color filters.
 */
package extensions

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.ColorFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** A String property stored in these preferences under the key; null removes it. */
fun SharedPreferences.stringPreference(key: String) = object : ReadWriteProperty<Any?, String?> {
    // A key that is missing reads as null.
    override fun getValue(thisRef: Any?, property: KProperty<*>): String? = getString(key, null)
    // Writing null removes the key, because putString treats a null value as a removal. apply
    // writes in the background.
    override fun setValue(thisRef: Any?, property: KProperty<*>, value: String?) = edit().putString(key, value).apply()
}

fun SharedPreferences.getStringSet(key: String): Set<String>? = getStringSet(key, null)

/** Work off the main thread, results on it. */
fun <T : Any> Observable<T>.applySchedulers(): Observable<T> = subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

/**
 * This only moves where results are observed; the upstream keeps the scheduler it already has.
 */
fun <T : Any> Observable<T>.observeOnMainThread(): Observable<T> = observeOn(AndroidSchedulers.mainThread())

/**
 * For example, "  " and null both become null, while "a" is returned unchanged.
 */
fun String?.nullIfBlank() = if (isNullOrBlank()) null else this

fun TextView.setTextOrGone(text: CharSequence?) {
    this.text = text
    // Null or empty text hides the view. Whitespace such as " " is not empty, so the view stays
    // visible.
    visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
}

object PackageUtils {
    /**
     * getPackageInfo throws when the package is missing, so a failure here means the package is
     * not installed.
     */
    fun isInstalled(packageManager: PackageManager, packageName: String) =
        runCatching { packageManager.getPackageInfo(packageName, 0) }.isSuccess
}

object ColorFilters {
    /**
     * SRC_IN paints the color over the drawable's opaque pixels and keeps its alpha.
     */
    fun create(context: Context, colorRes: Int): ColorFilter = PorterDuffColorFilter(ContextCompat.getColor(context, colorRes), PorterDuff.Mode.SRC_IN)
}

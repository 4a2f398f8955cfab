/*
 * Small helpers for tinting drawables, reading theme attributes and resources, and title-casing
 * words, plus a delegated property whose value is computed lazily but can be reassigned.
 */
package toolbox

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.TypedValue
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import java.util.Locale
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

object DrawableUtils {
    /**
     * Mutates the drawable before wrapping it, so the tint does not reach other drawables that
     * share its state.
     */
    fun tint(drawable: Drawable, color: Int): Drawable = DrawableCompat.wrap(drawable.mutate()).also { DrawableCompat.setTint(it, color) }
}

object ResourceUtils {
    /** A boolean attribute of the context's theme. */
    fun getBoolean(context: Context, attr: Int, default: Boolean): Boolean {
        val value = TypedValue()
        // Falls back to the default when the theme lacks the attribute or it is not a boolean; any
        // nonzero data reads as true.
        return if (context.theme.resolveAttribute(attr, value, true) && value.type == TypedValue.TYPE_INT_BOOLEAN) value.data != 0 else default
    }

    fun getColor(context: Context, colorRes: Int) = ContextCompat.getColor(context, colorRes)
    fun getDrawable(context: Context, drawableRes: Int) = ContextCompat.getDrawable(context, drawableRes)!!
}

object StringUtils {
    /**
     * Splits on single spaces, so runs of spaces survive: "new  york" becomes "New  York".
     */
    fun toTitle(text: String) = text.split(" ").joinToString(" ") { word -> word.replaceFirstChar { it.titlecase(Locale.getDefault()) } }
}

/** A property whose first value comes from the initializer, read when first needed. */
class ValueDelegate<T>(private val initializer: () -> T) : ReadWriteProperty<Any?, T> {
    /**
     * Uses a private marker instead of null, so an initializer that returns null runs only once.
     */
    private var value: Any? = UNSET

    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: Any?, property: KProperty<*>): T {
        if (value === UNSET) value = initializer()
        return value as T
    }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        this.value = value
    }

    private object UNSET
}

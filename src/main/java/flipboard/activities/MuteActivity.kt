/*
 * Lists the muted authors as rows; tapping a row unmutes that author and removes the row.
 */
package flipboard.activities

import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.service.FlipboardManager

/** Lists the muted sources; tapping one unmutes it. */
class MuteActivity : FlipboardActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val user = FlipboardManager.instance.user
        user.mutedAuthors.forEach { author ->
            list.addView(TextView(this).apply {
                text = author
                setOnClickListener {
                    user.setMuted(author, false)
                    list.removeView(this)
                }
            })
        }
        setContentView(list)
        // The result is set at creation, so the caller gets RESULT_OK on return whether or not
        // anything was unmuted.
        setResult(RESULT_OK)
    }
}

package flipboard.gui.actionbar

import android.view.View
import app.R
import flipboard.model.ConfigService
import flipboard.model.FeedItem

/** The busy view's size, read from the dimens when the toolbar first needs it. */
class BusyViewSizeDelegate(private val toolbar: FLToolbar) : () -> Int {
    override fun invoke() = toolbar.resources.getDimensionPixelSize(R.dimen.busy_view_size)
}

/** Keeps the toolbar's like item in step with the item's like state. */
class ToolbarCommentaryObserver(private val toolbar: FLToolbar, private val service: ConfigService) : FeedItem.CommentaryChangedObserver {
    override fun onCommentaryChanged(item: FeedItem) {
        toolbar.menu.findItem(FLToolbar.getLikeItemId())?.let {
            it.isChecked = item.isLiked
            it.icon = toolbar.getLikeIcon(service, item.isLiked)
        }
    }
}

/** Observes the liked item from now on while the toolbar is attached. */
class FlipboardLikeStateListener(private val likeItem: FeedItem, private val observer: FeedItem.CommentaryChangedObserver) : View.OnAttachStateChangeListener {
    init {
        likeItem.addObserver(observer)
    }

    override fun onViewAttachedToWindow(v: View) = likeItem.addObserver(observer)
    override fun onViewDetachedFromWindow(v: View) = likeItem.removeObserver(observer)
}

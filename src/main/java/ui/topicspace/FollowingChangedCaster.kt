package ui.topicspace

import flipboard.service.FollowingChanged

import io.reactivex.rxjava3.functions.Function

/**
 * This cast is unchecked, so any item that is not a FollowingChanged throws.
 */
object FollowingChangedCaster : Function<Any, FollowingChanged> {
    override fun apply(item: Any) = item as FollowingChanged
}

package ui.topicspace

import flipboard.service.FollowingChanged

import uk.f_2

/**
 * This cast is unchecked, so any item that is not a FollowingChanged, null included, throws.
 */
object FollowingChangedCaster : f_2<Any, FollowingChanged> {
    override fun apply(item: Any?) = item as FollowingChanged
}

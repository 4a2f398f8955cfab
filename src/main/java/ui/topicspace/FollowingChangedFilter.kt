package ui.topicspace

import flipboard.service.FollowingChanged

import uk.h_2

/**
 * Null and every other event type yield false.
 */
object FollowingChangedFilter : h_2<Any> {
    override fun test(item: Any?) = item is FollowingChanged
}

package ui.topicspace

import flipboard.service.FollowingChanged

import io.reactivex.rxjava3.functions.Predicate

/**
 * Every other event type yields false.
 */
object FollowingChangedFilter : Predicate<Any> {
    override fun test(item: Any) = item is FollowingChanged
}

package flipboard.service

import android.util.Log
import flipboard.model.AudioItem
import flipboard.model.FeedItem
import flipboard.toolbox.usage.UsageEvent

/** Keeps which audio item plays; the device's player itself is not part of this app. */
class AudioController {
    var current: AudioItem<FeedItem>? = null
        private set
    var playing = false
        private set

    fun isPlaying(item: AudioItem<FeedItem>) = playing && current?.legacyItem?.id == item.legacyItem.id

    fun play(item: AudioItem<FeedItem>, section: Section, filter: UsageEvent.Filter?) {
        current = item
        playing = true
        Log.i("audio", "play ${item.legacyItem.id} in ${section.remoteId}")
    }

    fun pause() {
        playing = false
        Log.i("audio", "pause ${current?.legacyItem?.id}")
    }
}

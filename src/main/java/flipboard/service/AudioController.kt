package flipboard.service

import android.media.MediaPlayer
import android.util.Log
import flipboard.model.AudioItem
import flipboard.model.FeedItem
import flipboard.toolbox.usage.UsageEvent

/** Plays audio items' source URLs through the platform's player, one item at a time. */
class AudioController {
    var current: AudioItem<FeedItem>? = null
        private set
    var player: MediaPlayer? = null
        private set
    private var prepared = false
    val playing get() = prepared && player?.isPlaying == true

    fun isPlaying(item: AudioItem<FeedItem>) = playing && current?.legacyItem?.id == item.legacyItem.id

    /** Starts the item, or again where it was paused; the player is started once it is prepared. */
    fun play(item: AudioItem<FeedItem>, section: Section, filter: UsageEvent.Filter?) {
        val player = player
        if (player != null && current?.legacyItem?.id == item.legacyItem.id) {
            if (prepared) player.start()
        } else {
            player?.release()
            current = item
            prepared = false
            this.player = MediaPlayer().apply {
                setDataSource(item.legacyItem.sourceURL.orEmpty())
                setOnPreparedListener {
                    prepared = true
                    it.start()
                }
                // A failed player is left behind: the next tap on the item starts a new one.
                setOnErrorListener { _, _, _ ->
                    current = null
                    prepared = false
                    false
                }
                prepareAsync()
            }
        }
        Log.i("audio", "play ${item.legacyItem.id} in ${section.remoteId}")
    }

    fun pause() {
        if (playing) player?.pause()
        Log.i("audio", "pause ${current?.legacyItem?.id}")
    }
}

/*
 * Wraps one ExoPlayer and mirrors its queue, current item, quality and playing flag into LiveData
 * for screens to watch. startPlay rebuilds the whole playlist from the PlayerItems in queue order,
 * so a playlist index is also a queue index. The player listener relies on that to update the
 * current item on automatic or seek transitions. Every LiveData write uses setValue, so calls must
 * come from the main thread.
 */
package com.dalsalia.app.videodownloader.player

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.MergingMediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import com.dalsalia.app.videodownloader.model.PlayerItem
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * The app's one player: an ExoPlayer whose playlist is the queue of [PlayerItem]s. A device video or
 * a download plays from its file; an online item plays its quality's stream without audio merged with
 * the selected audio track, or its stream with audio when it has no such pair.
 */
@Singleton
class TubePlayer @Inject constructor(@ApplicationContext context: Context) :
    ForwardingPlayer(ExoPlayer.Builder(context).build()) {

    /**
     * The wrapped player is always the ExoPlayer built in the constructor, so the cast holds.
     */
    val player get() = wrappedPlayer as ExoPlayer

    private val mediaSourceFactory = ProgressiveMediaSource.Factory(DefaultDataSource.Factory(context))

    val _currentQueue = MutableLiveData<ArrayList<PlayerItem>>()
    val _currentMedia = MutableLiveData<PlayerItem>()
    val _currentQuality = MutableLiveData<String>()
    val _isPlaying = MutableLiveData<Boolean>()

    var queue = ArrayList<PlayerItem>()
        private set
    var media = PlayerItem.EMPTY
        private set
    val quality get() = media.quality

    /** Whether the current item was restarted where it was (at another quality). */
    var isPositionResume = false
        private set

    /** A video taller than wide keeps the orientation in full screen. */
    val isShortVideo get() = player.videoSize.height > player.videoSize.width

    init {
        player.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                _isPlaying.value = isPlaying
            }

            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                // Playlist changes are skipped because startPlay sets the item itself after
                // replacing the sources.
                if (reason != Player.MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED) setMedia(queue[currentMediaItemIndex])
            }
        })
    }

    fun play(item: PlayerItem, list: List<PlayerItem>) = startPlay(item, list, false)

    /** Makes [items] the queue and plays [item], put first when the queue lacks it; [isPositionResume] keeps the position. */
    fun startPlay(item: PlayerItem, items: List<PlayerItem>, isPositionResume: Boolean) {
        // Read before the sources change, so this is the old item's position. For example, at
        // 42,000 ms at 720p, replaying the item at 360p with true starts the new stream there.
        val position = if (isPositionResume) currentPosition else 0
        this.isPositionResume = isPositionResume
        queue = ArrayList(items)
        // by where it plays from: a device video's id may be a download's too
        var index = queue.indexOfFirst { it.videoAndLink.video.url == item.videoAndLink.video.url }
        if (index < 0) {
            queue.add(0, item)
            index = 0
        }
        player.setMediaSources(queue.map(::mediaSource), index, position)
        player.prepare()
        player.play()
        _currentQueue.value = queue
        setMedia(queue[index])
    }

    /** Leaves nothing to play. */
    fun resetToIdleState() {
        clearMediaItems()
        queue = ArrayList()
        media = PlayerItem.EMPTY
        _currentQueue.value = queue
    }

    private fun setMedia(item: PlayerItem) {
        media = item
        _currentMedia.value = item
        _currentQuality.value = item.quality
    }

    private fun mediaSource(item: PlayerItem) = item.videoAndLink.run {
        val video = link.getNALinkDetail().firstOrNull { it.quality == item.quality }
        when {
            // For example, quality "720p" with a 720p stream in na and at least one audio track
            // merges the two. Without a 720p stream in na, the 720p stream with audio plays, or
            // else the first one. The audio track is chosen when the source is built, so a new
            // language applies from the next startPlay.
            item.type == PlayerItem.TYPE_OFFLINE -> source(this.video.url)
            video == null || link.audios.isEmpty() -> source(link.getWithAudioLinkFromQuality(item.quality))
            else -> MergingMediaSource(source(video.link), source(link.getSelectedAudio().link))
        }
    }

    /**
     * Every URI plays as one progressive file; DefaultDataSource reads http(s), file and content
     * URIs alike.
     */
    private fun source(uri: String) = mediaSourceFactory.createMediaSource(MediaItem.fromUri(uri))
}

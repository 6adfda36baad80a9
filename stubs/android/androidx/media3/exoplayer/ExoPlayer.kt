// Stand-in for androidx.media3 (exoplayer), which no reachable registry serves: a Player that
// hands the work on to android.media.MediaPlayer.
package androidx.media3.exoplayer

import android.content.Context
import android.media.MediaPlayer
import androidx.media3.common.MediaItem
import androidx.media3.common.Player

class ExoPlayer private constructor(private val context: Context) : Player {
    private val mediaPlayer = MediaPlayer()
    private val listeners = ArrayList<Player.Listener>()
    private var prepared = false
    private var playWhenReady = false
    private var volume = 1f

    init {
        mediaPlayer.setOnPreparedListener {
            prepared = true
            if (playWhenReady) it.start()
        }
        // Only the ended state is ever reported in this stub, whereas media3's ExoPlayer also
        // reports idle, buffering and ready changes.
        mediaPlayer.setOnCompletionListener {
            listeners.toList().forEach { l -> l.onPlaybackStateChanged(Player.STATE_ENDED) }
        }
    }

    class Builder(private val context: Context) {
        fun build() = ExoPlayer(context)
    }

    override fun addListener(listener: Player.Listener) {
        listeners.add(listener)
    }

    override fun removeListener(listener: Player.Listener) {
        listeners.remove(listener)
    }

    override fun setMediaItem(mediaItem: MediaItem) = mediaPlayer.setDataSource(context, mediaItem.uri)

    override fun prepare() = mediaPlayer.prepareAsync()

    override fun play() = setPlayWhenReady(true)

    override fun pause() = setPlayWhenReady(false)

    /**
     * A seek before preparation is dropped in this stub, unlike media3's ExoPlayer, which keeps
     * the position and starts playback there.
     */
    override fun seekTo(positionMs: Long) {
        if (prepared) mediaPlayer.seekTo(positionMs.toInt())
    }

    override fun getPlayWhenReady() = playWhenReady

    override fun setPlayWhenReady(playWhenReady: Boolean) {
        if (this.playWhenReady == playWhenReady) return
        this.playWhenReady = playWhenReady
        if (prepared) {
            if (playWhenReady) mediaPlayer.start() else mediaPlayer.pause()
        }
        listeners.toList().forEach {
            it.onPlayWhenReadyChanged(playWhenReady, Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST)
        }
    }

    override fun getVolume() = volume

    override fun setVolume(volume: Float) {
        this.volume = volume
        mediaPlayer.setVolume(volume, volume)
    }

    /** Unknown until prepared, as media3's C.TIME_UNSET. */
    override fun getDuration() = if (prepared) mediaPlayer.duration.toLong() else Long.MIN_VALUE + 1

    override fun getCurrentPosition() = if (prepared) mediaPlayer.currentPosition.toLong() else 0L
}

/*
 * Wraps one ExoPlayer instance for a single media source and forwards its state, error, video-size
 * and first-frame events to one delegate. A caller sets the delegate, calls preParePlayer with a
 * Uri, then play, pause and seekTo, and reads position, duration and buffering through the
 * getters. play also announces itself through NotificationCenter, so other players and views can
 * react. After releasePlayer the instance cannot be used again.
 */
package com.ixbelor.pro.components

import android.graphics.SurfaceTexture
import android.net.Uri
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.util.Util
import com.google.android.exoplayer2.video.VideoSize
import com.ixbelor.pro.App
import com.ixbelor.pro.utils.Events
import team.androider.library.NotificationCenter

/** One ExoPlayer that plays one source and tells its delegate what happens. */
class AudioPlayer {

    interface AudioPlayerDelegate {
        fun onStateChanged(playWhenReady: Boolean, playbackState: Int)
        fun onError(error: Exception)
        fun onVideoSizeChanged(width: Int, height: Int, unappliedRotationDegrees: Int, pixelWidthHeightRatio: Float)
        fun onRenderedFirstFrame()
        fun onSurfaceTextureUpdated(surface: SurfaceTexture)
        /**
         * The player listener in init forwards only the four methods above, so this class itself
         * never calls the two surface methods.
         */
        fun onSurfaceDestroyed(surfaceTexture: SurfaceTexture): Boolean
    }

    /**
     * Built from App.appContext, so an AudioPlayer can only be created after App.onCreate has run.
     */
    private val player = SimpleExoPlayer.Builder(App.appContext).build()
    /**
     * Stays null until setDelegate is called, and any player events that arrive before then are
     * dropped.
     */
    private var delegate: AudioPlayerDelegate? = null

    init {
        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                // playWhenReady is read at the moment of the change, so a paused player that is
                // buffering reports false together with the new state.
                delegate?.onStateChanged(player.playWhenReady, state)
            }

            override fun onPlayerError(error: ExoPlaybackException) {
                delegate?.onError(error)
            }

            override fun onVideoSizeChanged(videoSize: VideoSize) {
                delegate?.onVideoSizeChanged(
                    videoSize.width,
                    videoSize.height,
                    videoSize.unappliedRotationDegrees,
                    videoSize.pixelWidthHeightRatio
                )
            }

            override fun onRenderedFirstFrame() {
                delegate?.onRenderedFirstFrame()
            }
        })
    }

    val duration: Long
        get() = player.duration

    val currentPosition: Long
        get() = player.currentPosition

    val bufferedPosition: Long
        get() = player.bufferedPosition

    val isPlaying: Boolean
        get() = player.isPlaying

    fun setDelegate(delegate: AudioPlayerDelegate) {
        this.delegate = delegate
    }

    fun preParePlayer(uri: Uri) {
        // Replaces any earlier item; prepare must follow, or the player stays idle and play has no
        // effect.
        player.setMediaItem(MediaItem.fromUri(uri))
        player.prepare()
    }

    fun setStreamType(streamType: Int) = player.setAudioAttributes(
        AudioAttributes.Builder()
            .setUsage(Util.getAudioUsageForStreamType(streamType))
            .setContentType(Util.getAudioContentTypeForStreamType(streamType))
            .build(),
        false
    )

    fun play() {
        player.play()
        // Posted right after play is requested, before playback has actually begun, with this
        // player as the argument.
        NotificationCenter.post(Events.playerDidStartPlaying, this)
    }

    fun pause() = player.pause()

    fun seekTo(positionMs: Long) = player.seekTo(positionMs)

    fun setVolume(volume: Float) {
        player.volume = volume
    }

    fun releasePlayer() = player.release()
}

package fm.backtracks.analytics.android.tracker.binding

import android.media.MediaPlayer.OnBufferingUpdateListener
import android.media.MediaPlayer.OnCompletionListener
import android.media.MediaPlayer.OnErrorListener
import android.media.MediaPlayer.OnInfoListener
import android.media.MediaPlayer.OnPreparedListener
import android.media.MediaPlayer.OnSeekCompleteListener
import androidx.annotation.Keep
import androidx.media2.player.MediaPlayer.PlayerCallback
import fm.backtracks.analytics.android.data.metadata.media.MediaData

/**
 * Data collector base interface for the Android platform audio/video players.
 */
interface PlayerDataCollector {
    /**
     * Callback to receive the required events to track and other player info using [PlayerDataCollector].
     */
    @Keep
    interface DataCollectorCallback {

        /**
         * Callback to inform the latest media data
         *
         * @see MediaData
         */
        fun onMetadataUpdate(mediaData: MediaData)

        /**
         * Callback to inform that the player is initialized and set up, but not prepared yet (has no media loaded).
         */
        fun onPlayerInit()

        /**
         * Callback to inform that the player is ready to be used.
         */
        fun onPlayerReady()

        /**
         * Callback to inform that play was clicked on a paused player.
         */
        fun onPlayClicked()

        /**
         * Callback to inform that pause was clicked on a playing player.
         */
        fun onPauseClicked()

        /**
         * Callback to inform that player starts playing (after a play event, seek event or is ready to play)
         */
        fun onPlaying()

        /**
         * Callback to inform that the player has ended playing
         */
        fun onPlaybackComplete()

        /**
         * Callback to inform that the player was released and cannot be used anymore.
         */
        fun onPlayerReleased()

        /**
         * Callback to inform that the player's playback position was seeked.
         *
         * @param from position from which the player seeked in the media.
         * @param to position to which the player seeked in the media.
         */
        fun onSeeked(from: Long?, to: Long)

        /**
         * Callback to inform that the player's playback rate  was changed.
         *
         * @param rate new player playback rate.
         */
        fun onPlaybackRateChanged(rate: Float)

        /**
         * Callback to inform that player media was loaded to be played or call [DataCollectorCallback.onPlayerReady]
         */
        fun onMediaLoaded()

        /**
         * Callback to inform that player is ready to play the media at a specific time.
         */
        fun onReadyToPlayAt(time: Long)

        /**
         * Callback to inform that player is ready to play the media through to the end point.
         */
        fun onReadyToPlayThrough(time: Long)
    }

    /**
     * Callback to manage the player state and call the required functions with the intended data.
     */
    @Keep
    interface PlayerDataOverrideHelper {

        /**
         * Callback to notify the player that the volume was updated.
         *
         * @param volume new player volume.
         */
        fun onUpdateVolume(volume: Float)

        /**
         * Callback to notify the player that the playback speed was updated.
         *
         * @param speed new player playback speed.
         */
        fun onUpdatePlaybackSpeed(speed: Float)

        /**
         * Callback to notify the player that the player was called to play.
         */
        fun onPlay()

        /**
         * Callback to notify the player that the player was called to pause.
         */
        fun onPaused()

        /**
         * Callback to notify the player that the player was called to seek.
         */
        fun onSeek()
    }

    /**
     * MediaPlayer `android.media.MediaPlayer` listener hooks interface.
     */
    @Keep
    interface MediaPlayerListenerHook {
        /**
         * Registers a callback to be invoked when the buffering state of
         * the data source available.
         *
         * @param listener The callback that will be run
         */
        fun setOnBufferingUpdateListener(listener: OnBufferingUpdateListener)

        /**
         * Registers a callback to be invoked when the end of a media
         * source has been reached during playback.
         *
         * @param listener the callback that will be run
         */
        fun setOnCompletionListener(listener: OnCompletionListener)

        /**
         * Registers a callback to be invoked when an info/warning is
         * available.
         *
         * @param listener the callback that will be run
         */
        fun setOnInfoListener(listener: OnInfoListener)

        /**
         * Registers a callback to be invoked when the media source is ready
         * for playback.
         *
         * @param listener the callback that will be run
         */
        fun setOnPreparedListener(listener: OnPreparedListener)

        /**
         * Register a callback to be invoked when a seek operation has been
         * completed by `seekTo(int)` method.
         *
         * @param listener the callback that will be run
         */
        fun setOnSeekCompleteListener(listener: OnSeekCompleteListener)

        /**
         * Register a callback to be invoked when an error has happened
         * during an asynchronous operation.
         *
         * @param listener the callback that will be run
         */
        fun setOnErrorListener(listener: OnErrorListener)
    }

    /**
     * MediaPlayer2 `androidx.media2.MediaPlayer` listener hooks interface.
     */
    @Keep
    interface MediaPlayer2ListenerHook {
        /**
         * Registers the callback to be invoked for various events pertaining to
         * the media data source available.
         *
         * @param callback the callback that will be run
         */
        fun setPlayerCallback(callback: PlayerCallback)
    }

    /**
     * Current player state.
     */
    @Keep
    enum class PlayerState {
        /**
         * Internal state of the data collector. Which means that the player was just configured and set up or is in loading stage.
         */
        INIT,
        /**
         * Ready to play media state.
         */
        IDLE,
        /**
         * Buffering the media to be resumed.
         */
        BUFFERING,
        /**
         * Paused/Stop state.
         */
        PAUSED,
        /**
         * Playing state.
         */
        PLAYING,
        /**
         * Finished playing media state.
         */
        ENDED,
        /**
         * Error because of any operation.
         */
        ERROR
    }

    /**
     * [PlayerDataCollector.DataCollectorCallback] receiver. Use it to notify relevant playback events and/or media information changes using [DataCollectorCallback].
     */
    var callback: DataCollectorCallback?

    /**
     * Whether the playback should play with voice boost enabled.
     */
    var voiceBoostEnabled: Boolean

    /**
     * Whether the playback should play with smart speed enabled for voice/podcast media.
     */
    var smartSpeedEnabled: Boolean

    /**
     * Overrides the track tasks in the collector if needed (supported only for `android.media.MediaPlayer` and `androidx.media2.MediaPlayer`).
     */
    val playerDataOverrideHelper: PlayerDataOverrideHelper get() = throw NotImplementedError("This is only available for 'android.media.MediaPlayer' and 'androidx.media2.MediaPlayer' Binding.")

    /**
     * If the user already uses a listener for any of its player, it is required to get it overriden by the Analytics lib and after the newly set
     * CallBacks should be notified in order to get both registered CallBacks (one for the customer usage and another for play time tracking (supported only for `android.media.MediaPlayer`)).
     */
    val mediaPlayerHook: MediaPlayerListenerHook get() = throw NotImplementedError("This is only available for 'android.media.MediaPlayer' Binding.")

    /**
     * If the user already uses a listener for any of its player, it is required to get it overriden by the Analytics lib and after the newly set
     * CallBacks should be notified in order to get both registered CallBacks (one for the customer usage and another for play time tracking (supported only for `androidx.media2.MediaPlayer`)).
     */
    val mediaPlayer2Hook: MediaPlayer2ListenerHook get() = throw NotImplementedError("This is only available for 'androidx.media2.MediaPlayer' Binding.")

    /**
     * Player volume for this analytics to track.
     */
    val volume: Float

    /**
     * Whether this media player is muted or not.
     */
    val muted: Boolean

    /**
     * Whether this media player is on loop or not.
     */
    val loop: Boolean

    /**
     * Whether this media player is on paused state or not.
     */
    val paused: Boolean

    /**
     * Returns the current playback position of the media source.
     */
    val currentTime: Long

    /**
     * Exposes the player's `readyState` property.
     * The value depends on the binded player.
     */
    val readyState: Int

    /**
     * Exposes the player's `playbackRate` property.
     * The value depends on the binded player.
     */
    val playbackRate: Float

    /**
     * Returns the media duration time.
     */
    val duration: Long

    /**
     * Releases all the collectors resources (including all player listeners).
     */
    fun release()
}

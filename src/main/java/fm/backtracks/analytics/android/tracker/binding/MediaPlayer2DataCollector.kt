/*
 * Tracks a media2 MediaPlayer for analytics by registering an internal PlayerCallback on a private
 * single-thread executor. That callback turns player events into PlayerState changes and
 * DataCollectorCallback calls, then passes each event on to an optional app PlayerCallback. The
 * player and the app callback are held weakly, so the getters fall back to zero values once the
 * player is gone. Item metadata and timed ID3 frames are merged into MediaData and reported
 * through onMetadataUpdate. Voice boost attaches a LoudnessEnhancer to the player's audio session
 * once buffering has first made the media playable, and release() frees the enhancer, unregisters
 * the callback and stops the executor thread.
 */
package fm.backtracks.analytics.android.tracker.binding

import android.media.audiofx.LoudnessEnhancer
import android.os.Build
import androidx.media2.common.MediaItem
import androidx.media2.common.MediaMetadata
import androidx.media2.common.SessionPlayer
import androidx.media2.player.MediaPlayer
import androidx.media2.player.TimedMetaData
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.metadata.Metadata
import com.google.android.exoplayer2.metadata.id3.Id3Decoder
import fm.backtracks.analytics.android.data.metadata.media.MediaData
import fm.backtracks.analytics.android.data.metadata.media.MediaSeries
import fm.backtracks.analytics.android.log.Logger
import java.lang.ref.WeakReference
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

internal class MediaPlayer2DataCollector(player: MediaPlayer) :
    PlayerDataCollector,
    PlayerDataCollector.MediaPlayer2ListenerHook,
    PlayerDataCollector.PlayerDataOverrideHelper {

    /**
     * Held weakly so the collector does not keep the player alive; every getter below treats a
     * cleared reference as a zero or unset value.
     */
    private val playerRef = WeakReference(player)
    /**
     * Set through setPlayerCallback; each internal event is passed on to it, and forwarding stops
     * silently once its referent is collected.
     */
    private var playerCallback: WeakReference<MediaPlayer.PlayerCallback>? = null

    override var callback: PlayerDataCollector.DataCollectorCallback? = null
        set(value) {
            // onPlayerInit fires only on a null to non-null change: swapping one callback for
            // another does not fire it again, but setting one after release() has nulled it does.
            val callbackWasSet = value != null && field == null
            field = value
            if (callbackWasSet) {
                field?.onPlayerInit()
            }
        }

    var playerState: PlayerDataCollector.PlayerState =
        PlayerDataCollector.PlayerState.INIT

    /**
     * Position in seconds captured by onSeek, handed to onSeeked when the seek completes and then
     * cleared, so it is null for a seek that did not pass through onSeek.
     */
    private var seekStartTime: Long? = null
    /**
     * Buffered position in milliseconds from the last playable buffering event; null means none
     * since start, starvation or buffering completion, which makes the next playable event count
     * as the first.
     */
    private var bufferedPosition: Long? = null
    /**
     * Becomes true on the first playable buffering event and is never reset here; voice boost can
     * only attach an enhancer after that.
     */
    private var playerReady: Boolean = false

    override val playbackRate: Float
        get() = playerRef.get()?.playbackSpeed ?: 0f

    override val volume: Float
        get() = playerRef.get()?.playerVolume ?: 0f

    /**
     * Derived from volume, so a collected player also reads as muted.
     */
    override val muted: Boolean
        get() = volume == 0f

    override val loop: Boolean
        get() = playerRef.get()?.repeatMode != SessionPlayer.REPEAT_MODE_NONE

    override val paused: Boolean
        get() = playerRef.get()?.playerState != SessionPlayer.PLAYER_STATE_PLAYING

    /**
     * Integer conversion truncates, so 2999 ms reads as 2 seconds.
     */
    override val currentTime: Long
        get() = TimeUnit.MILLISECONDS.toSeconds(playerRef.get()?.currentPosition ?: 0L)

    /**
     * Reports the enum's ordinal, so reordering PlayerState changes the numbers sent.
     */
    override val readyState: Int
        get() = playerState.ordinal

    /**
     * Seconds, or C.TIME_UNSET while the player does not know it and once it has been collected.
     */
    override val duration: Long
        get() = playerRef.get()?.duration?.takeIf { it != SessionPlayer.UNKNOWN_TIME }?.let { TimeUnit.MILLISECONDS.toSeconds(it) } ?: C.TIME_UNSET

    /**
     * The enhancer is freed and the callback told before the player reference is dropped; the
     * executor is shut down last, after the internal callback has been unregistered.
     */
    override fun release() {
        releaseLoudnessEnhancer()

        callback?.onPlayerReleased()
        playerRef.get()?.unregisterPlayerCallback(internalCallback)
        playerCallback?.clear()
        playerRef.clear()
        callback = null
        executor.shutdown()
    }

    /**
     * This object implements both hook interfaces itself, so these getters hand back the
     * collector.
     */
    override val playerDataOverrideHelper: PlayerDataCollector.PlayerDataOverrideHelper
        get() = this

    override val mediaPlayer2Hook: PlayerDataCollector.MediaPlayer2ListenerHook
        get() = this

    override var smartSpeedEnabled: Boolean = false

    override var voiceBoostEnabled: Boolean = false
        set(value) {
            field = value
            // Turning the boost on when the player is not ready yet, or is already collected, only
            // stores the flag; nothing in this class creates the enhancer later.
            if (value) {
                releaseLoudnessEnhancer()
                val player = playerRef.get()
                if (playerReady && player != null) {
                    val sessionId: Int = player.audioSessionId
                    // LoudnessEnhancer exists only from API 19 (KitKat), so older devices get no
                    // boost.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        val enhancer = LoudnessEnhancer(sessionId)
                        try {
                            // The gain is in millibels, so 1000 is a 10 dB boost; if setting it
                            // throws, the error is logged and the enhancer is still enabled and
                            // kept.
                            enhancer.setTargetGain(1000)
                        } catch (e: Exception) {
                            Logger.getInstance()
                                .error("An error occurred setting loudness gain", e)
                            Logger.getInstance().info(
                                "Player state is ${playerRef.get()?.playerState}"
                            )
                        }
                        enhancer.setEnabled(true)
                        loudnessEnhancer = enhancer
                    }
                }
            } else {
                releaseLoudnessEnhancer()
            }
        }

    private var loudnessEnhancer: LoudnessEnhancer? = null

    private fun releaseLoudnessEnhancer() {
        // Does nothing when no enhancer is attached; otherwise it resets the gain, disables and
        // releases the native effect and clears the field so voice boost can attach a new one.
        loudnessEnhancer?.let { enhancer ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                try {
                    enhancer.setTargetGain(0)
                } catch (e: Exception) {
                    Logger.getInstance().error("An error occurred setting loudness gain", e)
                    Logger.getInstance().info("Player state is ${playerRef.get()?.playerState}")
                }
            }
            enhancer.setEnabled(false)
            enhancer.release()
            loudnessEnhancer = null
        }
    }

    override fun onUpdateVolume(volume: Float) {
    }

    override fun onUpdatePlaybackSpeed(speed: Float) {
    }

    /**
     * Reports a play click directly, whereas onPlayerStateChanged only does so when leaving
     * PAUSED, so the two paths do not emit twice for one state change.
     */
    override fun onPlay() {
        playerState = PlayerDataCollector.PlayerState.PLAYING
        callback?.onPlayClicked()
    }

    override fun onPaused() {
        playerState = PlayerDataCollector.PlayerState.PAUSED
        callback?.onPauseClicked()
    }

    override fun onSeek() {
        // Captured before the player moves, so onSeekCompleted can report where the seek started.
        seekStartTime = currentTime
        playerState = PlayerDataCollector.PlayerState.BUFFERING
    }

    override fun setPlayerCallback(callback: MediaPlayer.PlayerCallback) {
        playerCallback = WeakReference(callback)
    }

    /**
     * Registered on the single-thread executor, so its handlers run one at a time, in order, off
     * the caller's thread.
     */
    private val internalCallback = object : MediaPlayer.PlayerCallback() {

        override fun onTimedMetaDataAvailable(
            mp: MediaPlayer, media: MediaItem, meta: TimedMetaData
        ) {
            // ExoPlayer's ID3 decoder parses the raw timed bytes; a null result means no frames
            // were found and only the item metadata is used.
            val id3Decoder = Id3Decoder()
            val metadata: Metadata? = id3Decoder.decode(meta.metaData, meta.metaData.size)
            val rawId3Data = metadata?.let {
                Logger.getInstance().debug("[MediaPlayer2-Event]: decoded ID3 metadata")
                ExoPlayerDataCollector.readMetadata(it)
            }
            Logger.getInstance().debug("[MediaPlayer2-Event]: read ID3 metadata: $rawId3Data")
            // As on an item change, the item's millisecond duration gives way to the player's in seconds.
            val rawMediaData: MediaData? = readMetaData(media)?.copy(duration = duration)
            Logger.getInstance().debug("[MediaPlayer2-Event]: read item metadata: $rawMediaData")
            // If both sources are null the event is dropped without a callback; when both exist,
            // the item data is combined with the ID3 data through safeCopy.
            val data = when {
                rawMediaData == null -> rawId3Data
                rawId3Data == null -> rawMediaData
                else -> rawMediaData.safeCopy(rawId3Data)
            } ?: return
            callback?.onMetadataUpdate(data)
        }

        override fun onError(mp: MediaPlayer, media: MediaItem, what: Int, extra: Int) {
            playerState = PlayerDataCollector.PlayerState.ERROR
            Logger.getInstance().debug("Error in MediaPlayer2 playback -> what: $what, extra: $extra")
            playerCallback?.get()?.onError(mp, media, what, extra)
        }

        override fun onInfo(mp: MediaPlayer, item: MediaItem, what: Int, extra: Int) {
            Logger.getInstance().debug("[MediaPlayer2-Event]: got info: $what")
            // Only the video rendering start code changes state here; every other info code is
            // just logged and passed on.
            if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                callback?.onMediaLoaded()
                playerState = PlayerDataCollector.PlayerState.PLAYING
                callback?.onPlaying()
                Logger.getInstance().debug("[MediaPlayer2-Event]: player started playing")
            }
            playerCallback?.get()?.onInfo(mp, item, what, extra)
        }

        override fun onCurrentMediaItemChanged(player: SessionPlayer, item: MediaItem) {
            // The app callback sees the change before the collector reads the new item's metadata.
            playerCallback?.get()?.onCurrentMediaItemChanged(player, item)
            val data = readMetaData(item)?.copy(duration = duration)
            Logger.getInstance().debug("[MediaPlayer2-Event]: read item metadata: $data")
            if (data != null) {
                callback?.onMetadataUpdate(data)
            }
        }

        override fun onBufferingStateChanged(player: SessionPlayer, item: MediaItem?, buffState: Int) {
            val currentPositionInMillis = player.currentPosition
            // Example: on the first playable event at position 5000 ms with 8000 ms buffered,
            // onReadyToPlayAt(5000) fires; a later event with 12000 ms buffered fires
            // onReadyToPlayThrough(12000). Positions stay in milliseconds here, unlike the seconds
            // used elsewhere.
            if (buffState == SessionPlayer.BUFFERING_STATE_BUFFERING_AND_PLAYABLE) {
                if (!playerReady) {
                    playerReady = true
                    callback?.onPlayerReady()
                    Logger.getInstance().debug("[MediaPlayer2-Event]: player ready")
                }

                playerState =
                    if (paused) PlayerDataCollector.PlayerState.BUFFERING else PlayerDataCollector.PlayerState.PLAYING

                val previousBufferedPosition = bufferedPosition
                bufferedPosition = player.bufferedPosition

                // If the first reading is behind the playhead, for instance 4000 ms buffered at
                // 5000 ms, neither event fires, but bufferedPosition is now set, so later readings
                // can only reach the play-through branch.
                if (previousBufferedPosition == null && bufferedPosition!! >= currentPositionInMillis) {
                    callback?.onReadyToPlayAt(currentPositionInMillis)
                } else if (bufferedPosition!! > currentPositionInMillis) {
                    callback?.onReadyToPlayThrough(bufferedPosition!!)
                }

                Logger.getInstance().debug("[MediaPlayer2-Event]: player buffering progress: $bufferedPosition")
            } else if (buffState == SessionPlayer.BUFFERING_STATE_BUFFERING_AND_STARVED) {
                playerState = PlayerDataCollector.PlayerState.BUFFERING
                // Clearing the position makes the next playable event report onReadyToPlayAt
                // again.
                bufferedPosition = null
                Logger.getInstance().debug("[MediaPlayer2-Event]: player buffering started")
            } else if (buffState == SessionPlayer.BUFFERING_STATE_COMPLETE) {
                playerState =
                    if (paused) PlayerDataCollector.PlayerState.PAUSED else PlayerDataCollector.PlayerState.PLAYING
                bufferedPosition = player.bufferedPosition
                // Both values are in milliseconds; onMediaLoaded fires only when the buffer
                // reaches the whole duration.
                if (bufferedPosition!! >= player.duration) {
                    callback?.onMediaLoaded()
                }
                bufferedPosition = null
                Logger.getInstance().debug("[MediaPlayer2-Event]: player buffering done")
            }
            playerCallback?.get()?.onBufferingStateChanged(player, item, buffState)
        }

        override fun onPlaybackCompleted(player: SessionPlayer) {
            // The app callback is told first, then the collector callback, and the state becomes
            // ENDED last.
            playerCallback?.get()?.onPlaybackCompleted(player)
            callback?.onPlaybackComplete()
            playerState = PlayerDataCollector.PlayerState.ENDED
            Logger.getInstance().debug("MediaPlayer2-Event", "Playback completed")
        }

        override fun onPlaybackSpeedChanged(player: SessionPlayer, playbackSpeed: Float) {
            callback?.onPlaybackRateChanged(playbackSpeed)
            Logger.getInstance().debug("[MediaPlayer2-Event]: playback speed changed: $playbackSpeed")
            playerCallback?.get()?.onPlaybackSpeedChanged(player, playbackSpeed)
        }

        override fun onPlayerStateChanged(player: SessionPlayer, state: Int) {
            if (state == SessionPlayer.PLAYER_STATE_PAUSED) {
                // A pause click is reported only when coming from PLAYING, so a pause after
                // buffering or after onPaused is not counted twice.
                if (playerState == PlayerDataCollector.PlayerState.PLAYING) {
                    callback?.onPauseClicked()
                }
                playerState = PlayerDataCollector.PlayerState.PAUSED
            } else if (state == SessionPlayer.PLAYER_STATE_PLAYING) {
                // A play click is reported only when resuming from PAUSED, but onPlaying fires on
                // every PLAYING event; other player states are only passed on.
                if (playerState == PlayerDataCollector.PlayerState.PAUSED) {
                    callback?.onPlayClicked()
                }
                playerState = PlayerDataCollector.PlayerState.PLAYING
                callback?.onPlaying()
            }
            playerCallback?.get()?.onPlayerStateChanged(player, state)
        }

        override fun onSeekCompleted(player: SessionPlayer, position: Long) {
            // Both ends are in seconds, so a seek completing at 65400 ms is reported as 65.
            callback?.onSeeked(seekStartTime, TimeUnit.MILLISECONDS.toSeconds(position))
            seekStartTime = null

            Logger.getInstance().debug("[MediaPlayer2-Event]: player seek processed")
            if (!paused) {
                playerState = PlayerDataCollector.PlayerState.PLAYING
                callback?.onPlaying()
            } else {
                playerState = PlayerDataCollector.PlayerState.PAUSED
            }
            playerCallback?.get()?.onSeekCompleted(player, position)
        }
    }

    // Shut down at release, so no thread is left behind for each collector
    private val executor = Executors.newSingleThreadExecutor()

    /**
     * Properties and init blocks run in textual order, so this block must stay below executor and
     * internalCallback or it would register with uninitialised values.
     */
    init {
        player.registerPlayerCallback(
            executor, internalCallback
        )
    }

    companion object {
        /**
         * Returns null only when the item has no metadata; absent keys leave their fields null,
         * and a missing duration leaves 0 ms.
         */
        internal fun readMetaData(media: MediaItem): MediaData? {
            val rawMetadata = media.metadata ?: return null
            var mediaId: String? = rawMetadata.mediaId
            var artist: String? = null
            var title: String? = null
            var series: MediaSeries? = null
            var genre: String? = null
            var author: String? = null
            var durationInMs = 0L
            var mediaUri: String? = null

            // When both title keys or both artist keys are present, whichever the loop meets last
            // wins, so the result follows the key set's iteration order.
            rawMetadata.keySet().forEach { key ->
                if (key == null) return@forEach
                when (key) {
                    MediaMetadata.METADATA_KEY_DISPLAY_TITLE -> title = rawMetadata.getString(key)

                    MediaMetadata.METADATA_KEY_TITLE -> title = rawMetadata.getString(key)

                    MediaMetadata.METADATA_KEY_ARTIST -> artist = rawMetadata.getString(key)
                    MediaMetadata.METADATA_KEY_ALBUM_ARTIST -> artist = rawMetadata.getString(key)

                    // An album becomes a MediaSeries only when its string is non-null.
                    MediaMetadata.METADATA_KEY_ALBUM -> rawMetadata.getString(key)?.let {
                        series = MediaSeries(it)
                    }

                    MediaMetadata.METADATA_KEY_GENRE -> genre = rawMetadata.getString(key)

                    MediaMetadata.METADATA_KEY_MEDIA_URI -> mediaUri = rawMetadata.getString(key)

                    MediaMetadata.METADATA_KEY_DURATION -> durationInMs =
                        rawMetadata.getLong(key)

                    MediaMetadata.METADATA_KEY_AUTHOR -> author = rawMetadata.getString(key)
                }
            }
            return MediaData(
                artist,
                title,
                author,
                null,
                null,
                series,
                null,
                null,
                null,
                emptyList(),
                durationInMs,
                mediaUri,
                mediaId,
                genre
            )
        }
    }
}

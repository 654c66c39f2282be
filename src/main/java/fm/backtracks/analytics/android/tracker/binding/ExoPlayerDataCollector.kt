package fm.backtracks.analytics.android.tracker.binding

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.analytics.AnalyticsListener
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.audio.AudioListener
import com.google.android.exoplayer2.audio.AudioProcessor
import com.google.android.exoplayer2.decoder.DecoderCounters
import com.google.android.exoplayer2.metadata.Metadata
import com.google.android.exoplayer2.metadata.MetadataOutput
import com.google.android.exoplayer2.metadata.icy.IcyHeaders
import com.google.android.exoplayer2.metadata.icy.IcyInfo
import com.google.android.exoplayer2.metadata.id3.Id3Frame
import com.google.android.exoplayer2.metadata.id3.TextInformationFrame
import com.google.android.exoplayer2.metadata.id3.UrlLinkFrame
import com.google.android.exoplayer2.source.LoadEventInfo
import com.google.android.exoplayer2.source.MediaLoadData
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.TrackSelectionArray

import fm.backtracks.analytics.android.data.metadata.media.MediaData
import fm.backtracks.analytics.android.data.metadata.media.MediaEpisode
import fm.backtracks.analytics.android.data.metadata.media.MediaSeason
import fm.backtracks.analytics.android.data.metadata.media.MediaSeries
import fm.backtracks.analytics.android.data.metadata.media.MediaStation
import fm.backtracks.analytics.android.log.Logger
import fm.backtracks.analytics.android.processor.VoiceBoostAudioProcessor

import java.io.IOException
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit

/**
 * Captures key analytics data points from within the ExoPlayer media machine
 * From this reader you can follow the player navigation options and playback options.
 * These inner data points are passed to a single [PlayerDataCollector.DataCollectorCallback] object
 */
internal class ExoPlayerDataCollector(player: ExoPlayer, vararg audioProcessors: AudioProcessor) : PlayerDataCollector, AnalyticsListener, Player.EventListener, AudioListener {

    companion object {

        /**
         * Items are read in order, and a later frame with the same id overwrites an earlier one.
         * Unknown ids and other entry types are ignored.
         */
        internal fun readMetadata(metadata: Metadata): MediaData {
            var album: String? = null
            var composer: String? = null
            var text: String? = null
            var title: String? = null
            var durationMs: Long? = null
            var artist: String? = null
            var publisher: String? = null
            var mediaNumber: Int? = null
            var radioInfo: String? = null
            var pubUrl: String? = null
            var imgUrl: String? = null
            var fileType: String? = null

            /*
                TALB	Album/Movie/Show title: The 'Album' frame is used for the title of the album or collection of entertainment that the item is taken from.
                TIT2	Title/songname/content description	: The 'Title' frame is intended for the title of the recording (or source of sound) or content description.
                TCOM	Composer: Composer(s)
                TLEN	Length in milliseconds
                TRCK	Track number
                TPE1	Lead performer(s)/Soloist(s)Used for track/url artist
                TRSN	Internet radio station name: The 'Internet radio station name' frame is intended for the name of the internet radio station from which the audio is streamed.
                TFLT	File type
                WPUB	WPUB Publisher Official publisher webpage
                TPUB	TPUB Publisher
                TEXT	Lyricist/Text writer
                 */

            val count = metadata.length()

            // Loop through each entity we have
            for (i in 0 until count) {
                val item = metadata.get(i)
                Logger.instance.debug("[Meta-Data]: $item")
                when (item) {
                    /** Track data is ID3 formatted  */
                    is Id3Frame -> {
                        Logger.instance.debug("[Meta-Data]: ${item.id}: ${item::class.java}")
                        when (item) {
                            is TextInformationFrame -> {
                                when (item.id) {
                                    "TEXT" -> text = item.value
                                    "TLEN" -> durationMs = item.value.toLongOrNull()
                                    "TPE1" -> artist = item.value
                                    "TRSN" -> radioInfo = item.value
                                    "TFLT" -> fileType = item.value
                                    "TPUB" -> publisher = item.value
                                    "TCOM" -> composer = item.value
                                    "TALB" -> album = item.value
                                    "TIT2" -> title = item.value
                                    "TRCK" -> mediaNumber = item.value.toIntOrNull()
                                    "WPUB" -> pubUrl = item.value
                                }
                            }
                            is UrlLinkFrame -> {
                                when (item.id) {
                                    "WPUB" -> pubUrl = item.url
                                }
                            }
                        }
                    }
                    /** Radio stream data comes as headers once at startup */
                    is IcyHeaders -> {
                        Logger.instance.debug("[Meta-Data]: Icy header: $item")
                    }
                    /** Radio title data comes on the first listen, and afterwards whenever title changes */
                    is IcyInfo -> {
                        Logger.instance.debug("[Meta-Data]: Icy info: $item")
                        // IcyInfo overwrites any TIT2 title read before it in the same list, and
                        // vice versa.
                        title = item.title
                        imgUrl = item.url
                    }
                }
            }

            // Artist falls back in order: TPE1, then TEXT, then TCOM.
            artist = artist ?: text
            artist = artist ?: composer

            // TODO - investigate the frame readers and build out more distinct data querying here
                val series = if (album == null) null else MediaSeries(album)
                val season: MediaSeason? = null
                // An episode needs both a title and a purely numeric TRCK. "3/12" gives
                // toIntOrNull() == null, so no episode is built.
                val episode: MediaEpisode? = if (title == null || mediaNumber == null) null else {
                    MediaEpisode(title, mediaNumber, MediaEpisode.EpisodeType.Serial)
                }
                val station = if (radioInfo == null) null else {
                    // Only the station name comes from metadata; the other fields are fixed
                    // defaults.
                    MediaStation(radioInfo, "", 0f, "", MediaStation.StationType.Internet, "", null)
                }
                // Example: TLEN "185000" becomes 185 s. A value that is missing, unparsable, zero
                // or negative gives null.
                val duration = if (durationMs == null || durationMs <= 0L) null else {
                    TimeUnit.MILLISECONDS.toSeconds(durationMs)
                }

            return MediaData(
                    artist,
                    title,
                    publisher,
                    pubUrl,
                    null,
                    series,
                    season,
                    episode,
                    station,
                    emptyList(),
                    duration,
                    imgUrl,
                    null,
                    fileType
            )
        }
    }

    /**
     * This is overwritten in init with the player's current speed.
     */
    override var playbackRate: Float = 0f

    /**
     * A weak reference, so the collector does not keep the player alive. Every reader tolerates a
     * cleared reference.
     */
    val playerRef = WeakReference(player)
    var playerState = PlayerDataCollector.PlayerState.INIT
    /**
     * 0 marks "no seek start recorded".
     */
    private var seekStartTime = 0L // In seconds
    private var mediaLoaded = false

    /** This field acts as a hint as to whether or not the Player Action was initiated by the
     * listener (UserClicked) or by the code (Play event).  */
    var playEnabled: Boolean = player.playWhenReady

    override val duration: Long
        get() {
            playerRef.get()?.let {
                // The millisecond duration is truncated to whole seconds; an unset one stays unset.
                return if (it.duration == C.TIME_UNSET) C.TIME_UNSET else TimeUnit.MILLISECONDS.toSeconds(it.duration)
            }
            return C.TIME_UNSET
        }

    override var volume: Float = 0.0f

    override val muted: Boolean
        get() = volume == 0.0f

    override var loop: Boolean = false

    override var paused: Boolean = false

    override val currentTime: Long
        get() {
            // Convert time to seconds
            val time = playerRef.get()?.currentPosition ?: 0L
            // Truncates toward zero, e.g. 1999 ms becomes 1 s.
            return TimeUnit.MILLISECONDS.toSeconds(time)
        }

    override var voiceBoostEnabled: Boolean = false
        set(value) {
            field = value
            if (value) {
                // Either branch calls getVoiceBoostProcessor(). Setting true or false throws
                // IllegalStateException when no VoiceBoostAudioProcessor was supplied.
                getVoiceBoostProcessor().enabled = true
            } else {
                getVoiceBoostProcessor().enabled = false
            }
        }

    // The reported value is the enum ordinal, so reordering PlayerState changes it.
    override val readyState: Int
        get() = playerState.ordinal

    override var smartSpeedEnabled: Boolean
        // Reports false when the player is gone.
        get() = playerRef.get()?.audioComponent?.skipSilenceEnabled ?: false
        set(value) {
            playerRef.get()?.let {
                // Uses the cached playbackRate, and resets pitch to 1.
                it.playbackParameters = PlaybackParameters(this.playbackRate, 1f)
                it.audioComponent?.skipSilenceEnabled = value
            }
        }

    /** Set in the constructor.  The audio processors in use with the player, which may include a VoiceBoostAudioProcessor  */
    var audioProcessors: Array<out AudioProcessor> = audioProcessors

    /**
     * On change, notifies any subscribed callbacks that they can now collect data
     * Can be set to null when use of this collector reference is complete.
     */
    override var callback: PlayerDataCollector.DataCollectorCallback? = null
        set(value) {
            // onPlayerInit fires only when a callback is attached where none was set. Swapping one
            // non-null callback for another, or clearing it, fires nothing.
            val callbackWasSet = value != null && callback == null
            field = value
            if (callbackWasSet) {
                callback?.onPlayerInit()
            }
        }

    /**
     * See interface for details.
     */
    override fun release() {
        // Only VoiceBoostAudioProcessor instances are released here. Other processors are left as
        // they are.
        audioProcessors.forEach {
            if (it is VoiceBoostAudioProcessor) {
                it.release()
            }
        }
        // Emptying the array makes later voice boost access throw IllegalStateException.
        audioProcessors = arrayOf()
        // The callback hears about the release before the listeners are removed and before it is
        // cleared.
        callback?.onPlayerReleased()
        playerRef.get()?.let {
            if (it is SimpleExoPlayer) {
                it.removeAudioListener(this)
                it.removeAnalyticsListener(this)
                it.removeMetadataOutput(metaDataListener)
            } else {
                it.removeListener(this)
                it.metadataComponent?.removeMetadataOutput(metaDataListener)
                it.audioComponent?.removeAudioListener(this)
            }
        }
        // After clearing, getters fall back to their defaults: 0 for time, TIME_UNSET for
        // duration, false for smart speed.
        playerRef.clear()
        // Setting null never fires onPlayerInit.
        callback = null
    }

    override fun onVolumeChanged(eventTime: AnalyticsListener.EventTime?, volume: Float) {
        onVolumeChanged(volume)
    }

    override fun onVolumeChanged(volume: Float) {
        Logger.instance.debug("[ExoPlayer-Event]: Volume changed")
        this.volume = volume
    }

    override fun onPlayerStateChanged(
        eventTime: AnalyticsListener.EventTime?,
        playWhenReady: Boolean,
        playbackState: Int,
    ) {
        onPlayerStateChanged(playWhenReady, playbackState)
    }

    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        // Only READY with play requested counts as not paused; buffering while playing counts as
        // paused.
        paused = !(playWhenReady && playbackState == Player.STATE_READY)
        val oldState = playerState
        // Unknown states map to IDLE.
        playerState = when (playbackState) {
            Player.STATE_IDLE -> PlayerDataCollector.PlayerState.IDLE
            Player.STATE_BUFFERING -> PlayerDataCollector.PlayerState.BUFFERING
            Player.STATE_READY -> if (playWhenReady) {
                PlayerDataCollector.PlayerState.PLAYING
            } else {
                PlayerDataCollector.PlayerState.PAUSED
            }
            Player.STATE_ENDED -> PlayerDataCollector.PlayerState.ENDED
            else -> PlayerDataCollector.PlayerState.IDLE
        }
        // onPlayerReady fires only when playWhenReady did not change in this event. A play or
        // pause toggle is reported as a click below instead.
        if (playbackState == Player.STATE_READY && playWhenReady == playEnabled) {
            callback?.onPlayerReady()
            Logger.instance.debug("[ExoPlayer-Event]: Player ready")
        }

        // This is the only event where we can figure out if it was the user that clicked
        // or if it was a code initiated change
        if (playEnabled != playWhenReady) {
            // A change to true is always treated as a user play. A change to false counts as a
            // pause only after the first state event.
            if (playWhenReady) {
                callback?.onPlayClicked()
                Logger.instance.debug("[ExoPlayer-Event]: Play clicked")
            } else if (oldState != PlayerDataCollector.PlayerState.INIT) {
                // Don't trigger the pause event on initialization even if it is paused
                callback?.onPauseClicked()
                Logger.instance.debug("[ExoPlayer-Event]: Pause clicked")
            } else {
                Logger.instance.debug("[ExoPlayer-Event]: initially set to Paused")
            }
        }
        // The completion, playing and buffering reports apply only while play is requested.
        // Reaching STATE_ENDED while paused reports nothing.
        if (playWhenReady) {
            when (playbackState) {
                Player.STATE_BUFFERING -> Logger.instance.debug("[ExoPlayer-Event]: Player buffering")
                Player.STATE_ENDED -> {
                    callback?.onPlaybackComplete()
                    Logger.instance.debug("[ExoPlayer-Event]: Playback completed")
                }
                /** We can fire the playing event only once 2 conditions are true:
                 * 1.  Playback is "ready", aka the player has been primed
                 * 2.  Play is set to True since ReadyState can be true in paused state  */
                Player.STATE_READY -> {
                    callback?.onPlaying()
                    Logger.instance.debug("[ExoPlayer-Event]: Playing")
                }
                // Also an "Idle" state
                else -> Logger.instance.debug("[ExoPlayer-Event]: Player idle")
            }
        }

        // This must stay the last step. Both the ready check and the click check compare against
        // the previous playWhenReady held here.
        playEnabled = playWhenReady
    }

    override fun onTracksChanged(
        eventTime: AnalyticsListener.EventTime?,
        trackGroups: TrackGroupArray?,
        trackSelections: TrackSelectionArray?,
    ) {
        onTracksChanged(trackGroups, trackSelections)
    }

    override fun onTracksChanged(trackGroups: TrackGroupArray?, trackSelections: TrackSelectionArray?) {
        Logger.instance.debug("[ExoPlayer-Event]: Track changed")
        // Resetting this lets the next loading stop fire onMediaLoaded once for the new tracks.
        mediaLoaded = false
        // Metadata is parsed on a new thread, so onMetadataUpdate reaches the callback off the
        // player's event thread.
        Thread(Runnable {
            trackGroups?.let { processTrackGroup(it) }
        }).start()
    }

    override fun onTimelineChanged(eventTime: AnalyticsListener.EventTime?, reason: Int) {
        // Only the timeline is forwarded; the manifest is not available here.
        onTimelineChanged(eventTime?.timeline, null, reason)
    }

    override fun onTimelineChanged(timeline: Timeline?, manifest: Any?, reason: Int) {
        Logger.instance.debug("[ExoPlayer-Event]: Timeline changed")
    }

    override fun onSeekStarted(eventTime: AnalyticsListener.EventTime?) {
        seekStartTime = currentTime
        Logger.instance.debug("[ExoPlayer-Event]: seek started")
    }

    override fun onSeekProcessed(eventTime: AnalyticsListener.EventTime?) {
        onSeekProcessed()
    }

    override fun onSeekProcessed() {
        val seekEndTime = currentTime
        // A start of 0 is treated as unknown and sent as null. That includes a real seek from the
        // first second, since positions are truncated to whole seconds.
        callback?.onSeeked(if (seekStartTime != 0L) seekStartTime else null, seekEndTime)
        seekStartTime = 0L
        Logger.instance.debug("[ExoPlayer-Event]: Seek processed")
    }

    override fun onPlaybackParametersChanged(
        eventTime: AnalyticsListener.EventTime?,
        playbackParameters: PlaybackParameters?,
    ) {
        onPlaybackParametersChanged(playbackParameters)
    }

    override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters?) {
        // A null parameter keeps the previous rate. The callback fires even when the rate is
        // unchanged.
        this.playbackRate = playbackParameters?.speed ?: playbackRate
        callback?.onPlaybackRateChanged(playbackRate)
        Logger.instance.debug("[ExoPlayer-Event]: Playback parameters changed")
    }

    override fun onRepeatModeChanged(eventTime: AnalyticsListener.EventTime?, repeatMode: Int) {
        onRepeatModeChanged(repeatMode)
    }

    override fun onRepeatModeChanged(repeatMode: Int) {
        loop = repeatMode != Player.REPEAT_MODE_OFF
        Logger.instance.debug("[ExoPlayer-Event]: Repeat mode changed")
    }

    override fun onLoadingChanged(eventTime: AnalyticsListener.EventTime?, isLoading: Boolean) {
        onLoadingChanged(isLoading)
    }

    override fun onLoadingChanged(isLoading: Boolean) {
        playerRef.get()?.let {
            val currentPosition = currentTime
            // In seconds, as currentTime is
            val bufferedPosition = TimeUnit.MILLISECONDS.toSeconds(it.bufferedPosition)

            // onReadyToPlayAt is reported only when loading starts.
            if (isLoading) {
                // readyToPlayAt fires when data start loading
                if (bufferedPosition >= currentTime) {
                    callback?.onReadyToPlayAt(currentPosition)
                }
            }

            // Fire the callback only once this variable resets in onTrackChanged
            if (!isLoading && !mediaLoaded) {
                callback?.onMediaLoaded()
                mediaLoaded = true
            }

            // readyToPlayThrough fires at a later period, once data is loaded
            if (!isLoading) {
                if (bufferedPosition > currentPosition) {
                    callback?.onReadyToPlayThrough(bufferedPosition)
                }
            }
        }
        Logger.instance.debug("[ExoPlayer-Event]: Player loading data: $isLoading")
    }

    override fun onPlayerError(eventTime: AnalyticsListener.EventTime?, error: ExoPlaybackException?) {
        onPlayerError(error)
    }

    override fun onPlayerError(error: ExoPlaybackException?) {
        // The state becomes ERROR, but no callback is notified.
        playerState = PlayerDataCollector.PlayerState.ERROR
        Logger.instance.debug("[ExoPlayer-Event]: Error in Exoplayer playback", error)
    }

    override fun onMetadata(eventTime: AnalyticsListener.EventTime?, metadata: Metadata?) {
        Logger.instance.debug("[ExoPlayer-Event]: Got metadata: $metadata")
        metadata?.let {
            // Parsing runs on a new thread per event, and the callback is read there. Updates from
            // close events may arrive in any order.
            Thread(Runnable {
                readMetadata(metadata).let {
                    callback?.onMetadataUpdate(it)
                }
            }).start()
        }
    }

    /**
     * This must stay declared above the init block. Kotlin runs property initializers and init
     * blocks in declaration order, so moving it below would register an uninitialized listener.
     * A SimpleExoPlayer hands metadata to its analytics listeners too, this collector among them,
     * so for that player the metadata is read from there alone.
     */
    val metaDataListener = MetadataOutput { metadata -> if (playerRef.get() !is SimpleExoPlayer) onMetadata(null, metadata) }

    // Registers this collector with the player and reads its initial state
    init {
        // Registration depends on the player type. release() mirrors this branch exactly when it
        // removes the listeners.
        if (player is SimpleExoPlayer) {
            player.addAnalyticsListener(this)
            player.addMetadataOutput(metaDataListener)
            player.addAudioListener(this)
        } else {
            player.addListener(this)
            player.metadataComponent?.addMetadataOutput(metaDataListener)
            player.audioComponent?.addAudioListener(this)
        }
        // Falls back to 0 when there is no audio component, which reads as muted.
        volume = if (player is SimpleExoPlayer) player.volume else player.audioComponent?.volume ?: 0f
        playbackRate = player.playbackParameters.speed
        loop = player.repeatMode != Player.REPEAT_MODE_OFF
        // Same rule as onPlayerStateChanged, applied to the player's state at construction.
        paused = !(player.playWhenReady && player.playbackState == Player.STATE_READY)
    }

    override fun onAudioAttributesChanged(eventTime: AnalyticsListener.EventTime?, audioAttributes: AudioAttributes?) {
    }

    /**
     * Loop through the TrackGroups to find the first format carrying metadata
     * and pass it on to the callback
     */
    private fun processTrackGroup(groups: TrackGroupArray) {
        // Only the first format carrying metadata, across all groups, is reported. The remaining
        // groups are skipped.
        var gotMetaData = false
        val count = groups.length
        for (i in 0 until count) {
            val group = groups[i] ?: continue
            for (j in 0 until group.length) {
                val format = group.getFormat(j)
                val metaData = format?.metadata
                if (format != null && metaData != null) {
                    Logger.instance.debug("[ExoPlayer-Event]: got metadata: $metaData")
                    gotMetaData = true
                    callback?.onMetadataUpdate(readMetadata(metaData))
                    break
                }
            }
            if (gotMetaData) {
                break
            }
        }
    }

    override fun onShuffleModeChanged(eventTime: AnalyticsListener.EventTime?, shuffleModeEnabled: Boolean) {}

    override fun onLoadCanceled(eventTime: AnalyticsListener.EventTime?, loadEventInfo: LoadEventInfo?, mediaLoadData: MediaLoadData?) {}

    override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {}

    override fun onLoadCompleted(eventTime: AnalyticsListener.EventTime?, loadEventInfo: LoadEventInfo?, mediaLoadData: MediaLoadData?) {}

    override fun onLoadError(eventTime: AnalyticsListener.EventTime?, loadEventInfo: LoadEventInfo?, mediaLoadData: MediaLoadData?, error: IOException?, wasCanceled: Boolean) {}

    override fun onPositionDiscontinuity(eventTime: AnalyticsListener.EventTime?, reason: Int) {}

    override fun onPositionDiscontinuity(reason: Int) {}

    override fun onAudioAttributesChanged(audioAttributes: AudioAttributes?) {}

    override fun onLoadStarted(eventTime: AnalyticsListener.EventTime?, loadEventInfo: LoadEventInfo?, mediaLoadData: MediaLoadData?) {}

    override fun onDrmKeysLoaded(eventTime: AnalyticsListener.EventTime?) {}

    override fun onDownstreamFormatChanged(eventTime: AnalyticsListener.EventTime?, mediaLoadData: MediaLoadData?) {}

    override fun onUpstreamDiscarded(eventTime: AnalyticsListener.EventTime?, mediaLoadData: MediaLoadData?) {}

    override fun onBandwidthEstimate(eventTime: AnalyticsListener.EventTime?, totalLoadTimeMs: Int, totalBytesLoaded: Long, bitrateEstimate: Long) {}

    override fun onSurfaceSizeChanged(eventTime: AnalyticsListener.EventTime?, width: Int, height: Int) {}

    override fun onDecoderEnabled(eventTime: AnalyticsListener.EventTime?, trackType: Int, decoderCounters: DecoderCounters?) {}

    override fun onDecoderInitialized(eventTime: AnalyticsListener.EventTime?, trackType: Int, decoderName: String?, initializationDurationMs: Long) {}

    override fun onDecoderDisabled(eventTime: AnalyticsListener.EventTime?, trackType: Int, decoderCounters: DecoderCounters?) {}

    override fun onVideoSizeChanged(eventTime: AnalyticsListener.EventTime?, width: Int, height: Int, unappliedRotationDegrees: Int, pixelWidthHeightRatio: Float) {}

    override fun onRenderedFirstFrame(eventTime: AnalyticsListener.EventTime?, output: Any?, renderTimeMs: Long) {}

    override fun onDecoderInputFormatChanged(eventTime: AnalyticsListener.EventTime?, trackType: Int, format: Format?) {}

    override fun onDroppedVideoFrames(eventTime: AnalyticsListener.EventTime?, droppedFrames: Int, elapsedMs: Long) {}

    override fun onAudioUnderrun(eventTime: AnalyticsListener.EventTime?, bufferSize: Int, bufferSizeMs: Long, elapsedSinceLastFeedMs: Long) {}

    override fun onDrmKeysRemoved(eventTime: AnalyticsListener.EventTime?) {}

    override fun onDrmKeysRestored(eventTime: AnalyticsListener.EventTime?) {}

    override fun onDrmSessionAcquired(eventTime: AnalyticsListener.EventTime?) {}

    override fun onDrmSessionManagerError(eventTime: AnalyticsListener.EventTime?, error: Exception?) {}

    override fun onDrmSessionReleased(eventTime: AnalyticsListener.EventTime?) {}

    fun getVoiceBoostProcessor() : VoiceBoostAudioProcessor {
        // Only the first VoiceBoostAudioProcessor in the array is used.
        val proc = audioProcessors.find { it is VoiceBoostAudioProcessor } as? VoiceBoostAudioProcessor
                ?: throw IllegalStateException("You must construct an instance of VoiceBoostAudioProcessor and construct your ExoPlayer instance with it, and pass it to the Binding constructor.  Please see README.md documentation")
        // The binding check runs only while PLAYING, so an unbound processor passes in any other
        // state.
        if (playerState == PlayerDataCollector.PlayerState.PLAYING && !proc.boundToPlayer) {
            throw IllegalStateException("You must also pass your instance of VoiceBoostAudioProcessor to the ExoPlayer factory method.  Please see README.md documentation")
        }
        return proc
    }

}

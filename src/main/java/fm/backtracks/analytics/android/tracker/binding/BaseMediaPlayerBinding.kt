/*
 * Turns a player's sampled state into analytics events and a sorted set of listened time ranges. A
 * main-thread handler runs PeriodicUpdater once per interval. Each tick reads playerData and calls
 * collectPeriodicData, which opens, keeps or closes currentTimeRange and then schedules the next
 * tick. Player callbacks from the data collector arrive through Callback, which closes the open
 * range on pause, seek and completion and sends each lifecycle step to trackEvent. Ranges enter
 * timeRanges through closeRange, after the end is clamped to the media duration and short ranges
 * are dropped.
 */
package fm.backtracks.analytics.android.tracker.binding

import android.os.Handler
import android.os.Looper
import fm.backtracks.analytics.android.Analytics
import fm.backtracks.analytics.android.data.TimeRange
import fm.backtracks.analytics.android.data.metadata.media.MediaData
import fm.backtracks.analytics.android.data.metadata.media.PlayerData
import kotlin.math.abs

internal abstract class BaseMediaPlayerBinding(
        override var analytics: Analytics?,
        val dataCollector: PlayerDataCollector,
        val updateMetaData: Boolean = false,
        filePath: String? = null) : MediaPlayerBinding {
    override var mediaData: MediaData? = null
    override var additionalData: Map<String, Any>? = null
    override var metaDataCallback: MediaPlayerBinding.MetadataCallback? = null

    /**
     * Position seen at the previous tick, seeded from the collector at construction.
     * collectPeriodicData measures jumps against it, and closeCurrentRange uses it as the end
     * point.
     */
    var oldTime = dataCollector.currentTime

    /**
     * Finished ranges, re-sorted by start after each add. Because the sorted set orders by start
     * alone, two ranges with the same start keep only one entry.
     */
    var timeRanges = mutableSetOf<TimeRange>()
    /**
     * Range being recorded, created with end 0 until closeRange fills it in; null while nothing is
     * being recorded.
     */
    var currentTimeRange: TimeRange? = null

    private val handler = Handler(Looper.getMainLooper())
    private val periodicUpdater = PeriodicUpdater(this)

    /**
     * Closes at the last ticked position, not at the player's live position.
     */
    fun closeCurrentRange(mediaDuration: Long) {
        currentTimeRange?.let {
            closeRange(oldTime, mediaDuration)
        }
    }

    fun closeRange(time: Long, mediaDuration: Long) {
        currentTimeRange?.let {
            // Clamp the end to the media duration unless the duration is unknown; for example,
            // time 310 with duration 300 gives end 300, while TIME_UNSET keeps 310.
            val end = if (mediaDuration == MediaPlayerBinding.TIME_UNSET || time < mediaDuration) time else mediaDuration
            currentTimeRange = it.copy(end = end)

            if (currentTimeRange!!.length < MediaPlayerBinding.PeriodicEventIntervalThresholdSeconds) {
                // Ignore time ranges shorter than two seconds
                currentTimeRange = null
                return
            }

            timeRanges.add(currentTimeRange!!)

            currentTimeRange = null
            // Re-sort the collection every time we add an item
            timeRanges = timeRanges.toSortedSet(TimeRangeComparator)
        }
    }

    /**
     * Built fresh from the collector on every read; the last two constructor arguments are always
     * 0 and 0f.
     */
    override val playerData: PlayerData
        get() =
            PlayerData(
                    playbackRate = dataCollector.playbackRate,
                    volume = dataCollector.volume,
                    muted = dataCollector.muted,
                    loop = dataCollector.loop,
                    paused = dataCollector.paused,
                    currentTime = dataCollector.currentTime,
                    readyState = dataCollector.readyState,
                    0,
                    0f)

    override fun getPlayerDataOverrideHelper(): PlayerDataCollector.PlayerDataOverrideHelper = dataCollector.playerDataOverrideHelper

    override fun getPlayerListenerHook(): PlayerDataCollector.MediaPlayerListenerHook = dataCollector.mediaPlayerHook

    override var smartSpeedEnabled: Boolean
        get() = dataCollector.smartSpeedEnabled
        set(value) {
            dataCollector.smartSpeedEnabled = value
        }

    override var voiceBoostEnabled: Boolean
        get() = dataCollector.voiceBoostEnabled
        set(value) {
            dataCollector.voiceBoostEnabled = value
        }

    /**
     * Installs the collector callback, reads file tags when a path is given and posts the first
     * tick, so ticks begin without any separate start call.
     */
    init {
        dataCollector.callback = Callback()

        if (filePath != null) {
            mediaData = MediaPlayerBinding.readMetaData(filePath)
        }

        // Start periodic update timer
        handler.postDelayed(periodicUpdater, MediaPlayerBinding.PeriodicTimeIntervalMS)
    }

    override fun release() {
        // Removing the pending tick ends the loop, since each tick only reposts itself at its end.
        handler.removeCallbacks(periodicUpdater)
        dataCollector.release()
        dataCollector.callback = null
        analytics = null
    }

    fun collectPeriodicData(data: PlayerData, duration: Long) {
        val previousTime = oldTime
        oldTime = data.currentTime
        if (!data.paused) {
            // With rate 1.0, a move from 10 to 11 gives a diff of 1 and is processed, while a jump
            // from 10 to 40 skips the range logic and the time-update event; the progress update
            // below still runs.
            val timeDiff = abs(oldTime - previousTime)
            // Skip the tick when the time jumped by more than two cycles
            if (!(timeDiff > data.playbackRate * 2)) {
                var closeCurrent = false
                var createNew = false
                var newTime = 0L
                // A stored range that already covers the current position, with the start included
                // and the end excluded.
                val matchActiveRange = timeRanges.firstOrNull { item -> item.start <= oldTime && item.end > oldTime }
                // Nothing is open and the position is not yet covered, so a new range starts.
                // Positions under the threshold snap to 0. A position within the threshold of a
                // stored range's end snaps to that end so the two ranges join; for example, stored
                // [0, 30] and position 31 start the new range at 30.
                if (currentTimeRange == null && matchActiveRange == null) {
                    createNew = true
                    newTime = oldTime
                    if (newTime < MediaPlayerBinding.PeriodicEventIntervalThresholdSeconds) {
                        newTime = 0
                    }
                    val matchEndRange = timeRanges.firstOrNull { item ->
                        abs(oldTime - item.end) < MediaPlayerBinding.PeriodicEventIntervalThresholdSeconds
                    }
                    if (matchEndRange != null) {
                        newTime = matchEndRange.end
                    }
                } else if (currentTimeRange != null && matchActiveRange != null) {
                    // An open range that has run into stored ground is closed at oldTime. An open
                    // range in new ground, or no open range inside a stored one, is left as it is.
                    closeCurrent = true
                } else {
                    // Just an update
                }

                if (closeCurrent) {
                    closeCurrentRange(duration)
                }

                if (createNew) {
                    currentTimeRange = TimeRange(newTime, 0L)
                }
                onTimeUpdate()
            }
            updatePlaybackProgress(data.currentTime, duration)
        }
        // Rescheduled here, outside the paused and jump checks, so ticking continues in every
        // case.
        handler.postDelayed(periodicUpdater, MediaPlayerBinding.PeriodicTimeIntervalMS)
    }

    inner class Callback : PlayerDataCollector.DataCollectorCallback {
        override fun onMetadataUpdate(mediaData: MediaData) {
            if (updateMetaData) {
                mediaData.let {
                    this@BaseMediaPlayerBinding.mediaData = if (this@BaseMediaPlayerBinding.mediaData == null) mediaData
                            else this@BaseMediaPlayerBinding.mediaData?.safeCopy(mediaData)
                }
            }
            // Delivers the metadata callback on the main thread. If post returns false, the
            // callback runs directly on the calling thread instead.
            if (!handler.post { metaDataCallback?.onMetaData(mediaData) }) {
                metaDataCallback?.onMetaData(mediaData)
            }
        }
        override fun onPlayerInit() {
            trackEvent(MediaPlayerBinding.MediaPlayerEvents.PlayerCreated.key)
        }

        override fun onPlayerReady() {
            mediaData?.also {
                // A missing or non-positive duration is replaced by the collector's duration, and
                // the other fields are kept.
                if ((it.duration ?: 0) <= 0) {
                    // The media data has no valid duration yet, so take it from the data collector
                    mediaData = it.copy(duration = dataCollector.duration)
                }
            }
            trackEvent(MediaPlayerBinding.MediaPlayerEvents.PlayerReady.key)
        }

        override fun onMediaLoaded() {
            trackEvent(MediaPlayerBinding.MediaPlayerEvents.MediaBuffered.key)
        }

        override fun onPlayClicked() {
            trackEvent(MediaPlayerBinding.MediaPlayerEvents.MediaPlayed.key)
        }

        override fun onPauseClicked() {
            val currentTime = dataCollector.currentTime
            val duration = dataCollector.duration
            stopRecordingPlayRange(currentTime, duration)
            onTimeUpdate()
            updatePlaybackProgress(currentTime, duration)
            trackEvent(MediaPlayerBinding.MediaPlayerEvents.PlaybackPaused.key)
        }

        override fun onPlaying() {
            trackEvent(MediaPlayerBinding.MediaPlayerEvents.MediaStartedPlaying.key)
        }

        override fun onSeeked(from: Long?, to: Long) {
            // The range ends where the seek started if that is known, otherwise at the target.
            var time = to
            if (from != null) {
                time = from
            }
            stopRecordingPlayRange(time, dataCollector.duration)

            trackEvent(MediaPlayerBinding.MediaPlayerEvents.MediaSeeked.key)
        }

        override fun onPlaybackComplete() {
            // Closes the open range at the full duration, so the seconds between the last tick and
            // the end are counted.
            stopRecordingPlayRange(dataCollector.duration, dataCollector.duration)
            updatePlaybackProgress(dataCollector.currentTime, dataCollector.duration)
            trackEvent(MediaPlayerBinding.MediaPlayerEvents.PlaybackComplete.key)
        }

        override fun onPlaybackRateChanged(rate: Float) {
            trackEvent(MediaPlayerBinding.MediaPlayerEvents.PlaybackRateChange.key)
        }

        override fun onReadyToPlayAt(time: Long) {
            trackEvent(MediaPlayerBinding.MediaPlayerEvents.ReadyToPlay.key)
        }

        override fun onReadyToPlayThrough(time: Long) {
            trackEvent(MediaPlayerBinding.MediaPlayerEvents.ReadyToPlayThrough.key)
        }

        override fun onPlayerReleased() {
            trackEvent(MediaPlayerBinding.MediaPlayerEvents.PlayerReleased.key)
        }
    }

    /**
     * Does nothing when no range is recording. The end snaps to a stored range's start within the
     * threshold so neighbouring ranges meet; for example, stored [45, 60] and a pause at 44 end
     * the range at 45.
     */
    fun stopRecordingPlayRange(time: Long, mediaDuration: Long) {
        if (currentTimeRange != null) {
            // Try to avoid issues with small value differences
            val match = timeRanges.firstOrNull { abs(it.start - time) < MediaPlayerBinding.PeriodicEventIntervalThresholdSeconds }
            val finalTime = match?.start ?: time
            closeRange(finalTime, mediaDuration)
        }
    }

    fun onTimeUpdate() {
        trackEvent(MediaPlayerBinding.MediaPlayerEvents.TimeUpdate.key)
    }

    abstract fun updatePlaybackProgress(currentTime: Long, duration: Long)

    fun trackEvent(name: String) {
        // Events are dropped once release has cleared analytics; the binding itself is passed
        // along with the name.
        analytics?.trackEvent(name, this, null)
    }

    // Runs once per tick; collectPeriodicData schedules the next one
    private class PeriodicUpdater(private val binding: BaseMediaPlayerBinding) : Runnable {
        override fun run() {
            binding.collectPeriodicData(binding.playerData, binding.dataCollector.duration)
        }
    }

    // Orders time ranges by their start
    private object TimeRangeComparator : Comparator<TimeRange> {
        override fun compare(first: TimeRange, second: TimeRange): Int = first.start.compareTo(second.start)
    }
}

/*
 * Defines what a media player binding exposes to the analytics layer. It also holds the shared
 * pieces: event keys, the metadata callback, timing constants and a tag reader for local files.
 * BaseMediaPlayerBinding implements it and reads these constants for its tick timing, its range
 * threshold and its unknown-duration sentinel.
 */
package fm.backtracks.analytics.android.tracker.binding

import android.media.MediaMetadataRetriever
import androidx.annotation.Keep
import fm.backtracks.analytics.android.Analytics
import fm.backtracks.analytics.android.data.metadata.media.MediaData
import fm.backtracks.analytics.android.data.metadata.media.MediaSeries
import fm.backtracks.analytics.android.data.metadata.media.PlayerData
import java.util.concurrent.TimeUnit

interface MediaPlayerBinding {

    val analytics: Analytics?

    val playerData: PlayerData

    var mediaData: MediaData?

    fun release()

    var additionalData: Map<String, Any>?

    var metaDataCallback: MetadataCallback?

    fun getPlayerDataOverrideHelper() : PlayerDataCollector.PlayerDataOverrideHelper

    fun getPlayerListenerHook() : PlayerDataCollector.MediaPlayerListenerHook

    var smartSpeedEnabled: Boolean
    var voiceBoostEnabled: Boolean

    @Keep
    enum class MediaPlayerEvents(val key:String) {
        PlayerCreated    ("player.created"),
        MediaBuffered    ("media.download"),
        PlayerReady      ("player.ready"),
        PlayerReleased      ("player.deleted"),
        MediaPlayed      ("media.play"),
        MediaStartedPlaying      ("media.playing"),
        PlaybackPaused   ("media.pause"),
        ReadyToPlay   ("media.canplay"),
        ReadyToPlayThrough   ("media.canplaythrough"),
        TimeUpdate       ("media.timeupdate"),
        MediaPlaybackCompletionUpdate       ("media.completionupdate"),
        MediaStreamEvent ("media.stream"),
        MediaSeeked      ("media.seeked"),
        PlaybackRateChange("rate.change"),
        PlaybackComplete ("media.ended")
    }

    @Keep
    interface MetadataCallback {
        fun onMetaData(mediaData: MediaData)
    }

    @Keep
    companion object {

        /**
         * Delay between periodic ticks, in milliseconds.
         */
        const val PeriodicTimeIntervalMS = 1000L
        /**
         * Tolerance compared against positions: ranges shorter than this are dropped, and
         * positions this close to a range edge snap to that edge.
         */
        const val PeriodicEventIntervalThresholdSeconds = 2L
        const val StreamingEventTargetDurationSeconds = 60L

        /**
         * Sentinel for an unknown duration; closeRange skips clamping when it sees this value.
         */
        const val TIME_UNSET = Long.MIN_VALUE + 1

        /**
         * Reads embedded tags from a local file, and `use` releases the retriever even if
         * extraction throws. Any tag the file lacks comes back null, and the album becomes the
         * series title. Duration is converted from milliseconds to whole seconds, so 61999 becomes
         * 61, and a non-numeric value becomes null.
         */
        fun readMetaData(filePath: String) =
                MediaMetadataRetriever().use {
                    it.setDataSource(filePath)
                    val title = it.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE)
                    val durationStr = it.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                    val genre = it.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE)
                    val album = it.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM)
                    val artist = it.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)
                    val author = it.extractMetadata(MediaMetadataRetriever.METADATA_KEY_AUTHOR)
                    MediaData(
                            artist,
                            title,
                            author,
                            null,
                            null,
                            album?.let { seriesTitle -> MediaSeries(seriesTitle) },
                            null,
                            null,
                            null,
                            emptyList(),
                            durationStr?.toLongOrNull()?.let { ms -> TimeUnit.MILLISECONDS.toSeconds(ms) },
                            filePath,
                            null,
                            genre)
                }
    }
}

/*
 * Turns position updates from a player into a played-time total, a completion fraction and
 * analytics events, on top of a base binding that owns the time ranges and sends the events. The
 * secondary constructors wrap an ExoPlayer, a platform MediaPlayer or a media2 MediaPlayer in the
 * matching data collector before handing it to the base constructor. Each updatePlaybackProgress
 * call recomputes the totals from the ranges, and playerData then reports them beside the
 * collector's live values.
 */
package fm.backtracks.analytics.android.tracker.binding

import android.media.MediaPlayer

import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.audio.AudioProcessor

import fm.backtracks.analytics.android.Analytics
import fm.backtracks.analytics.android.data.metadata.media.PlayerData
import fm.backtracks.analytics.android.log.Logger
import kotlin.math.roundToInt

internal class MediaPlayerBindingInternal : BaseMediaPlayerBinding {

	private var completionPercent: Float = 0F
	private var totalPlayed: Long = 0L
	/**
	 * The completion fraction that triggers the next progress event; it starts at 5% and moves up
	 * by progressStep after each event.
	 */
	private var nextMilestone: Float = 0.05f
	private val progressStep: Float = 0.05F
	/**
	 * Limits the stream event to one per binding instance.
	 */
	private var streamEventSent = false

	constructor(
		analytics: Analytics,
		dataCollector: PlayerDataCollector,
		updateMetaData: Boolean = false,
		filePath: String? = null
	) : super(analytics, dataCollector, updateMetaData, filePath)

	constructor(
		analytics: Analytics,
		exoPlayer: ExoPlayer,
		updateMetaData: Boolean = false,
		filePath: String? = null,
		vararg audioProcessors: AudioProcessor
	) : this(analytics, ExoPlayerDataCollector(exoPlayer,
		*audioProcessors
	), updateMetaData, filePath)

	constructor(
		analytics: Analytics,
		mediaPlayer: MediaPlayer,
		updateMetaData: Boolean = false,
		filePath: String? = null
	) : this(analytics, MediaPlayerDataCollector(mediaPlayer), updateMetaData, filePath)

	constructor(
		analytics: Analytics,
		mediaPlayer: androidx.media2.player.MediaPlayer,
		updateMetaData: Boolean = false,
		filePath: String? = null
	) : this(analytics, MediaPlayer2DataCollector(mediaPlayer), updateMetaData, filePath)

	/**
	 * Adds up the lengths of the finished timeRanges, then the open range with its end moved to
	 * the clamped current position, and divides by duration for the fraction.
	 */
	override fun updatePlaybackProgress(currentTime: Long, duration: Long) {
		var totalProgress = 0L
		for (timeRange in timeRanges) {
			totalProgress += timeRange.length
		}
		var currentSecondsPosition = currentTime

		// Clamping keeps the open range from running past the end of the media.
		if (currentSecondsPosition >= duration)
			currentSecondsPosition = duration

		currentTimeRange?.let {
			//copy the updated progress to the current time range
			currentTimeRange = it.copy(end = currentSecondsPosition)
			totalProgress += currentTimeRange!!.length
		}

		val previousCompletionPercent = completionPercent
		totalPlayed = totalProgress
		// An unknown or zero duration, as of a live stream, gives no completion
		completionPercent = if (duration > 0) totalPlayed.toFloat() / duration else 0F

		Logger.instance.debug("[Player]: totalProgress: $totalPlayed, duration: $duration, percent: $completionPercent")

		if (!streamEventSent && totalPlayed >= MediaPlayerBinding.StreamingEventTargetDurationSeconds) {
			streamEventSent = true
			trackEvent(MediaPlayerBinding.MediaPlayerEvents.MediaStreamEvent.key)
		}
		// If completion jumps from 0 to 0.12, this call fires once and moves the milestone from
		// 0.05 to 0.10; the next call fires again and moves it to 0.15, so skipped milestones are
		// caught up one per call. The first clause adds one extra event when completion first
		// lands exactly on 1.
		if (completionPercent == 1F && previousCompletionPercent < 1F || completionPercent >= nextMilestone) {
			trackEvent(MediaPlayerBinding.MediaPlayerEvents.MediaPlaybackCompletionUpdate.key)
			// Rounded to whole percents, so that the float sums do not drift past a milestone
			nextMilestone = ((nextMilestone + progressStep) * 100).roundToInt() / 100f
		}

	}

	override val playerData: PlayerData
		get() = PlayerData(
			playbackRate = dataCollector.playbackRate,
			volume = dataCollector.volume,
			muted = dataCollector.muted,
			loop = dataCollector.loop,
			paused = dataCollector.paused,
			currentTime = dataCollector.currentTime,
			readyState = dataCollector.readyState,
			played = totalPlayed.toInt(),
			completionPercent = completionPercent
		)
}

/*
 * Registers itself as every listener on a platform MediaPlayer, keeps its own play state, and
 * turns player callbacks and calls from the app (play, pause, seek, volume, speed) into
 * DataCollectorCallback notifications. App listeners passed through the hook are held weakly and
 * called from inside the collector's own handlers; because init replaces the player's listeners,
 * apps must register here rather than on the player. The player is held by WeakReference, and most
 * getters return defaults until onPrepared sets prepared. release undoes the listener wiring and
 * drops the callback.
 */
package fm.backtracks.analytics.android.tracker.binding

import android.media.MediaPlayer
import android.media.audiofx.LoudnessEnhancer
import android.os.Build

import com.google.android.exoplayer2.C

import fm.backtracks.analytics.android.log.Logger

import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit

internal class MediaPlayerDataCollector(player: MediaPlayer) : PlayerDataCollector,
	MediaPlayer.OnBufferingUpdateListener,
	MediaPlayer.OnCompletionListener,
	MediaPlayer.OnInfoListener,
	MediaPlayer.OnPreparedListener,
	MediaPlayer.OnSeekCompleteListener,
	PlayerDataCollector.MediaPlayerListenerHook,
	MediaPlayer.OnErrorListener,
	PlayerDataCollector.PlayerDataOverrideHelper {

	val playerRef: WeakReference<MediaPlayer> = WeakReference(player)

	/**
	 * onPlayerInit fires only when a callback is set where none was; swapping one callback for
	 * another, or clearing it, does not fire it.
	 */
	override var callback: PlayerDataCollector.DataCollectorCallback? = null
		set(value) {
			val initialized = value != null && field == null
			field = value
			if (initialized) field?.onPlayerInit()
		}

	private var completionListenerRef: WeakReference<MediaPlayer.OnCompletionListener>? = null
	private var infoListenerRef: WeakReference<MediaPlayer.OnInfoListener>? = null
	private var preparedListenerRef: WeakReference<MediaPlayer.OnPreparedListener>? = null
	private var seekCompleteListenerRef: WeakReference<MediaPlayer.OnSeekCompleteListener>? = null
	private var bufferingUpdateListenerRef: WeakReference<MediaPlayer.OnBufferingUpdateListener>? =
		null
	private var errorListenerRef: WeakReference<MediaPlayer.OnErrorListener>? = null

	var playerState: PlayerDataCollector.PlayerState = PlayerDataCollector.PlayerState.INIT

	private var playbackSpeed: Float = 1F
	/**
	 * On API 23 and later, once prepared, the speed is read from the player's playbackParams;
	 * otherwise it is the last speed passed to onUpdatePlaybackSpeed.
	 */
	override val playbackRate: Float
		get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && prepared) playerRef.get()?.playbackParams?.speed
			?: playbackSpeed else playbackSpeed
	/**
	 * Tracks only what the app reports through onUpdateVolume, and muted means exactly 0.
	 */
	override var volume: Float = 1F
	private var prepared: Boolean = false

	private var bufferedTime: Long? = null
	private var seekTime: Long? = null

	private var loudnessEnhancer: LoudnessEnhancer? = null

	private fun releaseLoudnessEnhancer() {
		loudnessEnhancer?.enabled = false
		loudnessEnhancer?.release()
		loudnessEnhancer = null
	}

	init {
		player.setOnBufferingUpdateListener(this)
		player.setOnCompletionListener(this)
		player.setOnInfoListener(this)
		player.setOnPreparedListener(this)
		player.setOnSeekCompleteListener(this)
		player.setOnErrorListener(this)
	}

	override val muted: Boolean get() = volume == 0F
	override val loop: Boolean get() = prepared && playerRef.get()?.isLooping == true
	override val paused: Boolean get() = !prepared || playerRef.get()?.isPlaying != true
	/**
	 * Whole seconds, truncated: a position of 2999 ms reports 2.
	 */
	override val currentTime: Long
		get() = if (prepared)
			TimeUnit.MILLISECONDS.toSeconds(playerRef.get()?.currentPosition?.toLong() ?: 0L)
		else
			0L

	/**
	 * Reported as the ordinal of playerState, so reordering the PlayerState constants changes the
	 * values sent.
	 */
	override val readyState: Int get() = playerState.ordinal
	/**
	 * Seconds once prepared; before that, or once the player is gone, ExoPlayer's unset-time
	 * sentinel.
	 */
	override val duration: Long
		get() = if (prepared && playerRef.get() != null) TimeUnit.MILLISECONDS.toSeconds(playerRef.get()!!.duration.toLong()) else C.TIME_UNSET

	override val mediaPlayerHook: PlayerDataCollector.MediaPlayerListenerHook get() = this
	override val playerDataOverrideHelper: PlayerDataCollector.PlayerDataOverrideHelper get() = this

	override var smartSpeedEnabled = false
	override var voiceBoostEnabled: Boolean = false
		set(value) {
			field = value
			// Any existing enhancer is released first, so turning the boost on twice never leaves
			// two attached; if set before onPrepared, this call creates no enhancer.
			if (value) {
				releaseLoudnessEnhancer()
				val session = if (prepared) playerRef.get()?.audioSessionId else null
				if (session != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					loudnessEnhancer = LoudnessEnhancer(session).also {
						// A failed gain is only logged, and the enhancer is still enabled.
						try {
							it.setTargetGain(1000) // 10dB bump
						} catch (e: Exception) {
							Logger.instance.error("An error occurred setting loudness gain", e)
						}
						it.enabled = true
					}
				}
			} else {
				releaseLoudnessEnhancer()
			}
		}

	/**
	 * onPlayerReleased fires before the callback is cleared, so it can still read player data; the
	 * player's listeners are then detached so it stops calling into this object.
	 */
	override fun release() {
		releaseLoudnessEnhancer()
		callback?.onPlayerReleased()
		playerRef.get()?.apply {
			setOnBufferingUpdateListener(null)
			setOnCompletionListener(null)
			setOnInfoListener(null)
			setOnPreparedListener(null)
			setOnSeekCompleteListener(null)
			setOnErrorListener(null)
		}
		bufferingUpdateListenerRef?.clear()
		completionListenerRef?.clear()
		infoListenerRef?.clear()
		preparedListenerRef?.clear()
		seekCompleteListenerRef?.clear()
		playerRef.clear()
		errorListenerRef?.clear()
		callback = null
	}

	/**
	 * Held weakly: the caller must keep its own reference, or forwarding silently stops once the
	 * listener is collected.
	 */
	override fun setOnBufferingUpdateListener(listener: MediaPlayer.OnBufferingUpdateListener) {
		bufferingUpdateListenerRef = WeakReference(listener)
	}

	override fun setOnCompletionListener(listener: MediaPlayer.OnCompletionListener) {
		completionListenerRef = WeakReference(listener)
	}

	override fun setOnInfoListener(listener: MediaPlayer.OnInfoListener) {
		infoListenerRef = WeakReference(listener)
	}

	override fun setOnPreparedListener(listener: MediaPlayer.OnPreparedListener) {
		preparedListenerRef = WeakReference(listener)
	}

	override fun setOnSeekCompleteListener(listener: MediaPlayer.OnSeekCompleteListener) {
		seekCompleteListenerRef = WeakReference(listener)
	}

	override fun setOnErrorListener(listener: MediaPlayer.OnErrorListener) {
		errorListenerRef = WeakReference(listener)
	}

	override fun onUpdateVolume(volume: Float) {
		this.volume = volume
	}

	override fun onUpdatePlaybackSpeed(speed: Float) {
		playbackSpeed = speed
		callback?.onPlaybackRateChanged(speed)
	}

	override fun onPlay() {
		playerState = PlayerDataCollector.PlayerState.PLAYING
		callback?.onPlayClicked()
	}

	override fun onPaused() {
		playerState = PlayerDataCollector.PlayerState.PAUSED
		callback?.onPauseClicked()
	}

	/**
	 * Records the pre-seek position for onSeeked and enters BUFFERING, which lets the next first
	 * buffering update report onReadyToPlayAt.
	 */
	override fun onSeek() {
		seekTime = currentTime
		playerState = PlayerDataCollector.PlayerState.BUFFERING
	}

	/**
	 * Returns the app listener's answer, or false when there is none; under the MediaPlayer
	 * contract, false makes the player call onCompletion next.
	 */
	override fun onError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
		playerState = PlayerDataCollector.PlayerState.ERROR
		Logger.instance.debug("Error in MediaPlayer playback -> what: $what, extra: $extra")
		return errorListenerRef?.get()?.onError(mp, what, extra) ?: false
	}

	/**
	 * The app listener and the callback run before the state becomes ENDED, so they still see the
	 * previous state.
	 */
	override fun onCompletion(mp: MediaPlayer?) {
		completionListenerRef?.get()?.onCompletion(mp)
		callback?.onPlaybackComplete()
		playerState = PlayerDataCollector.PlayerState.ENDED
		Logger.instance.debug("MediaPlayer-Event", "Playback completed")
	}

	/**
	 * The percent covers the whole media: with a duration of 200 s and 30%, bufferedTime is 60.
	 * onReadyToPlayAt fires only on the first update since the last BUFFERING_END (lastBufferTime
	 * null), while buffering, and only once the buffer covers the current position.
	 */
	override fun onBufferingUpdate(mp: MediaPlayer?, percent: Int) {
		val currentTime = currentTime
		val duration = duration
		val lastBufferTime = bufferedTime
		bufferedTime = duration * percent / 100L
		if (playerState == PlayerDataCollector.PlayerState.BUFFERING && lastBufferTime == null) {
			if (bufferedTime!! >= currentTime)
				callback?.onReadyToPlayAt(currentTime)
		}
		bufferingUpdateListenerRef?.get()?.onBufferingUpdate(mp, percent)
		Logger.instance.debug("[MediaPlayer-Event]: player buffering progress: $bufferedTime")
	}

	/**
	 * Only the first video frame marks the media as loaded and playing here; for audio-only media
	 * the PLAYING state comes from onPlay or onSeekComplete.
	 */
	override fun onInfo(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
		when (what){
			MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START -> {
				callback?.onMediaLoaded()
				playerState = PlayerDataCollector.PlayerState.PLAYING
				callback?.onPlaying()
				Logger.instance.debug("[MediaPlayer-Event]: player started playing")
			}
			MediaPlayer.MEDIA_INFO_BUFFERING_START -> {
				playerState = PlayerDataCollector.PlayerState.BUFFERING
				Logger.instance.debug("[MediaPlayer-Event]: player buffering")
			}
			MediaPlayer.MEDIA_INFO_BUFFERING_END -> {

				// paused reads the live player, so the state after buffering follows whether it is
				// actually playing.
				playerState = if (paused)
					PlayerDataCollector.PlayerState.PAUSED
				else
					PlayerDataCollector.PlayerState.PLAYING
				// Reports how far playback can run only when the buffer is ahead of the position.
				// Resetting bufferedTime makes the next buffering update count as the first again.
				bufferedTime?.let {
					if (it > currentTime) {
						callback?.onReadyToPlayThrough(it)
					}
				}

				bufferedTime = null
				Logger.instance.debug("[MediaPlayer-Event]: player buffering done")
			}
		}
		return infoListenerRef?.get()?.onInfo(mp, what, extra) ?: false
	}

	override fun onPrepared(mp: MediaPlayer?) {
		// Set before forwarding, so the app listener and onPlayerReady already see the real
		// duration and position.
		prepared = true
		preparedListenerRef?.get()?.onPrepared(mp)
		callback?.onPlayerReady()
		Logger.instance.debug("[MediaPlayer-Event]: player ready")
	}

	override fun onSeekComplete(mp: MediaPlayer?) {
		// The start is null when the seek was not announced through onSeek.
		callback?.onSeeked(seekTime, currentTime)
		seekCompleteListenerRef?.get()?.onSeekComplete(mp)
		seekTime = null
		Logger.instance.debug("[MediaPlayer-Event]: player seek processed")

		// The state after a seek comes from the live player, since a seek may finish paused or
		// playing.
		if (playerRef.get()?.isPlaying == true) {
			playerState = PlayerDataCollector.PlayerState.PLAYING
			callback?.onPlaying()
		} else {
			playerState = PlayerDataCollector.PlayerState.PAUSED
		}
	}

}

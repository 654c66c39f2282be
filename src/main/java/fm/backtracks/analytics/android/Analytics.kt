/*
 * Declares the public contract of the analytics client: user identity, location input, tracker
 * management, player bindings for ExoPlayer and both MediaPlayer types, custom events, activity
 * recognition and cleanup. Implementations receive player state through the MediaPlayerBinding
 * objects these methods create.
 */
package fm.backtracks.analytics.android

import android.location.Location
import android.media.MediaPlayer
import androidx.annotation.Keep
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.audio.AudioProcessor
import fm.backtracks.analytics.android.tracker.Tracker
import fm.backtracks.analytics.android.tracker.binding.MediaPlayerBinding
import fm.backtracks.analytics.android.util.activity.RecognizedActivity

/**
 * Keep stops code shrinking from removing or renaming this interface, so apps can call it by name.
 */
@Keep
interface Analytics {

    var configuration: Configuration

    // User

    fun setUserId(id: String?)

    // Location

    fun setAutoLocationTrackingEnabled(enabled: Boolean)

    fun onLocationChanged(location: Location)

    fun addTracker(tracker: Tracker): Boolean

    fun removeTracker(tracker: Tracker): Boolean

    fun findTracker(id: String): Tracker?

    // Binding

    fun createBinding(
        exoPlayer: ExoPlayer,
        updateMetaData: Boolean,
        filePath: String?,
        vararg audioProcessors: AudioProcessor
    ): MediaPlayerBinding

    /**
     * This overload takes the platform MediaPlayer; the next one takes the androidx media2 player,
     * and only the ExoPlayer variant also accepts audio processors.
     */
    fun createBinding(mediaPlayer: MediaPlayer, updateMetaData: Boolean, filePath: String?): MediaPlayerBinding

    fun createBinding(mediaPlayer: androidx.media2.player.MediaPlayer,
                      updateMetaData: Boolean,
                      filePath: String?): MediaPlayerBinding

    // Events

    /**
     * Triggers a custom event.
     *
     * @param name The name of the event
     * @param binding The player binding.
     * @param customProperties Any additional properties that should also be published.
     */
    fun trackEvent(name: String, binding: MediaPlayerBinding, customProperties: Map<String, Any?>?)

    // Location Permission

    fun onLocationPermissionReceived()

    // Activity

    fun startActivityTracking()

    fun stopActivityTracking()

    /**
     * Returns recognized activities as a list so callers get all current candidates at once.
     */
    fun getCurrentActivities(): List<RecognizedActivity>

    fun isTrackingActivity(): Boolean

    fun cleanup()

}

package fm.backtracks.analytics.android

import fm.backtracks.analytics.android.tracker.binding.MediaPlayerBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun BacktracksAnalytics.trackMediaEvent(binding: MediaPlayerBinding,
                                                         name: String,
                                                         properties: Map<String, Any?>?) {
    // Step 1. Retrieve the playerData on the main thread.
    val playerData = withContext(Dispatchers.Main.immediate) {
        // Player state is read on the main thread because players expect access from their
        // application thread.
        binding.playerData
    }

    // Step 2. Build and track the event on a background thread, one event after the other
    withContext(eventDispatcher) {
        // Payload building runs off the main thread. Media and additional data are read here, not
        // on the main thread.
        trackEventInternal(
            buildPayload(
                name,
                binding.mediaData,
                playerData,
                binding.additionalData,
                properties
            ), properties
        )

    }
}

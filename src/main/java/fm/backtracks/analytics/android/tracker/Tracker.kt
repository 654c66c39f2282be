package fm.backtracks.analytics.android.tracker

import androidx.annotation.Keep

/**
 * A destination for the events: each event is sent to every tracker's upload URL with its key,
 * write key, headers and gzip setting.
 */
@Keep
data class Tracker(
    val id: String,
    val opaId: String,
    val writeKey: String?,
    val uploadUrl: String,
    val requestHeaders: Map<String, String> = mapOf(),
    val gZipEnabled: Boolean = false
)

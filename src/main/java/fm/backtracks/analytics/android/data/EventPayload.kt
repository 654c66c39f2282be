/*
 * Gathers everything recorded about one named event into one immutable value, which can also serve
 * as a MapConvertible and as MetaData.
 */
package fm.backtracks.analytics.android.data

import fm.backtracks.analytics.android.data.metadata.ActivityMetadata
import fm.backtracks.analytics.android.data.metadata.ApplicationMetadata
import fm.backtracks.analytics.android.data.metadata.DeviceMetadata
import fm.backtracks.analytics.android.data.metadata.LocationMetaData
import fm.backtracks.analytics.android.data.metadata.UserMetadata
import fm.backtracks.analytics.android.data.metadata.media.MediaData
import fm.backtracks.analytics.android.data.metadata.media.PlayerData
import fm.backtracks.analytics.android.util.toIso8601String

import java.util.Date

/**
 * When no time is passed, it is taken when the payload is built and formatted with
 * toIso8601String; application, device and user metadata are required, while the other fields may
 * be null.
 */
data class EventPayload(
        val name: String,
        val media: MediaData?,
        val player: PlayerData?,
        val application: ApplicationMetadata,
        val device: DeviceMetadata,
        val user: UserMetadata,
        val location: LocationMetaData?,
        val motion: ActivityMetadata?,
        val playbackDevice: String?,
        val customAnalyticsData: Map<String, Any>?,
        val time: String = Date().toIso8601String()
) : MapConvertible, MetaData

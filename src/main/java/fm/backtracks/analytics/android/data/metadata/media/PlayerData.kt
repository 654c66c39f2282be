package fm.backtracks.analytics.android.data.metadata.media

import fm.backtracks.analytics.android.data.MapConvertible
import fm.backtracks.analytics.android.data.MetaData

/**
 * The player's state when an event is built. Times are in seconds; played is the total played
 * time and completionPercent its share of the duration.
 */
data class PlayerData(
    val playbackRate: Float,
    val volume: Float,
    val muted: Boolean,
    val loop: Boolean,
    val paused: Boolean,
    val currentTime: Long,
    val readyState: Int,
    val played: Int,
    val completionPercent: Float
) : MapConvertible, MetaData

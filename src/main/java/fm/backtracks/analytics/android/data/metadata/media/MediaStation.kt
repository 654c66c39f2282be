/*
 * Describes the station behind a stream as metadata that an event payload can carry; StationType
 * has a single value, Internet.
 */
package fm.backtracks.analytics.android.data.metadata.media

import androidx.annotation.Keep
import fm.backtracks.analytics.android.data.MapConvertible
import fm.backtracks.analytics.android.data.MetaData

/**
 * The radio station that streams the media.
 */
data class MediaStation(
    val name: String,
    val callSign: String,
    val frequency: Float,
    val band: String,
    val type: StationType,
    val market: String,
    val imageUrl: String?
) : MapConvertible, MetaData {

    @Keep
    enum class StationType {
        Internet
    }
}

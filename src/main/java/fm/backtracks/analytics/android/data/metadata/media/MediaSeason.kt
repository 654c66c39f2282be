/*
 * Holds a season label and number, and builds a season by laying map values over an existing one.
 */
package fm.backtracks.analytics.android.data.metadata.media

import fm.backtracks.analytics.android.data.MapConvertible
import fm.backtracks.analytics.android.data.MetaData

data class MediaSeason(
    val label: String,
    val number: Int
) : MapConvertible, MetaData {
    companion object {
        fun overrideProperties(season: MediaSeason?, map: Map<String, Any>): MediaSeason? {
            val label = map["label"] as? String ?: season?.label
            // A number stored as a non-Int, such as a Long, is ignored, so the old number stays.
            val number = map["number"] as? Int ?: season?.number

            return if (label != null && number != null) {
                MediaSeason(label, number)
            } else {
                null
            }
        }
    }
}

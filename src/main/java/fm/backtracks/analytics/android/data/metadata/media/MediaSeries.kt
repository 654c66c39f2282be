/*
 * Holds a series label. A string label in the map gives a new series; otherwise the given series,
 * possibly null, is returned.
 */
package fm.backtracks.analytics.android.data.metadata.media

import fm.backtracks.analytics.android.data.MapConvertible
import fm.backtracks.analytics.android.data.MetaData

data class MediaSeries(
    val label: String
) : MapConvertible, MetaData {
    companion object {
        fun overrideProperties(series: MediaSeries?, map: Map<String, Any>): MediaSeries? {
            return (map["label"] as? String)?.let { MediaSeries(it) } ?: series
        }
    }
}

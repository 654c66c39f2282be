/*
 * Holds an episode's label, number and type, and builds an episode by laying map entries over an
 * existing one. Each field falls back to the old value when its key is missing or has the wrong
 * type.
 */
package fm.backtracks.analytics.android.data.metadata.media

import androidx.annotation.Keep
import fm.backtracks.analytics.android.data.MapConvertible
import fm.backtracks.analytics.android.data.MetaData

data class MediaEpisode(
    val label: String,
    val number: Int,
    val type: EpisodeType
) : MapConvertible, MetaData {
    companion object {
        fun overrideProperties(episode: MediaEpisode?, map: Map<String, Any>): MediaEpisode? {
            val label = map["label"] as? String ?: episode?.label
            val number = map["number"] as? Int ?: episode?.number
            // An unknown type name makes valueOf throw IllegalArgumentException instead of falling
            // back.
            val type = (map["type"] as? String)
                ?.let { EpisodeType.valueOf(it) } ?: episode?.type

            // Any field missing from both sources gives null. For example, a null episode with
            // only label and number in the map returns null.
            return if (label != null && number != null && type != null) {
                MediaEpisode(label, number, type)
            } else {
                null
            }
        }
    }

    @Keep
    enum class EpisodeType {
        None,
        Episodic,
        Serial,
    }
}

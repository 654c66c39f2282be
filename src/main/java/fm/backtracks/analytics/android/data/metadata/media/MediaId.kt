/*
 * Holds a media identifier and its type string. It builds ids by laying map entries over an
 * existing id, or turns a collection of maps into a set of ids.
 */
package fm.backtracks.analytics.android.data.metadata.media

import fm.backtracks.analytics.android.data.MapConvertible
import fm.backtracks.analytics.android.data.MetaData

data class MediaId(
    val identifier: String,
    val type: String
) : MapConvertible, MetaData {
    /**
     * Two MediaId objects match only on equal identifier and type. Any other object falls through
     * to super.equals.
     */
    override fun equals(other: Any?): Boolean {
        val mediaId = other as? MediaId
        return if (mediaId != null) {
            mediaId.identifier == identifier && mediaId.type == type
        } else {
            super.equals(other)
        }
    }

    companion object {
        fun overrideProperties(mediaId: MediaId?, map: Map<String, Any>): MediaId? {
            val identifier = map["identifier"] as? String ?: mediaId?.identifier
            val type = map["type"] as? String ?: mediaId?.type

            return if (identifier != null && type != null) {
                MediaId(identifier, type)
            } else {
                null
            }
        }

        /**
         * Maps missing either string key are dropped, and equal ids collapse into one set entry.
         */
        fun createList(set: Collection<Map<String, Any>>): Set<MediaId> =
            set.mapNotNull { overrideProperties(null, it) }.toSet()
    }
}

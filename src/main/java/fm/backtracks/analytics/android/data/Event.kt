package fm.backtracks.analytics.android.data

import java.util.Date
import java.util.Objects

data class Event(
        val id: String,
        val opaId: String,
        val json: String,
        var uploaded: Boolean = false,
        val trackerId: String,
        val writeKey: String? = null,
        val uploadUrl: String? = null,
        val requestHeaders: Map<String, String>? = null,
        val gZipEnabled: Boolean = false,
        var stored: Boolean,
        val creationDate: Date = Date()
) {
    // Events are equal when their identifying fields match, regardless of state or content
    override fun equals(other: Any?): Boolean {
        return when (other) {
            is Event -> {
                // Identity ignores writeKey, headers, uploaded and stored, so the same id for
                // another tracker, uploadUrl or opaId counts as a separate event.
                id == other.id && trackerId == other.trackerId && uploadUrl == other.uploadUrl && opaId == other.opaId
            }
            else -> super.equals(other)
        }
    }

    // Hashes the fields that equals compares, so equal events share a hash code
    override fun hashCode(): Int = Objects.hash(id, trackerId, uploadUrl, opaId)
}

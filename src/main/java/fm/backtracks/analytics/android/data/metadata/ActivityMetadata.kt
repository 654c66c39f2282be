/*
 * Holds recognized activities and renders each one as its lowercase type name mapped to its
 * confidence. It overrides both the reflective toMap and jsonKeys, so the keys come from the
 * activity types and not from property names.
 */
package fm.backtracks.analytics.android.data.metadata

import androidx.annotation.Keep
import fm.backtracks.analytics.android.data.MapConvertible
import fm.backtracks.analytics.android.data.MetaData
import fm.backtracks.analytics.android.util.activity.RecognizedActivity
import fm.backtracks.analytics.android.util.activity.RecognizedActivityType
import java.util.Locale

class ActivityMetadata(val activities: List<RecognizedActivity>) :
    MapConvertible, MetaData {
    override val jsonKeys: List<String>
        get() = activities.map { it.type.name.lowercase(Locale.getDefault()) }

    /**
     * If two activities share a type, associate keeps the later one.
     */
    override fun toMap() =
        activities.associate { it.type.name.lowercase(Locale.getDefault()) to mapOf("confidence" to it.confidence) }

    @Keep
    companion object {
        // Unknown activities are dropped unless the most confident one is Unknown
        fun create(activities: List<RecognizedActivity>): ActivityMetadata? {
            // An empty list gives null, not empty metadata. Example: with confidences 60 for a
            // known type and 30 for Unknown, only the first is kept; if Unknown had 70, both are
            // kept.
            return when {
                activities.isEmpty() -> null
                else -> ActivityMetadata(activities
                    .maxByOrNull { it.confidence }
                    .takeIf { it?.type == RecognizedActivityType.Unknown }
                    ?.let { activities } ?: activities.filter {
                    it.type != RecognizedActivityType.Unknown
                })
            }
        }
    }
}

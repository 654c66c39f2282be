/*
 * Lists the names of an implementing class's member properties, leaving out jsonKeys itself.
 */
package fm.backtracks.analytics.android.data

import androidx.annotation.Keep
import kotlin.reflect.full.memberProperties

interface MetaData {
    val jsonKeys: List<String>
        @Keep
        get() = this::class.memberProperties.map { it.name } - "jsonKeys"
}

/*
 * Gathers the app's display label, version name and a 0 or 1 network flag into metadata that is
 * converted through the reflective toMap.
 */
package fm.backtracks.analytics.android.data.metadata

import android.content.Context
import android.content.pm.PackageManager
import androidx.annotation.IntRange
import androidx.annotation.Keep
import fm.backtracks.analytics.android.data.MapConvertible
import fm.backtracks.analytics.android.data.MetaData

data class ApplicationMetadata(
    val name: String,
    val version: String,
    @IntRange(from = 0, to = 1) var networkState: Int,
) : MapConvertible, MetaData {
    @Keep
    companion object {
        fun create(context: Context, internetAvailable: Boolean): ApplicationMetadata {
            val app = context.applicationInfo
            val stringId = app.labelRes
            // A nonzero labelRes is a string resource id; otherwise the label is loaded through
            // the package manager.
            val name = if (stringId != 0)
                context.getString(stringId)
            else
                app.loadLabel(context.packageManager).toString()
            // A null versionName falls back to an empty string.
            val version =
                context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_ACTIVITIES).versionName ?: ""
            // networkState is 1 when internet is available and 0 otherwise, which keeps it within
            // the declared range.
            return ApplicationMetadata(name, version, if (internetAvailable) 1 else 0)
        }
    }
}

/*
 * Describes the device that analytics data comes from. create fills every field in one pass from
 * platform services: device class, system language, default locale, release, API level name and
 * SIM carrier. TV and watch checks go through shared DeviceInfo fields, so later calls reuse the
 * first answer.
 */
package fm.backtracks.analytics.android.data.metadata

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.telephony.TelephonyManager
import androidx.annotation.Keep
import fm.backtracks.analytics.android.R
import fm.backtracks.analytics.android.data.MapConvertible
import fm.backtracks.analytics.android.data.MetaData
import sdk.internal.platform.device.util.DeviceInfo
import java.util.Locale

data class DeviceMetadata(
    val category: String?,
    val name: String,
    val manufacturer: String,
    val language: String,
    val locale: String,
    val osVersion: String,
    val osName: String,
    val carrier: String
): MapConvertible, MetaData {

    /**
     * Declared in the body, so it is left out of equals, hashCode, toString and copy, and every
     * instance holds the same value.
     */
    val platform: String = "Android"



    companion object {

        /**
         * Joins language, country and any non-blank variant with underscores, so en/US gives
         * "en_US" and adding the variant POSIX gives "en_US_POSIX". An empty country still leaves
         * the separator, as in "en_".
         */
        internal fun getLocale(): String {
            val locale = Locale.getDefault()
            var s = locale.language + "_" + locale.country
            if (locale.variant.isNotBlank()) {
                s += "_" + locale.variant
            }
            return s
        }

        @Keep
        fun create(context: Context) : DeviceMetadata {
            // TV and watch lookups are cached after the first check
            val category = when {
                // Emulator is tested first, so an emulator never gets a TV or watch label. Each
                // later branch runs only when all the ones above it are false.
                DeviceInfo.isEmulator -> "Emulator"
                (DeviceInfo.isTv ?: ((context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager)
                    .currentModeType == Configuration.UI_MODE_TYPE_TELEVISION)
                    .also { DeviceInfo.isTv = it }) -> "Android TV"
                (DeviceInfo.isWatch ?: (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH &&
                    (context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager)
                        .currentModeType == Configuration.UI_MODE_TYPE_WATCH)
                    .also { DeviceInfo.isWatch = it }) -> "Android Watch"
                else-> if (context.resources.getBoolean(R.bool.isTablet)) "Android Tablet" else "Android Phone"
            }

            // Reads the system configuration rather than the app's, then takes its three-letter
            // ISO code, such as "eng".
            val language = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Resources.getSystem().configuration.locales[0]
            } else {
                Resources.getSystem().configuration.locale
            }.isO3Language

            val locale = getLocale()

            // Uses reflection to find the VERSION_CODES constant whose int equals the running API
            // level, so level 28 yields "P". If nothing matches, the name below falls back to
            // "Android".
            val osName = Build.VERSION_CODES::class.java.fields.firstOrNull { it.type == Int::class.javaPrimitiveType && it.getInt(Build.VERSION_CODES::class.java) == Build.VERSION.SDK_INT }

            return DeviceMetadata(
                category = category,
                name = Build.MODEL,
                manufacturer = Build.MANUFACTURER,
                language = language,
                locale = locale,
                osVersion = Build.VERSION.RELEASE,
                osName = osName?.name ?: "Android",
                carrier = (context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).run {
                    // From API 28 the carrier-ID name is preferred, then the operator name, then
                    // an empty string.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                        simOperatorName
                    } else simCarrierIdName?.toString() ?: simOperatorName ?: ""
                }
            )
        }
    }
}
